/*
 * Carries out UpcomingShowDao on the upcoming_shows table of a RoomDatabase. The constructor
 * builds an insertion adapter that binds each UpcomingShow field in column order, plus a shared
 * delete statement. Each write runs in its own transaction. getAllUpcomingShows resolves the
 * column indexes once, then turns every cursor row into an UpcomingShow, with Converters handling
 * the id's text form.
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

import com.torvatec.closer.data.UpcomingShow;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link UpcomingShowDao} over the upcoming_shows table, written the way Room generates it.
 */
public final class UpcomingShowDaoImpl implements UpcomingShowDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<UpcomingShow> __insertionAdapterOfUpcomingShow;
    private final Converters __converters = new Converters();
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllUpcomingShows;

    public UpcomingShowDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfUpcomingShow = new EntityInsertionAdapter<UpcomingShow>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE overwrites a row that clashes on a key, so inserting the same
                // shows again updates them in place.
                return "INSERT OR REPLACE INTO `upcoming_shows` (`id`,`date`,`location`,`title`,`isLiveStreamed`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, UpcomingShow value) {
                stmt.bindString(1, __converters.fromUuid(value.getId()));
                stmt.bindString(2, value.getDate());
                stmt.bindString(3, value.getLocation());
                stmt.bindString(4, value.getTitle());
                // SQLite has no boolean type, so isLiveStreamed is stored as 1 or 0 and is read
                // back as true for any nonzero value.
                stmt.bindLong(5, value.isLiveStreamed() ? 1 : 0);
            }
        };
        this.__preparedStmtOfDeleteAllUpcomingShows = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM upcoming_shows";
            }
        };
    }

    @Override
    public void insertAllShows(final List<UpcomingShow> shows) {
        __db.assertNotSuspendingTransaction();
        // The whole list is inserted in one transaction, so a failure on any row rolls back the
        // rows already inserted.
        __db.beginTransaction();
        try {
            __insertionAdapterOfUpcomingShow.insert(shows);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteAllUpcomingShows() {
        __db.assertNotSuspendingTransaction();
        // The shared delete statement is acquired before the transaction and released in finally,
        // so it goes back for reuse even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllUpcomingShows.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteAllUpcomingShows.release(_stmt);
        }
    }

    @Override
    public List<UpcomingShow> getAllUpcomingShows() {
        // The query is acquired with zero bind slots, since it takes no parameters, and is
        // released in finally.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM upcoming_shows", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Column indexes are looked up once before the loop rather than once per row; a column
            // missing from the table throws here.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfIsLiveStreamed = CursorUtil.getColumnIndexOrThrow(_cursor, "isLiveStreamed");
            // The list is presized to the row count; a table with no rows gives an empty list.
            final List<UpcomingShow> _result = new ArrayList<UpcomingShow>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                _result.add(new UpcomingShow(
                        __converters.toUuid(_cursor.getString(_cursorIndexOfId)),
                        _cursor.getString(_cursorIndexOfDate),
                        _cursor.getString(_cursorIndexOfLocation),
                        _cursor.getString(_cursorIndexOfTitle),
                        _cursor.getInt(_cursorIndexOfIsLiveStreamed) != 0));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
