package com.pelnorix.v2.sdk.utils

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.tasks.Task
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.concurrent.TimeUnit

/**
 * Activity updates arrive as a broadcast of the SDK's own PendingIntent and are handed on, on the
 * given looper, as a map of activity type to confidence.
 */
internal object ActivityRecognitionUtils {

    private const val tag = "ActivityRecognitionUtils"
    private const val ACTION_ACTIVITY_UPDATES = "ACTION.ACTIVITY_UPDATES"
    private val detectionIntervalMs = TimeUnit.SECONDS.toMillis(5)

    /** Mutable, because the results are filled in as extras. */
    private fun pendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(context, 0,
        Intent(ACTION_ACTIVITY_UPDATES).setPackage(context.packageName), ContextUtils.pendingIntentMutableFlags)

    fun registerRecognition(context: Context,
                            client: ActivityRecognitionClient,
                            looper: Looper,
                            block: (Map<Int, Int>) -> Unit): Pair<Task<Void>, BroadcastReceiver> {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                ActivityRecognitionResult.extractResult(intent)?.let { result ->
                    block(result.probableActivities.associate { it.type to it.confidence })
                }
            }
        }
        ContextCompat.registerReceiver(context, receiver, IntentFilter(ACTION_ACTIVITY_UPDATES), null,
            Handler(looper), ContextCompat.RECEIVER_NOT_EXPORTED)
        val task = client.requestActivityUpdates(detectionIntervalMs, pendingIntent(context))
            .addOnFailureListener { SdkLogger.sdkLogger?.error(context, ModulesPrefixes.CORE, tag, "requestActivityUpdates failed: $it") }
        return Pair(task, receiver)
    }

    fun unregisterRecognition(context: Context, receiver: BroadcastReceiver) {
        ActivityRecognition.getClient(context).removeActivityUpdates(pendingIntent(context))
        ContextUtils.unregisterReceivers(context, receiver)
    }
}
