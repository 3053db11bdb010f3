/*
 * Decides whether the device has started moving away from a parking location, using two
 * alternating phases timed by one Handler on the given looper. In the recognition phase, an
 * activity update that looks like motion starts a 10 second timer, and a non-moving update before
 * it fires cancels it. When the timer fires, recognition is switched off and high-accuracy
 * location updates run for up to one minute. A fix with enough accuracy, speed and distance from
 * the parking spot invokes resultBlock and stops everything; the one-minute timeout instead
 * switches back to recognition. requestStartMoving must come first, and cancelRequest tears down
 * whichever phase is active.
 */
package com.pelnorix.v2.sdk.services.main.moving.checkmoving.detectors

import android.content.BroadcastReceiver
import android.content.Context
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message

import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.pelnorix.v2.sdk.utils.ActivityRecognitionUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

import java.util.concurrent.TimeUnit

internal class ActivityDetector(val context: Context,
                                val looper: Looper) {

    /**
     * True from requestStartMoving until cancelRequest or a successful location fix; the register
     * and callback paths do nothing while it is false.
     */
    var isRunning = false
        private set

    /**
     * These two flags mark which phase holds a live registration; each phase switch unregisters
     * one before registering the other.
     */
    var isRecognitionRegistered = false
        private set

    var isGpsCheckRegistered = false
        private set

    private val tag = ActivityDetector::class.java.simpleName

    /**
     * Each lateinit field below is read only behind a flag that is set after the field is
     * assigned, either in requestStartMoving or on registration.
     */
    private lateinit var activityRecognitionClient: ActivityRecognitionClient
    private lateinit var activityUpdatesReceiver: BroadcastReceiver
    private lateinit var task: Task<Void>
    private lateinit var handler: Handler

    /**
     * True while a moving-looking activity update has a pending 10 second recognition timeout.
     */
    private var isMovingSuspicion = false

    /**
     * requestStartMoving replaces the first two defaults; drivingThreshold always stays 70.
     */
    private var parkingRadius : Int = 100
    private var stillThreshold : Int = 80
    private var drivingThreshold : Int = 70

    private lateinit var parkingLocation: Location

    private lateinit var resultBlock : () -> Unit


    private lateinit var fusedClient : FusedLocationProviderClient
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            // Only the newest fix of a batch is checked; results without one are skipped.
            locationResult.lastLocation?.let{
                onNewLocation(it)
            }
        }
    }

    fun requestStartMoving(parkingLocation: Location,
                           parkingRadius: Int,
                           stillThreshold: Int,
                           resultBlock: () -> Unit) {

        if (!isRunning) {

            SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"requestStartMoving")

            activityRecognitionClient = ActivityRecognition.getClient(context)

            this.parkingLocation = parkingLocation
            this.parkingRadius = parkingRadius
            this.stillThreshold = stillThreshold
            this.resultBlock = resultBlock

            // Both timeouts are delivered as messages on this handler, so they run on the supplied
            // looper and can be removed by their what code.
            handler =  object : Handler(looper) {
                override fun handleMessage(msg: Message) {
                    super.handleMessage(msg)
                    onNewMessageWhat(msg.what)
                }
            }

            // Must be set before registerRecognition, which refuses to register while not running.
            isRunning = true

            registerRecognition()

        } else SdkLogger.sdkLogger?.warn(context,ModulesPrefixes.CORE, tag,"requestStartMoving ignored, running=$isRunning")
    }

    private fun onNewMessageWhat(what : Int) {
        when (what) {
            msgRecognitionTimeout -> {
                SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"Walking > 10 sec, run GPS checker")
                // Reset so that, after the GPS phase times out and recognition resumes, the next
                // moving update starts a new timer instead of being taken as already suspected.
                if (isMovingSuspicion) {
                    isMovingSuspicion = false
                }
                onRecognitionTimeout()
            }
            msgGpsTimeout -> {
                SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"Gps case timeout")
                onGpsTimeout()
            }
        }
    }

    private fun onGpsTimeout() {
        unregisterFusedClient()
        registerRecognition()
    }


    /**
     * Recognition is stopped, the one-minute limit is posted, then location updates start; success
     * in onNewLocation removes that message, otherwise onGpsTimeout reverses this step.
     */
    private fun onRecognitionTimeout() {
        unregisterRecognition()
        handler.sendEmptyMessageDelayed(msgGpsTimeout, gpsSuspicionTimeoutMs)
        registerFusedClient()
    }


    private fun registerFusedClient() {
        // The flag check prevents a second location subscription; fixes arrive on the handler's
        // looper, the same thread that handles the timeout messages.
        if (!isGpsCheckRegistered && isRunning) {
            fusedClient = LocationServices.getFusedLocationProviderClient(context)
            val fusedRequest = LocationUtils.createFusedRequest(LocationRequest.PRIORITY_HIGH_ACCURACY, 1L, 0L, 0f)
            fusedClient.requestLocationUpdates(fusedRequest, locationCallback, handler.looper)
            isGpsCheckRegistered = true
        }
    }

    private fun unregisterFusedClient() {
        if (isGpsCheckRegistered) {
            fusedClient.removeLocationUpdates(locationCallback)
            isGpsCheckRegistered = false
        }
    }


    fun onNewLocation(location : Location) {
        if (isRunning && isGpsCheckRegistered) {

            // Accuracy must be reported and below 30 m, otherwise the fix is only logged.
            val accuracyCase = location.accuracy < minLocationAccuracy
            if (location.hasAccuracy() && accuracyCase) {
                val distance = LocationUtils.defineDistance(location, parkingLocation)
                val parkingCase = distance > parkingRadius

                val speedCase = location.hasSpeed() && location.speed >= minSpeedFirst
                val speedAndParkingCase = speedCase && parkingCase

                val speedCaseSecond =
                    location.hasSpeed() && location.speed >= minSpeedSecond
                val speedAndHalfParkingCase = speedCaseSecond && distance > parkingRadius / 2f

                // Far with moderate speed, or half as far with higher speed, both count. With
                // parkingRadius 100, a fix 60 m away at 6 m/s fails the first test (60 ≤ 100) but
                // passes the second (6 ≥ 5.55 and 60 > 50); at 3 m/s it fails both.
                if (speedAndParkingCase || speedAndHalfParkingCase) {
                    // Removing the pending timeout stops onGpsTimeout from re-registering
                    // recognition after success.
                    handler.removeMessages(msgGpsTimeout)

                    // speedAccuracyMetersPerSecond exists only from API 26, so older devices log
                    // 0.
                    val speedAccuracyMeters = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) 0f else location.speedAccuracyMetersPerSecond

                    SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"Good case: speedAndParkingCase $speedAndParkingCase, speedAndHalfParkingCase " +
                        "$speedAndHalfParkingCase (current distance = $distance m ? parkingRadius = $parkingRadius m), hasSpeed${location.hasSpeed()}, speedCase(speed = ${location.speed} m/sec, " +
                        "minSpeedFirst $minSpeedFirst m/s, minSpeedSecond $minSpeedSecond m/s), speedAcc=${speedAccuracyMeters}, lat=${location.latitude}, lon=${location.longitude}")

                    // resultBlock runs while isRunning is still true. If it calls cancelRequest,
                    // that does the teardown and the next two lines change nothing; otherwise they
                    // stop location updates here.
                    resultBlock()
                    isRunning = false
                    unregisterFusedClient()
                } else SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"Bad case: parkingCase=$parkingCase(${distance} > $parkingRadius), speedCase:" +
                    " hasSpeed=${location.hasSpeed()}, speedCase={$speedAndHalfParkingCase}(${location.speed} >= $minSpeedSecond), lat=${location.latitude}, lon=${location.longitude}")
            }
            else SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"Bad accuracy case: hasAccuracy=${location.hasAccuracy()}, accuracyCase=$accuracyCase" +
                "(${location.accuracy} < $minLocationAccuracy), lat=${location.latitude}, lon=${location.longitude}")
        }else SdkLogger.sdkLogger?.warn(context,ModulesPrefixes.CORE, tag,"onNewLocation ignored, running=${isRunning}, isGpsCheckRegistered=${isGpsCheckRegistered}")
    }


    private fun registerRecognition() {
        if (!isRecognitionRegistered && isRunning) {
            // The utility returns the request task and the broadcast receiver; the receiver is
            // kept so unregisterRecognition can release it.
            val pair = ActivityRecognitionUtils.registerRecognition(context, activityRecognitionClient, handler.looper) { map ->
                onActivityUpdates(map)
            }
            task = pair.first
            activityUpdatesReceiver = pair.second
            isRecognitionRegistered = true
        }
    }

    fun onActivityUpdates(map: Map<Int, Int>) {
        if (isRunning && isRecognitionRegistered) {
            SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,map.toSortedMap().toString())

            val movingActivity = isMovingActivity(map)
            // Only transitions act: moving after still posts the 10 s timer, and still after
            // moving cancels it. Repeated updates of the same kind fall to the last branch and
            // leave any pending timer untouched.
            if (isMovingSuspicion && !movingActivity) {
                SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"cancel pending GPS checker (less 10sec)")

                isMovingSuspicion = false
                handler.removeMessages(msgRecognitionTimeout)
            } else if (!isMovingSuspicion && movingActivity){
                SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"adding pending GPS checker (waiting 10 secs till run...)")

                isMovingSuspicion = true
                handler.sendEmptyMessageDelayed(msgRecognitionTimeout, recognitionSuspicionTimeoutMs)
            } else SdkLogger.sdkLogger?.info(context,ModulesPrefixes.CORE, tag,"Bad activity case")
        }
    }

    /**
     * Types not listed map to "UNKNOWN".
     */
    private fun activityFromType(type: Int) = when (type) {
        DetectedActivity.UNKNOWN -> "UNKNOWN"
        DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
        DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
        DetectedActivity.ON_FOOT -> "ON_FOOT"
        DetectedActivity.STILL -> "STILL"
        DetectedActivity.TILTING -> "TILTING"
        DetectedActivity.WALKING -> "WALKING"
        DetectedActivity.RUNNING -> "RUNNING"
        else -> "UNKNOWN"
    }

    private fun isMovingActivity(map: Map<Int, Int>): Boolean {
        //check STILL, if less threshold
        val still = map[DetectedActivity.STILL]
        // A missing STILL entry counts as below threshold, so an empty map is treated as moving.
        val withoutStill = still == null || still < stillThreshold

        //check IN_VEHICLE, if above driving threshold
        val vehicle = map[DetectedActivity.IN_VEHICLE]
        val drivingAndNotBack = vehicle != null && vehicle > drivingThreshold

        // With stillThreshold 80, {STILL=90, IN_VEHICLE=75} counts as moving through the vehicle
        // test (75 > 70), while {STILL=90, IN_VEHICLE=70} does not.
        return (withoutStill || drivingAndNotBack)
    }

    private fun unregisterRecognition() {
        // Requires isRunning, so cancelRequest must call this before clearing that flag.
        if (isRunning && isRecognitionRegistered) {
            ActivityRecognitionUtils.unregisterRecognition(context, activityUpdatesReceiver)
            isRecognitionRegistered = false
        }
    }

    fun cancelRequest() {
        if (isRunning) {
            unregisterRecognition()
            unregisterFusedClient()
            // Drops both pending timeouts, so no late message restarts a phase after cancelling;
            // isRunning is cleared last because unregisterRecognition needs it true.
            handler.removeCallbacksAndMessages(null)
            isRunning = false
        }
    }

    companion object {
        /**
         * 2.5 m/s is 9 km/h and 5.55 m/s about 20 km/h; onNewLocation compares both against
         * Location.speed.
         */
        const val minSpeedFirst = 2.5f //m/sec
        const val minSpeedSecond = 5.55f //m/sec
        val recognitionSuspicionTimeoutMs = TimeUnit.SECONDS.toMillis(10)
        /**
         * The what codes that tell the two timeouts apart on the shared handler.
         */
        val msgRecognitionTimeout = 200001

        val gpsSuspicionTimeoutMs = TimeUnit.MINUTES.toMillis(1)
        val msgGpsTimeout = 200002

        /**
         * Compared with Location.accuracy, which Android reports in meters.
         */
        val minLocationAccuracy = 30
    }
}
