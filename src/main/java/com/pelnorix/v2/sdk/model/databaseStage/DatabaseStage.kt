/*
 * Builds the StorIO database for the stage tables and hands it out. The constructor makes a
 * DbHelperStage for the given context. It then gives DefaultStorIOSQLite put, get and delete
 * resolvers for six model classes: tracks, start and finish address parts, track points, short
 * tracks and track tags. Callers reach the database only through getInstance, which returns the
 * one StorIOSQLite built here. Creating and upgrading the file stay with DbHelperStage, which
 * StorIO uses when the database is first opened.
 */
package com.pelnorix.v2.sdk.model.databaseStage

import android.content.Context

import com.pushtorefresh.storio3.sqlite.SQLiteTypeMapping
import com.pushtorefresh.storio3.sqlite.StorIOSQLite
import com.pushtorefresh.storio3.sqlite.impl.DefaultStorIOSQLite
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressFinishPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.AddressStartPartsForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.ShortTrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackPointForDb
import com.pelnorix.v2.sdk.model.databaseStage.models.TrackTagForDb
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageShortTrackStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageShortTrackStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageShortTrackStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressFinishPartsStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressFinishPartsStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressFinishPartsStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressStartPartsStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressStartPartsStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackAddressStartPartsStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackDbStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackDbStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackDbStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackPointsStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackPointsStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackPointsStorIOSQLitePutResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackTagsStorIOSQLiteDeleteResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackTagsStorIOSQLiteGetResolver
import com.pelnorix.v2.sdk.model.databaseStage.resolvers.StageTrackTagsStorIOSQLitePutResolver

/**
 * Each DatabaseStage builds its own helper and StorIO instance over the same default file name.
 * Sharing one instance therefore keeps a single helper and connection, where two instances give
 * two separate handles to that file.
 */
class DatabaseStage(context: Context) {
    /**
     * No name or version is passed, so DbHelperStage falls back to DB_NAME_STAGE and
     * DB_STAGE_VERSION from its companion object.
     */
    private val databaseHelper: DbHelperStage = DbHelperStage(context)
    /**
     * Declared without an initializer, so the init block must set it exactly once before the
     * constructor returns.
     */
    private val sqliteDatabase: StorIOSQLite

    /**
     * Returns the same object on every call; nothing is built or opened here.
     */
    fun getInstance(): StorIOSQLite = sqliteDatabase

    /**
     * Property initialisers and init blocks run top to bottom, so databaseHelper must stay
     * declared above this block for the builder to receive a ready helper.
     */
    init {
        // Each model class needs its own type mapping. StorIO cannot put, get or delete an object
        // whose class is not registered here. A new stage table needs three things: its
        // resolvers, a mapping here, and its create query in DbHelperStage.
        sqliteDatabase = DefaultStorIOSQLite.builder()
                .sqliteOpenHelper(databaseHelper)
                .addTypeMapping(TrackForDb::class.java, SQLiteTypeMapping.builder<TrackForDb>()
                        .putResolver(StageTrackDbStorIOSQLitePutResolver())
                        .getResolver(StageTrackDbStorIOSQLiteGetResolver())
                        .deleteResolver(StageTrackDbStorIOSQLiteDeleteResolver())
                        .build())
                .addTypeMapping(AddressStartPartsForDb::class.java, SQLiteTypeMapping.builder<AddressStartPartsForDb>()
                        .putResolver(StageTrackAddressStartPartsStorIOSQLitePutResolver())
                        .getResolver(StageTrackAddressStartPartsStorIOSQLiteGetResolver())
                        .deleteResolver(StageTrackAddressStartPartsStorIOSQLiteDeleteResolver())
                        .build())
                .addTypeMapping(AddressFinishPartsForDb::class.java, SQLiteTypeMapping.builder<AddressFinishPartsForDb>()
                        .putResolver(StageTrackAddressFinishPartsStorIOSQLitePutResolver())
                        .getResolver(StageTrackAddressFinishPartsStorIOSQLiteGetResolver())
                        .deleteResolver(StageTrackAddressFinishPartsStorIOSQLiteDeleteResolver())
                        .build())
                .addTypeMapping(TrackPointForDb::class.java, SQLiteTypeMapping.builder<TrackPointForDb>()
                        .putResolver(StageTrackPointsStorIOSQLitePutResolver())
                        .getResolver(StageTrackPointsStorIOSQLiteGetResolver())
                        .deleteResolver(StageTrackPointsStorIOSQLiteDeleteResolver())
                        .build())
                .addTypeMapping(ShortTrackForDb::class.java, SQLiteTypeMapping.builder<ShortTrackForDb>()
                        .putResolver(StageShortTrackStorIOSQLitePutResolver())
                        .getResolver(StageShortTrackStorIOSQLiteGetResolver())
                        .deleteResolver(StageShortTrackStorIOSQLiteDeleteResolver())
                        .build())
                .addTypeMapping(TrackTagForDb::class.java, SQLiteTypeMapping.builder<TrackTagForDb>()
                        .putResolver(StageTrackTagsStorIOSQLitePutResolver())
                        .getResolver(StageTrackTagsStorIOSQLiteGetResolver())
                        .deleteResolver(StageTrackTagsStorIOSQLiteDeleteResolver())
                        .build())
                .build()
    }
}
