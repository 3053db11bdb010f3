package com.pelnorix.v2.sdk.server.model.adapters

import com.pelnorix.v2.sdk.server.model.Locale

/**
 * Adapts [Locale] to a server name
 */
internal object LocaleAdapter {

    /**
     * Converts [Locale] to a server name
     */
    fun toServerName(value: Locale) = when (value) {
        // With no else branch, a new Locale value will not compile until it is mapped here.
        Locale.EN -> "en"
        Locale.RU -> "ru"
        Locale.PT -> "pt"
        Locale.ES -> "es"
    }
}
