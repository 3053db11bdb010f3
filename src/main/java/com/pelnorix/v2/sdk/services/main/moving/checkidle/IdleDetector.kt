/*
 * Watches a running tracking session for reasons to stop it, and reports one stop reason through a
 * callback. requestUpdate stores the thresholds and callback, starts high-accuracy fused location
 * updates on this handler's looper, and arms a no-movement timeout. Each fix goes through
 * onNewLocation, which runs the settings, schedule and clock checks, drops fixes whose accuracy is
 * worse than 50, and posts the rest back to this handler. handleMessage re-arms the movement
 * timeout and manages the low and high speed timers; any expired timer or failed check calls
 * finish, which cancels everything and then invokes the callback.
 */
package com.pelnorix.v2.sdk.services.main.moving.checkidle

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.concurrent.TimeUnit

class IdleDetector(val context: Context, val settings: SdkSettings, looper: Looper) : Handler(looper) {

    private lateinit var idleBlock : (reason : String) -> Unit
    /**
     * Wall-clock seconds at the last clock check; checkSystemTimeChanges compares each new reading
     * against it to detect clock jumps.
     */
    private var prevTimeInSecUTC = 0L
    /**
     * These defaults apply only when requestUpdate omits the slow or fast timeout; requestUpdate
     * always overwrites idleTimeoutMs.
     */
    private var fastTimeoutMs = TimeUnit.MINUTES.toMillis(2)
    private var slowTimeoutMs = TimeUnit.MINUTES.toMillis(4)
    private var idleTimeoutMs = TimeUnit.MINUTES.toMillis(5)
    /**
     * Minimum distance from lastCheckLocation that counts as movement and restarts the movement
     * timeout.
     */
    private var idleDistanceMeters = 100f

    private lateinit var fusedClient: FusedLocationProviderClient
    private var lastCheckLocation: Location? = null
    /**
     * lastCheckLocation is the anchor for the distance check, while lastKnownLocation is the
     * previous fix used to compute speed.
     */
    private var lastKnownLocation: Location? = null

    private var isRegistered : Boolean = false
    private val tag : String = "IdleDetector"
    /**
     * These flags mirror whether a speed timer message is pending, so each timer is posted once
     * per threshold crossing rather than once per fix.
     */
    private var isSlowTimerRegistered = false
    private var isFastTimerRegistered = false

    companion object {
        val msgNewLocation: Int = 201
        val msgNewSpeedLocation: Int= 202
        val msgLocationTimeout = 203
        val msgToSlowTimeout = 204
        val msgToFastTimeout = 205
        val msgTickTimestampError = 206
        val msgStartReasonDisabled = 207
        val msgDisabledUntilTrackUploaded = 210

        /**
         * Speeds are in metres per second, the unit of Location.speed: 2.5 is 9 km/h and 69.4444
         * is 250 km/h. Both live in the companion object, so every instance shares them.
         */
        var slowSpeed = 2.5f
        var fastSpeed = 69.4444f
    }

