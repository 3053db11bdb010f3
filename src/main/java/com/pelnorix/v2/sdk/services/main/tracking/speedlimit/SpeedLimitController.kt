package com.pelnorix.v2.sdk.services.main.tracking.speedlimit

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.LocationListener
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.Calendar

/**
 * Reports a speed violation once the fixes stay above the limit for the timeout: the first fix above
 * the limit arms a timer on the looper, a fix at or below the limit disarms it, and the report gives
 * the time and the latest fix above the limit. One report per stretch above the limit. From 22:00
 * to 06:00 (local time of the fix) the night-hours limit applies.
 */
class SpeedLimitController : LocationListener {

    private val tag = "SpeedLimitController"

    private lateinit var context: Context
    private var handler: Handler? = null
    private var speedLimitKmH = 0f
    private var nightHoursSpeedLimit = 0f
    private var timeout = 0L
    private var observer: ((Long, Location) -> Unit)? = null

    /** The latest fix of the current stretch above the limit; null below the limit. */
    private var overLimitLocation: Location? = null

    private val report = Runnable {
        overLimitLocation?.let {
            SdkLogger.sdkLogger.info(context, ModulesPrefixes.CORE, tag, "speed violation: ${it.speed * 3.6f} km/h")
            observer?.invoke(System.currentTimeMillis(), it)
        }
    }

    fun startChecking(
        context: Context,
        looper: Looper,
        speedLimitKmH: Float,
        settings: SdkSettings,
        timeout: Long,
        nightHoursSpeedLimit: Float,
        observer: (Long, Location) -> Unit
    ) {
        this.context = context
        this.speedLimitKmH = speedLimitKmH
        this.nightHoursSpeedLimit = nightHoursSpeedLimit
        this.timeout = timeout
        this.observer = observer
        handler = Handler(looper)
        SdkLogger.sdkLogger.info(context, ModulesPrefixes.CORE, tag, "startChecking: limit=$speedLimitKmH km/h, night=$nightHoursSpeedLimit km/h, timeout=$timeout ms")
    }

    fun stopChecking() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
        observer = null
    }

    override fun onLocationChanged(location: Location) {
        handler?.post { check(location) }
    }

    private fun check(location: Location) {
        val hour = Calendar.getInstance().apply { timeInMillis = location.time }.get(Calendar.HOUR_OF_DAY)
        val limit = if (hour >= 22 || hour < 6) nightHoursSpeedLimit else speedLimitKmH
        if (location.speed * 3.6f <= limit) {
            handler?.removeCallbacks(report)
            overLimitLocation = null
            return
        }
        if (overLimitLocation == null) handler?.postDelayed(report, timeout)
        overLimitLocation = location
    }
}
