package com.pelnorix.v2.sdk.services.main.location

import android.content.Context
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.utils.HandlerUtils
import com.pelnorix.v2.sdk.utils.LocationUtils

/**
 * The SDK's one location source. While a trip is recorded it requests 1 Hz high-accuracy fixes;
 * otherwise, once started (RTD), it only takes passive fixes; else it requests nothing.
 */
object LocationMediator {

    private const val TAG = "LocationMediator"

    private val passiveRequest = LocationUtils.createFusedRequest(LocationRequest.PRIORITY_NO_POWER, 1L, 1L, 0f)
    private val trackingRequest = LocationUtils.createFusedRequestForRecorder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000L, 1000L, 0f)

    private var locationController: LocationControllerImpl? = null
    private var isStarted = false
    private var isTracking = false

    private val controller: LocationController
        get() = checkNotNull(locationController) { "initialize() was not called" }

    /** Binds the mediator to [context]; a controller built before is stopped and dropped. */
    @Synchronized
    fun initialize(context: Context, settings: SdkSettings) {
        locationController?.let { it.stop(); HandlerUtils.quitLooper(it.looper) }
        locationController = LocationControllerImpl(context, HandlerUtils.createLooper("Location looper"), settings, passiveRequest, TAG)
        isStarted = false
        isTracking = false
    }

    @Synchronized
    fun start() {
        isStarted = true
        update()
    }

    /** A running trip keeps its requests until handleTracking(false). */
    @Synchronized
    fun stop() {
        isStarted = false
        update()
    }

    @Synchronized
    fun handleTracking(tracking: Boolean) {
        isTracking = tracking
        update()
    }

    fun addListener(listener: LocationListener) = controller.addLocationListener(listener)

    fun removeListener(listener: LocationListener) = controller.removeLocationListener(listener)

    private fun update() = when {
        isTracking -> controller.start(trackingRequest)
        isStarted -> controller.start()
        else -> controller.stop()
    }
}
