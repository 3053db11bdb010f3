/*
 * Builds the SQL text for one SQLite table of samples. String constants name every column, and
 * static methods turn them into the CREATE TABLE statement, two row lookups by unique_id and
 * number, and ALTER TABLE statements that each add one column. Every statement is built from the
 * same constants, so renaming one changes the schema and every query that uses it. The columns
 * added by the ALTER methods are already in the CREATE statement, so those methods fit only a
 * table created without them, because SQLite rejects ADD COLUMN for a column that already exists.
 */
package com.pelnorix.android.tracking.data.db.tables;

public class SampleTable {

    /**
     * Table name, also used to qualify unique_id and number in the lookup queries.
     */
    public static final String TABLE = "SampleTable";
    public static final String TIMESTAMP = "timestamp";
    public static final String TICK_TIMESTAMP = "tick_timestamp";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String COURSE = "course";
    public static final String HEIGHT = "height";
    public static final String ACCELERATION = "acceleration";
    public static final String SPEED_KMH = "speed_kmh";
    public static final String LATERAL = "lateral";
    public static final String YAW = "yaw";
    public static final String NUMBER = "number";
    public static final String MIDSPEED = "midSpeed";
    public static final String DECELERATION = "deceleration";
    public static final String TOTAL_METERS = "total_meters";
    public static final String UNIQUE_ID = "unique_id";
    public static final String ESTABLISHED_INDEXA = "established_indexA";
    public static final String ESTABLISHED_INDEXB = "established_indexB";
    /**
     * This column, like end_date and device_id, is declared as STRING, which is not one of
     * SQLite's type names. Under SQLite's affinity rules such a column gets NUMERIC affinity, so a
     * value that reads as a number is stored as a number.
     */
    public static final String START_DATE= "start_date";
    public static final String END_DATE = "end_date";
    public static final String DEVICE_ID = "device_id";

    public static final String ACCELERATION_X = "acceleration_x";
    public static final String ACCELERATION_Y = "acceleration_y";
    public static final String ACCELERATION_Z = "acceleration_z";
    public static final String GYROSCOPE_X = "gyroscope_x";
    public static final String GYROSCOPE_Y = "gyroscope_y";
    public static final String GYROSCOPE_Z = "gyroscope_z";

    public static final String ACCELERATION_X_ORIGINAL = "acceleration_x_original";
    public static final String ACCELERATION_Y_ORIGINAL = "acceleration_y_original";
    public static final String ACCELERATION_Z_ORIGINAL = "acceleration_z_original";
    public static final String GYROSCOPE_X_ORIGINAL = "gyroscope_x_original";
    public static final String GYROSCOPE_Y_ORIGINAL = "gyroscope_y_original";
    public static final String GYROSCOPE_Z_ORIGINAL = "gyroscope_z_original";

    /**
     * For a table made by this statement, SELECT * returns the columns in this order. In a table
     * extended by the ALTER methods, the added columns come last. ID is the autoincrementing row
     * key and has no constant of its own.
     */
    public static String getCreateTableQuery() {
        // Each fragment ends in a comma except the last, which is followed by the closing
        // parenthesis. A column appended at the end needs a comma added to the line before it.
        return "CREATE TABLE " + TABLE + "( "
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + LATITUDE + " REAL,"
                + LONGITUDE + " REAL,"
                + TIMESTAMP + " INTEGER,"
                + TICK_TIMESTAMP + " INTEGER,"
                + SPEED_KMH + " REAL,"
                + MIDSPEED + " REAL,"
                + COURSE + " REAL,"
                //int
                + HEIGHT + " INTEGER,"
                + ACCELERATION + " REAL,"
                + DECELERATION + " REAL,"
                + LATERAL + " REAL,"
                + YAW + " REAL,"
                + TOTAL_METERS + " REAL,"

                //int
                + ESTABLISHED_INDEXA + " INTEGER,"
                + ESTABLISHED_INDEXB + " INTEGER,"
                + START_DATE + " STRING,"
                + END_DATE + " STRING,"
                + UNIQUE_ID + " INTEGER,"
                + NUMBER + " INTEGER,"
                + DEVICE_ID + " STRING,"
                + ACCELERATION_X + " REAL,"
                + ACCELERATION_Y + " REAL,"
                + ACCELERATION_Z + " REAL,"
                + GYROSCOPE_X + " REAL,"
                + GYROSCOPE_Y + " REAL,"
                + GYROSCOPE_Z + " REAL,"
                + ACCELERATION_X_ORIGINAL + " REAL,"
                + ACCELERATION_Y_ORIGINAL + " REAL,"
                + ACCELERATION_Z_ORIGINAL + " REAL,"
                + GYROSCOPE_X_ORIGINAL + " REAL,"
                + GYROSCOPE_Y_ORIGINAL + " REAL,"
                + GYROSCOPE_Z_ORIGINAL + " REAL "
                + ");";
    }

