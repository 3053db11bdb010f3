/*
 * Plain result types for statistics, without JSON annotations. Diagrams are arrays of labelled
 * values and may be null.
 */
package com.pelnorix.v2.sdk.server.model.sdk

/** One bar of a statistics diagram: its label (a day) and value. */
data class DiagramEntity(val label: String?, val value: Double)

data class DashboardInfo(
    val rating: Int,
    val discount: Int,
    val drivingLevel: Int,
    val speedLevel: Int,
    val mileageLevel: Int,
    val phoneLevel: Int,
    val timeOfDayScore: Int
)

/**
 * Because its fields are arrays, data-class equals compares the diagrams by reference rather than
 * content.
 */
data class DrivingDetails(
    val drivingRating: Int,
    val heavyBrakingFrequencyFor100Km: Float,
    val activeAccelerationFrequencyFor100Km: Float,
    val heavyBrakingCountForPeriod: Int,
    val activeAccelerationCountForPeriod: Int,
    val heavyBrakingDiagram: Array<DiagramEntity>?,
    val activeAccelerationDiagram: Array<DiagramEntity>?
)

/**
 * The same array caveat applies here: equal diagram contents still compare unequal.
 */
data class DrivingTimeDetails(
    val rushHours: Double,
    val nightHours: Double,
    val ratingTimeOfDay: Double,
    val totalDriveTimeHours: Double,
    val dailyAverageDrivingTimeMin: Double,
    val nightHoursDiagram: Array<DiagramEntity>?,
    val rushHoursDiagram: Array<DiagramEntity>?,
    val dayHoursDiagram: Array<DiagramEntity>?
)
