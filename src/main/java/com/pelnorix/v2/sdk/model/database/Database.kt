/*
 * Builds one StorIO SQLite façade over a DbHelper-backed SQLite database and registers how each
 * stored model class is written, read and deleted. The constructor creates the helper, then the
 * init block wires the helper and every type mapping into a DefaultStorIOSQLite. Callers get the
 * finished object through getInstance() or the instance property, both typed as the StorIOSQLite
 * interface. Each Database object owns its own helper and StorIO instance, so two Database objects
 * mean two helpers over the same Context.
 */
package com.pelnorix.v2.sdk.model.database

import android.annotation.SuppressLint
import android.content.Context
import com.pushtorefresh.storio3.sqlite.SQLiteTypeMapping
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.impl.DefaultStorIOSQLite
import com.pelnorix.v2.sdk.model.database.models.Heartbeat
import com.pelnorix.v2.sdk.model.database.models.LastKnownPoint
import com.pelnorix.v2.sdk.model.database.models.RangeAccuracyDb
import com.pelnorix.v2.sdk.model.database.models.RangeDirectDb
import com.pelnorix.v2.sdk.model.database.models.RangeLateralDb
import com.pelnorix.v2.sdk.model.database.models.RangeSpeedDb
import com.pelnorix.v2.sdk.model.database.models.RangeVerticalDb
import com.pelnorix.v2.sdk.model.database.models.Track
import com.pelnorix.v2.sdk.model.database.models.TrackEventDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStartPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackEventStopPointDb
import com.pelnorix.v2.sdk.model.database.models.TrackSample
import com.pelnorix.v2.sdk.model.database.models.buffers.BufferDB
import com.pelnorix.v2.sdk.model.database.models.buffers.RawSampleDB
import com.pelnorix.v2.sdk.model.database.models.raw_tags.TagTransactionDb
import com.pelnorix.v2.sdk.model.database.resolvers.EventEndPointStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventEndPointStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventEndPointStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeAccuracyStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeAccuracyStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeAccuracyStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeDirectStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeDirectStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeDirectStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeLateralStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeLateralStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeLateralStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeSpeedStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeSpeedStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeSpeedStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeVerticalStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeVerticalStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventRangeVerticalStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStartPointStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStartPointStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStartPointStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.EventStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.HeartbeatStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.HeartbeatStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.HeartbeatStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.LastKnownPointStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.LastKnownPointStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.LastKnownPointStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.SampleStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.SampleStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.SampleStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.TrackStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.TrackStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.TrackStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.buffers.BufferDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.buffers.BufferGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.buffers.BufferPutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.rawsamples.RawSamplesDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.rawsamples.RawSamplesGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.rawsamples.RawSamplesPutResolver
import com.pelnorix.v2.sdk.model.database.resolvers.tag_transactions.TagTransactionSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.database.resolvers.tag_transactions.TagTransactionSQLiteGetResolver
import com.pelnorix.v2.sdk.model.database.resolvers.tag_transactions.TagTransactionSQLitePutResolver

/**
 * The object keeps the DbHelper built from the passed Context for its whole life; the annotation
 * only silences lint's static-field-leak check on that reference. Holding a Database in a
 * long-lived place therefore also holds whatever Context was given, so passing an application
 * Context avoids keeping an Activity alive.
 */
@SuppressLint("StaticFieldLeak")
class Database constructor(context: Context) {

    /**
     * Assigned exactly once, in the init block below; being a val, it can never be swapped for
     * another StorIO instance after construction.
     */
    private val sqliteDatabase: DefaultStorIOSQLite
    /**
     * Property initializers and init blocks run in declaration order, so this helper exists before
     * the init block reads it. If the init block were moved above this line, sqliteOpenHelper
     * would receive null and the builder would fail.
     */
    private val databaseHelper: DbHelper = DbHelper(context)

