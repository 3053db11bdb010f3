package com.pelnorix.android.tracking.utils

/** The legacy name of the network helpers: hasWifiConnection(ctx) and hasMobileDataConnection(ctx). */
typealias NetworkTools = com.pelnorix.v2.sdk.utils.NetworkUtils
