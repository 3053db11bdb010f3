/*
 * Foreground service that assembles the tracking pipeline when it is created and tears it down
 * when it is destroyed. onCreate checks permissions, shows the notification, loads settings and
 * creates a dedicated looper. It then builds the track recorder, the speed-limit controller and an
 * accelerometer/gyroscope controller fed into the recorder. Finally it registers the recorder and
 * the speed-limit controller as listeners with LocationMediator. The creation order matters,
 * because later steps dereference earlier controllers with !!. onDestroy detaches location first
 * and then stops each controller. Speed violations leave the service as local broadcast intents.
 */
package com.pelnorix.v2.sdk.services.main.tracking

import android.content.Intent
import android.hardware.Sensor
import android.location.Location
import android.os.IBinder
import android.os.Looper
import com.pelnorix.android.tracking.utils.Utils
import com.pelnorix.v2.sdk.SdkHandlerQueue
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.prefs.change_receivers.SpeedViolationsReceiver
import com.pelnorix.v2.sdk.services.ForegroundService
import com.pelnorix.v2.sdk.services.main.location.LocationMediator
import com.pelnorix.v2.sdk.services.main.sensors.SensorController
import com.pelnorix.v2.sdk.services.main.sensors.SensorControllerFactory
import com.pelnorix.v2.sdk.services.main.tracking.speedlimit.SpeedLimitController
import com.pelnorix.v2.sdk.services.main.tracking.trackrecorder.TrackRecorderController
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.DateUtils
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.SdkNotificationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes.CORE
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

internal class TrackService : ForegroundService() {

  private val tag = "TrackService"

  /**
   * Non-null only between a successful onCreate and onDestroy.
   */
  internal var settings: SdkSettings? = null
  internal var trackRecorderController: TrackRecorderController? = null

  internal var speedLimitController: SpeedLimitController? = null
  internal var sensorsController: SensorController? = null

  /**
   * Stays uninitialized when onCreate stops early on missing permissions, which is why onDestroy
   * checks isInitialized.
   */
  lateinit var looper: Looper

  private var logFileName: String = ""

  override fun onCreate() {
    super.onCreate()

    // Returning here leaves every controller null, so each teardown step in onDestroy must be
    // null-tolerant.
    if (!ContextUtils.checkPermissionsForForegroundService(this)) {
      stopSelf()
      return
    }

    SdkLogger.sdkLogger?.info(this, CORE, tag, "service created")

    initForegroundNotification()

    settings = SdkSettings(this)
    val queue = TrackingApi.instance.queue

    // This single looper is shared by the speed-limit controller and the sensor controller.
    looper = HandlerUtils.createLooper("track processing looper")

    // init recard controller
    initTrackRecorder(settings!!, queue)

    // speed limit controller
    val speedLimit = settings!!.speedLimit
    val speedLimitTimeout = settings!!.speedLimitTimeoutMs
    // Created before subscribeToLocationUpdates, which dereferences the controller with !!.
    initSpeedLimitController(looper, speedLimit, speedLimitTimeout)

    // Must follow initTrackRecorder, because the sensors are started with the recorder.
    initSensorsRequests(looper)
    // Runs last because it needs both controllers to exist.
    subscribeToLocationUpdates()
  }

