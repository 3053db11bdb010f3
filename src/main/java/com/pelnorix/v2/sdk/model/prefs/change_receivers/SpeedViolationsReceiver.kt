/*
 * Turns local speed-violation broadcasts into SpeedViolation values for one callback. Creating the
 * receiver registers it at once. Each matching intent's extras are read into a single
 * SpeedViolation and handed to receive, and the companion's keys are the contract with whatever
 * sends the broadcast.
 */
package com.pelnorix.v2.sdk.model.prefs.change_receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.pelnorix.v2.sdk.SpeedViolation
import com.pelnorix.v2.sdk.utils.ContextUtils

/**
 * Creating an instance registers it as a local receiver for the speed-violation broadcast that
 * TrackService sends; each broadcast becomes a SpeedViolation for the callback.
 */
class SpeedViolationsReceiver(context: Context, val receive: (SpeedViolation) -> Unit) : BroadcastReceiver() {

    /**
     * Keys the sender must use. A missing extra reads as zero rather than failing, so a broadcast
     * with no extras still yields a violation at 0.0, 0.0.
     */
    companion object {
        const val ACTION_SPEED_VIOLATION = "ACTION_SPEED_VIOLATION"
        const val EXTRAS_SPEED_LIMIT = "extra.speed.limit"
        const val EXTRAS_DATE = "extra.date"
        const val EXTRAS_LAT = "extra.lat"
        const val EXTRAS_LON = "extra.lon"
        const val EXTRAS_SPD = "extra.speed"
    }

    /**
     * Registration happens in the constructor, so constructing an instance is enough to start
     * receiving.
     */
    init {
        ContextUtils.registerLocalReceiver(context, this, IntentFilter(ACTION_SPEED_VIOLATION))
    }

    override fun onReceive(ctx: Context?, intent: Intent?) {
        // A null intent gives a null action, which is unequal to the constant, so it is dropped
        // here along with any other action.
        if (intent?.action != ACTION_SPEED_VIOLATION) return
        receive(
            SpeedViolation(
                date = intent.getLongExtra(EXTRAS_DATE, 0L),
                latitude = intent.getDoubleExtra(EXTRAS_LAT, 0.0),
                long = intent.getDoubleExtra(EXTRAS_LON, 0.0),
                yourSpeed = intent.getFloatExtra(EXTRAS_SPD, 0f),
                speedLimit = intent.getFloatExtra(EXTRAS_SPEED_LIMIT, 0f)
            )
        )
    }
}
