/*
 * Plain holder for a named, coded track origin and whether it is selectable.
 */
package com.pelnorix.v2.sdk.server.model.sdk

data class TrackOriginDictionary(
        var name: String? = null,
        var code: String? = null,
        var canBeSelected: Boolean = false
)
