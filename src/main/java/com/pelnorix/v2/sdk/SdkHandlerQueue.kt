/*
 * Serializes the SDK's commands onto one Android Handler queue: enabling and disabling the SDK,
 * starting and stopping the tracker, storing track samples, saving and sending heartbeats, sending
 * logs and tracks, real-time location points, accidents and sensor buffers. Public put methods
 * wrap each command in a Message, and handleMessage dispatches on its code. Slow network or
 * database work goes to separate background handlers, each with its own looper, so the main queue
 * keeps moving. All branches share currentTrack, sampleCount, startReason, stoppedTrackId and the
 * throttle timestamps. syncManager exists only after an enable message, so scheduling calls before
 * that do nothing.
 */
package com.pelnorix.v2.sdk

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.work.ExistingWorkPolicy
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.data.sensors.models.PointEnd
import com.pelnorix.android.tracking.data.sensors.models.PointStart
import com.pelnorix.android.tracking.data.sensors.models.RangeValue
import com.pelnorix.android.tracking.data.sensors.models.buffers.Buffer
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.adapters.convert
import com.pelnorix.v2.sdk.model.database.dao.BufferDao
import com.pelnorix.v2.sdk.model.database.dao.HeartbeatDao
import com.pelnorix.v2.sdk.model.database.dao.LastKnownPointDao
import com.pelnorix.v2.sdk.model.database.dao.RawSamplesDao
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackEventsDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.database.models.Heartbeat
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb
import com.pelnorix.v2.sdk.model.database.models.RangeLateralDb
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.database.models.buffers.RawSampleDB
import com.pelnorix.v2.sdk.model.database.models.buffers.SampleSource
import com.pelnorix.v2.sdk.model.database.tables.TrackTable
import com.pelnorix.v2.sdk.model.databaseRTD.RTDDatabase
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SdkChangeReceiver
import com.pelnorix.v2.sdk.server.model.HeartbeatReason
import com.pelnorix.v2.sdk.server.model.request.HeartbeatRequest
import com.pelnorix.v2.sdk.server.model.request.RealTimeLocationRequest
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.server.rest.TrackingApiException
import com.pelnorix.v2.sdk.services.SdkCache
import com.pelnorix.v2.sdk.services.main.SdkService
import com.pelnorix.v2.sdk.services.main.hf.HFMediator
import com.pelnorix.v2.sdk.services.main.realtime.RTDUploader
import com.pelnorix.v2.sdk.services.main.tracking.trackrecorder.TrackDataProcessor
import com.pelnorix.v2.sdk.services.raw_tags.TagProcessingQueue
import com.pelnorix.v2.sdk.services.receivers.KeepSdkAliveReceiver
import com.pelnorix.v2.sdk.services.receivers.KeepSdkServiceAliveReceiver
import com.pelnorix.v2.sdk.sync.SyncManager
import com.pelnorix.v2.sdk.sync.SyncManagerImpl
import com.pelnorix.v2.sdk.utils.AlarmManagerUtils
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.DateUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.NetworkUtils
import com.pelnorix.v2.sdk.utils.SdkNotificationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import com.pelnorix.v2.sdk.utils.model.HeartbeatUtils
import com.pelnorix.v2.sdk.utils.model.TrackUtils
import java.io.IOException
import java.util.Date

/**
 * handleMessage runs on the thread of the looper passed in, and every put method posts to that
 * queue, so commands are handled in the order they arrive. The six helper handlers below each
 * create their own looper thread while the object is constructed. Their properties are declared
 * before the init block, so they already exist when init queues the first close of opened tracks.
 */
