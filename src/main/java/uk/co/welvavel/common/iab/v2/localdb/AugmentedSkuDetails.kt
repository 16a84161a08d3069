package uk.co.welvavel.common.iab.v2.localdb

/**
 * A product the store offers: its id, and the store's own details (as JSON) that a purchase of it
 * is launched with.
 */
data class AugmentedSkuDetails(val sku: String, val originalJson: String)
