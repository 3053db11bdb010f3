/*
 * Converts server response models into SDK model objects, and converts tags back into the server
 * model. Responses that carry a list map each element in order and return a typed array; a null
 * list gives an empty array rather than an error. Single-object responses are copied field by
 * field into positional constructor calls. Nested data is passed to helpers: address parts and
 * tags go to functions in this object, track points go to PointsAdapter, and chart series go to
 * DiagramEntryAdapter. The object holds no state, so its functions can be called in any order.
 */
package com.pelnorix.v2.sdk.server.model.adapters

import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.server.model.AddressPartsServerModel
import com.pelnorix.v2.sdk.server.model.RawTagServerModel
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel
import com.pelnorix.v2.sdk.server.model.response.DashboardInfoResponse
import com.pelnorix.v2.sdk.server.model.response.DrivingDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.DrivingTimeDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTrackDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTrackOriginDictionaryResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksOffsetResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataOffsetResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataResponse
import com.pelnorix.v2.sdk.server.model.response.MileageDetailResponse
import com.pelnorix.v2.sdk.server.model.response.PhoneUsageDetailResponse
import com.pelnorix.v2.sdk.server.model.response.SpeedDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.elm.VehicleResponse
import com.pelnorix.v2.sdk.server.model.sdk.AddressParts
import com.pelnorix.v2.sdk.server.model.sdk.DashboardInfo
import com.pelnorix.v2.sdk.server.model.sdk.DrivingDetails
import com.pelnorix.v2.sdk.server.model.sdk.DrivingTimeDetails
import com.pelnorix.v2.sdk.server.model.sdk.MileageDetails
import com.pelnorix.v2.sdk.server.model.sdk.PhoneDetails
import com.pelnorix.v2.sdk.server.model.sdk.RegisteredVehicle
import com.pelnorix.v2.sdk.server.model.sdk.SpeedDetails
import com.pelnorix.v2.sdk.server.model.sdk.Track
import com.pelnorix.v2.sdk.server.model.sdk.TrackDetails
import com.pelnorix.v2.sdk.server.model.sdk.TrackOriginDictionary
import com.pelnorix.v2.sdk.server.model.sdk.TrackTag
import com.pelnorix.v2.sdk.server.model.sdk.raw_tags.Tag

/**
 * Kotlin object: there is one instance, and callers invoke its functions as
 * ResponseAdapter.toX(response).
 */
object ResponseAdapter {

    /**
     * Maps each server track to a Track, converting both address-part objects and the tag array
     * through this object's helpers. For example, three server tracks give an array of three, and
     * a null tracks list gives an empty array. The arguments are positional, so their order must
     * match Track's constructor, where endDate is passed before startDate.
     */
    fun toTracks(responseModel: GetTracksResponse): Array<Track> {
        return responseModel.tracks?.map {
            Track(it.addressStart,
                    it.addressEnd,
                    it.endDate,
                    it.startDate,
                    it.trackId,
                    it.accelerationCount,
                    it.decelerationCount,
                    it.distance,
                    it.duration,
                    it.rating,
                    it.phoneUsage,
                    it.originalCode,
                    it.hasOriginChanged,
                    it.midOverSpeedMileage,
                    it.highOverSpeedMileage,
                    it.drivingTips,
                    it.shareType,
                    it.cityStart,
                    it.cityFinish,
                    it.ratingCornering,
                    it.ratingAcceleration,
                    it.ratingBraking,
                    it.ratingSpeeding,
                    it.ratingPhoneDistraction,
                    it.ratingTimeOfDay,
                    it.rating100,
                    it.ratingCornering100,
                    it.ratingAcceleration100,
                    it.ratingBraking100,
                    it.ratingSpeeding100,
                    it.ratingPhoneDistraction100,
                    it.ratingTimeOfDay100,
                    toAddressParts(it.addressStartParts),
                    toAddressParts(it.addressFinishParts),
                    toTrackTags(it.tags)
                    )
        }?.toTypedArray() ?: arrayOf()
    }

    /**
     * Every row gets a null device id and the server's track token and update date.
     */
    fun toShortTracks(responseModel: GetTracksShortDataResponse): Array<ShortTrackForDb> {
        return responseModel.tracks?.map {
            ShortTrackForDb(null,
                    it.trackToken,
                    it.dateUpdated
            )
        }?.toTypedArray() ?: arrayOf()
    }

    /**
     * Overload for the offset-paged short response. Its mapping is identical to the overload
     * above, so both response kinds produce the same row shape only while the two bodies are kept
     * in step.
     */
    fun toShortTracks(responseModel: GetTracksShortDataOffsetResponse): Array<ShortTrackForDb> {
        return responseModel.tracks?.map {
            ShortTrackForDb(
                    null,
                    it.trackToken,
                    it.dateUpdated
            )
        }?.toTypedArray() ?: arrayOf()
    }

