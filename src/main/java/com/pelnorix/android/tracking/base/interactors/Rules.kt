package com.pelnorix.android.tracking.base.interactors

import com.google.gson.Gson
import com.pelnorix.android.tracking.data.db.models.InputModel
import com.pelnorix.android.tracking.data.db.models.OutputModel
import com.pelnorix.android.tracking.data.sensors.models.Event
import com.pelnorix.android.tracking.data.sensors.models.PointEnd
import com.pelnorix.android.tracking.data.sensors.models.PointStart
import com.pelnorix.android.tracking.data.sensors.models.RangeValue
import com.pelnorix.android.tracking.data.sensors.models.Vector
import com.pelnorix.android.tracking.data.sensors.models.VectorEvent
import com.pelnorix.android.tracking.data.sensors.models.buffers.RawSample
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import java.util.UUID
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The driving engine, written in Kotlin where the SDK once loaded a native library (callers still
 * use the JNI names). It holds the state of the running trip:
 * - the phone's place in the vehicle: gravity, a slow low-pass of the accelerometer, gives "up";
 *   the heading (which horizontal phone direction points forward) is fitted from the GPS
 *   acceleration along the way and across it against the measured horizontal acceleration;
 * - per fix (work): speed, distance, acceleration, lateral acceleration, yaw and the sensors in the
 *   vehicle frame; driving events are detected on these values;
 * - per HF sensor sample (rotateAxisJNI): the vehicle-frame acceleration for the quantiles and,
 *   with accident detection on, the raw samples before and after a strong impact.
 * Vehicle frame: x forward (direct), y left (lateral), z up (vertical); m/s² with gravity removed.
 * The recorder, the HF sensor thread and the queue call in, so every member is synchronized.
 */
object Rules {
    private const val G = 9.80665
    private const val GRAVITY_TAU_MS = 4000.0   // slow gravity: the phone's mount
    private const val FAST_TAU_MS = 300.0       // fast gravity: follows a phone in the hand
    private const val MOVING_MPS = 3.0
    private const val SIGNAL = 0.8              // m/s² of GPS acceleration: fit the heading above, track gravity below
    private const val HEADING_MIN_PAIRS = 5
    private const val REMOUNT_DEG = 30.0        // gravity moved this far from the mount ...
    private const val STEADY_DEG = 5.0          // ... and held still (fast within this of slow) ...
    private const val REMOUNT_MS = 10_000L      // ... this long: the phone has a new mount
    private const val HYSTERESIS = 0.6          // an event goes on while above this share of its threshold
    private const val GOOD_ACCURACY_M = 20.0
    private const val IMPACT = 4 * G
    private const val BEFORE_SIZE = 300         // raw samples kept before an impact (~5 s at 60 Hz)
    private const val AFTER_SIZE = 300
    private val AXES = listOf("Direct", "Lateral", "Vertical")

    /** A fix, or an HF sample while an accident is followed. Speed in m/s, tilt in degrees. */
    private class Point(
        val time: Long, val lat: Double, val lon: Double, val speed: Double, val accuracy: Double,
        val direct: Double, val lateral: Double, val vertical: Double, val tilt: Double = 0.0
    )

    /** An event being followed: it opens at start; points are the samples that carry it on. */
    private class Ongoing(val type: String, val value: (Point) -> Double, val start: Point, val prevEventSpeed: Double) {
        val points = mutableListOf<Point>()
        lateinit var peak: Point
        var pure = 0.0

        fun add(p: Point) {
            points += p
            if (points.size == 1 || value(p) > value(peak)) peak = p
        }
    }

    private class Detector(val type: String, val threshold: Double, val value: (Point) -> Double) {
        var open: Ongoing? = null
    }

    /** Driving events found on the fixes: type, threshold, and the value compared with it. */
    private val detectors = listOf(
        Detector("Acceleration", 2.5) { it.direct },
        Detector("Braking", 3.0) { -it.direct },
        Detector("Cornering", 3.0) { abs(it.lateral) },
        Detector("Speeding", 120 / 3.6) { it.speed },  // no speed limit reaches the engine: 120 km/h
        // The phone turned away from its mount while driving: it is in the driver's hand.
        Detector("PhoneUsage", 30.0) { if (it.speed > MOVING_MPS) it.tilt else 0.0 }
    )

    private var adEnabled = false

