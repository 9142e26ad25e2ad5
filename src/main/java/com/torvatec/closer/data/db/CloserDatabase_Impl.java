/*
 * Room's concrete database for three tables: Show, upcoming_shows and onboarding. createOpenHelper
 * hands a RoomOpenHelper to the configured SQLite helper factory, and its delegate creates, drops
 * and checks those tables. The delegate also checks them against the schema at version 5. The
 * three DAO getters each build their implementation once, lazily, and share it across threads.
 * clearAllTables and the invalidation tracker work on the same three table names, so adding a
 * table means updating every list here.
 */
package com.torvatec.closer.data.db;

import android.content.Context;
import android.database.Cursor;

import app.core.dao.ShowDao;
import app.core.dao.ShowDaoImpl;
import app.core.dao.UpcomingShowDao;
import app.core.dao.UpcomingShowDaoImpl;
import app.core.dao.OnboardingDao;
import app.core.dao.OnboardingDaoImpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Room implementation of {@link CloserDatabase} with the Show, upcoming_shows
 * and onboarding tables.
 */
public final
class CloserDatabase_Impl extends CloserDatabase {

    /**
     * Each DAO field is null until its getter first runs. volatile makes a DAO published by one
     * thread visible, fully built, to others.
     */
    public volatile ShowDao showDao;
    public volatile UpcomingShowDao upcomingShowDao;
    public volatile OnboardingDao onboardingDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // An empty shadow-table map and an empty view map mean only these three base tables are
        // tracked for change notifications.
        return new InvalidationTracker(this, shadowTablesMap, _viewTables, "Show", "upcoming_shows", "onboarding");
    }

    // Empties the three tables in one transaction, then compacts the file.
    @Override
    public void clearAllTables() {
        // Room rejects this call on the main thread, because deleting and vacuuming can block for
        // a long time.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All three deletes commit together. If one throws, nothing is marked successful and
            // endTransaction rolls every delete back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Show`");
            _db.execSQL("DELETE FROM `upcoming_shows`");
            _db.execSQL("DELETE FROM `onboarding`");
            super.setTransactionSuccessful();
        } finally {
            // This finally block also runs after a failed delete, so the checkpoint and vacuum are
            // attempted either way.
            super.endTransaction();
            // A full checkpoint copies write-ahead-log pages into the main file first, so the
            // VACUUM that follows can shrink the file itself. The cursor is closed at once because
            // only the side effect is wanted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. If the caller still holds an outer
            // transaction, compaction is skipped.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public OnboardingDao onboardingDao() {

        // The unlocked read returns the existing DAO without taking the lock. The second null
        // check inside the lock stops two threads from each building one.
        if (onboardingDao != null) {
            return onboardingDao;
        }

        synchronized (this) {
            if (onboardingDao == null) {
                onboardingDao = new OnboardingDaoImpl(this);
            }
            return onboardingDao;
        }
    }

    @Override
    public ShowDao showDao() {

        if (showDao != null) {
            return showDao;
        }

        synchronized (this) {
            if (showDao == null) {
                showDao = new ShowDaoImpl(this);
            }
            return showDao;
        }
    }

    @Override
    public UpcomingShowDao upcomingShowDao() {

        if (upcomingShowDao != null) {
            return upcomingShowDao;
        }

        synchronized (this) {
            if (upcomingShowDao == null) {
                upcomingShowDao = new UpcomingShowDaoImpl(this);
            }
            return upcomingShowDao;
        }
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate version 5 is the schema version. The first hash string must equal the identity
        // hash that createAllTables writes into room_master_table, or Room treats the stored
        // schema as different.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            // Creates all tables and records the schema identity hash.
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {

                // Every column is NOT NULL, so an insert with a null field fails. These columns
                // must match the Show expectations in validateMigration exactly, or validation
                // fails after a migration.
                _db.execSQL("CREATE TABLE IF NOT EXISTS " +

                            "`Show`" +
                            " (" +

                            "`id`" + " TEXT NOT NULL, " +
                            "`date`" + " TEXT NOT NULL, " +
                            "`size`" + " INTEGER NOT NULL, " +
                            "`duration`" + " INTEGER NOT NULL, " +
                            "`title`" + " TEXT NOT NULL, " +
                            "`location`" + " TEXT NOT NULL, " +
                            "`thumbnail`" + " TEXT NOT NULL, " +
                            "`preview`" + " TEXT NOT NULL, " +
                            "`tracklist`" + " TEXT NOT NULL, " +
                            "`streams`" + " TEXT NOT NULL, " +

                            "`percentProgress`" + " REAL NOT NULL, " +
                            "`downloadStatus`" + " TEXT NOT NULL, " +
                            "PRIMARY KEY(`id`)" +
                            ")"
                );

                // upcoming_shows keys on the text id. isLiveStreamed is stored as an INTEGER
                // because SQLite has no boolean type.
                _db.execSQL("CREATE TABLE IF NOT EXISTS " +

                            "`upcoming_shows`" +
                            " (" +

                            "`id`" + " TEXT NOT NULL, " +
                            "`date`" + " TEXT NOT NULL, " +
                            "`location`" + " TEXT NOT NULL, " +
                            "`title`" + " TEXT NOT NULL, " +
                            "`isLiveStreamed`" + " INTEGER NOT NULL, " +

                            "PRIMARY KEY(`id`)" +
                            ")"
                );

                // onboarding uses a subset of the Show columns under its own text primary key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS " +

                            "`onboarding`" +
                            " (" +

                            "`id`" + " TEXT NOT NULL, " +
                            "`date`" + " TEXT NOT NULL, " +
                            "`size`" + " INTEGER NOT NULL, " +
                            "`duration`" + " INTEGER NOT NULL, " +
                            "`thumbnail`" + " TEXT NOT NULL, " +
                            "`streams`" + " TEXT NOT NULL, " +

                            "PRIMARY KEY(`id`)" +
                            ")"
                );


                // Room's internal table that holds the schema identity hash.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");

                // Stores the identity hash of the current schema.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"faba34c9d38d6d1facd125bf17baeb25\")");
            }

            // Leaves room_master_table in place. No foreign keys link the three tables, so the
            // drop order does not matter.
            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `Show`");
                _db.execSQL("DROP TABLE IF EXISTS `upcoming_shows`");
                _db.execSQL("DROP TABLE IF EXISTS `onboarding`");
            }

            // Drops every Room FTS content sync trigger.
            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Trigger names are collected first and dropped only after the cursor is closed,
                // so sqlite_master is not changed while it is being read.
                final List<String> triggers = new ArrayList<>();
                final Cursor cursor = _db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");
                try {
                    while (cursor.moveToNext()) {
                        triggers.add(cursor.getString(0));
                    }
                } finally {
                    cursor.close();
                }
                for (String trigger : triggers) {
                    // Only triggers with this prefix are dropped; every other trigger is left
                    // alone.
                    if (trigger.startsWith("room_fts_content_sync_")) {
                        _db.execSQL("DROP TRIGGER IF EXISTS " + trigger);
                    }
                }
            }

            // Opening needs no extra setup.
            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
            }

            // Nothing to do when the database is created either.
            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
            }

            // Checks that every table matches the expected schema.
            @Override
            public void validateMigration(SupportSQLiteDatabase _db) {

                // Capacity 12 matches the twelve Show columns. Each Column gives name, declared
                // type, not-null flag, and position in the primary key.
                final HashMap<String, TableInfo.Column> _columnsShow = new HashMap<String, TableInfo.Column>(12);
                // Position 1 marks id as the only primary-key column; 0 in the other columns means
                // they are not part of the key.
                _columnsShow.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsShow.put("date", new TableInfo.Column("date", "TEXT", true, 0));
                _columnsShow.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
                _columnsShow.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
                _columnsShow.put("title", new TableInfo.Column("title", "TEXT", true, 0));
                _columnsShow.put("location", new TableInfo.Column("location", "TEXT", true, 0));
                _columnsShow.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", true, 0));
                _columnsShow.put("preview", new TableInfo.Column("preview", "TEXT", true, 0));
                _columnsShow.put("tracklist", new TableInfo.Column("tracklist", "TEXT", true, 0));
                _columnsShow.put("streams", new TableInfo.Column("streams", "TEXT", true, 0));
                _columnsShow.put("percentProgress", new TableInfo.Column("percentProgress", "REAL", true, 0));
                _columnsShow.put("downloadStatus", new TableInfo.Column("downloadStatus", "TEXT", true, 0));

                final HashSet<TableInfo.ForeignKey> _foreignKeysShow = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesShow = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoShow = new TableInfo("Show", _columnsShow, _foreignKeysShow, _indicesShow);
                // Reads the real column, foreign-key and index layout from the database, which is
                // compared to the expected layout below.
                final TableInfo _existingShow = TableInfo.read(_db, "Show");
                // Any difference, such as a missing column, a changed type or a nullable column,
                // stops the open with an error that prints both layouts.
                if (!_infoShow.equals(_existingShow)) {
                    throw new IllegalStateException("Migration didn't properly handle Show(com.torvatec.closer.data.Show).\n" +
                                                    " Expected:\n" + _infoShow + "\n" +
                                                    " Found:\n" + _existingShow);
                }

                // Same check for upcoming_shows, with five expected columns and no foreign keys or
                // indices.
                final HashMap<String, TableInfo.Column> _columnsUpcomingShow = new HashMap<String, TableInfo.Column>(5);
                _columnsUpcomingShow.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsUpcomingShow.put("date", new TableInfo.Column("date", "TEXT", true, 0));
                _columnsUpcomingShow.put("location", new TableInfo.Column("location", "TEXT", true, 0));
                _columnsUpcomingShow.put("title", new TableInfo.Column("title", "TEXT", true, 0));
                _columnsUpcomingShow.put("isLiveStreamed", new TableInfo.Column("isLiveStreamed", "INTEGER", true, 0));

                final HashSet<TableInfo.ForeignKey> _foreignKeysUpcomingShow = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUpcomingShow = new HashSet<TableInfo.Index>(0);

                final TableInfo _infoUpcomingShow = new TableInfo("upcoming_shows", _columnsUpcomingShow, _foreignKeysUpcomingShow, _indicesUpcomingShow);
                final TableInfo _existingUpcomingShow = TableInfo.read(_db, "upcoming_shows");
                if (!_infoUpcomingShow.equals(_existingUpcomingShow)) {
                    throw new IllegalStateException("Migration didn't properly handle upcoming_shows(com.torvatec.closer.data.UpcomingShow).\n" +
                                                    " Expected:\n" + _infoUpcomingShow + "\n" +
                                                    " Found:\n" + _existingUpcomingShow);
                }

                // Same check for onboarding, with six expected columns.
                final HashMap<String, TableInfo.Column> _columnsOnboarding = new HashMap<String, TableInfo.Column>(6);
                _columnsOnboarding.put("id", new TableInfo.Column("id", "TEXT", true, 1));
                _columnsOnboarding.put("date", new TableInfo.Column("date", "TEXT", true, 0));
                _columnsOnboarding.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
                _columnsOnboarding.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
                _columnsOnboarding.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", true, 0));
                _columnsOnboarding.put("streams", new TableInfo.Column("streams", "TEXT", true, 0));

                final HashSet<TableInfo.ForeignKey> _foreignKeysOnboarding = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesOnboarding = new HashSet<TableInfo.Index>(0);

                final TableInfo _infoOnboarding = new TableInfo("onboarding", _columnsOnboarding, _foreignKeysOnboarding, _indicesOnboarding);
                final TableInfo _existingOnboarding = TableInfo.read(_db, "onboarding");
                if (!_infoOnboarding.equals(_existingOnboarding)) {
                    throw new IllegalStateException("Migration didn't properly handle onboarding(com.torvatec.closer.data.Onboarding).\n" +
                                                    " Expected:\n" + _infoOnboarding + "\n" +
                                                    " Found:\n" + _existingOnboarding);
                }
            }
        }, "faba34c9d38d6d1facd125bf17baeb25", "2113acec7d1f0654ed123bea31fd3306");

        final Context context = configuration.context;
        final String name = configuration.name;
        // Without a context the helper configuration cannot be built, so this fails fast with an
        // IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(_openHelper).build();

        // The configured factory builds the real helper. The RoomOpenHelper callback then runs the
        // create, validate and migrate steps of the delegate above when the database is first
        // opened.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }
}
