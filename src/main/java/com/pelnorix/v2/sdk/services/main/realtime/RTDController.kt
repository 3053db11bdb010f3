/*
 * Builds real-time data points and queues them, throttled by config.timeConfig. Each point
 * combines the latest location, accelerometer and gyroscope vectors, optional vehicle data from
 * the ELM manager, battery and network status, and the most recent HF events. Location
 * controllers, one per trigger, call onLocationChanged on a shared looper to produce points.
 * Charger broadcasts and handleTracking push an extra point built from the last known location.
 * start must run before anything else does work: it creates the controllers, receivers and
 * settings listener that stop later tears down, and every entry point checks isStarted.
 */
package com.pelnorix.v2.sdk.services.main.realtime

import android.content.BroadcastReceiver
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationListener
import com.google.gson.Gson
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.model.realtime.Config
import com.pelnorix.v2.sdk.model.realtime.enums.RTDMessageType
import com.pelnorix.v2.sdk.model.realtime.enums.RTDState
import com.pelnorix.v2.sdk.model.realtime.enums.RTDTrigger
import com.pelnorix.v2.sdk.services.main.elm.managers.VehicleElmManager
import com.pelnorix.v2.sdk.services.main.hf.HFDataManager
import com.pelnorix.v2.sdk.services.main.hf.HFMediator
import com.pelnorix.v2.sdk.services.main.location.LocationModel
import com.pelnorix.v2.sdk.utils.BatteryUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.NetworkUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.Collections
import java.util.UUID

/**
 * Implements LocationListener so the location controllers it creates can deliver fixes back to it;
 * triggers decides which location controllers exist.
 */
