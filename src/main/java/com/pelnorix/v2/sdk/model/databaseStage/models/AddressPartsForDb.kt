package com.pelnorix.v2.sdk.model.databaseStage.models

/**
 * The parts of a track's start or finish address in the stage cache, keyed by trackId (the track
 * token) and deviceId. distinct is stored in the column dis_tinct.
 */
abstract class AddressPartsForDb {
    var deviceId: String? = null
    var trackId: String? = null
    var countryCode: String? = null
    var country: String? = null
    var county: String? = null
    var postalCode: String? = null
    var state: String? = null
    var city: String? = null
    var distinct: String? = null
    var street: String? = null
    var house: String? = null
}

/** A row of StageTrackAddressStartPartsTable. */
class AddressStartPartsForDb : AddressPartsForDb()

/** A row of StageTrackAddressFinishPartsTable. */
class AddressFinishPartsForDb : AddressPartsForDb()
