/*
 * Retrofit declarations for the track endpoints: fetching shared, single or batched tracks, paged
 * short lists, tags, the track origin dictionary, origin changes and trip sharing. Every method
 * sends the device token as a DeviceToken header, and several also send a Lang header. Each method
 * returns an unexecuted Call whose JSON body is wrapped in ApiResponse, and the caller must
 * execute or enqueue it once.
 */
package com.pelnorix.v2.sdk.server.rest.api

import com.pelnorix.v2.sdk.server.model.request.ShareTripRequest
import com.pelnorix.v2.sdk.server.model.request.TrackTokensRequest
import com.pelnorix.v2.sdk.server.model.request.TracksTagsRequest
import com.pelnorix.v2.sdk.server.model.request.UpdateTrackOriginRequest
import com.pelnorix.v2.sdk.server.model.response.AddTracksTagsResponse
import com.pelnorix.v2.sdk.server.model.response.ApiResponse
import com.pelnorix.v2.sdk.server.model.response.BaseResult
import com.pelnorix.v2.sdk.server.model.response.GetTrackDetailsResponse
import com.pelnorix.v2.sdk.server.model.response.GetTrackOriginDictionaryResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataOffsetResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksShortDataResponse
import com.pelnorix.v2.sdk.server.model.response.GetTracksTagsResponse
import com.pelnorix.v2.sdk.server.model.response.RemoveTracksTagsResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface StageApi {

    /**
     * Looks a track up by token in the lowercase tracktoken query and sends no Lang header, unlike
     * getTrackById, which uses TrackToken.
     */
    @GET("/track/get_shared_track/v1")
    fun getSharedTrackDetails(
        @Header("DeviceToken") deviceToken: String,
        @Query("tracktoken") trackToken: String
    ): Call<ApiResponse<GetTrackDetailsResponse>>

    @GET("track/get_track/v1")
    fun getTrackById(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
        @Query("TrackToken") tripId: String
    ): Call<ApiResponse<GetTrackDetailsResponse>>

    /**
     * Fetches several tracks in one request by posting their tokens in the body instead of the
     * query string.
     */
    @POST("track/get_tracks_with_address_by_ids/v1")
    fun getTracksByIds(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
        @Body trackTokens: TrackTokensRequest
    ): Call<ApiResponse<GetTracksResponse>>

    @GET("track/get_short_list/v1")
    fun getTracksShortData(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String
    ): Call<ApiResponse<GetTracksShortDataResponse>>

    /**
     * Paged form of getTracksShortData. Retrofit leaves StartDate and EndDate out of the URL when
     * they are null, so passing neither sends no date parameters.
     */
    @GET("track/get_short_list_page/v1")
    fun getTracksShortDataOffset(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
        @Query("StartDate") startDate: String? = null,
        @Query("EndDate") endDate: String? = null,
        @Query("Page") page: Int,
        @Query("Count") size: Int
    ): Call<ApiResponse<GetTracksShortDataOffsetResponse>>

    /**
     * The track token goes into the URL path, which Retrofit URL-encodes by default, rather than
     * into a query parameter.
     */
    @GET("tags/get/v1/{trackToken}")
    fun getTrackTags(
        @Header("DeviceToken") deviceId: String,
        @Path("trackToken") trackToken: String
    ): Call<ApiResponse<GetTracksTagsResponse>>

    @GET("track/get_track_origin_dict/v1")
    fun getTrackOriginDict(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String
    ): Call<ApiResponse<GetTrackOriginDictionaryResponse>>

    @POST("track/change_track_origin/v1")
    fun changeTrackOrigin(
        @Header("DeviceToken") deviceId: String,
        @Body request: UpdateTrackOriginRequest
    ): Call<ApiResponse<BaseResult>>

    /**
     * addTrackTags and removeTrackTags take the same TracksTagsRequest body and path shape. They
     * differ only in the add or remove path segment and in their response type.
     */
    @POST("tags/add/v1/{trackToken}")
    fun addTrackTags(
        @Header("DeviceToken") deviceId: String,
        @Path("trackToken") trackToken: String,
        @Body tags: TracksTagsRequest
    ): Call<ApiResponse<AddTracksTagsResponse>>

    @POST("tags/remove/v1/{trackToken}")
    fun removeTrackTags(
        @Header("DeviceToken") deviceId: String,
        @Path("trackToken") trackToken: String,
        @Body tags: TracksTagsRequest
    ): Call<ApiResponse<RemoveTracksTagsResponse>>

    @POST("/track/share_track/v1")
    fun shareTrip(
        @Header("DeviceToken") deviceToken: String,
        @Body request: ShareTripRequest
    ): Call<ApiResponse<BaseResult>>

}
