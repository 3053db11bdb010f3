package com.pelnorix.android.tracking.utils

/** The legacy name of the app and device helpers: getDeviceName(), getAppName(ctx, def) and getAppVersion(ctx). */
internal typealias Utils = com.pelnorix.v2.sdk.utils.ContextUtils
