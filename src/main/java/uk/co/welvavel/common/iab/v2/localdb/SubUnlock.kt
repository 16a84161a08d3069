/*
 * Stored entitlement flag in table sub_unlock; buying is allowed only while not entitled.
 */
package uk.co.welvavel.common.iab.v2.localdb

import androidx.room.Entity

@Entity(tableName = "sub_unlock")
data class SubUnlock(val entitled: Boolean) : Entitlement() {

  override fun mayPurchase(): Boolean = !entitled
}
