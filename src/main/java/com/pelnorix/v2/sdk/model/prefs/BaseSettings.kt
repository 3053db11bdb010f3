package com.pelnorix.v2.sdk.model.prefs

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One preferences store. Each set() is applied at once, unless it runs inside executeTransaction:
 * then every write of the block, nested transactions included, goes into one editor that is
 * applied when the outermost block ends. Values read inside a block are the ones stored before it.
 */
open class BaseSettings(context: Context, name: String) {

    val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    private val lock = ReentrantLock()
    private var editor: SharedPreferences.Editor? = null

    fun executeTransaction(block: () -> Unit) = lock.withLock {
        val outermost = editor == null
        if (outermost) editor = preferences.edit()
        try {
            block()
        } finally {
            if (outermost) {
                editor?.apply()
                editor = null
            }
        }
    }

    /** A null value is stored as NULL_STRING. */
    protected fun set(key: String, value: String?) = edit { putString(key, value ?: NULL_STRING) }

    protected fun set(key: String, value: Int) = edit { putInt(key, value) }

    protected fun set(key: String, value: Boolean) = edit { putBoolean(key, value) }

    protected fun set(key: String, value: Float) = edit { putFloat(key, value) }

    protected fun set(key: String, value: Long) = edit { putLong(key, value) }

    private fun edit(put: SharedPreferences.Editor.() -> Unit) = lock.withLock {
        val batch = editor
        if (batch != null) batch.put() else preferences.edit().apply(put).apply()
    }

    companion object {
        const val NULL_STRING = ""
        const val INT_NULL_VALUE = -1
        const val FLOAT_NULL_VALUE = -1f
        const val LONG_NULL_VALUE = -1L
    }
}
