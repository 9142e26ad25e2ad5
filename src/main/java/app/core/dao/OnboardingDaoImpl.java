/*
 * Reads one onboarding row by id through Room's query helpers and builds an Onboarding from it, or
 * returns null when no row matches. Converters turns the id into its stored text form before
 * binding, and turns the streams column back into a media list on read. The pooled query statement
 * and the cursor are both released in the finally block, whether or not a row was found.
 */
package app.core.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.torvatec.closer.data.Onboarding;

import java.util.UUID;

/**
 * {@link OnboardingDao} over the onboarding table, written the way Room generates it.
 */
public final class OnboardingDaoImpl implements OnboardingDao {
    private final RoomDatabase __db;
    private final Converters __converters = new Converters();

    public OnboardingDaoImpl(RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public Onboarding findOnboarding(final UUID id) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM onboarding WHERE id = ? LIMIT 1", 1);
        _statement.bindString(1, __converters.fromUuid(id));
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            if (!_cursor.moveToFirst()) {
                return null;
            }
            // Columns are looked up by name, so a column missing from the table throws instead of
            // reading the wrong field.
            return new Onboarding(
                    __converters.toUuid(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "id"))),
                    _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "date")),
                    _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "size")),
                    _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "duration")),
                    _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail")),
                    __converters.stringToMediaList(_cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "streams"))));
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
