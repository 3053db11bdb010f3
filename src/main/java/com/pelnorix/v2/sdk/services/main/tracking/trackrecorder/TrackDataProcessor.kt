/*
 * Passes each track computation straight to Rules and returns its result unchanged. It covers
 * model processing, sample building, axis rotation, event and quantile reads, and buffer handling.
 * The object has no fields, so any state kept between calls lives behind Rules.
 */
package com.pelnorix.v2.sdk.services.main.tracking.trackrecorder

import com.pelnorix.android.tracking.base.interactors.Rules
import com.pelnorix.android.tracking.data.db.models.InputModel
import com.pelnorix.android.tracking.data.db.models.OutputModel
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.data.sensors.models.RangeValue
import com.pelnorix.android.tracking.data.sensors.models.Vector
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.android.tracking.data.sensors.models.buffers.Buffer
import com.pelnorix.android.tracking.data.sensors.models.buffers.HFAccidentRaw
import com.pelnorix.v2.sdk.model.database.models.TrackSample

object TrackDataProcessor {

    fun proceed(inputModel: InputModel, withSensors: Boolean): OutputModel = Rules.work(inputModel, withSensors)

    /**
     * quantile defaults to null; TrackRecorderController passes one only when isHfOn is set.
     */
    fun createSample(
        outputModels: List<OutputModel>,
        fullSensors: Boolean,
        aV: VectorEvent,
        gV: VectorEvent,
        quantile: Array<RangeValue>? = null
    ): TrackSample =
        Rules.doSample(outputModels, fullSensors, aV, gV, quantile)

    fun rotateAxis(
        aV: Vector,
        gV: Vector,
        lat: Double,
        lon: Double,
        speed: Float,
        accuracy: Float,
        timestamp: Long
    ): Vector = Rules.rotateAxisJNI(aV, gV, lat, lon, speed, accuracy, timestamp)

    fun setAccidentDetectionEnabled(isAdOn: Boolean) = Rules.setAccidentDetectionEnabled(isAdOn)

    fun getEvents(): Array<Event>? = Rules.getEventsJNI()

    fun clearEvents() = Rules.clearEvents()

    fun clearTrackState() = Rules.clear()

    fun getQuantile(): Array<RangeValue> = Rules.getQuantile()

    fun closeEvents() = Rules.closeEvents()

    fun checkBuffers(): Boolean = Rules.checkBuffers()

    fun clearBuffers() = Rules.clearBuffers()

    /**
     * Reads both buffer lists, dropping empty entries, and then the id and time, all before
     * Rules.clearBuffers runs, so the returned Buffer keeps data that the clear then discards.
     */
    fun getBuffer(): Buffer {
        val beforeList = Rules.getBeforeBuffer().filterNot { it.isEmpty() }
        val afterList = Rules.getAfterBuffer().filterNot { it.isEmpty() }
        val bufferId = Rules.getBufferId()
        val bufferTime = Rules.getBufferTime()
        Rules.clearBuffers()
        val raw = HFAccidentRaw(bufferId!!, afterList, beforeList, bufferTime)
        return Buffer(raw)
    }

}
