// Stand-in for Google Play services' geofencing (GeofencingClient, Geofence, GeofencingRequest,
// GeofencingEvent), written for the SDK's parking-geofence detector. Only exits are reported: a
// fence starts as "inside" and exits once a fix on LocationManager's passive provider lies farther
// from its centre than its radius. The event goes to the caller's PendingIntent as fill-in extras,
// so that PendingIntent must be mutable.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.concurrent.ConcurrentHashMap

class Geofence private constructor(val requestId: String, val latitude: Double, val longitude: Double, val radius: Float) {

    class Builder {
        private var requestId = ""
        private var latitude = 0.0
        private var longitude = 0.0
        private var radius = 0f

        fun setRequestId(requestId: String) = apply { this.requestId = requestId }
        fun setCircularRegion(latitude: Double, longitude: Double, radius: Float) =
            apply { this.latitude = latitude; this.longitude = longitude; this.radius = radius }
        /**
         * The expiration is ignored, so a fence lasts until its exit or removeGeofences; Play
         * services drops a fence once its duration runs out.
         */
        fun setExpirationDuration(durationMillis: Long) = this
        fun setTransitionTypes(transitionTypes: Int) = this
        /**
         * Unset fields build a fence with an empty id at 0,0 with radius 0, while Play services'
         * build throws IllegalArgumentException when the id or the region is missing.
         */
        fun build() = Geofence(requestId, latitude, longitude, radius)
    }

    companion object {
        const val GEOFENCE_TRANSITION_EXIT = 2
        const val NEVER_EXPIRE = -1L
    }
}

class GeofencingRequest private constructor(val geofences: List<Geofence>) {

    class Builder {
        private val geofences = mutableListOf<Geofence>()
        fun addGeofence(geofence: Geofence) = apply { geofences += geofence }
        fun build() = GeofencingRequest(geofences.toList())
    }
}

class GeofencingEvent private constructor(
    val geofenceTransition: Int,
    val triggeringGeofences: List<Geofence>,
    val triggeringLocation: Location?
) {
    /**
     * Always false here, while Play services reports an error when geofencing is unavailable.
     */
    fun hasError() = false

    companion object {
        private const val EXTRA_IDS = "geofencing.ids"
        private const val EXTRA_LOCATION = "geofencing.location"

        @JvmStatic
        fun fromIntent(intent: Intent): GeofencingEvent? {
            val ids = intent.getStringArrayExtra(EXTRA_IDS) ?: return null
            @Suppress("DEPRECATION")
            val location: Location? = intent.getParcelableExtra(EXTRA_LOCATION)
            return GeofencingEvent(Geofence.GEOFENCE_TRANSITION_EXIT, ids.map { Geofence.Builder().setRequestId(it).build() }, location)
        }

        internal fun toIntent(exited: List<Geofence>, location: Location) =
            Intent().putExtra(EXTRA_IDS, exited.map { it.requestId }.toTypedArray()).putExtra(EXTRA_LOCATION, location)
    }
}

class GeofencingClient internal constructor(private val context: Context) {

    private val manager get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")
    fun addGeofences(request: GeofencingRequest, pendingIntent: PendingIntent): Task<Void> {
        removeGeofences(pendingIntent)
        val inside = request.geofences.toMutableList()
        val listener = android.location.LocationListener { location ->
            val exited = inside.filter { location.distanceTo(Location("").apply { latitude = it.latitude; longitude = it.longitude }) > it.radius }
            if (exited.isNotEmpty()) {
                inside -= exited.toSet()
                pendingIntent.send(context, 0, GeofencingEvent.toIntent(exited, location))
            }
        }
        listeners[pendingIntent] = listener
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        return Task.done()
    }

    fun removeGeofences(pendingIntent: PendingIntent): Task<Void> {
        listeners.remove(pendingIntent)?.let { manager.removeUpdates(it) }
        return Task.done()
    }

    private companion object {
        val listeners = ConcurrentHashMap<PendingIntent, android.location.LocationListener>()
    }
}
