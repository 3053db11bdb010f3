/*
 * Watches for the device leaving one circular region. registerRequest registers a non-exported
 * receiver whose onReceive runs on a Handler of looper. It then adds a never-expiring, exit-only
 * geofence whose events arrive through one shared PendingIntent. cancelRequest removes every
 * geofence tied to that PendingIntent and unregisters the stored receiver. Only the latest
 * receiver is stored, so cancelRequest unregisters just that one.
 */
package com.pelnorix.v2.sdk.services.main.moving.checkmoving.detectors

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

/**
 * A circular geofence around the parking location; the block runs on the looper's thread when the
 * device leaves it.
 */
internal class GeofenceDetector(val context: Context, val looper: Looper) {

    private val tag = GeofenceDetector::class.java.simpleName
    private val client = LocationServices.getGeofencingClient(context)
    private var receiver: BroadcastReceiver? = null

    /** Mutable, because the event is filled in as extras. */
    private val pendingIntent: PendingIntent by lazy {
        // Being lazy, every call uses the same PendingIntent, so removeGeofences in cancelRequest
        // matches what addGeofences used. The package restriction keeps the broadcast inside this
        // app, matching the non-exported receiver.
        PendingIntent.getBroadcast(context, 0, Intent(ACTION_GEOFENCE_EVENT).setPackage(context.packageName),
            ContextUtils.pendingIntentMutableFlags)
    }

    fun registerRequest(location: Location, radius: Int, id: String, exitBlock: () -> Unit) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "registerRequest(id=$id, radius=$radius, lat=${location.latitude}, lon=${location.longitude})")
        val exitReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Intents carrying no geofencing event are ignored.
                val event = GeofencingEvent.fromIntent(intent) ?: return
                // Only an error-free exit whose triggering geofences include this call's id runs
                // the block. Broadcasts for other ids on the same action are skipped.
                if (!event.hasError() && event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT &&
                    event.triggeringGeofences.any { it.requestId == id }) {
                    SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "Geofence $id exited at ${event.triggeringLocation}")
                    exitBlock()
                }
            }
        }
        receiver = exitReceiver
        // The receiver is registered before addGeofences, so it is already in place when the first
        // exit event can arrive.
        ContextCompat.registerReceiver(context, exitReceiver, IntentFilter(ACTION_GEOFENCE_EVENT), null,
            Handler(looper), ContextCompat.RECEIVER_NOT_EXPORTED)
        val geofence = Geofence.Builder()
            .setRequestId(id)
            .setCircularRegion(location.latitude, location.longitude, radius.toFloat())
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()
        // A failure to add is only logged, and the receiver stays registered until cancelRequest.
        client.addGeofences(GeofencingRequest.Builder().addGeofence(geofence).build(), pendingIntent)
            .addOnFailureListener { SdkLogger.sdkLogger?.error(context, ModulesPrefixes.CORE, tag, "addGeofences failed: $it") }
    }

    fun cancelRequest() {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "cancelRequest")
        client.removeGeofences(pendingIntent)
        // Clearing receiver makes a repeated cancelRequest skip unregistering.
        receiver?.let { ContextUtils.unregisterReceivers(context, it) }
        receiver = null
    }

    private companion object {
        const val ACTION_GEOFENCE_EVENT = "ACTION.GEOFENCE_EVENT"
    }
}
