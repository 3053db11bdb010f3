package com.pelnorix.v2.sdk.model.prefs

import android.app.Application
import com.pelnorix.v2.sdk.extensions.fromUnit
import com.pelnorix.v2.sdk.model.databaseRTD.adapters.DistanceUnit
import com.pelnorix.v2.sdk.model.realtime.configuration.LocationConfig
import com.pelnorix.v2.sdk.model.realtime.configuration.RTDConfiguration
import com.pelnorix.v2.sdk.model.realtime.enums.RTDProtocol
import java.util.concurrent.TimeUnit

internal class SdkSettings internal constructor(
        application: Application
): BaseSettings(application) {
    var isRTDEnabled: Boolean
        get() = preferences.getBoolean(KEY_RTD_ENABLED, false)
        set(value) = set(KEY_RTD_ENABLED, value)

    var imei: String
        get() = preferences.getString(KEY_RTD_IMEI, "000000000000000") as String
        set(imei) = set(KEY_RTD_IMEI, imei)

    var rtdActiveSendVolumePack: Int
        /**
         * JvmName gives Java callers accessors spelled with uppercase RTD.
         */
        @JvmName("getRTDActiveSendVolumePack")
        get() = preferences.getInt(KEY_RTD_ACTIVE_SEND_VOLUME_PACK, 10)
        @JvmName("setRTDActiveSendVolumePack")
        set(value) = set(KEY_RTD_ACTIVE_SEND_VOLUME_PACK, value)

    var rtdPassiveTimePeriod: Long
        @JvmName("getRTDPassiveTimePeriod")
        get() = preferences.getLong(KEY_RTD_PASSIVE_TIME_PERIOD, 3600000L)
        @JvmName("setRTDPassiveTimePeriod")
        set(value) = set(KEY_RTD_PASSIVE_TIME_PERIOD, value)

    var rtdPassiveRadiusChange: Float
        @JvmName("getRTDPassiveRadiusChange")
        get() = preferences.getFloat(KEY_RTD_PASSIVE_RADIUS_PERIOD, 150f)
        @JvmName("setRTDPassiveRadiusChange")
        set(value) = set(KEY_RTD_PASSIVE_RADIUS_PERIOD, value)

    var rtdPassiveSendVolumePack: Int
        @JvmName("getRTDPassiveSendVolumePack")
        get() = preferences.getInt(KEY_RTD_PASSIVE_SEND_VOLUME_PACK, 1)
        @JvmName("setRTDPassiveSendVolumePack")
        set(value) = set(KEY_RTD_PASSIVE_SEND_VOLUME_PACK, value)

    var rtdConfig: RTDConfiguration
        /**
         * Each call rebuilds the config from stored values. Periods come back in milliseconds
         * while the setter expects seconds, so passing a read config back in stores 3600000 as
         * 3600000000. Protocol is exposed as its enum ordinal, so reordering RTDProtocol constants
         * changes that number.
         */
        @JvmName("getRTDConfig")
        get() = RTDConfiguration(
                imei = imei,
                odometer = rtdOdometer,
                port = rtdPort,
                protocol = rtdProtocol.ordinal,
                server = rtdServer,
                stopConfig = LocationConfig(
                        period = rtdPassiveTimePeriod,
                        radius = rtdPassiveRadiusChange,
                        sendVolumePack = rtdPassiveSendVolumePack
                ),
                tripConfig = LocationConfig(
                        period = rtdActiveTimePeriod,
                        radius = rtdActiveRadiusChange,
                        sendVolumePack = rtdActiveSendVolumePack
                ),
                useServerConfig = useServerConfigRTD()
        )
        /**
         * Only non-null fields overwrite stored values, so a partial config leaves every omitted
         * setting as it was.
         */
        @JvmName("setRTDConfig")
        set(config) {
            config.imei?.let {
                imei = it
            }
            config.protocol?.let {
                rtdProtocol = RTDProtocol.parse(it)
            }
            config.server?.let {
                rtdServer = it
            }
            config.port?.let {
                rtdPort = it
            }
            config.odometer?.let {
                rtdOdometer = it
            }
            // Incoming periods are in seconds; they are stored in milliseconds.
            config.tripConfig?.let {
                // For example a period of 60 seconds is stored as 60000 ms.
                rtdActiveTimePeriod = TimeUnit.SECONDS.toMillis(it.period)
                // The radius goes through fromUnit with meters before it is stored.
                rtdActiveRadiusChange = it.radius.fromUnit(DistanceUnit.Meters)
                rtdActiveSendVolumePack = it.sendVolumePack
            }
            config.stopConfig?.let {
                rtdPassiveTimePeriod = TimeUnit.SECONDS.toMillis(it.period)
                rtdPassiveRadiusChange = it.radius.fromUnit(DistanceUnit.Meters)
                rtdPassiveSendVolumePack = it.sendVolumePack
            }
            config.useServerConfig?.let {
                setRTDUseServerConfig(it)
            }
        }

    fun setRTDUseServerConfig(useServerConfig: Boolean) {
        set(KEY_RTD_USE_SERVER_CONFIG, useServerConfig)
    }

    /**
     * These keys must be assigned before any property here is read or written, or lateinit access
     * throws UninitializedPropertyAccessException.
     */
    private companion object {
        lateinit var KEY_RTD_ENABLED: String
        lateinit var KEY_RTD_USE_SERVER_CONFIG: String
        lateinit var KEY_RTD_IMEI: String
        lateinit var KEY_RTD_ACTIVE_SEND_VOLUME_PACK: String
        lateinit var KEY_RTD_PASSIVE_TIME_PERIOD: String
        lateinit var KEY_RTD_PASSIVE_RADIUS_PERIOD: String
        lateinit var KEY_RTD_PASSIVE_SEND_VOLUME_PACK: String
    }
}
