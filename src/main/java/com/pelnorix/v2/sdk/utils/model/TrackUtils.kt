/*
 * Turns stored track samples into server Track objects and packages a track as a zipped JSON
 * upload body. getUnsentTracks reads track rows through TrackDao, loads each row's samples through
 * TrackSamplesDao and passes them to createTrack. createTrackZipRequestBody relies on
 * createTrackZip, which empties the tracks directory, streams a hand-built JSON document into
 * track.json, zips it into track.zip in that directory, deletes the JSON and returns the archive
 * to be wrapped as an octet-stream body. The directory is wiped on every call, so a call removes
 * the archive left by the previous call.
 */
package com.pelnorix.v2.sdk.utils.model

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.utils.DateUtils
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.track.TrackModelAdapter
import com.pelnorix.v2.sdk.server.model.Track
import com.pelnorix.v2.sdk.utils.FileUtils
import com.pelnorix.v2.sdk.utils.ZipManager

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar
import java.util.Random

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

object TrackUtils {
    /**
     * Log tag used when deleting the temporary JSON file fails; it holds the simple class name.
     */
    val tag = TrackUtils::class.java.simpleName

    /**
     * Builds one Track per row from selectAllUnsentTracks, in the order the DAO returns them,
     * passing empty last-known points and events and only the row's start and stop reasons.
     */
    fun getUnsentTracks(database: Database): Array<Track> {
        val databaseTracksDao = TrackDao(database)
        val tracksSamplesDao = TrackSamplesDao(database)

        val tracks = databaseTracksDao.selectAllUnsentTracks()
        // With no rows the sample DAO is never queried.
        return if (tracks.isNotEmpty()) {
            Array(tracks.size) { i ->
                val trackSamples = tracksSamplesDao.selectSamplesByTrackId(tracks[i].trackId.toLong())
                createTrack(trackSamples, emptyArray(), tracks[i].startReason, tracks[i].stopReason, emptyList())
            }
        } else {
            emptyArray()
        }
    }

    /**
     * Locks on the TrackUtils object, but no other method here is synchronized, so it does not
     * serialize with getUnsentTracks.
     */
    @Synchronized
    fun getUnsentTracksCount(database: Database): Int {
        return TrackDao(database).getAllUnsentTracksSize()
    }

    private fun createTrack(trackSamples: Array<TrackSample>,
                            lastKnownTrack: Array<LastKnownPoint>,
                            startReason: String,
                            stopReason: String,
                            events: List<Event>): Track {
        // With no samples the track gets a random id, the current time as both start and end, and
        // empty arrays, and any events passed in are dropped.
        if (trackSamples.isEmpty()) {
            return Track(
                    Random().nextLong(),
                    DateUtils.convertTimeToServerFormat(Calendar.getInstance().timeInMillis),
                    DateUtils.convertTimeToServerFormat(Calendar.getInstance().timeInMillis),
                    emptyArray(),
                    startReason,
                    stopReason,
                    emptyArray(),
                    emptyArray())
        }

        val firstUniqueId = trackSamples.first().uniqueId
        // tickTimestamp is multiplied by 1000 before formatting, so a tick of 1000 is formatted as
        // 1000000 milliseconds; start and end come from the first and last array elements.
        val startTimeStamp = DateUtils.convertTimeToServerFormat(trackSamples.first().tickTimestamp * 1000L)
        val endTimeStamp = DateUtils.convertTimeToServerFormat(trackSamples.last().tickTimestamp * 1000L)

        return Track(
                firstUniqueId,
                startTimeStamp,
                endTimeStamp,
                TrackModelAdapter.toServerPointsModel(trackSamples),
                startReason,
                stopReason,
                TrackModelAdapter.toServerLastKnownLocation(lastKnownTrack),
                events.toTypedArray())
    }

    /**
     * Any IOException from clearing the directory, writing the JSON or zipping reaches the caller.
     */
    @Throws(IOException::class)
    fun createTrackZipRequestBody(context: Context, trackSamples: Array<TrackSample>,
                                  lastKnownTrack: Array<LastKnownPoint>,
                                  startReason: String,
                                  stopReason: String, events: List<Event>): RequestBody {
        val trackArchive = createTrackZip(context, trackSamples, lastKnownTrack, startReason, stopReason, events)
        return trackArchive.asRequestBody("application/octet-stream".toMediaTypeOrNull())
    }

    @Throws(IOException::class)
    private fun createTrackZip(context: Context, trackSamples: Array<TrackSample>,
                               lastKnownTrack: Array<LastKnownPoint>,
                               startReason: String,
                               stopReason: String,
                               events: List<Event>): File {
        // Kotlin's deleteRecursively also returns true when the directory does not exist, so only
        // a partial deletion throws here, before anything is written.
        val tracksDir = File(FileUtils.getTracksDir(context))
        if (!tracksDir.deleteRecursively()) {
            throw IOException("Delete cache directory failed: ${tracksDir.absolutePath}")
        }

        val trackFile = FileUtils.createFile(FileUtils.getTracksDir(context), "track.json")
        // The use block closes and flushes the writer before zipping starts, so the archive sees
        // the complete JSON.
        FileWriter(trackFile).buffered(102400).use { out ->
            val gson = Gson()
            // The JSON is written piece by piece, so points are serialized one at a time rather
            // than as a single large string.
            out.write("{\"Track\":{")
            // uniqueId is written as an unquoted number taken from the first sample.
            out.write("\"uniqueId\":${trackSamples.first().uniqueId},")
            out.write("\"StartDate\":\"${DateUtils.convertTimeToServerFormat(trackSamples.first().tickTimestamp * 1000L)}\",")
            out.write("\"EndDate\":\"${DateUtils.convertTimeToServerFormat(trackSamples.last().tickTimestamp * 1000L)}\",")
            // Reasons are placed between the quotes as given.
            out.write("\"StartReason\":\"$startReason\",")
            out.write("\"StopReason\":\"$stopReason\",")
            out.write("\"LastKnownPoints\":${gson.toJson(TrackModelAdapter.toServerLastKnownLocation(lastKnownTrack))},")
            out.write("\"Events\":[")
            // A comma follows every event except the last, so three events produce two commas.
            events.forEachIndexed { i: Int, event: Event ->
                out.write(gson.toJson(event))
                if (i < events.size - 1) out.write(",")
            }
            out.write("],")
            out.write("\"Points\":[")
            var quantile: String
            // Each point's JSON object is reopened to append the raw indicator and quantile JSON
            trackSamples.forEachIndexed { i, trackSample ->
                out.write(gson.toJson(TrackModelAdapter.toTrackPoint(trackSample, i)).substringBeforeLast("}"))
                // vehicleIndicators is inserted as raw JSON text, not serialized by Gson.
                out.write(",\"VehicleIndicators\":${trackSample.vehicleIndicators}")
                // A null quantile is written as an empty object, otherwise the stored text is
                // inserted raw.
                quantile = if (trackSample.quantile == null) "{}" else trackSample.quantile.orEmpty()
                out.write(",\"Quantile\":$quantile}")
                if (i < trackSamples.size - 1) {
                    out.write(",")
                }
            }
            out.write("]")
            // Closes the Track object and then the outer object opened at the start.
            out.write("}}")
        }

        val fileZip = FileUtils.createFile(FileUtils.getTracksDir(context), "track.zip")
        ZipManager.zip(arrayOf(trackFile), fileZip)

        // A failed delete is only logged; the zip is still returned.
        if (!trackFile.delete()) {
            Log.e(tag, "Error, file not deleted: ${trackFile.absolutePath}")
        }

        return fileZip
    }
}
