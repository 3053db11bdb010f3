/*
 * Connects the SDK to a Bluetooth LE OBD adapter driven by ElmProt. It scans for adapters and
 * filters them by name masks from the server, registers an adapter and links it to a vehicle, and
 * turns protocol readings into JSON vehicle data. BleConnectionHandler and BleScanner broadcasts
 * reach it through two local receivers, and ElmProt status changes reach it through
 * propertyChange, which drives registration, vehicle-token lookup and each request/collect round.
 * Server fetches for vehicles and frequency settings are posted to a Handler on the supplied
 * looper, which also carries the scan timers, while ElmProt runs on a looper of its own. The
 * isDeviceRegistrationState flag switches several callbacks between the registration path and the
 * plain connect-and-track path. DataRequestManager decides which commands are due from per-command
 * intervals in seconds and builds the payload, and settings and the vehicle-to-MAC map are
 * persisted in SdkSettings.
 */
package com.pelnorix.v2.sdk.services.main.elm.managers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.fr3ts0n.ecu.EcuCodeItem
import com.fr3ts0n.ecu.EcuDataPv
import com.fr3ts0n.ecu.prot.obd.ElmProt
import com.fr3ts0n.ecu.prot.obd.ObdProt
import com.fr3ts0n.pvs.PvList
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.adapters.ResponseAdapter
import com.pelnorix.v2.sdk.server.model.sdk.RegisteredVehicle
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.server.rest.TrackingApiException
import com.pelnorix.v2.sdk.services.bluetooth.BleScanner
import com.pelnorix.v2.sdk.services.main.elm.BleConnectionHandler
import com.pelnorix.v2.sdk.services.main.elm.ElmDevice
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.SdkNotificationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.net.HttpURLConnection
import java.util.HashMap
import java.util.Vector
import java.util.concurrent.TimeUnit
import kotlin.text.RegexOption

/**
 * Implements PropertyChangeListener so that ElmProt, which init subscribes it to, reports status
 * transitions to propertyChange. quit() also quits the supplied looper, so that looper cannot be
 * reused once quit has run.
 */
class VehicleElmManager internal constructor(private val context: Context, private val looper: Looper, private val sdkSettings: SdkSettings, private val restApi: RestApi) : PropertyChangeListener {

    /**
     * Set through setConnectionHandler and cleared in quit. Most uses go through safe calls, so a
     * null handler turns connect, disconnect and callbacks into no-ops. The GATT-connected branch
     * reads messageHandler with !!, so a connected broadcast must not arrive while this is null.
     */
    internal var bleConnectionHandler: BleConnectionHandler? = null

    private val tag = "VehicleElmManager"

    /**
     * Receives connection changes and restored-device notices from the GATT receiver. While it is
     * null, those events are dropped.
     */
    private var elmStateListener: ElmStateListener? = null

    /**
     * Receives scan and linking outcomes. scanElmDevices refuses to start without it, and
     * finishLinkingElm sets it to null.
     */
    private var linkingListener: ElmLinkingListener? = null

    private val bleScanner: BleScanner = BleScanner(context)

    /**
     * True from startScan until cancelScan. It blocks a second scan, and it stops the disconnect
     * broadcast from re-arming device listeners while a scan runs.
     */
    private var isScanning: Boolean = false

    /**
     * Set by scanElmDevices just before startScan and cleared only by cancelScan. startScan,
     * cancelScan and the scan-finished message all require it, so it marks one scan session.
     */
    private var isRegistered: Boolean = false

    private var scanDurationMs: Long = TimeUnit.SECONDS.toMillis(8L) //8 sec - time to scanning ELM devices

    private var reinitTimeMs: Long = TimeUnit.SECONDS.toMillis(300L) //5 min - time to re-init devices listeners after failed scan

    /**
     * True between connectAndRegisterDevice and either a successful registerDevice or the delayed
     * re-init message. While it is set, a connect neither starts tracking nor stamps the last
     * session, services discovery runs the registration init, and protocol failures are reported
     * to linkingListener.
     */
    private var isDeviceRegistrationState: Boolean = false

    /**
     * Token passed to connectAndRegisterDevice. registerDevice forces it with !!, so registration
     * must only be reached after that call.
     */
    private var vehicleTokenToRegister: String? = null

    /**
     * Looper handed to ElmProt. quit() shuts it down after the protocol has been marked
     * disconnected.
     */
    private val elmLooper = HandlerUtils.createLooper("Elm Protocol looper")

    /**
     * Assigned in init before anything else touches it. DataRequestManager gets the same instance,
     * and the receivers call it directly.
     */
    internal lateinit var elmProt: ElmProt

