/*
 * Declares the background upload and fetch scheduling calls. By default, sendTracks replaces any
 * pending track upload and starts it with no delay.
 */
package com.pelnorix.v2.sdk.sync

import androidx.work.ExistingWorkPolicy
import androidx.work.Operation

internal interface SyncManager {
    fun sendTracks(policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE, delay: Long = 0)
    fun sendBuckets()
    fun sendLogs()
    fun sendLogsPeriodically()
    fun syncAllDataOneTime()
    fun cancelAllWorks(): Operation
    fun cancelAllPeriodicWorks()
    fun cancelWorkByTag(tag: String)
    fun fetchRTDConfigPeriodically()
    fun fetchStartReasonsPeriodically()
}
