/*
 * Base for the SDK's foreground services. Subclasses log through onForegroundCalled that they
 * reached the foreground. The companion starts or stops any subclass by its class, delegating to
 * ContextUtils.
 */
package com.pelnorix.v2.sdk.services

import android.app.Service
import android.content.Context
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger

/**
 * A service started with startForegroundService; it must call startForeground itself (in onCreate)
 * and reports that through [onForegroundCalled].
 */
abstract class ForegroundService : Service() {

    fun onForegroundCalled(context: Context, serviceClass: Class<*>) {
        SdkLogger.sdkLogger.info(context, ModulesPrefixes.CORE, TAG, "${serviceClass.simpleName} is in the foreground")
    }

    companion object {
        private const val TAG = "ForegroundService"

        /**
         * The parameter only accepts ForegroundService subclasses, so no other service can be
         * started through this path. The call is passed on unchanged.
         */
        fun startService(context: Context, serviceClass: Class<out ForegroundService>) =
            ContextUtils.startService(context, serviceClass)

        fun stopService(context: Context, serviceClass: Class<out ForegroundService>) =
            ContextUtils.stopService(context, serviceClass)
    }
}
