package uk.co.welvavel.common.iab.v2.localdb

import androidx.room.Entity

/**
 * The one-off purchase that unlocks the whole app.
 */
@Entity(tableName = "full_unlock")
data class FullUnlock(val entitled: Boolean) : Entitlement() {

  override fun mayPurchase(): Boolean = !entitled
}