    /**
     * Overload for the offset-paged response. Its body repeats the other toTracks argument for
     * argument, so a change to Track's constructor must be made in both places.
     */
    fun toTracks(responseModel: GetTracksOffsetResponse): Array<Track> {
        return responseModel.tracks?.map {
            Track(it.addressStart,
                    it.addressEnd,
                    it.endDate,
                    it.startDate,
                    it.trackId,
                    it.accelerationCount,
                    it.decelerationCount,
                    it.distance,
                    it.duration,
                    it.rating,
                    it.phoneUsage,
                    it.originalCode,
                    it.hasOriginChanged,
                    it.midOverSpeedMileage,
                    it.highOverSpeedMileage,
                    it.drivingTips,
                    it.shareType,
                    it.cityStart,
                    it.cityFinish,
                    it.ratingCornering,
                    it.ratingAcceleration,
                    it.ratingBraking,
                    it.ratingSpeeding,
                    it.ratingPhoneDistraction,
                    it.ratingTimeOfDay,
                    it.rating100,
                    it.ratingCornering100,
                    it.ratingAcceleration100,
                    it.ratingBraking100,
                    it.ratingSpeeding100,
                    it.ratingPhoneDistraction100,
                    it.ratingTimeOfDay100,
                    toAddressParts(it.addressStartParts),
                    toAddressParts(it.addressFinishParts),
                    toTrackTags(it.tags)
            )
        }?.toTypedArray() ?: arrayOf()
    }

    /**
     * Builds one TrackDetails from the response's single track, and has no empty fallback: the !!
     * throws NullPointerException when the response has no track. Points are converted by
     * PointsAdapter and passed between highOverSpeedMileage and drivingTips. The tag array from
     * toTrackTags is spread into a new Array<TrackTag?>, because Kotlin arrays are invariant. None
     * of its elements is null, since toTrackTags drops incomplete tags.
     */
    fun toTrackDetails(trackDetailsResponse: GetTrackDetailsResponse): TrackDetails {
        return trackDetailsResponse.track!!.let { track->
            TrackDetails(
                    track.addressStart,
                    track.addressEnd,
                    track.endDate,
                    track.startDate,
                    track.trackId,
                    track.accelerationCount,
                    track.decelerationCount,
                    track.distance,
                    track.duration,
                    track.rating,
                    track.phoneUsage,
                    track.originalCode,
                    track.hasOriginChanged,
                    track.midOverSpeedMileage,
                    track.highOverSpeedMileage,
                    PointsAdapter.toPoints(track.points),
                    track.drivingTips,
                    track.shareType,
                    track.cityStart,
                    track.cityFinish,
                    track.ratingCornering,
                    track.ratingAcceleration,
                    track.ratingBraking,
                    track.ratingSpeeding,
                    track.ratingPhoneDistraction,
                    track.ratingTimeOfDay,
                    track.rating100,
                    track.ratingCornering100,
                    track.ratingAcceleration100,
                    track.ratingBraking100,
                    track.ratingSpeeding100,
                    track.ratingPhoneDistraction100,
                    track.ratingTimeOfDay100,
                    toAddressParts(track.addressStartParts),
                    toAddressParts(track.addressFinishParts),
                    arrayOf<TrackTag?>(*toTrackTags(track.tags))
            )
        }
    }

    /**
     * Copies seven fields positionally with no conversion, so every value, including any null the
     * types allow, passes through unchanged.
     */
    fun toDashboardInfo(response: DashboardInfoResponse): DashboardInfo{
        return DashboardInfo(response.rating, response.discount, response.drivingLevel, response.speedLevel, response.mileageLevel, response.phoneLevel, response.timeOfDayScore)
    }

    /**
     * Copies the braking and acceleration figures as they are and converts the two diagram lists.
     * The braking diagram comes before the acceleration diagram, matching the order of the count
     * fields.
     */
    fun toDrivingDetails(response: DrivingDetailsResponse): DrivingDetails{
        return DrivingDetails(
                response.drivingRating,
                response.heavyBrakingFrequencyFor100Km,
                response.activeAccelerationFrequencyFor100Km,
                response.heavyBrakingCountForPeriod,
                response.activeAccelerationCountForPeriod,
                DiagramEntryAdapter.toDiagramEntries(response.heavyBrakingDiagrams),
                DiagramEntryAdapter.toDiagramEntries(response.activeAccelerationDiagram)
        )
    }

    /**
     * The scalar fields are passed rush hours then night hours, but the diagrams are passed night,
     * rush, then day. Check any edit against DrivingTimeDetails' parameter order.
     */
    fun toDrivingTimeDetails(response: DrivingTimeDetailsResponse) =
            DrivingTimeDetails(response.rushHours, response.nightHours, response.ratingTimeOfDay, response.totalDriveTimeHours, response.dailyAverageDrivingTimeMin, DiagramEntryAdapter.toDiagramEntries(response.nightHoursDiagram), DiagramEntryAdapter.toDiagramEntries(response.rushHoursDiagram), DiagramEntryAdapter.toDiagramEntries(response.dayHoursDiagram))


