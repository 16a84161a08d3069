package uk.co.welvavel.common.iab.v2.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.android.billingclient.api.Purchase

/**
 * A purchase as PurchaseDao stores it; the purchase itself is kept in the form PurchaseTypeConverter
 * writes.
 */
@Entity(tableName = "PurchaseTable")
class CachedPurchase(val data: Purchase) {

  @PrimaryKey(autoGenerate = true)
  var id: Int = 0
}