    /**
     * Returns the rows of the bound unique_id whose number is the smallest among that track's rows;
     * the one bound value (?1) serves both the outer query and the subquery. If no row has that
     * unique_id, MIN gives NULL, the equality is never true, and the result is empty.
     */
    public static String getByMinNumberAndUniqueId() {
        return "SELECT * FROM " + SampleTable.TABLE + " WHERE " + SampleTable.TABLE + "." + SampleTable.UNIQUE_ID + " = ?1 AND " +
                SampleTable.TABLE + "." + SampleTable.NUMBER + "=(SELECT MIN(" + SampleTable.NUMBER + ") FROM " + SampleTable.TABLE + " WHERE " + SampleTable.TABLE + "." + SampleTable.UNIQUE_ID + " = ?1)";
    }

    /**
     * Same shape as the MIN query above but picks the largest number. If several rows of the
     * unique_id share that number, all of them are returned, and an unknown unique_id yields no
     * rows. The ?1 placeholder appears twice, so one bound argument fills both.
     */
    public static String getByMaxNumberAndUniqueId() {
        return "SELECT * FROM " + SampleTable.TABLE + " WHERE " + SampleTable.TABLE + "." + SampleTable.UNIQUE_ID + " = ?1 AND " +
                SampleTable.TABLE + "." + SampleTable.NUMBER + "=(SELECT MAX(" + SampleTable.NUMBER + ") FROM " + SampleTable.TABLE + " WHERE " + SampleTable.TABLE + "." + SampleTable.UNIQUE_ID + " = ?1)";
    }

    /**
     * Each of these twelve methods returns an ALTER statement for one sensor column that the
     * CREATE statement already defines. Running one a second time on the same table fails because
     * the column then exists.
     */
    public static String getAlterAccelerationXQuery() {
        return addNewColumnInTable(TABLE, ACCELERATION_X, "REAL");
    }

    public static String getAlterAccelerationYQuery() {
        return addNewColumnInTable(TABLE, ACCELERATION_Y, "REAL");
    }

    public static String getAlterAccelerationZQuery() {
        return addNewColumnInTable(TABLE, ACCELERATION_Z, "REAL");
    }

    public static String getAlterGyroscopeXQuery() {
        return addNewColumnInTable(TABLE, GYROSCOPE_X, "REAL");
    }

    public static String getAlterGyroscopeYQuery() {
        return addNewColumnInTable(TABLE, GYROSCOPE_Y, "REAL");
    }

    public static String getAlterGyroscopeZQuery() {
        return addNewColumnInTable(TABLE, GYROSCOPE_Z, "REAL");
    }

    public static String getAlterAccelerationXOriginalQuery() {
        return addNewColumnInTable(TABLE, ACCELERATION_X_ORIGINAL, "REAL");
    }

    public static String getAlterAccelerationYOriginalQuery() {
        return addNewColumnInTable(TABLE, ACCELERATION_Y_ORIGINAL, "REAL");
    }

    public static String getAlterAccelerationZOriginalQuery() {
        return addNewColumnInTable(TABLE, ACCELERATION_Z_ORIGINAL, "REAL");
    }

    public static String getAlterGyroscopeXOriginalQuery() {
        return addNewColumnInTable(TABLE, GYROSCOPE_X_ORIGINAL, "REAL");
    }

    public static String getAlterGyroscopeYOriginalQuery() {
        return addNewColumnInTable(TABLE, GYROSCOPE_Y_ORIGINAL, "REAL");
    }

    public static String getAlterGyroscopeZOriginalQuery() {
        return addNewColumnInTable(TABLE, GYROSCOPE_Z_ORIGINAL, "REAL");
    }

    /**
     * Concatenates the parts with no quoting and no trailing semicolon. For example, (TABLE,
     * GYROSCOPE_X, "REAL") gives "ALTER TABLE SampleTable ADD COLUMN gyroscope_x REAL". The
     * arguments go into the text as raw SQL, so they must be plain identifiers and a type name.
     */
    private static String addNewColumnInTable(String table, String column, String type) {
        return "ALTER TABLE " + table + " ADD COLUMN " + column + " " + type;
    }

    /**
     * Writes its statement inline instead of calling addNewColumnInTable, giving "ALTER TABLE
     * SampleTable ADD COLUMN tick_timestamp INTEGER".
     */
    public static String getAlterTableTickTimestampQuery() {
        return "ALTER TABLE " + TABLE + " ADD COLUMN " + TICK_TIMESTAMP + " INTEGER";
    }

}
