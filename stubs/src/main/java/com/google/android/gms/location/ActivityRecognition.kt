// Stand-in for Google Play services' activity recognition (ActivityRecognition,
// ActivityRecognitionClient, ActivityRecognitionResult, DetectedActivity), written from the SDK's
// callers (ActivityDetector and its recognition helper). The activity is derived from the speed of
// the fixes on LocationManager's passive provider: below 0.5 m/s STILL, below 3 m/s ON_FOOT, else
// IN_VEHICLE, each with confidence 100. Results go to the caller's PendingIntent as fill-in extras,
// so that PendingIntent must be mutable.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.concurrent.ConcurrentHashMap

object ActivityRecognition {
    @JvmStatic
    fun getClient(context: Context) = ActivityRecognitionClient(context.applicationContext ?: context)
}

class DetectedActivity(val type: Int, val confidence: Int) {
    companion object {
        const val IN_VEHICLE = 0
        const val ON_BICYCLE = 1
        const val ON_FOOT = 2
        const val STILL = 3
        const val UNKNOWN = 4
        const val TILTING = 5
        const val WALKING = 7
        const val RUNNING = 8
    }
}

class ActivityRecognitionResult(val probableActivities: List<DetectedActivity>) {

    companion object {
        private const val EXTRA_TYPES = "activity_recognition.types"
        private const val EXTRA_CONFIDENCES = "activity_recognition.confidences"

        @JvmStatic
        fun extractResult(intent: Intent?): ActivityRecognitionResult? {
            val types = intent?.getIntArrayExtra(EXTRA_TYPES) ?: return null
            // An intent with types but no confidences throws here, while Play services'
            // extractResult gives null for an intent that carries no result.
            val confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES)!!
            return ActivityRecognitionResult(types.indices.map { DetectedActivity(types[it], confidences[it]) })
        }

        internal fun toIntent(result: ActivityRecognitionResult) = Intent()
            .putExtra(EXTRA_TYPES, result.probableActivities.map { it.type }.toIntArray())
            .putExtra(EXTRA_CONFIDENCES, result.probableActivities.map { it.confidence }.toIntArray())
    }
}

class ActivityRecognitionClient internal constructor(private val context: Context) {

    private val manager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")
    fun requestActivityUpdates(detectionIntervalMillis: Long, callbackIntent: PendingIntent): Task<Void> {
        removeActivityUpdates(callbackIntent)
        val listener = android.location.LocationListener { location ->
            val type = when {
                // A fix without a speed reads 0 here and so counts as STILL; Play services infers
                // the activity from motion sensors, so a fix lacking a speed does not sway its
                // result.
                location.speed < 0.5f -> DetectedActivity.STILL
                location.speed < 3f -> DetectedActivity.ON_FOOT
                else -> DetectedActivity.IN_VEHICLE
            }
            val result = ActivityRecognitionResult(listOf(DetectedActivity(type, 100)))
            callbackIntent.send(context, 0, ActivityRecognitionResult.toIntent(result))
        }
        listeners[callbackIntent] = listener
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, detectionIntervalMillis, 0f, listener, Looper.getMainLooper())
        return Task.done()
    }

    fun removeActivityUpdates(callbackIntent: PendingIntent): Task<Void> {
        listeners.remove(callbackIntent)?.let { manager.removeUpdates(it) }
        return Task.done()
    }

    private companion object {
        val listeners = ConcurrentHashMap<PendingIntent, android.location.LocationListener>()
    }
}
