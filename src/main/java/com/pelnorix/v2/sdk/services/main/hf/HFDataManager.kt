package com.pelnorix.v2.sdk.services.main.hf

import com.pelnorix.android.tracking.data.sensors.models.Event

/**
 * The HF events of the running trip.
 */
internal interface HFDataManager {
    /**
     * The events that are new since the last read.
     */
    val updates: Array<Event>

    fun getEvents(): Array<Event>

    fun clearEvents()

    fun observeEventUpdates(eventsCallback: EventsListener)

    fun removeEventUpdatesObserver(eventsCallback: EventsListener)

    interface EventsListener {
        fun onNewEvents(newEvents: Array<Event>)
    }
}
