/*
 * Pairs a track tag with an optional source and a type that only this module can change after
 * construction.
 */
package com.pelnorix.v2.sdk.server.model.sdk

class TrackTag(var tag: String, var source: String? = null) {

    var type: String? = null
        internal set

    constructor(tag: String, type: String, source: String?) : this(tag, source) {
        this.tag = tag
        this.type = type
        this.source = source
    }

    /**
     * Plain classes get no generated toString, so this one lists all three properties.
     */
    override fun toString(): String {
        return "TrackTag(tag=$tag, type=$type, source=$source)"
    }
}
