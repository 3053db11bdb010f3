package com.pelnorix.v2.sdk.model.databaseStage

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelnorix.v2.sdk.model.databaseStage.dao.StageTrackDao
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.server.model.adapters.ResponseAdapter
import com.pelnorix.v2.sdk.server.model.sdk.Track
import com.pelnorix.v2.sdk.server.model.sdk.TrackDetails
import com.pelnorix.v2.sdk.server.rest.RestApi
import com.pelnorix.v2.sdk.utils.logmanager.ModulesPrefixes
import com.pelnorix.v2.sdk.utils.logmanager.SdkLogger
import java.io.IOException

/**
 * The stage cache of the device's server tracks. Each track is kept with the update date the
 * server's short list gave it; a track is fetched again only when that date changes, and then its
 * cached points are dropped so that its details are fetched again too. The stage models carry the
 * same field names as the SDK models, so rows are copied to and from them through Gson.
 */
internal class StageTracksCache(context: Context, private val restApi: RestApi, private val settings: SdkSettings) {

    private val tag = "StageTracksCache"
    private val context = context.applicationContext
    private val dao = StageTrackDao(DatabaseStage(context))
    private val gson = Gson()

    /** One page (from 1) of the server's track list, read back from the cache after the changed tracks are stored. */
    @Synchronized
    fun getTracks(locale: String, page: Int, count: Int, startDate: String?, endDate: String?): Array<Track> {
        val deviceId = settings.deviceId
        val list = restApi.getTracksShortDataOffset(deviceId, locale, startDate, endDate, page, count)
            ?.let { ResponseAdapter.toShortTracks(it) } ?: throw IOException("The track list is unavailable")
        val cached = dao.getShortTracksByTrackTokens(list.mapNotNull { it.trackId }, deviceId).associate { it.trackId to it.dateUpdated }
        val changed = list.filter { cached[it.trackId] != it.dateUpdated }.associateBy { it.trackId }
        SdkLogger.sdkLogger.info(context, ModulesPrefixes.CORE_API, tag, "getTracks: ${list.size} tracks, ${changed.size} new or changed")
        if (changed.isNotEmpty()) {
            ResponseAdapter.toTracks(restApi.getTracksByIds(deviceId, locale, changed.keys.filterNotNull())
                ?: throw IOException("The tracks are unavailable")).forEach { track ->
                store(track, deviceId)
                dao.deleteTrackPoints(track.trackId!!, deviceId)
                dao.insertShortTrack(ShortTrackForDb(deviceId, track.trackId, changed[track.trackId]?.dateUpdated))
            }
        }
        return list.mapNotNull { read(it.trackId!!, deviceId) }.map { gson.fromJson(it, Track::class.java) }.toTypedArray()
    }

    /** A track with its points: from the cache once its points are stored, else from the server. */
    @Synchronized
    fun getTrackDetails(trackToken: String, locale: String): TrackDetails {
        val deviceId = settings.deviceId
        if (dao.getTrackPointsSizeByTrackToken(trackToken, deviceId) == 0 || dao.getTrackDbByTrackToken(trackToken, deviceId) == null) {
            val details = ResponseAdapter.toTrackDetails(restApi.getTrackDetails(deviceId, trackToken, locale))
            store(copy(details), deviceId)
            dao.deleteTrackPoints(trackToken, deviceId)
            dao.insertTrackPoints(details.points.orEmpty().filterNotNull().map { point ->
                copy<TrackPointForDb>(point).apply { this.deviceId = deviceId; trackId = trackToken }
            })
        }
        val json = read(trackToken, deviceId)!!
        json.add("points", gson.toJsonTree(dao.getTrackPointsByTrackToken(trackToken, deviceId)))
        return gson.fromJson(json, TrackDetails::class.java)
    }

    /** After the SDK changed a track on the server, its next read fetches it again, whatever its update date. */
    @Synchronized
    fun invalidate(trackToken: String) {
        val deviceId = settings.deviceId
        dao.insertShortTrack(ShortTrackForDb(deviceId, trackToken, null))
        dao.deleteTrackPoints(trackToken, deviceId)
    }

    private fun store(track: Track, deviceId: String) {
        val id = track.trackId!!
        dao.insertTrack(copy<TrackForDb>(track).apply { this.deviceId = deviceId })
        track.addressStartParts?.let { dao.insertAddressStartPart(copy<AddressStartPartsForDb>(it).apply { this.deviceId = deviceId; trackId = id }) }
        track.addressFinishParts?.let { dao.insertAddressFinishPart(copy<AddressFinishPartsForDb>(it).apply { this.deviceId = deviceId; trackId = id }) }
        dao.deleteAllTrackTags(id, deviceId)
        track.tags?.forEach { dao.insertTrackTag(copy<TrackTagForDb>(it).apply { this.deviceId = deviceId; trackId = id }) }
    }

    /** The cached track as the JSON of a Track, with its address parts and tags; null if it is not cached. */
    private fun read(id: String, deviceId: String): JsonObject? {
        val json = gson.toJsonTree(dao.getTrackDbByTrackToken(id, deviceId) ?: return null).asJsonObject
        json.add("addressStartParts", gson.toJsonTree(dao.getStartAddressPartByTrackToken(id, deviceId)))
        json.add("addressFinishParts", gson.toJsonTree(dao.getFinishAddressPartByTrackToken(id, deviceId)))
        json.add("tags", gson.toJsonTree(dao.getTrackTagsByTrackToken(id, deviceId)))
        return json
    }

    private inline fun <reified T> copy(from: Any): T = gson.fromJson(gson.toJsonTree(from), T::class.java)
}
