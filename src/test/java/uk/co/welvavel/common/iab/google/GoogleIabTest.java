/*
 * Runs GoogleIab with a store that owns nothing and checks how it treats a cached entitlement. A
 * purchase record written to the cache beforehand is overturned by the first inventory query. A
 * purchase attempt reports failure through the listener. The store's update broadcast triggers
 * another inventory query. The record stays unpurchased after finalise.
 */
package uk.co.welvavel.common.iab.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.co.welvavel.common.iab.AvoirIabEntitlementsCache;
import uk.co.welvavel.common.iab.IAvoirIab;

@RunWith(RobolectricTestRunner.class)
public class GoogleIabTest {
    private static final String SKU = "unlock";

    /**
     * Opens its own cache, reads the latest record for SKU with the user argument "*", and closes
     * the cache again. It returns a boxed value so that no record at all (null) differs from a
     * record saying false.
     */
    private static Boolean cached(Application app) {
        AvoirIabEntitlementsCache cache = new AvoirIabEntitlementsCache(app);
        cache.open();
        AvoirIabEntitlementsCache.EntitlementRecord record = cache.getLatestEntitlementRecordBySku(SKU, "*");
        cache.close();
        return record == null ? null : record.purchased;
    }

    @Test
    public void anUnpaidStoreClearsACachedEntitlementAndAPurchaseFails() {
        Application app = RuntimeEnvironment.getApplication();
        AvoirIabEntitlementsCache cache = new AvoirIabEntitlementsCache(app);
        cache.open();
        // Writes a purchased record first, so the test can see the store's inventory withdraw it.
        cache.insertOrUpdateEntitlementRecord(SKU, "user", true);
        cache.close();

        GoogleIab iab = new GoogleIab();
        List<Boolean> queries = new ArrayList<>();
        List<String> purchases = new ArrayList<>();
        iab.setInventoryUpdatedListener(queries::add);
        iab.setPurchaseFinishedListener((sku, purchased, failed, token) ->
                purchases.add(sku + " " + purchased + " " + failed + " [" + token + "]"));
        iab.registerSku(SKU);
        iab.initialise(app, "key", IAvoirIab.CacheOption.ENABLED, IAvoirIab.DebugLoggingOption.DISABLED);

        // The store owns nothing, so the cached entitlement is withdrawn.
        assertEquals(List.of(true), queries);
        assertFalse(iab.isSkuPurchased(SKU));
        assertEquals(Boolean.FALSE, cached(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // purchaseSku returns true here even though the listener then reports a failure.
        assertTrue(iab.purchaseSku(activity, SKU));
        assertEquals(List.of("Unknown false true []"), purchases);      // failed, with no purchase token
        assertFalse(iab.isSkuPurchased(SKU));
        // An activity result with this request code and an empty intent is not claimed.
        assertFalse(iab.handleActivityResult(7071, Activity.RESULT_OK, new Intent()));

        // The store's "purchases updated" broadcast asks the inventory again.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast added exactly one more inventory report.
        assertEquals(List.of(true, true), queries);

        // After finalise the SKU is unpurchased both in memory and in the cache.
        iab.finalise();
        assertFalse(iab.isSkuPurchased(SKU));
        assertEquals(Boolean.FALSE, cached(app));
    }
}
