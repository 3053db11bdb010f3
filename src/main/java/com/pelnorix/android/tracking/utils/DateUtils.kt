package com.pelnorix.android.tracking.utils

/** The legacy name of the date helpers, convertTimeToServerFormat(time) among them. */
typealias DateUtils = com.pelnorix.v2.sdk.utils.DateUtils
