/*
 * Marks an empty interface as a Room DAO; it declares no queries or operations.
 */
package app.core.dao

import androidx.room.Dao

@Dao
interface ShowDataSource {
}
