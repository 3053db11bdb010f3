package com.pelnorix.v2.sdk.model.prefs

import android.content.Context

/**
 * Each getter reads preferences on every access, so it reflects the latest stored value.
 */
class SdkSettings constructor(context: Context) : BaseSettings(context) {

    companion object {

        private val KEY_LOGGING_ENABLED: String = "is.logging.enable"

        //Number of tracks saved by SDK
        private val KEY_TRACK_COUNT: String = "key.tracks.count"

        //Check if current GPS location have been spoofed
        private val KEY_IS_MOCK_LOCATION: String = "key.is.mock.location"

        private val KEY_AD_ID: String = "key.sdk.request.advertising.id"

        private val KEY_INSURANCE_ON: String = "key.sdk.insurance"

        private val KEY_RTT_FREQUENCY_SECONDS: String = "key.settings.rtt.frequency.seconds"

        private val KEY_RTT_DISTANCE_METERS: String = "key.settings.rtt.min.distance.meters"

    }

    /**
     * Logging stays on until a false is stored under this key.
     */
    val isLoggingEnable: Boolean
        get() = preferences.getBoolean(KEY_LOGGING_ENABLED, true)

    val isInsuranceOn: Boolean
        get() = preferences.getBoolean(KEY_INSURANCE_ON, false)

    // A stored null fails the cast to a non-null String
    val advertisingId: String
        get() = preferences.getString(KEY_AD_ID, NULL_STRING) as String
    val tracksCount: Int
        get() = preferences.getInt(KEY_TRACK_COUNT, 0)
    val isMockLocation: Boolean
        get() = preferences.getBoolean(KEY_IS_MOCK_LOCATION, false)

    /**
     * Unset keys fall back to 50 meters and 30 seconds; a value stored under these keys as another
     * type makes getLong throw ClassCastException.
     */
    val rttMinDistanceMeters: Long
        get() = preferences.getLong(KEY_RTT_DISTANCE_METERS, 50L)
    val rttFrequencySecs: Long
        get() = preferences.getLong(KEY_RTT_FREQUENCY_SECONDS, 30L)


}
