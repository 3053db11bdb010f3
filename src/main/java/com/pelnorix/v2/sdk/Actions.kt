package com.pelnorix.v2.sdk

/** Intent extra that carries the [Actions] value of a broadcast to the host's TrackingEventsReceiver. */
const val ACTION = "com.pelnorix.v2.sdk.ACTION"

/** Intent extra that carries the payload of that broadcast (a Location, SpeedViolation or Event[]). */
const val VALUE = "com.pelnorix.v2.sdk.VALUE"

/** What a tracking broadcast reports; sent as a Serializable extra under [ACTION]. */
enum class Actions {
    LOCATION, TRACK_STARTED, TRACK_STOPPED, SPEED_VIOLATION, NEW_EVENTS, SDK_DEPRECATED
}