class SdkHandlerQueue internal constructor(
    val context: Context,
    looper: Looper,
    val sdkSettings: SdkSettings,
    val database: Database,
    internal val rtdDatabase: RTDDatabase,
    internal val restApi: RestApi,
    val rtdUploader: RTDUploader<RTDPointDataDb>,
    private val tagsQueue: TagProcessingQueue
) : Handler(looper) {
    /**
     * These are the message codes that handleMessage matches on msg.what, plus the timing limits.
     * Any code not listed here falls through to the else branch, which only logs an error. The
     * tracks handler below does not use these codes. It reads msg.what as a TrackSendMode ordinal
     * instead.
     */
    private companion object {
        @Deprecated("")
        const val MSG_SAVE_NEW_HEARTBEAT = 1
        @Deprecated("")
        const val MSG_ENABLE_SDK = 2
        @Deprecated("")
        const val MSG_REAL_TIME_LOCATION = 3
        @Deprecated("")
        const val MSG_START_TRACKER = 4
        @Deprecated("")
        const val MSG_NEW_TRACK_POINT = 5
        @Deprecated("")
        const val MSG_SEND_TRACK = 6
        @Deprecated("")
        const val MSG_CLOSE_OPENED_TRACKS = 7
        @Deprecated("")
        const val MSG_SEND_LOGS = 8
        @Deprecated("")
        const val MSG_SEND_HEARTBEATS = 9
        @Deprecated("")
        const val MSG_PREPARE_TRACK_TO_SEND = 10
        @Deprecated("")
        const val MSG_NEW_RTD_POINT = 11
        @Deprecated("")
        const val MSG_SEND_RTD_POINTS = 12
        @Deprecated("")
        const val MSG_FETCH_RTD_CONFIG = 13
        @Deprecated("")
        const val MSG_SEND_ACCIDENT = 15
        @Deprecated("")
        const val MSG_NEW_BUFFER = 16
        @Deprecated("")
        const val MSG_RESTART_SDK_SERVICE = 17
        @Deprecated("")
        const val MSG_FETCH_START_REASONS = 101
        @Deprecated("")
        const val MSG_PREPARE_TRACK_TO_RESTART = 102
        // time
        @Deprecated("")
        const val MIN_INTERVAL_FETCH_START_REASONS = 60 * 60 * 1000
        /**
         * All three intervals are 60 * 60 * 1000 = 3,600,000 ms. putFetchStartReasons,
         * putFetchRTDConfig and putQueueSendLogs each add one of them to the current time to block
         * repeats for one hour.
         */
        @Deprecated("")
        const val MIN_INTERVAL_FETCH_RTD_CONFIG = 60 * 60 * 1000
        @Deprecated("")
        const val MIN_INTERVAL_SEND_LOGS = 60 * 60 * 1000

        /**
         * These limits govern a track that was not started as persistent. In MSG_NEW_TRACK_POINT,
         * reaching either 3600 stored samples or 3,600,000 ms since the track's startDate cuts the
         * track and restarts the tracker.
         */
        @Deprecated("")
        const val MAX_SAMPLES_IN_TRACK = 3600 // 1 hour
        @Deprecated("")
        const val MAX_TRACK_DURATION = 3600_000 // 1 hour
        /**
         * These limits are ten times larger and apply to every track, persistent ones included. A
         * non-persistent track is always cut by the one-hour limits first, so in practice only
         * persistent tracks reach 36000 samples or 36,000,000 ms. Those tracks are then stopped
         * and sent without a restart.
         */
        @Deprecated("")
        const val MAX_PERSIST_SAMPLES_IN_TRACK = 36000 // 10 hours
        @Deprecated("")
        const val MAX_PERSIST_TRACK_DURATION = 36000_000 // 10 hours
    }

    //Tracks
    private val IS_TRACKING_ENABLED = "IS_TRACKING_ENABLED"
    /**
     * This is the track that is receiving samples. MSG_NEW_TRACK_POINT sets it when a sample with
     * a new uniqueId arrives, and closeTrack clears it to null. Several branches treat it as
     * non-null only while a trip is active, for example when deciding whether to rotate the log
     * file.
     */
    @Volatile
    private var currentTrack: Track? = null
    /**
     * Counts the samples stored for currentTrack through the normal insert path. closeTrack resets
     * it to 0. It feeds the MAX_SAMPLES_IN_TRACK and MAX_PERSIST_SAMPLES_IN_TRACK checks.
     */
    @Volatile
    private var sampleCount: Int = 0

    private val tag: String = "SdkHandlerQueue"

    /**
     * Starting every throttle at epoch 0 makes the first putFetchStartReasons, putFetchRTDConfig
     * and putQueueSendLogs call pass its check straight away.
     */
    private var timeFetchStartReasons: Long = Date(0).time
    private var timeFetchRtdConfig: Long = Date(0).time
    private var timeSendLogs: Long = Date(0).time

    /**
     * Stays null until MSG_ENABLE_SDK with true calls registerSyncManager, and goes back to null
     * on disable. Every use goes through ?. so calls made while it is null are skipped without
     * error.
     */
    private var syncManager: SyncManager? = null
    private var sdkSettingsListener: SdkChangeReceiver? = null

    /**
     * This reason comes from the last start request that carried one. It is copied onto new tracks
     * and onto tracks being stopped, and it decides whether the one-hour cut applies.
     */
    private var startReason: String? = null

    /**
     * Backoff steps used by checkDisableAfterTrackUploading when the SDK must disable itself after
     * uploading. The values are 15*60=900, 30*60=1800 and 60*60=3600, passed as the delay to
     * syncManager.sendTracks. UNKNOWN (-1) means no retry is pending.
     */
    enum class SendTracksDelay(val value: Long) {
        FIRST_SHORT_TIMEOUT(15 * 60L),
        SECOND_MIDDLE_TIMEOUT(30 * 60L),
        THIRD_LONG_TIMEOUT(60 * 60L),
        UNKNOWN(-1);

        /**
         * Cycles FIRST → SECOND → THIRD → UNKNOWN → FIRST. For example,
         * THIRD_LONG_TIMEOUT.getNextDelay() returns UNKNOWN, which the caller reads as "give up
         * and disable".
         */
        fun getNextDelay(): SendTracksDelay =
            when (this) {
                FIRST_SHORT_TIMEOUT -> {
                    SECOND_MIDDLE_TIMEOUT
                }
                SECOND_MIDDLE_TIMEOUT -> {
                    THIRD_LONG_TIMEOUT
                }
                THIRD_LONG_TIMEOUT -> {
                    UNKNOWN
                }
                UNKNOWN -> FIRST_SHORT_TIMEOUT
            }
    }

    /**
     * Starts at FIRST_SHORT_TIMEOUT, so the first backoff step taken from here is
     * SECOND_MIDDLE_TIMEOUT (1800). After a full upload it is set to UNKNOWN, so the next cycle
     * begins at FIRST_SHORT_TIMEOUT (900).
     */
    private var sendTracksDelay = SendTracksDelay.FIRST_SHORT_TIMEOUT

    /**
     * NORMAL requests may schedule one delayed retry while tag transactions are pending. DELAYED
     * requests are that retry and never schedule another. The mode travels in the message Bundle
     * under KEY and is then re-sent to the tracks handler as its ordinal.
     */
    enum class TrackSendMode {
        NORMAL, DELAYED;

        companion object {
            const val KEY: String = "TrackSendModeKEY"
        }
    }

    /**
     * Each value is the string stored on a track and sent to the server, and it is parsed back
     * from strings kept in SdkCache and Bundles.
     */
    enum class StartReasons(val value: String) {
        StartTrackingManually("ManualStart"),
        StartPersistentTrackingManually("ManualStartPersistent"),
        MotionDetected("MotionDetected"),
        GeofenceDetected("GeofenceDetected"),
        ElmDeviceConnected("ElmDeviceConnected"),
        RestartElmDeviceDisconnected("RestartByElmDeviceDisconnected"),
        StartAfterTickTimestampError("RestartByTimeChange"),
        RestartAfterTrackCutting("RestartAfterTrackCutting"),
        Unknown("Unknown");

        companion object {
            /**
             * Linear search over the value strings, not the enum names. Any string with no match,
             * such as the "NotDefined" default, returns Unknown. For example,
             * parse("RestartByTimeChange") returns StartAfterTickTimestampError.
             */
            fun parse(value: String): StartReasons {
                for (reason in values()) {
                    if (reason.value == value) {
                        return reason
                    }
                }
                return Unknown
            }
        }
    }

    /**
     * Each value is the stopReason string written to a track before it is closed.
     * MSG_PREPARE_TRACK_TO_SEND and MSG_PREPARE_TRACK_TO_RESTART compare these strings to decide
     * whether to start the tracker again.
     */
    enum class StopReasons(val value: String) {
        GpsTimeout("GpsTimeout"), // track stopped by no GPS
        GpsBadAccuracyTimeout("GpsBadAccuracyTimeout"), // track stopped by no good GPS signal
        DisableGps("DisableGps"), // track stopped after disable GPS
        DisableSdk("DisableSdk"), // track stopped after SDK disabling
        StopTrackingManually("StopTrackingManually"), // track stopped manually
        BeaconTimeout("BeaconTimeout"), // track stopped by no beacons
        LowSpeedTimeout("LowSpeedTimeout"), // track stopped by low speed timeout
        HighSpeedTimeout("HighSpeedTimeout"),
        BeaconNearbyFound("BeaconNearbyFound"), // stop tracking because beacon nearby found
        TickTimestampError("StopByTimeChange"),
        ElmDeviceDisconnected("ElmDeviceDisconnected"),
        StoppedBySchedule("StoppedBySchedule"),
        DisabledUntilTracksUpload("DisabledUntilTracksUpload"),
        StoppedByTrackCutting("StoppedByTrackCutting"),
        StoppedByMaxDuration("StoppedByMaxDuration"),
        Unknown("Unknown")
    }

    /**
     * Every command arrives here on this handler's looper thread, and only one runs at a time.
     * Branches that return early skip only their own work. Network-bound or long work is handed on
     * to the helper handlers so the next command is not held up.
     */
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        SdkLogger.sdkLogger.run {
            if (this != null) info(
                context,
                ModulesPrefixes.CORE,
                tag,
                "New message in queue: ${msg.what}"
            )
        }
        when (msg.what) {
            MSG_SAVE_NEW_HEARTBEAT -> {
                SdkLogger.sdkLogger.run {
                    if (this != null) info(context, ModulesPrefixes.CORE, tag, "MSG_SAVE_NEW_HEARTBEAT")
                }
                // The request is stored as JSON in the heartbeat table and only sent later by
                // MSG_SEND_HEARTBEATS. A failed cast or insert is logged and the heartbeat is
                // dropped.
                try {
                    val json = HeartbeatUtils.toJson(msg.obj as HeartbeatRequest)
                    val heartbeat = Heartbeat(json = json)
                    HeartbeatDao(database).insert(heartbeat)
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    SdkLogger.sdkLogger.run {
                        if (this != null) error(
                            context,
                            ModulesPrefixes.CORE,
                            tag,
                            "Saving new heartbeat error: ${ex.message}, ${ex.cause}"
                        )
                    }
                }
            }
            // Open tracks are closed in both directions, so a track left open by an earlier run is
            // never continued after the SDK is toggled.
            MSG_ENABLE_SDK -> {
                val enabled = msg.obj as Boolean
                SdkLogger.sdkLogger.run {
                    if (this != null) info(
                        context,
                        ModulesPrefixes.CORE,
                        tag,
                        "MSG_ENABLE_SDK($enabled)"
                    )
                }
                SdkLogger.sdkLogger.run {
                    if (this != null) info(
                        context,
                        ModulesPrefixes.CORE,
                        tag,
                        "closeOpenedTracks()"
                    )
                }
                closeOpenedTracks()
                // registerSyncManager must run before the fetch calls below, because it creates
                // the syncManager they use. The RTD config job is scheduled only when RTD is
                // enabled. The start-reason job is always scheduled, and an immediate fetch is
                // requested on top of it, subject to the one-hour throttle.
                if (enabled) {
                    startSdkService()
                    registerKeepAliveEvents()
                    registerSyncManager()
                    registerSettingsListener()
                    if (sdkSettings.isRTDEnabled) {
                        syncManager?.fetchRTDConfigPeriodically()
                    }
                    syncManager?.fetchStartReasonsPeriodically()
                    //fast start fetching start reasons
                    putFetchStartReasons()
                } else {
                    // The two periodic works are cancelled by tag while syncManager still exists.
                    // unregisterSyncManager then cancels everything else and sets it to null.
                    stopSdkService()
                    unregisterKeepAliveEvents()
                    unregisterKeepServiceAliveEvents()
                    syncManager?.cancelWorkByTag("GetRTDConfigWork")
                    syncManager?.cancelWorkByTag("StartReasonsFetchingWorker")
                    unregisterSyncManager()
                    unregisterSettingsListener()
                }
            }
            // Both a device id and an enabled SDK are needed. The request is then sent
            // synchronously on this handler's thread, so a slow call delays later commands in the
            // queue.
            MSG_REAL_TIME_LOCATION -> {
                val token: String? = sdkSettings.deviceId
                if (token.isNullOrEmpty()) {
                    SdkLogger.sdkLogger.run {
                        if (this != null) warn(
                            context,
                            ModulesPrefixes.RTD,
                            tag,
                            "MSG_REAL_TIME_LOCATION ignored, token is empty(token=$token)"
                        )
                    }
                    return
                }
                val sdkEnable = sdkSettings.isSdkEnable
                if (!sdkEnable) {
                    SdkLogger.sdkLogger.run {
                        if (this != null) warn(
                            context,
                            ModulesPrefixes.RTD,
                            tag,
                            "MSG_REAL_TIME_LOCATION ignored, (isSdkEnable=$sdkEnable)"
                        )
                    }
                    return
                }
                SdkLogger.sdkLogger.run {
                    if (this != null) info(context, ModulesPrefixes.RTD, tag, "MSG_REAL_TIME_LOCATION")
                }
                restApi.sendRealTimeLocation(token, msg.obj as RealTimeLocationRequest)
            }
            // msg.obj is the start (true) or stop (false) flag. "forceAction" is optional, and
            // force stays null when it is absent, so SdkService.updateTrackerService receives null
            // rather than false.
            MSG_START_TRACKER -> {
                val sdkEnable = sdkSettings.isSdkEnable
                if (!sdkEnable) {
                    SdkLogger.sdkLogger.run {
                        if (this != null) warn(
                            context,
                            ModulesPrefixes.CORE,
                            tag,
                            "MSG_START_TRACKER ignored, sdkEnable=$sdkEnable"
                        )
                    }
                    return
                }
                val start = msg.obj as Boolean
                val data = msg.data
                var force: Boolean? = null
                if (data != null && data.containsKey("forceAction")) {
                    force = data.getBoolean("forceAction")
                }
                SdkLogger.sdkLogger.run {
                    if (this != null) info(context, ModulesPrefixes.CORE, tag, "MSG_START_TRACKER(start=$start)")
                }
                if (start) {
                    startTracker(force)
                    // The reason is stored only after the tracker start was requested, and only if
                    // the Bundle carries one. If it is absent, the previous startReason and
                    // SdkCache value stay in place.
                    if (data != null && data.containsKey("startReason")) {
                        startReason = data.getString("startReason", "NotDefined")
                        SdkCache.trackStartReason = startReason!!
                    }
                } else {
                    // Stopping records state and reasons on the in-memory track only. The row is
                    // written later, when MSG_PREPARE_TRACK_TO_SEND runs closeTrack 500 ms
                    // afterwards. With no currentTrack, nothing is recorded and no send is
                    // scheduled.
                    stopTracker(force)
                    currentTrack?.let {
                        it.state = TrackTable.STATE.STOPPED.value
                        it.startReason = startReason ?: "NotDefined"
                        if (data != null && data.containsKey("stopReason")) {
                            it.stopReason = data.getString("stopReason", "NotDefined")
                        } else {
                            it.stopReason = StopReasons.Unknown.value
                        }

                        putQueuePrepareTrackToSend()
                    }
                }
                //fast start fetching configs and start reason
                putFetchRTDConfig()
                // Both fetches are requested after every start or stop, but each passes its
                // one-hour throttle at most once per hour.
                putFetchStartReasons()
            }
            MSG_NEW_TRACK_POINT -> {
                val sdkEnable = sdkSettings.isSdkEnable
                if (!sdkEnable) {
                    SdkLogger.sdkLogger.run {
                        if (this != null) warn(
                            context,
                            ModulesPrefixes.CORE,
                            tag,
                            "MSG_NEW_TRACK_POINT ignored, sdkEnable=$sdkEnable"
                        )
                    }
                    return
                }
                // Samples that belong to the same trip share uniqueId, and that value becomes the
                // track's trackId as an Int.
                val newPoint = msg.obj as TrackSample

                try {
                    val localCurrentTrack = currentTrack
                    // A new track row is created for the first sample, or when the sample's
                    // uniqueId differs from the active track's trackId. That is how a restarted
                    // tracker with a new uniqueId opens a new track.
                    if (localCurrentTrack == null || localCurrentTrack.trackId.toLong() != newPoint.uniqueId) {

                        val track = Track(trackId = newPoint.uniqueId.toInt(), startDate = System.currentTimeMillis(), startReason = startReason ?: StartReasons.Unknown.value)
                        val result = TrackDao(database).insert(track)
                        val created = result.first
                        val id = result.second
                        // currentTrack is replaced only when the insert reports a created row with
                        // an id. track.id then holds the database row id, while trackId holds the
                        // uniqueId. closeTrack and deleteTrack use both of these.
                        if (created && id != null) {
                            SdkLogger.sdkLogger.run {
                                if (this != null) info(
                                    context,
                                    ModulesPrefixes.CORE,
                                    tag,
                                    "MSG_NEW_TRACK_POINT, new track created, trackId=${track.trackId}"
                                )
                            }
                            track.id = id.toInt()
                            currentTrack = track
                        } else {
                            SdkLogger.sdkLogger.run {
                                if (this != null) fatal(
                                    context,
                                    ModulesPrefixes.CORE,
                                    tag,
                                    "ERROR, track not created, result(inserted=$created,id=$id), "
                                            + "track=$track"
                                )
                            }
                        }
                    } else {
                        // After a cut, samples that still carry the stopped track's uniqueId are
                        // dropped. This holds until a sample with a new uniqueId opens the next
                        // track.
                        if (localCurrentTrack.trackId == stoppedTrackId) {
                            return
                        }
                        // Example: with startReason MotionDetected and sampleCount 3600, the cut
                        // applies. With ManualStartPersistent, only shouldSendInsteadStop can stop
                        // the track, at 36000 samples or 36,000,000 ms.
                        val shouldRestartInsteadStop = (sampleCount >= MAX_SAMPLES_IN_TRACK
                                || System.currentTimeMillis() - localCurrentTrack.startDate >= MAX_TRACK_DURATION) && startReason != StartReasons.StartPersistentTrackingManually.value
                        val shouldSendInsteadStop = sampleCount >= MAX_PERSIST_SAMPLES_IN_TRACK
                                || System.currentTimeMillis() - localCurrentTrack.startDate >= MAX_PERSIST_TRACK_DURATION
                        if (shouldRestartInsteadStop) {
                            // The sample that triggers the cut is still saved to the old track.
                            // The tracker is then stopped with force, and the track is marked
                            // StoppedByTrackCutting. MSG_PREPARE_TRACK_TO_RESTART will close it
                            // and start tracking again.
                            val pair = TrackSamplesDao(database).insertSample(newPoint)
                            SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE, tag, "Save point to database: $pair") }
                            stopTracker(true)
                            SdkLogger.sdkLogger.run {
                                if (this != null) info(context, ModulesPrefixes.CORE, tag, "Tracker stopped by duration")
                            }
                            stoppedTrackId = localCurrentTrack.trackId
                            localCurrentTrack.state = TrackTable.STATE.STOPPED.value
                            localCurrentTrack.startReason = startReason ?: "NotDefined"
                            localCurrentTrack.stopReason = StopReasons.StoppedByTrackCutting.value
                            putQueuePrepareTrackToRestart()
                            return
                        } else if (shouldSendInsteadStop) {
                            val pair = TrackSamplesDao(database).insertSample(newPoint)
                            SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE, tag, "Save point to database: $pair") }
                            stopTracker(true)
                            SdkLogger.sdkLogger.run {
                                if (this != null) info(context, ModulesPrefixes.CORE, tag, "Tracker stopped by max duration")
                            }
                            stoppedTrackId = localCurrentTrack.trackId
                            localCurrentTrack.state = TrackTable.STATE.STOPPED.value
                            localCurrentTrack.startReason = startReason ?: "NotDefined"
                            localCurrentTrack.stopReason = StopReasons.StoppedByMaxDuration.value
                            putQueuePrepareTrackToSend()
                            return
                        }
                    }
                    // This path is reached for a continuing track or one just created. sampleCount
                    // grows only here, so the limits count only samples stored this way.
                    if (currentTrack != null) {
                        val pair = TrackSamplesDao(database).insertSample(newPoint)
                        ++sampleCount
                        SdkLogger.sdkLogger.run {
                            if (this != null) info(context, ModulesPrefixes.CORE, tag, "Save point to database: $pair")
                        }
                    } else {
                        // This runs when creating the track row failed and no earlier track was
                        // active, so the sample is discarded.
                        SdkLogger.sdkLogger.run {
                            if (this != null) warn(
                                context,
                                ModulesPrefixes.CORE,
                                tag,
                                "ERROR, point ignores, trip is empty"
                            )
                        }
                    }
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    SdkLogger.sdkLogger.run {
                        if (this != null) fatal(
                            context,
                            ModulesPrefixes.CORE,
                            tag,
                            "MSG_NEW_TRACK_POINT, error: ${ex.message}, ${ex.cause}"
                        )
                    }
                }
            }

            // sendBuckets is called first whatever the network state. Without a connection, the
            // upload is left to a syncManager work, and no message goes to the tracks handler.
            MSG_SEND_TRACK -> {
                syncManager?.sendBuckets()
                if (!NetworkUtils.hasNetworkConnection(context)) {
                    SdkLogger.sdkLogger.run {
                        if (this != null) warn(
                            context, ModulesPrefixes.CORE_API, tag, "MSG_SEND_TRACK skipped, no network connection, create work")
                    }
                    syncManager?.sendTracks()
                    return
                }
                // getData never returns null, so a message posted without a Bundle yields null
                // here and is treated as NORMAL.
                var mode = msg.data.getSerializable(TrackSendMode.KEY) as? TrackSendMode
                if (mode == null) {
                    mode = TrackSendMode.NORMAL
                }
                SdkLogger.sdkLogger.run {
                    if (this != null) warn(
                        context, ModulesPrefixes.CORE_API, tag, "MSG_SEND_TRACK track send mode: $mode")
                }
                // The mode's ordinal is sent as msg.what so that tracksHandler can rebuild it.
                // NORMAL is 0 and DELAYED is 1.
                val m = Message.obtain(this, mode.ordinal)
                tracksHandler.sendMessage(m)
            }

            MSG_CLOSE_OPENED_TRACKS -> {
                SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.CORE, tag, "MSG_CLOSE_OPENED_TRACKS") }
                closeOpenedTracks()
            }

            // "forceAction" overrides the isLoggingEnable setting. For example, stopLogging
            // disables logging and then sends with forceAction true, so the final logs still go
            // out.
            MSG_SEND_LOGS -> {
                var forceAction = false
                msg.data?.let { data ->
                    if (data.containsKey("forceAction")) {
                        forceAction = data.getBoolean("forceAction")
                        Log.w(tag, "MSG_SEND_LOGS forceSend")
                        SdkLogger.sdkLogger.run { if(this != null) warn(context, ModulesPrefixes.CORE_API, tag, "MSG_SEND_LOGS forceSend") }
                    }
                }

                if (!(sdkSettings.isLoggingEnable || forceAction)) return
                SdkLogger.sdkLogger.run { if(this != null) info(context, ModulesPrefixes.CORE_API, tag, "MSG_SEND_LOGS") }
                if (!NetworkUtils.hasNetworkConnection(context)) {
                    SdkLogger.sdkLogger.run {
                        if (this != null) warn(
                            context,
                            ModulesPrefixes.CORE_API,
                            tag,
                            "MSG_SEND_LOGS skipped, no connection, create work"
                        )
                    }
                    // With no active trip, the current log is rotated before the upload is
                    // deferred to a syncManager work. That way the work has an archived file to
                    // send.
                    if (currentTrack == null) {
                        SdkLogger.sdkLogger.run { this?.startNewLog(context) }
                    }
                    syncManager?.sendLogs()
                    return
                }
                val data = msg.data
                // A deviceId in the Bundle takes priority over the stored one. This allows a send
                // even when settings hold no id.
                val deviceId: String? = if (data != null && data.containsKey("deviceId")) {
                    val id = data.getString("deviceId")
                    Log.w(tag, "MSG_SEND_LOGS deviceId present")
                    SdkLogger.sdkLogger.run { if(this != null) warn(context, ModulesPrefixes.CORE_API, tag, "MSG_SEND_LOGS forceSend") }
                    id
                } else {
                    sdkSettings.deviceId
                }
                if (deviceId.isNullOrEmpty()) {
                    SdkLogger.sdkLogger.run {
                        if (this != null) warn(
                            context,
                            ModulesPrefixes.CORE_API,
                            tag,
                            "MSG_SEND_LOGS skipped, device id is empty"
                        )
                    }
                    return
                }
                SdkLogger.sdkLogger.run { if(this != null) info(context, ModulesPrefixes.CORE_API, tag, "sending logs...") }
                try {
                    //send only archived logs
                    if (currentTrack != null) {
                        // While a trip is active, the current log is not rotated. Only files
                        // archived before now are uploaded.
                        SdkLogger.sdkLogger.run {
                            if (this != null) info(
                                context,
                                ModulesPrefixes.CORE_API,
                                tag,
                                "MSG_SEND_LOGS, skip active log, currentTrack != null"
                            )
                        }
                    } else {
                        SdkLogger.sdkLogger.run { if(this != null) startNewLog(context) }
                    }
                    SdkLogger.sdkLogger?.sendLogFiles(context, deviceId)
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    SdkLogger.sdkLogger.run {
                        if (this != null) error(
                            context,
                            ModulesPrefixes.CORE_API,
                            tag,
                            "sending logs exception: " + "message=${ex.message}, cause=${ex.cause}"
                        )
                    }
                }
            }

            // The device id arrives as msg.obj, not from settings. Without a network connection
            // nothing is sent, no work is scheduled and the rows stay stored.
            MSG_SEND_HEARTBEATS -> {
                if (!NetworkUtils.hasNetworkConnection(context)) {
                    SdkLogger.sdkLogger.run {
                        if (this != null) warn(
                            context,
                            ModulesPrefixes.CORE,
                            tag,
                            "MSG_SEND_HEARTBEATS skipped, no network connection"
                        )
                    }
                    return
                }
                SdkLogger.sdkLogger.run { if(this != null) info(context, ModulesPrefixes.CORE, tag, "MSG_SEND_HEARTBEATS") }
                try {
                    val deviceId = msg.obj as String
                    val heartbeatDao = HeartbeatDao(database)
                    try {
                        // Stored heartbeats are sent one by one, and each row is deleted only
                        // after its response has been applied. An IOException ends the loop, and
                        // the remaining rows wait for the next MSG_SEND_HEARTBEATS.
                        for (orm in heartbeatDao.select()) {
                            val request = HeartbeatUtils.toRequest(orm.json)
                            val response = restApi.sendHeartbeats(deviceId, request)
                            // This uses the non-short-circuit `and`. An RTD config fetch is
                            // requested only when RTD is off locally and the server explicitly
                            // enables real-time location.
                            if (!sdkSettings.isRTDEnabled and (response.enableRealTimeLocation == true)) {
                                putFetchRTDConfig()
                            }
                            // A start-reason fetch is requested when the server sends a tracking
                            // flag that differs from the local one. It runs before the transaction
                            // below overwrites the local flag.
                            if ((response.enableTracking != null) and (response.enableTracking != sdkSettings.isTrackingEnable)) {
                                putFetchStartReasons()
                            }
                            // All server-driven settings change inside one transaction. Each field
                            // is written only when it differs, so a response that matches the
                            // current settings writes nothing.
                            sdkSettings.executeTransaction {
                                if (sdkSettings.heartbeatRestorePeriod?.period != response.heartbeatRestorePeriod?.period) {
                                    sdkSettings.heartbeatRestorePeriod = response.heartbeatRestorePeriod
                                }

                                if (sdkSettings.heartbeatSavePeriodOnFailure?.period != response.heartbeatSavePeriodOnFailure?.period) {
                                    sdkSettings.heartbeatSavePeriodOnFailure = response.heartbeatSavePeriodOnFailure
                                }

                                if (sdkSettings.heartbeatInterval != response.heartbeatInterval) {
                                    sdkSettings.heartbeatInterval = response.heartbeatInterval
                                }

                                if (sdkSettings.isLoggingEnable != response.enableLogging) {
                                    sdkSettings.isLoggingEnable = response.enableLogging
                                }

                                // nextLoggingDate is taken from the server only while logging is
                                // enabled by the same response.
                                if (response.enableLogging && sdkSettings.nextLoggingDate?.time != response.nextLoggingDate?.time) {
                                    sdkSettings.nextLoggingDate = response.nextLoggingDate
                                }

                                // A null enableTracking or enableRealTimeLocation in the response
                                // leaves the local flag unchanged. Other fields are copied even
                                // when the response value is null.
                                response.enableTracking?.let {
                                    if (sdkSettings.isTrackingEnable != it) {
                                        sdkSettings.isTrackingEnable = it
                                    }
                                }

                                response.enableRealTimeLocation?.let {
                                    if (sdkSettings.isRealTimeLocationEnable != it) {
                                        sdkSettings.isRealTimeLocationEnable = it
                                    }
                                }

                                if (sdkSettings.realTimeLocationInterval != response.realTimeLocationInterval) {
                                    sdkSettings.realTimeLocationInterval = response.realTimeLocationInterval
                                }

                                if (sdkSettings.realTimeLocationAccuracy != response.realTimeLocationAccuracy) {
                                    sdkSettings.realTimeLocationAccuracy = response.realTimeLocationAccuracy
                                }

                                if (sdkSettings.isBluetoothBeaconsEnable != response.enableBluetoothBeacon) {
                                    sdkSettings.isBluetoothBeaconsEnable = response.enableBluetoothBeacon
                                }

                                if (sdkSettings.bluetoothBeaconsNearbyDistance != response.bluetoothBeaconNearbyDistance) {
                                    sdkSettings.bluetoothBeaconsNearbyDistance = response.bluetoothBeaconNearbyDistance
                                }
                            }
                            heartbeatDao.delete(orm.id)
                        }
                    } catch (ex: IOException) {
                        SdkLogger.sdkLogger.run {
                            if (this != null) error(
                                context,
                                ModulesPrefixes.CORE,
                                tag,
                                "Heartbeats not sent, IO exception"
                            )
                        }
                    }
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    SdkLogger.sdkLogger.run {
                        if (this != null) error(
                            context,
                            ModulesPrefixes.CORE,
                            tag,
                            "Error sending heartbeats: ${ex.message}, ${ex.cause}"
                        )
                    }
                }
            }

            // closeTrack writes the track and its events and clears currentTrack. The local copy
            // in track keeps the stop reason for the restart checks below.
            MSG_PREPARE_TRACK_TO_SEND -> {
                val track = currentTrack
                track?.let {
                    closeTrack(it)
                }

                // Logs and tracks are queued behind this message. The log request is still dropped
                // if one was sent within the last hour.
                putQueueSendLogs()
                putQueueSendTracks()

                // These two stop reasons are not final. A time-change stop restarts as
                // StartAfterTickTimestampError, and an ELM disconnect restarts as
                // RestartElmDeviceDisconnected, both with force true. putUpdateTracker can still
                // refuse if the reason is disabled.
                if (track?.stopReason == StopReasons.TickTimestampError.value) {
                    val startReason = StartReasons.StartAfterTickTimestampError.value
                    putUpdateTracker(true, true, startReason = startReason)
                }

                if (track?.stopReason == StopReasons.ElmDeviceDisconnected.value) {
                    val startReason = StartReasons.RestartElmDeviceDisconnected.value
                    putUpdateTracker(true, true, startReason = startReason)
                }
            }

            // RTD points are accepted only while the MotionDetected start reason is enabled at the
            // current time. Otherwise the point is not stored.
            MSG_NEW_RTD_POINT -> {
                if (!sdkSettings.isStartReasonEnabled(StartReasons.MotionDetected, System.currentTimeMillis())) {
                    SdkLogger.sdkLogger.run {
                        if (this != null) info(
                            context,
                            ModulesPrefixes.CORE,
                            tag,
                            "new rtd point: ${StartReasons.MotionDetected} reason is disabled"
                        )
                    }
                    return
                }
                // The point is stored first, then the RTD handler is asked to try a batch upload.
                // The tracking flag is copied across, because it selects the active or passive
                // batch size.
                rtdDatabase.putPoint(msg.obj as RTDPointDataDb)
                val resendMsg = Message.obtain(this, MSG_SEND_RTD_POINTS)
                val bundle = Bundle()
                bundle.putBoolean(IS_TRACKING_ENABLED, msg.data.getBoolean(IS_TRACKING_ENABLED))
                resendMsg.data = bundle
                rtdHandler.sendMessage(resendMsg)
            }

            // Forwards to the RTD handler with the same tracking flag, so an upload attempt can be
            // triggered without adding a point.
            MSG_SEND_RTD_POINTS -> {
                val resendMsg = Message.obtain(this, MSG_SEND_RTD_POINTS)
                val bundle = Bundle()
                bundle.putBoolean(IS_TRACKING_ENABLED, msg.data.getBoolean(IS_TRACKING_ENABLED))
                resendMsg.data = bundle
                rtdHandler.sendMessage(resendMsg)
            }

            // The config download runs on the RTD config thread, so this queue does not wait on
            // the network.
            MSG_FETCH_RTD_CONFIG -> {
                rtdConfigHandler.sendEmptyMessage(0)
            }

            // The schedule download and planner update run on the schedule thread.
            MSG_FETCH_START_REASONS -> {
                scheduleHandler.sendEmptyMessage(0)
            }

            // The accident travels as a Parcelable under "Accident", which is the key
            // accidentHandler reads back.
            MSG_SEND_ACCIDENT -> {
                val accident = msg.obj as Event
                val msg = Message.obtain()
                val bundle = Bundle()
                bundle.putParcelable("Accident", accident)
                msg.data = bundle
                accidentHandler.sendMessage(msg)
            }

            MSG_NEW_BUFFER -> {

                val buffer = msg.obj as Buffer
                // The Buffer is passed as msg.obj with what=1, and bufferHandler casts it
                // directly.
                val msg = Message.obtain(bufferHandler, 1, buffer)
                bufferHandler.sendMessage(msg)
            }

            // A fresh SdkSettings is read from context here instead of the injected sdkSettings.
            // The service restarts only while the SDK is enabled.
            MSG_RESTART_SDK_SERVICE -> {
                if (SdkSettings(context).isSdkEnable) {
                    val success = startSdkService()
                    SdkLogger.sdkLogger.run {
                        if (this != null) info(
                            context,
                            ModulesPrefixes.CORE,
                            tag,
                            "MSG_RESTART_SDK_SERVICE: $success"
                        )
                    }
                }
            }

            // This closes the cut track. A restart is requested only if the stop reason is still
            // StoppedByTrackCutting, and the new track is tagged RestartAfterTrackCutting.
            MSG_PREPARE_TRACK_TO_RESTART -> {
                currentTrack?.let {
                    closeTrack(it)
                    if (it.stopReason == StopReasons.StoppedByTrackCutting.value) {
                        val startReason = StartReasons.RestartAfterTrackCutting.value
                        putUpdateTracker(true, true, startReason = startReason)
                    }
                }
            }

            else -> {
                // Unrecognized codes are logged and otherwise ignored.
                SdkLogger.sdkLogger.run {
                    if (this != null) error(
                        context,
                        ModulesPrefixes.CORE,
                        tag,
                        "Error, unknown message 'what'==" + msg.what
                    )
                }
            }
        }
    }

    /**
     * Prepares a stopped track for upload. It trims the slow tail of samples and saves the last
     * points for the next track. It then writes the track row, moves the HF events into their
     * database tables and resets the in-memory track state.
     */
    private fun closeTrack(track: Track) {
        val trackSamplesDao = TrackSamplesDao(database)
        val trackPoints = trackSamplesDao.selectSamplesByTrackId(track.trackId.toLong())

        // Trailing points slower than 9 km/h without vehicle indicators are removed
        for (i in trackPoints.indices.reversed()) {
            if (!trackPoints[i].vehicleIndicators.isNullOrBlank() || trackPoints[i].speedKmh >= 9.0) {
                break
            }
            trackSamplesDao.deleteSample(trackPoints[i])
        }

        // Up to the last 10 samples are saved as LastKnownPoints under the track's row id.
        // Timestamps are multiplied by 1000, from seconds to ms. sendTracks loads these points for
        // the following track through findNearestLeftTrackId.
        val lastPointsCount = 10
        val lastKnownPointDao = LastKnownPointDao(database)
        lastKnownPointDao.createPoints(trackPoints.takeLast(lastPointsCount).map {
            LastKnownPoint(trackId = track.id, latitude = it.latitude, longitude = it.longitude, accuracy = it.accuracy, pointDate = DateUtils.convertTimeToServerFormat(it.timestamp * 1000), pointOrigin = "Track")
        }.toTypedArray())

        val trackDao = TrackDao(database)
        // This writes the state and the start and stop reasons that the caller set on the
        // in-memory track.
        if (!trackDao.update(track)) {
            SdkLogger.sdkLogger.run {
                if (this != null) error(context, ModulesPrefixes.CORE, tag, "update track failed $track")
            }
        }

        val trackEventsDao = TrackEventsDao(database)
        val dbEvents = mutableListOf<TrackEventDb>()
        val dbEventsStartPoints = mutableListOf<TrackEventStartPointDb>()
        val dbEventsStopPoints = mutableListOf<TrackEventStopPointDb>()
        val dbEventsRangeDirects = mutableListOf<RangeDirectDb>()
        val dbEventsRangeLaterals = mutableListOf<RangeLateralDb>()
        val dbEventsRangeVerticals = mutableListOf<RangeVerticalDb>()
        val dbEventsRangeAccuracies = mutableListOf<RangeAccuracyDb>()
        val dbEventsRangeSpeeds = mutableListOf<RangeSpeedDb>()

        // Events come from HFMediator only when it is initialized, and an empty array is used
        // otherwise. The track processor state is cleared either way.
        val events = if (HFMediator.isInitialized) HFMediator.hfDataManager.getEvents() else emptyArray()
        TrackDataProcessor.clearTrackState()
        SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.HF, tag, "TrackDataProcessor.getEvents() size = ${events.size}") }

        // Each event is split into eight rows of different types. All eight share the track's
        // trackId, the event type and timeStart, and sendTracks uses that same triple to join them
        // back together. Every event must carry pointStart, pointEnd and all five ranges.
        events.forEach { event ->
            val trackTime = currentTrack!!.trackId.toLong()
            val type = event.type ?:""

            dbEvents.add(
                TrackEventDb(
                    uniqueId = trackTime,
                    type = type,
                    timeStart = event.timeStart,
                    duration = event.duration,
                    pureDuration = event.pureDuration,
                    speedStart = event.speedStart,
                    speedStop = event.speedStop,
                    speedMedian = event.speedMedian,
                    prevEventSpeed = event.prevEventSpeed,
                    accelerationDirect = event.accelerationDirect,
                    accelerationLateral = event.accelerationLateral,
                    accelerationVertical = event.accelerationVertical,
                    accelerationDirectEnd = event.accelerationDirectEnd,
                    accelerationLateralEnd = event.accelerationLateralEnd,
                    accelerationVerticalEnd = event.accelerationVerticalEnd,
                    accidentTrigger = event.accidentTrigger,
                    reliability = event.reliability,
                    uuid = event.uuid
                )
            )
            // The start coordinates are stored in their own table, keyed the same way as the event
            // row.
            dbEventsStartPoints.add(
                TrackEventStartPointDb(
                    uniqueId = trackTime,
                    type = type,
                    timeStart = event.timeStart,
                    latitude = event.pointStart!!.latitude,
                    longitude = event.pointStart!!.longitude
                )
            )
            // The end coordinates are stored in their own table, keyed the same way.
            dbEventsStopPoints.add(
                TrackEventStopPointDb(
                    uniqueId = trackTime,
                    type = type,
                    timeStart = event.timeStart,
                    latitude = event.pointEnd!!.latitude,
                    longitude = event.pointEnd!!.longitude
                )
            )
            // The direct-acceleration range keeps its five values: max, 95% quantile, median, 5%
            // quantile and min.
            dbEventsRangeDirects.add(
                RangeDirectDb(
                    uniqueId = trackTime,
                    type = type,
                    timeStart = event.timeStart,
                    max = event.rangeDirect!!.max,
                    quantile_95 = event.rangeDirect!!.quantile_95,
                    median = event.rangeDirect!!.median,
                    quantile_05 = event.rangeDirect!!.quantile_05,
                    min = event.rangeDirect!!.min
                )
            )
            // The lateral-acceleration range is stored the same way.
            dbEventsRangeLaterals.add(
                RangeLateralDb(
                    uniqueId = trackTime,
                    type = type,
                    timeStart = event.timeStart,
                    max = event.rangeLateral!!.max,
                    quantile_95 = event.rangeLateral!!.quantile_95,
                    median = event.rangeLateral!!.median,
                    quantile_05 = event.rangeLateral!!.quantile_05,
                    min = event.rangeLateral!!.min
                )
            )
            // The vertical-acceleration range is stored the same way.
            dbEventsRangeVerticals.add(
                RangeVerticalDb(
                    uniqueId = trackTime,
                    type = type,
                    timeStart = event.timeStart,
                    max = event.rangeVertical!!.max,
                    quantile_95 = event.rangeVertical!!.quantile_95,
                    median = event.rangeVertical!!.median,
                    quantile_05 = event.rangeVertical!!.quantile_05,
                    min = event.rangeVertical!!.min
                )
            )
            // The accuracy range is stored the same way.
            dbEventsRangeAccuracies.add(
                RangeAccuracyDb(
                    uniqueId = trackTime,
                    type = type,
                    timeStart = event.timeStart,
                    max = event.rangeAccuracy!!.max,
                    quantile_95 = event.rangeAccuracy!!.quantile_95,
                    median = event.rangeAccuracy!!.median,
                    quantile_05 = event.rangeAccuracy!!.quantile_05,
                    min = event.rangeAccuracy!!.min
                )
            )

            // The speed range is stored the same way.
            dbEventsRangeSpeeds.add(
                RangeSpeedDb(
                    uniqueId = trackTime,
                    type = type,
                    timeStart = event.timeStart,
                    max = event.rangeSpeed!!.max,
                    quantile_95 = event.rangeSpeed!!.quantile_95,
                    median = event.rangeSpeed!!.median,
                    quantile_05 = event.rangeSpeed!!.quantile_05,
                    min = event.rangeSpeed!!.min
                )
            )
        }
        // The event rows are inserted first, then each dependent table. The HF event list is
        // cleared only after all inserts, so a throw in between leaves the events in memory.
        val insertedEvents = trackEventsDao.createEvents(dbEvents.toTypedArray())
        SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.HF, tag, "inserted events to db size = $insertedEvents") }
        trackEventsDao.createStartPoints(dbEventsStartPoints.toTypedArray())
        trackEventsDao.createEndPoints(dbEventsStopPoints.toTypedArray())
        trackEventsDao.createRangeDirects(dbEventsRangeDirects.toTypedArray())
        trackEventsDao.createRangeLaterals(dbEventsRangeLaterals.toTypedArray())
        trackEventsDao.createRangeVerticals(dbEventsRangeVerticals.toTypedArray())
        trackEventsDao.createRangeAccuracy(dbEventsRangeAccuracies.toTypedArray())
        trackEventsDao.createRangeSpeed(dbEventsRangeSpeeds.toTypedArray())
        if (HFMediator.isInitialized) HFMediator.hfDataManager.clearEvents()

        // Clearing the track and resetting the count lets the next sample with a new uniqueId open
        // a fresh track.
        currentTrack = null
        sampleCount = 0
    }

    /**
     * Runs on the buffer thread. Raw samples from before and after the accident trigger are tagged
     * with SampleSource and keyed by the accident's raw id. They are inserted before the buffer
     * row itself.
     */
    private fun saveBuffer (buffer: Buffer) {
        val dao = BufferDao(database)
        val rawSamplesDao = RawSamplesDao(database)

        val rawSamplesDb = ArrayList<RawSampleDB>()

        rawSamplesDb.addAll(buffer.hFAccidentRaw.rawSampleBefore.map {
            convert(it, buffer.hFAccidentRaw.id, SampleSource.BEFORE)
        })
        rawSamplesDb.addAll(buffer.hFAccidentRaw.rawSampleAfter.map {
            convert(it, buffer.hFAccidentRaw.id, SampleSource.AFTER)
        })

        val bufferDb = buffer.convert()

        val resultRawSamples = rawSamplesDao.insert(rawSamplesDb)
        val resultBuffer = dao.insert(bufferDb)

        // Each insert returns a pair, and both pairs are logged as they are.
        SdkLogger.sdkLogger.run { if(this != null) info(context, ModulesPrefixes.HF, tag, "Buffer ${buffer.hFAccidentRaw.id} was inserted successfully: ${resultRawSamples.first}, ${resultRawSamples.second}, ${resultBuffer.first}, ${resultBuffer.second}") }
    }

    /**
     * Runs on the accident thread. API errors are logged with their HTTP code. A null deviceId
     * fails inside the try and is logged as a general exception.
     */
    private fun sendAccident(accident: Event) {
        try {
            restApi.sendAccident(sdkSettings.deviceId!!, accident)
            SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.CORE, tag, "accident sent successfully") }
        } catch (ex: TrackingApiException) {
            SdkLogger.sdkLogger.run { if(this != null)warn(context, ModulesPrefixes.CORE, tag, "accident sending error: ${ex.httpCode}, ${ex.message}") }
        } catch (ex: Exception) {
            SdkLogger.sdkLogger.run { if(this != null)warn(context, ModulesPrefixes.CORE, tag, "accident sending error: ${ex.message}") }
        }
        SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.CORE, tag, "accident sent successfully: $accident") }
    }


    //Handlers
    private var stoppedTrackId = -1
    /**
     * Each helper looper is a separate thread, so work on different helpers can run alongside this
     * queue.
     */
    private val tracksLooper = HandlerUtils.createLooper("Tracks handler")
    /**
     * Decides whether tracks can be uploaded now. If tag transactions are still unsent, those are
     * pushed first, because tracks go out only once that count is 0.
     */
    private val tracksHandler = object : Handler(tracksLooper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // Rebuilds the mode from the ordinal that MSG_SEND_TRACK placed in msg.what.
            val mode = if (msg.what == TrackSendMode.DELAYED.ordinal) {
                TrackSendMode.DELAYED
            } else {
                TrackSendMode.NORMAL
            }

            if (tagsQueue.getUnsentTransactionsCount() == 0) {
                sendTracks()
            } else {
                tagsQueue.send()

                // A NORMAL request retries 60,000 ms later as DELAYED. The DELAYED request does
                // not reschedule, so each normal request gets at most one retry.
                if (mode == TrackSendMode.NORMAL) {
                    putQueueSendTracks(60_000)
                }
            }
        }
    }

    private val scheduleLooper = HandlerUtils.createLooper("Schedule handler")
    /**
     * Any message triggers a schedule fetch, and the message contents are ignored.
     */
    private val scheduleHandler = object : Handler(scheduleLooper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            fetchStartReasons()
        }
    }

    /**
     * Downloads the start-reason schedule and merges it with local settings. It reschedules
     * StartReasonPlanner only when the merged schedule differs from the stored one. A null
     * schedule leaves settings untouched.
     */
    private fun fetchStartReasons() {
        try {
            val schedule = restApi.getSchedule(sdkSettings.deviceId!!)

            if (schedule.schedule != null) {
                sdkSettings.executeTransaction {
                    try {

                        val newScheduleRaw = schedule.schedule

                        if (newScheduleRaw != null) {
                            // A server value of true is replaced by the local geofence setting, so
                            // the server can disable geofences but cannot enable them. false and
                            // null pass through unchanged.
                            if (newScheduleRaw.enablePolygons == true){
                                newScheduleRaw.enablePolygons = sdkSettings.isGeofencesEnable
                            }

                            // The beacon flag follows the same rule: a server true becomes the
                            // local beacon setting.
                            if (newScheduleRaw.enableBluetoothBeacon == true){
                                newScheduleRaw.enableBluetoothBeacon = sdkSettings.isBluetoothBeaconsEnable
                            }

                            // Time periods always come from the local config, so the server's
                            // periods never count toward the change check below.
                            newScheduleRaw.scheduleTimePeriods = sdkSettings.sdkConfig.scheduleTimePeriods
                        }

                        // The comparison uses the schedule after the overrides above. A difference
                        // only in fields that were overridden therefore counts as no change.
                        val scheduleChanged = newScheduleRaw != sdkSettings.schedule
                        sdkSettings.schedule = newScheduleRaw

                        if (scheduleChanged) {
                            StartReasonPlanner.sdkSettings = sdkSettings
                            StartReasonPlanner.start = true
                            StartReasonPlanner.reschedule()

                            // The smart flag is true only when RTD is enabled and the schedule's
                            // enableRealTimeLocation is not false. Example: isRTDEnabled true and
                            // enableRealTimeLocation null gives true.
                            if (sdkSettings.enableRealTimeLocationSmart != newScheduleRaw?.enableRealTimeLocation) {
                                sdkSettings.enableRealTimeLocationSmart = sdkSettings.isRTDEnabled && newScheduleRaw?.enableRealTimeLocation != false
                                putFetchRTDConfig()
                            }
                        }
                    } catch (ex: Throwable) {
                        SdkLogger.sdkLogger.run { if(this != null)error(context, ModulesPrefixes.CORE, tag, "Schedule transaction error: ${ex.message}, ${ex.cause}") }
                    }
                }
            }
        } catch (ex: IllegalStateException) {
            SdkLogger.sdkLogger.run { if(this != null)warn(context, ModulesPrefixes.CORE_API, tag, "IllegalStateException on fetchStartReasons. body is empty")}
        } catch (ex: TrackingApiException) {
            SdkLogger.sdkLogger.run { if(this != null)warn(context, ModulesPrefixes.CORE_API, tag, "TrackingApiException on fetchStartReasons. ${ex.httpCode} | ${ex.message ?: "Unknown message"}")}
        }
        catch (ex: Exception) {
            SdkLogger.sdkLogger.run { if(this != null)warn(context, ModulesPrefixes.CORE_API, tag, "Exception on fetchStartReasons. ${ex.message ?: "Unknown message"}")}
        }
    }

    private val rtdConfigLooper = HandlerUtils.createLooper("RTD config handler")
    /**
     * Any message triggers a config download, and the contents are ignored.
     */
    private val rtdConfigHandler = object : Handler(rtdConfigLooper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            getRTDConfig()
        }
    }

    /**
     * The method is synchronized on this instance, so two config downloads never overlap. It
     * returns at once when settings say the server config is not in use.
     */
    @Synchronized
    private fun getRTDConfig() {
        if (!sdkSettings.useServerConfigRTD()) return
        try {
            val config = restApi.getRTDConfig(sdkSettings.deviceId!!)
            sdkSettings.executeTransaction { sdkSettings.setRTDConfig(config) }
        } catch (e: Exception) {
            SdkLogger.sdkLogger.run { if(this != null)error(context, ModulesPrefixes.CORE, tag, "Error, when downloading RTD list message == ${e.message}") }
        }
    }

    private val rtdLooper = HandlerUtils.createLooper("RTD handler")
    /**
     * Every message becomes one batch upload attempt, and the tracking flag is read from its data.
     */
    private val rtdHandler = object : Handler(rtdLooper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            sendRtdPoints(msg)
        }
    }

    private val accidentLooper = HandlerUtils.createLooper("Accident handler")
    private val accidentHandler = object : Handler(accidentLooper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // A message without the "Accident" parcelable is ignored.
            val accident = msg.data.getParcelable<Event>("Accident") ?: return
            sendAccident(accident)
        }
    }

    private val bufferLooper = HandlerUtils.createLooper("buffer handler")
    private val bufferHandler = object : Handler(bufferLooper) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            // msg.obj must be a Buffer, as put there by MSG_NEW_BUFFER.
            saveBuffer(msg.obj as Buffer)
        }
    }

    init {
        // The first command queued is closing tracks left open in the database, so later commands
        // start without an open track.
        sendEmptyMessage(MSG_CLOSE_OPENED_TRACKS)
    }

    fun closeOpenedTracks() {
        TrackDao(database).closeOpenedTracks()
    }

    /**
     * Runs on the tracks thread, not this queue. It needs a device id and an enabled SDK. It first
     * deletes failed tracks, then uploads each stopped track in turn, and a failure on one track
     * does not stop the others.
     */
    internal fun sendTracks() {
        val token: String? = sdkSettings.deviceId
        if (token.isNullOrEmpty()) {
            SdkLogger.sdkLogger.run { if (this != null) warn(context, ModulesPrefixes.CORE_API, tag, "MSG_SEND_TRACK ignored, token=$token") }
            return
        }
        val sdkEnable = sdkSettings.isSdkEnable
        if (!sdkEnable) {
            SdkLogger.sdkLogger.run { if (this != null) warn(context, ModulesPrefixes.CORE_API, tag, "MSG_SEND_TRACK ignored, sdkEnable=$sdkEnable") }
            return
        }
        SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE_API, tag, "sendTracks()") }
        try {
            val trackDao = TrackDao(database)
            val samplesDao = TrackSamplesDao(database)
            val eventsDao = TrackEventsDao(database)
            // Failed tracks are removed together with their samples and events, and are never
            // uploaded.
            val failedTracks = trackDao.selectFailedTracks()
            for (failedTrack in failedTracks) {
                deleteTrack(failedTrack)
            }
            val tracks = trackDao.selectStoppedTracks()
            // The separator is empty for the first entry, which gives "id=1, status=2, id=3,
            // status=2".
            val tracksInfo = tracks.mapIndexed { index, track ->
                    val separator = if (index == 0) "" else ", "
                    "${separator}id=${track.trackId}, status=${track.state}"
                }.joinToString("")
            SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE_API, tag, "Tracks to send [${tracksInfo}]") }
            for (track in tracks) {
                try {
                    val trackPoints = samplesDao.selectSamplesByTrackId(track.trackId.toLong())
                    // A track with 0 or 1 samples is deleted instead of sent.
                    if (trackPoints.size < 2) {
                        SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE_API, tag, "Track: ${track.trackId} was deleted because it don't have points") }
                        deleteTrack(track)
                        continue
                    }

                    // The nearest earlier track, found by start date, supplies its saved last
                    // points as context. If there is none, an empty array is sent.
                    val prevId = trackDao.findNearestLeftTrackId(track.startDate)
                    val previousLastPoints = if (prevId == null) arrayOf()
                    else {
                        LastKnownPointDao(database).selectForTrackId(prevId.toInt())
                    }

                    // create events
                    val events = mutableListOf<Event>()
                    val dbEvents = eventsDao.selectEventsForTrackId(track.trackId)

                    SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.HF, tag, "events size from DB = ${dbEvents.size}") }

                    // Events are rebuilt from the eight tables using the trackId, type and
                    // timeStart key written by closeTrack. Only the first matching row of each
                    // part is used. An error skips only that event.
                    for (dbEv in dbEvents) {
                        try {
                            val dbEvStartPoint = eventsDao.selectStartPointsForTrackId(track.trackId, dbEv.type, dbEv.timeStart)
                            val dbEvEndPoint = eventsDao.selectEndPointsForTrackId(track.trackId, dbEv.type, dbEv.timeStart)
                            val rangeDirects = eventsDao.selectRangeDirectForTrackId(track.trackId, dbEv.type, dbEv.timeStart)
                            val rangeLaterals = eventsDao.selectRangeLateralForTrackId(track.trackId, dbEv.type, dbEv.timeStart)
                            val rangeVerticals = eventsDao.selectRangeVerticalForTrackId(track.trackId, dbEv.type, dbEv.timeStart)
                            val rangeAccuracies = eventsDao.selectRangeAccuracyForTrackId(track.trackId, dbEv.type, dbEv.timeStart)
                            val rangeSpeeds = eventsDao.selectRangeSpeedForTrackId(track.trackId, dbEv.type, dbEv.timeStart)

                            val event = Event(
                                type = dbEv.type,
                                timeStart = dbEv.timeStart,
                                duration = dbEv.duration,
                                pureDuration = dbEv.pureDuration,
                                speedStart = dbEv.speedStart,
                                speedStop = dbEv.speedStop,
                                speedMedian = dbEv.speedMedian,
                                prevEventSpeed = dbEv.prevEventSpeed,
                                accelerationDirect = dbEv.accelerationDirect,
                                accelerationLateral = dbEv.accelerationLateral,
                                accelerationVertical = dbEv.accelerationVertical,
                                accelerationDirectEnd = dbEv.accelerationDirectEnd,

                                accelerationLateralEnd = dbEv.accelerationLateralEnd,
                                accelerationVerticalEnd = dbEv.accelerationVerticalEnd,

                                pointStart = dbEvStartPoint.firstOrNull()?.let {
                                    PointStart(it.latitude, it.longitude)
                                },
                                pointEnd = dbEvEndPoint.firstOrNull()?.let {
                                    PointEnd(it.latitude, it.longitude)
                                },
                                rangeDirect = rangeDirects.firstOrNull()?.let { RangeValue(it.max, it.quantile_95, it.median, it.quantile_05, it.min) },
                                rangeLateral = rangeLaterals.firstOrNull()?.let { RangeValue(it.max, it.quantile_95, it.median, it.quantile_05, it.min) },
                                rangeVertical = rangeVerticals.firstOrNull()?.let { RangeValue(it.max, it.quantile_95, it.median, it.quantile_05, it.min) },
                                rangeAccuracy = rangeAccuracies.firstOrNull()?.let { RangeValue(it.max, it.quantile_95, it.median, it.quantile_05, it.min) },
                                rangeSpeed = rangeSpeeds.firstOrNull()?.let { RangeValue(it.max, it.quantile_95, it.median, it.quantile_05, it.min) },
                                accidentTrigger = dbEv.accidentTrigger,
                                reliability = dbEv.reliability,
                                uuid = dbEv.uuid
                            )
                            events.add(event)
                        } catch (ex: Throwable) {
                            ex.printStackTrace()
                            SdkLogger.sdkLogger.run { if (this != null) error(context, ModulesPrefixes.CORE_API, tag, "creating event(${track.trackId}) error: message=${ex.message}, cause=${ex.cause}") }
                        }
                    }

                    SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.HF, tag, "events size to server = ${events.size}") }

                    // Sample timestamps are in seconds and are multiplied by 1000 for the server
                    // date format. Since at least 2 samples are present here, both dates are
                    // always set.
                    val startDate = if (trackPoints.firstOrNull() == null) {
                        "no data"
                    } else {
                        DateUtils.convertTimeToServerFormat(trackPoints.first().timestamp * 1000)
                    }
                    val endDate = if (trackPoints.lastOrNull() == null) {
                        "no data"
                    } else {
                        DateUtils.convertTimeToServerFormat(trackPoints.last().timestamp * 1000)
                    }
                    SdkLogger.sdkLogger.run {
                        if (this != null) info(
                            context,
                            ModulesPrefixes.CORE_API,
                            tag,
                            "Sending track, trackId=${track.trackId}, startReason=${track.startReason}, stopReason=${track.stopReason}, startDate=${startDate}, endDate=${endDate}, points count=${trackPoints.size}"
                        )
                    }
                    // Blank reasons are replaced by "Unknown" before the body is built.
                    val trackBuilder = TrackUtils.createTrackZipRequestBody(
                        context,
                        trackPoints,
                        previousLastPoints,
                        if (track.startReason.isBlank()) StartReasons.Unknown.value else track.startReason,
                        if (track.stopReason.isBlank()) StopReasons.Unknown.value else track.stopReason,
                        events
                    )
                    val response = restApi.sendTrack(token, trackBuilder)
                    //processing response
                    if (response != null) {
                        response.message?.let {
                            SdkLogger.sdkLogger?.warn(context, ModulesPrefixes.CORE_API, tag, "sendTracks message: $it")
                        }
                        SdkLogger.sdkLogger.run {
                            if (this != null) info(
                                context,
                                ModulesPrefixes.CORE_API,
                                tag,
                                "track sent, trackId=${track.trackId}, result=$response"
                            )
                        }
                        deleteTrack(track)
                    } else {
                        SdkLogger.sdkLogger.run { if (this != null) warn(context, ModulesPrefixes.CORE_API, tag, "result==null") }
                    }
                } catch (ex: TrackingApiException) {
                    SdkLogger.sdkLogger.run { if (this != null) error(context, ModulesPrefixes.CORE_API, tag, "sending track(${track.trackId}) error: ${ex.httpCode}, ${ex.message}, ${ex.cause}") }
                    ex.printStackTrace()
                    // Only HTTP 400 deletes the track. Other API errors keep it for a later
                    // attempt.
                    if (ex.httpCode == 400) {
                        SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE_API, tag, "Track: ${track.trackId} was deleted because it could not be sent") }
                        deleteTrack(track)
                    }
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    SdkLogger.sdkLogger.run { if (this != null) error(context, ModulesPrefixes.CORE_API, tag, "creating track(${track.trackId}) error: message=${ex.message}, cause=${ex.cause}") }
                }
            }
            // This runs after every track in the list has been tried, including when some failed.
            checkDisableAfterTrackUploading()
        } catch (ex: Throwable) {
            ex.printStackTrace()
            SdkLogger.sdkLogger.run { if (this != null) error(context, ModulesPrefixes.CORE_API, tag, "sendTracks() error: message=${ex.message}, cause=${ex.cause}") }
        }
    }

    /**
     * The track row is closed by its database id. Samples, events and the seven event-part tables
     * are deleted by trackId.
     */
    private fun deleteTrack(track: Track) {
        val trackDao = TrackDao(database)
        val samplesDao = TrackSamplesDao(database)
        val eventDao = TrackEventsDao(database)
        trackDao.closeTrackById(track.id)
        samplesDao.deleteSamples(track.trackId.toLong())
        eventDao.deleteEvents(track.trackId.toLong())
        eventDao.deleteEventsStartPoints(track.trackId.toLong())
        eventDao.deleteEventsEndPoints(track.trackId.toLong())
        eventDao.deleteRangeDirects(track.trackId.toLong())
        eventDao.deleteRangeLaterals(track.trackId.toLong())
        eventDao.deleteRangeVerticals(track.trackId.toLong())
        eventDao.deleteRangeAccuracy(track.trackId.toLong())
        eventDao.deleteRangeSpeed(track.trackId.toLong())
    }

    /**
     * Example with the flag set and tracks still unsent: the delay starts at FIRST, so calls
     * schedule 1800 and then 3600. The next call reaches UNKNOWN and disables the SDK. Once
     * nothing is unsent, the delay resets to UNKNOWN, and the SDK is disabled at once if the flag
     * is set.
     */
    private fun checkDisableAfterTrackUploading() {
        if (TrackingApi.getInstance().getUnsentTracksCount() == 0) {
            sendTracksDelay = SendTracksDelay.UNKNOWN
            if (sdkSettings.disableSdkAfterUploadFlag) {
                TrackingApi.getInstance().setEnableSdk(false)
            }
        } else {
            if (sdkSettings.disableSdkAfterUploadFlag) {
                sendTracksDelay = sendTracksDelay.getNextDelay()
                if (sendTracksDelay != SendTracksDelay.UNKNOWN) {
                    syncManager?.sendTracks(ExistingWorkPolicy.KEEP, sendTracksDelay.value)
                } else {
                    TrackingApi.getInstance().setEnableSdk(false)
                }
            } else sendTracksDelay = SendTracksDelay.UNKNOWN
        }
    }

    /**
     * Registers repeating alarms at REINIT_SDK_FREQ_IN_MILLIS for KeepSdkAliveReceiver. These run
     * while the SDK is enabled, and disabling it cancels them.
     */
    internal fun registerKeepAliveEvents() {
        AlarmManagerUtils.reinitAlarmEvents(
            context,
            ContextUtils.createPendingIntent(context, KeepSdkAliveReceiver::class.java),
            SdkSettings.REINIT_SDK_FREQ_IN_MILLIS
        )
    }

    /**
     * Cancels the alarm with a PendingIntent built the same way as in registerKeepAliveEvents, so
     * both refer to the same pending intent.
     */
    internal fun unregisterKeepAliveEvents() {
        AlarmManagerUtils.cancelEvents(
            context,
            ContextUtils.createPendingIntent(context, KeepSdkAliveReceiver::class.java)
        )
    }

    /**
     * This alarm for KeepSdkServiceAliveReceiver is used only while the foreground service cannot
     * start. startSdkService turns it off once the service starts.
     */
    private fun registerKeepServiceAliveEvents() {
        AlarmManagerUtils.reinitAlarmEvents(
            context,
            ContextUtils.createPendingIntent(context, KeepSdkServiceAliveReceiver::class.java),
            SdkSettings.RESTART_SDK_SERVICE_FREQ_IN_MILLIS
        )
    }

    private fun unregisterKeepServiceAliveEvents() {
        AlarmManagerUtils.cancelEvents(
            context,
            ContextUtils.createPendingIntent(context, KeepSdkServiceAliveReceiver::class.java)
        )
    }

    /**
     * A new SyncManagerImpl replaces any previous one. Log works are then started or stopped to
     * match the current logging setting.
     */
    private fun registerSyncManager() {
        syncManager = SyncManagerImpl(context)

        if (sdkSettings.isLoggingEnable) {
            SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.SYNC_MANAGER, tag, "registerSyncManager, logging enabled") }
            startLogging()
        } else {
            stopLogging()
        }
    }

    /**
     * All works are cancelled before the reference is dropped. Later calls through syncManager
     * then do nothing until the SDK is enabled again.
     */
    private fun unregisterSyncManager() {
        syncManager?.cancelAllWorks()
        SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.SYNC_MANAGER, tag, "unregisterSyncManager, cancelAllWorks") }
        syncManager = null
    }

    /**
     * Enables the logger, schedules periodic log uploads and asks for an immediate send, which the
     * one-hour log throttle still applies to.
     */
    fun startLogging() {
        SdkLogger.sdkLogger.run { if (this != null) enableLogger(true) }
        SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.SYNC_MANAGER, tag, "startLogging, set all log works") }
        syncManager?.sendLogsPeriodically()
        putQueueSendLogs()
    }

    /**
     * Both log work tags are cancelled before the logger is disabled. The final forced send
     * bypasses the isLoggingEnable check, but it is still dropped if logs were sent within the
     * last hour.
     */
    fun stopLogging() {
        syncManager?.cancelWorkByTag("com.pelnorix.v2.sdk.sync.workers.upload.logs.period")
        syncManager?.cancelWorkByTag("com.pelnorix.v2.sdk.sync.workers.upload.logs")
        SdkLogger.sdkLogger.run { if (this != null) warn(context, ModulesPrefixes.SYNC_MANAGER, tag, "stopLogging, cancel all log works, try to send last logs...") }
        SdkLogger.sdkLogger.run { if (this != null) enableLogger(false) }
        putQueueSendLogs(true)
    }

    /**
     * When the service can start, any earlier issue reason is cleared so the next problem is
     * broadcast again. When it cannot, the keep-alive alarm, a notification and an issue broadcast
     * take over, and the method returns false.
     */
    private fun startSdkService(): Boolean {
        return if (ContextUtils.checkPermissionsForForegroundService(context)) {
            ContextUtils.startService(context, SdkService::class.java)
            sdkServiceIssueReason = null
            // turn off service keep-alive alarm
            unregisterKeepServiceAliveEvents()
            true
        } else {
            // turn on service keep-alive alarm
            registerKeepServiceAliveEvents()
            SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE_API, tag, "startSdkService called: permissions required") }
            // show issue notification
            SdkNotificationUtils.createOrUpdateNotification(context, true)
            // broadcast the service problem reason
            sendSdkServiceIssueHeartbeats()
            false
        }
    }

    /**
     * This holds the last broadcast issue text, so the same problem is broadcast only once until
     * it changes or the service starts.
     */
    @Volatile
    private var sdkServiceIssueReason: String? = null

    /**
     * The first failed check decides the reason, in this order: GPS, location permission, activity
     * recognition, then background location. The last two are treated as granted below Android Q
     * (API 29). A broadcast is sent only when the reason text changes.
     */
    private fun sendSdkServiceIssueHeartbeats() {
        val gpsAvailable = LocationUtils.isGpsAvailable(context)
        val hasLocationPermissions = ContextUtils.isLocationPermissionsGranted(context)
        val hasActivityRecognition = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ContextUtils.checkPermissionsGranted(context, "android.permission.ACTIVITY_RECOGNITION") else true
        val hasBackgroundLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ContextUtils.checkPermissionsGranted(context, "android.permission.ACCESS_BACKGROUND_LOCATION") else true
        val reason = "SDK Service issue: " + when {
            !gpsAvailable -> "GPS disabled"
            !hasLocationPermissions -> "Location disabled"
            !hasActivityRecognition -> "Activity Recognition disabled"
            !hasBackgroundLocation -> "Background Location disabled"
            else -> "Unknown"
        }
        if (sdkServiceIssueReason != reason) {
            sdkServiceIssueReason = reason

            val intent = Intent("SDK_SERVICE_ISSUE_ACTION").apply {
                putExtra("SDK_SERVICE_ISSUE_EXTRA", reason)
            }
            context.sendBroadcast(intent)
        }
    }

    private fun stopSdkService() {
        SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE_API, tag, "stopSdkService called") }
        ContextUtils.stopService(context, SdkService::class.java)
    }

    /**
     * Without foreground-service permissions, the tracker is not touched and the issue path used
     * by startSdkService runs instead.
     */
    private fun startTracker(forceUpdate: Boolean? = null): Boolean {
        return if (ContextUtils.checkPermissionsForForegroundService(context)) {
            SdkService.updateTrackerService(context, true, forceUpdate)
            SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE_API, tag, "startTracker called") }
            true
        } else {
            SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE_API, tag, "startTracker called: permissions required") }
            // show issue notification
            SdkNotificationUtils.createOrUpdateNotification(context, true)
            // broadcast the service problem reason
            sendSdkServiceIssueHeartbeats()
            false
        }
    }

    /**
     * Same permission gate as startTracker. The stop request goes to SdkService only when
     * permitted.
     */
    private fun stopTracker(forceUpdate: Boolean? = null): Boolean {
        return if (ContextUtils.checkPermissionsForForegroundService(context)) {
            SdkService.updateTrackerService(context, false, forceUpdate)
            SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE_API, tag, "stopTracker called") }
            true
        } else {
            SdkLogger.sdkLogger.run { if (this != null) info(context, ModulesPrefixes.CORE_API, tag, "stopTracker called: permissions required") }
            // show issue notification
            SdkNotificationUtils.createOrUpdateNotification(context, true)
            // broadcast the service problem reason
            sendSdkServiceIssueHeartbeats()
            false
        }
    }

    fun putQueueRestartSdkService() {
        sendMessage(Message.obtain(this, MSG_RESTART_SDK_SERVICE))
    }

    fun putQueueEnableSdk(value: Boolean) {
        sendMessage(Message.obtain(this, MSG_ENABLE_SDK, value))
    }

    /**
     * While disableSdkAfterUploadFlag is set, only heartbeats with the DISABLE_SDK_WITH_UPLOAD
     * reason are queued, and all others are dropped here.
     */
    fun putQueueSaveNewHeartbeat(reason: String, value: HeartbeatRequest) {
        if (sdkSettings.disableSdkAfterUploadFlag && reason != HeartbeatReason.DISABLE_SDK_WITH_UPLOAD.value) return
        sendMessage(Message.obtain(this, MSG_SAVE_NEW_HEARTBEAT, value))
    }

    /**
     * The token becomes msg.obj and is used as the device id when the stored heartbeats are sent.
     */
    fun putQueueSendHeartbeats(token: String) {
        sendMessage(Message.obtain(this, MSG_SEND_HEARTBEATS, token))
    }

    fun putQueueRealTimeLocation(location: RealTimeLocationRequest) {
        sendMessage(Message.obtain(this, MSG_REAL_TIME_LOCATION, location))
    }

    /**
     * The 500 ms delay gives messages already queued, such as the last samples, time to be handled
     * before closeTrack runs.
     */
    private fun putQueuePrepareTrackToSend() {
        sendMessageDelayed(Message.obtain(this@SdkHandlerQueue, MSG_PREPARE_TRACK_TO_SEND), 500)
    }

    /**
     * Uses the same 500 ms delay before the cut track is closed and the tracker restarted.
     */
    private fun putQueuePrepareTrackToRestart() {
        sendMessageDelayed(Message.obtain(this@SdkHandlerQueue, MSG_PREPARE_TRACK_TO_RESTART), 500)
    }

    /**
     * No Bundle is attached, so MSG_SEND_TRACK treats this request as NORMAL.
     */
    fun putQueueSendTrack(id: Int) {
        sendMessage(Message.obtain(this, MSG_SEND_TRACK, id))
    }

    fun enqueueSendTracks(policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP, delay: Long = 0L) {
        // Posted, so that an enable queued just before (SdkBootUtils) has created syncManager.
        post { syncManager?.sendTracks(policy, delay) }
    }

    /**
     * A NORMAL request, which may lead to one delayed retry while tag transactions are pending.
     */
    fun putQueueSendTracks() {
        val msg = Message.obtain(this, MSG_SEND_TRACK)
        val bundle = Bundle()
        bundle.putSerializable(TrackSendMode.KEY, TrackSendMode.NORMAL)
        msg.data = bundle
        sendMessage(msg)
    }

    /**
     * A DELAYED request posted after the given delay in ms. It never schedules another retry.
     */
    fun putQueueSendTracks(delay: Long) {
        val msg = Message.obtain(this, MSG_SEND_TRACK)
        val bundle = Bundle()
        bundle.putSerializable(TrackSendMode.KEY, TrackSendMode.DELAYED)
        msg.data = bundle
        sendMessageDelayed(msg, delay)
    }

    /**
     * A send goes through at most once per hour. Example: a call at time T queues a send and
     * blocks every call until T + 3,600,000 ms, including forced ones. forceAction defaults to
     * true. Passing null attaches no Bundle, so the send depends on isLoggingEnable.
     */
    fun putQueueSendLogs(forceAction: Boolean? = true, deviceId: String? = null) {
        if (timeSendLogs <= Date().time) {
            timeSendLogs = Date().time + MIN_INTERVAL_SEND_LOGS
            val msg = Message.obtain(this, MSG_SEND_LOGS)
            if (forceAction != null) {
                val bundle = Bundle()
                bundle.putBoolean("forceAction", forceAction)
                deviceId?.let {
                    bundle.putString("deviceId", deviceId)
                }
                msg.data = bundle
            }
            sendMessage(msg)
        }
    }

    /**
     * Start requests are refused while the SDK is set to disable itself after upload, but stop
     * requests still pass. A start goes ahead if its own reason is enabled now, or if an ELM
     * device is connected and that reason is enabled.
     */
    fun putUpdateTracker(start: Boolean, forceAction: Boolean? = null, startReason: String = "NotDefined", stopReason: String = "NotDefined") {
        var startReason = startReason

        if (start && sdkSettings.disableSdkAfterUploadFlag) return

        SdkCache.trackStartReason = startReason

        if (start) {
            val time = System.currentTimeMillis()

            val checkReason = sdkSettings.isStartReasonEnabled(StartReasons.parse(startReason), time)
            val checkElmReason = sdkSettings.isElmDeviceConnected &&
                    sdkSettings.isStartReasonEnabled(StartReasons.ElmDeviceConnected, time)

            if (!checkReason && !checkElmReason) {
                SdkLogger.sdkLogger.run {
                    if (this != null) info(
                        context,
                        ModulesPrefixes.CORE,
                        tag,
                        "putUpdateTracker: $startReason reason is disabled"
                    )
                }
                return
            }

            // Example: startReason "MotionDetected" disabled, ELM connected and ElmDeviceConnected
            // enabled gives a start that is recorded as ElmDeviceConnected.
            if (!checkReason && checkElmReason) {
                startReason = StartReasons.ElmDeviceConnected.value
            }
        }

        // The cache is written again so it holds any ELM substitution made above.
        // putQueueNewTrackPoint checks samples against this cached reason.
        SdkCache.trackStartReason = startReason

        val msg = Message.obtain(this, MSG_START_TRACKER, start)
        val bundle = Bundle()
        // forceAction goes into the Bundle only when it is non-null, so MSG_START_TRACKER reads
        // null when it was not given.
        forceAction?.let {
            bundle.putBoolean("forceAction", it)
        }
        bundle.putString("startReason", startReason)
        bundle.putString("stopReason", stopReason)
        msg.data = bundle
        sendMessage(msg)
    }

    /**
     * The check runs on the caller's thread, against the cached start reason at the sample's own
     * time. tickTimestamp is in seconds and is converted to ms. Samples outside an enabled reason
     * window are dropped before reaching the queue.
     */
    fun putQueueNewTrackPoint(sample: TrackSample) {
        SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.CORE, tag, "putQueueNewTrackPoint start reason: $startReason") }
        SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.CORE, tag, "putQueueNewTrackPoint start reason cache: ${SdkCache.trackStartReason}") }

        if (!sdkSettings.isStartReasonEnabled(StartReasons.parse(SdkCache.trackStartReason), sample.tickTimestamp * 1000)) {
            SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.CORE, tag, "putQueueNewTrackPoint: $startReason reason is disabled") }
            return
        }
        sendMessage(Message.obtain(this, MSG_NEW_TRACK_POINT, sample))
    }

    /**
     * Fetches are throttled to one per MIN_INTERVAL_FETCH_START_REASONS. The timestamp moves
     * forward before the message is sent.
     */
    fun putFetchStartReasons() {
        if (timeFetchStartReasons <= Date().time) {
            timeFetchStartReasons = Date().time + MIN_INTERVAL_FETCH_START_REASONS
            sendMessage(Message.obtain(this, MSG_FETCH_START_REASONS))
        }
    }

    /**
     * The tracking flag travels in the Bundle, because it decides which batch size sendRtdPoints
     * waits for.
     */
    fun putNewRtdPoint(point: RTDPointDataDb, isTrackingEnabled: Boolean) {
        val msg = Message.obtain(this, MSG_NEW_RTD_POINT, point)
        val bundle = Bundle()
        bundle.putBoolean(IS_TRACKING_ENABLED, isTrackingEnabled)
        msg.data = bundle
        sendMessage(msg)
    }

    /**
     * Config fetches are throttled to one per hour, using the same scheme as putFetchStartReasons.
     */
    fun putFetchRTDConfig() {
        if (timeFetchRtdConfig <= Date().time) {
            timeFetchRtdConfig = Date().time + MIN_INTERVAL_FETCH_RTD_CONFIG
            sendMessage(Message.obtain(this, MSG_FETCH_RTD_CONFIG))
        }
    }

    fun putSendAccident(accident: Event) {
        sendMessage(Message.obtain(this, MSG_SEND_ACCIDENT, accident))
    }

    fun putQueueBuffer(buffer: Buffer) {
        sendMessage(Message.obtain(this, MSG_NEW_BUFFER, buffer))
    }

    /**
     * The listener starts or cancels the periodic RTD config work when the real-time location
     * setting changes. It acts through syncManager, so it does nothing while syncManager is null.
     */
    private fun registerSettingsListener() {
        sdkSettingsListener = SdkChangeReceiver(
            sdkSettings,
            onRTDConfigChanged = { enableRealTimeLocation ->
                if (enableRealTimeLocation) {
                    syncManager?.fetchRTDConfigPeriodically()
                } else {
                    syncManager?.cancelWorkByTag("GetRTDConfigWork")
                }
            }
        )
    }

    /**
     * Unregisters the listeners and drops the reference, so a later enable creates a fresh
     * listener.
     */
    private fun unregisterSettingsListener() {
        sdkSettingsListener?.unregisterListeners()
        sdkSettingsListener = null
    }

    /**
     * Runs on the RTD thread. It reads up to 100 stored points and uploads them only once there
     * are at least the configured batch size. Example: with a pack of 20 and 15 points stored, it
     * returns and waits for more points.
     */
    private fun sendRtdPoints(msg: Message) {
        val points = rtdDatabase.getPoints(100)
        if (points.isEmpty()) return
        SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.RTD_API, tag, "Is tracking enabled: ${msg.data.getBoolean(IS_TRACKING_ENABLED)}") }
        // The active batch size applies while tracking is enabled, and the passive size otherwise.
        val sendVolumePack = if (msg.data.getBoolean(IS_TRACKING_ENABLED)) {
            sdkSettings.getRTDActiveSendVolumePack()
        } else {
            sdkSettings.getRTDPassiveSendVolumePack()
        }

        SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.RTD_API, tag, "Send volume pack: $sendVolumePack") }
        if (sendVolumePack > points.size) return
        val protocolType = sdkSettings.getRTDProtocol()

        SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.RTD_API, tag, "Prepared ${points.size} point for uploading via ${protocolType}") }

        // A busy uploader leaves the points stored, so the next RTD message tries again.
        if (rtdUploader.isUploaderReady(protocolType) == true) {
            SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.RTD_API, tag, "URL of uploading: ${sdkSettings.getRTDServer()}:${sdkSettings.getRTDPort()}") }
            // The callback reports which coordinates were uploaded. Only those points are deleted
            // on success, and on failure every point stays stored for a later batch.
            rtdUploader.upload(protocolType, points.toTypedArray()) { coordinates, isSuccess, throwable ->
                if (isSuccess) {
                    SdkLogger.sdkLogger.run { if(this != null)info(context, ModulesPrefixes.RTD_API, tag, "Sending result: ${coordinates.size} items uploaded") }
                    rtdDatabase.deletePoints(*coordinates.toTypedArray())
                } else {
                    SdkLogger.sdkLogger.run { if(this != null)error(context, ModulesPrefixes.RTD_API, tag, "Sending result: ${coordinates.size} items was not uploaded with error: ${throwable?.message ?: "Unknown error"}") }
                }
            }
        } else {
            SdkLogger.sdkLogger.run { if(this != null)warn(context, ModulesPrefixes.RTD_API, tag, "Uploader is busy") }
        }

    }
}
