/*
 * Reads and writes the three single-row entitlement tables. Each entity has its own insert, update
 * and delete. The vararg forms route a mix of entitlements to these by type inside one
 * transaction, so a failure rolls back the whole call.
 */
package uk.co.welvavel.common.iab.v2.localdb

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface EntitlementsDao {

  /**
   * REPLACE overwrites the row with the same id, which defaults to 1 for every entitlement.
   */
  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(subUnlock: SubUnlock)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(fullUnlock: FullUnlock)

  @Insert(onConflict = OnConflictStrategy.REPLACE)
  fun insert(gasTank: GasTank)

  @Update
  fun update(subUnlock: SubUnlock)

  @Update
  fun update(fullUnlock: FullUnlock)

  @Update
  fun update(gasTank: GasTank)

  @Delete
  fun delete(subUnlock: SubUnlock)

  @Delete
  fun delete(fullUnlock: FullUnlock)

  @Delete
  fun delete(gasTank: GasTank)

  /**
   * The LiveData holds null while the table is empty and updates when the table changes.
   */
  @Query("SELECT * FROM sub_unlock LIMIT 1")
  fun getSubUnlock(): LiveData<SubUnlock>

  @Query("SELECT * FROM full_unlock LIMIT 1")
  fun getFullUnlock(): LiveData<FullUnlock>

  @Query("SELECT * FROM gas_tank LIMIT 1")
  fun getGasTank(): LiveData<GasTank>

  @Transaction
  fun insert(vararg entitlementCompat: Entitlement) {
    entitlementCompat.forEach {
      // An Entitlement of any other type matches no branch and is skipped.
      when (it) {
        is SubUnlock -> insert(it)
        is FullUnlock -> insert(it)
        is GasTank -> insert(it)
      }
    }
  }

  @Transaction
  fun update(vararg entitlementCompat: Entitlement) {
    entitlementCompat.forEach {
      when (it) {
        is SubUnlock -> update(it)
        is FullUnlock -> update(it)
        is GasTank -> update(it)
      }
    }
  }

  @Transaction
  fun delete(vararg entitlementCompat: Entitlement) {
    entitlementCompat.forEach {
      when (it) {
        is SubUnlock -> delete(it)
        is FullUnlock -> delete(it)
        is GasTank -> delete(it)
      }
    }
  }
}
