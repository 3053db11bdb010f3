package com.pelnorix.v2.sdk.services.main.realtime

import android.content.Context
import com.pelnorix.v2.sdk.model.realtime.enums.RTDProtocol
import com.pelnorix.v2.sdk.model.realtime.protocol.Uploader
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.util.concurrent.ConcurrentHashMap

class RTDUploader<T> private constructor(private val context: Context, vararg pairs: Pair<RTDProtocol, Uploader<T>>) {

    private val uploaders = ConcurrentHashMap<RTDProtocol, Uploader<T>>()
    private val tag = RTDUploader::class.java.simpleName

    init {
        pairs.forEach {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.RTD, tag, "Added protocol to RTD Uploader: ${it.first}")
            uploaders[it.first] = it.second
        }
    }

    @Synchronized
    fun isUploaderReady(protocol: RTDProtocol): Boolean? {
        // Null means no uploader is registered for the protocol, which is not the same as false
        // (registered but not ready).
        if(uploaders[protocol] == null) return null
        return uploaders[protocol]!!.isReadyToSend
    }

    @Synchronized
    fun upload(protocol: RTDProtocol, items: Array<T>, callback: (List<T>, Boolean, Throwable?) -> Unit) {
        // A missing uploader and a busy one get the same reply: every item comes back with false
        // and an error, so the caller keeps them.
        if(uploaders[protocol] != null && uploaders[protocol]!!.isReadyToSend){
            // The uploader gets a copy, so later writes to the caller's array do not reach it.
            uploaders[protocol]!!.upload(items.copyOf(), callback)
        } else {
            callback(items.toList(), false, Throwable("Uploader is busy"))
        }
    }

    class Builder<T>(private val context: Context) {

        private val map = mutableMapOf<RTDProtocol, Uploader<T>>()

        fun addUploader(protocol: RTDProtocol, uploader: Uploader<T>): Builder<T> {
            // Adding the same protocol twice keeps only the last uploader.
            map[protocol] = uploader
            return this
        }

        fun build(): RTDUploader<T> {
            return RTDUploader<T>(context, *map.map { Pair(it.key, it.value) }.toTypedArray())
        }
    }

}