class RTDController(
    val context: Context,
    var token: String?,
    val queue: SdkHandlerQueue,
    val settings: SdkSettings,
    val config: Config,
    private vararg val triggers: RTDTrigger
) : LocationListener, Function3<VectorEvent?, VectorEvent?, Long, Unit> {

    /**
     * Checked by the location, config, tracking and charger paths, so callbacks that arrive before
     * start or after stop are ignored.
     */
    @Volatile
    var isStarted = false
    private val tag = "RTDController"
    private var sdkSettingsListener: SdkChangeReceiver? = null
    /**
     * Assigned in start; stop only touches them once isStarted is true, so they are initialised by
     * then.
     */
    private lateinit var chargerConnectedReceiver: BroadcastReceiver
    private lateinit var chargerDisconnectedReceiver: BroadcastReceiver
    @Volatile
    private var isPluggedIn = false
    @Volatile
    private var isTrackingEnabled = false
    /**
     * Events set this to ChargingStatusChanged, TrackStarted or TrackStopped. It resets to
     * Heartbeat only when a point is actually queued, so a throttled event type carries over to
     * the next queued point.
     */
    @Volatile
    private var messageType: RTDMessageType = RTDMessageType.Heartbeat
    @Volatile
    private var state: RTDState = RTDState.Stop
    /**
     * Built in start and rebuilt on every start; onConfigChanged and stop reach it only while
     * started.
     */
    private lateinit var locationControllers: Map<RTDTrigger, RTDLocationController>
    private lateinit var sensorsController: RTDSensorsController

    /**
     * Read once at construction; the ELM feature listener later replaces it with the current
     * manager or null.
     */
    private var elmManager: VehicleElmManager? = TrackingApi.getInstance().elmManager

    /**
     * Time of the last queued point; starting at 0 lets the first point pass the throttle.
     */
    @Volatile
    var lastTimestamp: Long = 0L
    @Volatile
    private var lastLocation: Location? = null

    @Volatile
    private var currentVehicleElmData: String? = null

    /**
     * One looper shared by the sensors controller and all location controllers, so their callbacks
     * run on the same thread.
     */
    private val looper: Looper = HandlerUtils.createLooper("RTDLooper")

    @Volatile
    private var accVector: VectorEvent? = null
    @Volatile
    private var gyroVector: VectorEvent? = null

    val latestEvents = Collections.synchronizedList(mutableListOf<Event>())

    /**
     * Replaces the whole list on each update rather than appending, so each point carries only the
     * newest batch of events.
     */
    private val eventsListener = object : HFDataManager.EventsListener {
        override fun onNewEvents(newEvents: Array<Event>) {
            // Holding the list's own lock makes clear plus addAll atomic against the Gson
            // serialisation in onNewDataSet, which takes the same lock, so a point never captures
            // the empty in-between list.
            synchronized(latestEvents) {
                latestEvents.clear()
                latestEvents.addAll(newEvents)
            }
        }
    }

    /**
     * Stores vectors pushed through Function3; onLocationChanged and onCurrentData overwrite them
     * from sensorsController before building a point.
     */
    override fun invoke(
        accelerometerVector: VectorEvent?,
        gyroscopeVector: VectorEvent?,
        timeSystemMilliseconds: Long
    ) {
        accVector = accelerometerVector
        gyroVector = gyroscopeVector
    }

    /**
     * Synchronized with stop; a second call returns early. isStarted is set only after every part
     * is created. Without an initialised HFMediator no events arrive, and latestEvents serialises
     * as an empty array.
     */
    @Synchronized
    fun start() {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "start() called")
        if (isStarted) return

        initSensorsController(looper)
        initializeLocationControllers(triggers, looper)
        registerReceivers()
        registerSdkSettingListener()

        isStarted = true
        if (HFMediator.isInitialized) HFMediator.hfDataManager.observeEventUpdates(eventsListener)
    }

    /**
     * Unregisters in roughly the reverse order of start and clears stored events so a later start
     * begins without old ones.
     */
    @Synchronized
    fun stop() {
        if (!isStarted) return

        isStarted = false
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "stop() called")

        unregisterSdkSettingsListener()
        ContextUtils.unregisterReceivers(context, chargerConnectedReceiver, chargerDisconnectedReceiver)
        locationControllers.values.forEach {
            it.stop()
        }
        sensorsController.stop()

        if (HFMediator.isInitialized) HFMediator.hfDataManager.removeEventUpdatesObserver(eventsListener)
        latestEvents.clear()
    }

    private fun initSensorsController(looper: Looper) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "initSensorsController() called")

        sensorsController = RTDSensorsController(context, looper)
        sensorsController.start()
    }

    private fun initializeLocationControllers(triggers: Array<out RTDTrigger>, looper: Looper) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "initializeLocationControllers() called")

        // Each trigger becomes a map key pointing to its own controller, which lets
        // onConfigChanged pick the request type by key.
        locationControllers = triggers.associateWith { createLocationController(it, looper) }
    }

    private fun createLocationController(trigger: RTDTrigger, looper: Looper): RTDLocationController {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "createLocationController() called")

        return when (trigger) {
            // Interval and fastest interval are both timeConfig, so fixes arrive about once per
            // period, which matches the throttle in onNewDataSet.
            RTDTrigger.Time -> {
                RTDLocationController(
                    context,
                    looper,
                    LocationUtils.createRequestWithInterval(
                        interval = config.timeConfig,
                        fastestInterval = config.timeConfig
                    ),
                    this
                )
            }
            RTDTrigger.Distance -> {
                RTDLocationController(
                    context,
                    looper,
                    LocationUtils.createRequestForRtdDisplacement(displacement = config.distanceConfig),
                    this
                )
            }
        }
    }

    /**
     * Rebuilds location requests from the current config and hands them to the existing
     * controllers instead of recreating them.
     */
    private fun onConfigChanged() {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "onConfigChanged() called")
        if (!isStarted) return

        locationControllers.forEach {
            when (it.key) {
                RTDTrigger.Time -> {
                    it.value.onConfigChanged(
                        LocationUtils.createRequestWithInterval(
                            interval = config.timeConfig,
                            fastestInterval = config.timeConfig
                        )
                    )
                }
                RTDTrigger.Distance -> {
                    it.value.onConfigChanged(
                        LocationUtils.createRequestForRtdDisplacement(displacement = config.distanceConfig)
                    )
                }
            }
        }
    }

    override fun onLocationChanged(locationChangedTo: Location) {
        SdkLogger.sdkLogger?.info(
            context,
            ModulesPrefixes.RTD,
            tag,
            "New Location in RTD: ${locationChangedTo.latitude} | ${locationChangedTo.longitude} | time: ${System.currentTimeMillis()}"
        )

        // The log line above runs even for late fixes; only this check stops them becoming points.
        if (!isStarted) return

        lastLocation = locationChangedTo

        // Vectors come from the sensors controller at the moment of the fix; the non-null
        // assertions below throw if it has not produced one yet.
        accVector = sensorsController.getAccVector()
        gyroVector = sensorsController.getGyroVector()

        // Vehicle data is fetched only while settings reports an ELM device. On an exception the
        // assignment is skipped, so the previous value is sent again; a null manager gives null.
        if (settings.isElmDeviceConnected) {
            try {
                currentVehicleElmData = elmManager?.dataRequestManager?.getCurrentVehicleDataForRTD()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        onNewDataSet(locationChangedTo, accVector!!, gyroVector!!, currentVehicleElmData)
    }

    /**
     * Both callbacks record plug state and tag the next point as a charging change, then try to
     * emit a point immediately.
     */
    private fun registerReceivers() {
        chargerConnectedReceiver = ContextUtils.registerChargerConnectedReceiver(context) {
            isPluggedIn = true
            messageType = RTDMessageType.ChargingStatusChanged
            onCurrentData()
        }

        chargerDisconnectedReceiver = ContextUtils.registerChargerDisconnectedReceiver(context) {
            isPluggedIn = false
            messageType = RTDMessageType.ChargingStatusChanged
            onCurrentData()
        }
    }

    /**
     * Synchronized so concurrent calls from location fixes, charger broadcasts and handleTracking
     * cannot interleave their reads and updates of lastTimestamp and messageType.
     */
    @Synchronized
    internal fun onNewDataSet(
        location: Location,
        accelerometerVector: VectorEvent,
        gyroscopeVector: VectorEvent,
        currentVehicleData: String?
    ) {
        val timestamp = System.currentTimeMillis()
        val batteryStatus = BatteryUtils.getBatteryStatus(context)
        val networkStatus = NetworkUtils.getNetworkStatus(context)

        val hacc = location.accuracy
        // Maps horizontal accuracy in metres to a 0–5 grade: 75 gives 4, 300 gives 3, 1500 gives
        // 0. Negative or NaN values fail every range and also give 0.
        val locationAccuracy = when {
            0f <= hacc && hacc <= 50f -> 5 //Perfect
            50f < hacc && hacc <= 100f -> 4 //Good
            100f < hacc && hacc <= 300f -> 3 //Normal
            300f < hacc && hacc <= 500f -> 2 //Bad
            500f < hacc && hacc <= 1414f -> 1 //Unusable
            else -> 0 //Unknown
        }

        // Raw speed is used while no trip is being tracked
        val locationSpeed =
            if (location is LocationModel && !isTrackingEnabled)
                location.rawSpeed
            else
                location.speed

        // The point is built before the throttle check and is simply dropped when throttled. Its
        // time field comes from a second clock read, so it can differ slightly from timestamp.
        val newPoint = RTDPointDataDb(
            UUID.randomUUID().toString(),
            //HF data
            accelerometerVector.x,
            accelerometerVector.y,
            accelerometerVector.z,
            batteryStatus,
            BatteryUtils.getBatteryLevelInPercentage(context),
            BatteryUtils.getBatteryVoltage(context),
            //Location
            location.latitude,
            location.longitude,
            location.altitude,
            location.accuracy,
            location.bearing,
            locationAccuracy,
            System.currentTimeMillis(),
            //HF data continuation
            gyroscopeVector.x,
            gyroscopeVector.y,
            gyroscopeVector.z,
            //rtd specific data
            messageType.toString(),
            networkStatus?.toString(),
            locationSpeed,
            state.toString(),
            token,
            currentVehicleData,
            synchronized(latestEvents) { Gson().toJson(latestEvents) },
            settings.getRTDOdometer()
        )

        // Throttle: with timeConfig 10000, lastTimestamp 1000 and now 9000, 8000 < 10000, so
        // nothing is queued and messageType is kept. At now 11000 the point is queued.
        if (timestamp - lastTimestamp >= config.timeConfig) {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "New RTD Point: $newPoint")
            SdkLogger.sdkLogger?.info(
                context,
                ModulesPrefixes.RTD,
                tag,
                "Tracking enabled: $isTrackingEnabled"
            )
            queue.putNewRtdPoint(newPoint, isTrackingEnabled)
            messageType = RTDMessageType.Heartbeat
            lastTimestamp = timestamp
        }
    }

    /**
     * Passive interval and radius changes apply only while no trip is tracked. During tracking the
     * active values stay until handleTracking(false) reloads the passive ones from settings.
     */
    private fun registerSdkSettingListener() {
        sdkSettingsListener = SdkChangeReceiver(
            settings, deviceIdListener = { newDeviceId ->
                SdkLogger.sdkLogger?.info(
                    context,
                    ModulesPrefixes.RTD,
                    tag,
                    "deviceId Changed = $newDeviceId"
                )
                token = newDeviceId
            },
            elmFeautureEnabledListener = { enabled ->
                SdkLogger.sdkLogger?.info(
                    context,
                    ModulesPrefixes.RTD,
                    tag,
                    "elmFeautureEnabled = $enabled"
                )
                elmManager = if (enabled) TrackingApi.getInstance().elmManager else null
            },
            passiveRTDTimePeriodChangeListener = { passiveTimePeriod ->
                SdkLogger.sdkLogger?.info(
                    context,
                    ModulesPrefixes.RTD,
                    tag,
                    "passive RTD time interval changed: $passiveTimePeriod; Is tracking enabled: $isTrackingEnabled"
                )
                if (!isTrackingEnabled) {
                    config.timeConfig = passiveTimePeriod
                    onConfigChanged()
                }
            },
            passiveRTDRadiusDisplacementChangeListener = { passiveDisplacement ->
                SdkLogger.sdkLogger?.info(
                    context,
                    ModulesPrefixes.RTD,
                    tag,
                    "passive RTD radius displacement changed: $passiveDisplacement; Is tracking enabled: $isTrackingEnabled"
                )
                if (!isTrackingEnabled) {
                    config.distanceConfig = passiveDisplacement
                    onConfigChanged()
                }
            })
    }

    /**
     * Loads active or passive settings into config, sets the message type and state, and emits a
     * point before reconfiguring the location requests. That point is throttled against the new
     * timeConfig, so a TrackStarted point within that period of the last one is not queued
     * immediately.
     */
    fun handleTracking(isTracking: Boolean) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "handle Tracking called with: $isTracking")
        if (!isStarted) return
        isTrackingEnabled = isTracking
        if (isTracking) {
            config.timeConfig = settings.getRTDActiveTimePeriod()
            config.distanceConfig = settings.getRTDActiveRadiusChange()
            messageType = RTDMessageType.TrackStarted
            state = RTDState.Moving
        } else {
            config.timeConfig = settings.getRTDPassiveTimePeriod()
            config.distanceConfig = settings.getRTDPassiveRadiusChange()
            messageType = RTDMessageType.TrackStopped
            state = RTDState.Stop
        }
        onCurrentData()
        onConfigChanged()
    }

    private fun unregisterSdkSettingsListener() {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "unregisterSdkSettingsListener() called")
        sdkSettingsListener?.unregisterListeners()
    }

    /**
     * No point is produced until at least one location fix has arrived. It reuses the last ELM
     * data instead of requesting new data.
     */
    private fun onCurrentData() {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "onCurrentData() called")
        if (!isStarted) return
        val location = lastLocation
        if (location != null) {
            accVector = sensorsController.getAccVector()
            gyroVector = sensorsController.getGyroVector()
            onNewDataSet(location, accVector!!, gyroVector!!, currentVehicleElmData)
        }
    }
}
