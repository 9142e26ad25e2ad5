/*
 * Carries out ShowDao on the Show table of a RoomDatabase. The constructor builds the write
 * statements once: an insertion adapter that binds each Show field in column order, and two shared
 * statements for the status update and the delete. Each write runs in its own transaction. Reads
 * acquire a pooled query, walk the cursor and rebuild Show objects in
 * __entityCursorConverter_Show, with Converters turning ids, lists and statuses to and from text.
 * Every method first asserts that it is not running inside a suspending transaction.
 */
package app.core.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.torvatec.closer.data.Show;
import com.torvatec.closer.show_list.DownloadStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * {@link ShowDao} over the Show table, written the way Room generates it.
 */
public final class ShowDaoImpl implements ShowDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Show> __insertionAdapterOfShow;
    /**
     * One Converters instance serves both binding and reading, so both sides use the same text
     * forms.
     */
    private final Converters __converters = new Converters();
    private final SharedSQLiteStatement __preparedStmtOfUpdateShowStatus;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllShows;

    public ShowDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfShow = new EntityInsertionAdapter<Show>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE deletes a row that clashes on a unique key and inserts the new
                // one, so inserting a show again overwrites it rather than failing.
                return "INSERT OR REPLACE INTO `Show` (`id`,`date`,`size`,`duration`,`title`,`location`,`thumbnail`,`preview`,`tracklist`,`streams`,`percentProgress`,`downloadStatus`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Show value) {
                // Bind indexes are 1-based and follow the column list in the query above; changing
                // the order on one side without the other stores fields in the wrong columns.
                stmt.bindString(1, __converters.fromUuid(value.getId()));
                stmt.bindString(2, value.getDate());
                stmt.bindLong(3, value.getSize());
                stmt.bindLong(4, value.getDuration());
                stmt.bindString(5, value.getTitle());
                stmt.bindString(6, value.getLocation());
                stmt.bindString(7, value.getThumbnail());
                stmt.bindString(8, value.getPreview());
                // The tracklist is bound through jsonToStringList and read back through
                // stringToJsonList, so these two converters have to stay inverse to each other.
                stmt.bindString(9, __converters.jsonToStringList(value.getTracklist()));
                stmt.bindString(10, __converters.mediaToStringList(value.getStreams()));
                stmt.bindDouble(11, value.getPercentProgress());
                stmt.bindString(12, __converters.fromDownloadStatus(value.getDownloadStatus()));
            }
        };
        // A SharedSQLiteStatement compiles its query once and hands it out through acquire and
        // release, so the same statement is reused across calls.
        this.__preparedStmtOfUpdateShowStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE Show SET downloadStatus = ? WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteAllShows = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Show";
            }
        };
    }

    @Override
    public void insertAllShows(final List<Show> shows) {
        __db.assertNotSuspendingTransaction();
        // The whole list is inserted in one transaction. If any row fails, endTransaction runs
        // without setTransactionSuccessful, and every row in the list is rolled back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfShow.insert(shows);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateShowStatus(final DownloadStatus status, final UUID id) {
        __db.assertNotSuspendingTransaction();
        // The statement is bound before the transaction opens. The status and the id use the same
        // Converters text forms that insertAllShows stored, so the WHERE clause can match.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateShowStatus.acquire();
        _stmt.bindString(1, __converters.fromDownloadStatus(status));
        _stmt.bindString(2, __converters.fromUuid(id));
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Releasing the statement in finally returns it for reuse even when the update throws.
            __preparedStmtOfUpdateShowStatus.release(_stmt);
        }
    }

    @Override
    public void deleteAllShows() {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllShows.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllShows.release(_stmt);
        }
    }

    @Override
    public List<Show> getAllShows() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Show", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // The list is presized to the cursor's row count; an empty table gives an empty list,
            // not null.
            final List<Show> _result = new ArrayList<Show>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(__entityCursorConverter_Show(_cursor));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Show findShow(final UUID id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Show WHERE id = ? LIMIT 1", 1);
        _statement.bindString(1, __converters.fromUuid(id));
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Only the first row is read, and the result is null when no show has that id.
            return _cursor.moveToFirst() ? __entityCursorConverter_Show(_cursor) : null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Builds a Show from the cursor's current row. Each column is looked up by name, so the column
     * order of SELECT * does not matter, and a missing column throws.
     */
    private Show __entityCursorConverter_Show(Cursor cursor) {
        return new Show(
                __converters.toUuid(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "id"))),
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "date")),
                cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "size")),
                cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "duration")),
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "title")),
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "location")),
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "thumbnail")),
                cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "preview")),
                __converters.stringToJsonList(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "tracklist"))),
                __converters.stringToMediaList(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "streams"))),
                cursor.getFloat(CursorUtil.getColumnIndexOrThrow(cursor, "percentProgress")),
                __converters.toDownloadStatus(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "downloadStatus"))));
    }
}