    private var gravity: DoubleArray? = null
    private var quiet = true                    // the last fix showed no acceleration: gravity may follow
    private var fast = DoubleArray(3)
    private var sensorTime = 0L
    private var gravitySince = 0L
    private var mountUp: DoubleArray? = null
    private var mountAxis: DoubleArray? = null  // the phone axis the heading angle is measured from
    private var steadySince = 0L
    private var sumC = 0.0
    private var sumS = 0.0
    private var pairs = 0
    private var heading = 0.0

    private var last: Point? = null
    private var lastCourse = 0.0
    private var totalMeters = 0.0
    private val accSum = DoubleArray(3)         // HF accelerometer since the last fix
    private var accCount = 0
    private val window = List(3) { mutableListOf<Double>() }  // HF vehicle frame, for getQuantile

    private val finished = mutableListOf<Event>()
    private var prevEventSpeed = 0.0

    private val ring = ArrayDeque<RawSample>()
    private var before = emptyList<RawSample>()
    private val after = mutableListOf<RawSample>()
    private var bufferId: String? = null
    private var bufferTime = 0L
    private var ready = false
    private var accident: Ongoing? = null
    private var index = 0L

    /** One fix: kinematics from the GPS, sensors turned into the vehicle frame, events detected. */
    @Synchronized
    fun work(input: InputModel, withSensors: Boolean): OutputModel {
        val prev = last
        val dt = if (prev != null && input.time > prev.time) (input.time - prev.time) / 1000.0 else 0.0
        val meters = if (prev != null) distance(prev.lat, prev.lon, input.latitude, input.longitude) else 0.0
        val speed = input.speed ?: if (dt > 0) meters / dt else 0.0
        val course = input.course
            ?: if (prev != null && meters > 2) bearing(prev.lat, prev.lon, input.latitude, input.longitude) else lastCourse
        totalMeters += meters
        val along = if (dt > 0) (speed - (prev?.speed ?: speed)) / dt else 0.0
        // Counter-clockwise positive, so a left turn pulls to the left (positive lateral).
        val yaw = if (dt > 0 && speed > 1 && (prev?.speed ?: 0.0) > 1) -wrap(course - lastCourse) / dt else 0.0
        val lateral = speed * Math.toRadians(yaw)
        quiet = hypot(along, lateral) < SIGNAL

        // With HF running the mean of its samples since the last fix stands for the fix.
        var acc = doubleArrayOf(input.accX, input.accY, input.accZ)
        if (accCount > 0) acc = DoubleArray(3) { accSum[it] / accCount }
        val sensed = withSensors && norm(acc) >= 1.0  // an all-zero vector: no reading yet
        if (sensed && accCount == 0) updateGravity(acc, input.time)
        accSum.fill(0.0)
        accCount = 0
        if (sensed) fitHeading(acc, along, lateral, speed)
        val a = if (sensed) toVehicle(linear(acc)) else DoubleArray(3)
        val g = if (sensed) toVehicle(doubleArrayOf(input.gyroX, input.gyroY, input.gyroZ)) else DoubleArray(3)
        val tilt = mountUp?.let { angle(fast, it) } ?: 0.0

        val p = Point(input.time, input.latitude, input.longitude, speed, input.accuracy, along, lateral, a[2], tilt)
        if (prev != null && dt > 0) detect(p, prev, dt)
        last = p
        lastCourse = course
        return OutputModel(
            input.time, input.latitude, input.longitude, input.altitude, input.accuracy, speed, course, totalMeters,
            along, lateral, yaw, a[0], a[1], a[2], g[0], g[1], g[2], mountUp != null, pairs >= HEADING_MIN_PAIRS
        )
    }

