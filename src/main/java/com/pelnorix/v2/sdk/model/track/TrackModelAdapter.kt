package com.pelnorix.v2.sdk.model.track

import android.location.Location
import com.pelnorix.android.tracking.data.db.models.InputModel
import com.pelnorix.android.tracking.data.sensors.models.Vector
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.server.model.TrackLastKnownPoint
import com.pelnorix.v2.sdk.server.model.TrackPoint
import com.pelnorix.v2.sdk.utils.DateUtils

/**
 * Turns fixes and sensor vectors into the engine's input, and stored rows into the server's
 * track models.
 */
object TrackModelAdapter {

    /** Speed and course stay null when the fix has none; Rules then derives them from positions. */
    fun toInputModel(location: Location, aV: VectorEvent, gV: VectorEvent): InputModel = InputModel(
        time = location.time,
        latitude = location.latitude,
        longitude = location.longitude,
        altitude = location.altitude,
        accuracy = location.accuracy.toDouble(),
        speed = if (location.hasSpeed()) location.speed.toDouble() else null,
        course = if (location.hasBearing()) location.bearing.toDouble() else null,
        accX = aV.x, accY = aV.y, accZ = aV.z,
        gyroX = gV.x, gyroY = gV.y, gyroZ = gV.z
    )

    fun toVector(vector: VectorEvent): Vector = Vector(vector.x, vector.y, vector.z)

    /** VehicleIndicators and Quantile stay null: they are stored as raw JSON text (see toTrackPoint). */
    fun toServerPointsModel(samples: Array<TrackSample>): Array<TrackPoint> =
        Array(samples.size) { toTrackPoint(samples[it], it) }

    fun toServerLastKnownLocation(points: Array<LastKnownPoint>): Array<TrackLastKnownPoint> =
        Array(points.size) {
            with(points[it]) { TrackLastKnownPoint(latitude, longitude, accuracy, pointDate, pointOrigin) }
        }

    /**
     * number is the point's place in the uploaded track; sample timestamps are in seconds.
     * VehicleIndicators and Quantile stay null, since TrackUtils appends the stored JSON itself.
     */
    fun toTrackPoint(sample: TrackSample, number: Int): TrackPoint = with(sample) {
        TrackPoint(
            number = number,
            totalMeters = totalMeters,
            speed = speedKmh,
            latitude = latitude,
            longitude = longitude,
            accuracy = accuracy,
            pointDate = DateUtils.convertTimeToServerFormat(timestamp * 1000),
            height = height.toDouble(),
            course = course,
            yaw = yaw,
            lateral = lateral,
            establishedIndexA = isEstablishedIndexA,
            establishedIndexB = isEstablishedIndexB,
            screenEnabled = isScreenOn,
            deviceBlocked = isDeviceBlocked,
            tickTimestamp = tickTimestamp,
            midSpeed = midSpeed,
            acceleration = acceleration,
            deceleration = deceleration,
            accelerationX = accelerationX,
            accelerationY = accelerationY,
            accelerationZ = accelerationZ,
            gyroscopeX = gyroscopeX,
            gyroscopeY = gyroscopeY,
            gyroscopeZ = gyroscopeZ,
            accelerationXOriginal = accelerationXOrigin,
            accelerationYOriginal = accelerationYOrigin,
            accelerationZOriginal = accelerationZOrigin,
            gyroscopeXOriginal = gyroscopeXOrigin,
            gyroscopeYOriginal = gyroscopeYOrigin,
            gyroscopeZOriginal = gyroscopeZOrigin,
            vehicleIndicators = null,
            quantile = null
        )
    }
}
