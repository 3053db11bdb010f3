/*
 * Immutable holder for mileage figures, plus optional points for a mileage diagram.
 */
package com.pelnorix.v2.sdk.server.model.sdk

/**
 * The generated equals compares mileageDiagram by array reference, not by contents, and null means
 * no diagram.
 */
data class MileageDetails(val mileageRating: Int,
                          val averageMileageForWeek: Float,
                          val averageMileageForMonth: Float,
                          val mileageSummary: Float,
                          val expectedYearMileage: Float,
                          val mileageDiagram: Array<DiagramEntity>?)
