/*
 * Names the columns of the realtime point table and builds its SQL: one CREATE TABLE statement,
 * and a plain SELECT that can take a LIMIT. RTDDatabase builds its queries from TABLE and
 * DEVICE_DT.
 */
package com.pelnorix.v2.sdk.model.databaseRTD

internal object RTDPointTable {

  const val TABLE = "RTDTable"

  /**
   * Declared STRING UNIQUE PRIMARY KEY. SQLite gives the type name STRING numeric affinity, so an
   * Id made only of digits is stored as a number.
   */
  const val ID = "Id"

  const val LATITUDE = "Latitude"
  const val LONGITUDE = "Longitude"
  const val ALTITUDE = "Altitude"
  const val COURSE = "Course"
  const val ACCURACY = "Accuracy"
  const val SPEED = "Speed"
  const val SATELLITES_COUNT = "SatellitesCount"

  const val ACC_X = "AccX"
  const val ACC_Y = "AccY"
  const val ACC_Z = "AccZ"
  const val GYRO_X = "GyroX"
  const val GYRO_Y = "GyroY"
  const val GYRO_Z = "GyroZ"

  const val POWER_STATUS = "PowerStatus"
  const val BATTERY = "Battery"
  const val BATTERY_VOLTAGE = "BatteryVoltage"

  const val MESSAGE_TYPE = "MessageType"
  /**
   * This is the device timestamp that getPoints sorts by whenever it is given a limit.
   */
  const val DEVICE_DT = "DeviceDT"
  const val NETWORK_STATUS = "NetworkStatus"
  const val STATUS = "Status"
  const val VEHICLES_INDICATOR = "VehicleIndicators"
  const val USER_ID = "UserId"

  const val INITIAL_ODOMETER = "OdometerInitialValue"
  const val COORDS = "Coords"
  const val EVENTS = "Events"

  val selectAllQuery = "SELECT * FROM $TABLE"

  /**
   * The gyro columns are INTEGER while the accelerometer columns are REAL. Under SQLite's INTEGER
   * affinity, a value with a fraction, such as 0.5, is still kept as REAL rather than cut to 0.
   */
  fun getCreateTableQuery(): String =
    "CREATE TABLE $TABLE " +
    " ( " +
    "$ID STRING UNIQUE PRIMARY KEY," +

    "$ACC_X REAL," +
    "$ACC_Y REAL," +
    "$ACC_Z REAL," +
    "$POWER_STATUS STRING," +
    "$BATTERY INTEGER," +
    "$BATTERY_VOLTAGE INTEGER," +

    "$LATITUDE REAL," +
    "$LONGITUDE REAL," +
    "$ALTITUDE REAL," +
    "$COURSE REAL," +
    "$ACCURACY REAL," +
    "$SATELLITES_COUNT INTEGER," +

    "$DEVICE_DT INTEGER," +
    "$GYRO_X INTEGER," +
    "$GYRO_Y INTEGER," +
    "$GYRO_Z INTEGER," +
    "$MESSAGE_TYPE STRING," +
    "$NETWORK_STATUS STRING," +
    "$SPEED REAL," +
    "$STATUS STRING," +
    "$USER_ID STRING," +
    "$VEHICLES_INDICATOR STRING," +
    "$EVENTS STRING," +
    "$INITIAL_ODOMETER INTEGER" +

    " );"

  /**
   * A null limit returns every row. A limit of 10 gives "SELECT * FROM RTDTable LIMIT 10", with no
   * ORDER BY, unlike getPoints.
   */
  fun createSelectQuery(limit: Int?): String =
    if (limit == null) selectAllQuery else "$selectAllQuery" + " LIMIT $limit"

}
