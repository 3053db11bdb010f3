/*
 * Requests fused location updates on a caller-supplied looper and forwards each delivered fix to
 * the LocationListeners given at construction. start() marks the controller running, turns the Hz
 * rates into millisecond intervals when HF recording is on, and then registers for updates. stop()
 * clears the flag and removes the updates. For each result, onLocationResult logs the whole batch
 * with an accuracy verdict per entry, but forwards only the batch's last location, and only while
 * running. The accuracy verdict is logged and never used to filter.
 */
package com.pelnorix.v2.sdk.services.main.tracking

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.pelnorix.v2.sdk.utils.LocationUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes.CORE
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes.HF
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

internal class TrackLocationRequestController
  (
  val context: Context,
  val looper: Looper,
  private val minAccuracy: Float = 500.0f,
  private vararg val locationListeners: LocationListener
) : LocationCallback() {

  private val tag = "TrackLocationRequestController"
  private val priority = LocationRequest.PRIORITY_HIGH_ACCURACY

  // Defaults to 1000 ms when HF is off. Nothing resets these values, so a start without HF keeps
  // whatever an earlier HF start set.
  private var intervalInMILLISeconds = 1000f
  private var fastestIntervalInMILLISeconds = 1000f
  private var smallestDisplacement = 0f // in meters

  // Assigned on each registration and null until the first start(), so unregistering before that
  // does nothing.
  private var locationApi: FusedLocationProviderClient? = null

  // Guards start() and stop() against repeated calls and gates forwarding in onNewLocation.
  internal var running: Boolean = false
    private set


  fun start(isHfOn: Boolean, gpsIntervalInHz: Float, gpsFastestIntervalInHz: Float) {
    if (!running) {
      SdkLogger.sdkLogger?.info(context, CORE, tag, "start controller, HF recording = $isHfOn")

      running = true

      if (isHfOn) {
        // Converts a rate to a period: 5 Hz gives 1000 * (1 / 5) = 200 ms. A rate of 0 Hz gives
        // Infinity, which toLong() later turns into Long.MAX_VALUE.
        intervalInMILLISeconds = 1000f * (1f / gpsIntervalInHz)
        fastestIntervalInMILLISeconds = 1000f * (1f / gpsFastestIntervalInHz)
        SdkLogger.sdkLogger?.info(context, HF, tag, "HF: gpsIntervalInMILLISeconds = ${intervalInMILLISeconds.toLong()}")
        SdkLogger.sdkLogger?.info(context, HF, tag, "HF: gpsFastestIntervalInMILLISeconds = ${fastestIntervalInMILLISeconds.toLong()}")
      }
      // running is already true here, so fixes delivered straight after registration are
      // forwarded.
      registerLocationListener()
    } else {
      SdkLogger.sdkLogger?.warn(context, CORE, tag, "start() ignored")
    }
  }

  fun stop() {
    if (running) {
      running = false
      unregisterLocationListener()
      SdkLogger.sdkLogger?.info(context, CORE, tag, "stop controller")
    } else {
      SdkLogger.sdkLogger?.warn(context, CORE, tag, "stop() ignored")
    }
  }


  // No permission check happens here; the fused client throws SecurityException if location
  // permission is not granted.
  @SuppressLint("MissingPermission")
  private fun registerLocationListener() {

    SdkLogger.sdkLogger?.info(
      context, CORE, tag, "Register location requests: " +
        "[priority=$priority, interval=$intervalInMILLISeconds, " +
        "fastestInterval=$fastestIntervalInMILLISeconds, smallestDisplacement=$smallestDisplacement]")

    locationApi = LocationServices.getFusedLocationProviderClient(context)
    // The float intervals are truncated to whole milliseconds, so 3 Hz (333.33 ms) becomes 333.
    val locationRequest = LocationUtils.createFusedRequestForRecorder(
      priority,
      intervalInMILLISeconds.toLong(),
      fastestIntervalInMILLISeconds.toLong(),
      smallestDisplacement)

    // Results are delivered to onLocationResult on the looper's thread.
    locationApi!!.requestLocationUpdates(locationRequest, this, looper)
  }

  override fun onLocationResult(r: LocationResult) {
    // lastLocation is the newest fix in the batch, and locations holds the full batch, which is
    // used only for logging.
    val location = r.lastLocation
    val locations = r.locations

    if (location != null) {
      SdkLogger.sdkLogger?.debug(context, CORE, tag, "onLocationResult HISTORY size: [${locations.size}]")
      onNewLocation(location, locations)
    }
  }

  internal fun onNewLocation(location: Location, locations: List<Location>) {
    // The comparison is strict: with the default threshold, an accuracy of exactly 500 m is not
    // good.
    val isGoodAcc = (location.accuracy < minAccuracy)
    val logMessage = String.format(
      " prv=%s, time=%s, lat=%.4f, lon=%.4f, speed=%.1f, hasAcc=%b, acc=%.1f, isGoodAcc=%b",
      location.provider,
      location.time,
      location.latitude,
      location.longitude,
      location.speed,
      location.hasAccuracy(),
      location.accuracy,
      isGoodAcc)

    SdkLogger.sdkLogger?.info(context, CORE, tag, "onLocationResult: [$logMessage]")

    // Logs each batch entry at debug level with its own accuracy verdict.
    locations.forEachIndexed { index, loc ->
      val message = String.format(
        " prv=%s, time=%s, lat=%.4f, lon=%.4f, speed=%.1f, hasAcc=%b, acc=%.1f, isGoodAcc=%b",
        loc.provider,
        loc.time,
        loc.latitude,
        loc.longitude,
        loc.speed,
        loc.hasAccuracy(),
        loc.accuracy,
        (loc.accuracy < minAccuracy))

      SdkLogger.sdkLogger?.debug(context, CORE, tag, "onLocationResult HISTORY index $index: [$message]")
    }

    // Checked again here because results already queued on the looper can still arrive after
    // stop() has cleared the flag.
    if (running) {
      SdkLogger.sdkLogger?.info(context, CORE, tag, "Location approved")
      newLocation(location)
    } else {
      SdkLogger.sdkLogger?.warn(context, CORE, tag, "Location ignored, controller not running")
    }
  }

  private fun unregisterLocationListener() {
    locationApi?.removeLocationUpdates(this)
  }
  
  // Every listener receives the same Location instance, in the order the listeners were passed.
  private fun newLocation(location: Location) {
    for (locationListener in locationListeners) {
      locationListener.onLocationChanged(location)
    }
  }
}
