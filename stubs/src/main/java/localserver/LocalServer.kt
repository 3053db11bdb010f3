/*
 * A stand-in for the SDK's servers, written from the SDK's callers (RestApi and the Retrofit
 * interfaces of ApiProvider): the stage, statistics, incoming, heartbeat, real-time, RTD, user and
 * accident services on one port, each at the path of its BuildConfig URL, the Cognito identity and
 * S3 calls of the logs upload (S3Publisher, on the same port), and a Teltonika (codec 8)
 * TCP receiver for RTD points on a second port (teltonikaPort). It keeps in memory what
 * the SDK sends and answers from that; errors travel as the SDK expects them, as a code inside a
 * 2xx body. Start it with main [port] (default 8080), or LocalServer().start(0) in a test, and
 * point the SDK at it with SdkSettings.overrideServerFromRemoteConfig = baseUrl.
 */
package localserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelnorix.android.tracking.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.pelnorix.v2.sdk.services.main.realtime.teltonika.TeltonikaProtocol
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Duration
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.concurrent.thread

class LocalServer {

    /** One request: its body, DeviceToken header, query and the {..} parts of its path; exchange for other headers. */
    class Call(val exchange: HttpExchange, val params: List<String>) {
        val body: ByteArray = exchange.requestBody.readBytes()
        val token: String = exchange.requestHeaders.getFirst("DeviceToken") ?: ""
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

        fun json(): JsonObject = JsonParser.parseString(String(body)).asJsonObject
    }

    private class Route(val method: String, val path: Regex, val handler: (Call) -> Any?)

    private val routes = mutableListOf<Route>()
    private val gson = Gson()
    private var server: HttpServer? = null
    var baseUrl = ""
        private set

    // What the SDK sent, by device token, in arrival order. Stored tracks carry their points.
    val tracks = mutableMapOf<String, MutableList<JsonObject>>()
    val heartbeats = mutableMapOf<String, MutableList<JsonObject>>()
    val incomingTags = mutableMapOf<String, MutableList<JsonObject>>()
    val locations = mutableMapOf<String, MutableList<JsonObject>>()
    val accidents = mutableMapOf<String, MutableList<JsonObject>>()
    val buffers = mutableMapOf<String, MutableList<ByteArray>>()
    val rtdPoints = mutableListOf<JsonObject>()
    /** AVL records decoded by the Teltonika TCP receiver, each with the IMEI of its connection. */
    val teltonikaRecords = mutableListOf<JsonObject>()
    private var receiver: ServerSocket? = null
    var teltonikaPort = 0
        private set
    private val configs = mutableMapOf<String, JsonObject>()
    /** Registered ELM adapters: Id, Mac, Name and, once linked, CarToken. */
    val elms = mutableListOf<JsonObject>()

    /** Requests run one at a time on the server's thread; path parts in {..} match one segment. */
    private fun route(method: String, path: String, handler: (Call) -> Any?) = synchronized(this) {
        routes += Route(method, Regex(path.replace(Regex("\\{\\w+}"), "([^/]+)")), handler)
    }

    /**
     * A device's server-side settings: "Heartbeat" (the flags every heartbeat reply carries),
     * "SpeedLimitKmh", "Vehicles" (the cars, as VehicleResponse lists them), "ElmMasks" (adapter name
     * wildcards), "ElmFrequency" (seconds per vehicle value, 0 = off), and, once set, "Schedule" and "RTD" (else a default schedule that allows
     * every day and an RTD configuration that points at this server: the REST upload as Server, the
     * Teltonika receiver's port as Port).
     */
    fun config(token: String): JsonObject = synchronized(this) {
        configs.getOrPut(token) {
            obj("Heartbeat" to obj("EnableTracking" to true, "EnableLogging" to false, "EnableRealTimeLocation" to false),
                "SpeedLimitKmh" to 90, "Vehicles" to JsonArray(), "ElmMasks" to listOf("OBD*"),
                "ElmFrequency" to mapOf("VehicleSpeed" to 5, "Rpm" to 5, "VehicleVoltage" to 60))
        }
    }

