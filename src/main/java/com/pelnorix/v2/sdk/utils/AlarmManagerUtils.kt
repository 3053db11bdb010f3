package com.pelnorix.v2.sdk.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

object AlarmManagerUtils {

    private fun alarmManager(context: Context) = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /** Replaces the alarm of [pendingIntent] by one that fires every [intervalMs], first after one interval. */
    fun reinitAlarmEvents(context: Context, pendingIntent: PendingIntent, intervalMs: Long) {
        val alarmManager = alarmManager(context)
        alarmManager.cancel(pendingIntent)
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMs, intervalMs, pendingIntent
        )
    }

    /** Re-arms the alarm from its receiver only on KitKat or older; later versions keep repeating it. */
    fun reinitIfKitkatOrOlder(context: Context, pendingIntent: PendingIntent, intervalMs: Long) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) reinitAlarmEvents(context, pendingIntent, intervalMs)
    }

    fun cancelEvents(context: Context, pendingIntent: PendingIntent) {
        alarmManager(context).cancel(pendingIntent)
    }
}
