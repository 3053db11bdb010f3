/*
 * Maps integer codes to sync kinds. from scans the values in order and returns null for an unknown
 * code; for example, from(4) gives null.
 */
package com.pelnorix.v2.sdk.sync

enum class SyncType(val type: Int) {
    ALL(1),
    SEND_TRACKS(2),
    SEND_LOGS(3);

    companion object {
        fun from(value: Int): SyncType? {
            var type: SyncType? = null
            for (action in values()) {
                if (action.type == value) {
                    type = action
                    break
                }
            }
            return type
        }
    }
}
