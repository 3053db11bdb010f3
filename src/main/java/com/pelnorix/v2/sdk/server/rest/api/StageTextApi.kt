/*
 * Returns a raw, unparsed ResponseBody for offset-based track lists and for single tracks. The
 * caller must decode the body and close it.
 */
package com.pelnorix.v2.sdk.server.rest.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface StageTextApi {

    @GET("track/get_tracks_offset/v1")
    fun getTracksOffset(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
        @Query("StartDate") startDate: String? = null,
        @Query("EndDate") endDate: String? = null,
        @Query("Offset") offset: Int,
        @Query("Size") size: Int
    ): Call<ResponseBody>

    /**
     * Uses the same endpoint and parameters as StageApi.getTrackById, but skips the ApiResponse
     * conversion.
     */
    @GET("track/get_track/v1")
    fun getTrackById(
        @Header("DeviceToken") deviceId: String,
        @Header("Lang") lang: String,
        @Query("TrackToken") tripId: String
    ): Call<ResponseBody>

}
