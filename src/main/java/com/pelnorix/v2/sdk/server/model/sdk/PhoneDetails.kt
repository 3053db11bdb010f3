/*
 * Immutable holder for phone-use counts and two optional diagram arrays.
 */
package com.pelnorix.v2.sdk.server.model.sdk

/**
 * The generated equality compares both diagram arrays by reference.
 */
data class PhoneDetails(val rating:Int,val phoneUse: Int, val phoneUseOver20km: Int,

                   val usingPhoneWhileDrivingDiagram: Array<DiagramEntity>?,

                   val usingPhoneWhileDrivingOverSpeedLimitDiagram: Array<DiagramEntity>?)
