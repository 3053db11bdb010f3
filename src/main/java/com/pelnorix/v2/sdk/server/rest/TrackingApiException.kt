package com.pelnorix.v2.sdk.server.rest

/**
 * An error the server reported inside a 2xx reply. httpCode is the code from the body, not the
 * HTTP status: transport and HTTP errors surface as IOException instead.
 */
class TrackingApiException(val httpCode: Int, message: String) : Exception(message)