    /**
     * The track sample for the newest fix of outputModels. With fullSensors it carries the
     * vehicle-frame and the original sensor values; quantile becomes a JSON object by axis.
     */
    @Synchronized
    fun doSample(
        outputModels: List<OutputModel>,
        fullSensors: Boolean,
        aV: VectorEvent,
        gV: VectorEvent,
        quantile: Array<RangeValue>?
    ): TrackSample {
        val o = outputModels.last()
        return TrackSample(
            latitude = o.latitude, longitude = o.longitude, accuracy = o.accuracy.toFloat(), timestamp = o.time / 1000,
            speedKmh = o.speed * 3.6, course = o.course, height = o.altitude.roundToInt(),
            acceleration = maxOf(o.acceleration, 0.0), deceleration = maxOf(-o.acceleration, 0.0), lateral = o.lateral,
            yaw = o.yaw, totalMeters = o.totalMeters, isEstablishedIndexA = o.establishedA, isEstablishedIndexB = o.establishedB
        ).apply {
            if (fullSensors) {
                accelerationX = o.accX; accelerationY = o.accY; accelerationZ = o.accZ
                gyroscopeX = o.gyroX; gyroscopeY = o.gyroY; gyroscopeZ = o.gyroZ
                accelerationXOrigin = aV.x; accelerationYOrigin = aV.y; accelerationZOrigin = aV.z
                gyroscopeXOrigin = gV.x; gyroscopeYOrigin = gV.y; gyroscopeZOrigin = gV.z
            }
            this.quantile = quantile?.takeIf { it.isNotEmpty() }?.let { q -> Gson().toJson(AXES.zip(q).toMap()) }
        }
    }

    /** One HF sample: returns the acceleration in the vehicle frame; watches for an impact. */
    @Synchronized
    fun rotateAxisJNI(aV: Vector, gV: Vector, lat: Double, lon: Double, speed: Float, accuracy: Float, timestamp: Long): Vector {
        val acc = doubleArrayOf(aV.x, aV.y, aV.z)
        val dt = if (sensorTime in 1 until timestamp) (timestamp - sensorTime) / 1000.0 else 0.0
        updateGravity(acc, timestamp)
        for (i in 0..2) accSum[i] += acc[i]
        accCount++
        val v = toVehicle(linear(acc))
        window.forEachIndexed { i, list -> list += v[i] }
        if (adEnabled) {
            val raw = RawSample(aV.x, aV.y, aV.z, speed.toDouble(), gV.x, gV.y, gV.z, timestamp, index++)
            watchImpact(raw, Point(timestamp, lat, lon, speed.toDouble(), accuracy.toDouble(), v[0], v[1], v[2]), dt)
        }
        return Vector(v[0], v[1], v[2])
    }

    @Synchronized
    fun setAccidentDetectionEnabled(isAdOn: Boolean) {
        adEnabled = isAdOn
        if (!isAdOn) {
            ring.clear()
            accident = null
            clearBuffers()
        }
    }

    /** The events finished since the last call. */
    @Synchronized
    fun getEventsJNI(): Array<Event>? = finished.toTypedArray().also { finished.clear() }

    @Synchronized
    fun clearEvents() = finished.clear()

    /** Ends the open events, so the next getEventsJNI returns them; a followed accident ends too. */
    @Synchronized
    fun closeEvents() {
        detectors.forEach { d -> d.open?.let { finish(it) }; d.open = null }
        accident?.let { endAccident(it) }
    }

    /** Forgets the trip: fixes, distance, events, quantile window and the phone's mount. */
    @Synchronized
    fun clear() {
        gravity = null
        mountUp = null
        mountAxis = null
        forgetHeading()
        last = null
        lastCourse = 0.0
        quiet = true
        totalMeters = 0.0
        accSum.fill(0.0)
        accCount = 0
        window.forEach { it.clear() }
        detectors.forEach { it.open = null }
        finished.clear()
        prevEventSpeed = 0.0
    }

    /** Max, 95 %, median, 5 % and min of the HF direct, lateral and vertical values since the last call. */
    @Synchronized
    fun getQuantile(): Array<RangeValue> {
        if (window[0].isEmpty()) return emptyArray()
        return Array(3) { range(window[it]) }.also { window.forEach { it.clear() } }
    }

    @Synchronized
    fun checkBuffers(): Boolean = ready

    @Synchronized
    fun clearBuffers() {
        before = emptyList()
        after.clear()
        bufferId = null
        bufferTime = 0
        ready = false
    }

    @Synchronized
    fun getBeforeBuffer(): List<RawSample> = before.toList()

    @Synchronized
    fun getAfterBuffer(): List<RawSample> = after.toList()

    @Synchronized
    fun getBufferId(): String? = bufferId

    @Synchronized
    fun getBufferTime(): Long = bufferTime

    // region events

