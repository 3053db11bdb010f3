/*
 * Wraps the SDK's Retrofit endpoints for heartbeats, track upload and queries, tags, statistics,
 * ELM adapters, real-time points and accidents behind one class that turns each response into a
 * return value, a null or false, or an exception. Most methods log the call, build a Call from the
 * ApiProvider created from the context, and run it synchronously through one of five private
 * helpers. Each helper unwraps a different body shape: an ApiResponse whose BaseResult carries a
 * code, a CommonApiResponse carrying a status, or a bare body. The two enqueue-based methods use
 * EnqueueCallback, which hands the parsed body to a block only for a 2xx response with a body.
 * sdkSettings is read only when executeBase meets result code 426, to broadcast SDK_DEPRECATED.
 */
package com.pelnorix.v2.sdk.server.rest

import android.content.Context
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.v2.sdk.ACTION
import com.pelnorix.v2.sdk.Actions
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.realtime.configuration.RTDConfiguration
import com.pelnorix.v2.sdk.model.realtime.model.RTDPointData
import com.pelnorix.v2.sdk.server.model.TrackTagServerModel
import com.pelnorix.v2.sdk.server.model.request.AllIncomingTagsDeactivationRequest
import com.pelnorix.v2.sdk.server.model.request.HeartbeatRequest
import com.pelnorix.v2.sdk.server.model.request.IncomingTagActivationRequest
import com.pelnorix.v2.sdk.server.model.request.IncomingTagDeactivationRequest
import com.pelnorix.v2.sdk.server.model.request.LinkElmDeviceRequest
import com.pelnorix.v2.sdk.server.model.request.RealTimeLocationRequest
import com.pelnorix.v2.sdk.server.model.request.RegisterElmDeviceRequest
import com.pelnorix.v2.sdk.server.model.request.ShareTripRequest
import com.pelnorix.v2.sdk.server.model.request.TrackTokensRequest
import com.pelnorix.v2.sdk.server.model.request.TracksTagsRequest
import com.pelnorix.v2.sdk.server.model.request.UpdateTrackOriginRequest
import com.pelnorix.v2.sdk.server.model.response.AddTracksTagsResponse
import com.pelnorix.v2.sdk.server.model.response.ApiResponse
import com.pelnorix.v2.sdk.server.model.response.BaseResult
import com.pelnorix.v2.sdk.server.model.response.CommonApiResponse
import com.pelnorix.v2.sdk.server.model.response.CommonResponse
import com.pelnorix.v2.sdk.server.model.response.DashboardInfoResponse
import com.pelnorix.v2.sdk.server.model.response.DrivingDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.DrivingTimeDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetRawTagsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTrackDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTrackOriginDictionaryResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataOffsetResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksTagsResponse
import com.pelnorix.v2.sdk.server.model.response.HeartbeatResponse
import com.pelnorix.v2.sdk.server.model.response.MileageDetailResponse
import com.pelnorix.v2.sdk.server.model.response.PhoneUsageDetailResponse
import com.pelnorix.v2.sdk.server.model.response.RemoveTracksTagsResponse
import com.pelnorix.v2.sdk.server.model.response.SpeedDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.TagsRemoveResponse
import com.pelnorix.v2.sdk.server.model.response.elm.ElmMasksResponse
import com.pelnorix.v2.sdk.server.model.response.elm.FreqSettingsResponse
import com.pelnorix.v2.sdk.server.model.response.elm.VehicleDevicesResponse
import com.pelnorix.v2.sdk.server.model.response.elm.VehicleResponse
import com.pelnorix.v2.sdk.server.model.start_reasons.ScheduleResponse
import com.pelnorix.v2.sdk.server.rest.api.ApiProvider
import com.pelnorix.v2.sdk.server.rest.api.RTDBody
import com.pelnorix.v2.sdk.utils.ContextUtils
import com.pelnorix.v2.sdk.utils.DateUtils
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.io.File
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every method except sendHeartbeatsAsync and sendRealTimeLocation blocks on Call.execute, so
 * callers should run them off the Android main thread. context serves the logger, the ApiProvider
 * and broadcasts.
 */
internal class RestApi(val context: Context, val sdkSettings: SdkSettings) {

    companion object {
        /**
         * Log tag used by every method here and by EnqueueCallback; methods that take a parameter
         * named tag must write RestApi.tag to reach this one.
         */
        val tag: String = RestApi::class.java.simpleName
    }

