/*
 * Checks the real-time paths. These are RTD points sent to a LocalServer over REST or the
 * Teltonika protocol, points kept in RTDDatabase when sending fails, and RTT location uploads
 * filtered by time, distance and accuracy. The init block points the shared settings at the server
 * before any test runs. Each test configures RTDManager or the RTT flag first and only then calls
 * start(). fix() posts a GPS fix relative to LAT/LON at a given second and settles. The tests then
 * inspect what the server received and whether storedPoints() is empty.
 */
package com.pelnorix.v2.sdk.services.main.realtime

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import com.pelnorix.v2.sdk.AndroidPart
import com.pelnorix.v2.sdk.SdkHandlerQueue.StartReasons
import com.pelnorix.v2.sdk.Settings
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.databaseRTD.RTDDatabase
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.model.realtime.enums.RTDProtocol
import com.pelnorix.v2.sdk.services.main.realtime.teltonika.TeltonikaProtocol
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.net.ServerSocket

/** Real-time driving data (RTD) by REST and by the Teltonika protocol, and real-time location (RTT). */
@RunWith(RobolectricTestRunner::class)
class RealTimeTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)
    private val server = LocalServer()
    private val settings = SdkSettings(app)
    /**
     * Built on the same settings object the SDK reads, so RTD options set here apply when start()
     * initializes the SDK.
     */
    private val rtd = RTDManager(settings)
    /**
     * A getter, so each use reads TrackingApi's current instance rather than one captured at
     * construction.
     */
    private val api get() = TrackingApi.getInstance()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    init {
        settings.overrideServerFromRemoteConfig = server.start()
        settings.setDeviceId(TOKEN)
        settings.isSdkEnable = true
    }

    @After
    fun tearDown() = server.stop()

    private fun start() {
        // Auto start is off, so no trip begins by itself. Only the RTT test starts one, by hand.
        api.initialize(app, Settings().autoStartOn(false))
        android.settle()
    }

    /** A fix [north] meters north of the start, [second] seconds into the test. */
    private fun fix(north: Double, second: Long, accuracy: Float = 5f) {
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // north meters become degrees at 111 195 m per degree. The fix time is T0 plus the
            // given seconds.
            latitude = LAT + north / 111_195.0
            longitude = LON
            speed = 11f
            this.accuracy = accuracy
            time = T0 + second * 1000
            elapsedRealtimeNanos = second * 1_000_000_000L
        })
        android.settle()
    }

    private fun storedPoints() = RTDDatabase(app).getPoints()

    @Test
    fun rtdPointOfAFixReachesTheRestUploadTheServerConfigurationNames() {
        rtd.setRTDEnabled(true)
        rtd.setUseServerConfig(true)
        start()
        // With the server configuration in use, rtdServer must become the local server's REST path
        // for points.
        assertEquals("${server.baseUrl}/rtd/points/v1", settings.rtdServer)

        fix(north = 0.0, second = 1)
        val point = server.rtdPoints.single()
        assertEquals(LAT, point["Coords"].asJsonObject["latitude"].asDouble, 1e-9)
        assertEquals(TOKEN, point["UserId"].asString)
        // A point the server accepted must not also be left in the local RTD database.
        assertTrue(storedPoints().isEmpty())
    }

    @Test
    fun withTheTeltonikaProtocolTheReceiverDecodesThePoint() {
        rtd.setRTDEnabled(true)
        rtd.setProtocol(RTDProtocol.Teltonika)
        rtd.setServer("127.0.0.1", server.teltonikaPort)
        rtd.setImei(IMEI)
        // The odometer value 1234 is expected in IO element 16 as 1_234_000, that is 1000 times
        // the value set.
        rtd.setOdometer(1234)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(accelerometer)
        start()
        // The sensor event is sent after start(), so it reaches listeners registered during start.
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, 40f, 9.81f)).build())

        fix(north = 0.0, second = 1)
        val record = server.teltonikaRecords.single()
        assertEquals(IMEI, record["IMEI"].asString)
        assertEquals(LAT, record["Latitude"].asDouble, 1e-7)
        assertEquals(LON, record["Longitude"].asDouble, 1e-7)
        assertEquals(1_234_000, record["IO"].asJsonObject["16"].asInt)
        // The accelerations in mG: 40 m/s² on Y, gravity on Z.
        assertEquals(4079, record["IO"].asJsonObject["18"].asInt)
        assertEquals(1000, record["IO"].asJsonObject["19"].asInt)
        assertTrue(storedPoints().isEmpty())
    }

    /** The packet's CRC is CRC-16/IBM, whose check value for "123456789" is 0xBB3D. */
    @Test
    fun teltonikaChecksumIsCrc16Ibm() = assertEquals(0xBB3D, TeltonikaProtocol.crc16("123456789".toByteArray()))

    @Test
    fun pointsTheReceiverDidNotTakeStayAndGoWithTheNextUpload() {
        // The port of a socket that is closed at once, so nothing listens there and sending the
        // first point fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        rtd.setRTDEnabled(true)
        rtd.setProtocol(RTDProtocol.Teltonika)
        rtd.setServer("127.0.0.1", closedPort)
        rtd.setDataInterval(1, 1)
        start()

        fix(north = 0.0, second = 1)
        // The point that could not be sent is kept in the database.
        assertEquals(1, storedPoints().size)

        rtd.setServer("127.0.0.1", server.teltonikaPort)
        Thread.sleep(1100) // RTDController keeps one point per interval, by the wall clock
        // After the server is switched to the live port, this fix's upload also carries the stored
        // point, so the receiver gets both.
        fix(north = 300.0, second = 3)
        // Sorted because the order in which the two records arrive is not part of the check.
        val latitudes = server.teltonikaRecords.map { it["Latitude"].asDouble }.sorted()
        assertEquals(2, latitudes.size)
        assertEquals(LAT + 300 / 111_195.0, latitudes[1], 1e-7)
        assertTrue(storedPoints().isEmpty())
    }

    @Test
    fun rttSendsOnlyFixesFarEnoughApartInTimeAndDistanceWithGoodAccuracy() {
        settings.setRttEnable(true)
        start()
        // A manual trip is started before the fixes are posted.
        api.queue.putUpdateTracker(true, true, StartReasons.StartTrackingManually.value)
        android.settle()

        fix(north = 0.0, second = 1)
        fix(north = 10.0, second = 41)                   // too close
        fix(north = 120.0, second = 81)
        fix(north = 240.0, second = 121, accuracy = 80f) // too inaccurate
        // Polls up to 100 times at 50 ms until two locations have arrived. The extra 200 ms then
        // gives an unwanted third upload time to show up.
        repeat(100) { if ((server.locations[TOKEN]?.size ?: 0) < 2) Thread.sleep(50) }
        Thread.sleep(200)
        // Only the first fix and the one at 120 m are expected. The 10 m fix is too close and the
        // 80 m-accuracy fix is too inaccurate.
        assertEquals(listOf(LAT, LAT + 120 / 111_195.0), server.locations.getValue(TOKEN).map { it["Latitude"].asDouble }.sorted())
    }

    private companion object {
        const val TOKEN = "device-rt"
        const val IMEI = "356307042441013"
        const val LAT = 52.52
        const val LON = 13.40
        const val T0 = 1_700_000_000_000L
    }
}
