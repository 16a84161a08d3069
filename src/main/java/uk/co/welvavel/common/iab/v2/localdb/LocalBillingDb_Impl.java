/*
 * Supplies the database behind LocalBillingDb: its open helper, change tracking, table clearing
 * and the EntitlementsDao. ENTITLEMENT_TABLES drives creation, validation, dropping and clearing.
 * createInvalidationTracker names the same tables separately, so a new entitlement table needs
 * both. On first open the tables are created and the identity hash is stored. On later opens Room
 * compares that hash and version 1, then onValidateSchema checks each table's columns.
 */
package uk.co.welvavel.common.iab.v2.localdb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// Written by hand in the form Room's annotation processor gives it, which is not run in this build.
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalBillingDb_Impl extends LocalBillingDb {
  // Stored in room_master_table when the tables are created, and checked each time they are opened.
  private static final String IDENTITY_HASH = "969a23a11027b0f200ad780396ea013d";

  // Each entitlement table holds its value column and the id, its primary key.
  private static final String[][] ENTITLEMENT_TABLES = {{"sub_unlock", "entitled"}, {"full_unlock", "entitled"}, {"gas_tank", "level"}};

  // Volatile so that a thread reading it outside the lock in entitlementsDao sees a fully built
  // DAO.
  private volatile EntitlementsDao _entitlementsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version passed here must equal the version in LocalBillingDb's @Database annotation.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        for (String[] _table : ENTITLEMENT_TABLES) {
          // For full_unlock this gives `entitled` INTEGER NOT NULL and `id` INTEGER NOT NULL as
          // primary key; the Boolean is held as an INTEGER.
          _db.execSQL("CREATE TABLE IF NOT EXISTS `" + _table[0] + "` (`" + _table[1] + "` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        }
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // REPLACE keeps room_master_table at a single row holding the hash.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[]{IDENTITY_HASH});
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        for (String[] _table : ENTITLEMENT_TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table[0] + "`");
        }
        // Callbacks learn that data was dropped, after the tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the tracker is set up on it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        for (String[] _table : ENTITLEMENT_TABLES) {
          final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(2);
          // The value column is not in the key (0) and id is the first key column (1). These must
          // match what createAllTables builds, or validation fails on every open.
          _columns.put(_table[1], new TableInfo.Column(_table[1], "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
          _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
          final TableInfo _info = new TableInfo(_table[0], _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
          final TableInfo _existing = TableInfo.read(_db, _table[0]);
          // The first table that differs fails the open, with the expected and found layouts in
          // the message.
          if (! _info.equals(_existing)) {
            return new RoomOpenHelper.ValidationResult(false, _table[0] + "\n"
                    + " Expected:\n" + _info + "\n"
                    + " Found:\n" + _existing);
          }
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Room re-runs the LiveData queries in EntitlementsDao when any of these tables changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "sub_unlock","full_unlock","gas_tank");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit together or not at all.
      super.beginTransaction();
      for (String[] _table : ENTITLEMENT_TABLES) {
        _db.execSQL("DELETE FROM `" + _table[0] + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint moves the deletions out of the write-ahead log into the database file.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped while a caller's transaction
      // is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public EntitlementsDao entitlementsDao() {
    if (_entitlementsDao != null) {
      return _entitlementsDao;
    } else {
      synchronized(this) {
        if(_entitlementsDao == null) {
          _entitlementsDao = new EntitlementsDao_Impl(this);
        }
        return _entitlementsDao;
      }
    }
  }
}
