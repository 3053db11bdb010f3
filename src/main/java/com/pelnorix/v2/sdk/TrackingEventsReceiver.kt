/*
 * Subclasses receive tracking broadcasts as typed callbacks: onReceive reads an Actions value from
 * the intent and forwards the VALUE extra, cast to that action's type, to the matching abstract
 * method, always with the Context.
 */
package com.pelnorix.v2.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import com.pelnorix.android.tracking.data.sensors.models.Event

abstract class TrackingEventsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing ACTION extra, or one that is not an Actions, throws here.
        when (intent.getSerializableExtra(ACTION) as Actions) {
            // If VALUE is absent, the broadcast is dropped silently and no callback runs.
            Actions.LOCATION -> intent.getParcelableExtra<Location>(VALUE)?.let {
                onLocationChanged(context, it)
            }
            Actions.TRACK_STARTED -> onStartTracking(context)
            Actions.TRACK_STOPPED -> onStopTracking(context)
            Actions.SPEED_VIOLATION -> intent.getParcelableExtra<SpeedViolation>(VALUE)?.let {
                onSpeedViolation(context, it)
            }
            // Non-Event elements are filtered out, and onNewEvents runs only when at least one
            // Event is left.
            Actions.NEW_EVENTS -> intent.getParcelableArrayExtra(VALUE)
                ?.filterIsInstance<Event>()?.toTypedArray()?.let {
                if (it.isNotEmpty()) onNewEvents(context, it)
            }
            Actions.SDK_DEPRECATED -> onSdkDeprecated(context)
            else -> {
            }
        }
    }

    abstract fun onLocationChanged(context: Context, location: Location)

    abstract fun onStartTracking(context: Context)

    abstract fun onStopTracking(context: Context)

    abstract fun onSpeedViolation(context: Context, violation: SpeedViolation)

    abstract fun onNewEvents(context: Context, events: Array<Event>)

    abstract fun onSdkDeprecated(context: Context)
}
