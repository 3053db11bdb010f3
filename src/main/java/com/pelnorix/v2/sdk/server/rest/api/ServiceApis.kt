/*
 * Declares the Retrofit endpoints the SDK calls, one interface per backend service, and
 * ApiProvider binds each interface to its base URL. Every call except sending RTD points
 * authenticates with a DeviceToken header. Replies come in three shapes: the ApiResponse envelope
 * from the incoming service, CommonApiResponse or a bare CommonResponse from the car, user, RTD
 * and accident services, or an unwrapped body from heartbeats and real-time location. Each method
 * returns an unstarted Call, so the caller chooses between execute and enqueue.
 */
package com.pelnorix.v2.sdk.server.rest.api

import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.v2.sdk.model.realtime.configuration.RTDConfiguration
import com.pelnorix.v2.sdk.server.model.request.AllIncomingTagsDeactivationRequest
import com.pelnorix.v2.sdk.server.model.request.HeartbeatRequest
import com.pelnorix.v2.sdk.server.model.request.IncomingTagActivationRequest
import com.pelnorix.v2.sdk.server.model.request.IncomingTagDeactivationRequest
import com.pelnorix.v2.sdk.server.model.request.LinkElmDeviceRequest
import com.pelnorix.v2.sdk.server.model.request.RealTimeLocationRequest
import com.pelnorix.v2.sdk.server.model.request.RegisterElmDeviceRequest
import com.pelnorix.v2.sdk.server.model.response.ApiResponse
import com.pelnorix.v2.sdk.server.model.response.BaseResult
import com.pelnorix.v2.sdk.server.model.response.CommonApiResponse
import com.pelnorix.v2.sdk.server.model.response.CommonResponse
import com.pelnorix.v2.sdk.server.model.response.GetRawTagsResponse
import com.pelnorix.v2.sdk.server.model.response.HeartbeatResponse
import com.pelnorix.v2.sdk.server.model.response.TagsRemoveResponse
import com.pelnorix.v2.sdk.server.model.response.elm.ElmMasksResponse
import com.pelnorix.v2.sdk.server.model.response.elm.FreqSettingsResponse
import com.pelnorix.v2.sdk.server.model.response.elm.VehicleDevicesResponse
import com.pelnorix.v2.sdk.server.model.response.elm.VehicleResponse
import com.pelnorix.v2.sdk.server.model.start_reasons.ScheduleResponse
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/** The heartbeat reply is not wrapped in an envelope. */
internal interface HeartbeatsApi {
    /**
     * The path has no leading slash, so it is appended to the base URL's own path. Retrofit
     * requires that base URL to end in '/'.
     */
    @POST("heartbeats/v1")
    fun callHeartbeat(@Header("DeviceToken") deviceToken: String, @Body heartbeat: HeartbeatRequest): Call<HeartbeatResponse>
}

internal interface RealTimeApi {
    /**
     * The reply is a raw ResponseBody, so the caller must close it to release the connection.
     */
    @POST("realtime/location/v1")
    fun sendLocation(@Header("DeviceToken") deviceToken: String, @Body location: RealTimeLocationRequest): Call<ResponseBody>
}

/** Track upload (track.zip as an octet-stream body) and incoming tags; times are server-format strings. */
internal interface IncomingApi {
    /**
     * The RequestBody is sent without conversion, so its content type is whatever the caller set
     * when building it.
     */
    @POST("track/upload_compressed/v1")
    fun uploadCompressedTrack(@Header("DeviceToken") deviceToken: String, @Body track: RequestBody): Call<ApiResponse<BaseResult>>

    /**
     * Adding and removing a tag both reply with only the envelope's Code and Message.
     */
    @POST("tags/activate/v1")
    fun addTag(@Header("DeviceToken") deviceToken: String, @Body request: IncomingTagActivationRequest): Call<ApiResponse<BaseResult>>

    @POST("tags/deactivate/v1")
    fun removeTag(@Header("DeviceToken") deviceToken: String, @Body request: IncomingTagDeactivationRequest): Call<ApiResponse<BaseResult>>

    /**
     * Unlike add and remove, this reply's Result reports how many tags were deactivated.
     */
    @POST("tags/deactivate_all/v1")
    fun removeAllTags(@Header("DeviceToken") deviceToken: String, @Body request: AllIncomingTagsDeactivationRequest): Call<ApiResponse<TagsRemoveResponse>>

    /** timestamp is in seconds: the tags active at that moment. */
    @GET("tags/active/v1")
    fun getTags(@Header("DeviceToken") deviceToken: String, @Query("Timestamp") timestamp: Long): Call<ApiResponse<GetRawTagsResponse>>
}

internal interface CarServiceApi {
    @GET("elm/frequency_settings")
    fun getElmRequestsFrequencySettings(@Header("DeviceToken") deviceToken: String): Call<CommonApiResponse<FreqSettingsResponse>>

    @GET("elm/masks")
    fun requestElmMasks(@Header("DeviceToken") deviceToken: String): Call<CommonApiResponse<ElmMasksResponse>>

    @GET("vehicles")
    fun getVehicles(@Header("DeviceToken") deviceToken: String): Call<CommonApiResponse<VehicleResponse>>

    /**
     * carToken is sent in the query string as CarToken, URL-encoded by Retrofit.
     */
    @GET("vehicles/elms")
    fun getVehicleDevices(@Header("DeviceToken") deviceToken: String, @Query("CarToken") carToken: String): Call<CommonApiResponse<VehicleDevicesResponse>>

    /** The result is the registered adapter's id. */
    @POST("elm/register")
    fun registerElmDevice(@Header("DeviceToken") deviceToken: String, @Body request: RegisterElmDeviceRequest): Call<CommonApiResponse<Int>>

    /**
     * Replies with only the status part and no result payload.
     */
    @POST("elm/link")
    fun linkElmDevice(@Header("DeviceToken") deviceToken: String, @Body request: LinkElmDeviceRequest): Call<CommonResponse>
}

/** The URL comes from the RTD configuration's Server, per call. */
internal interface RTDApi {
    @POST
    fun sendRTDPoints(@Url url: String, @Body body: RTDBody): Call<CommonApiResponse<Any>>
}

internal interface UserServiceApi {
    @GET("rtd/configuration")
    fun getRTDConfiguration(@Header("DeviceToken") deviceToken: String): Call<CommonApiResponse<RTDConfiguration>>

    @GET("schedule")
    fun getSchedule(@Header("DeviceToken") deviceToken: String): Call<CommonApiResponse<ScheduleResponse>>
}

/** An accident event as JSON, and an HF sensor buffer file as an octet-stream body. */
internal interface AccidentApi {
    @POST("accident/v1")
    fun sendAccident(@Header("DeviceToken") deviceToken: String, @Body accident: Event): Call<CommonApiResponse<Any?>>

    /**
     * The buffer arrives already wrapped as a RequestBody, and Retrofit sends it without
     * conversion.
     */
    @POST("accident/buffer/v1")
    fun sendBuffer(@Header("DeviceToken") deviceToken: String, @Body buffer: RequestBody): Call<CommonApiResponse<Any?>>
}
