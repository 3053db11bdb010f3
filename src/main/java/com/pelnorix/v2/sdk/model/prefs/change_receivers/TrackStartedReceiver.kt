/*
 * Listens for local "TRACK_STARTED" broadcasts and passes their boolean extra to the callback
 * given at construction.
 */
package com.pelnorix.v2.sdk.model.prefs.change_receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.pelnorix.v2.sdk.utils.ContextUtils

class TrackStartedReceiver(context: Context, val receive: (Boolean) -> Unit) : BroadcastReceiver() {

    init {
        // Registration happens in init, so the receiver is live as soon as it is constructed.
        ContextUtils.registerLocalReceiver(context, this, IntentFilter("TRACK_STARTED"))
    }

    override fun onReceive(ctx: Context?, intent: Intent?) {
        try {
            intent ?: return
            intent.action ?: return
            if (!(intent.action == "TRACK_STARTED")) return
            // Intents without extras are dropped; an absent key reads as false.
            intent.extras?.let {
                onStarted(it.getBoolean("extra.track.started"))
            }

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    internal fun onStarted(started: Boolean) = receive(started)
}
