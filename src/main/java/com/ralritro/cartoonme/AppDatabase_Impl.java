/*
 * Implements AppDatabase for Room. createOpenHelper builds the SQLite helper, whose callback
 * creates or drops the history table and stores an identity hash in room_master_table.
 * RoomOpenHelper checks that stored hash against the expected one when an existing database opens.
 * createInvalidationTracker watches the history table so that observing queries can refresh, and
 * historyDao creates one DAO on first use and shares it afterwards.
 */
package com.ralritro.cartoonme;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ralritro.cartoonme.history.HistoryDao;
import com.ralritro.cartoonme.history.HistoryDao_Impl;

import java.util.HashMap;

/**
 * Room's implementation of AppDatabase, found by Room.databaseBuilder under this name. Version 1
 * holds the history table of ToonHistory.
 */
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * volatile lets the unlocked first check in historyDao see a DAO that another thread has already
   * published.
   */
  private volatile HistoryDao _historyDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // timestamp is the primary key, so a second row with the same millisecond value cannot be
        // inserted. Booleans are stored as INTEGER 0 or 1, which is why the DAO can test confirmed
        // == 0.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `history` (`timestamp` INTEGER NOT NULL, `uriSource` TEXT, `uriResult` TEXT, `transformationName` TEXT, `displayResultOnly` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `confirmed` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'cartoonme-history-1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `history`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored before the tracker starts, so the LiveData query in
        // HistoryDao.getAll refreshes after writes.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
      }
    }, "cartoonme-history-1", "cartoonme-history-1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only history is tracked, with no views or shadow tables to map.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "history");
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run after endTransaction because VACUUM fails inside a
      // transaction. The inTransaction check skips VACUUM while an enclosing transaction is still
      // open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public HistoryDao historyDao() {
    if (_historyDao != null) {
      return _historyDao;
    } else {
      // Double-checked locking: the null test is repeated under the lock, so two threads racing
      // here still share a single HistoryDao_Impl.
      synchronized(this) {
        if(_historyDao == null) {
          _historyDao = new HistoryDao_Impl(this);
        }
        return _historyDao;
      }
    }
  }
}
