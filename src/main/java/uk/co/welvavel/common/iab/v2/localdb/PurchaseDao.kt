/*
 * Room access object for cached billing purchases in PurchaseTable: add, delete, clear every row,
 * or read them all back.
 */
package uk.co.welvavel.common.iab.v2.localdb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.android.billingclient.api.Purchase

@Dao
interface PurchaseDao {

  @Insert
  fun insert(purchase: CachedPurchase)

  /**
   * Wraps each Purchase in a CachedPurchase and inserts them one call at a time.
   */
  fun insert(vararg purchases: Purchase) =
      purchases.forEach { insert(CachedPurchase(it)) }

  @Delete
  fun delete(purchase: Purchase)

  @Delete
  fun delete(vararg purchases: CachedPurchase)

  @Query("DELETE FROM PurchaseTable")
  fun deleteAll()

  @Query("SELECT * from PurchaseTable")
  fun getPurchases(): List<CachedPurchase>
}
