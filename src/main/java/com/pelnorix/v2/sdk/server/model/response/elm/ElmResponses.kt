/*
 * Gson targets for car-service replies: ELM request frequencies, accepted adapter name masks,
 * vehicles and a vehicle's adapters. Every field has a default, so a missing key keeps its
 * default. An explicit JSON null, however, still sets null even where the type is non-null.
 */
package com.pelnorix.v2.sdk.server.model.response.elm

import com.google.gson.annotations.SerializedName

/** Backend parameter name -> request period in seconds (0 = off). */
data class FreqSettingsResponse(@SerializedName("Parameters") val parameters: Map<String, Int> = emptyMap())

/** Device-name wildcards ("*", "?") of the adapters the server accepts. */
data class ElmMasksResponse(@SerializedName("Masks") val masks: List<String> = emptyList())

/**
 * cars is null, not empty, when the reply has no Cars key.
 */
data class VehicleResponse(@SerializedName("Cars") val cars: List<Car>? = null) {
    /**
     * token defaults to an empty string when the key is absent. Every other field is nullable.
     */
    data class Car(
        @SerializedName("Company") val company: String? = null,
        @SerializedName("Name") val name: String? = null,
        @SerializedName("PlateNumber") val plateNumber: String? = null,
        @SerializedName("Vin") val vin: String? = null,
        @SerializedName("Manufacturer") val manufacturer: String? = null,
        @SerializedName("Model") val model: String? = null,
        @SerializedName("Type") val type: String? = null,
        @SerializedName("CarYear") val carYear: Int? = null,
        @SerializedName("SpecialMarks") val specialMarks: String? = null,
        @SerializedName("Nvic") val nvic: String? = null,
        @SerializedName("InitialMilage") val initialMilage: String? = null,
        @SerializedName("VehicleIdString") val vehicleIdString: String? = null,
        @SerializedName("Token") val token: String = ""
    )
}

/**
 * Each Elm carries only the adapter's Mac text.
 */
data class VehicleDevicesResponse(@SerializedName("Elms") val elms: List<Elm>? = null) {
    data class Elm(@SerializedName("Mac") val mac: String? = null)
}
