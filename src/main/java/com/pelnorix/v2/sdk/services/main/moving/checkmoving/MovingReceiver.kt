/*
 * Waits for the device to start leaving a parking spot by running two detectors at once: one
 * driven by activity recognition and GPS, and one by a geofence around the parking location. Both
 * report back through a single callback. requestReceiver starts both detectors and stores the
 * caller's callback. Whichever detector fires first goes through onStartMoving, which cancels both
 * before passing on its start reason. The isRegistered flag guards every entry, so repeat
 * requests, repeat cancels and late detector callbacks are ignored.
 */
package com.pelnorix.v2.sdk.services.main.moving.checkmoving

import android.content.Context
import android.location.Location
import android.os.Looper

import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.services.main.moving.checkmoving.detectors.ActivityDetector
import com.pelnorix.v2.sdk.services.main.moving.checkmoving.detectors.GeofenceDetector
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

internal class MovingReceiver(val context: Context) {

    /**
     * True between a requestReceiver that registered and the next cancelRequest; only this class
     * can change it.
     */
    var isRegistered = false
        private set

    private val tag = MovingReceiver::class.java.simpleName
    private lateinit var activityDetector: ActivityDetector
    private lateinit var geofenceDetector: GeofenceDetector

    /**
     * Replaced on each fresh registration, and assigned before either detector is started, so
     * onStartMoving never sees it unset.
     */
    private lateinit var succeedBlock : (reason : SdkHandlerQueue.StartReasons) -> Unit

    fun requestReceiver(looper: Looper,
                        parkingRadius: Int,
                        stillThreshold: Int,
                        parkingLocation: Location,
                        resultBlock: (reason : SdkHandlerQueue.StartReasons) -> Unit) {

        if (!isRegistered) {
            SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"requestReceiver")

            succeedBlock = resultBlock

            //for activity transitions
            activityDetector = ActivityDetector(context, looper)
            activityDetector.requestStartMoving(parkingLocation, parkingRadius, stillThreshold) {
                // Each detector callback checks the flag, so a result arriving after
                // cancelRequest, or after the other detector already won, is dropped.
                if (isRegistered)
                    onStartMoving(SdkHandlerQueue.StartReasons.MotionDetected)
            }

            //for geofence
            geofenceDetector = GeofenceDetector(context, looper)
            geofenceDetector.registerRequest(parkingLocation, parkingRadius, "sdkGeofence" ) {
                if (isRegistered)
                    onStartMoving(SdkHandlerQueue.StartReasons.GeofenceDetected)
            }

            // Set only after both detectors are started; a detector callback delivered before this
            // line would see false and be dropped.
            isRegistered = true
        }else {
            SdkLogger.sdkLogger?.warn(context, ModulesPrefixes.CORE, tag,"requestReceiver ignored, isRegistered=$isRegistered")
        }
    }

    fun cancelRequest() {
        if (isRegistered) {
            SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"cancelRequest")

            activityDetector.cancelRequest()
            geofenceDetector.cancelRequest()
            isRegistered = false
        }else {
            SdkLogger.sdkLogger?.warn(context, ModulesPrefixes.CORE, tag,"cancelRequest ignored, isRegistered=$isRegistered")
        }
    }

    private fun onStartMoving(reason: SdkHandlerQueue.StartReasons) {
        SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"On start moving")

        // Cancelling first clears isRegistered, so the other detector cannot report a second
        // reason and the caller gets at most one reason per registration.
        cancelRequest()

        succeedBlock(reason)
    }

}
