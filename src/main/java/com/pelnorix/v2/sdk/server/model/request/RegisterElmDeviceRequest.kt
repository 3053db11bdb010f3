/*
 * Holds a device's identifier, address, name, maker, model and software version, each optional and
 * defaulting to null.
 */
package com.pelnorix.v2.sdk.server.model.request

internal data class RegisterElmDeviceRequest(
    val uuid: String? = null,
    val mac: String? = null,
    val name: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val softwareVersion: String? = null
)
