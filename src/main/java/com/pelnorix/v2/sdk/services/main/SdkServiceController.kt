/*
 * Coordinates the components that run inside an Android Service, which is passed in as the
 * context. create() builds the settings and then wires up location, HF, the settings listener, the
 * moving controller, the GPS and power-saving receivers, RTD and, when allowed, BLE; destroy()
 * takes them down again. onStartCommand handles the start-tracker intent by starting or stopping
 * TrackService and passing the tracking state to LocationMediator, RTD, HF and a local broadcast.
 * settings and rtdController are lateinit and are assigned only in create(), so create() must run
 * before onStartCommand() or destroy(). Otherwise accessing them throws
 * UninitializedPropertyAccessException.
 */
package com.pelnorix.v2.sdk.services.main

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.model.realtime.Config
import com.pelnorix.v2.sdk.model.realtime.enums.RTDTrigger
import com.pelnorix.v2.sdk.services.ForegroundService
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.services.main.SdkService.Companion.tag
import com.pelnorix.v2.sdk.services.main.elm.BleConnectionHandler
import com.pelnorix.v2.sdk.services.main.elm.BluetoothUtils
import com.pelnorix.v2.sdk.services.main.hf.HFMediator
import com.pelnorix.v2.sdk.services.main.location.LocationController
import com.pelnorix.v2.sdk.services.main.location.LocationMediator
import com.pelnorix.v2.sdk.services.main.moving.MovingController
import com.pelnorix.v2.sdk.services.main.realtime.RTDController
import com.pelnorix.v2.sdk.services.main.tracking.TrackService
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.SdkNotificationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

/**
 * context is the Service itself, so startForeground and stopForeground are called directly on it.
 */
