package com.pelnorix.v2.sdk.server.rest.api

import android.content.Context
import com.pelnorix.android.tracking.BuildConfig
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Retrofit services of the SDK, each on its BuildConfig base URL. While the setting
 * SdkSettings.overrideServerFromRemoteConfig holds a URL (e.g. "http://127.0.0.1:8080"), every
 * request, the per-call RTD URL included, goes to that scheme, host and port with its own path.
 */
internal class ApiProvider(context: Context) {

    private val settings = SdkSettings(context)

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val override = settings.overrideServerFromRemoteConfig
            val request = chain.request()
            chain.proceed(if (override.isBlank()) request else request.newBuilder().url(redirect(request.url, override)).build())
        }
        .build()

    val stageApi: StageApi = create(BuildConfig.PRODUCTION_STAGE_URL)
    val stageTextApi: StageTextApi = create(BuildConfig.PRODUCTION_STAGE_URL)
    val statisticApi: StatisticApi = create(BuildConfig.PRODUCTION_STATISTICS)
    val heartbeatsApi: HeartbeatsApi = create(BuildConfig.PRODUCTION_INCOMING_API_URL)
    val realTimeApi: RealTimeApi = create(BuildConfig.REAL_TIME_TRACKING_URL)
    val incomingApi: IncomingApi = create(BuildConfig.PRODUCTION_INCOMING_URL)
    val carServiceApi: CarServiceApi = create(BuildConfig.PRODUCTION_CARSERVICE_API_URL)
    val rtdApi: RTDApi = create(BuildConfig.RTD_API_URL)
    val userServiceApi: UserServiceApi = create(BuildConfig.USER_SERVICE_API_URL)
    val accidentApi: AccidentApi = create(BuildConfig.ACCIDENT_API_URL)

    // trim(): PRODUCTION_INCOMING_API_URL starts with a space.
    private inline fun <reified T> create(baseUrl: String): T = Retrofit.Builder()
        .baseUrl(baseUrl.trim())
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(T::class.java)

    companion object {
        /** url moved to the scheme, host and port of override; path and query stay. */
        fun redirect(url: HttpUrl, override: String): HttpUrl {
            val target = override.trim().toHttpUrl()
            return url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        }

        /** The same for a URL given as text (S3, Cognito, RTD): unchanged while override is blank. */
        fun redirect(url: String, override: String): String =
            if (override.isBlank()) url else redirect(url.trim().toHttpUrl(), override).toString()
    }
}
