/*
 * Builds the Room database that holds the history table. The companion keeps one process-wide
 * instance: init builds it, and getDatabase returns it.
 */
package com.ralritro.cartoonme

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ralritro.cartoonme.history.HistoryDao
import com.ralritro.cartoonme.history.ToonHistory

@Database(entities = [ToonHistory::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun historyDao(): HistoryDao

    companion object {
        private lateinit var instance: AppDatabase

        /** Called once by the application; the database opens on first use. */
        fun init(context: Context) {
            instance = Room.databaseBuilder(context, AppDatabase::class.java, "cartoonme").build()
        }

        /**
         * instance is lateinit, so calling this before init throws
         * UninitializedPropertyAccessException.
         */
        fun getDatabase() = instance
    }
}
