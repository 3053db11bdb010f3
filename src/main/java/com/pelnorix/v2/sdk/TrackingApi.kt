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
import com.pelnorix.v2.sdk.model.databaseStage.StageTracksCache
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SpeedViolationsReceiver
import com.pelnorix.v2.sdk.model.prefs.change_receivers.TrackStartedReceiver
import com.pelnorix.v2.sdk.model.realtime.enums.RTDProtocol
import com.pelnorix.v2.sdk.server.model.HeartbeatReason
import com.pelnorix.v2.sdk.server.model.Locale
import com.pelnorix.v2.sdk.server.model.StatisticPeriod
import com.pelnorix.v2.sdk.server.model.adapters.LocaleAdapter
import com.pelnorix.v2.sdk.server.model.adapters.ResponseAdapter
import com.pelnorix.v2.sdk.server.model.adapters.StatisticPeriodAdapter
import com.pelnorix.v2.sdk.server.model.request.UpdateTrackOriginRequest
import com.pelnorix.v2.sdk.server.model.sdk.Track
import com.pelnorix.v2.sdk.server.model.sdk.TrackDetails
import com.pelnorix.v2.sdk.server.model.sdk.TrackOriginDictionary
import com.pelnorix.v2.sdk.server.model.sdk.TrackTag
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
    private lateinit var tagsQueue: TagProcessingQueue
    private lateinit var stageCache: StageTracksCache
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
        tagsQueue = TagProcessingQueue(ctx, HandlerUtils.createLooper("Tags queue looper"), sdkSettings, restApi, TagTransactionsDao(database))
        stageCache = StageTracksCache(ctx, restApi, sdkSettings)
        queue = SdkHandlerQueue(ctx, HandlerUtils.createLooper("SDK queue looper"), sdkSettings, database, RTDDatabase(ctx), restApi, rtdUploader, tagsQueue)
        LocationMediator.initialize(ctx, sdkSettings)
        rttController = RealTimeTrackingController(ctx, HandlerUtils.createLooper("RTT looper"), sdkSettings, queue)
        LocationMediator.addListener(rttController)
        rttController.requestRealTimeUpdates()
        heartbeatsController = HeartbeatsController(ctx, HandlerUtils.createLooper("Heartbeats looper"), queue, sdkSettings, database)
        // SdkService reports the state after every start or stop request; the host hears only changes.
        trackStartedReceiver = TrackStartedReceiver(ctx) { started ->
            if (started == isTracking) return@TrackStartedReceiver
            isTracking = started
            // ELM: on start the PIDs are re-read and the request timers restart; on stop the round's data is dropped.
            if (sdkSettings.isElmFeatureEnabled) vehicleElmManager?.dataRequestManager?.onTrackState(started, System.currentTimeMillis())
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

    // Raw tags. Each result reaches tagsProcessingCallback and the broadcast on SdkSettings.tagsIntent;
    // one that could not be sent (OFFLINE) is sent again before the next trip upload.
    fun addTag(tag: String?, type: String, source: String? = null, activationTime: Long = System.currentTimeMillis()) =
        tagsQueue.activate(tag, type, source, activationTime)

    fun removeTag(tag: String?, type: String, source: String? = null, deactivationTime: Long = System.currentTimeMillis()) =
        tagsQueue.deactivate(tag, type, source, deactivationTime)

    fun removeAllTags(deactivationTime: Long = System.currentTimeMillis()) = tagsQueue.deactivateAll(deactivationTime)

    /** The tags active at [time], reported through onGetTags. */
    fun getTags(time: Long = System.currentTimeMillis()) = tagsQueue.fetchTags(time)

    // Server queries about the device's tracks. They block until the server answers (call them off
    // the main thread), throw IOException when it cannot be reached and TrackingApiException for an
    // error it reports.
    private val token get() = sdkSettings.deviceId

    private fun lang(locale: Locale) = LocaleAdapter.toServerName(locale)

    private fun interval(period: StatisticPeriod) = StatisticPeriodAdapter.toServerName(period)

    /** A page (from 1) of the device's tracks, newest first, kept in the stage cache. */
    fun getTracks(locale: Locale, page: Int, count: Int, startDate: String? = null, endDate: String? = null): Array<Track> =
        stageCache.getTracks(lang(locale), page, count, startDate, endDate)

    fun getTrackDetails(trackToken: String, locale: Locale): TrackDetails = stageCache.getTrackDetails(trackToken, lang(locale))

    /** The server's JSON of [count] tracks from [offset] on. */
    fun getTracksText(locale: Locale, offset: Int, count: Int, startDate: String? = null, endDate: String? = null): String =
        restApi.getTracksOffsetText(token, lang(locale), startDate, endDate, offset, count).use { it.string() }

    fun getTrackDetailsText(trackToken: String, locale: Locale): String =
        restApi.getTrackDetailsText(token, trackToken, lang(locale)).use { it.string() }

    fun getSharedTrackDetails(trackToken: String): TrackDetails = ResponseAdapter.toTrackDetails(restApi.getSharedTrackDetails(token, trackToken))

    fun getTrackOrigins(locale: Locale): Array<TrackOriginDictionary> =
        ResponseAdapter.toTrackOriginDictionary(restApi.getTrackOriginDictionary(token, lang(locale)))

    // A change that succeeds drops the track from the stage cache, so the next read shows the server's state.
    fun changeTrackOrigin(trackToken: String, originCode: String): Boolean =
        restApi.setTripOrigin(token, UpdateTrackOriginRequest(trackToken, originCode)).also { if (it) stageCache.invalidate(trackToken) }

    fun shareTrack(trackToken: String, isShared: Boolean): Boolean =
        restApi.shareTrack(token, trackToken, isShared).also { if (it) stageCache.invalidate(trackToken) }

    fun getTrackTags(trackToken: String): Array<TrackTag> = ResponseAdapter.toTrackTags(restApi.getTrackTags(token, trackToken).tags)

    /** Adding and removing answer with the tags the track has afterwards. */
    fun addTrackTags(trackToken: String, tags: Array<TrackTag>): Array<TrackTag> =
        ResponseAdapter.toTrackTags(restApi.addTrackTags(token, trackToken, ResponseAdapter.toTrackServerTags(tags)).tags)
            .also { stageCache.invalidate(trackToken) }

    fun removeTrackTags(trackToken: String, tags: Array<TrackTag>): Array<TrackTag> =
        ResponseAdapter.toTrackTags(restApi.removeTrackTags(token, trackToken, ResponseAdapter.toTrackServerTags(tags)).tags)
            .also { stageCache.invalidate(trackToken) }

    // Statistics; a [trackTag] keeps only the tracks that carry it.
    fun getDashboardInfo(trackTag: String? = null) = ResponseAdapter.toDashboardInfo(restApi.getDashboardInfo(token, trackTag))

    fun getDrivingDetails(period: StatisticPeriod, trackTag: String? = null) =
        ResponseAdapter.toDrivingDetails(restApi.getDrivingDetails(token, interval(period), trackTag))

    fun getDrivingTimeDetails(period: StatisticPeriod, trackTag: String? = null) =
        ResponseAdapter.toDrivingTimeDetails(restApi.getDrivingTimeDetails(token, interval(period), trackTag))

    fun getSpeedDetails(period: StatisticPeriod, trackTag: String? = null) =
        ResponseAdapter.toSpeedDetails(restApi.getSpeedDetails(token, interval(period), trackTag))

    fun getMileageDetails(period: StatisticPeriod, trackTag: String? = null) =
        ResponseAdapter.toMileageDetails(restApi.getMileageDetails(token, interval(period), trackTag))

    fun getPhoneUsageDetails(period: StatisticPeriod, trackTag: String? = null) =
        ResponseAdapter.toPhoneDetails(restApi.getPhoneUsageDetails(token, interval(period), trackTag))

    fun getUnsentTracksCount(): Int = TrackUtils.getUnsentTracksCount(database)

    fun setEnableSdk(enable: Boolean) {
        SdkLogger.sdkLogger.info(context, ModulesPrefixes.CORE_API, tag, "setEnableSdk($enable)")
        // Enabling again ends a disable-after-upload that has run.
        if (enable) sdkSettings.disableSdkAfterUploadFlag = false
        sdkSettings.isSdkEnable = enable
        queue.putQueueEnableSdk(enable)
    }

    /**
     * Disables the SDK once its trips are uploaded: new trips are refused, a running one stops at
     * its next fix, and after each upload pass (with retries at growing delays) the SDK is disabled.
     */
    fun disableSdkWithUpload() {
        SdkLogger.sdkLogger.info(context, ModulesPrefixes.CORE_API, tag, "disableSdkWithUpload()")
        sdkSettings.disableSdkAfterUploadFlag = true
        heartbeatsController.putQueue(heartbeatsController.msgHeartbeatDisableWithUpload,
            HeartbeatReason.DISABLE_SDK_WITH_UPLOAD, sdkSettings.getDeviceId())
        queue.putQueueSendTracks()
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
