/*
 * Builds the single Room database that holds headset sessions and hands out its DAO.
 */
package com.pribetro.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room database for Eargaurdian headset usage tracking.
 */
@Database(
    entities = [HeadsetSession::class],
    version = 1,
    exportSchema = false
)
abstract class HeadsetDatabase : RoomDatabase() {
    abstract fun headsetDao(): HeadsetDao

    companion object {
        @Volatile
        private var INSTANCE: HeadsetDatabase? = null

        fun getInstance(context: Context): HeadsetDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // building two databases.
                INSTANCE?.let { return it }
                // Uses the application context so the singleton holds no Activity; a version bump
                // without a migration drops and recreates the tables, losing stored sessions.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    HeadsetDatabase::class.java,
                    "pribetro.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
