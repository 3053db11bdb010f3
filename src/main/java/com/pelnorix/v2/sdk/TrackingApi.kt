package com.pelnorix.v2.sdk

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Parcelable
import com.google.android.gms.location.LocationListener
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TagTransactionsDao
import com.pelnorix.v2.sdk.model.databaseRTD.RTDDatabase
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SpeedViolationsReceiver
import com.pelnorix.v2.sdk.model.prefs.change_receivers.TrackStartedReceiver
import com.pelnorix.v2.sdk.model.realtime.enums.RTDProtocol
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.services.HeartbeatsController
import com.pelnorix.v2.sdk.services.main.elm.managers.VehicleElmManager
import com.pelnorix.v2.sdk.services.main.location.LocationMediator
import com.pelnorix.v2.sdk.services.main.realtime.RTDUploader
import com.pelnorix.v2.sdk.services.main.realtime.RealTimeTrackingController
import com.pelnorix.v2.sdk.services.main.realtime.basic.BasicUploader
import com.pelnorix.v2.sdk.services.main.realtime.teltonika.TeltonikaUploader
import com.pelnorix.v2.sdk.services.main.tracking.trackrecorder.TrackDataProcessor
import com.pelnorix.v2.sdk.services.raw_tags.TagProcessingQueue
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import com.pelnorix.v2.sdk.utils.model.TrackUtils

/**
 * The SDK's entry point, one per process. initialize stores the host's Settings and builds the
 * SDK's parts on their own loopers; an SDK that was enabled before comes back enabled.
 */
class TrackingApi private constructor() {

    companion object {
        @get:JvmName("instanceRef")
        var instance: TrackingApi = TrackingApi()
            private set

        @JvmStatic
        fun getInstance(): TrackingApi = instance
    }

    private val tag = "TrackingApi"
    private lateinit var context: Context
    private lateinit var sdkSettings: SdkSettings
    private lateinit var database: Database
    private lateinit var restApi: RestApi
    private lateinit var heartbeatsController: HeartbeatsController
    private lateinit var rttController: RealTimeTrackingController
    // The preferences and the local broadcast manager hold receivers weakly or by reference;
    // these fields keep them alive.
    private lateinit var trackStartedReceiver: TrackStartedReceiver
    private lateinit var speedViolationsReceiver: SpeedViolationsReceiver
    private var vehicleElmManager: VehicleElmManager? = null

    /** Set by initialize; reading it before throws UninitializedPropertyAccessException. */
    lateinit var queue: SdkHandlerQueue
        private set

    /** Null while the ELM feature is off; built on first use once it is on. */
    val elmManager: VehicleElmManager?
        @Synchronized get() {
            if (!isInitialized || !sdkSettings.isElmFeatureEnabled) return null
            return vehicleElmManager ?: VehicleElmManager(context, HandlerUtils.createLooper("ELM manager looper"), sdkSettings, restApi)
                .also { vehicleElmManager = it }
        }

    /** Host callback for every approved fix. */
    var locationListener: LocationListener? = null

    /** Host callback for raw-tag results. */
    var tagsProcessingCallback: TagsProcessingListener? = null

    /** Follows the local TRACK_STARTED broadcast of SdkService. */
    @Volatile
    var isTracking: Boolean = false
        private set

    @Volatile
    var isInitialized: Boolean = false
        private set

    val isSdkEnabled: Boolean
        get() = sdkSettings.isSdkEnable

    @Synchronized
    fun initialize(context: Context, settings: Settings) {
        val ctx = context.applicationContext
        val sdkSettings = SdkSettings(ctx)
        sdkSettings.executeTransaction {
            sdkSettings.accuracy = settings.accuracy
            sdkSettings.stopTrackingTimeout = settings.stopTrackingTimeout
            sdkSettings.isAutoStartOn = settings.isAutoStartOn
            sdkSettings.isHfFeatureEnabled = settings.isHfOn
            sdkSettings.isElmFeatureEnabled = settings.isElmOn
            sdkSettings.isAdFeatureOn = settings.isAdOn
        }
        TrackDataProcessor.setAccidentDetectionEnabled(settings.isAdOn)
        if (isInitialized) return
        SdkLogger.sdkLogger.info(ctx, ModulesPrefixes.CORE_API, tag, "initialize($settings)")
        this.context = ctx
        this.sdkSettings = sdkSettings
        database = Database(ctx)
        restApi = RestApi(ctx, sdkSettings)
        val rtdUploader = RTDUploader.Builder<RTDPointDataDb>(ctx)
            .addUploader(RTDProtocol.Basic, BasicUploader(restApi, sdkSettings))
            .addUploader(RTDProtocol.Teltonika, TeltonikaUploader(sdkSettings))
            .build()
        val tagsQueue = TagProcessingQueue(ctx, HandlerUtils.createLooper("Tags queue looper"), sdkSettings, restApi, TagTransactionsDao(database))
        queue = SdkHandlerQueue(ctx, HandlerUtils.createLooper("SDK queue looper"), sdkSettings, database, RTDDatabase(ctx), restApi, rtdUploader, tagsQueue)
        LocationMediator.initialize(ctx, sdkSettings)
        rttController = RealTimeTrackingController(ctx, HandlerUtils.createLooper("RTT looper"), sdkSettings, queue)
        LocationMediator.addListener(rttController)
        rttController.requestRealTimeUpdates()
        heartbeatsController = HeartbeatsController(ctx, HandlerUtils.createLooper("Heartbeats looper"), queue, sdkSettings, database)
        trackStartedReceiver = TrackStartedReceiver(ctx) { started ->
            isTracking = started
            sendHostEvent(if (started) Actions.TRACK_STARTED else Actions.TRACK_STOPPED, null)
        }
        speedViolationsReceiver = SpeedViolationsReceiver(ctx) { violation -> sendHostEvent(Actions.SPEED_VIOLATION, violation) }
        isInitialized = true
        if (sdkSettings.isSdkEnable) queue.putQueueEnableSdk(true)
    }

    /** Sends one event to the host's TrackingEventsReceiver through settings.trackingEventsIntent. */
    private fun sendHostEvent(action: Actions, value: Parcelable?) {
        val intent = sdkSettings.trackingEventsIntent ?: return
        intent.putExtra(ACTION, action)
        if (value != null) intent.putExtra(VALUE, value)
        ContextUtils.sendBroadcast(context, intent)
    }

    fun getUnsentTracksCount(): Int = TrackUtils.getUnsentTracksCount(database)

    fun setEnableSdk(enable: Boolean) {
        SdkLogger.sdkLogger.info(context, ModulesPrefixes.CORE_API, tag, "setEnableSdk($enable)")
        sdkSettings.isSdkEnable = enable
        queue.putQueueEnableSdk(enable)
    }

    /**
     * The wizard's required pages: precise location, background location and activity recognition
     * (Android 10+), Bluetooth (Android 12+, ELM on) and a GPS receiver that is on.
     */
    fun areAllRequiredPermissionsAndSensorsGranted(): Boolean {
        val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions += Manifest.permission.ACCESS_BACKGROUND_LOCATION
            permissions += Manifest.permission.ACTIVITY_RECOGNITION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sdkSettings.isElmFeatureEnabled) {
            permissions += Manifest.permission.BLUETOOTH_CONNECT
            permissions += Manifest.permission.BLUETOOTH_SCAN
        }
        return ContextUtils.checkPermissionsGranted(context, *permissions.toTypedArray()) && LocationUtils.isGpsAvailable(context)
    }
}
