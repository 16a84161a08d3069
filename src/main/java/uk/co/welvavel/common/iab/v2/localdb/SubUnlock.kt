package uk.co.welvavel.common.iab.v2.localdb

data class SubUnlock(val entitled: Boolean) : Entitlement() {

  /**
   * Purchasing is offered only while no entitlement is held.
   */
  override fun mayPurchase(): Boolean = !entitled
}
