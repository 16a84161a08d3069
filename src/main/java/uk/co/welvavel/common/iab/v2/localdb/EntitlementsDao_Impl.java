/*
 * Maps three single-row tables (sub_unlock, full_unlock, gas_tank) to their entity classes for
 * Room and implements EntitlementsDao. The constructor builds one insert, one delete and one
 * update statement adapter per table, each binding entity fields to SQL placeholders. Every write
 * method wraps its adapter call in a transaction that commits only if the call returns normally.
 * The three getters return LiveData that re-reads the first row of its table whenever Room reports
 * that table changed.
 */
package uk.co.welvavel.common.iab.v2.localdb;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EntitlementsDao_Impl implements EntitlementsDao {
  // Shared database handle: every adapter, transaction and LiveData query in this class runs
  // against it.
  private final RoomDatabase __db;

  // Insertion adapters, one per table; each pairs an INSERT statement with a bind method that
  // fills its placeholders in column order.
  private final EntityInsertionAdapter<SubUnlock> __insertionAdapterOfSubUnlock;

  private final EntityInsertionAdapter<FullUnlock> __insertionAdapterOfFullUnlock;

  private final EntityInsertionAdapter<GasTank> __insertionAdapterOfGasTank;

  // Deletion adapters match rows by the id column alone, so only an entity's id matters when
  // deleting.
  private final EntityDeletionOrUpdateAdapter<SubUnlock> __deletionAdapterOfSubUnlock;

  private final EntityDeletionOrUpdateAdapter<FullUnlock> __deletionAdapterOfFullUnlock;

  private final EntityDeletionOrUpdateAdapter<GasTank> __deletionAdapterOfGasTank;

  // Update adapters rewrite every column of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<SubUnlock> __updateAdapterOfSubUnlock;

  private final EntityDeletionOrUpdateAdapter<FullUnlock> __updateAdapterOfFullUnlock;

  private final EntityDeletionOrUpdateAdapter<GasTank> __updateAdapterOfGasTank;

  public EntitlementsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubUnlock = new EntityInsertionAdapter<SubUnlock>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means inserting an entity whose id already exists overwrites that row instead
        // of failing.
        return "INSERT OR REPLACE INTO `sub_unlock` (`entitled`,`id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubUnlock value) {
        final int _tmp;
        // SQLite has no boolean type, so entitled is stored as an integer: true binds 1, false
        // binds 0.
        _tmp = value.getEntitled() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        // The int id is widened to long for bindLong; placeholder 2 is the id column.
        stmt.bindLong(2, value.getId());
      }
    };
    this.__insertionAdapterOfFullUnlock = new EntityInsertionAdapter<FullUnlock>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `full_unlock` (`entitled`,`id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FullUnlock value) {
        final int _tmp;
        _tmp = value.getEntitled() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        stmt.bindLong(2, value.getId());
      }
    };
    this.__insertionAdapterOfGasTank = new EntityInsertionAdapter<GasTank>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `gas_tank` (`level`,`id`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GasTank value) {
        stmt.bindLong(1, value.getLevel());
        stmt.bindLong(2, value.getId());
      }
    };
    this.__deletionAdapterOfSubUnlock = new EntityDeletionOrUpdateAdapter<SubUnlock>(__db) {
      @Override
      public String createQuery() {
        // A delete with an id that matches no row changes nothing and raises no error.
        return "DELETE FROM `sub_unlock` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubUnlock value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfFullUnlock = new EntityDeletionOrUpdateAdapter<FullUnlock>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `full_unlock` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FullUnlock value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfGasTank = new EntityDeletionOrUpdateAdapter<GasTank>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `gas_tank` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GasTank value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSubUnlock = new EntityDeletionOrUpdateAdapter<SubUnlock>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict roll back this statement instead of replacing rows;
        // a missing id simply updates zero rows.
        return "UPDATE OR ABORT `sub_unlock` SET `entitled` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubUnlock value) {
        final int _tmp;
        _tmp = value.getEntitled() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        stmt.bindLong(2, value.getId());
        // The id is bound twice: placeholder 2 sets the id column to its current value,
        // placeholder 3 picks the row in the WHERE clause.
        stmt.bindLong(3, value.getId());
      }
    };
    this.__updateAdapterOfFullUnlock = new EntityDeletionOrUpdateAdapter<FullUnlock>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `full_unlock` SET `entitled` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FullUnlock value) {
        final int _tmp;
        _tmp = value.getEntitled() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        stmt.bindLong(2, value.getId());
        stmt.bindLong(3, value.getId());
      }
    };
    this.__updateAdapterOfGasTank = new EntityDeletionOrUpdateAdapter<GasTank>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `gas_tank` SET `level` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GasTank value) {
        // level is the only data column for gas_tank; it is stored as the integer the entity
        // holds.
        stmt.bindLong(1, value.getLevel());
        stmt.bindLong(2, value.getId());
        stmt.bindLong(3, value.getId());
      }
    };
  }

  @Override
  public void insert(final SubUnlock subUnlock) {
    // Guards against running this blocking write on a thread that holds a suspending transaction
    // on this database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSubUnlock.insert(subUnlock);
      // Marking success before endTransaction is what commits; if the insert throws, this line is
      // skipped and the finally block rolls the change back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final FullUnlock fullUnlock) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFullUnlock.insert(fullUnlock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final GasTank gasTank) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGasTank.insert(gasTank);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SubUnlock subUnlock) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE bound to this entity's id.
      __deletionAdapterOfSubUnlock.handle(subUnlock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final FullUnlock fullUnlock) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfFullUnlock.handle(fullUnlock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final GasTank gasTank) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfGasTank.handle(gasTank);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SubUnlock subUnlock) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the UPDATE; an entity whose id is not yet in the table leaves the table
      // unchanged, so use insert to create the row.
      __updateAdapterOfSubUnlock.handle(subUnlock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final FullUnlock fullUnlock) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfFullUnlock.handle(fullUnlock);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final GasTank gasTank) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfGasTank.handle(gasTank);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(Entitlement... entitlementCompat) {
    __db.beginTransaction();
    try {
      // The delegated call may issue several writes; running it inside this one transaction means
      // they all commit together or none do.
      EntitlementsDao.DefaultImpls.insert(EntitlementsDao_Impl.this, entitlementCompat);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Entitlement... entitlementCompat) {
    __db.beginTransaction();
    try {
      EntitlementsDao.DefaultImpls.update(EntitlementsDao_Impl.this, entitlementCompat);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Entitlement... entitlementCompat) {
    __db.beginTransaction();
    try {
      EntitlementsDao.DefaultImpls.delete(EntitlementsDao_Impl.this, entitlementCompat);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<SubUnlock> getSubUnlock() {
    // LIMIT 1 with no ORDER BY returns whichever row the query yields first, which suits a table
    // meant to hold a single row.
    final String _sql = "SELECT * FROM sub_unlock LIMIT 1";
    // The query object comes from Room's shared pool and has no arguments to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker re-runs the Callable whenever sub_unlock is written, so observers get a fresh
    // SubUnlock after each insert, update or delete; false means the query is not wrapped in a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"sub_unlock"}, false, new Callable<SubUnlock>() {
      @Override
      public SubUnlock call() throws Exception {
        // Runs the query on the LiveData's background executor; the cursor is closed in the
        // finally block even if reading a column throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name, so the read does not depend on column order in
          // the table; a missing column throws.
          final int _cursorIndexOfEntitled = CursorUtil.getColumnIndexOrThrow(_cursor, "entitled");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final SubUnlock _result;
          if(_cursor.moveToFirst()) {
            final boolean _tmpEntitled;
            // Any nonzero stored value reads back as true, the reverse of the 1/0 mapping used
            // when binding.
            _tmpEntitled = _cursor.getInt(_cursorIndexOfEntitled) != 0;
            // The constructor takes only the flag, so the id is applied afterwards through its
            // setter.
            _result = new SubUnlock(_tmpEntitled);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
          } else {
            // An empty table yields null, which observers receive as the current value.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned to Room's pool only when this Callable is
        // garbage-collected, since the LiveData may re-run it at any time until then.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<FullUnlock> getFullUnlock() {
    final String _sql = "SELECT * FROM full_unlock LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"full_unlock"}, false, new Callable<FullUnlock>() {
      @Override
      public FullUnlock call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEntitled = CursorUtil.getColumnIndexOrThrow(_cursor, "entitled");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final FullUnlock _result;
          if(_cursor.moveToFirst()) {
            final boolean _tmpEntitled;
            _tmpEntitled = _cursor.getInt(_cursorIndexOfEntitled) != 0;
            // Same read sequence as the SubUnlock getter: flag via constructor, then id via
            // setter.
            _result = new FullUnlock(_tmpEntitled);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<GasTank> getGasTank() {
    final String _sql = "SELECT * FROM gas_tank LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"gas_tank"}, false, new Callable<GasTank>() {
      @Override
      public GasTank call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final GasTank _result;
          if(_cursor.moveToFirst()) {
            final int _tmpLevel;
            _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
            // GasTank is built from the stored level; for example a row with level 3 and id 1
            // yields new GasTank(3) with id set to 1.
            _result = new GasTank(_tmpLevel);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
