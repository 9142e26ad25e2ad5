/*
 * Declares the Show table access that ShowDaoImpl carries out. Inserting a show that clashes on a
 * key replaces the stored row instead of failing, and the status update and the delete are plain
 * SQL statements.
 */
package app.core.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.torvatec.closer.data.Show
import com.torvatec.closer.show_list.DownloadStatus
import java.util.UUID

/**
 * Shows of the archive, stored in the Show table (implemented by ShowDaoImpl).
 */
@Dao
interface ShowDao {
    @Query("SELECT * FROM Show")
    fun getAllShows(): List<Show>

    @Query("SELECT * FROM Show WHERE id = :id LIMIT 1")
    fun findShow(id: UUID): Show?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAllShows(shows: List<Show>)

    @Query("UPDATE Show SET downloadStatus = :status WHERE id = :id")
    fun updateShowStatus(status: DownloadStatus, id: UUID)

    @Query("DELETE FROM Show")
    fun deleteAllShows()
}