    /**
     * Built once per RestApi; every endpoint group used below comes from this single provider, so
     * its setup applies to all calls.
     */
    private val apiProvider = ApiProvider(context)


    fun sendHeartbeatsAsync(token: String, heartbeat: HeartbeatRequest, resultBlock: (HeartbeatResponse) -> Unit) {
        // The try only catches exceptions thrown while building or enqueueing the call. Network
        // failures arrive later in EnqueueCallback.onFailure, which only logs, so resultBlock is
        // never called on failure, on a non-2xx status or on an empty body.
        try {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called sendHeartbeatsAsync($token)")
            apiProvider.heartbeatsApi.callHeartbeat(token, heartbeat).enqueue(EnqueueCallback<HeartbeatResponse>(context) {
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "sendHeartbeatsAsync sent successfully, $it")
                resultBlock(it)
            })
        }catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun sendHeartbeats(token: String, heartbeat: HeartbeatRequest): HeartbeatResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "apiProvider.incomingApi sendHeartbeats($token)")
        // Same endpoint as sendHeartbeatsAsync but blocking; executeApiV2 checks only the HTTP
        // status and that a body exists, so the returned HeartbeatResponse's own code is left for
        // the caller to inspect.
        return executeApiV2(apiProvider.heartbeatsApi.callHeartbeat(token, heartbeat))
    }

    fun sendRealTimeLocation(token: String, location: RealTimeLocationRequest) {
        try {
            SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called sendRealTimeLocation($token, $location)")
            // The caller gets no result and no error signal; string() reads the whole body just to
            // log it, and failures only reach the log through onFailure.
            apiProvider.realTimeApi.sendLocation(token, location).enqueue(EnqueueCallback<ResponseBody>(context) {
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "sendRealTimeLocation sent successfully, ${it.string()}")
            })
        }catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    fun sendTrack(token: String, body: RequestBody): BaseResult {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called sendTrack($token)")
        // Success requires a body with no error object and a result code in 200..299; anything
        // else throws, as described at executeBase.
        return executeBase(apiProvider.incomingApi.uploadCompressedTrack(token, body))
    }

    fun getTracksByIds(token: String, localeName: String, trackTokens: List<String>): GetTracksResponse? {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getTracksByIds($token, $localeName, $trackTokens})")
        // Unlike the executeBase methods, this and the next two queries report failure by
        // returning null: a non-2xx status logs an error, a missing body logs info. Only network
        // errors from execute escape, as IOException. A present body whose result field is null
        // also yields null.
        val response = apiProvider.stageApi.getTracksByIds(token, localeName, TrackTokensRequest(trackTokens)).execute()
        if (response.isSuccessful) {
            val result = response.body()
            if (result != null) {
                return result.result
            } else {
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "getTracksByIds response == null")
            }
        } else {
            SdkLogger.sdkLogger?.error(context, ModulesPrefixes.CORE_API, tag, "getTracksByIds IOException http code==${response.code()}")
        }
        return null
    }

    fun getTracksShortData(token: String, localeName: String): GetTracksShortDataResponse? {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getTracksShortData($token, $localeName)")
        // Same null-on-failure pattern as getTracksByIds, with no paging or date filter.
        val response = apiProvider.stageApi.getTracksShortData(token, localeName).execute()
        if (response.isSuccessful) {
            val result = response.body()
            if (result != null) {
                return result.result
            } else {
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "getTracksShortData response == null")
            }
        } else {
            SdkLogger.sdkLogger?.error(context, ModulesPrefixes.CORE_API, tag, "getTracksShortData IOException http code==${response.code()}")
        }
        return null
    }

    fun getTracksShortDataOffset(token: String, localeName: String, startDate: String? = null, endDate: String? = null, page: Int, count: Int): GetTracksShortDataOffsetResponse? {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getTracksShortDataOffset($token, $localeName, $startDate, $endDate, $page, $count)")
        // Dates, page and count are forwarded as given; the null-on-failure handling matches
        // getTracksByIds.
        val response = apiProvider.stageApi.getTracksShortDataOffset(token, localeName, startDate, endDate, page, count).execute()
        if (response.isSuccessful) {
            val result = response.body()
            if (result != null) {
                return result.result
            } else {
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "getTracksShortDataOffset response == null")
            }
        } else {
            SdkLogger.sdkLogger?.error(context, ModulesPrefixes.CORE_API, tag, "getTracksShortDataOffset IOException http code==${response.code()}")
        }
        return null
    }

    fun getTracksOffsetText(token: String, localeName: String, startDate: String? = null, endDate: String? = null, offset: Int, count: Int): ResponseBody {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getTracksOffset($token, $localeName, $startDate, $endDate, $offset, $count})")
        // Uses the text variant of the stage API, so the body is returned unparsed and no envelope
        // or result code is checked; only a non-2xx HTTP status throws IOException.
        val response = apiProvider.stageTextApi.getTracksOffset(token, localeName, startDate, endDate, offset, count).execute()
        if (!response.isSuccessful) {
            throw IOException("http code==${response.code()}")
        }
        // The caller owns the returned ResponseBody and must read and close it, as OkHttp requires
        // for every body it hands out.
        return response.body() ?: throw IllegalStateException("response is empty")
    }

    fun getTrackDetails(token: String, trackId: String, localeName: String): GetTrackDetailsResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getTrackDetails($token, $localeName})")
        // executeBase already guarantees a result code in 200..299.
        val response = executeBase(apiProvider.stageApi.getTrackById(token, localeName, trackId))
        // A 2xx result without a track object is still raised as TrackingApiException with code
        // 500, so callers handle one exception type for both server errors and an empty track.
        if (response.track == null) {
            throw TrackingApiException(500, "\"Track\" object is empty")
        }
        return response
    }

    fun getTrackDetailsText(token: String, trackId: String, localeName: String): ResponseBody {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getTrackDetails($token, $localeName})")
        // Raw text counterpart of getTrackDetails: no envelope check and no check for an empty
        // track; the caller must close the returned body.
        val response = apiProvider.stageTextApi.getTrackById(token,  localeName, trackId).execute()
        if (!response.isSuccessful) {
            throw IOException("http code==${response.code()}")
        }
        return response.body() ?: throw IllegalStateException("response is empty")
    }

    fun getTrackOriginDictionary(token: String, locale: String): GetTrackOriginDictionaryResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getTrackOriginDictionary($token, $locale})")
        // Goes through executeBase, so the dictionary comes back only with a 2xx result code and
        // otherwise throws.
        return executeBase(apiProvider.stageApi.getTrackOriginDict(token, locale))
    }

    fun setTripOrigin(token: String, request: UpdateTrackOriginRequest): Boolean {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called setTripOrigin($token, ${request.trackToken}, ${request.trackOriginCode})")
        // Only the HTTP status and the presence of a body decide the Boolean; the body's content
        // is never read, and a network failure still throws IOException out of execute.
        val response = apiProvider.stageApi.changeTrackOrigin(token, request).execute()
        if (response.isSuccessful) {
            return if (response.body() != null) {
                true
            } else {
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "setTripOrigin response == null")
                false
            }
        } else {
            SdkLogger.sdkLogger?.error(context, ModulesPrefixes.CORE_API, tag, "setTripOrigin IOException http code==${response.code()}")
        }
        return false
    }

    /**
     * isShared true sends "Shared". The result follows the same rules as setTripOrigin: true only
     * for a 2xx status with a non-null body.
     */
    fun shareTrack(deviceToken: String, trackToken: String, isShared: Boolean): Boolean {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called shareTrack($deviceToken, $trackToken, $isShared)")
        // isShared false sends "NotShared".
        val request = ShareTripRequest(trackToken, if(isShared) "Shared" else "NotShared")
        // The device token goes as its own argument, while the track token travels inside the
        // request body.
        val response = apiProvider.stageApi.shareTrip(deviceToken, request).execute()
        if (response.isSuccessful) {
            return if (response.body() != null) {
                true
            } else {
                SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "shareTrack response == null")
                false
            }
        } else {
            SdkLogger.sdkLogger?.error(context, ModulesPrefixes.CORE_API, tag, "shareTrack IOException http code==${response.code()}")
        }
        return false
    }

    fun getSharedTrackDetails(token: String, trackId: String): GetTrackDetailsResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getSharedTrackDetails($token, $trackId})")
        // Same empty-track rule as getTrackDetails: a 2xx result without a track throws
        // TrackingApiException(500).
        val response = executeBase(apiProvider.stageApi.getSharedTrackDetails(token, trackId))
        if (response.track == null) {
            throw TrackingApiException(500, "\"Track\" object is empty")
        }
        return response
    }

    fun getTrackTags(token: String, trackId: String): GetTracksTagsResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getTrackTags($token)")
        // The three track-tag calls use the stage API and executeBase; add and remove wrap the
        // array in the same TracksTagsRequest and differ only in endpoint.
        return executeBase(apiProvider.stageApi.getTrackTags(token, trackId))
    }
    fun addTrackTags(token: String, trackId: String, tags: Array<TrackTagServerModel>): AddTracksTagsResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called addTrackTags($token)")
        return executeBase(apiProvider.stageApi.addTrackTags(token, trackId, TracksTagsRequest(tags)))
    }

    fun removeTrackTags(token: String, trackId: String, tags: Array<TrackTagServerModel>): RemoveTracksTagsResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called removeTrackTags($token)")
        return executeBase(apiProvider.stageApi.removeTrackTags(token, trackId, TracksTagsRequest(tags)))
    }



    fun addTag(token: String, tag: String, type: String, source: String?, activationTime: Long): BaseResult {
        // The parameter named tag hides the companion's tag, hence RestApi.tag for the logger here
        // and in removeTag.
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, RestApi.tag, "Called addTag($token)")
        // activationTime, a Long, is turned into the server's date string by DateUtils before it
        // goes into the request.
        val time: String = DateUtils.convertTimeToServerFormat(activationTime)
        // Arguments are positional: the activation request takes source first and time last, while
        // the deactivation request below takes time first, so a reorder in either constructor must
        // be mirrored here.
        val request = IncomingTagActivationRequest(source, tag, type, time)
        return executeBase(apiProvider.incomingApi.addTag(token, request))
    }

    fun removeTag(token: String, tag: String, type: String, deactivationTime: Long): BaseResult {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, RestApi.tag, "Called removeTag($token)")
        val time: String = DateUtils.convertTimeToServerFormat(deactivationTime)
        val request = IncomingTagDeactivationRequest(time, tag, type)
        return executeBase(apiProvider.incomingApi.removeTag(token, request))
    }

    fun removeAllTags(token: String, deactivationTime: Long): TagsRemoveResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called removeAllTags($token)")
        // One deactivation time covers every tag; the server's reply is returned as a
        // TagsRemoveResponse after the executeBase checks.
        val request = AllIncomingTagsDeactivationRequest(DateUtils.convertTimeToServerFormat(deactivationTime))
        return executeBase(apiProvider.incomingApi.removeAllTags(token, request))
    }

    fun getTags(token: String, timestamp: Long): GetRawTagsResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getTags($token)")
        // timestamp is passed as the raw Long, unlike addTag and removeTag, which convert their
        // times with DateUtils.
        return executeBase(apiProvider.incomingApi.getTags(token, timestamp))
    }


    fun getDashboardInfo(token: String, trackTag: String? = null): DashboardInfoResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.STATISTICS_API, tag, "Called getDashboardInfo($token)")
        // The statistics calls log under STATISTICS_API and forward trackTag as given, null by
        // default; each returns the executeBase result or throws.
        return executeBase(apiProvider.statisticApi.getDashboardInfoDetails(token, trackTag))
    }

    fun getDrivingDetails(token: String, period: String, trackTag: String? = null): DrivingDetailsResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.STATISTICS_API, tag, "Called getDrivingDetails($token, $period)")
        // period is forwarded verbatim; no value is checked or mapped here, so an unknown period
        // surfaces as the server's error.
        return executeBase(apiProvider.statisticApi.getDrivingDetails(token, period, trackTag))
    }

    fun getDrivingTimeDetails(token: String, period: String, trackTag: String? = null): DrivingTimeDetailsResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.STATISTICS_API, tag, "Called getDrivingTimeDetails($token, $period)")
        return executeBase(apiProvider.statisticApi.getDrivingTimeDetails(token, period, trackTag))
    }

    fun getSpeedDetails(token: String, period: String, trackTag: String? = null): SpeedDetailsResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.STATISTICS_API, tag, "Called getSpeedDetails($token, $period)")
        return executeBase(apiProvider.statisticApi.getSpeedDetails(token, period, trackTag))
    }

    fun getMileageDetails(token: String, period: String, trackTag: String? = null): MileageDetailResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.STATISTICS_API, tag, "Called getMileageDetails($token, $period)")
        return executeBase(apiProvider.statisticApi.getMileageDetails(token, period, trackTag))
    }

    fun getPhoneUsageDetails(token: String, period: String, trackTag: String? = null): PhoneUsageDetailResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.STATISTICS_API, tag, "Called getPhoneUsageDetails($token, $period)")
        return executeBase(apiProvider.statisticApi.getPhoneUsageDetails(token, period, trackTag))
    }

    fun getElmRequestsFrequencySettings(token: String): FreqSettingsResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.ELM, tag, "Called getElmRequestsFrequencySettings($token)")
        // ELM endpoints answer in the CommonApiResponse envelope, so they go through execute,
        // which checks the body's status instead of a BaseResult code.
        return execute(apiProvider.carServiceApi.getElmRequestsFrequencySettings(token))
    }

    fun requestElmMasks(token: String): ElmMasksResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.ELM, tag, "Called requestElmMasks($token)")
        return execute(apiProvider.carServiceApi.requestElmMasks(token))
    }

    fun getVehicles(token: String): VehicleResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.ELM, tag, "Called getVehicles($token)")
        return execute(apiProvider.carServiceApi.getVehicles(token))
    }

    fun getVehicleDevices(devtoken: String, cartoken: String): VehicleDevicesResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.ELM, tag, "Called getVehicleDevices($devtoken)")
        // Only devtoken is logged; cartoken is passed straight to the call.
        return execute(apiProvider.carServiceApi.getVehicleDevices(devtoken, cartoken))
    }

    fun registerElmDevice(token: String,
                       serial:String? = null,
                       mac: String? = null,
                       name: String? = null,
                       manufacturer: String? = null,
                       model: String? = null,
                       softwareVersion: String? = null): Int {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.ELM, tag, "Called registerElmDevice($token)")
        // execute returns the body's result, the registered adapter's id; a result that is not an
        // Int throws ClassCastException.
        return execute(apiProvider.carServiceApi.registerElmDevice(token, RegisterElmDeviceRequest(serial, mac, name, manufacturer, model, softwareVersion)))
    }

    fun linkElmDevice(deviceToken: String, elmId: Int, vehicleToken: String): CommonResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.ELM, tag, "Called linkElmDevice($deviceToken)")
        // executeForCommonResp returns the whole CommonResponse without checking any status inside
        // it, so success here only means a 2xx HTTP status with a body.
        return executeForCommonResp(apiProvider.carServiceApi.linkElmDevice(deviceToken, LinkElmDeviceRequest(elmId, vehicleToken)))
    }

    fun sendRTDPoints(points: List<RTDPointData>, url: String): Any {
        // The target url is chosen per call, and unlike the other methods nothing is logged; the
        // result comes back as Any after execute's status and empty-result checks.
        return execute(apiProvider.rtdApi.sendRTDPoints(url, RTDBody(points)))
    }

    fun getRTDConfig(deviceToken: String): RTDConfiguration {
        // Unlogged; an RTDConfiguration is returned only when the envelope status is 2xx and its
        // result is present.
        return execute(apiProvider.userServiceApi.getRTDConfiguration(deviceToken))
    }

    fun getSchedule(deviceToken: String): ScheduleResponse {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called getSchedule($deviceToken)")
        return execute(apiProvider.userServiceApi.getSchedule(deviceToken))
    }

    fun sendAccident(deviceToken: String, accident: Event) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called sendAccident($deviceToken, $accident)")
        // The result is discarded; success means no exception was thrown, and unlike execute a
        // null result is accepted.
        executeCommonResponse(apiProvider.accidentApi.sendAccident(deviceToken, accident))
    }

    fun sendBuffer(deviceToken: String, body: File) {
        SdkLogger.sdkLogger?.info(context, ModulesPrefixes.CORE_API, tag, "Called sendBuffer($deviceToken)")

        // The whole file is loaded into memory before sending; readBytes throws if the file is
        // missing or unreadable, before any request is made.
        val bytes: ByteArray = body.readBytes()
        // Offset 0 and byteCount bytes.size send the whole array, typed as
        // application/octet-stream.
        val requestBody: RequestBody = bytes.toRequestBody("application/octet-stream".toMediaTypeOrNull(), 0, bytes.size)
        executeCommonResponse(apiProvider.accidentApi.sendBuffer(deviceToken, requestBody))
    }


    /***********
     *  HELPERS

     *************/

    private fun <R, T: CommonApiResponse<out R>> execute(call: Call<T>): R {
        // Unwraps a CommonApiResponse. Order matters: HTTP status first (IOException), then a
        // missing body or missing result (IllegalStateException), then the body's status
        // (TrackingApiException).
        val response = call.execute()
        if (response.isSuccessful) {
            val result =
                response.body() ?: throw IllegalStateException("response is empty")
            // Checked before the status, so a body with status 404 and a null result throws
            // IllegalStateException rather than TrackingApiException.
            if (result.result == null) {
                throw IllegalStateException("Bad response, result is empty")
            } else if (result.status !in 200..299) {
                // Example: status 403 with a null title throws TrackingApiException(403, "").
                throw TrackingApiException(result.status, result.title?: "")
            } else {
                return result.result!!
            }
        } else {
            throw IOException("http code==${response.code()}")
        }
    }

    /**
     * Like execute, but a null result is a valid outcome returned as null; only a non-2xx HTTP
     * status, a missing body or a body status outside 200..299 throw.
     */
    private fun <R, T: CommonApiResponse<out R>> executeCommonResponse(call: Call<T>): R? {
        val response = call.execute()
        if (response.isSuccessful) {
            val result =response.body() ?: throw IllegalStateException("response is empty")
            if (result.status !in 200..299) throw TrackingApiException(result.status, result.title?: "")
            return result.result
        } else {
            throw IOException("http code==${response.code()}")
        }
    }
    /**
     * For endpoints with no envelope: only a 2xx HTTP status and a non-null body are required, and
     * the body is returned as is.
     */
    private fun <R: Any> executeForCommonResp(call: Call<R>): R {
        val response = call.execute()
        if (response.isSuccessful) {
            return response.body() ?: throw IllegalStateException("response is empty")
        } else {
            throw IOException("http code==${response.code()}")
        }
    }
    /**
     * Unwraps an ApiResponse in three steps: a non-null error object wins, then a missing result,
     * then the BaseResult code outside 200..299; only when all pass is the result returned.
     */
    private fun <R: BaseResult, T: ApiResponse<R>> executeBase(call: Call<T>): R {
        val response = call.execute()
        if (response.isSuccessful) {
            val result =response.body() ?: throw IllegalStateException("response is empty")
            val error = result.error
            if (error != null) {
                SdkLogger.sdkLogger?.error(context, ModulesPrefixes.CORE_API, tag, "error: $error")
                // error.message.toString() turns a null message into the text "null" in the
                // exception.
                throw TrackingApiException(error.code, error.message.toString())
            } else if (result.result == null) {
                throw IllegalStateException("Bad response, result is empty")
            } else if (result.result!!.code !in 200..299) {
                // Only code 426 triggers the SDK_DEPRECATED broadcast, which is sent before the
                // exception is thrown; other non-2xx codes just throw.
                if (result.result!!.code == 426)
                    // With no trackingEventsIntent set, the broadcast is skipped but the exception
                    // is still thrown below.
                    sdkSettings.trackingEventsIntent?.apply {
                        putExtra(ACTION, Actions.SDK_DEPRECATED)
                        ContextUtils.sendBroadcast(context, this)
                    }
                // Example: code 426 with message "m" broadcasts, then throws
                // TrackingApiException(426, "m"); code 500 with a null message throws
                // TrackingApiException(500, "").
                throw TrackingApiException(result.result!!.code, result.result!!.message?: "")
            } else {
                return result.result!!
            }
        } else {
            throw IOException("http code==${response.code()}")
        }
    }

    /**
     * For endpoints whose body is a BaseResult directly, not wrapped in ApiResponse; the
     * BaseResult's code is not checked here.
     */
    private fun <R: BaseResult> executeApiV2(call: Call<R>): R {
        val response = call.execute()
        if (response.isSuccessful) {
            return response.body() ?: throw IllegalStateException("response is empty")
        } else {
            throw IOException("http code==${response.code()}")
        }
    }

    /**
     * A nested class, so it reaches the outer companion's tag without an instance. The block gets
     * the parsed body only for a 2xx response with a non-null body; a non-2xx status or an empty
     * body is dropped silently, with neither a log nor a call.
     */
    open class EnqueueCallback<T>(val context: Context, val block: (T)->Unit): Callback<T> {

        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                response.body()?.apply {
                    block(this)
                }
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Only transport failures reach here; the HTTP method of the request, the message and
            // the cause are logged, and the caller's block is not called.
            SdkLogger.sdkLogger?.error(context, ModulesPrefixes.CORE_API, tag, "Failed to send: ${call.request().method}, message:${t.message}, cause: ${t.cause}")
        }

    }
}
