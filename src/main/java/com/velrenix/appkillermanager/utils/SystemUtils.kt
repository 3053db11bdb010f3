package com.velrenix.appkillermanager.utils

import android.os.Build

object SystemUtils {
    /** The running device in one line, for log messages. */
    val defaultDebugInformation: String
        get() = "MANUFACTURER=${Build.MANUFACTURER}, BRAND=${Build.BRAND}, MODEL=${Build.MODEL}, SDK=${Build.VERSION.SDK_INT}"
}
