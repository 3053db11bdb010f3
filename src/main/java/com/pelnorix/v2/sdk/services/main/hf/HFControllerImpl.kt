/*
 * Collects accelerometer and gyroscope samples together with the latest location. It logs raw and
 * rotated values through LoggingHFUtils and feeds them to TrackDataProcessor, queueing its buffer
 * whenever checkBuffers reports one ready. Detected events are pulled from TrackDataProcessor by
 * the updates getter, which broadcasts them, notifies listeners, stores them and queues the first
 * "Accident" event. Sensor and location state sits behind the fair lock, the stored events behind
 * eventsMonitor and the listener list behind listenersMonitor.
 */
package com.pelnorix.v2.sdk.services.main.hf

import android.content.Context
import android.location.Location
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.android.tracking.utils.Utils
import com.pelnorix.v2.sdk.ACTION
import com.pelnorix.v2.sdk.Actions
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.VALUE
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.track.TrackModelAdapter
import com.pelnorix.v2.sdk.services.main.tracking.trackrecorder.TrackDataProcessor
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.LoggingHFUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.Collections
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class HFControllerImpl(private val context: Context, private val settings: SdkSettings) : HFController,
                                                                                 HFDataManager {

    private val tag = HFControllerImpl::class.java.simpleName

    /**
     * Fair mode hands the lock to waiting threads in arrival order. It guards both vectors and
     * lastKnownLocation, which the sensor and location callbacks write.
     */
    private val lock = ReentrantLock(true)
    private val eventsMonitor = Object()
    private val events = mutableListOf<Event>()
    private val listenersMonitor = Object()
    /**
     * add, remove and the loop in updates all hold listenersMonitor, so the list cannot change
     * while listeners are being iterated.
     */
    private val eventUpdatesListeners = Collections.synchronizedList(mutableListOf<HFDataManager.EventsListener>())

    private lateinit var accelerometerVector: VectorEvent
    private lateinit var gyroscopeVector: VectorEvent
    private var lastKnownLocation: Location? = null

    /**
     * Reading this property has side effects and returns only the events produced since the
     * previous read, not the stored history.
     */
    override val updates: Array<Event>
        get() {
            synchronized(eventsMonitor) {
                // A null or empty result returns an empty array, with no broadcast, listener call
                // or storage.
                val newEvents = TrackDataProcessor.getEvents()?.takeUnless { it.isEmpty() } ?: return arrayOf()
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "new events count: ${newEvents.size}")
                // reduce cannot see an empty list here, because the empty case already returned
                // above.
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE, tag, "new events: ${newEvents.map { "$it\n" }.reduce { acc, s -> acc + s  }}")

                val intent = settings.trackingEventsIntent
                // The broadcast carries Actions.NEW_EVENTS under ACTION and the new events under
                // VALUE. It is skipped when settings hold no intent.
                if (intent != null && newEvents.isNotEmpty()) {
                    intent.putExtra(ACTION, Actions.NEW_EVENTS)
                    intent.putExtra(VALUE, newEvents)
                    ContextUtils.sendBroadcast(context, intent)
                }

                synchronized(listenersMonitor) {
                    for (listener in eventUpdatesListeners) {
                        listener.onNewEvents(newEvents)
                    }
                }

                this.events.addAll(newEvents)
                // Only the first "Accident" in a batch goes to the send queue; any others are
                // still stored and delivered.
                val accident = newEvents.firstOrNull { it.type == "Accident" }
                accident?.let { TrackingApi.instance.queue.putSendAccident(it) }

                return newEvents
            }
        }

    /**
     * closeEvents runs before updates is read, so whatever it makes available is included in the
     * returned list. Re-entering eventsMonitor inside updates is allowed because Java monitors are
     * reentrant.
     */
    override fun getEvents(): Array<Event> {
        synchronized(eventsMonitor) {
            TrackDataProcessor.closeEvents()
            // The value is discarded; the read is made only for its broadcast, listener and
            // storage side effects.
            updates
            return events.toTypedArray()
        }
    }

    override fun clearEvents() {
        synchronized(eventsMonitor) {
            events.clear()
        }
    }

    override fun observeEventUpdates(eventsCallback: HFDataManager.EventsListener) {
        synchronized(listenersMonitor) {
            eventUpdatesListeners.add(eventsCallback)
        }
    }

    override fun removeEventUpdatesObserver(eventsCallback: HFDataManager.EventsListener) {
        synchronized(listenersMonitor) {
            eventUpdatesListeners.remove(eventsCallback)
        }
    }

    /**
     * Stored events are cleared and a new log is opened with the app version. stop only closes the
     * log, so events stay readable after stopping.
     */
    override fun start() {
        synchronized(eventsMonitor) {
            val version = Utils.getAppVersion(context.applicationContext)
            LoggingHFUtils.startNewLog(version)
            events.clear()
            lock.withLock {
                accelerometerVector = VectorEvent()
                gyroscopeVector = VectorEvent()
            }
        }
    }

    override fun stop() {
        LoggingHFUtils.stopLog()
    }

    override fun onLocationChanged(location: Location) {
        lock.withLock {
            lastKnownLocation = location
        }
    }

    /**
     * proceedData runs under the lock, so lastKnownLocation cannot change between its check and
     * the !! reads.
     */
    override fun onSensorChanged(accelerometerVector: VectorEvent, gyroscopeVector: VectorEvent) {
        lock.withLock {
            this.accelerometerVector = accelerometerVector
            this.gyroscopeVector = gyroscopeVector
            proceedData()
        }
    }

    private fun proceedData() {
        // The sample is dropped, with nothing logged, when no location is known yet or the
        // location lacks accuracy or speed, because rotateAxis needs both values.
        if (lastKnownLocation?.let { !it.hasAccuracy() || !it.hasSpeed() } ?: true) return
        val timestamp = System.currentTimeMillis()
        // write sensors data to file raw data
        LoggingHFUtils.write(context, "timestamp=$timestamp; x=${accelerometerVector.x};   y=${accelerometerVector.y};   z=${accelerometerVector.z}" +
                ";  location=Optional(<${lastKnownLocation?.latitude},${lastKnownLocation?.longitude}> +/- ${lastKnownLocation?.accuracy}m (speed ${lastKnownLocation?.speed} mps / course ${lastKnownLocation?.bearing}))")
        // Each accepted sample writes three log lines with one shared timestamp: raw
        // accelerometer, raw gyroscope, then rotated.
        LoggingHFUtils.write(context, "timestamp=$timestamp; gyroX=${gyroscopeVector.x};   gyroY=${gyroscopeVector.y};   gyroZ=${gyroscopeVector.z}" +
                ";  location=Optional(<${lastKnownLocation?.latitude},${lastKnownLocation?.longitude}> +/- ${lastKnownLocation?.accuracy}m (speed ${lastKnownLocation?.speed} mps / course ${lastKnownLocation?.bearing}))")
        // process data
        val accelerometerVector = TrackModelAdapter.toVector(this.accelerometerVector)
        // The local accelerometerVector shadows the field; the raw value is still read as
        // this.accelerometerVector.
        val rotatedVector = TrackDataProcessor.rotateAxis(accelerometerVector, TrackModelAdapter.toVector(gyroscopeVector) , lastKnownLocation!!.latitude, lastKnownLocation!!.longitude, lastKnownLocation!!.speed, lastKnownLocation!!.accuracy, timestamp)
        // The buffer check runs after rotateAxis, so it sees this sample.
        checkBuffer()
        // write processed data to file raw data
        LoggingHFUtils.write(context, "timestamp=$timestamp; rotatedX=${rotatedVector.x};   rotatedY=${rotatedVector.y};   rotatedZ=${rotatedVector.z}" +
                ";  location=Optional(<${lastKnownLocation?.latitude},${lastKnownLocation?.longitude}> +/- ${lastKnownLocation?.accuracy}m (speed ${lastKnownLocation?.speed} mps / course ${lastKnownLocation?.bearing}))")
    }

    private fun checkBuffer() {
        // When checkBuffers returns true, the current buffer is handed to the tracking queue.
        if (TrackDataProcessor.checkBuffers()) {
            val buffer = TrackDataProcessor.getBuffer()
            TrackingApi.instance.queue.putQueueBuffer(buffer)
        }
    }
}
