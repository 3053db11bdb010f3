/*
 * Maps server statistics and track-detail models onto the SDK's public models field by field,
 * keeping a null collection null.
 */
package com.pelnorix.v2.sdk.server.model.adapters

import com.pelnorix.v2.sdk.server.model.DiagramEntry
import com.pelnorix.v2.sdk.server.model.sdk.DiagramEntity
import com.pelnorix.v2.sdk.server.model.sdk.TrackPoint
import com.pelnorix.v2.sdk.server.model.TrackPoint as ServerTrackPoint

object DiagramEntryAdapter {
    /**
     * A null array yields null, and an empty array yields an empty array.
     */
    fun toDiagramEntries(entries: Array<DiagramEntry>?): Array<DiagramEntity>? =
        entries?.map { DiagramEntity(it.label, it.value) }?.toTypedArray()
}

/** Null in gives null out; the uploaded points carry no alert, speed-limit or usage fields. */
object PointsAdapter {
    fun toPoints(points: Array<ServerTrackPoint>?): Array<TrackPoint?>? = points?.map {
        // midSpeed lands in miDSpeed. Any other constructor parameters of the SDK TrackPoint take
        // their defaults.
        TrackPoint(
            number = it.number,
            totalMeters = it.totalMeters,
            speed = it.speed,
            miDSpeed = it.midSpeed,
            pointDate = it.pointDate,
            latitude = it.latitude,
            longitude = it.longitude,
            height = it.height,
            course = it.course,
            yaw = it.yaw,
            lateral = it.lateral
        )
    }?.toTypedArray()
}
