/*
 * Declares the upcoming_shows table access that UpcomingShowDaoImpl carries out. Inserting a show
 * whose key already exists replaces the stored row instead of failing.
 */
package app.core.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torvatec.closer.data.UpcomingShow

/**
 * Upcoming shows, stored in the upcoming_shows table (implemented by UpcomingShowDaoImpl).
 */
@Dao
interface UpcomingShowDao {
    @Query("SELECT * FROM upcoming_shows")
    fun getAllUpcomingShows(): List<UpcomingShow>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAllShows(shows: List<UpcomingShow>)

    @Query("DELETE FROM upcoming_shows")
    fun deleteAllUpcomingShows()
}
