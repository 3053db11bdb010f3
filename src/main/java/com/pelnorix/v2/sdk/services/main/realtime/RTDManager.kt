package com.pelnorix.v2.sdk.services.main.realtime

import com.pelnorix.v2.sdk.extensions.fromUnit
import com.pelnorix.v2.sdk.model.databaseRTD.adapters.DistanceUnit
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.realtime.configuration.RTDConfiguration
import com.pelnorix.v2.sdk.model.realtime.enums.RTDProtocol
import java.util.concurrent.TimeUnit

/**
 * RTDManager provides the ability to handle RTDConfiguration
 */
class RTDManager(private val settings: SdkSettings) {

    /**
     * get RTDConfiguration
     */
    fun getConfig(): RTDConfiguration = settings.getRTDConfig()

    /**
     * set RTDConfiguration
     */
    fun setConfig(config: RTDConfiguration) {
        settings.executeTransaction { settings.setRTDConfig(config) }
    }

    /**
     * set interval parameters for Driving and Stop modes
     */
    fun setDataInterval(tripPeriod: Long, stopPeriod: Long) {
        // Trip values go to the Active settings and stop values to the Passive ones. Seconds
        // become milliseconds, so 30 is stored as 30000. Negative values are not rejected.
        settings.executeTransaction {
            settings.setRTDActiveTimePeriod(TimeUnit.SECONDS.toMillis(tripPeriod))
            settings.setRTDPassiveTimePeriod(TimeUnit.SECONDS.toMillis(stopPeriod))
        }
    }

    /**
     * set radius parameters for Driving and Stop modes
     */
    fun setDataRadius(tripRadius: Float, stopRadius: Float) {
        settings.executeTransaction {
            // Radii are read as meters and pass through fromUnit before being stored. There is no
            // range check here.
            settings.setRTDActiveRadiusChange(tripRadius.fromUnit(DistanceUnit.Meters))
            settings.setRTDPassiveRadiusChange(stopRadius.fromUnit(DistanceUnit.Meters))
        }
    }

    /**
     * set server for data transfer
     */
    fun setServer(address: String, port: Int) {
        // Address and port are stored as given, with no validation.
        settings.executeTransaction {
            settings.setRTDServer(address)
            settings.setRTDPort(port)
        }
    }

    /**
     * set protocol for server connection
     */
    fun setProtocol(protocol: RTDProtocol) {
        settings.executeTransaction { settings.setRTDProtocol(protocol) }
    }

    /**
     * set data volume for sending to server
     */
    fun setSendVolumePack(tripSize: Int, stopSize: Int) {
        // Trip size goes to the Active pack setting and stop size to the Passive one.
        settings.executeTransaction {
            settings.setRTDActiveSendVolumePack(tripSize)
            settings.setRTDPassiveSendVolumePack(stopSize)
        }
    }

    /**
     * set real odometer
     */
    fun setOdometer(km: Int) {
        // The odometer is kept in whole kilometers.
        settings.executeTransaction { settings.setRTDOdometer(km) }
    }

    /**
     * get odometer value
     */
    fun getOdometer(): Int = settings.getRTDOdometer()

    /**
     * set actual imei to the SDK for data transfer
     */
    fun setImei(imei: String) {
        settings.executeTransaction { settings.setImei(imei) }
    }

    /**
     * get previously set imei
     */
    fun getImei(): String = settings.getImei()

    /**
     * Setting allowing switch between device configuration and server configuration.
     * If enabled Real Time Driving will use configuration provided by server.
     */
    fun setUseServerConfig(useServerConfig: Boolean) {
        settings.executeTransaction { settings.setRTDUseServerConfig(useServerConfig) }
    }

    /**
     * [setUseServerConfig]
     */
    fun useServerConfig(): Boolean {
        return settings.useServerConfigRTD()
    }

    fun isRTDEnabled(): Boolean {
        return settings.isRTDEnabled()
    }

    /**
     * Turns real-time data on or off; the running SDK service starts or stops RTDController.
     */
    fun setRTDEnabled(enabled: Boolean) {
        settings.executeTransaction { settings.isRTDEnabled = enabled }
    }
}
