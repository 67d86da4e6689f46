/*
 * Stores and reads ToonHistory records in the SQLite table history through a Room database,
 * implementing HistoryDao. The constructor builds an insertion adapter, a deletion adapter keyed
 * by timestamp and two reusable shared statements. Each write method runs its statement inside a
 * transaction that commits only if setTransactionSuccessful runs before endTransaction. The read
 * methods bind a boolean or a timestamp as a long, then turn each cursor row back into a
 * ToonHistory, with SQL NULL becoming a null string and 0/1 integers becoming booleans. getAll
 * returns LiveData that reruns its query whenever the history table changes, while getByTimestamp
 * queries once on the calling thread.
 */
package com.ralritro.cartoonme.history;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class HistoryDao_Impl implements HistoryDao {
  /**
   * The database given to the constructor. Every adapter and statement here shares it, and it
   * supplies the transactions and the invalidation tracking.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ToonHistory> __insertionAdapterOfToonHistory;

  private final EntityDeletionOrUpdateAdapter<ToonHistory> __deletionAdapterOfToonHistory;

  private final SharedSQLiteStatement __preparedStmtOfConfirmHistory;

  private final SharedSQLiteStatement __preparedStmtOfRemoveUnconfirmed;

  public HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfToonHistory = new EntityInsertionAdapter<ToonHistory>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes the placeholder indexes used in bind, from 1 (timestamp) to
        // 7 (confirmed). With OR ABORT, a row that breaks a table constraint, such as a duplicate
        // key, makes the statement throw.
        return "INSERT OR ABORT INTO `history` (`timestamp`,`uriSource`,`uriResult`,`transformationName`,`displayResultOnly`,`duration`,`confirmed`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ToonHistory value) {
        stmt.bindLong(1, value.getTimestamp());
        // Each absent string field is bound as SQL NULL instead of being passed to bindString.
        if (value.getUriSource() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUriSource());
        }
        if (value.getUriResult() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUriResult());
        }
        if (value.getTransformationName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTransformationName());
        }
        final int _tmp;
        // SQLite has no boolean type, so flags are stored as 1 for true and 0 for false. The read
        // paths turn any nonzero value back into true.
        _tmp = value.getDisplayResultOnly() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.getDuration());
        final int _tmp_1;
        _tmp_1 = value.getConfirmed() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
      }
    };
    this.__deletionAdapterOfToonHistory = new EntityDeletionOrUpdateAdapter<ToonHistory>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only on timestamp, so the item's other fields are ignored. Every row
        // with that timestamp is removed, and an item with no matching timestamp deletes nothing.
        return "DELETE FROM `history` WHERE `timestamp` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ToonHistory value) {
        stmt.bindLong(1, value.getTimestamp());
      }
    };
    // A shared statement is compiled once and reused. acquire hands out the cached statement and
    // release returns it, so each acquire is paired with a release in a finally block.
    this.__preparedStmtOfConfirmHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so one call sets the flag on every row. For example,
        // confirmHistory(true) on a table of three rows sets all three to 1.
        final String _query = "UPDATE history set confirmed = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveUnconfirmed = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every row whose confirmed flag is 0, so rows marked by confirmHistory(true)
        // survive.
        final String _query = "DELETE from history where confirmed == 0";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ToonHistory item) {
    // Room's check that this blocking call is not made while a suspending transaction is open.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
      // block rolls the insert back.
      __insertionAdapterOfToonHistory.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final ToonHistory item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfToonHistory.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void confirmHistory(final boolean confirmed) {
    __db.assertNotSuspendingTransaction();
    // The value is bound before the transaction begins. The statement goes back to its cache in
    // the finally block after endTransaction, even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfConfirmHistory.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = confirmed ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfConfirmHistory.release(_stmt);
    }
  }

  @Override
  public void removeUnconfirmed() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveUnconfirmed.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveUnconfirmed.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ToonHistory>> getAll(final boolean confiredOnly) {
    // Returns only rows whose confirmed value equals the argument, newest timestamp first. True
    // gives the confirmed rows and false gives the unconfirmed ones.
    final String _sql = "SELECT * FROM history where confirmed == ? ORDER BY timestamp DESC";
    // The query comes from Room's shared pool, sized for one bind argument. It stays held for as
    // long as the returned LiveData lives.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = confiredOnly ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // The callable runs when the LiveData becomes active and again each time a write invalidates
    // the history table. The false argument means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"history"}, false, new Callable<List<ToonHistory>>() {
      @Override
      public List<ToonHistory> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, so SELECT * works whatever the
          // table's column order. A missing column throws.
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfUriSource = CursorUtil.getColumnIndexOrThrow(_cursor, "uriSource");
          final int _cursorIndexOfUriResult = CursorUtil.getColumnIndexOrThrow(_cursor, "uriResult");
          final int _cursorIndexOfTransformationName = CursorUtil.getColumnIndexOrThrow(_cursor, "transformationName");
          final int _cursorIndexOfDisplayResultOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "displayResultOnly");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfConfirmed = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed");
          // The list is sized to the row count before filling. An empty result gives an empty
          // list, not null.
          final List<ToonHistory> _result = new ArrayList<ToonHistory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ToonHistory _item;
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpUriSource;
            if (_cursor.isNull(_cursorIndexOfUriSource)) {
              _tmpUriSource = null;
            } else {
              _tmpUriSource = _cursor.getString(_cursorIndexOfUriSource);
            }
            final String _tmpUriResult;
            if (_cursor.isNull(_cursorIndexOfUriResult)) {
              _tmpUriResult = null;
            } else {
              _tmpUriResult = _cursor.getString(_cursorIndexOfUriResult);
            }
            final String _tmpTransformationName;
            if (_cursor.isNull(_cursorIndexOfTransformationName)) {
              _tmpTransformationName = null;
            } else {
              _tmpTransformationName = _cursor.getString(_cursorIndexOfTransformationName);
            }
            final boolean _tmpDisplayResultOnly;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfDisplayResultOnly);
            _tmpDisplayResultOnly = _tmp_1 != 0;
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            final boolean _tmpConfirmed;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfConfirmed);
            _tmpConfirmed = _tmp_2 != 0;
            _item = new ToonHistory(_tmpTimestamp,_tmpUriSource,_tmpUriResult,_tmpTransformationName,_tmpDisplayResultOnly,_tmpDuration,_tmpConfirmed);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is released only when this callable is garbage collected, because the
        // LiveData may rerun the query at any time before then.
        _statement.release();
      }
    });
  }

  @Override
  public ToonHistory getByTimestamp(final long timestamp) {
    // A single-row lookup that runs synchronously on the calling thread, unlike getAll.
    final String _sql = "SELECT * FROM history WHERE timestamp == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timestamp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfUriSource = CursorUtil.getColumnIndexOrThrow(_cursor, "uriSource");
      final int _cursorIndexOfUriResult = CursorUtil.getColumnIndexOrThrow(_cursor, "uriResult");
      final int _cursorIndexOfTransformationName = CursorUtil.getColumnIndexOrThrow(_cursor, "transformationName");
      final int _cursorIndexOfDisplayResultOnly = CursorUtil.getColumnIndexOrThrow(_cursor, "displayResultOnly");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfConfirmed = CursorUtil.getColumnIndexOrThrow(_cursor, "confirmed");
      final ToonHistory _result;
      // Only the first matching row is read. With no match the result is null, and if several rows
      // share the timestamp the others are skipped.
      if(_cursor.moveToFirst()) {
        final long _tmpTimestamp;
        _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        final String _tmpUriSource;
        if (_cursor.isNull(_cursorIndexOfUriSource)) {
          _tmpUriSource = null;
        } else {
          _tmpUriSource = _cursor.getString(_cursorIndexOfUriSource);
        }
        final String _tmpUriResult;
        if (_cursor.isNull(_cursorIndexOfUriResult)) {
          _tmpUriResult = null;
        } else {
          _tmpUriResult = _cursor.getString(_cursorIndexOfUriResult);
        }
        final String _tmpTransformationName;
        if (_cursor.isNull(_cursorIndexOfTransformationName)) {
          _tmpTransformationName = null;
        } else {
          _tmpTransformationName = _cursor.getString(_cursorIndexOfTransformationName);
        }
        final boolean _tmpDisplayResultOnly;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDisplayResultOnly);
        _tmpDisplayResultOnly = _tmp != 0;
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        final boolean _tmpConfirmed;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfConfirmed);
        _tmpConfirmed = _tmp_1 != 0;
        _result = new ToonHistory(_tmpTimestamp,_tmpUriSource,_tmpUriResult,_tmpTransformationName,_tmpDisplayResultOnly,_tmpDuration,_tmpConfirmed);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the query returned to the pool on every path, including an
      // exception while a row is converted.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The list is empty because every ToonHistory field maps directly to a SQLite integer or text
   * column without a type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
