package com.pelnorix.v2.sdk.services.main.location

import android.location.Location

/**
 * A fix as the SDK hands it on: [speed] may be replaced by the approved speed, while [rawSpeed]
 * keeps the provider's speed.
 */
class LocationModel(location: Location) : Location(location) {
    var rawSpeed: Float = location.speed
}
