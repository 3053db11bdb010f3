/*
 * Stores realtime points in one SQLite table through StorIO, turning each RTDPointDataDb into a
 * row and back with the put, get and delete resolvers in its type mapping. Every operation ends in
 * executeAsBlocking, so each call blocks the calling thread until SQLite finishes.
 */
package com.pelnorix.v2.sdk.model.databaseRTD

import android.content.Context

import com.pushtorefresh.storio3.sqlite.SQLiteTypeMapping
import com.pushtorefresh.storio3.sqlite.impl.DefaultStorIOSQLite
import com.pushtorefresh.storio3.sqlite.queries.Query
import com.pushtorefresh.storio3.sqlite.queries.RawQuery
import com.pelnorix.v2.sdk.model.databaseRTD.models.RTDPointDataDb
import com.pelnorix.v2.sdk.model.databaseRTD.resolvers.RTDDeleteResolver
import com.pelnorix.v2.sdk.model.databaseRTD.resolvers.RTDGetResolver
import com.pelnorix.v2.sdk.model.databaseRTD.resolvers.RTDPutResolver

internal class RTDDatabase(context: Context) {

  private val helper = RTDDatabaseHelper(context)

  /**
   * RTDPointDataDb is the only class with a type mapping here, so put, get and delete by object
   * work only for it.
   */
  private val database = DefaultStorIOSQLite.builder()
    .sqliteOpenHelper(helper)
    .addTypeMapping(RTDPointDataDb::class.java, SQLiteTypeMapping.builder<RTDPointDataDb>()
      .putResolver(RTDPutResolver())
      .getResolver(RTDGetResolver())
      .deleteResolver(RTDDeleteResolver())
      .build())
    .build()

  fun putPoint(point: RTDPointDataDb): Boolean {
    val response = database.put()
      .`object`(point)
      .prepare()
      .executeAsBlocking()
    // True only when the put inserted a new row; it is false when the resolver updated a row
    // instead.
    return response.wasInserted()
  }

  fun getPoints(limit: Int? = null): List<RTDPointDataDb> {
    // Without a limit, rows come back in no stated order. With a limit, rows are first sorted by
    // DEVICE_DT ascending, so a limit of 50 returns the 50 points with the oldest device time.
    val query = if (limit == null) Query.builder()
      .table(RTDPointTable.TABLE)
      .build()
    else Query.builder()
      .table(RTDPointTable.TABLE)
      .orderBy("${RTDPointTable.DEVICE_DT} ASC")
      .limit(limit)
      .build()

    return database.get()
      .listOfObjects(RTDPointDataDb::class.java)
      .withQuery(query)
      .prepare()
      .executeAsBlocking()
  }

  /**
   * Maps each per-object result to its deleted-row count, so a point that is no longer stored
   * counts 0.
   */
  fun deletePoints(vararg points: RTDPointDataDb): List<Int> {
    return database.delete()
      .objects(points.toList())
      .prepare()
      .executeAsBlocking()
      .results().values.map { it.numberOfRowsDeleted() }
  }

  /**
   * A raw DELETE empties the whole table directly and skips the delete resolver.
   */
  fun clearDatabase() {
    database.executeSQL()
      .withQuery(RawQuery.builder()
        .query("DELETE FROM ${RTDPointTable.TABLE};")
        .build())
      .prepare()
      .executeAsBlocking()
  }
}
