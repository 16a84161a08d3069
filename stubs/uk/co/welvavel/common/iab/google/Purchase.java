// Part of the in-app billing (v3) stand-in: one owned item, named by its SKU.
package uk.co.welvavel.common.iab.google;

public class Purchase {
    String mSku;
    String mToken = "";     // no store issues a token here

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