    private fun detect(p: Point, prev: Point, dt: Double) {
        for (d in detectors) {
            val v = d.value(p)
            val open = d.open
            when {
                open == null && v > d.threshold ->
                    d.open = Ongoing(d.type, d.value, prev, prevEventSpeed).also { it.add(p); it.pure = dt }
                open == null -> Unit
                v > d.threshold * HYSTERESIS -> {
                    open.add(p)
                    if (v > d.threshold) open.pure += dt
                }
                else -> {
                    finish(open)
                    d.open = null
                }
            }
        }
    }

    /** Keeps the last raw samples; an impact opens a buffer that fills with the samples after it. */
    private fun watchImpact(raw: RawSample, p: Point, dt: Double) {
        val open = accident
        if (open != null) {
            after += raw
            open.add(p)
            if (magnitude(p) > IMPACT) open.pure += dt
            if (after.size >= AFTER_SIZE) endAccident(open)
        } else if (!ready && magnitude(p) > IMPACT) {
            before = ring.toList()
            after.clear()
            after += raw
            bufferId = UUID.randomUUID().toString()
            bufferTime = p.time
            accident = Ongoing("Accident", ::magnitude, p, prevEventSpeed).also { it.add(p); it.pure = dt }
        }
        ring.addLast(raw)
        if (ring.size > BEFORE_SIZE) ring.removeFirst()
    }

    private fun endAccident(open: Ongoing) {
        val peak = doubleArrayOf(open.peak.direct, open.peak.lateral, open.peak.vertical).map { abs(it) }
        finish(open, AXES[peak.indexOf(peak.max())])
        accident = null
        ready = true
    }

    /** Speeds of an event are in km/h, its times in seconds. */
    private fun finish(e: Ongoing, trigger: String? = null) {
        val end = e.points.last()
        val spanned = listOf(e.start) + e.points
        val speeds = spanned.map { it.speed * 3.6 }
        val event = Event(
            type = e.type,
            timeStart = e.start.time / 1000.0,
            duration = (end.time - e.start.time) / 1000.0,
            pureDuration = e.pure,
            speedStart = speeds.first(),
            speedStop = speeds.last(),
            speedMedian = quantile(speeds.sorted(), 0.5),
            prevEventSpeed = e.prevEventSpeed,
            accelerationDirect = e.peak.direct,
            accelerationLateral = e.peak.lateral,
            accelerationVertical = e.peak.vertical,
            accelerationDirectEnd = end.direct,
            accelerationLateralEnd = end.lateral,
            accelerationVerticalEnd = end.vertical,
            pointStart = PointStart(e.start.lat, e.start.lon),
            pointEnd = PointEnd(end.lat, end.lon),
            rangeDirect = range(e.points.map { it.direct }),
            rangeLateral = range(e.points.map { it.lateral }),
            rangeVertical = range(e.points.map { it.vertical }),
            rangeAccuracy = range(spanned.map { it.accuracy }),
            rangeSpeed = range(speeds),
            accidentTrigger = trigger,
            reliability = spanned.count { it.accuracy <= GOOD_ACCURACY_M }.toDouble() / spanned.size,
            uuid = UUID.randomUUID().toString()
        )
        finished += event
        prevEventSpeed = event.speedStop
    }

    private fun magnitude(p: Point) = sqrt(p.direct * p.direct + p.lateral * p.lateral + p.vertical * p.vertical)

    private fun range(values: List<Double>): RangeValue {
        val s = values.sorted()
        return RangeValue(s.last(), quantile(s, 0.95), quantile(s, 0.5), quantile(s, 0.05), s.first())
    }

    /** Linear interpolation between the closest ranks of a sorted list. */
    private fun quantile(sorted: List<Double>, q: Double): Double {
        val pos = q * (sorted.size - 1)
        val lo = pos.toInt()
        val hi = minOf(lo + 1, sorted.size - 1)
        return sorted[lo] + (sorted[hi] - sorted[lo]) * (pos - lo)
    }

    // endregion

    // region orientation

    /**
     * Slow gravity follows the accelerometer only while the GPS shows no acceleration, or a long
     * speed-up or braking would tilt it; fast gravity always follows.
     */
    private fun updateGravity(acc: DoubleArray, time: Long) {
        if (norm(acc) < 1.0) return  // no reading yet
        val g = gravity
        if (g == null) {
            gravity = acc.copyOf()
            fast = acc.copyOf()
            gravitySince = time
        } else {
            val dt = (time - sensorTime).coerceIn(0, 1000).toDouble()
            if (quiet) lowPass(g, acc, dt / (GRAVITY_TAU_MS + dt))
            lowPass(fast, acc, dt / (FAST_TAU_MS + dt))
        }
        sensorTime = time
        val up = mountUp
        val slow = gravity!!
        if (up == null) {
            if (time - gravitySince >= GRAVITY_TAU_MS) mount()
        } else if (angle(slow, up) > REMOUNT_DEG && angle(fast, slow) < STEADY_DEG) {
            if (steadySince == 0L) steadySince = time else if (time - steadySince >= REMOUNT_MS) mount()
        } else {
            steadySince = 0
        }
    }

