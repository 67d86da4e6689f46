/*
 * Wraps HistoryDao with fixed arguments: history lists confirmed rows only, and confirmHistory
 * always passes true.
 */
package com.ralritro.cartoonme.history

class HistoryRepository(private val historyDao: HistoryDao) {
    /** The confirmed pictures, newest first. */
    val history = historyDao.getAll(true)

    fun getByTimestamp(timestamp: Long) = historyDao.getByTimestamp(timestamp)

    fun insert(item: ToonHistory) = historyDao.insert(item)

    fun confirmHistory() = historyDao.confirmHistory(true)

    fun removeUnconfirmed() = historyDao.removeUnconfirmed()
}
