/*
 * Room queries on the history table. Rows are stored unconfirmed, confirmHistory marks them, and
 * removeUnconfirmed drops whatever was never confirmed.
 */
package com.ralritro.cartoonme.history

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface HistoryDao {
    @Insert
    fun insert(item: ToonHistory)

    @Delete
    fun delete(item: ToonHistory)

    /**
     * With no WHERE clause, this sets confirmed on every row at once.
     */
    @Query("UPDATE history set confirmed = :confirmed")
    fun confirmHistory(confirmed: Boolean)

    @Query("DELETE from history where confirmed == 0")
    fun removeUnconfirmed()

    @Query("SELECT * FROM history where confirmed == :confiredOnly ORDER BY timestamp DESC")
    fun getAll(confiredOnly: Boolean): LiveData<List<ToonHistory>>

    @Query("SELECT * FROM history WHERE timestamp == :timestamp")
    fun getByTimestamp(timestamp: Long): ToonHistory
}