    /** Takes the present gravity as the phone's mount; the heading is fitted anew. */
    private fun mount() {
        val up = unit(gravity!!)
        mountUp = up
        mountAxis = axisFor(up)
        forgetHeading()
    }

    private fun forgetHeading() {
        sumC = 0.0
        sumS = 0.0
        pairs = 0
        heading = 0.0
        steadySince = 0
    }

    /**
     * The measured horizontal acceleration h should be along * forward + lateral * left; the angle
     * of forward that fits all pairs best (least squares in the plane) is atan2(S, C).
     */
    private fun fitHeading(acc: DoubleArray, along: Double, lateral: Double, speed: Double) {
        val g = gravity ?: return
        if (mountUp == null || speed < MOVING_MPS || quiet) return
        val (e1, e2) = plane(unit(g))
        val lin = minus(acc, g)
        val h1 = dot(lin, e1)
        val h2 = dot(lin, e2)
        sumC += h1 * along + h2 * lateral
        sumS += h2 * along - h1 * lateral
        pairs++
        heading = atan2(sumS, sumC)
    }

    private fun linear(acc: DoubleArray) = gravity?.let { minus(acc, it) } ?: acc

    /** Phone frame to vehicle frame (forward, left, up); unchanged while gravity is unknown. */
    private fun toVehicle(v: DoubleArray): DoubleArray {
        val up = unit(gravity ?: return v)
        val (e1, e2) = plane(up)
        val forward = plus(scale(e1, cos(heading)), scale(e2, sin(heading)))
        return doubleArrayOf(dot(v, forward), dot(v, cross(up, forward)), dot(v, up))
    }

    /** Two unit vectors spanning the horizontal plane; the heading angle runs from the first. */
    private fun plane(up: DoubleArray): Pair<DoubleArray, DoubleArray> {
        var p = reject(mountAxis ?: axisFor(up), up)
        if (norm(p) < 0.3) p = reject(axisFor(up), up)
        val e1 = unit(p)
        return e1 to cross(up, e1)
    }

    private fun axisFor(up: DoubleArray) = if (abs(up[0]) < 0.9) doubleArrayOf(1.0, 0.0, 0.0) else doubleArrayOf(0.0, 1.0, 0.0)

    // endregion

    // region math

    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
    private fun norm(a: DoubleArray) = sqrt(dot(a, a))
    private fun scale(a: DoubleArray, k: Double) = DoubleArray(3) { a[it] * k }
    private fun unit(a: DoubleArray) = scale(a, 1 / norm(a))
    private fun plus(a: DoubleArray, b: DoubleArray) = DoubleArray(3) { a[it] + b[it] }
    private fun minus(a: DoubleArray, b: DoubleArray) = DoubleArray(3) { a[it] - b[it] }
    private fun reject(a: DoubleArray, up: DoubleArray) = minus(a, scale(up, dot(a, up)))
    private fun cross(a: DoubleArray, b: DoubleArray) =
        doubleArrayOf(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])

    private fun angle(a: DoubleArray, b: DoubleArray) =
        Math.toDegrees(acos((dot(a, b) / (norm(a) * norm(b))).coerceIn(-1.0, 1.0)))

    private fun lowPass(target: DoubleArray, x: DoubleArray, k: Double) {
        for (i in 0..2) target[i] += (x[i] - target[i]) * k
    }

    /** Degrees into -180..180. */
    private fun wrap(deg: Double) = ((deg % 360) + 540) % 360 - 180

    private fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    private fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val f1 = Math.toRadians(lat1)
        val f2 = Math.toRadians(lat2)
        val dLon = Math.toRadians(lon2 - lon1)
        val y = sin(dLon) * cos(f2)
        val x = cos(f1) * sin(f2) - sin(f1) * cos(f2) * cos(dLon)
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    // endregion
}
