package com.pelnorix.v2.sdk

import android.Manifest
import android.app.Application
import android.app.Service
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelnorix.v2.sdk.services.main.hf.HFMediator
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Plays Android's part for the SDK under Robolectric: permissions granted, location on, a test
 * WorkManager, a fresh TrackingApi (a process singleton, while each test has its own application),
 * and the services the SDK starts and stops are created, sent their intents and destroyed.
 */
class AndroidPart(private val app: Application) {

    private val running = mutableMapOf<String, ServiceController<out Service>>()

    init {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setMinimumLoggingLevel(Log.WARN).setExecutor(SynchronousExecutor()).build())
        TrackingApi::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(null, TrackingApi::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        // HFMediator is built once per process, from the first application that turns HF on.
        HFMediator::class.java.getDeclaredField("hfController").apply { isAccessible = true }.set(null, null)
    }

    /** Runs every SDK thread and the services' start and stop requests until nothing is left. */
    fun settle(advanceMs: Long = 0) = repeat(4) {
        if (it == 1 && advanceMs > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(advanceMs))
        ShadowLooper.getAllLoopers().filter { l -> l.thread.isAlive || l == Looper.getMainLooper() }.forEach { l ->
            try {
                shadowOf(l).idle()
            } catch (e: IllegalStateException) {
                // quit in the meantime
            }
        }
        runServices()
    }

    fun isRunning(service: Class<out Service>) = running.containsKey(service.name)

    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                .withIntent(intent).startCommand(0, 1)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            running.remove(intent.component!!.className)?.destroy()
        }
    }
}
