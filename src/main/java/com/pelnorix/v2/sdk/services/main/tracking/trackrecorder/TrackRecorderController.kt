/*
 * Turns each location fix into a queued TrackSample. The sensor callback stores the latest
 * accelerometer and gyroscope pair, and each accepted fix reads that pair under the same lock,
 * optionally fetches vehicle data, runs everything through TrackDataProcessor and puts the
 * numbered sample on the SdkHandlerQueue. Fixes that arrive after a clock jump are dropped by
 * comparing the system time with lastKnownTime. registerSdkSettingListener keeps elmManager in
 * step with the ELM setting, and onStop removes that listener, so registration is expected before
 * onStop.
 */
package com.pelnorix.v2.sdk.services.main.tracking.trackrecorder

import android.app.KeyguardManager
import android.content.Context
import android.location.Location
import android.os.PowerManager
import com.google.android.gms.location.LocationListener
import com.pelnorix.android.tracking.data.db.models.OutputModel
import com.pelnorix.android.tracking.data.sensors.models.RangeValue
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.android.tracking.utils.MathUtils
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.model.track.ExtendedOutputModel
import com.pelnorix.v2.sdk.model.track.TrackModelAdapter
import com.pelnorix.v2.sdk.services.main.elm.managers.VehicleElmManager
import com.pelnorix.v2.sdk.services.main.hf.HFMediator
import com.pelnorix.v2.sdk.services.main.location.LocationModel
import com.pelnorix.v2.sdk.services.main.sensors.SensorEventListener
import com.pelnorix.v2.sdk.utils.DateUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.Random
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class TrackRecorderController(
    val context: Context,
    val token: String?,
    val queue: SdkHandlerQueue,
    val settings: SdkSettings,
    private val logFileName: String,
    private val isHfOn: Boolean,
    private val trackStartTime: Long
) : LocationListener, SensorEventListener {

    private val tag = "TrackRecorderController"

    /**
     * Guards accVector and gyroVector, which the sensor callback writes and the location callback
     * reads.
     */
    private val lock = ReentrantLock()

    private var countGyro = 0
    private var countAcc = 0
    private var countLocation = 0

    /**
     * Starts at construction time, so the first fix is also checked: one arriving more than four
     * minutes after the controller was built is dropped.
     */
    internal var lastKnownTime = System.currentTimeMillis()

    internal val emptyVector = VectorEvent()
    internal var accVector = VectorEvent()
    internal var gyroVector = VectorEvent()

    /**
     * Point counter shared by all fixes of this controller; incrementAndGet makes the first sample
     * number 1.
     */
    private val countInt = AtomicLong(0)

    /**
     * Chosen once per controller, in the range 0 to Integer.MAX_VALUE minus one, and written to
     * every sample as uniqueId.
     */
    internal val trackId = Random().nextInt(Integer.MAX_VALUE)

    private val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    /**
     * Taken at construction and swapped later by the settings listener; null makes the
     * vehicle-data calls in onLocationChanged no-ops.
     */
    private var elmManager: VehicleElmManager? =
        TrackingApi.getInstance().elmManager

    private var trackStopTime: Long = 0

    /**
     * Both vectors are replaced in one locked step, so a reader holding the lock never sees a new
     * accelerometer vector paired with an old gyroscope one.
     */
    override fun onSensorChanged(accelerometerVector: VectorEvent, gyroscopeVector: VectorEvent) {
        lock.withLock {
            this.accVector = accelerometerVector
            this.gyroVector = gyroscopeVector
        }
    }

    override fun onLocationChanged(location: Location) {
        val currTime = System.currentTimeMillis()
        // A rejected fix returns before countLocation changes, but still becomes the time that later
        // fixes are compared with, so recording goes on after a gap or a clock change.
        val timeChanged = checkSystemTimeChanges(currTime)
        lastKnownTime = currTime
        if (timeChanged) return
        countLocation++
        var elmData: String? = null
        // If the first call succeeds and the second throws, elmData keeps the value already read;
        // in every case the fix is still recorded.
        if (settings.isElmDeviceConnected()) {
            try {
                elmData = elmManager?.dataRequestManager?.getCurrentVehicleDataForTracking()
                elmManager?.dataRequestManager?.requestVehicleData(
                    System.currentTimeMillis(), location.speed)
            } catch (e: Exception) {
                SdkLogger.sdkLogger?.error(
                    context,
                    ModulesPrefixes.ELM,
                    tag,
                    "onLocationChanged getCurrentVehicleData exception = ${e.message}"
                )
            }
        }

        var aV: VectorEvent
        var gV: VectorEvent
        // Both vectors are read under the lock so the pair matches a single sensor callback.
        lock.withLock {
            aV = this.accVector.clone
            gV = this.gyroVector.clone
        }
        onNewDataSet(location, aV, gV, elmData)
        SdkLogger.sdkLogger?.info(
            context,
            ModulesPrefixes.CORE,
            tag,
            "onLocationChanged: hasAccuracy=${location.hasAccuracy()}, accuracy=${location.accuracy}, lat=${location.latitude}, lon=${location.longitude}" +
                    "time=${location.time}" +
                    "system time=$lastKnownTime" +
                    "speed=${location.speed}" +
                    "timeFormatted = ${DateUtils.convertTimeToServerFormat(location.time)}" +
                    "isELMConnected = ${settings.isElmDeviceConnected()}" +
                    "currentElmData = $elmData"
        )
    }

    fun onStop() {
        unregisterSdkSettingsListener()
    }

    /**
     * Processes the fix, builds a one-model sample, fills in the device and vehicle fields, stamps
     * the identity and point number, and enqueues it.
     */
    private fun onNewDataSet(location: Location, accVector: VectorEvent, gyroVector: VectorEvent, currentVehicleData: String?) {
        val extendedOutModel = proceedData(location, accVector, gyroVector)
        var quantile: Array<RangeValue>? = null
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "is HF enabled: $isHfOn")
        // With HF off, quantile stays null and the sample is built without it.
        if (isHfOn) {
            quantile = TrackDataProcessor.getQuantile()
        }

        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "quantile length: ${quantile?.size}")

        // This local shadows the field, so the number used below is this fix's value even if
        // another fix increments the counter afterwards.
        val countInt = countInt.incrementAndGet()
        val samples = createSample(true, extendedOutModel.outputModel, extendedOutModel.accVe, extendedOutModel.gyroVe, quantile)
        // The fix must be a LocationModel, or the cast throws; midSpeed comes from its rawSpeed,
        // not from location.speed.
        with(location as LocationModel) {
            samples.midSpeed = MathUtils.meterToKilometerVelocity(rawSpeed)
            samples.accuracy = location.accuracy
            samples.isScreenOn = pm.isInteractive
            samples.isDeviceBlocked = km.isKeyguardLocked
            samples.vehicleIndicators = currentVehicleData
        }
        // tickTimestamp is in whole seconds of system time, taken in proceedData after processing
        // rather than from location.time.
        setSampleInfo(samples, trackId.toLong(), token, countInt, extendedOutModel.tickTimestampInSec)

        if (isHfOn) {
            HFMediator.hfDataManager.updates
        }
        // Enqueued last, after every field is set.
        queue.putQueueNewTrackPoint(samples)
    }

    /**
     * Overwrites the identity fields the processor left on the sample; token may be null.
     */
    internal fun setSampleInfo(sample: TrackSample, trackId: Long, token: String? = null, pointNumber: Long, tickTime: Long){
        sample.uniqueId      = trackId
        sample.deviceId      = token
        sample.number        = pointNumber
        sample.tickTimestamp = tickTime
    }

    /**
     * The processor takes a list, so the single model is wrapped; isFullSensors is always true
     * from onNewDataSet.
     */
    private fun createSample(isFullSensors: Boolean = true, outputModel: OutputModel, aV: VectorEvent, gV: VectorEvent, quantile: Array<RangeValue>? = null): TrackSample {
        return TrackDataProcessor.createSample(listOf(outputModel), isFullSensors, aV, gV, quantile)
    }

    /**
     * Integer division truncates the tick time, for example 12_345_678 ms becomes 12_345 s.
     */
    private fun proceedData(location: Location, aV: VectorEvent, gV: VectorEvent): ExtendedOutputModel {
        val inputModel = TrackModelAdapter.toInputModel(location, aV, gV)
        val outputModel = TrackDataProcessor.proceed(inputModel, true)
        val tickTime = System.currentTimeMillis() / 1000
        return ExtendedOutputModel(tickTimestampInSec = tickTime, outputModel = outputModel, accVe = aV, gyroVe = gV)
    }

    // region============================Sdk settings========================================================================

    private var sdkSettingsListener: SdkChangeReceiver? = null

    /**
     * Only the ELM flag is handled. Enabling fetches the manager again from TrackingApi, and
     * disabling clears it to null.
     */
    fun registerSdkSettingListener() {
        sdkSettingsListener = SdkChangeReceiver(settings,
            elmFeatureEnabled = { enabled ->
                SdkLogger.sdkLogger?.info(
                    context,
                    ModulesPrefixes.ELM,
                    tag,
                    "elmFeautureEnabled = $enabled"
                )
                if (enabled) elmManager =
                    TrackingApi.getInstance().elmManager else elmManager = null
            }
        )
    }

    /**
     * Does nothing if registerSdkSettingListener was never called.
     */
    private fun unregisterSdkSettingsListener() {
        sdkSettingsListener?.unregisterListeners()
    }

    // endregion

    // region=========================TIME FUNCTIONS================================================

    // True when the clock went backwards or jumped more than four minutes ahead of the last fix.
    private fun checkSystemTimeChanges(currentTime: Long): Boolean {
        // Both times are truncated to seconds before comparing. With a last time of 100_000 ms and
        // a current time of 340_999 ms, the gap is 340 minus 100, which is 240, not above the
        // 240-second limit, so the fix is kept. A current time of 341_000 ms is rejected. A
        // backward step inside the same second, such as 100_900 to 100_500, goes unnoticed.
        val time = currentTime / 1000
        val lastTime = lastKnownTime / 1000
        return time < lastTime || time - lastTime > TimeUnit.MINUTES.toSeconds(4)
    }


    // endregion
}
