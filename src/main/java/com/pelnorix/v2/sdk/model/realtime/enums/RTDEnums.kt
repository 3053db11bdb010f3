package com.pelnorix.v2.sdk.model.realtime.enums

/**
 * How RTD points leave the device; the ordinal is the number stored in the settings and sent in
 * RTDConfiguration.protocol.
 */
enum class RTDProtocol {
    Basic,
    Teltonika;

    companion object {
        /**
         * An unknown number falls back to Basic.
         */
        fun parse(value: Int): RTDProtocol = values().getOrElse(value) { Basic }
    }
}

enum class RTDTrigger { Time, Distance }

enum class RTDState { Stop, Moving }

enum class RTDMessageType { Heartbeat, ChargingStatusChanged, TrackStarted, TrackStopped }