    fun isRegistered() = isRegistered

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        onNewMessageWhat(msg)
    }

    /**
     * Only a call made while unregistered takes effect; any later call is logged and ignored until
     * cancelRequest or finish runs.
     */
    fun requestUpdate(idleTimeMs: Long,
                      idleDistanceMeters: Float,
                      slowTimeout : Long = this.slowTimeoutMs,
                      fastTimeout : Long = this.fastTimeoutMs,
                      idleBlock: (reason: String) -> Unit){
        if(!isRegistered){
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "requestUpdate")

            this.idleBlock = idleBlock
            idleTimeoutMs = idleTimeMs
            this.slowTimeoutMs = slowTimeout
            this.fastTimeoutMs = fastTimeout
            this.idleDistanceMeters = idleDistanceMeters

            fusedClient = LocationServices.getFusedLocationProviderClient(context)
            val request = LocationUtils.createFusedRequest(LocationRequest.PRIORITY_HIGH_ACCURACY, 1L, 1L, 0f)
            // Updates arrive on this handler's looper, so onNewLocation and handleMessage run on
            // the same thread and share state without locking.
            fusedClient.requestLocationUpdates(request,locationCallback, looper)
            // Armed at once, so a session that never receives a usable fix still ends after
            // idleTimeMs.
            sendEmptyMessageDelayed(msgLocationTimeout, idleTimeMs)
            prevTimeInSecUTC = System.currentTimeMillis() / 1000L
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "tickTimestamp requestUpdate prevTimeInSecUTC=$prevTimeInSecUTC")
            isRegistered = true
        }else {
            SdkLogger.sdkLogger?.warn(context, ModulesPrefixes.CORE, tag, "requestUpdate ignored, isRegistered=$isRegistered")
        }
    }

    /**
     * Removing every queued message also clears pending timers; resetting the flags lets the next
     * session arm them again.
     */
    fun cancelRequest(){
        if(isRegistered){
            removeCallbacksAndMessages(null)
            fusedClient.removeLocationUpdates(locationCallback)
            isRegistered = false
            isFastTimerRegistered = false
            isSlowTimerRegistered = false
        }
    }

    private fun onNewMessageWhat(msg: Message){
        // Messages still in the queue after cancelRequest are dropped here.
        if(isRegistered){
            when(msg.what){

                msgDisabledUntilTrackUploaded ->{
                    finish(SdkHandlerQueue.StopReasons.StopTrackingManually.value)
                }

                msgStartReasonDisabled ->{
                    // checkSchedule posts this message on every fix, so any copies still queued
                    // are removed.
                    removeMessages(msgStartReasonDisabled)
                    finish(SdkHandlerQueue.StopReasons.StoppedBySchedule.value)
                }

                msgTickTimestampError ->{
                    context.sendBroadcast(Intent("SYSTEM_CLOCK_CHANGED_ACTION"))
                    finish(SdkHandlerQueue.StopReasons.TickTimestampError.value)
                }

                msgNewLocation ->{
                    var location = msg.obj as Location

                    lastKnownLocation?.let {
                        // From the second fix on, the reported speed is replaced by one computed
                        // from the previous fix; the first fix keeps its raw speed.
                        val speed = LocationUtils.proceedSpeed(context, it, location, System.currentTimeMillis(), tag)
                        val rawSpeed = location.speed
                        location.speed = speed
                        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "onNewMessageWhat=msgNewLocation raw speed:$rawSpeed, calculated speed: $speed")
                    }
                    lastKnownLocation = location

                    // Example: with idleDistanceMeters 100, fixes within 100 m of the anchor leave
                    // the countdown running, so staying inside that circle for idleTimeoutMs fires
                    // msgLocationTimeout. A fix 100 m or more away becomes the new anchor and
                    // restarts the countdown.
                    if(lastCheckLocation == null || LocationUtils.defineDistance(lastCheckLocation!!,location) >= idleDistanceMeters) {
                        lastCheckLocation = location
                        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "onNewMessageWhat=msgNewLocation ($location)")
                        removeMessages(msgLocationTimeout)
                        sendEmptyMessageDelayed(msgLocationTimeout, idleTimeoutMs)
                    }

                    if (!location.hasSpeed())
                        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "location don't have a speed")
                    // The slow timer is armed on the first fix at or below slowSpeed and cancelled
                    // on the first fix above it. It therefore fires only if every fix stays slow
                    // for slowTimeoutMs, and the fast timer works the same way for fastSpeed.
                    if (location.speed <= slowSpeed && !isSlowTimerRegistered) {
                        isSlowTimerRegistered = true
                        sendEmptyMessageDelayed(msgToSlowTimeout, slowTimeoutMs)
                    }
                    else if (location.speed > slowSpeed && isSlowTimerRegistered) {
                        isSlowTimerRegistered = false
                        removeMessages(msgToSlowTimeout)
                    }
                    if (location.speed >= fastSpeed && !isFastTimerRegistered) {
                        isFastTimerRegistered = true
                        sendEmptyMessageDelayed(msgToFastTimeout, fastTimeoutMs)
                    }
                    else if(location.speed < fastSpeed && isFastTimerRegistered) {
                        isFastTimerRegistered = false
                        removeMessages(msgToFastTimeout)
                    }
                }

                msgLocationTimeout ->{
                    // A session started as manual persistent tracking ignores all three timeouts,
                    // and this timer is not re-armed here.
                    if(!checkPersistentTracking()) {
                        finish(SdkHandlerQueue.StopReasons.GpsTimeout.value)
                    }
                }

                msgToFastTimeout ->{

                    if(!checkPersistentTracking()) {
                        finish(SdkHandlerQueue.StopReasons.HighSpeedTimeout.value)
                    }
                }

                msgToSlowTimeout ->{
                    if(!checkPersistentTracking()) {
                        finish(SdkHandlerQueue.StopReasons.LowSpeedTimeout.value)
                    }
                }
            }
        }
    }

    private fun checkPersistentTracking(): Boolean{
        return SdkCache.trackStartReason == SdkHandlerQueue.StartReasons.StartPersistentTrackingManually.value
    }

    /**
     * Cancelling before the callback means later queued messages are dropped, and the callback may
     * call requestUpdate again because isRegistered is already false.
     */
    internal fun finish(reason : String){
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, reason)
        cancelRequest()
        idleBlock(reason)
    }

    fun onNewLocation(location: Location){
        if (isRegistered) {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "onNewLocation, location=$location")

            // These checks run before the accuracy filter, so even a rejected fix can trigger a
            // stop.
            checkDisableSdkFlag()

            if(!checkPersistentTracking()) {
                checkSystemTimeChanges()
                checkSchedule()
            }

            // A fix with no accuracy value passes, and one with accuracy worse than 50 is
            // discarded without resetting any timer.
            if (location.hasAccuracy() && location.accuracy > 50) {
                SdkLogger.sdkLogger?.info(
                    context,
                    ModulesPrefixes.CORE,
                    tag,
                    "Bad location accuracy: ${location.accuracy}"
                )
                return
            }
            // Stop messages posted by the checks above are already queued, so they are handled
            // before this fix and can end the session first.
            sendMessage(obtainMessage(msgNewLocation, location))
        }else {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "onNewLocation ignored, isRegistered=$isRegistered")
        }
    }


    private fun checkDisableSdkFlag(){
        // This is posted again on every fix while the flag is set; the first copy handled finishes
        // the session, and the rest are dropped.
        if(settings.disableSdkAfterUploadFlag){
            sendEmptyMessage(msgDisabledUntilTrackUploaded)
        }

    }

    private fun checkSchedule(){
        val isAvailable = settings.isStartReasonEnabled(SdkHandlerQueue.StartReasons.parse(SdkCache.trackStartReason),
            System.currentTimeMillis())
        if(!isAvailable) {
            sendEmptyMessage(msgStartReasonDisabled)
        }
    }

    private fun checkSystemTimeChanges(){
        val currentTimeInSecUTC = System.currentTimeMillis()/1000L

        // Example: with slowTimeoutMs at 4 minutes the limit is 240 s, so a previous reading of
        // 1000 and a current one of 1300 (a 300 s gap) raises the error, as does any backward step
        // of the clock.
        if (currentTimeInSecUTC < prevTimeInSecUTC ||
            currentTimeInSecUTC - prevTimeInSecUTC > TimeUnit.MILLISECONDS.toSeconds(slowTimeoutMs)) {
            sendEmptyMessage(msgTickTimestampError)
        }
        // The baseline moves forward even after an error is posted.
        prevTimeInSecUTC = currentTimeInSecUTC
    }

    /**
     * Location callback will be ignored if [isRegistered] == false
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            // Only the newest location in a batched result is used.
            locationResult.lastLocation?.let {
                onNewLocation(it)
            }
        }
    }
}