  override fun onBind(intent: Intent?): IBinder? = null //unbound

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    SdkLogger.sdkLogger?.info(this, CORE, tag, "onStartCommand")
    if (!ContextUtils.checkPermissionsForForegroundService(this)) {
      // Without permissions the system is told not to recreate the service after it is killed.
      return START_NOT_STICKY
    }
    onForegroundCalled(applicationContext, TrackService::class.java)
    return super.onStartCommand(intent, flags, startId)
  }

  private fun initSensorsRequests(looper: Looper) {
    sensorsController = SensorControllerFactory.createSensorController(
      this,
      1000L,
      looper,
      Sensor.TYPE_ACCELEROMETER,
      Sensor.TYPE_GYROSCOPE)
    // Passes the recorder to the sensor controller's start(); throws if the recorder was not
    // created.
    sensorsController!!.start(trackRecorderController!!)
  }

  override fun onDestroy() {
    super.onDestroy()

    // Unsubscribing first means no further fixes reach controllers that are being stopped below.
    unsubscribeFromLocationUpdates()

    removeSensorsController()
    removeTrackRecordingController()
    removeSpeedLimitController()

    if (this::looper.isInitialized) HandlerUtils.quitLooper(looper)

    settings = null
    SdkLogger.sdkLogger?.info(this, CORE, tag, "service destroyed")
    // Passing true also removes the notification.
    stopForeground(true)
  }

  private fun initForegroundNotification() {
    SdkLogger.sdkLogger?.info(this, CORE, tag, "createOrUpdateNotification")
    val notification = SdkNotificationUtils.createOrUpdateNotification(this)
    // The notification is built either way, but the service is promoted to the foreground only
    // when permissions are present.
    if (ContextUtils.checkPermissionsForForegroundService(this)) {
      startForeground(SdkNotificationUtils.SDK_FOREGROUND_SERVICE_ID, notification)
    }
  }

  private fun initTrackRecorder(settings: SdkSettings, queue: SdkHandlerQueue) {

    val deviceId = settings.deviceId
    val date = System.currentTimeMillis()
    val formattedDate = DateUtils.format(date, DateUtils.logsDateFormat)
    // Spaces anywhere in the assembled name become underscores, so a device name of "My Phone"
    // yields "My_Phone_...".
    val logFileName =
      (Utils.getDeviceName() +
        "_" + Utils.getAppVersion(applicationContext) + "_start_" + formattedDate +
        "_GpsHz_" + settings.gpsIntervalInHz +
        "_GyroHz_" + settings.gyroRateInHz +
        "_AccHz_" + settings.accelerometerRateInHz)
        .replace(" ", "_")
    // Stored on the service, although the recorder also receives it directly.
    this.logFileName = logFileName

    trackRecorderController = TrackRecorderController(
      context = this,
      token = deviceId,
      queue = queue,
      settings = settings,
      logFileName = logFileName,
      isHfOn = settings.isHfFeatureEnabled,
      trackStartTime = System.currentTimeMillis())
    trackRecorderController?.registerSdkSettingListener()
  }

  private fun subscribeToLocationUpdates() {
    SdkLogger.sdkLogger?.info(this, CORE, tag, "called initLocationRequestsController()")

    // Tracking is switched on before the listeners are attached.
    LocationMediator.handleTracking(true)
    LocationMediator.addListener(trackRecorderController!!)
    LocationMediator.addListener(speedLimitController!!)
  }

  private fun initSpeedLimitController(looper: Looper, speedLimit: Float, speedTimeoutMs: Long) {
    val controller = SpeedLimitController()
    controller.startChecking(
      context = this,
      looper = looper,
      speedLimitKmH = speedLimit,
      settings = settings!!,
      timeout = speedTimeoutMs,
      nightHoursSpeedLimit = speedLimit + 20f,
      observer = { date: Long, location: Location ->
        val intent = Intent(SpeedViolationsReceiver.ACTION_SPEED_VIOLATION).apply {
          // The broadcast always carries the configured base limit, even when the night limit
          // applied.
          putExtra(SpeedViolationsReceiver.EXTRAS_SPEED_LIMIT, speedLimit)
          putExtra(SpeedViolationsReceiver.EXTRAS_DATE, date)
          putExtra(SpeedViolationsReceiver.EXTRAS_LAT, location.latitude)
          putExtra(SpeedViolationsReceiver.EXTRAS_LON, location.longitude)
          // Converts m/s to km/h: 25 m/s * 3.6 = 90 km/h.
          putExtra(SpeedViolationsReceiver.EXTRAS_SPD, (location.speed * 3.6).toFloat())
        }
        ContextUtils.sendLocalBroadcast(this, intent)
      })
    // The field is set only after startChecking returns.
    speedLimitController = controller
  }

  private fun unsubscribeFromLocationUpdates() {
    trackRecorderController?.let {
      LocationMediator.removeListener(it)
    }
    speedLimitController?.let {
      LocationMediator.removeListener(it)
    }
    // Runs after both listeners are removed, and runs even if neither was ever added.
    LocationMediator.handleTracking(false)
  }

  private fun removeSensorsController() {
    sensorsController?.stop()
    sensorsController = null
  }

  private fun removeTrackRecordingController() {
    // The safe call lets teardown work when onCreate returned early.
    trackRecorderController?.onStop()
    trackRecorderController = null
  }

  private fun removeSpeedLimitController() {
    speedLimitController?.stopChecking()
    speedLimitController = null
  }

}