    fun start(port: Int = 0): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        baseUrl = "http://127.0.0.1:${http.address.port}"
        val tcp = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))
        receiver = tcp
        teltonikaPort = tcp.localPort
        thread(isDaemon = true, name = "teltonika receiver") {
            while (true) {
                val socket = try { tcp.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { receive(socket) }
            }
        }
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        receiver?.close()
    }

    /**
     * One Teltonika connection: the IMEI (2-byte length, then its characters), acknowledged with
     * 0x01; then codec 8 AVL packets (preamble 0, data length, data, CRC-16/IBM of the data), each
     * acknowledged with its record count as a 4-byte int. A bad packet gets 0 and ends the connection.
     */
    private fun receive(socket: Socket) = socket.use {
        val input = DataInputStream(it.getInputStream())
        val output = DataOutputStream(it.getOutputStream())
        val imei = String(ByteArray(input.readUnsignedShort()).also { bytes -> input.readFully(bytes) })
        // Every IMEI is accepted with 0x01; the Teltonika protocol also lets the server refuse a
        // device with 0x00, which this receiver never sends.
        output.write(1)
        output.flush()
        while (true) {
            val preamble = try { input.readInt() } catch (e: EOFException) { break }
            val data = ByteArray(input.readInt()).also { bytes -> input.readFully(bytes) }
            val crc = input.readInt()
            val records = if (preamble == 0 && crc == TeltonikaProtocol.crc16(data)) decodeAvl(data, imei) else null
            if (records != null) synchronized(this) { teltonikaRecords += records }
            output.writeInt(records?.size ?: 0)
            output.flush()
            if (records == null) break
        }
    }

    /** Codec 8 data: codec id, record count, the records, record count again; null if malformed. */
    private fun decodeAvl(data: ByteArray, imei: String): List<JsonObject>? = try {
        val b = ByteBuffer.wrap(data)
        val codec = b.get().toInt()
        val count = b.get().toInt() and 0xFF
        val records = List(count) {
            val record = obj("IMEI" to imei, "Timestamp" to b.long, "Priority" to b.get().toInt(),
                "Longitude" to b.int / 1e7, "Latitude" to b.int / 1e7, "Altitude" to b.short.toInt(), "Angle" to b.short.toInt(),
                "Satellites" to b.get().toInt(), "Speed" to b.short.toInt(), "EventIo" to (b.get().toInt() and 0xFF))
            b.get() // the total IO count
            val io = JsonObject()
            listOf(1, 2, 4, 8).forEach { width ->
                repeat(b.get().toInt() and 0xFF) {
                    val id = (b.get().toInt() and 0xFF).toString()
                    io.addProperty(id, when (width) { 1 -> b.get().toLong(); 2 -> b.short.toLong(); 4 -> b.int.toLong(); else -> b.long })
                }
            }
            record.apply { add("IO", io) }
        }
        // Only codec 8 is decoded, so a codec 8 Extended or codec 16 packet, though valid
        // Teltonika data, gets a 0 acknowledgement and ends the connection.
        if (codec != 8 || (b.get().toInt() and 0xFF) != count || b.hasRemaining()) null else records
    } catch (e: BufferUnderflowException) {
        null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (status, reply) = try {
            synchronized(this) {
                routes.firstNotNullOfOrNull { r -> r.path.matchEntire(path)?.takeIf { r.method == exchange.requestMethod }?.let { r to it } }
                    ?.let { (route, match) -> 200 to route.handler(Call(exchange, match.groupValues.drop(1))) }
                    ?: (404 to "No route for ${exchange.requestMethod} $path")
            }
        } catch (e: Exception) {
            500 to e.toString()
        }
        val bytes = (reply as? String ?: gson.toJson(reply)).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (reply is String) "text/plain" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private val stage = pathOf(BuildConfig.PRODUCTION_STAGE_URL)
    private val statistics = pathOf(BuildConfig.PRODUCTION_STATISTICS)
    private val incoming = pathOf(BuildConfig.PRODUCTION_INCOMING_URL)
    private val origins = listOf("OriginalDriver", "Passenger", "Taxi", "Bus", "Train", "Other")

    init {
        route("POST", incoming + "track/upload_compressed/v1") { upload(it) }
        route("GET", stage + "track/get_track/v1") { c -> find(c, c.query["TrackToken"])?.let { ok(obj("Track" to it)) } ?: fail(404, "Track not found") }
        route("GET", "/track/get_shared_track/v1") { c ->
            tracks.values.flatten().firstOrNull { it.str("TrackToken") == c.query["tracktoken"] && it.str("ShareType") == "Shared" }
                ?.let { ok(obj("Track" to it)) } ?: fail(404, "Track is not shared")
        }
        route("POST", stage + "track/get_tracks_with_address_by_ids/v1") { c ->
            val ids = c.json()["TrackTokens"].asJsonArray.map { it.asString }
            ok(obj("Tracks" to mine(c).filter { it.str("TrackToken") in ids }.map(::brief)))
        }
        route("GET", stage + "track/get_short_list/v1") { c -> ok(obj("Tracks" to mine(c).map(::short))) }
        // Page counts from 1.
        route("GET", stage + "track/get_short_list_page/v1") { c ->
            ok(obj("Tracks" to dated(c).drop((c.int("Page") - 1) * c.int("Count")).take(c.int("Count")).map(::short)))
        }
        route("GET", stage + "track/get_tracks_offset/v1") { c -> ok(obj("Tracks" to dated(c).drop(c.int("Offset")).take(c.int("Size")).map(::brief))) }
        route("GET", stage + "tags/get/v1/{track}") { c -> withTrack(c) { ok(obj("Tags" to it["Tags"])) } }
        route("POST", stage + "tags/add/v1/{track}") { c ->
            withTrack(c) { t ->
                val tags = t["Tags"].asJsonArray
                c.json()["Tags"].asJsonArray.filter { it !in tags }.forEach { tags.add(it) }
                touch(t)
                ok(obj("Tags" to tags))
            }
        }
        route("POST", stage + "tags/remove/v1/{track}") { c ->
            withTrack(c) { t ->
                val gone = c.json()["Tags"].asJsonArray.map { it.asJsonObject.str("Tag") }
                t["Tags"].asJsonArray.asList().removeIf { it.asJsonObject.str("Tag") in gone }
                touch(t)
                ok(obj("Tags" to t["Tags"]))
            }
        }
        route("GET", stage + "track/get_track_origin_dict/v1") {
            ok(obj("Origins" to origins.map { obj("DisplayName" to it, "TrackOriginCode" to it, "CanBeSelected" to true) }))
        }
        route("POST", stage + "track/change_track_origin/v1") { c ->
            val request = c.json()
            val code = request.str("TrackOriginCode")
            find(c, request.str("TrackToken"))?.let { t ->
                if (code !in origins) fail(400, "Unknown track origin") else {
                    t.addProperty("TrackOriginCode", code)
                    t.addProperty("HasOriginChanged", true)
                    touch(t)
                    ok()
                }
            } ?: fail(404, "Track not found")
        }
        route("POST", "/track/share_track/v1") { c ->
            val request = c.json()
            find(c, request.str("TrackToken"))?.let { it.addProperty("ShareType", request.str("ShareType")); touch(it); ok() } ?: fail(404, "Track not found")
        }
        listOf("Dashboard", "Driving", "DrivingTime", "Mileage", "Phone", "Speed").forEach { name ->
            route("GET", statistics + "api/v1/$name") { statistics(name, it) }
        }

        route("POST", incoming + "tags/activate/v1") { c ->
            val request = c.json()
            val at = millis(request.str("ActivationTime"))
            if (at > System.currentTimeMillis() + 60_000) fail(400, "Tag activation time is in future") else {
                list(incomingTags, c.token) += obj("Tag" to request.str("Tag"), "Type" to request.str("Type"), "Source" to request.str("Source"), "From" to at)
                ok()
            }
        }
        route("POST", incoming + "tags/deactivate/v1") { c ->
            val request = c.json()
            val at = millis(request.str("DeactivationTime"))
            val open = activeTags(c.token).filter { it.str("Tag") == request.str("Tag") && it.str("Type") == request.str("Type") }
            when {
                at > System.currentTimeMillis() + 60_000 -> fail(400, "Tag deactivation time is in future")
                open.isEmpty() -> fail(400, "Tag is not active")
                else -> ok().also { open.forEach { it.addProperty("To", at) } }
            }
        }
        route("POST", incoming + "tags/deactivate_all/v1") { c ->
            val at = millis(c.json().str("DeactivationTime"))
            if (at > System.currentTimeMillis() + 60_000) fail(400, "Tag deactivation time is in future") else {
                val open = activeTags(c.token)
                open.forEach { it.addProperty("To", at) }
                ok(obj("DeactivatedTagsAmount" to open.size))
            }
        }
        // Timestamp in seconds: the tags active at that moment.
        route("GET", incoming + "tags/active/v1") { c ->
            val at = c.query.getValue("Timestamp").toLong() * 1000
            ok(obj("Tags" to list(incomingTags, c.token).filter { it.num("From") <= at && (it["To"] == null || it.num("To") > at) }
                .map { obj("Tag" to it.str("Tag"), "Type" to it.str("Type"), "Source" to it.str("Source")) }))
        }

        // The heartbeat reply is the device's "Heartbeat" settings, not wrapped.
        route("POST", pathOf(BuildConfig.PRODUCTION_INCOMING_API_URL) + "heartbeats/v1") { c ->
            list(heartbeats, c.token) += c.json()
            config(c.token)["Heartbeat"].asJsonObject.deepCopy().apply { addProperty("Code", 200) }
        }
        route("GET", pathOf(BuildConfig.USER_SERVICE_API_URL) + "schedule") { c ->
            val schedule = config(c.token)["Schedule"]
            common(obj("Schedule" to (schedule ?: defaultSchedule()), "IsDefault" to (schedule == null)))
        }
        route("GET", pathOf(BuildConfig.USER_SERVICE_API_URL) + "rtd/configuration") { c ->
            common(config(c.token)["RTD"] ?: obj("IMEI" to "%015d".format(abs(c.token.hashCode().toLong())), "Odometr" to 0,
                "Port" to teltonikaPort, "Protocol" to 0, "Server" to "$baseUrl/rtd/points/v1", "UseServerConfig" to true,
                "TripConfig" to obj("Period" to 10, "Radius" to 50, "SendVolumePack" to 10),
                "StopConfig" to obj("Period" to 600, "Radius" to 500, "SendVolumePack" to 1)))
        }
        route("POST", "/rtd/points/v1") { c ->
            val points = c.json()["RealTimeDataPoints"].asJsonArray.map { it.asJsonObject }
            rtdPoints += points
            common(points.size)
        }
        route("POST", pathOf(BuildConfig.REAL_TIME_TRACKING_URL) + "realtime/location/v1") { c ->
            list(locations, c.token) += c.json()
            common(list(locations, c.token).size)
        }
        route("POST", pathOf(BuildConfig.ACCIDENT_API_URL) + "accident/v1") { c ->
            list(accidents, c.token) += c.json()
            common(null)
        }
        route("POST", pathOf(BuildConfig.ACCIDENT_API_URL) + "accident/buffer/v1") { c ->
            if (c.body.isEmpty()) common(null, 400, "Empty buffer") else common(null).also { list(buffers, c.token) += c.body }
        }

        // ELM: the device's vehicles, adapter name masks and request periods come from its config;
        // a registered adapter (one id per MAC) is listed under the vehicle it is linked to.
        val car = pathOf(BuildConfig.PRODUCTION_CARSERVICE_API_URL)
        route("GET", car + "elm/frequency_settings") { c -> common(obj("Parameters" to config(c.token)["ElmFrequency"])) }
        route("GET", car + "elm/masks") { c -> common(obj("Masks" to config(c.token)["ElmMasks"])) }
        route("GET", car + "vehicles") { c -> common(obj("Cars" to config(c.token)["Vehicles"])) }
        route("GET", car + "vehicles/elms") { c ->
            if (!hasVehicle(c, c.query["CarToken"])) common(null, 404, "Vehicle not found")
            else common(obj("Elms" to elms.filter { it.str("CarToken") == c.query["CarToken"] }.map { obj("Mac" to it.str("Mac")) }))
        }
        route("POST", car + "elm/register") { c ->
            val request = c.json()
            val elm = elms.firstOrNull { it.str("Mac") == request.str("mac") }
                ?: obj("Id" to elms.size + 1, "Mac" to request.str("mac")).also { elms += it }
            elm.addProperty("Name", request.str("name"))
            common(elm["Id"].asInt)
        }
        route("POST", car + "elm/link") { c ->
            val request = c.json()
            val elm = elms.firstOrNull { it["Id"].asInt == request["elmId"]?.asInt }
            when {
                elm == null -> common(null, 404, "Adapter not registered")
                !hasVehicle(c, request.str("carToken")) -> common(null, 404, "Vehicle not found")
                else -> common(null).also { elm.addProperty("CarToken", request.str("carToken")) }
            }
        }
    }

    /** Objects stored by S3 PUT object, by "bucket/key" (the bucket part may hold folders). */
    val s3Objects = mutableMapOf<String, ByteArray>()

    // The logs upload. Cognito identity (POST /, unsigned JSON 1.1, the action in X-Amz-Target)
    // hands out a new identity and fresh credentials for it; S3 takes a path-style PUT object, its
    // body aws-chunked when x-amz-content-sha256 is STREAMING-..., and answers the object's ETag.
    init {
        // Any pool or identity is accepted: Cognito answers ResourceNotFoundException for an
        // unknown one, while GetId here always makes a new identity and GetCredentialsForIdentity
        // gives credentials for whatever IdentityId it is sent. An unknown target throws and goes
        // out as a plain-text 500, not as Cognito's JSON error.
        route("POST", "/") { c ->
            val request = c.json()
            when (c.exchange.requestHeaders.getFirst("X-Amz-Target")?.substringAfter('.')) {
                "GetId" -> obj("IdentityId" to request.str("IdentityPoolId")!!.substringBefore(':') + ":" + UUID.randomUUID())
                "GetCredentialsForIdentity" -> obj("IdentityId" to request.str("IdentityId"), "Credentials" to obj(
                    "AccessKeyId" to UUID.randomUUID().toString(), "SecretKey" to UUID.randomUUID().toString(),
                    "SessionToken" to UUID.randomUUID().toString(), "Expiration" to System.currentTimeMillis() / 1000 + 3600))
                else -> throw IllegalArgumentException("Unknown target")
            }
        }
        // No bucket or signature is checked: S3 answers NoSuchBucket or SignatureDoesNotMatch
        // where this route just stores the body. The key is the path alone, so a multipart part
        // PUT overwrites the object with that part's bytes, and the multipart POST calls match no
        // route and get 404.
        route("PUT", "/(.+)") { c ->
            val streaming = c.exchange.requestHeaders.getFirst("x-amz-content-sha256").orEmpty().startsWith("STREAMING-")
            val data = if (streaming) unchunk(c.body) else c.body
            s3Objects[c.params[0]] = data
            c.exchange.responseHeaders.add("ETag", MessageDigest.getInstance("MD5").digest(data).joinToString("", "\"", "\"") { "%02x".format(it) })
            ""
        }
    }

    /** aws-chunked: chunks of "hex size;chunk-signature=..\r\n", the data and "\r\n", up to a chunk of size 0. */
    private fun unchunk(body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        var at = 0
        while (true) {
            // Each chunk's signature is passed over unread, while S3 checks every chunk signature
            // against the one before it.
            val eol = (at until body.size).first { body[it] == '\r'.code.toByte() }
            val size = String(body, at, eol - at).substringBefore(';').toInt(16)
            if (size == 0) return out.toByteArray()
            out.write(body, eol + 2, size)
            at = eol + 2 + size + 2
        }
    }

    /**
     * track.zip holds track.json, {"Track": {...}}; a track sent again (same uniqueId) replaces the
     * stored one and keeps its token. The summary, ratings and statistics come from its points.
     */
    private fun upload(c: Call): JsonObject {
        val track = try {
            val zip = ZipInputStream(ByteArrayInputStream(c.body))
            generateSequence { zip.nextEntry }.firstOrNull { it.name == "track.json" } ?: return fail(400, "track.json is missing")
            JsonParser.parseString(String(zip.readBytes())).asJsonObject["Track"].asJsonObject
        } catch (e: Exception) {
            return fail(400, "Bad track archive: $e")
        }
        val points = track["Points"]?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        if (points.isEmpty()) return fail(400, "Track has no points")
        val stored = list(tracks, c.token)
        val old = stored.firstOrNull { it["uniqueId"] == track["uniqueId"] }?.also { stored.remove(it) }
        stored += summarize(track, points, config(c.token)["SpeedLimitKmh"].asDouble).apply {
            addProperty("TrackToken", old?.str("TrackToken") ?: UUID.randomUUID().toString())
            addProperty("ShareType", "NotShared")
            addProperty("TrackOriginCode", origins.first())
            add("Tags", JsonArray())
            touch(this)
        }
        return ok()
    }

    private fun summarize(track: JsonObject, points: List<JsonObject>, limit: Double): JsonObject {
        var km = 0.0
        var overKm = 0.0
        var over20Km = 0.0
        var phone = 0.0
        var phoneOver = 0.0
        var night = 0.0
        var rush = 0.0
        points.zipWithNext { a, b ->
            val d = distanceKm(a, b)
            val minutes = Duration.between(time(a.str("PointDate")), time(b.str("PointDate"))).seconds / 60.0
            val speed = b.num("Speed")
            val hour = time(b.str("PointDate")).hour
            val phoneOn = b.flag("ScreenEnabled") && !b.flag("DeviceBlocked")
            km += d
            if (speed > limit) overKm += d
            if (speed > limit + 20) over20Km += d
            if (phoneOn) phone += minutes
            if (phoneOn && speed > limit) phoneOver += minutes
            if (hour >= 22 || hour < 6) night += minutes else if (hour in 7..9 || hour in 17..19) rush += minutes
        }
        val minutes = Duration.between(time(points.first().str("PointDate")), time(points.last().str("PointDate"))).seconds / 60.0
        val events = track["Events"]?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        val accelerations = events.count { it.num("AccelerationDirect") > 0 }
        val brakings = events.count { it.num("AccelerationDirect") < 0 }
        val scores = mapOf(
            "Speeding" to score(overKm / km),
            "Acceleration" to (100.0 - 10 * accelerations).coerceAtLeast(0.0),
            "Braking" to (100.0 - 10 * brakings).coerceAtLeast(0.0),
            "PhoneDistraction" to score(phone / minutes),
            "TimeOfDay" to score(night / minutes)
        )
        return obj("uniqueId" to track["uniqueId"], "StartDate" to track.str("StartDate"), "EndDate" to track.str("EndDate"),
            "StartReason" to track.str("StartReason"), "StopReason" to track.str("StopReason"),
            "Distance" to km, "Duration" to minutes, "AccelerationCount" to accelerations, "DecelerationCount" to brakings,
            "PhoneUsage" to phone, "MidOverSpeedMileage" to overKm, "HighOverSpeedMileage" to over20Km,
            "PhoneOverSpeed" to phoneOver, "NightMinutes" to night, "RushMinutes" to rush,
            "MaxSpeed" to points.maxOf { it.num("Speed") }, "Points" to points).apply {
            scores.forEach { (name, value) -> addProperty("Rating${name}100", value); addProperty("Rating$name", value / 20) }
            addProperty("Rating100", scores.values.average())
            addProperty("Rating", scores.values.average() / 20)
        }
    }

    /** interval Day, Week, Two weeks or AllTime (by start date); tag keeps the tracks that carry it. */
    private fun statistics(name: String, c: Call): JsonObject {
        val days = when (c.query["interval"] ?: "AllTime") {
            "Day" -> 1L
            "Week" -> 7L
            "Two weeks" -> 14L
            "AllTime" -> null
            else -> return fail(400, "Unknown interval ${c.query["interval"]}")
        }
        val now = OffsetDateTime.now()
        val ts = mine(c).filter { t ->
            (days == null || time(t.str("StartDate")).isAfter(now.minusDays(days))) &&
                (c.query["tag"] == null || t["Tags"].asJsonArray.any { it.asJsonObject.str("Tag") == c.query["tag"] })
        }
        fun sum(key: String) = ts.sumOf { it.num(key) }
        fun avg(vararg keys: String) = if (ts.isEmpty()) 0 else ts.map { t -> keys.sumOf { t.num(it) } / keys.size }.average().roundToInt()
        fun per100Km(key: String) = if (sum("Distance") > 0) sum(key) * 100 / sum("Distance") else 0.0
        fun diagram(value: (JsonObject) -> Double) =
            ts.groupBy { it.str("StartDate")!!.take(10) }.toSortedMap().map { (day, list) -> obj("Label" to day, "Value" to list.sumOf(value)) }
        val spanDays = (days ?: ts.maxOfOrNull { Duration.between(time(it.str("StartDate")), now).toDays() + 1 } ?: 1L).toDouble()
        val hours = sum("Duration") / 60
        val mileageScore = score(sum("Distance") / spanDays * 365 / 30_000).roundToInt()
        return ok(when (name) {
            "Dashboard" -> obj("Rating" to avg("Rating100"), "Discount" to avg("Rating100") / 10, "DrivingLevel" to avg("RatingAcceleration100", "RatingBraking100"),
                "SpeedLevel" to avg("RatingSpeeding100"), "MileageLevel" to mileageScore, "PhoneLevel" to avg("RatingPhoneDistraction100"),
                "TimeOfDayScore" to avg("RatingTimeOfDay100"))
            "Driving" -> obj("DrivingRating" to avg("RatingAcceleration100", "RatingBraking100"),
                "HeavyBrakingFrequencyFor100Km" to per100Km("DecelerationCount"), "ActiveAccelerationFrequencyFor100Km" to per100Km("AccelerationCount"),
                "HeavyBrakingCountForPeriod" to sum("DecelerationCount").toInt(), "ActiveAccelerationCountForPeriod" to sum("AccelerationCount").toInt(),
                "HeavyBrakingDiagram" to diagram { it.num("DecelerationCount") }, "ActiveAccelerationDiagram" to diagram { it.num("AccelerationCount") })
            "DrivingTime" -> obj("DailyAverageDrivingTimeMin" to sum("Duration") / ts.map { it.str("StartDate")!!.take(10) }.distinct().size.coerceAtLeast(1),
                "NightHours" to sum("NightMinutes") / 60, "RushHours" to sum("RushMinutes") / 60, "TotalDriveTimeHours" to hours,
                "RatingTimeOfDay" to avg("RatingTimeOfDay100"), "NightHoursDiagram" to diagram { it.num("NightMinutes") / 60 },
                "RushHoursDiagram" to diagram { it.num("RushMinutes") / 60 },
                "DayHoursDiagram" to diagram { (it.num("Duration") - it.num("NightMinutes") - it.num("RushMinutes")) / 60 })
            "Mileage" -> obj("MileageRating" to mileageScore, "AverageMileageForWeek" to sum("Distance") / spanDays * 7,
                "AverageMileageForMonth" to sum("Distance") / spanDays * 30, "MileageSummary" to sum("Distance"),
                "ExpectedYearMileage" to sum("Distance") / spanDays * 365, "MileageDiagram" to diagram { it.num("Distance") })
            "Phone" -> obj("PhoneRating" to avg("RatingPhoneDistraction100"), "UsingPhoneWhileDriving" to sum("PhoneUsage").roundToInt(),
                "UsingPhoneWhileDrivingOverSpeedLimit" to sum("PhoneOverSpeed").roundToInt(),
                "UsingPhoneWhileDrivingDiagram" to diagram { it.num("PhoneUsage") }, "UsingPhoneWhileDrivingOverSpeedLimitDiagram" to diagram { it.num("PhoneOverSpeed") })
            else -> obj("SpeedRating" to avg("RatingSpeeding100"), "DrivingOverSpeedLimitFor100Km" to per100Km("MidOverSpeedMileage"),
                "DrivingOverSpeedLimitMore20KmFor100Km" to per100Km("HighOverSpeedMileage"), "MaximumSpeed" to (ts.maxOfOrNull { it.num("MaxSpeed") } ?: 0.0).roundToInt(),
                "AverageSpeed" to (if (hours > 0) sum("Distance") / hours else 0.0).roundToInt(),
                "DrivingOverSpeedLimitDiagram" to diagram { it.num("MidOverSpeedMileage") }, "DrivingOverSpeedLimitMore20KmDiagram" to diagram { it.num("HighOverSpeedMileage") })
        })
    }

    /** The stage, incoming and statistics envelope: {"Result": {"Code": 200, ...}}. */
    private fun ok(result: JsonObject = JsonObject()) = obj("Result" to result.apply { addProperty("Code", 200) })

    private fun fail(code: Int, message: String) = obj("Result" to obj("Code" to code, "Message" to message))

    /** The user, RTD, real-time and accident envelope: {"Status": 200, "Title": .., "Result": ..}. */
    private fun common(result: Any?, status: Int = 200, title: String? = null) = obj("Status" to status, "Title" to title, "Result" to result)

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (key, value) -> add(key, gson.toJsonTree(value)) } }

    private fun mine(c: Call) = list(tracks, c.token)

    private fun hasVehicle(c: Call, carToken: String?) = config(c.token)["Vehicles"].asJsonArray.any { it.asJsonObject.str("Token") == carToken }

    private fun find(c: Call, trackToken: String?) = mine(c).firstOrNull { it.str("TrackToken") == trackToken }

    private fun withTrack(c: Call, block: (JsonObject) -> JsonObject) = find(c, c.params[0])?.let(block) ?: fail(404, "Track not found")

    /** Newest first, limited by the StartDate and EndDate query (server-format dates). */
    private fun dated(c: Call) = mine(c).filter { t ->
        val start = time(t.str("StartDate"))
        c.query["StartDate"]?.let { !start.isBefore(time(it)) } != false && c.query["EndDate"]?.let { !start.isAfter(time(it)) } != false
    }.sortedByDescending { time(it.str("StartDate")) }

    private fun brief(track: JsonObject) = track.deepCopy().apply { remove("Points") }

    private fun short(track: JsonObject) = obj("TrackToken" to track.str("TrackToken"), "DateUpdated" to track.str("DateUpdated"))

    private fun touch(track: JsonObject) = track.addProperty("DateUpdated", OffsetDateTime.now().format(FORMAT))

    private fun activeTags(token: String) = list(incomingTags, token).filter { it["To"] == null }

    private fun defaultSchedule(): JsonObject {
        val days = obj(*DayOfWeek.values().map { it.getDisplayName(TextStyle.FULL, Locale.US) to obj("Allowed" to listOf(obj("S" to 0, "F" to 1440))) }.toTypedArray())
        return obj("Auto" to days, "ELM327" to days, "Manual" to days)
    }

    private fun <T> list(map: MutableMap<String, MutableList<T>>, token: String) = map.getOrPut(token) { mutableListOf() }

    /** 100 for none of the bad share, 0 for all of it; an empty track counts as none. */
    private fun score(share: Double) = if (share.isNaN()) 100.0 else 100 * (1 - share.coerceIn(0.0, 1.0))

    private fun distanceKm(a: JsonObject, b: JsonObject): Double {
        val (lat1, lat2) = Math.toRadians(a.num("Latitude")) to Math.toRadians(b.num("Latitude"))
        val dLon = Math.toRadians(b.num("Longitude") - a.num("Longitude"))
        return 2 * 6371.0 * asin(sqrt(sin((lat2 - lat1) / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)))
    }

    private fun millis(text: String?) = time(text).toInstant().toEpochMilli()

    private fun time(text: String?): OffsetDateTime = OffsetDateTime.parse(text, FORMAT)

    private fun Call.int(key: String) = query[key]?.toInt() ?: 0

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.num(key: String): Double = get(key)?.takeUnless { it.isJsonNull }?.asDouble ?: 0.0

    private fun JsonObject.flag(key: String): Boolean = get(key)?.takeUnless { it.isJsonNull }?.asBoolean ?: false

    companion object {
        /** The SDK's server time format, e.g. 2024-05-01T10:00:00+0200. */
        private val FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")

        private fun pathOf(url: String) = URI(url.trim()).path

        @JvmStatic
        fun main(args: Array<String>) {
            val server = LocalServer()
            val url = server.start(args.firstOrNull()?.toInt() ?: 8080)
            println("Local server at $url (set SdkSettings.overrideServerFromRemoteConfig to it), Teltonika receiver at port ${server.teltonikaPort}")
        }
    }
}
