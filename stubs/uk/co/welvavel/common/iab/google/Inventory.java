// Part of the in-app billing (v3) stand-in: the items the user owns. The stand-in has no store, so
// the inventory holds no purchase.
package uk.co.welvavel.common.iab.google;

public class Inventory {

    /**
     * The purchase of the given SKU, or null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
