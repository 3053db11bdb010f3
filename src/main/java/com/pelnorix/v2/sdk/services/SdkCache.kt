package com.pelnorix.v2.sdk.services

import com.pelnorix.v2.sdk.SdkHandlerQueue

/** Process-wide state of the running SDK service; cleared when the service is destroyed. */
object SdkCache {

    enum class MovingState {
        STATE_UNDEFINED, STATE_FIND_PARKING_LOCATION, STATE_CHECK_MOVING, STATE_CHECK_IDLE
    }

    /** The start reason of the current or next trip; SdkHandlerQueue gates track points on it. */
    @Volatile
    var trackStartReason: String = SdkHandlerQueue.StartReasons.Unknown.value

    @Volatile
    var movingState: MovingState = MovingState.STATE_UNDEFINED

    fun clearCache() {
        trackStartReason = SdkHandlerQueue.StartReasons.Unknown.value
        movingState = MovingState.STATE_UNDEFINED
    }
}
