package com.pelnorix.v2.sdk.model.database.tables

/** Heartbeats kept until sent, as JSON text. */
object HeartbeatTable {
    const val TABLE = "HeartbeatTable"
    val createTableQuery get() = createTable(TABLE, listOf("heartbeat_json TEXT"), id = "id")
}

/** The last points of each closed track, keyed by the track's row id (track_id). */
object LastKnownPointTable {
    const val TABLE = "LastKnownPointTable"
    val createTableQuery get() = createTable(TABLE, listOf("track_id INTEGER", "latitude REAL", "longitude REAL",
        "accuracy REAL", "point_date TEXT", "point_origin TEXT"), id = "id")
}

/** HF accident buffers; their samples are in RawSampleTable under BUFFER_ID = UUID. */
object BufferTable {
    const val TABLE = "BufferTable"
    val createTableQueryV1 get() = createTable(TABLE, listOf("UUID TEXT", "TIME_START INTEGER"))
}

/** The raw sensor samples of the HF buffers; SAMPLE_SOURCE is the SampleSource ordinal. */
object RawSampleTable {
    const val TABLE = "RawSamplesTable"
    val createTableQueryV1 get() = createTable(TABLE, listOf("BUFFER_ID TEXT", "ACC_X REAL", "ACC_Y REAL", "ACC_Z REAL",
        "GPS_SPEED REAL", "GYRO_X REAL", "GYRO_Y REAL", "GYRO_Z REAL", "TIME INTEGER", "SAMPLE_SOURCE INTEGER", "SAMPLE_INDEX INTEGER"))
}

/* Tables of databases older than version 4, dropped by its upgrade step; only their names remain. */

object ActivityTable {
    const val TABLE = "ActivityTable"
}

object OutputModelTable {
    const val TABLE = "OutputModelTable"
}

object LocationTable {
    const val TABLE = "LocationTable"
}
