package uk.co.welvavel.common.iab.v2.localdb

import androidx.room.PrimaryKey

/**
 * An entitlement held locally. Each kind has a table of its own holding a single row (id 1), so
 * an insert replaces the one held.
 */
abstract class Entitlement {

  @PrimaryKey
  var id: Int = 1

  abstract fun mayPurchase(): Boolean
}
