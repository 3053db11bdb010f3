package com.pelnorix.v2.sdk.model.prefs

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * One preferences store. Each set() is applied at once, unless it runs inside executeTransaction:
 * then every write of the block, nested transactions included, goes into one editor that is
 * applied when the outermost block ends. Inside a block its own thread reads the block's writes;
 * every other reader sees the values stored before it.
 */
open class BaseSettings(context: Context, name: String) {

    private val stored: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    private val lock = ReentrantLock()
    private var editor: SharedPreferences.Editor? = null
    private val pending = mutableMapOf<String, Any>()

    @Suppress("UNCHECKED_CAST")
    val preferences: SharedPreferences = object : SharedPreferences by stored {
        private fun <T> read(key: String, storedValue: T): T =
            if (lock.isHeldByCurrentThread && key in pending) pending[key] as T else storedValue

        override fun getAll(): Map<String, *> = if (lock.isHeldByCurrentThread) stored.all + pending else stored.all
        override fun getString(key: String, defValue: String?) = read(key, stored.getString(key, defValue))
        override fun getInt(key: String, defValue: Int) = read(key, stored.getInt(key, defValue))
        override fun getBoolean(key: String, defValue: Boolean) = read(key, stored.getBoolean(key, defValue))
        override fun getFloat(key: String, defValue: Float) = read(key, stored.getFloat(key, defValue))
        override fun getLong(key: String, defValue: Long) = read(key, stored.getLong(key, defValue))
        override fun contains(key: String) = (lock.isHeldByCurrentThread && key in pending) || stored.contains(key)
    }

    fun executeTransaction(block: () -> Unit) = lock.withLock {
        val outermost = editor == null
        if (outermost) editor = stored.edit()
        try {
            block()
        } finally {
            if (outermost) {
                editor?.apply()
                editor = null
                pending.clear()
            }
        }
    }

    /** A null value is stored as NULL_STRING. */
    protected fun set(key: String, value: String?) = edit(key, value ?: NULL_STRING)

    protected fun set(key: String, value: Int) = edit(key, value)

    protected fun set(key: String, value: Boolean) = edit(key, value)

    protected fun set(key: String, value: Float) = edit(key, value)

    protected fun set(key: String, value: Long) = edit(key, value)

    private fun edit(key: String, value: Any) = lock.withLock {
        val batch = editor ?: stored.edit()
        when (value) {
            is String -> batch.putString(key, value)
            is Int -> batch.putInt(key, value)
            is Boolean -> batch.putBoolean(key, value)
            is Float -> batch.putFloat(key, value)
            is Long -> batch.putLong(key, value)
        }
        if (editor == null) batch.apply() else pending[key] = value
    }

    companion object {
        const val NULL_STRING = ""
        const val INT_NULL_VALUE = -1
        const val FLOAT_NULL_VALUE = -1f
        const val LONG_NULL_VALUE = -1L
    }
}
