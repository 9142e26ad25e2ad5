/*
 * Keeps one shared Room database per process and exposes its three DAOs. getInstance checks the
 * volatile field, then checks again inside a lock, so concurrent first calls build and store a
 * single instance.
 */
package com.torvatec.closer.data.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.core.dao.OnboardingDao
import app.core.dao.ShowDao
import app.core.dao.UpcomingShowDao

abstract class CloserDatabase : RoomDatabase() {

  abstract fun showDao(): ShowDao
  abstract fun upcomingShowDao(): UpcomingShowDao
  abstract fun onboardingDao(): OnboardingDao

  companion object {

    const val DATABASE_NAME = "closer-database"

    @Volatile
    private var instance: CloserDatabase? = null

    fun getInstance(context: Context): CloserDatabase =
      instance ?: synchronized(this) {
        instance ?: buildDatabase(context).also { instance = it }
      }

    /**
     * Each call builds a new database on the same file; only getInstance reuses the cached one.
     */
    fun buildDatabase(context: Context): CloserDatabase {
      return Room.databaseBuilder(context, CloserDatabase::class.java, DATABASE_NAME)
        .build()
    }
  }
}