internal class SdkServiceController(
        val context: Service
) {
    /**
     * Null until registerBleConnectionHandler runs, and set back to null by
     * unregisterBleConnectionHandler.
     */
    private var bleConnectionHandler: BleConnectionHandler? = null
    /**
     * Set once in init from the BLE system feature; every BLE register and unregister path checks
     * it.
     */
    private val isBLEsupported: Boolean
    /**
     * Kept in step with isMovingRegistered: registerMovingController sets both and
     * unregisterMovingController clears both, so the !! uses guarded by the flag find a
     * controller.
     */
    var movingController: MovingController? = null
    /**
     * Assigned in registerRTD during create(); the RTD settings callback, notifyTrackStarted and
     * unregisterRTD all depend on it.
     */
    private lateinit var rtdController: RTDController
    var isMovingRegistered: Boolean = false
    lateinit var settings: SdkSettings
    /**
     * Volatile so that the RTD-disable callback sees the latest value written by
     * notifyTrackStarted, whichever thread writes it.
     */
    @Volatile
    private var isTracking: Boolean = false
    private var locationController: LocationController? = null
    private var powerSavingStateChangedReceiver: BroadcastReceiver? = null
    private var gpsStateChangedReceiver: BroadcastReceiver? = null
    private var sdkSettingsListener: SdkChangeReceiver? = null

    init {
        isBLEsupported = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }

    /**
     * settings is created first because every later step reads it. updateTracking runs after the
     * settings listener is registered, using the current tracking flag. BLE is set up only when
     * the Bluetooth permissions are granted, the ELM feature is on, BLE is supported and an
     * adapter exists.
     */
    fun create() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "Service created")
        settings = SdkSettings(context)
        startGlobalLocationListener()
        initHf()
        registerSdkSettingListener()
        updateTracking(settings.isTrackingEnable)
        registerGpsStateChanged()
        registerPowerSavingStateChanged()
        registerRTD()
        if (ContextUtils.checkPermissionsGranted(context, BLUETOOTH_CONNECT, BLUETOOTH_SCAN) &&
                settings.isElmFeatureEnabled && isBLEsupported && BluetoothUtils.getBluetoothAdapter(context) != null) {
            registerBleConnectionHandler()
        } else {
            // A disabled feature logs a warning; any other failed condition, including missing
            // permissions, logs the fatal message.
            if (!settings.isElmFeatureEnabled) {
                SdkLogger.getSdkLogger()?.warn(context, ModulesPrefixes.ELM, tag, "init BleConnectionHandler failed settings.isElmOn() = false");
            } else {
                SdkLogger.getSdkLogger()?.fatal(context, ModulesPrefixes.CORE, tag, "init BleConnectionHandler failed, device don't support Bluetooth or BLE")
            }
        }
    }

    /**
     * Teardown roughly mirrors create(). The moving controller quits with the Unknown stop reason,
     * and BLE teardown depends only on hardware support and an adapter, not on the feature flag or
     * permissions.
     */
    fun destroy() {
        unregisterRTD()
        stopGlobalLocationListener()
        unregisterGpsStateChanged()
        unregisterPowerSavingStateChanged()
        unregisterSdkSettingsListener()
        unregisterMovingController(SdkHandlerQueue.StopReasons.Unknown.value)
        stopTrackerService()
        removeForeground()
        SdkCache.clearCache()
        if (isBLEsupported && BluetoothUtils.getBluetoothAdapter(context) != null) {
            unregisterBleConnectionHandler()
        }
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "Service destroyed");
    }

    private fun registerBleConnectionHandler() {
        val elmManager = TrackingApi.instance.elmManager
        // The callback forwards ELM connection changes to the moving controller, if one exists at
        // that moment.
        bleConnectionHandler = BleConnectionHandler(context, settings) { enable: Boolean ->
            movingController?.onElmConnected(enable)
        }
        elmManager?.setConnectionHandler(bleConnectionHandler!!)
        bleConnectionHandler!!.registerBluetoothStateChanged()
        elmManager?.initRegisteredVehiclesAndDevices()
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.BLE, tag, "ELM " + "registerBleConnectionHandler")
    }

    /**
     * The steps run in order: stop listening for Bluetooth state, disconnect, close, and drop the
     * handler. The moving controller is then told ELM is gone, and elmManager receives null so it
     * drops its reference.
     */
    private fun unregisterBleConnectionHandler() {
        val elmManager = TrackingApi.instance.elmManager
        bleConnectionHandler?.unregisterBluetoothStateChanged()
        bleConnectionHandler?.disconnect()
        bleConnectionHandler?.close()
        bleConnectionHandler = null
        movingController?.onElmConnected(false)
        elmManager?.setConnectionHandler(bleConnectionHandler)
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.BLE, tag, "ELM " + "UNregisterBleConnectionHandler")
    }

    /**
     * The notification is refreshed on every start command, before the action is handled. Only
     * ACTION.START_TRACKER is acted on. If extra.need_to_start_tracker is missing, needToStart is
     * false and the stop path runs.
     */
    fun onStartCommand(intent: Intent?, flags: Int, startId: Int) {
        createOrUpdateNotification()
        when (intent?.action) {
            "ACTION.START_TRACKER" -> {
                val needToStart = intent.extras?.getBoolean("extra.need_to_start_tracker", false) ?: false
                SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "onStartCommand(action=ACTION.START_TRACKER, needToStart=$needToStart)")
                // A moving controller is registered first when needed, so forceStarted always has
                // a controller to call.
                if (intent.extras?.containsKey("extra.force_update_start_status") == true) {
                    val forceStarted = intent.extras?.getBoolean("extra.force_update_start_status")!!
                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "with extra(forceStarted=$forceStarted)")
                    if (!isMovingRegistered) {
                        registerMovingController()
                    }
                    movingController!!.forceStarted(forceStarted)
                }
                // For example, needToStart = true without foreground-service permission still
                // takes the stop branch and reports false.
                if (needToStart && ContextUtils.checkPermissionsForForegroundService(context)) {
                    startTrackerService()
                    notifyTrackStarted(true)
                } else {
                    stopTrackerService()
                    notifyTrackStarted(false)
                }
            }
        }
    }

    private fun registerSdkSettingListener() {
        // Each settings change is routed to a callback. BLE toggles are ignored unless the
        // permissions, BLE support and an adapter are all present.
        sdkSettingsListener = SdkChangeReceiver(settings,
                trackingEnableCallback = { trackingEnable -> updateTracking(trackingEnable) },
                elmFeautureEnabledCallback = { enabled ->
                    SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.ELM, tag, "elmFeautureEnabled = $enabled")
                    if (ContextUtils.checkPermissionsGranted(context, BLUETOOTH_CONNECT, BLUETOOTH_SCAN) && isBLEsupported && BluetoothUtils.getBluetoothAdapter(context) != null) {
                        if (enabled) {
                            registerBleConnectionHandler()
                        } else {
                            unregisterBleConnectionHandler()
                        }
                    }
                },
                enabledRTDCallback = { isEnabled ->
                    if (isEnabled) {
                        LocationMediator.start()
                        rtdController.start()
                    } else {
                        rtdController.stop()
                        // The location source keeps running while tracking is active, so only RTD
                        // stops.
                        if (!isTracking) LocationMediator.stop()
                    }
                })
    }

    /**
     * Copies the four listed moving states into SdkCache; any other state leaves the cache
     * unchanged. The notification is refreshed in every case.
     */
    internal fun onMovingStateChanged(state: MovingController.MovingState) {
        when (state) {
            MovingController.MovingState.STATE_UNDEFINED -> SdkCache.movingState = SdkCache.MovingState.STATE_UNDEFINED
            MovingController.MovingState.STATE_FIND_PARKING_LOCATION -> SdkCache.movingState = SdkCache.MovingState.STATE_FIND_PARKING_LOCATION
            MovingController.MovingState.STATE_CHECK_MOVING -> SdkCache.movingState = SdkCache.MovingState.STATE_CHECK_MOVING
            MovingController.MovingState.STATE_CHECK_IDLE -> SdkCache.movingState = SdkCache.MovingState.STATE_CHECK_IDLE
            else -> {}
        }
        createOrUpdateNotification()
    }

    /**
     * GPS changes go to the moving controller together with the auto-start setting. BLE reacts
     * only while the handler reports "STATE_ON".
     */
    internal fun onGpsStateChanged(enable: Boolean) {
        if (isMovingRegistered) {
            movingController!!.setEnable(enable, settings.isAutoStartOn)
        }
        if (bleConnectionHandler?.bluetoothState == "STATE_ON") {
            // With GPS off, the BLE connection is disconnected and closed.
            if (!enable) {
                bleConnectionHandler?.disconnect()
                bleConnectionHandler?.close()
            } else if (enable) {
                SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.BLE, tag, "initializeDeviceListeners BLE devices listeners by GPS sensor ON if !settings.isElmDeviceConnected(), with disconnect & close first...")
                // With GPS back on and no ELM device connected, the connection is reset and the
                // device listeners are set up again.
                if (!settings.isElmDeviceConnected) {
                    bleConnectionHandler?.disconnect()
                    bleConnectionHandler?.close()
                    bleConnectionHandler?.initializeDeviceListeners()
                }
            }
        }
        createOrUpdateNotification()
    }

    /**
     * The enabled value is not used; only the notification is rebuilt.
     */
    internal fun onPowerSavingChanged(enabled: Boolean) {
        createOrUpdateNotification()
    }

    /**
     * Tracking on registers the moving controller; tracking off quits it with the DisableSdk
     * reason.
     */
    private fun updateTracking(trackingEnable: Boolean) {
        if (trackingEnable) {
            registerMovingController()
        } else {
            unregisterMovingController(SdkHandlerQueue.StopReasons.DisableSdk.value)
        }
    }

    private fun unregisterSdkSettingsListener() {
        sdkSettingsListener?.unregisterListeners()
    }

    /**
     * Fans the tracking state out to location, RTD and HF, then announces it through a local
     * "TRACK_STARTED" broadcast.
     */
    private fun notifyTrackStarted(trackStarted: Boolean) {
        isTracking = trackStarted
        LocationMediator.handleTracking(trackStarted)
        rtdController.handleTracking(trackStarted)
        if (trackStarted) {
            startHf()
        } else {
            stopHf()
        }
        ContextUtils.sendLocalBroadcast(context, Intent("TRACK_STARTED").putExtra("extra.track.started", trackStarted))
    }

    /**
     * The notification is always built, but the service is moved to the foreground only when the
     * foreground-service permissions are granted.
     */
    private fun createOrUpdateNotification() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "createOrUpdateNotification")
        val notification = SdkNotificationUtils.createOrUpdateNotification(context)
        if (ContextUtils.checkPermissionsForForegroundService(context)) {
            context.startForeground(SdkNotificationUtils.SDK_FOREGROUND_SERVICE_ID, notification)
        }
    }

    private fun removeForeground() {
        context.stopForeground(true)
    }

    /**
     * Registering is idempotent. A new controller gets its own looper thread and the GPS
     * availability read at construction time.
     */
    private fun registerMovingController() {
        if (!isMovingRegistered) {
            if (movingController == null) {
                movingController = MovingController(
                        context,
                        settings,
                        HandlerUtils.createLooper("Moving Controller looper"),
                        TrackingApi.instance.queue,
                        LocationUtils.isGpsAvailable(context),
                        settings.isAutoStartOn,
                        ::onMovingStateChanged,
                        settings)
            }
            isMovingRegistered = true
        }
    }

    /**
     * The controller is quit and dropped, so the next registration creates a fresh one.
     */
    private fun unregisterMovingController(reason: String) {
        if (isMovingRegistered) {
            movingController?.quit(reason)
            movingController = null
            isMovingRegistered = false
        }
    }

    private fun registerGpsStateChanged() {
        gpsStateChangedReceiver = ContextUtils.registerGpsChangeReceiver(context, ::onGpsStateChanged)
    }

    private fun unregisterGpsStateChanged() {
        gpsStateChangedReceiver?.let {
            ContextUtils.unregisterReceivers(context, it)
        }
    }

    private fun registerPowerSavingStateChanged() {
        powerSavingStateChangedReceiver = ContextUtils.registerPowerSavingStateReceiver(context, ::onPowerSavingChanged)
    }

    private fun unregisterPowerSavingStateChanged() {
        powerSavingStateChangedReceiver?.let {
            ContextUtils.unregisterReceivers(context, it)
        }
    }

    private fun startTrackerService() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "startTrackerService called")
        ForegroundService.startService(context, TrackService::class.java)
    }

    private fun stopTrackerService() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "stopTrackerService called")
        ForegroundService.stopService(context, TrackService::class.java)
    }

    private fun registerRTD() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "registerRTD called")
        // RTD uses the passive time period and radius from settings with a distance trigger.
        rtdController = RTDController(context,
                settings.deviceId,
                TrackingApi.instance.queue,
                settings,
                config = Config(settings.getRTDPassiveTimePeriod(), settings.getRTDPassiveRadiusChange()),
                RTDTrigger.Distance)

        // The controller always listens to LocationMediator but starts only if RTD is enabled.
        LocationMediator.addListener(rtdController)
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "RTD enabled: ${settings.isRTDEnabled}")
        if (settings.isRTDEnabled) {
            rtdController.start()
        }
    }

    /**
     * The controller is removed from LocationMediator before it is stopped.
     */
    private fun unregisterRTD() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "unregisterRTD called")
        LocationMediator.removeListener(rtdController)
        rtdController.stop()
    }

    private fun initHf() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "initHf called. is hf enabled: ${settings.isHfFeatureEnabled}")
        // HFMediator is initialized only when the HF feature is on; stopHf relies on this through
        // isInitialized.
        if (settings.isHfFeatureEnabled) {
            HFMediator.initialize(context, settings)
        }
    }

    private fun startHf() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "startHf called. is hf enabled: ${settings.isHfFeatureEnabled}")
        // The HF controller is attached to LocationMediator only after HFMediator has started.
        if (!settings.isHfFeatureEnabled) return
        HFMediator.start()
        LocationMediator.addListener(HFMediator.getHfController())
    }

    private fun stopHf() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "stopHf called.")
        // Runs on every tracker stop; with HF off HFMediator was never initialized.
        if (!HFMediator.isInitialized) return
        LocationMediator.removeListener(HFMediator.getHfController())
        HFMediator.stop()
    }

    private fun startGlobalLocationListener() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "startGlobalLocationListener called")
        // The shared location source starts at creation only for RTD; tracking starts it later
        // through handleTracking.
        if (settings.isRTDEnabled) {
            SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "startGlobalLocationListener: RTD is ON")
            LocationMediator.start()
        }
    }

    private fun stopGlobalLocationListener() {
        SdkLogger.getSdkLogger()?.info(context, ModulesPrefixes.CORE, tag, "stopGlobalLocationListener called")
        // The location source is stopped unconditionally, whichever feature started it.
        LocationMediator.stop()
    }
}