    /**
     * Passes the two per-100-km over-limit rates, then maximum and average speed. The diagrams
     * follow in the same order as the rates: over the limit first, then over by more than 20 km.
     */
    fun toSpeedDetails(response: SpeedDetailsResponse): SpeedDetails{
        return SpeedDetails(
                response.speedRating,
                response.drivingOverSpeedLimitFor100Km,
                response.drivingOverSpeedLimitMore20KmFor100Km,
                response.maximumSpeed,
                response.averageSpeed,
                DiagramEntryAdapter.toDiagramEntries(response.drivingOverSpeedLimitDiagram),
                DiagramEntryAdapter.toDiagramEntries(response.drivingOverSpeedLimitMore20KmDiagram)
        )
    }

    /**
     * Copies five mileage values unchanged and converts the single mileage diagram list last.
     */
    fun toMileageDetails(response: MileageDetailResponse): MileageDetails{
        return MileageDetails(
                response.mileageRating,
                response.averageMileageForWeek,
                response.averageMileageForMonth,
                response.mileageSummary,
                response.expectedYearMileage,
                DiagramEntryAdapter.toDiagramEntries(response.mileageDiagram)
        )
    }

    /**
     * Passes the rating and two phone-use values, then the plain phone-use diagram before the one
     * recorded over the speed limit.
     */
    fun toPhoneDetails(response: PhoneUsageDetailResponse): PhoneDetails{
        return PhoneDetails(
                response.rating,
                response.phoneUse,
                response.phoneUseOver20km,
                DiagramEntryAdapter.toDiagramEntries(response.usingPhoneWhileDrivingDiagram),
                DiagramEntryAdapter.toDiagramEntries(response.usingPhoneWhileDrivingOverSpeedLimitDiagram)

        )
    }

    /**
     * Maps each origin to its name, code and canBeSelected flag, keeping list order; a null
     * origins list gives an empty array.
     */
    fun toTrackOriginDictionary(response: GetTrackOriginDictionaryResponse): Array<TrackOriginDictionary>{
        return response.origins?.map {
            TrackOriginDictionary(it.name, it.code, it.canBeSelected)
        }?.toTypedArray() ?: arrayOf()
    }

    /**
     * Returns null for null input rather than an empty AddressParts, so Track and TrackDetails can
     * receive null address parts. The nine fields are copied positionally, and `distinct` keeps
     * its name as it stands.
     */
    fun toAddressParts(item: AddressPartsServerModel?): AddressParts? = item?.let {  AddressParts(it.countryCode, it.country, it.county, it.postalCode, it.state, it.city, it.distinct, it.street, it.house)}

    /**
     * Keeps only entries whose tag and type are both non-null; source may be null and is passed
     * through. Example: [(tag "x", type "t"), (tag null, type "t")] gives one TrackTag. Order is
     * kept, and null input gives an empty array.
     */
    fun toTrackTags(tags: Array<TrackTagServerModel>?): Array<TrackTag> {
        return tags?.mapNotNull { tag ->
            if (tag.tag != null && tag.type != null) TrackTag(tag.tag, tag.type, tag.source) else null
        }?.toTypedArray() ?: arrayOf()
    }

    /**
     * Uses the same filter as toTrackTags, requiring both tag and type. Tag is then built from tag
     * and source only, so type is checked but not carried over.
     */
    fun toRawTags(tags: Array<RawTagServerModel>?): Array<Tag> {
        return tags?.mapNotNull { tag ->
            if (tag.tag != null && tag.type != null) Tag(tag.tag, tag.source) else null
        }?.toTypedArray() ?: arrayOf()
    }

    /**
     * Converts tags back for sending to the server. It does not filter, because both the array and
     * its elements are non-null, so the output always has the same size as the input.
     */
    fun toTrackServerTags(tags: Array<TrackTag>): Array<TrackTagServerModel> {
        return tags.map {
            TrackTagServerModel(it.tag, it.type, it.source)
        }.toTypedArray()
    }

    /**
     * Maps each car in list order to a RegisteredVehicle with thirteen positional fields; a null
     * cars list gives an empty array. `initialMilage` is spelled as in the response model.
     */
    fun toRegisteredVehicles(response: VehicleResponse): Array<RegisteredVehicle> {
        return response.cars?.map {
            RegisteredVehicle(it.company, it.name, it.plateNumber, it.vin, it.manufacturer, it.model, it.type, it.carYear, it.specialMarks, it.nvic, it.initialMilage, it.vehicleIdString, it.token)
        }?.toTypedArray() ?: arrayOf()
    }

}
