package com.pelnorix.v2.sdk.utils

import android.os.Build

object AndroidApiUtils {

    /** True when the device runs [version] (an API level) or newer. */
    fun moreOrEqualsThenVersion(version: Int): Boolean = Build.VERSION.SDK_INT >= version
}
