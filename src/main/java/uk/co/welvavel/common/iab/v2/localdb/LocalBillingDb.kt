package uk.co.welvavel.common.iab.v2.localdb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The local copy of what billing has granted. Room's generated LocalBillingDb_Impl is kept in the
 * sources, as EntitlementsDao_Impl is.
 */
@Database(entities = [FullUnlock::class, GasTank::class, SubUnlock::class], version = 1, exportSchema = false)
abstract class LocalBillingDb : RoomDatabase() {

  abstract fun entitlementsDao(): EntitlementsDao

  companion object {

    private const val DATABASE_NAME = "purchase_db"

    @Volatile
    private var INSTANCE: LocalBillingDb? = null

    fun getInstance(context: Context): LocalBillingDb =
        INSTANCE ?: synchronized(this) {
          INSTANCE ?: Room.databaseBuilder(context.applicationContext, LocalBillingDb::class.java, DATABASE_NAME)
              .build()
              .also { INSTANCE = it }
        }
  }
}
