/*
 * Robolectric tests of the SDK's ELM path from end to end. TrackingApi is initialized with ELM on,
 * LocalServer supplies vehicles, linked adapters and ELM frequencies, and an Elm327Adapter is
 * wired into Robolectric's Bluetooth shadows so any GATT connection the SDK opens to its address
 * reaches it. The init block sets permissions, the BLE feature, adapter state, server address and
 * device token before any test calls start(), and start() must run before elmManager is used.
 * Every scan and link callback is recorded as a string in events, so comparing the whole list
 * shows that exactly one outcome was reported.
 */
package com.pelnorix.v2.sdk.services.main.elm

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelnorix.v2.sdk.AndroidPart
import com.pelnorix.v2.sdk.SdkHandlerQueue.StartReasons
import com.pelnorix.v2.sdk.SdkHandlerQueue.StopReasons
import com.pelnorix.v2.sdk.Settings
import com.pelnorix.v2.sdk.TrackingApi
import com.pelnorix.v2.sdk.model.database.Database
import com.pelnorix.v2.sdk.model.database.dao.TrackDao
import com.pelnorix.v2.sdk.model.database.dao.TrackSamplesDao
import com.pelnorix.v2.sdk.model.prefs.SdkSettings
import com.pelnorix.v2.sdk.services.main.elm.managers.ElmLinkingError
import com.pelnorix.v2.sdk.services.main.elm.managers.ElmLinkingListener
import elmadapter.Elm327Adapter
import localserver.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** The ELM job: vehicles and adapters from the server, scanning, linking, and vehicle data in the trip, with the stand-in ELM327. */
@RunWith(RobolectricTestRunner::class)
class VehicleElmManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val android = AndroidPart(app)
    private val server = LocalServer()
    private val settings = SdkSettings(app)
    /**
     * A getter, so each use reads whatever instance TrackingApi holds at that moment, including
     * after initialize.
     */
    private val api get() = TrackingApi.getInstance()
    private val bluetooth: BluetoothAdapter get() = app.getSystemService(BluetoothManager::class.java).adapter
    /**
     * The speed of 72 and rpm of 2150 are the values the trip test expects in VehicleIndicators.
     */
    private val adapter = Elm327Adapter("OBDII-BLE", "00:1D:A5:68:98:8B", speedKmh = 72, rpm = 2150)
    /**
     * A thread-safe list, so adding callbacks from any thread while the test thread reads it does
     * not race.
     */
    private val events = CopyOnWriteArrayList<String>()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Clears the static field so no adapter set during an earlier test carries over into this
        // application.
        BluetoothUtils.mBluetoothAdapter = null
        // Bluetooth reports on, so scans and connections are not refused.
        shadowOf(bluetooth).setState(BluetoothAdapter.STATE_ON)
        settings.overrideServerFromRemoteConfig = server.start()
        settings.setDeviceId(TOKEN)
        settings.isSdkEnable = true
        // CAR is the only vehicle the server lists, which is why linking to any other token fails.
        server.config(TOKEN).add("Vehicles", JsonParser.parseString("""[{"Token":"$CAR","Name":"Family car"}]"""))
        install(adapter)
    }

    @After
    fun tearDown() {
        api.elmManager?.quit()
        server.stop()
    }

    /** Starts the SDK with ELM on and a linking listener that notes every callback. */
    private fun start() {
        // autoStartOn(false) keeps trips from starting on their own. A trip then begins only from
        // the ELM connection or a manual call.
        api.initialize(app, Settings().autoStartOn(false).elmOn(true))
        android.settle()
        // elmManager exists only after initialize has settled, and the !! throws otherwise.
        api.elmManager!!.registerLinkingListener(object : ElmLinkingListener {
            override fun onScanningComplete(devices: List<ElmDevice>) { events += "found " + devices.map { it.deviceName } }
            override fun onScanningFailed(error: ElmLinkingError) { events += "scan failed $error" }
            override fun onLinkingComplete(vehicleToken: String, elmMac: String) { events += "linked $elmMac to $vehicleToken" }
            override fun onLinkingFailed(error: ElmLinkingError) { events += "link failed $error" }
        })
    }

    /** The adapter under Robolectric's Bluetooth: named, and answering on every GATT the SDK opens to it. */
    private fun install(elm: Elm327Adapter) {
        val device = shadowOf(bluetooth.getRemoteDevice(elm.mac))
        device.setName(elm.name)
        // Each time the SDK connects, the callback is wrapped by the adapter, its service becomes
        // discoverable and the connection is reported. The report is posted to the main looper, so
        // it arrives after the connect call has returned.
        device.setGattConnectionInterceptor { gatt ->
            val shadow = shadowOf(gatt)
            shadow.setGattCallback(elm.attach(shadow.gattCallback))
            shadow.addDiscoverableService(elm.service)
            Handler(Looper.getMainLooper()).post { shadow.notifyConnection(elm.mac) }
        }
    }

    /** Each device's advertisement reaches the running scans. */
    private fun advertise(vararg elms: Elm327Adapter) = elms.forEach { elm ->
        val result = ScanResult(bluetooth.getRemoteDevice(elm.mac), ScanRecord.parseFromBytes(elm.advertisement()), -60, SystemClock.elapsedRealtimeNanos())
        // Goes only to scans registered at this moment. With no scan running, nothing is
        // delivered.
        shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** The adapter talks on its own threads: settles until [done] or 10 s. */
    private fun await(done: () -> Boolean) {
        // 100 rounds with 100 ms sleeps give about 10 s. On timeout it returns quietly, and the
        // asserts that follow report the failure.
        repeat(100) {
            android.settle()
            if (done()) return
            Thread.sleep(100)
        }
    }

    /** The first linking callback, and a moment more for any second one. */
    private fun awaitLinkingResult() {
        await { events.isNotEmpty() }
        // A second callback arriving within this pause would add a second entry and fail the list
        // comparisons.
        Thread.sleep(300)
        android.settle()
    }

    @Test
    fun scanningFindsTheAdapterByItsMask() {
        start()
        api.elmManager!!.getElmDevices()
        android.settle()
        // Installed like the adapter but given a non-matching name, and announced below only by a
        // result with no record.
        val headphones = Elm327Adapter("Headphones", "11:22:33:44:55:66").also { install(it) }
        advertise(adapter)
        // A result may come without its advertisement record.
        val bare = ScanResult(bluetooth.getRemoteDevice(headphones.mac), null, -60, SystemClock.elapsedRealtimeNanos())
        shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, bare) }
        // Moves time on by 8 s so the scan has ended and its result is reported.
        android.settle(advanceMs = 8_000)

        // Only the adapter is listed: the headphones are left out, and the null record ends
        // neither the scan nor the report.
        assertEquals(listOf("found [OBDII-BLE]"), events)
    }

    @Test
    fun linkingStoresTheAdapterAndReportsCompletion() {
        start()
        api.elmManager!!.connectAndRegisterDevice(adapter.mac, CAR)
        awaitLinkingResult()

        assertEquals(listOf("linked ${adapter.mac} to $CAR"), events)
        // Stored as JSON mapping each vehicle token to its list of adapter MACs.
        assertEquals("""{"$CAR":["${adapter.mac}"]}""", settings.vehiclesAndDeviceMacAddresses)
        assertEquals(CAR, server.elms.single()["CarToken"].asString)
    }

    @Test
    fun linkToAnUnknownVehicleReportsOneFailure() {
        start()
        val device = shadowOf(bluetooth.getRemoteDevice(adapter.mac))
        // Counts the GATT objects that already exist, so the one opened by this link attempt can
        // be picked out below.
        val earlier = device.bluetoothGatts.size
        api.elmManager!!.connectAndRegisterDevice(adapter.mac, "car-sold")
        awaitLinkingResult()

        assertEquals(listOf("link failed ${ElmLinkingError.SERVER_ERROR_UNKNOWN}"), events)
        assertFalse(adapter.mac in settings.vehiclesAndDeviceMacAddresses)
        // The server has an entry for the adapter but no vehicle set on it.
        assertFalse(server.elms.single().has("CarToken"))
        // The GATT opened for the failed link is closed.
        assertTrue(shadowOf(device.bluetoothGatts.drop(earlier).single()).isClosed)
    }

    @Test
    fun unreachableServerWhileLinkingReportsOneFailure() {
        start()
        // ServerSocket(0) takes a free port and use closes it again, so the URL points at a port
        // where nothing listens.
        settings.overrideServerFromRemoteConfig = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        api.elmManager!!.connectAndRegisterDevice(adapter.mac, CAR)
        awaitLinkingResult()

        assertEquals(listOf("link failed ${ElmLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE}"), events)
    }

    @Test
    fun linkingADeviceThatIsNoAdapterReportsOneFailure() {
        start()
        // Another kind of BLE device: no ELM characteristic to write to, so no command is ever answered.
        val mac = "11:22:33:44:55:66"
        // Replaces the adapter's interceptor for this address. The only service offered has no
        // characteristics.
        shadowOf(bluetooth.getRemoteDevice(mac)).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY))
            Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(mac) }
        }
        api.elmManager!!.connectAndRegisterDevice(mac, CAR)
        // Moves time on by 10 s before waiting, so any delay the SDK counts in looper time while
        // initializing can run out.
        android.settle(advanceMs = 10_000)
        awaitLinkingResult()

        assertEquals(listOf("link failed ${ElmLinkingError.DEVICE_INITIALIZE_FAILED}"), events)
    }

    @Test
    fun connectedAdapterStartsATripWithItsSpeedAndRpm() {
        // The server already lists the adapter under the vehicle: the SDK syncs it and listens for it.
        server.elms += JsonObject().apply { addProperty("Id", 1); addProperty("Mac", adapter.mac); addProperty("CarToken", CAR) }
        // The air flow is asked for too, and the car reports no fuel rate: consumption comes from the air flow.
        server.config(TOKEN).add("ElmFrequency", JsonParser.parseString("""{"VehicleSpeed":5,"Rpm":5,"Maf":5}"""))
        start()
        // The trip starts from the ELM connection alone, before any location is given.
        await { api.isTracking }

        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        var second = 0L
        // Each round gives one location 1 s later, 2e-4 degree further north (about 22 m). The
        // reported speed of 20 m/s is the adapter's 72 km/h.
        await {
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.0 + second * 2e-4
                longitude = 13.4
                speed = 20f
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = ++second * 1_000_000_000L
            })
            android.settle(advanceMs = 1_000)
            samplesWithFuelConsumption() > 0
        }
        // Stops the trip manually. The 600 ms that follow let the finished track be uploaded.
        api.queue.putUpdateTracker(false, true, stopReason = StopReasons.StopTrackingManually.value)
        android.settle(advanceMs = 600)

        val track = server.tracks.getValue(TOKEN).single()
        assertEquals(StartReasons.ElmDeviceConnected.value, track["StartReason"].asString)
        val allIndicators = track["Points"].asJsonArray
            .mapNotNull { it.asJsonObject["VehicleIndicators"]?.takeIf { v -> v.isJsonObject }?.asJsonObject }
        val indicators = allIndicators.first { it.has("FuelConsumption") }
        assertEquals(72.0, indicators["VehicleSpeed"].asDouble, 0.0)
        assertEquals(2150.0, indicators["Rpm"].asDouble, 0.0)
        assertEquals(CAR, indicators["VehicleToken"].asString)
        // The VIN is checked in the first indicators entry, which need not be the one with fuel
        // consumption.
        assertEquals(adapter.vin, allIndicators.first()["VIN"]?.asString)
        // 6 g/s of air at 72 km/h: 6 / 14.7 / 750 g/ml * 3600 s = 1.96 l/h, so 2.72 l per 100 km.
        assertEquals(2.72, indicators["FuelConsumption"].asDouble, 0.01)
    }

    /**
     * Counts, across all unsent tracks, the stored samples whose vehicleIndicators text contains
     * FuelConsumption.
     */
    private fun samplesWithFuelConsumption() = Database(app).let { db ->
        TrackDao(db).selectAllUnsentTracks().sumOf { t -> TrackSamplesDao(db).selectSamplesByTrackId(t.trackId.toLong()).count { it.vehicleIndicators?.contains("FuelConsumption") == true } }
    }

    private companion object {
        /**
         * The device token the server keys this test's config, tracks and ELM entries by.
         */
        const val TOKEN = "device-elm"
        const val CAR = "car-1"
    }
}