    /**
     * Dispatches BleConnectionHandler broadcasts by action string. The connected, disconnected and
     * listen branches expect an ElmDevice in EXTRA_DATA and fail with !! if it is missing.
     */
    private val gattUpdateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BleConnectionHandler.ACTION_GATT_CONNECTED == action) {
                // The state listener hears every connection change, but everything after it runs
                // only when the device reports connectedState true.
                intent.getParcelableExtra<ElmDevice>(BleConnectionHandler.EXTRA_DATA)!!.let {
                    elmStateListener?.onConnectionStateChange(it)
                    if (it.connectedState) {
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery()
                        // The writer and the message handler are attached only when ElmProt has
                        // none, so repeated connect broadcasts do not register
                        // BleConnectionHandler twice.
                        if (elmProt.hasTelegramWriters().not()) {
                            elmProt.addTelegramWriter(bleConnectionHandler)
                        }
                        if (bleConnectionHandler!!.messageHandler == null) {
                            bleConnectionHandler?.messageHandler = elmProt
                        }
                        // A new connection resets the summary flag, so the next payload carries
                        // the PIDs/VIN block again, and it gets a fresh budget of PID re-detect
                        // tries.
                        dataRequestManager?.supportedPidsSavedToPoint = false
                        dataRequestManager?.redetectPidsCount = dataRequestManager?.ELM_PIDS_REDETECT_MAX_COUNT
                            ?: 1

                        // During registration the session stamp is written by registerDevice after
                        // a successful link, not here.
                        if (!isDeviceRegistrationState) { //connect or reg ELM - set current time
                            setElmDeviceLastSession()
                        }

                        // Tracking starts through connectedCallback only when none is running and
                        // this connect is not part of a registration. A server refresh of the
                        // frequency settings is posted just before the callback fires.
                        if (!TrackingApi.getInstance().isTracking && !isDeviceRegistrationState) {
                            dataRequestManager?.requestFrequencySettings()
                            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "startTracking by ELM CONNECT")
                            bleConnectionHandler?.connectedCallback?.invoke(true)
                        } else {
                            SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "startTracking by ELM CONNECT ignored, already tracking = ${TrackingApi.getInstance().isTracking}, isDeviceRegistrationState = $isDeviceRegistrationState")
                        }
                    }
                }
            } else if (BleConnectionHandler.ACTION_GATT_DISCONNECTED == action) {
                // On disconnect the protocol is marked disconnected. Device listeners are re-armed
                // only when no scan or registration is under way and GPS is available. If a track
                // is running, it is told the link dropped before the re-arm.
                elmStateListener?.onConnectionStateChange(intent.getParcelableExtra(BleConnectionHandler.EXTRA_DATA)!!)
                elmProt.setDisconnected()
                if (!isScanning && !isDeviceRegistrationState && LocationUtils.isGpsAvailable(context)) {
                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "initializeDeviceListeners by ACTION_GATT_DISCONNECTED - !isScanning && !isDeviceRegistrationState && isGpsAvailable")
                    if (TrackingApi.getInstance().isTracking) bleConnectionHandler?.connectedCallback?.invoke(false)
                    bleConnectionHandler?.initializeDeviceListeners()
                }
            } else if (BleConnectionHandler.ACTION_GATT_SERVICES_DISCOVERED == action) {
                // Services discovery is the point where the protocol gets initialised, in the mode
                // chosen by initElmDevice.
                initElmDevice()
            } else if (BleConnectionHandler.ACTION_DATA_AVAILABLE == action) {
                //ignore that action
            } else if (BleConnectionHandler.ACTION_LISTEN_TO_ELM == action) {
                // A restored device is only passed to the state listener and logged. No protocol
                // setup happens on this action.
                intent.getParcelableExtra<ElmDevice>(BleConnectionHandler.EXTRA_DATA)!!.let { elmDevice ->
                    elmStateListener?.onElmRestored(elmDevice)
                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ACTION_LISTEN_TO_ELM ${elmDevice.device?.address}")
                }
            }
        }
    }


    /**
     * Chooses the protocol start-up for the current mode: registration runs
     * initializeWithRegistration, and a plain connect runs reset. The INITIALIZED status that
     * follows is handled in propertyChange according to the same flag.
     */
    internal fun initElmDevice() {
        if (isDeviceRegistrationState) {
            elmProt.initializeWithRegistration()
        } else {
            elmProt.reset()
        }
    }

    /**
     * Rebuilds the stored map of vehicle token to adapter MACs from the server, on the handler
     * thread, with one devices call per vehicle. A failed vehicles call leaves the list null, and
     * a failed devices call skips only that vehicle, so a partial failure shrinks the result
     * instead of aborting it.
     */
    internal fun initRegisteredVehiclesAndDevices() {
        handler.post {
            val vehicles = try {
                restApi.getVehicles(sdkSettings.deviceId!!)
            } catch (e: Exception) {
                SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "getVehicles exception = " + e.message)
                if (e is TrackingApiException) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "getVehicles exception = " + e.httpCode + " " + e.message + " ")
                }
                null
            }
            // A vehicle whose devices call failed gets no entry, while a vehicle with no MACs gets
            // an empty set.
            val mapVehicleDevices = hashMapOf<String, MutableSet<String>>()
            vehicles?.cars?.forEach { vehicleRest ->
                val vehicleDevices = try {
                    restApi.getVehicleDevices(sdkSettings.deviceId!!, vehicleRest.token)
                } catch (e: Exception) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "getVehicleDevices exception = " + e.message)
                    if (e is TrackingApiException) {
                        SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "getVehicleDevices exception = " + e.httpCode + " " + e.message + " ")
                    }
                    null
                }
                vehicleDevices?.let {
                    val devicesMac = mutableSetOf<String>()
                    // Adapters without a MAC are left out of the set.
                    vehicleDevices.elms?.forEach { elmRest ->
                        elmRest.mac?.let { devicesMac.add(it) }
                    }
                    mapVehicleDevices[vehicleRest.token] = devicesMac
                }
                //{"vehicleToken1":["11:11","22:22","33:33"],"vehicleToken2":["44:44","55:55","66:66"]}
            }
            // An empty result does not overwrite storage, so a fully failed refresh keeps the
            // pairs saved earlier.
            if (mapVehicleDevices.isNotEmpty()) setVehiclesAndDeviceMacAddresses(mapVehicleDevices)

            // Listeners are re-armed only after the new map has been saved, and never while a
            // registration is in progress.
            if (!isDeviceRegistrationState) { //if just initRegisteredVehiclesAndDevices case
                SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "re/initializeDeviceListeners BLE devices listeners by ELM initRegisteredVehiclesAndDevices")
                bleConnectionHandler?.initializeDeviceListeners()
            }
        }
    }

    /**
     * Wipes the stored vehicle map, the last-session timestamp and the frequency settings in one
     * settings transaction, and marks the adapter disconnected. quit() calls it, so none of these
     * values outlive the manager.
     */
    private fun clearElmDeviceSharedPrefData() {
        sdkSettings.run {
            executeTransaction {
                clearVehiclesAndDeviceMacAddresses()
                clearElmDeviceConnectedTimestamp()
                clearElmRequestsFrequencySettings()
                elmDeviceConnectedStatus = false
                SdkLogger.getSdkLogger()?.debug(context, ModulesPrefixes.ELM, tag, "sdkSettings.executeTransaction clearElmDeviceSharedPrefData")
            }
        }
    }

    /**
     * Reads the persisted JSON through a new SdkSettings(context). A blank string yields an empty
     * map; otherwise Gson restores the token-to-MAC-set shape written by
     * setVehiclesAndDeviceMacAddresses.
     */
    private fun getVehiclesAndDeviceMacAddresses(): HashMap<String, MutableSet<String>> {
        val vehiclesAndDeviceMacAddresses = SdkSettings(context).vehiclesAndDeviceMacAddresses
        return if (vehiclesAndDeviceMacAddresses.isBlank()) {
            hashMapOf()
        } else {
            Gson().fromJson<HashMap<String, MutableSet<String>>>(vehiclesAndDeviceMacAddresses, object : TypeToken<HashMap<String, MutableSet<String>>>() {}.type)
        }
    }

    /**
     * Replaces the whole stored map with the JSON form of the argument. A caller that only adds
     * entries must merge into the loaded map first, as registerDevice does.
     */
    private fun setVehiclesAndDeviceMacAddresses(mapVehicleDevices: HashMap<String, MutableSet<String>>) {

        sdkSettings.run {
            executeTransaction {
                vehiclesAndDeviceMacAddresses = Gson().toJson(mapVehicleDevices)
            }
        }
    }


    /**
     * Created in init with the same ElmProt and null until then. Kotlin runs initialisers in
     * textual order, so this declaration must stay above the init block, or its null initialiser
     * would overwrite the instance.
     */
    internal var dataRequestManager: DataRequestManager? = null

    /**
     * Holds the per-command request schedule and turns protocol readings into a JSON payload.
     * requestVehicleData queues due commands and sends them once ElmProt waits for a request. When
     * the protocol reaches SAVING_DATA, propertyChange calls getCurrentVehicleData and then
     * clearCurrentVehicleData. The readings live in static ObdProt fields, so clearing here resets
     * shared protocol state.
     */
    inner class DataRequestManager(private val elmProt: ElmProt) {
        private val tag = DataRequestManager::class.java.simpleName

        /**
         * Last JSON payload built. It survives a call that produces nothing and is cleared only by
         * clearCurrentVehicleData.
         */
        private var currentVehicleData: String? = null

        /**
         * One-shot copies for the real-time and the tracking consumer. Each reader takes a payload
         * at most once without using it up for the other.
         */
        @Volatile private var currentVehicleDataForRTD: String? = null
        @Volatile private var currentVehicleDataForTracking: String? = null

        /**
         * Vehicle the payload is tagged with. It is set on INITIALIZED by MAC lookup or after a
         * successful registration, and while it is null no payload is stored.
         */
        internal var currentVehicleToken: String? = null
        /**
         * Whether the PIDs/VIN/fuel-type summary has already gone into a payload. It is reset on
         * connect and before each PID detection, so the following payload carries the summary
         * again.
         */
        var supportedPidsSavedToPoint = false
        /**
         * Device command strings that are due. Being a set, a command that becomes due twice
         * before sending goes out once. The set keeps growing while the protocol is not waiting
         * and is cleared only after a send.
         */
        private var cmdQueue = mutableSetOf<String>()
        /**
         * Second of the last request for each backend key, compared against that key's interval in
         * requestVehicleData.
         */
        private var cmdLastRequestTimestamp = mutableMapOf<String, Long>()
        private val freqRequest01Pids = Vector<Int>() // sent to protocol together with cmdQueue
        private val freqRequest09Pids = Vector<Int>() // sent to protocol together with cmdQueue
        /**
         * Last intake air temperature seen, reused by the MAP fallback when a payload has none. It
         * starts at 25.
         */
        private var lastIntakeAirTemperature = 25f

        /**
         * Backend key to interval in seconds, where 0 disables the command. It is loaded from
         * storage in init and replaced whenever the server call succeeds.
         */
        private var requestFrequencySettings: Map<String, Int>?

        init {
            requestFrequencySettings = getElmRequestsFrequencySettings() //take last set from shared
            if (requestFrequencySettings!!.isEmpty()) { // if empty - set defaults
                // All ten defaults are 0, so nothing is requested periodically until the server
                // supplies intervals.
                val freqSettings = hashMapOf<String, Int>()
                freqSettings[ElmCommandsParamEnum.VEHICLE_SPEED.cmdBackendString] = 0
                freqSettings[ElmCommandsParamEnum.FUEL_LEVEL.cmdBackendString] = 0
                freqSettings[ElmCommandsParamEnum.ACCELERATOR_PEDAL_POSITION.cmdBackendString] = 0
                freqSettings[ElmCommandsParamEnum.ENGINE_LOAD.cmdBackendString] = 0
                freqSettings[ElmCommandsParamEnum.ENGINE_COOLANT_TEMPERATURE.cmdBackendString] = 0
                freqSettings[ElmCommandsParamEnum.INTAKE_AIR_TEMPERATURE.cmdBackendString] = 0
                freqSettings[ElmCommandsParamEnum.RPM.cmdBackendString] = 0
                freqSettings[ElmCommandsParamEnum.FUEL_CONSUMPTION.cmdBackendString] = 0
                freqSettings[ElmCommandsParamEnum.VEHICLE_VOLTAGE.cmdBackendString] = 0
                freqSettings[ElmCommandsParamEnum.VEHICLE_MILEAGE.cmdBackendString] = 0
                saveRequestSettings(freqSettings)
                requestFrequencySettings = freqSettings
            }
            // Every known key starts at second 0, so before initCmdLastRequestTimestamp runs, any
            // enabled command is due on the first call.
            cmdLastRequestTimestamp[ElmCommandsParamEnum.VEHICLE_SPEED.cmdBackendString] = 0
            cmdLastRequestTimestamp[ElmCommandsParamEnum.FUEL_LEVEL.cmdBackendString] = 0
            cmdLastRequestTimestamp[ElmCommandsParamEnum.ACCELERATOR_PEDAL_POSITION.cmdBackendString] = 0
            cmdLastRequestTimestamp[ElmCommandsParamEnum.ENGINE_LOAD.cmdBackendString] = 0
            cmdLastRequestTimestamp[ElmCommandsParamEnum.ENGINE_COOLANT_TEMPERATURE.cmdBackendString] = 0
            cmdLastRequestTimestamp[ElmCommandsParamEnum.INTAKE_AIR_TEMPERATURE.cmdBackendString] = 0
            cmdLastRequestTimestamp[ElmCommandsParamEnum.RPM.cmdBackendString] = 0
            cmdLastRequestTimestamp[ElmCommandsParamEnum.FUEL_CONSUMPTION.cmdBackendString] = 0
            cmdLastRequestTimestamp[ElmCommandsParamEnum.VEHICLE_VOLTAGE.cmdBackendString] = 0
            cmdLastRequestTimestamp[ElmCommandsParamEnum.VEHICLE_MILEAGE.cmdBackendString] = 0

            // The server fetch is posted to the handler and finishes after construction, so the
            // defaults or stored values apply until it does.
            requestFrequencySettings()
        }

        /**
         * Returns the pending payload and clears the slot in finally, after the return value has
         * been taken, so a second call before the next payload returns null. Shares the monitor
         * with getCurrentVehicleData, so a read cannot interleave with a build.
         */
        @Synchronized
        fun getCurrentVehicleDataForRTD(): String? {
            return try {
                return currentVehicleDataForRTD
            } finally {
                currentVehicleDataForRTD = null
            }
        }

        /**
         * Same take-once behaviour for the tracking slot, independent of the real-time slot.
         */
        @Synchronized
        fun getCurrentVehicleDataForTracking(): String? {
            return try {
                return currentVehicleDataForTracking
            } finally {
                currentVehicleDataForTracking = null
            }
        }


        /**
         * On a track start it needs a non-null timestamp in milliseconds, forced with !!, to
         * restart all intervals; it then re-detects PIDs and reloads the vehicle map. On a stop it
         * discards the collected readings.
         */
        internal fun onTrackState(isTracking: Boolean, timestamp: Long?) {
            logBluetoothState(isTracking)
            if (isTracking) {
                initCmdLastRequestTimestamp(timestamp!!)
                detectPIDs()
                initRegisteredVehiclesAndDevices()
            } else {
                clearCurrentVehicleData()
            }
        }

        /**
         * Sets every key already in the map to timestamp/1000, so each enabled command waits its
         * full interval from now. With an interval of 60 and a start at 1 000 000 ms, the stamp is
         * 1000 and the first request comes at 1 060 000 ms or later.
         */
        @Synchronized
        internal fun initCmdLastRequestTimestamp(timestamp: Long) { //for initial cmd send before 1st minute
            Log.e(tag, "initCmdLastRequestTimestamp timestamp = ${timestamp / 1000}")
            cmdLastRequestTimestamp.keys.forEach { cmdDeviceString ->
                cmdLastRequestTimestamp[cmdDeviceString] = timestamp / 1000
            }
        }

        /**
         * Re-detects PIDs only when the protocol is initialised, idle in WAIT_FREQ_REQUEST, and
         * not in registration. The re-detect budget is restored in either case.
         */
        internal fun detectPIDs() {
            if (elmProt.status == ObdProt.STAT.WAIT_FREQ_REQUEST && elmProt.alreadyInitialized && !isDeviceRegistrationState) { //start track by ELM connect and update settings
                SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ELM detect PIDs for new track if WAIT_FREQ_REQUEST && elmProt.alreadyInitialized")
                supportedPidsSavedToPoint = false
                elmProt.detectPids()
            }
            redetectPidsCount = ELM_PIDS_REDETECT_MAX_COUNT
        }

        /**
         * On a track start it posts a notification when a registered adapter exists but the
         * Bluetooth state is none of the four on or connecting strings. A null state also triggers
         * it, because null differs from all four.
         */
        internal fun logBluetoothState(trackState: Boolean) {
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "BLUETOOTH STATE = ${bleConnectionHandler?.bluetoothState}, when track running state set to = $trackState")
            if (trackState) {
                val bluetoothState = bleConnectionHandler?.bluetoothState
                if (isElmDeviceRegistered() && (bluetoothState != "STATE_ON" && bluetoothState != "STATE_TURNING_ON" && bluetoothState != "STATE_CONNECTED" && bluetoothState != "STATE_CONNECTING")) {
                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "BLUETOOTH send PUSH to enable on track start")
                    SdkNotificationUtils.createBluetoothNotification(context)
                }
            }
        }

        /**
         * Fetches intervals on the handler thread. On success they are persisted and replace the
         * live map; on failure the previous map stays in use.
         */
        internal fun requestFrequencySettings() {
            handler.post {
                val frequencySettings = try {
                    restApi.getElmRequestsFrequencySettings(sdkSettings.deviceId!!)
                } catch (e: Exception) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "requestFrequencySettings exception = " + e.message)
                    if (e is TrackingApiException) {
                        SdkLogger.getSdkLogger()?.fatal(context, ModulesPrefixes.ELM, tag, "requestFrequencySettings exception = " + e.httpCode + " " + e.message + " ")
                    }
                    null
                }
                if (frequencySettings != null) {
                    saveRequestSettings(frequencySettings.parameters)
                    requestFrequencySettings = frequencySettings.parameters
                }
            }
        }

        /**
         * Stores the intervals as JSON, so init can restore them on the next start.
         */
        private fun saveRequestSettings(requestSettings: Map<String, Int>) {

            sdkSettings.run {
                executeTransaction {
                    elmRequestsFrequencySettings = Gson().toJson(requestSettings)
                }
            }
        }


        /**
         * Blank storage yields an empty map, which init takes as the signal to write the defaults.
         */
        private fun getElmRequestsFrequencySettings(): Map<String, Int> {
            val elmRequestsFrequencySettings = SdkSettings(context).elmRequestsFrequencySettings
            return if (elmRequestsFrequencySettings.isBlank()) {
                emptyMap()
            } else {
                Gson().fromJson(elmRequestsFrequencySettings, object : TypeToken<Map<String, Int>>() {}.type)
            }
        }

        /**
         * Number of PID re-detects allowed while PIDS_NOT_DETECTED persists. It is restored by
         * detectPIDs and on every connect.
         */
        internal val ELM_PIDS_REDETECT_MAX_COUNT = 1
        internal var redetectPidsCount = ELM_PIDS_REDETECT_MAX_COUNT

        /**
         * For each configured key it queues the device command when at least the interval has
         * passed since the last request, then stamps the new second. Example: interval 30, last
         * 1000 and timestamp 1 031 500 ms give 1031 - 1000 = 31 >= 30, so the command is queued
         * and its last second becomes 1031. Keys unknown to ElmCommandsParamEnum and keys with
         * interval 0 are skipped.
         */
        internal fun requestVehicleData(timestamp: Long, speed: Float) { //request by frequency settings for BLE device data
            Log.w(tag, "requestVehicleData timestamp ${timestamp / 1000} sec")

            requestFrequencySettings!!.keys.forEach { entity ->
                val commandEnum = ElmCommandsParamEnum.getCommandEnum(entity)
                if (commandEnum != null) {
                    val timeToRequestSec = requestFrequencySettings!!.getValue(entity)
                    // An entity that init did not seed counts as never requested.
                    val lastTimestamp = cmdLastRequestTimestamp[entity] ?: 0
                    Log.w(tag, "requestVehicleData $entity lastTimestamp ${lastTimestamp} sec")
                    if (timeToRequestSec != 0) {
                        if (timestamp / 1000 - (lastTimestamp) >= timeToRequestSec) {
                            Log.w(tag, "requestVehicleData $entity lastTimestamp ${(timestamp / 1000) - (lastTimestamp)} sec >= $timeToRequestSec")

                            // A speed request also pulls in a fuel source: direct fuel consumption
                            // if the vehicle supports it, otherwise MAF, otherwise MAP with RPM
                            // and intake temperature. These are the inputs getCurrentVehicleData
                            // uses to estimate consumption.
                            if (commandEnum == ElmCommandsParamEnum.VEHICLE_SPEED) {
                                SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "VEHICLE_SPEED is requesting. Going to add FUEL_CONSUMPTION or MAF or MAP")
                                if (elmProt.checkCmdForSupportedPid(ElmCommandsParamEnum.FUEL_CONSUMPTION.cmdDeviceString.toCharArray())) {
                                    cmdQueue.add(ElmCommandsParamEnum.FUEL_CONSUMPTION.cmdDeviceString)
                                    freqRequest01Pids.addElement(ElmCommandsParamEnum.FUEL_CONSUMPTION.cmdPidIntNum)
                                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ADDED FUEL_CONSUMPTION")
                                } else {
                                    if (elmProt.checkCmdForSupportedPid(ElmCommandsParamEnum.MAF.cmdDeviceString.toCharArray())) {
                                        cmdQueue.add(ElmCommandsParamEnum.MAF.cmdDeviceString)
                                        freqRequest01Pids.addElement(ElmCommandsParamEnum.MAF.cmdPidIntNum)
                                        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ADDED MAF")
                                    } else {
                                        if (elmProt.checkCmdForSupportedPid(ElmCommandsParamEnum.MAP.cmdDeviceString.toCharArray())) {
                                            cmdQueue.add(ElmCommandsParamEnum.MAP.cmdDeviceString)
                                            cmdQueue.add(ElmCommandsParamEnum.RPM.cmdDeviceString)
                                            cmdQueue.add(ElmCommandsParamEnum.INTAKE_AIR_TEMPERATURE.cmdDeviceString)
                                            freqRequest01Pids.addElement(ElmCommandsParamEnum.MAP.cmdPidIntNum)
                                            freqRequest01Pids.addElement(ElmCommandsParamEnum.RPM.cmdPidIntNum)
                                            freqRequest01Pids.addElement(ElmCommandsParamEnum.INTAKE_AIR_TEMPERATURE.cmdPidIntNum)
                                            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "MAP and RPM and INTAKE_AIR_TEMPERATURE added to cmdQueue")
                                        }
                                    }
                                }
                            }
                            // Adds the key's own command once, alongside any fuel sources added
                            // above.
                            ElmCommandsParamEnum.getCommandEnum(entity)?.cmdDeviceString?.let {
                                if (cmdQueue.contains(it).not()) {
                                    cmdQueue.add(it)
                                }
                                Log.w(tag, "requestVehicleData add command ${it}, timestamp ${timestamp / 1000} sec")
                            }
                            // The PID goes to the service 01 or service 09 list according to the
                            // enum's service number. A command with any other service number is
                            // still queued but adds no PID.
                            val cmdPidIntService = ElmCommandsParamEnum.getCommandEnum(entity)?.cmdPidIntService
                            ElmCommandsParamEnum.getCommandEnum(entity)?.cmdPidIntNum?.let { pid ->
                                when (cmdPidIntService) {
                                    1 -> {
                                        if (freqRequest01Pids.contains(pid).not()) freqRequest01Pids.addElement(pid)
                                    }
                                    9 -> {
                                        if (freqRequest09Pids.contains(pid).not()) freqRequest09Pids.addElement(pid)
                                    }
                                }
                                Log.w(tag, "requestVehicleData add freqRequestPids $pid $entity")
                            }

                            // The stamp is updated even when the protocol is not ready to send.
                            // The command therefore next becomes due a full interval later, while
                            // it stays in cmdQueue.
                            cmdLastRequestTimestamp[entity] = timestamp / 1000
                        } else {
                            Log.w(tag, "requestVehicleData $entity lastTimestamp ${(timestamp / 1000) - (lastTimestamp)} sec < $timeToRequestSec")
                        }
                    }
                }
            }
            //send cmd to protocol if not null and protocol is ready
            if (elmProt.status == ObdProt.STAT.WAIT_FREQ_REQUEST) {
                // Queued commands are sent together with both PID lists, and all three are then
                // cleared so the next round starts empty.
                if (cmdQueue.isNotEmpty()) {
                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ELM requestVehicleData cmdQueue = $cmdQueue")
                    elmProt.sendCmdsQueueWithFreq(cmdQueue, freqRequest01Pids, freqRequest09Pids)
                    //clear
                    cmdQueue.clear()
                    freqRequest01Pids.clear()
                    freqRequest09Pids.clear()
                }
            } else {
                // When the protocol is not waiting, the queue is kept for a later call.
                SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "ELM requestVehicleData FREQ ERROR: ELM PROT STATUS ${elmProt.status}")
                // The log multiplies speed by 3.6, so 2.5 reads as 9 km/h. A re-detect is tried
                // only while budget remains; with the default budget of 1, that is one try per
                // connection or track start.
                if (elmProt.status == ObdProt.STAT.PIDS_NOT_DETECTED && speed >= 2.5) {
                    if (redetectPidsCount > 0) { //do 1 try
                        redetectPidsCount -= 1
                        supportedPidsSavedToPoint = false
                        elmProt.detectPids()
                        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ELM requestVehicleData FREQ ERROR: ELM PROT STATUS ${elmProt.status}, speed ${speed * 3.6} km/h > 9 km/h - try re-detect PIDs once")
                    }
                }
            }
        }

        /**
         * Looks for the speed PID in ObdProt's static set of supported service 01 PIDs.
         * registerDevice rejects adapters for which this is false.
         */
        internal fun isVehicleSpeedPidSupported(): Boolean {
            // PID 13 (0x0D) - vehicle speed
            return ObdProt.pid01SupportedSet.find { i: Int? -> i == ElmCommandsParamEnum.VEHICLE_SPEED.cmdPidIntNum } != null
        }

        /**
         * Builds a map of backend key to reading from ObdProt's static PV lists, adds the one-time
         * vehicle summary and an estimated fuel consumption, and stores it as JSON tagged with the
         * vehicle token. It returns the stored payload, which is the previous one when this call
         * produces nothing.
         */
        @Synchronized
        internal fun getCurrentVehicleData(): String? {
            val currentVehicleElmData = mutableMapOf<String, Any>()

            // add supported PIDs info if not saved yet
            if ((elmProt.status == ObdProt.STAT.WAIT_FREQ_REQUEST || elmProt.status == ObdProt.STAT.FREQ_DATA_REQUESTING) && supportedPidsSavedToPoint.not()) {
                // Supported PIDs become key:value pairs joined by commas. dropLast removes the
                // trailing comma and leaves an empty string empty.
                var supportedPIDs = StringBuffer("")
                ObdProt.allPIDsMap.keys.forEach {
                    val s = it.toString() + ":" + ObdProt.allPIDsMap[it].toString()
                    supportedPIDs = supportedPIDs.append("$s,")
                }
                val textSupportedPIDs = supportedPIDs.dropLast(1).toString()
                Log.w(tag, "getCurrentVehicleData supportedPIDs ${textSupportedPIDs}")

                val workProtocol = ObdProt.currentWorkProtocol
                Log.w(tag, "getCurrentVehicleData workProtocol ${workProtocol}")

                //get VIN from OBDProt
                val vinPv = ObdProt.VidPvs.values.lastOrNull { (it as EcuDataPv).get(0) == 2 } as EcuDataPv?
                val vin: Any? = vinPv?.get(3)
                Log.w(tag, "getCurrentVehicleData VIN ${vin}")
                // Trouble codes are joined in the same comma form from element 0 of each code
                // item.
                var readTroubleCodes = StringBuffer("")
                ObdProt.tCodes.values.forEach {
                    val s = (it as EcuCodeItem).get(0).toString()
                    readTroubleCodes = readTroubleCodes.append("$s,")
                }
                val textReadTroubleCodes = readTroubleCodes.dropLast(1).toString()
                Log.w(tag, "getCurrentVehicleData readTroubleCodes ${textReadTroubleCodes}")
                //get Fuel Type from OBDProt
                val fuelTypePv = ObdProt.PidPvs.values.firstOrNull { (it as EcuDataPv).get(0) == 81 } as EcuDataPv?
                val fuelType: Any? = fuelTypePv?.get(3)
                Log.w(tag, "getCurrentVehicleData fuelType ${fuelType}")

                // The summary is attached and marked sent only when the PID list is non-empty;
                // otherwise the next call tries again.
                if (textSupportedPIDs.isNotBlank()) {
                    currentVehicleElmData["PIDs"] = textSupportedPIDs
                    workProtocol?.let {
                        currentVehicleElmData["WorkProtocol"] = workProtocol
                    }
                    vin?.let {
                        currentVehicleElmData["VIN"] = vin
                    }
                    if (textReadTroubleCodes.isNotBlank()) {
                        currentVehicleElmData["ReadTroubleCodes"] = textReadTroubleCodes
                    }
                    fuelType?.let {
                        currentVehicleElmData["FuelType"] = fuelType
                    }
                    supportedPidsSavedToPoint = true
                    Log.e(tag, "supportedPidsSavedToPoint SAVED")
                } else {
                    Log.e(tag, "supportedPidsSavedToPoint ERROR = supportedPIDs.isBlank()")
                }
            }

            // Each frequent PV carries its PID at index 0 and its value at index 3. PID and
            // service number map the PV back to its backend key, and PVs with no key or no value
            // are skipped. Service 09 readings are written after service 01 ones, so they win on a
            // shared key.
            ObdProt.FreqPid01Pvs.values.forEach { value ->
                val pv = value as EcuDataPv
                Log.w(tag, "getCurrentVehicleData FreqPid01Pvs pid ${pv.get(0)} label ${pv.get(2)} value = ${pv.get(3)} units = ${pv.get(4)}")
                ElmCommandsParamEnum.getCommandEnum(pv.get(0) as Int, 1)?.let {
                    it.cmdBackendString?.let { backendKey ->
                        pv.get(3)?.let { backendValue ->
                            currentVehicleElmData[backendKey] = backendValue
                        }
                    }
                }
            }
            ObdProt.FreqPid09Pvs.values.forEach { value ->
                val pv = value as EcuDataPv
                Log.w(tag, "getCurrentVehicleData FreqPid09Pvs pid ${pv.get(0)} label ${pv.get(2)} value = ${pv.get(3)} units = ${pv.get(4)}")
                ElmCommandsParamEnum.getCommandEnum(pv.get(0) as Int, 9)?.let {
                    it.cmdBackendString?.let { backendKey ->
                        pv.get(3)?.let { backendValue ->
                            currentVehicleElmData[backendKey] = backendValue
                        }
                    }
                }
            }

            Log.w(tag, "getCurrentVehicleData currentMileage ${ObdProt.currentMileage}")
            Log.w(tag, "getCurrentVehicleData currentVoltage ${ObdProt.currentVoltage}")

            // Mileage and voltage come from separate ObdProt fields. A voltage string ending in V
            // loses the unit, so 12.6V is stored as 12.6.
            ObdProt.currentMileage?.let {
                currentVehicleElmData[ElmCommandsParamEnum.VEHICLE_MILEAGE.cmdBackendString] = it
            }
            ObdProt.currentVoltage?.let {
                currentVehicleElmData[ElmCommandsParamEnum.VEHICLE_VOLTAGE.cmdBackendString] =  if (it.last().toString() == "V"){it.dropLast(1)} else {it}
            }

            // Consumption is estimated only when speed is above 10 and no direct reading exists,
            // from MAF first and from MAP with RPM second. Helper readings whose keys are not
            // configured intervals are removed after use, so the payload carries only configured
            // values.
            if (currentVehicleElmData[ElmCommandsParamEnum.VEHICLE_SPEED.cmdBackendString] != null) { //if there speed cmd request, then check PID MAF as FUEL_CONSUMPTION cmds to calculate fuel consumption
                val speed = (currentVehicleElmData[ElmCommandsParamEnum.VEHICLE_SPEED.cmdBackendString]) as Float
                if (speed > 10f) {
                    SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "SPEED is greater than 10. FUEL_CONSUMPTION: ${currentVehicleElmData[ElmCommandsParamEnum.FUEL_CONSUMPTION.cmdBackendString]}")
                    if (currentVehicleElmData[ElmCommandsParamEnum.FUEL_CONSUMPTION.cmdBackendString] == null) {
                        SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "SPEED is greater than 10. FUEL_CONSUMPTION is null. MAF: ${currentVehicleElmData[ElmCommandsParamEnum.MAF.cmdBackendString]}")
                        if (currentVehicleElmData[ElmCommandsParamEnum.MAF.cmdBackendString] != null) {
                            // The MAF PID gives grams per second; the helper takes milligrams.
                            val maf = (currentVehicleElmData[ElmCommandsParamEnum.MAF.cmdBackendString]).toString().toFloat() * 1000
                            // Example: MAF 10 becomes 10 000, the helper returns about 3.27 L/h,
                            // and at speed 50 convertFuelConsumption gives about 6.53.
                            val fuelCons = calculateFuelConsumptionPerHourWithMAF(maf)
                            currentVehicleElmData[ElmCommandsParamEnum.FUEL_CONSUMPTION.cmdBackendString] = convertFuelConsumption(fuelCons, speed)
                            // send only cmd values, that got from setting
                            if (requestFrequencySettings?.containsKey(ElmCommandsParamEnum.MAF.cmdBackendString) == false) {
                                currentVehicleElmData.remove(ElmCommandsParamEnum.MAF.cmdBackendString)
                            }
                        } else {
                            SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "SPEED is greater than 10. FUEL_CONSUMPTION is null. MAF is null. MAP: ${currentVehicleElmData[ElmCommandsParamEnum.MAP.cmdBackendString]}, RPM: MAP: ${currentVehicleElmData[ElmCommandsParamEnum.RPM.cmdBackendString]}")
                            if (currentVehicleElmData[ElmCommandsParamEnum.MAP.cmdBackendString] != null && currentVehicleElmData[ElmCommandsParamEnum.RPM.cmdBackendString] != null) {
                                // A missing intake temperature falls back to the last value seen,
                                // which starts at 25.
                                val map = (currentVehicleElmData[ElmCommandsParamEnum.MAP.cmdBackendString]).toString().toFloat()
                                val rpm = (currentVehicleElmData[ElmCommandsParamEnum.RPM.cmdBackendString]).toString().toFloat()
                                lastIntakeAirTemperature = (currentVehicleElmData[ElmCommandsParamEnum.INTAKE_AIR_TEMPERATURE.cmdBackendString])?.toString()?.toFloat() ?: lastIntakeAirTemperature
                                val maf = calculateMAFwithMAP(map, rpm, lastIntakeAirTemperature)
                                val fuelCons = calculateFuelConsumptionPerHourWithMAF(maf)
                                currentVehicleElmData[ElmCommandsParamEnum.FUEL_CONSUMPTION.cmdBackendString] = convertFuelConsumption(fuelCons, speed)
                                // send only cmd values, that got from setting
                                if (requestFrequencySettings?.containsKey(ElmCommandsParamEnum.MAP.cmdBackendString) == false) {
                                    currentVehicleElmData.remove(ElmCommandsParamEnum.MAP.cmdBackendString)
                                }
                                if (requestFrequencySettings?.containsKey(ElmCommandsParamEnum.RPM.cmdBackendString) == false) {
                                    currentVehicleElmData.remove(ElmCommandsParamEnum.RPM.cmdBackendString)
                                }
                                if (requestFrequencySettings?.containsKey(ElmCommandsParamEnum.INTAKE_AIR_TEMPERATURE.cmdBackendString) == false) {
                                    currentVehicleElmData.remove(ElmCommandsParamEnum.INTAKE_AIR_TEMPERATURE.cmdBackendString)
                                }
                            }
                        }
                    }
                }
            }

            SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "getCurrentVehicleData currentVehicleToken: ${currentVehicleToken ?: "null"}")
            SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "getCurrentVehicleData currentVehicleData: ${Gson().toJson(currentVehicleElmData)}")

            // An empty map leaves currentVehicleData unchanged. A non-empty map without a token is
            // logged and not stored either.
            if (currentVehicleElmData.isNotEmpty()) { //block if currentVehicleElmData is empty
                if (currentVehicleToken != null) {
                    currentVehicleElmData["VehicleToken"] = currentVehicleToken!!
                    val jsonElmData = Gson().toJson(currentVehicleElmData)
                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ELM jsonElmData VehicleIndicators: $jsonElmData")
                    currentVehicleData = jsonElmData
                } else {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "ELM currentVehicleElmData.isNotEmpty() BUT currentVehicleToken is NULL, elmProt.status = ${elmProt.status}, data = ${Gson().toJson(currentVehicleElmData)}")
                }
            }
            // Both one-shot slots get whatever is stored now, which may be a payload from an
            // earlier call.
            currentVehicleDataForRTD = currentVehicleData
            currentVehicleDataForTracking = currentVehicleData
            return currentVehicleData
        }

        /**
         * Converts air mass flow in milligrams per second to litres of fuel per hour, using the
         * ratio and density noted inline, with intermediates scaled by 10. Example: 10 000 gives
         * mafX10 100 000, then 6802.7, then 9070.3, then 3265.3 mL/h, so 3.265 L/h.
         */
        private fun calculateFuelConsumptionPerHourWithMAF(maf: Float): Float { //calculate fuel consumption by MAF data
            val mafX10: Float = maf * 10
            val fuelRateMgSx10: Float = 10 * mafX10 / 147.0F //air/fuel ratio 14.7
            val fuelRateUlx10: Float = fuelRateMgSx10 * 1000 / 750.0F //fuel density 750 kg/m3
            val fuelRateMlH: Float = 36 * fuelRateUlx10 / 100
            val fuelConsumptionPerHour: Float = fuelRateMlH / 1000 //liter
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "calculateFuelConsumptionPerHourWithMAF called: mafX10: $mafX10 fuelRateMgSx10: $fuelRateMgSx10 fuelRateUlx10: $fuelRateUlx10 fuelRateMlH: $fuelRateMlH fuelConsumptionPerHour: $fuelConsumptionPerHour")
            return fuelConsumptionPerHour
        }

        /**
         * Estimates air flow as rpm times map divided by absolute temperature, scaled by
         * imapToMafMg. Temperatures from -40 to 215 are treated as Celsius and shifted by 273;
         * values outside that range are used unchanged. Example: map 100, rpm 2000 and 25 give
         * 2000 * 100 / 298 * 69.68968, about 46 772, which the fuel helper turns into about 15.27
         * L/h.
         */
        private fun calculateMAFwithMAP(map: Float, rpm: Float, intakeAirTemperature: Float = 25f): Float {
            val imapToMafMg = 69.68968f
            val intakeAirTemperatureK: Float = if (intakeAirTemperature in -40.0f..215.0f) {
                intakeAirTemperature + 273.0F
            } else {
                intakeAirTemperature
            } //Kelvin
            val maf = rpm * map / intakeAirTemperatureK * imapToMafMg
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "calculateMAFwithMAP called: imapToMafMg: $imapToMafMg maf: $maf")
            return maf
        }

        /**
         * Turns litres per hour into litres per 100 distance units by dividing by speed: 3.265 at
         * speed 50 gives 6.53. It is only reached when speed exceeds 10, so the divisor is never
         * zero here.
         */
        private fun convertFuelConsumption(fuelConsumptionPerHour: Float, speed: Float): Double {
            val fuelConsumptionPer100km = fuelConsumptionPerHour.toDouble() * 100 / speed
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "convertFuelConsumption called: fuelConsumptionPerHour: $fuelConsumptionPerHour speed: $speed fuelConsumptionPer100km: $fuelConsumptionPer100km")
            return fuelConsumptionPer100km
        }

        /**
         * Drops the stored payload and replaces ObdProt's static readings with fresh lists and
         * nulls, so the next payload holds only new readings. The one-shot slots are left
         * untouched.
         */
        @Synchronized
        internal fun clearCurrentVehicleData() {
            currentVehicleData = null
            ObdProt.FreqPid01Pvs = PvList()
            ObdProt.FreqPid09Pvs = PvList()
            ObdProt.currentMileage = null
            ObdProt.currentVoltage = null
        }
    }

    /**
     * Writes the connected flag and the current wall-clock time in one transaction; getLastSession
     * reads both back.
     */
    private fun setElmDeviceLastSession() {
        val elmConnectedTimestamp = System.currentTimeMillis()

        sdkSettings.run {
            executeTransaction {
                elmDeviceConnectedStatus = true
                elmDeviceConnectedTimestamp = elmConnectedTimestamp
                SdkLogger.getSdkLogger()?.debug(context, ModulesPrefixes.ELM, tag, "sdkSettings.executeTransaction setElmDeviceLastSession true, elmConnectedTimestamp $elmConnectedTimestamp ms")
            }
        }
    }

    /**
     * Only stores the handler. ElmProt gets it as writer and message target on the first connected
     * broadcast.
     */
    internal fun setConnectionHandler(connectionHandler: BleConnectionHandler?) {
        this.bleConnectionHandler = connectionHandler
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "setConnectionHandler called")
    }

    /**
     * Plain connect that leaves the registration flag as it is.
     */
    internal fun connectDevice(macAddress: String) {
        bleConnectionHandler?.connect(macAddress)
    }

    /**
     * Starts the registration path. The flag and token are set before the old link is torn down
     * and the new one opened, so every broadcast from the new connection already sees registration
     * mode. Clearing the token stops payloads from being stored for the previous vehicle in the
     * meantime.
     */
    fun connectAndRegisterDevice(macAddress: String, vehicleToken: String) {
        isDeviceRegistrationState = true
        vehicleTokenToRegister = vehicleToken
        bleConnectionHandler?.disconnect()
        bleConnectionHandler?.close()
        dataRequestManager?.currentVehicleToken = null
        bleConnectionHandler?.connect(macAddress)
    }

    /**
     * Returns the connected flag and the last connect time in milliseconds, as written by
     * setElmDeviceLastSession; the flag is reset to false in init.
     */
    fun getLastSession(): Pair<Boolean, Long> {
        return Pair(sdkSettings.isElmDeviceConnected, sdkSettings.elmDeviceConnectedTimestamp)
    }

    /**
     * True when the stored map JSON is non-empty. This reflects only locally saved pairs.
     */
    fun isElmDeviceRegistered(): Boolean {
        return sdkSettings.vehiclesAndDeviceMacAddresses.length > 0
    }

    /**
     * Tears down in order: scanning and both receivers first, so no new broadcasts arrive; then
     * the protocol writer, the connection handler and pending handler work; then protocol state
     * and stored data; and finally both loopers.
     */
    internal fun quit() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ELM vehicleElmManager.quit()")
        cancelScan()
        ContextUtils.unregisterLocalReceiver(context, gattUpdateReceiver)
        ContextUtils.unregisterLocalReceiver(context, bleApiMsgReceiver)
        elmProt.removeTelegramWriter(bleConnectionHandler)
        setConnectionHandler(null)
        handler.removeCallbacksAndMessages(null)

        elmProt.setDisconnected()
        clearElmDeviceSharedPrefData()

        HandlerUtils.quitLooper(elmLooper)
        HandlerUtils.quitLooper(looper)
    }

    /**
     * Runs on the supplied looper. It carries the scan timer messages and the posted server tasks,
     * and routes every message to onNewMessage.
     */
    private val handler: Handler = object : Handler(looper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            onNewMessage(msg.what)
        }
    }

    /**
     * Handles the two timer messages. The re-init message ends any registration attempt and
     * re-arms listeners. The scan-finished message counts only during a scan session: it stops the
     * scan, schedules the re-init after reinitTimeMs, then filters the results against the server
     * masks and reports to linkingListener.
     */
    internal fun onNewMessage(what: Int) {
        if(what == msgReInitDeviceListeners) {
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "initializeDeviceListeners BLE devices listeners by ELM manager re-init timer after scan/register failed try")
            isDeviceRegistrationState = false
            bleConnectionHandler?.initializeDeviceListeners()
        } else if (what == msgScanFinished) {
            if (isRegistered && isScanning) {
                // cancelScan removes every handler message, so the re-init must be scheduled after
                // it, as here, or it would be wiped.
                cancelScan()
                handler.sendEmptyMessageDelayed(msgReInitDeviceListeners, reinitTimeMs)

                val devices = getScanResult()
                SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.BLE, tag, "Scan finished with result size: ${devices.size}")

                if (devices.isEmpty()) {
                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.BLE, tag, "Scan result is empty")
                    linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_ELM_NOT_FOUND)
                } else {
                    devices.forEach { device ->
                        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.BLE, tag, "Device: ${device.deviceName}, ${device.deviceMacAddress} rssi=${device.rssi}")
                    }

                    // This server call runs on the calling thread. Null means the request failed,
                    // and an empty array means the server gave no usable masks.
                    val registeredElmMasks = getRegisteredElmMasks()
                    if (registeredElmMasks == null) {
                        SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "RegisteredElmMasks is null. Network or server error")
                        linkingListener?.onScanningFailed(ElmLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE)
                    } else if (registeredElmMasks.isEmpty()) {
                        SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "RegisteredElmMasks is empty")
                        linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_NO_MASKS)
                    } else {
                        val filteredResult = findResult(devices, registeredElmMasks)

                        if (filteredResult.isEmpty()) {
                            SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "Filtered result is empty")
                            linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_ELM_NOT_FOUND)
                        } else {
                            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "Scan filtered result: $filteredResult")
                            linkingListener?.onScanningComplete(filteredResult.toList())
                        }
                    }
                }
            } else SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.BLE, tag, "stopScan() ignored, isRegistered=$isRegistered && isScanning=$isScanning")
        } else {
            // Any other what value is reported as an unknown scan failure.
            linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_UNKNOWN)
            SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.BLE, tag, "Unknown message what=$what")
        }
    }

    /**
     * Keeps devices whose name contains a match for any mask, ignoring case. The linked set keeps
     * scan order and lists a device once even when several masks match. Devices without a name
     * never match.
     */
    private fun findResult(elmDevices: Array<ElmDevice>, registeredElmMasks: Array<String>): Array<ElmDevice> {
        val filtered = linkedSetOf<ElmDevice>()
        elmDevices.forEach { elmDevice ->
            registeredElmMasks.forEach { elmMask ->
                val regex = Regex(elmMask, setOf(RegexOption.IGNORE_CASE))
                elmDevice.deviceName?.let {
                    val contains = regex.containsMatchIn(it)
                    SdkLogger.getSdkLogger()?.debug(context, ModulesPrefixes.ELM, tag, "findResult deviceName = $it")
                    SdkLogger.getSdkLogger()?.debug(context, ModulesPrefixes.ELM, tag, "findResult regex mask = $elmMask")
                    SdkLogger.getSdkLogger()?.debug(context, ModulesPrefixes.ELM, tag, "findResult contains = ${contains}")
                    if (contains) {
                        filtered.add(elmDevice)
                    }
                }
            }
        }
        return filtered.toTypedArray()
    }

    /**
     * Maps BleScanner failure broadcasts to ElmLinkingError values. Platform scan errors and
     * BleScanner's own codes share one extra, and the three platform API errors other than
     * already-started all map to SCAN_ERROR_BLE_API.
     */
    private val bleApiMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BleScanner.SCAN_FAILED_ACTION == action) {
                val errorCode = intent.getIntExtra(BleScanner.SCAN_FAILED_ERROR_EXTRA, -1)
                if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.BLE, tag, "Scan failed: a BLE scan with the same settings is already started by the app")
                    linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_ALREADY_SCANNING)
                } else if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.BLE, tag, "Scan failed: app cannot be registered")
                    linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_BLE_API)
                } else if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.BLE, tag, "Scan failed: power optimized scan feature is not supported")
                    linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_BLE_API)
                } else if (errorCode == ScanCallback.SCAN_FAILED_INTERNAL_ERROR) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.BLE, tag, "Scan failed: internal error")
                    linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_BLE_API)
                } else if (errorCode == BleScanner.SCAN_ERROR_ALREADY_SCANNING) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.BLE, tag, "Scan failed: SCAN_ERROR_ALREADY_SCANNING")
                    linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_ALREADY_SCANNING)
                } else if (errorCode == BleScanner.SCAN_ERROR_ALREADY_STOPPED) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.BLE, tag, "Scan failed: SCAN_ERROR_ALREADY_STOPPED")
                    linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_ALREADY_STOPPED)
                } else if (errorCode == BleScanner.SCAN_ERROR_BLUETOOTH_OFF) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.BLE, tag, "Scan failed: SCAN_ERROR_BLUETOOTH_OFF")
                    linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_BLUETOOTH_OFF)
                } else {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.BLE, tag, "Scan failed with unknown error (errorCode=$errorCode)")
                    linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_UNKNOWN)
                }
            }
        }
    }

    /**
     * Initialisers run in textual order, so this block must stay below handler, both receivers and
     * dataRequestManager: the receivers are registered here, and DataRequestManager's constructor
     * posts to handler. Resetting the stored flag makes getLastSession report not connected until
     * a connect happens.
     */
    init {
        ContextUtils.registerLocalReceiver(context, gattUpdateReceiver, gattUpdateIntentFilter())
        ContextUtils.registerLocalReceiver(context, bleApiMsgReceiver, bleApiIntentFilter())
        // ElmProt gets the dedicated looper and reports its status changes to this manager.
        elmProt = ElmProt(elmLooper)
        elmProt.addPropertyChangeListener(this)
        dataRequestManager = DataRequestManager(elmProt)

        sdkSettings.run {
            executeTransaction {
                elmDeviceConnectedStatus = false
                SdkLogger.getSdkLogger()?.debug(context, ModulesPrefixes.ELM, tag, "sdkSettings.executeTransaction setElmDeviceConnectedStatus false on init ELM manager")
            }
        }
    }

    /**
     * Arms the scan-finished timer for scanDurationMs and cancels any pending re-init before
     * scanning. The disconnect, close and scan start are posted, so they run on the handler's
     * looper after this method returns.
     */
    private fun startScan() {
        if (isRegistered && !isScanning) {
            handler.sendEmptyMessageDelayed(msgScanFinished, scanDurationMs)
            handler.removeMessages(msgReInitDeviceListeners)
            isScanning = true
            handler.post {
                bleConnectionHandler?.disconnect()
                bleConnectionHandler?.close()
                bleScanner.startElmScan()
            }
        } else {
            // Reached when no scan session is registered or a scan is already running; both cases
            // are reported as already scanning.
            SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.BLE, tag, "startScan() ignored, isRegistered=$isRegistered && isScanning=$isScanning")
            linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_ALREADY_SCANNING)
        }
    }

    /**
     * Ends a scan session: both flags drop, the scanner stops, and every pending handler message
     * and posted task is removed, including the scan timer, the re-init timer and any queued
     * server work. When no session exists it only logs.
     */
    private fun cancelScan() {
        if (isRegistered) {
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.BLE, tag, "cancelScan()")
            isRegistered = false
            isScanning = false
            bleScanner.stopScan()
            handler.removeCallbacksAndMessages(null)
        } else SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.BLE, tag, "cancelScan() ignored, isRegistered=$isRegistered")
    }

    /**
     * Fetches name masks and turns each non-blank one into a word-bounded regex in which ? becomes
     * .? and * becomes .*, so OBD* becomes \bOBD.*\b. Any other regex characters in a mask pass
     * through unchanged. Returns null when the request fails.
     */
    internal fun getRegisteredElmMasks(): Array<String>? {

        val elmMasks = try {
            restApi.requestElmMasks(sdkSettings.deviceId!!)
        } catch (e: Exception) {
            SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "getRegisteredElmMasks exception = " + e.message)
            if (e is TrackingApiException) {
                SdkLogger.getSdkLogger()?.fatal(context, ModulesPrefixes.ELM, tag, "getRegisteredElmMasks exception = " + e.httpCode + " " + e.message + " ")
            }
            null
        }

        return if (elmMasks != null) {
            val transformedToRegularExp = mutableListOf<String>()
            elmMasks.masks.forEach { mask ->
                if (mask.isNotBlank()) {
                    var regularMask = "\\b" + mask.replace("?", ".?").replace("*", ".*")
                    regularMask += "\\b"
                    SdkLogger.getSdkLogger()?.debug(context, ModulesPrefixes.ELM, tag, "transformedToRegularExp.add mask = $regularMask")
                    transformedToRegularExp.add(regularMask)
                }
            }
            transformedToRegularExp.toTypedArray()
        } else {
            null
        }
    }

    /**
     * Returns the devices BleScanner collected during the scan.
     */
    internal fun getScanResult(): Array<ElmDevice> {
        return bleScanner.getElmResult()
    }

    //PUBLIC API
    fun registerStateListener(elmStateListener: ElmStateListener) {
        Log.i(tag, "registerStateListener")
        this.elmStateListener = elmStateListener
    }

    fun unregisterStateListener() {
        Log.i(tag, "unregisterStateListener")
        this.elmStateListener = null
    }

    fun registerLinkingListener(elmLinkingListener: ElmLinkingListener) {
        Log.i(tag, "registerElmLinkingListener")
        this.linkingListener = elmLinkingListener
    }

    fun unregisterLinkingListener() {
        Log.i(tag, "unregisterLinkingListener")
        // Unregistering also drops the listener and cancels any scan session in progress.
        finishLinkingElm() //stop scanning
    }


    /**
     * Synchronous server call on the caller's thread. It throws IllegalArgumentException when no
     * device id is set and, unlike the other server calls here, lets REST errors propagate.
     */
    fun getVehicles(): Array<RegisteredVehicle> {
        require(!sdkSettings.deviceId.isNullOrEmpty()) { "device id is empty" }
        val vehiclesRest = restApi.getVehicles(sdkSettings.deviceId!!)
        return ResponseAdapter.toRegisteredVehicles(vehiclesRest)
    }

    //get BLE devices
    fun getElmDevices() { //scan BLE devices
        // Results of this scan arrive through linkingListener, not as a return value.
        scanElmDevices()
    }

    /**
     * Throws when no linking listener is set. Any running session is cancelled first, which clears
     * isRegistered, and then a new session is registered and started.
     */
    private fun scanElmDevices() {
        if (linkingListener == null) throw  IllegalArgumentException("VehicleElmManager linkingListener must not be null")
        Log.i(tag, "getElmDevices")
        if (linkingListener != null) cancelScan()
        if (!isRegistered) {
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "registerRequest()")
            isRegistered = true
            startScan()
        } else {
            linkingListener?.onScanningFailed(ElmLinkingError.SCAN_ERROR_ALREADY_SCANNING)
            SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "registerRequest() ignored, already registered")
        }
    }

    /**
     * Runs under the manager's monitor, so dropping the listener and cancelling the scan happen as
     * one step.
     */
    private fun finishLinkingElm() {
        synchronized(this) {
            SdkLogger.getSdkLogger()?.debug(context, ModulesPrefixes.ELM, tag, "Received finishLinkingElm")
            linkingListener = null
            cancelScan()
        }
    }

    /**
     * Runs when the protocol reaches INITIALIZED during registration. It requires the speed PID,
     * registers the adapter to get an id, and links that id to vehicleTokenToRegister. On success
     * it merges the MAC into the stored map, sets the token and session, reports completion,
     * leaves registration mode, detects PIDs and starts tracking if needed. Every failure reports
     * onLinkingFailed and drops the GATT link without clearing the registration flag.
     */
    private fun registerDevice() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ELM registerDevice call")
        val isVehicleSpeedPidSupported = dataRequestManager?.isVehicleSpeedPidSupported()
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ELM isVehicleSpeedPidSupported = $isVehicleSpeedPidSupported")

        if (isVehicleSpeedPidSupported == true) {
            val elmId: Int? = try {
                // Only the device id, MAC and name are sent; the other fields are passed as null.
                restApi.registerElmDevice(sdkSettings.deviceId!!, null, bleConnectionHandler?.bleDevice?.address, bleConnectionHandler?.bleDevice?.name, null, null, null)
            } catch (e: Exception) {
                SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "registerDevice exception = " + e.message)
                linkingListener?.onLinkingFailed(ElmLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE)
                bleConnectionHandler?.disconnectCurrentGatt()
                return
            }
            // A null id without an exception counts as an unknown server error.
            if (elmId != null) {
                val linkResponse = try {
                    restApi.linkElmDevice(sdkSettings.deviceId!!, elmId, vehicleTokenToRegister!!)
                } catch (e: Exception) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "registerDevice exception = " + e.message)
                    linkingListener?.onLinkingFailed(ElmLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE)
                    bleConnectionHandler?.disconnectCurrentGatt()
                    return
                }
                // Any link status other than HTTP 200 counts as a failure even though the call
                // returned.
                if (linkResponse.status != HttpURLConnection.HTTP_OK) {
                    SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "linkElmDevice status = ${linkResponse.status} ${linkResponse.title}")
                    linkingListener?.onLinkingFailed(ElmLinkingError.SERVER_ERROR_UNKNOWN)
                    bleConnectionHandler?.disconnectCurrentGatt()
                } else {
                    //PIDs saved to ObdProt ELM class and start new track - send settings and data
                    handler.removeMessages(msgReInitDeviceListeners)

                    // The pending re-init is removed just above, so it cannot reset registration
                    // state after success. The stored map is loaded, this vehicle's set gains the
                    // MAC, and the whole map is written back, keeping other vehicles' entries.
                    val vehiclesAndDeviceMacAddressesMap = getVehiclesAndDeviceMacAddresses()
                    val devicesMacAddresses = vehiclesAndDeviceMacAddressesMap[vehicleTokenToRegister]?.toMutableSet()
                            ?: emptySet<String>().toMutableSet()
                    bleConnectionHandler?.bleDevice?.address?.let {
                        devicesMacAddresses.add(it)
                    }
                    vehiclesAndDeviceMacAddressesMap[vehicleTokenToRegister!!] = devicesMacAddresses
                    setVehiclesAndDeviceMacAddresses(vehiclesAndDeviceMacAddressesMap)

                    // Setting the token now lets payloads for this vehicle be stored without
                    // waiting for a new INITIALIZED lookup.
                    dataRequestManager?.currentVehicleToken = vehicleTokenToRegister!!
                    setElmDeviceLastSession()

                    linkingListener?.onLinkingComplete(vehicleTokenToRegister!!, bleConnectionHandler?.bleDevice?.address!!)

                    // Registration mode is left before detectPids, so the protocol events that
                    // follow are handled as a normal connection.
                    isDeviceRegistrationState = false //if success

                    //first PIDs request
                    //detect PIDS, start new track by ELM connect and and send settings and data
                    elmProt.detectPids() //detectPids from ObdProt

                    //start track on connect, if tracking was not before
                    if (TrackingApi.getInstance().isTracking.not()) {
                        // Mirrors the connect path: fresh intervals are requested, and tracking
                        // starts only if none is running.
                        dataRequestManager?.requestFrequencySettings()
                        bleConnectionHandler?.connectedCallback?.invoke(true)
                        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "startTracking by ELM REG")
                    } else {
                        SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "startTracking by ELM REG ignored, already tracking")
                    }

                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ELM registerDevice success")
                }
            } else {
                linkingListener?.onLinkingFailed(ElmLinkingError.SERVER_ERROR_UNKNOWN)
                bleConnectionHandler?.disconnectCurrentGatt()
            }
        } else {
            // Adapters whose vehicle does not report the speed PID are rejected.
            linkingListener?.onLinkingFailed(ElmLinkingError.VEHICLE_NOT_SUPPORTED)
            bleConnectionHandler?.disconnectCurrentGatt()
            SdkLogger.getSdkLogger()?.fatal(context, ModulesPrefixes.ELM, tag, "ELM registerDevice VEHICLE_NOT_SUPPORTED isVehicleSpeedPidSupported false")
        }
    }

    /**
     * Only status events are handled. The checks below run in sequence on the new value, each
     * independent of the others.
     */
    override fun propertyChange(evt: PropertyChangeEvent) {
        when (evt.propertyName) {
            "status" -> {
                SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "Status change: ${evt.oldValue}->${evt.newValue}")
                // INITIALIZED in registration mode hands over to registerDevice. Otherwise the
                // connected MAC is looked up in the stored map to find the vehicle token, the
                // session is stamped, and the protocol moves to WAIT_FREQ_REQUEST so
                // requestVehicleData can send.
                if (evt.newValue == ObdProt.STAT.INITIALIZED) {
                    if (isDeviceRegistrationState) {
                        registerDevice()
                    } else {
                        //connect step only
                        //get vehicle token by mac address
                        val vehiclesAndDeviceMacAddresses = getVehiclesAndDeviceMacAddresses()
                        // The token is found by matching the connected MAC against the stored map.
                        // If the MAC appears under several tokens, the last one iterated wins. If
                        // none matches, the token is null and no data is emitted.
                        dataRequestManager?.currentVehicleToken = null
                        vehiclesAndDeviceMacAddresses.keys.forEach { vehicleToken ->
                            vehiclesAndDeviceMacAddresses[vehicleToken]?.let {
                                it.forEach { macAddress ->
                                    if (macAddress == bleConnectionHandler?.bleDevice?.address) {
                                        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "Set currentVehicleToken = $vehicleToken")
                                        dataRequestManager?.currentVehicleToken = vehicleToken
                                    }
                                }
                            }
                        }

                        setElmDeviceLastSession()
                        elmProt.setStatus(ObdProt.STAT.WAIT_FREQ_REQUEST)
                    }
                }
                // One request round has finished: readings are collected into the payload, the
                // shared readings are reset, and the protocol goes back to waiting. Only the
                // FREQ_DATA_REQUESTING to SAVING_DATA transition triggers this.
                if (evt.newValue == ObdProt.STAT.SAVING_DATA && evt.oldValue == ObdProt.STAT.FREQ_DATA_REQUESTING) {
                    dataRequestManager?.getCurrentVehicleData()
                    dataRequestManager?.clearCurrentVehicleData()
                    elmProt.setStatus(ObdProt.STAT.WAIT_FREQ_REQUEST) //for new request
                }
                // During registration, missing PIDs fail the linking. Otherwise requestVehicleData
                // retries detection once speed reaches 2.5.
                if (evt.newValue == ObdProt.STAT.PIDS_NOT_DETECTED) {
                    if (isDeviceRegistrationState) {
                        SdkLogger.getSdkLogger()?.fatal(context, ModulesPrefixes.ELM, tag, "ELM registerDevice FAILED - PIDS_NOT_DETECTED ${ObdProt.lastTxMsg}")
                        linkingListener?.onLinkingFailed(ElmLinkingError.VEHICLE_PIDS_NOT_DETECTED)
                        bleConnectionHandler?.disconnectCurrentGatt()
                    } else {
                        SdkLogger.getSdkLogger()?.error(context, ModulesPrefixes.ELM, tag, "ELM PIDS_NOT_DETECTED ${ObdProt.lastTxMsg}, try to re-detect PIDs by listen vehicle speed >9km/h or 5 min timer")
                    }
                }
                // Outside registration an init failure is only logged.
                if (evt.newValue == ObdProt.STAT.INITIALIZE_FAILED) {
                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "ELM INITIALIZE_FAILED ${ObdProt.lastTxMsg}")
                    if (isDeviceRegistrationState) {
                        SdkLogger.getSdkLogger()?.fatal(context, ModulesPrefixes.ELM, tag, "ELM registerDevice INITIALIZE_FAILED ${ObdProt.lastTxMsg}")
                        linkingListener?.onLinkingFailed(ElmLinkingError.DEVICE_INITIALIZE_FAILED)
                        bleConnectionHandler?.disconnectCurrentGatt()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Covers every action the GATT receiver branches on.
         */
        private fun gattUpdateIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction(BleConnectionHandler.ACTION_LISTEN_TO_ELM)
            intentFilter.addAction(BleConnectionHandler.ACTION_GATT_CONNECTED)
            intentFilter.addAction(BleConnectionHandler.ACTION_GATT_DISCONNECTED)
            intentFilter.addAction(BleConnectionHandler.ACTION_GATT_SERVICES_DISCOVERED)
            intentFilter.addAction(BleConnectionHandler.ACTION_DATA_AVAILABLE)
            return intentFilter
        }

        /**
         * Only scan failures are delivered to bleApiMsgReceiver.
         */
        private fun bleApiIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter()
            intentFilter.addAction(BleScanner.SCAN_FAILED_ACTION)
            return intentFilter
        }


        /**
         * Message ids for handler; onNewMessage treats any other id as an unknown scan failure.
         */
        private const val msgScanFinished = 2
        private const val msgReInitDeviceListeners = 3
    }
}
