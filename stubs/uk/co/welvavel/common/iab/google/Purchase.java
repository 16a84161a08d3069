// Part of the in-app billing (v3) stand-in: one owned item, named by its SKU.
package uk.co.welvavel.common.iab.google;

public class Purchase {
    String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
