/*
 * Sends a batch of real-time points to the configured server in one synchronous REST call, then
 * reports the whole batch to the callback as sent, or as failed along with the exception. The
 * readyToSend flag makes an upload that arrives while another is running return false.
 */
package com.pelnorix.v2.sdk.services.main.realtime.basic

import com.pelnorix.v2.sdk.model.databaseRTD.adapters.convertToRaxelFormat
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.realtime.protocol.Uploader
import com.pelnorix.v2.sdk.server.rest.RestApi

internal class BasicUploader(
        private val restApi: RestApi,
        private val sdkSettings: SdkSettings
) : Uploader<RTDPointDataDb> {

    @Volatile
    private var readyToSend = true

    override val isReadyToSend: Boolean
        get() = readyToSend

    @Synchronized override fun upload(items: Array<RTDPointDataDb>,
                                      callback: (List<RTDPointDataDb>, Boolean, Throwable?) -> Unit): Boolean {
        // Returning false means the batch was not accepted and the callback is not called.
        if (!readyToSend) return false
        readyToSend = false

        val server = sdkSettings.rtdServer
        val protocolizedPoints = items.map { it.convertToRaxelFormat() }
        try {
            restApi.sendRTDPoints(protocolizedPoints, server)
            callback(items.toList(), true, null)
        } catch (ex: Exception) {
            callback(items.toList(), false, ex)
        }
        readyToSend = true
        return true
    }
}
