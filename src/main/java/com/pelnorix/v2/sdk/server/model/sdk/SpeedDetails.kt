package com.pelnorix.v2.sdk.server.model.sdk

/**
 * @property drivingOverSpeedLimitMore20KmFor100Km - Speeding over 20 km/h
 */
data class SpeedDetails(
    var speedRating: Int = 0,
    var drivingOverSpeedLimitFor100Km: Float = 0f,
    var drivingOverSpeedLimitMore20KmFor100Km: Float = 0f,
    var maximumSpeed: Int = 0,
    var averageSpeed: Int = 0,
    var drivingOverSpeedLimitDiagram: Array<DiagramEntity>? = null,
    var drivingOverSpeedLimitMore20KmDiagram: Array<DiagramEntity>? = null
)
