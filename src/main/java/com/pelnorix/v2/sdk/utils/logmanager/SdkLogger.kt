/*
 * Lazily creates a single shared FileLogger on the first read of sdkLogger, using double-checked
 * locking on a volatile field so concurrent first callers receive one instance.
 */
package com.pelnorix.v2.sdk.utils.logmanager

object SdkLogger {
    @Volatile
    private var logger: Logger? = null

    /** Kotlin callers use both forms: the property and [getSdkLogger]. */
    fun getSdkLogger(): Logger = sdkLogger

    val sdkLogger: Logger
        @JvmName("sdkLogger") get() {
            if (logger == null) {
                synchronized(Logger::class.java) {
                    if (logger == null) {
                        logger = FileLogger()
                    }
                }
            }

            return logger!!
        }
}