    /**
     * All setup happens here, once per Database object; no later call can add or replace a type
     * mapping, so the set registered below is fixed for the object's lifetime.
     */
    init {
        // Registers fifteen model classes, each with its own put, get and delete resolver. StorIO
        // picks a mapping by the class of the object, or the type asked for, whenever a put, get
        // or delete is run without an explicit resolver, so a new model class must get its own
        // addTypeMapping block here or such operations on it cannot run. The stop-point model is
        // paired with the EventEndPoint resolvers, so a search for StopPoint resolvers finds
        // nothing; the pairing is set only by this builder chain.
        sqliteDatabase = DefaultStorIOSQLite.builder()
            .sqliteOpenHelper(databaseHelper)
            //track sample
            .addTypeMapping(
                TrackSample::class.java,
                SQLiteTypeMapping.builder<TrackSample>()
                    .putResolver(SampleStorIOSQLitePutResolver())
                    .getResolver(SampleStorIOSQLiteGetResolver())
                    .deleteResolver(SampleStorIOSQLiteDeleteResolver())
                    .build()
            )
            //track
            .addTypeMapping(
                Track::class.java,
                SQLiteTypeMapping.builder<Track>()
                    .putResolver(TrackStorIOSQLitePutResolver())
                    .getResolver(TrackStorIOSQLiteGetResolver())
                    .deleteResolver(TrackStorIOSQLiteDeleteResolver())
                    .build()
            )
            //heartbeat
            .addTypeMapping(
                Heartbeat::class.java,
                SQLiteTypeMapping.builder<Heartbeat>()
                    .putResolver(HeartbeatStorIOSQLitePutResolver())
                    .getResolver(HeartbeatStorIOSQLiteGetResolver())
                    .deleteResolver(HeartbeatStorIOSQLiteDeleteResolver())
                    .build()
            )
            //LastKnownPointDb
            .addTypeMapping(
                LastKnownPoint::class.java,
                SQLiteTypeMapping.builder<LastKnownPoint>()
                    .putResolver(LastKnownPointStorIOSQLitePutResolver())
                    .getResolver(LastKnownPointStorIOSQLiteGetResolver())
                    .deleteResolver(LastKnownPointStorIOSQLiteDeleteResolver())
                    .build()
            )
            //TrackEventDb
            .addTypeMapping(
                TrackEventDb::class.java,
                SQLiteTypeMapping.builder<TrackEventDb>()
                    .putResolver(EventStorIOSQLitePutResolver())
                    .getResolver(EventStorIOSQLiteGetResolver())
                    .deleteResolver(EventStorIOSQLiteDeleteResolver())
                    .build()
            )
            //TrackEventStartPointDb
            .addTypeMapping(
                TrackEventStartPointDb::class.java,
                SQLiteTypeMapping.builder<TrackEventStartPointDb>()
                    .putResolver(EventStartPointStorIOSQLitePutResolver())
                    .getResolver(EventStartPointStorIOSQLiteGetResolver())
                    .deleteResolver(EventStartPointStorIOSQLiteDeleteResolver())
                    .build()
            )
            //TrackEventStopPointDb
            .addTypeMapping(
                TrackEventStopPointDb::class.java,
                SQLiteTypeMapping.builder<TrackEventStopPointDb>()
                    .putResolver(EventEndPointStorIOSQLitePutResolver())
                    .getResolver(EventEndPointStorIOSQLiteGetResolver())
                    .deleteResolver(EventEndPointStorIOSQLiteDeleteResolver())
                    .build()
            )
            //RangeDirectDb
            .addTypeMapping(
                RangeDirectDb::class.java,
                SQLiteTypeMapping.builder<RangeDirectDb>()
                    .putResolver(EventRangeDirectStorIOSQLitePutResolver())
                    .getResolver(EventRangeDirectStorIOSQLiteGetResolver())
                    .deleteResolver(EventRangeDirectStorIOSQLiteDeleteResolver())
                    .build()
            )
            //RangeLateralDb
            .addTypeMapping(
                RangeLateralDb::class.java,
                SQLiteTypeMapping.builder<RangeLateralDb>()
                    .putResolver(EventRangeLateralStorIOSQLitePutResolver())
                    .getResolver(EventRangeLateralStorIOSQLiteGetResolver())
                    .deleteResolver(EventRangeLateralStorIOSQLiteDeleteResolver())
                    .build()
            )
            //RangeVerticalDb
            .addTypeMapping(
                RangeVerticalDb::class.java,
                SQLiteTypeMapping.builder<RangeVerticalDb>()
                    .putResolver(EventRangeVerticalStorIOSQLitePutResolver())
                    .getResolver(EventRangeVerticalStorIOSQLiteGetResolver())
                    .deleteResolver(EventRangeVerticalStorIOSQLiteDeleteResolver())
                    .build()
            )
            //eventrangeaccuracy
            .addTypeMapping(
                RangeAccuracyDb::class.java,
                SQLiteTypeMapping.builder<RangeAccuracyDb>()
                    .putResolver(EventRangeAccuracyStorIOSQLitePutResolver())
                    .getResolver(EventRangeAccuracyStorIOSQLiteGetResolver())
                    .deleteResolver(EventRangeAccuracyStorIOSQLiteDeleteResolver())
                    .build()
            )
            //eventrangespeed
            .addTypeMapping(
                RangeSpeedDb::class.java,
                SQLiteTypeMapping.builder<RangeSpeedDb>()
                    .putResolver(EventRangeSpeedStorIOSQLitePutResolver())
                    .getResolver(EventRangeSpeedStorIOSQLiteGetResolver())
                    .deleteResolver(EventRangeSpeedStorIOSQLiteDeleteResolver())
                    .build()
            )
            .addTypeMapping(
                TagTransactionDb::class.java,
                SQLiteTypeMapping.builder<TagTransactionDb>()
                    .putResolver(TagTransactionSQLitePutResolver())
                    .getResolver(TagTransactionSQLiteGetResolver())
                    .deleteResolver(TagTransactionSQLiteDeleteResolver())
                    .build()
            )
            .addTypeMapping(
                RawSampleDB::class.java,
                SQLiteTypeMapping.builder<RawSampleDB>()
                    .putResolver(RawSamplesPutResolver())
                    .getResolver(RawSamplesGetResolver())
                    .deleteResolver(RawSamplesDeleteResolver())
                    .build()
            )
            .addTypeMapping(
                BufferDB::class.java,
                SQLiteTypeMapping.builder<BufferDB>()
                    .putResolver(BufferPutResolver())
                    .getResolver(BufferGetResolver())
                    .deleteResolver(BufferDeleteResolver())
                    .build()
            )
            .build()
    }

    /**
     * Returns the same object on every call, exposed as the StorIOSQLite interface so callers
     * cannot reach the DefaultStorIOSQLite builder-level API.
     */
    fun getInstance(): StorIOSQLite {
        return sqliteDatabase
    }

    /** The same StorIOSQLite in the property form that most DAOs read. */
    val instance: StorIOSQLite
        /**
         * Without this JvmName the getter would compile to getInstance() and clash on the JVM with
         * the function above, which has the same signature; Java callers therefore see this getter
         * as instance(), while Kotlin code reads it as a property.
         */
        @JvmName("instance") get() = sqliteDatabase
}
