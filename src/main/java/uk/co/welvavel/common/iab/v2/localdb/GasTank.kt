package uk.co.welvavel.common.iab.v2.localdb

import androidx.room.Entity

/**
 * The level bought through consumable purchases.
 */
@Entity(tableName = "gas_tank")
data class GasTank(val level: Int) : Entitlement() {

  /**
   * A consumable may always be bought again.
   */
  override fun mayPurchase(): Boolean = true
}
