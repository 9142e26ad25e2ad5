package com.torvatec.closer.data.db;

import android.content.Context;
import android.database.Cursor;

import app.core.dao.ShowDao;
import app.core.dao.ShowDaoImpl;
import app.core.dao.UpcomingShowDao;
import app.core.dao.UpcomingShowDaoImpl;
import app.core.dao.ShowDataSource;
import app.core.dao.OnboardingDaoImpl;

import f.o.InvalidationTracker;
import f.o.RoomOpenHelper;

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
     * These fields are volatile so the unlocked read in each getter sees a fully constructed DAO
     * published by another thread.
     */
    public volatile ShowDao showDao;
    public volatile UpcomingShowDao upcomingShowDao;
    public volatile ShowDataSource onboardingDao;

    /**
     * The table names passed here are the ones whose changes can be observed. A table added to the
     * CREATE statements must be added here too.
     */
    @Override
    public InvalidationTracker d() {
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, shadowTablesMap, _viewTables, "Show", "upcoming_shows", "onboarding");
    }

    @Override
    public ShowDataSource getOnboardingDao() {

        // Fast path without taking the lock once the DAO exists.
        if (onboardingDao != null) {
            return onboardingDao;
        }

        synchronized (this) {
            // Checked again under the lock so two racing threads never create two DAO instances.
            if (onboardingDao == null) {
                onboardingDao = new OnboardingDaoImpl(this);
            }
            return onboardingDao;
        }
    }

    @Override
    public ShowDao getShowDao() {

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
    public UpcomingShowDao getUpcomingShowDao() {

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
    public f.p.a.c_2 a(f.o.a configuration) {
        // 5 is the schema version. The first hash at the end must equal the one inserted into
        // room_master_table in a(). A schema change needs a new version and an updated hash in
        // both places.
        final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
            // Creates all tables and records the schema identity hash.
            @Override
            public void a(f.p.a.b _db) {

                ((f.p.a.g.a) _db).e.execSQL("CREATE TABLE IF NOT EXISTS " +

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

                ((f.p.a.g.a) _db).e.execSQL("CREATE TABLE IF NOT EXISTS " +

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

                ((f.p.a.g.a) _db).e.execSQL("CREATE TABLE IF NOT EXISTS " +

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
                ((f.p.a.g.a) _db).e.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");

                // Stores the identity hash of the current schema.
                ((f.p.a.g.a) _db).e.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"faba34c9d38d6d1facd125bf17baeb25\")");
            }

            // Drops the three tables without failing when one is absent. Any table added in a()
            // must also be dropped here.
            @Override
            public void b(f.p.a.b _db) {
                ((f.p.a.g.a) _db).e.execSQL("DROP TABLE IF EXISTS `Show`");
                ((f.p.a.g.a) _db).e.execSQL("DROP TABLE IF EXISTS `upcoming_shows`");
                ((f.p.a.g.a) _db).e.execSQL("DROP TABLE IF EXISTS `onboarding`");
            }

            // Drops every Room FTS content sync trigger.
            @Override
            public void d(f.p.a.b _db) {
                // Names are collected and the cursor is closed before dropping, so no query on
                // sqlite_master is still open while it changes.
                final List<String> triggers = new ArrayList<>();
                final Cursor cursor = ((f.p.a.g.a) _db).a("SELECT name FROM sqlite_master WHERE type = 'trigger'");
                try {
                    while (cursor.moveToNext()) {
                        triggers.add(cursor.getString(0));
                    }
                } finally {
                    // Runs even if reading a row throws, so the cursor is always released.
                    cursor.close();
                }
                for (String trigger : triggers) {
                    // Only triggers with this prefix are dropped. Other triggers in the database
                    // are kept.
                    if (trigger.startsWith("room_fts_content_sync_")) {
                        ((f.p.a.g.a) _db).e.execSQL("DROP TRIGGER IF EXISTS " + trigger);
                    }
                }
            }

            // Nothing to do after the database opens.
            @Override
            public void c(f.p.a.b _db) {
            }

            // Checks that every table matches the expected schema.
            @Override
            public void e(f.p.a.b _db) {

                // Each entry must mirror the CREATE statement in a(). The true on every column
                // matches NOT NULL, and the 1 on id matches PRIMARY KEY(`id`) while 0 marks
                // columns outside the key. The capacity of 12 equals the column count.
                final HashMap<String, f.o.n.b.a> _columnsShow = new HashMap<String, f.o.n.b.a>(12);
                _columnsShow.put("id", new f.o.n.b.a("id", "TEXT", true, 1));
                _columnsShow.put("date", new f.o.n.b.a("date", "TEXT", true, 0));
                _columnsShow.put("size", new f.o.n.b.a("size", "INTEGER", true, 0));
                _columnsShow.put("duration", new f.o.n.b.a("duration", "INTEGER", true, 0));
                _columnsShow.put("title", new f.o.n.b.a("title", "TEXT", true, 0));
                _columnsShow.put("location", new f.o.n.b.a("location", "TEXT", true, 0));
                _columnsShow.put("thumbnail", new f.o.n.b.a("thumbnail", "TEXT", true, 0));
                _columnsShow.put("preview", new f.o.n.b.a("preview", "TEXT", true, 0));
                _columnsShow.put("tracklist", new f.o.n.b.a("tracklist", "TEXT", true, 0));
                _columnsShow.put("streams", new f.o.n.b.a("streams", "TEXT", true, 0));
                _columnsShow.put("percentProgress", new f.o.n.b.a("percentProgress", "REAL", true, 0));
                _columnsShow.put("downloadStatus", new f.o.n.b.a("downloadStatus", "TEXT", true, 0));

                // Both sets are empty because the CREATE statement declares no foreign keys or
                // indices. Adding either there requires adding it here.
                final HashSet<f.o.n.b.b_2> _foreignKeysShow = new HashSet<f.o.n.b.b_2>(0);
                final HashSet<f.o.n.b.d_2> _indicesShow = new HashSet<f.o.n.b.d_2>(0);
                final f.o.n.b _infoShow = new f.o.n.b("Show", _columnsShow, _foreignKeysShow, _indicesShow);
                // Reads the table as it actually exists in the opened database.
                final f.o.n.b _existingShow = f.o.n.b.a(_db, "Show");
                // Any difference in column names, types, nullability or key positions throws. A
                // migration that leaves out or alters a column therefore fails when the database
                // opens rather than at the first query.
                if (!_infoShow.equals(_existingShow)) {
                    throw new IllegalStateException("Migration didn't properly handle Show(com.torvatec.closer.data.Show).\n" +
                                                    " Expected:\n" + _infoShow + "\n" +
                                                    " Found:\n" + _existingShow);
                }

                // Five entries, matching the five columns of upcoming_shows.
                final HashMap<String, f.o.n.b.a> _columnsUpcomingShow = new HashMap<String, f.o.n.b.a>(5);
                _columnsUpcomingShow.put("id", new f.o.n.b.a("id", "TEXT", true, 1));
                _columnsUpcomingShow.put("date", new f.o.n.b.a("date", "TEXT", true, 0));
                _columnsUpcomingShow.put("location", new f.o.n.b.a("location", "TEXT", true, 0));
                _columnsUpcomingShow.put("title", new f.o.n.b.a("title", "TEXT", true, 0));
                _columnsUpcomingShow.put("isLiveStreamed", new f.o.n.b.a("isLiveStreamed", "INTEGER", true, 0));

                final HashSet<f.o.n.b.b_2> _foreignKeysUpcomingShow = new HashSet<f.o.n.b.b_2>(0);
                final HashSet<f.o.n.b.d_2> _indicesUpcomingShow = new HashSet<f.o.n.b.d_2>(0);

                final f.o.n.b _infoUpcomingShow = new f.o.n.b("upcoming_shows", _columnsUpcomingShow, _foreignKeysUpcomingShow, _indicesUpcomingShow);
                final f.o.n.b _existingUpcomingShow = f.o.n.b.a(_db, "upcoming_shows");
                if (!_infoUpcomingShow.equals(_existingUpcomingShow)) {
                    throw new IllegalStateException("Migration didn't properly handle upcoming_shows(com.torvatec.closer.data.UpcomingShow).\n" +
                                                    " Expected:\n" + _infoUpcomingShow + "\n" +
                                                    " Found:\n" + _existingUpcomingShow);
                }

                // Six entries, matching the six columns of onboarding.
                final HashMap<String, f.o.n.b.a> _columnsOnboarding = new HashMap<String, f.o.n.b.a>(6);
                _columnsOnboarding.put("id", new f.o.n.b.a("id", "TEXT", true, 1));
                _columnsOnboarding.put("date", new f.o.n.b.a("date", "TEXT", true, 0));
                _columnsOnboarding.put("size", new f.o.n.b.a("size", "INTEGER", true, 0));
                _columnsOnboarding.put("duration", new f.o.n.b.a("duration", "INTEGER", true, 0));
                _columnsOnboarding.put("thumbnail", new f.o.n.b.a("thumbnail", "TEXT", true, 0));
                _columnsOnboarding.put("streams", new f.o.n.b.a("streams", "TEXT", true, 0));

                final HashSet<f.o.n.b.b_2> _foreignKeysOnboarding = new HashSet<f.o.n.b.b_2>(0);
                final HashSet<f.o.n.b.d_2> _indicesOnboarding = new HashSet<f.o.n.b.d_2>(0);

                final f.o.n.b _infoOnboarding = new f.o.n.b("onboarding", _columnsOnboarding, _foreignKeysOnboarding, _indicesOnboarding);
                final f.o.n.b _existingOnboarding = f.o.n.b.a(_db, "onboarding");
                if (!_infoOnboarding.equals(_existingOnboarding)) {
                    throw new IllegalStateException("Migration didn't properly handle onboarding(com.torvatec.closer.data.Onboarding).\n" +
                                                    " Expected:\n" + _infoOnboarding + "\n" +
                                                    " Found:\n" + _existingOnboarding);
                }
            }
        }, "faba34c9d38d6d1facd125bf17baeb25", "2113acec7d1f0654ed123bea31fd3306");

        final Context context = configuration.b;
        final String name = configuration.c;
        // Only the context is required here. The name is passed on as is.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        final f.p.a.c_2.b _sqliteConfig = new f.p.a.c_2.b(context, name, _openHelper);

        // configuration.a must be an f.p.a.g.c_2. Any other factory type fails this cast with a
        // ClassCastException.
        return ((f.p.a.g.c_2) configuration.a).a(_sqliteConfig);
    }
}
