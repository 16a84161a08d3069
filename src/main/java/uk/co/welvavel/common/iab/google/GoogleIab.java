/*
 * Tracks which registered product identifiers are owned through Google Play in-app billing, in an
 * in-memory map that can be filled from an entitlements cache and written back to it. Callers
 * register SKUs and then call initialise, which restores cached values and starts asynchronous
 * helper setup. When setup succeeds, it registers a purchases-updated broadcast receiver and runs
 * an inventory query. Inventory results and finished purchases both go through setSku, which
 * updates the map and, when caching is enabled, the cache, before the caller's listeners are told.
 * finalise clears the map, unregisters the receiver and disposes of the helper.
 */
package uk.co.welvavel.common.iab.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import uk.co.welvavel.common.iab.AvoirIabEntitlementsCache;
import uk.co.welvavel.common.iab.IAvoirIab;

/**
 * Acts as its own broadcast listener, so each purchase-update broadcast reaches receivedBroadcast
 * and starts a fresh inventory query.
 */
public class GoogleIab implements IAvoirIab, IabBroadcastReceiver.IabBroadcastListener {
    /**
     * Null until initialise runs; finalise checks it before unregistering the receiver, and the
     * cache and receiver registration both use it.
     */
    Context mContext;
    /**
     * setSku reads this on every update, so initialise must set it before any inventory or
     * purchase result arrives.
     */
    CacheOption mEnableCache;
    // The helper object
    IabHelper mIabHelper = null;
    // The broadcast receiver for in-app purchases
    IabBroadcastReceiver mBroadcastReceiver;

    // Called when an inventory query completes
    OnInventoryUpdatedListener mInventoryUpdatedListener = null;
    // Purchase finished listener
    OnPurchaseFinishedListener mPurchaseFinishedListener = null;

    // Known SKUs and whether each is purchased
    HashMap<String, Boolean> skus = new HashMap<String, Boolean>();

    // Activity request code
    static final int RC_REQUEST = 7071;

    // Logging prefix
    static final String TAG = "giab";

    @Override
    public void setInventoryUpdatedListener(OnInventoryUpdatedListener listener) {
        // Only one listener is held: a later call replaces it, and null turns notification off
        // because the inventory callback checks for null.
        mInventoryUpdatedListener = listener;
    }

    @Override
    public void setPurchaseFinishedListener(OnPurchaseFinishedListener listener) {
        mPurchaseFinishedListener = listener;
    }

    @Override
    public void initialise(Context context, String publicKey, CacheOption useCache, IAvoirIab.DebugLoggingOption logging) {
        mContext = context;
        mEnableCache = useCache;

        Log.d(TAG, "Google IAB Starting setup.");

        // Only SKUs already in the map are looked up, so registerSku must be called before
        // initialise for cached values to be restored; a SKU registered afterwards reads false
        // until an inventory query completes.
        if (mEnableCache == CacheOption.ENABLED) {
            Log.d(TAG, "Google IAB enabling cache");
            AvoirIabEntitlementsCache cache = new AvoirIabEntitlementsCache(mContext);
            cache.open();
            for (String sku : skus.keySet()) {
                // The lookup passes "*" as the user argument, while setSku writes records under
                // "user"; when no record is found, the registered value of false stays.
                AvoirIabEntitlementsCache.EntitlementRecord er = cache.getLatestEntitlementRecordBySku(sku, "*");
                if (er != null) {
                    Log.d(TAG, "Sku found in cache. Sku: " + er.sku + ", value: " + er.purchased + ", user: " + er.userId);
                    skus.put(sku, er.purchased);
                }
            }
            cache.close();
        }

        // The helper is created after the cache is restored, so isSkuPurchased can answer from
        // cached values while setup is still running.
        mIabHelper = new IabHelper(context, publicKey);

        // enable debug logging (for a production application, we should set this to false).
        mIabHelper.enableDebugLogging(logging == DebugLoggingOption.ENABLED);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // If setup fails, no receiver is registered and no query runs, so the map keeps
                // only registered or cached values.
                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mIabHelper == null) return;

                // Dynamically register for broadcast messages about updated purchases.
                // The receiver must be registered after IabHelper is set up,
                // but before the first inventory query.
                mBroadcastReceiver = new IabBroadcastReceiver(GoogleIab.this);
                // The receiver is registered only after setup succeeds and on the same context
                // that finalise later uses to unregister it.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                mContext.registerReceiver(mBroadcastReceiver, broadcastFilter);

                Log.d(TAG, "IAB Setup successful.");

                // check which products are already owned
                queryInventory();
            }
        });
    }

    @Override
    public void registerSku(String sku) {
        // Registering a SKU that is already known resets it to false, which overwrites any cached
        // or queried value until the next inventory query.
        skus.put(sku, false);
    }

    @Override
    public Boolean isSkuPurchased(String sku) {
        // A SKU that was never registered gives null from the map and is reported as not purchased
        // rather than as null.
        Boolean ret = skus.get(sku);
        if (ret == null) ret = false;
        return ret;
    }

    @Override
    public void finalise() {
        Log.d(TAG, "Destroying IAB components");
        // Cache records are not touched here, so a later initialise with caching enabled can
        // restore the values again.
        skus.clear();
        if (mBroadcastReceiver != null && mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        if (mIabHelper != null) {
            // Errors during disposal are logged and not rethrown, so finalise still returns
            // normally.
            try {
                mIabHelper.disposeWhenFinished();
            } catch (Exception e) {
                Log.e(TAG, "Exception disposing of billing: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void queryInventory() {
        Log.d(TAG, "Query inventory...");
        if (mIabHelper != null){
            try {
                // If a query is already in progress, the exception is swallowed and this request
                // is dropped; the query that is running still updates every registered SKU.
                mIabHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException ignored) {
            }
        }
    }

    @Override
    public Boolean purchaseSku(Activity activity, String sku) {
        Log.d(TAG, "Buy premium started.");
        if (mIabHelper == null) {
            Log.e(TAG, "Null helper");
            return false;
        }

        // Returns true only when the flow was launched; the purchase outcome arrives later through
        // mGooglePurchaseFinishedListener.
        boolean ok = false;

        // Create the purchase flow
        try {
            mIabHelper.launchPurchaseFlow(activity, sku, RC_REQUEST, mGooglePurchaseFinishedListener, "");
            ok = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception launching purchase flow: " + e.getLocalizedMessage());
            mIabHelper.flagEndAsync();
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Exception launching purchase flow: " + e.getLocalizedMessage());
            mIabHelper.flagEndAsync();
        }

        return ok;
    }

    @Override
    public Boolean purchaseSkuSubscription(Activity activity, String sku) {
        Log.d(TAG, "Buy premium subscription started.");
        if (mIabHelper == null) {
            Log.e(TAG, "Null helper");
            return false;
        }

        boolean ok = false;

        // Create the purchase flow
        try {
            // Uses the same RC_REQUEST and finished listener as purchaseSku, so one-off and
            // subscription purchases both report through the same callback.
            mIabHelper.launchSubscriptionPurchaseFlow(activity, sku, RC_REQUEST, mGooglePurchaseFinishedListener, "");
            ok = true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Exception launching subscription purchase flow: " + e.getLocalizedMessage());
            mIabHelper.flagEndAsync();
        } catch (IabHelper.IabAsyncInProgressException e) {
            Log.e(TAG, "Exception launching subscription purchase flow: " + e.getLocalizedMessage());
            mIabHelper.flagEndAsync();
        }

        return ok;
    }

    @Override
    public Boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when there is no helper; otherwise it returns whatever the helper's
        // handleActivityResult returns.
        return !(mIabHelper == null) && mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        // Every broadcast triggers a full query; if a query is already running, queryInventory
        // drops this one.
        queryInventory();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mIabHelper == null) return;

            // Did it succeed?
            if (result.isSuccess()) {
                Log.d(TAG, "Query inventory was successful.");
                // Only registered SKUs are updated, and owned products missing from the map are
                // ignored. A registered SKU with no purchase in the inventory is set to false even
                // if the cache held true. setSku only puts existing keys, so the map's structure
                // does not change during this iteration.
                for (Map.Entry<String, Boolean> sku : skus.entrySet()) {
                    boolean skuValue = inventory.getPurchase(sku.getKey()) != null;
                    setSku(sku.getKey(), skuValue);
                    Log.d(TAG, "SKU: " + sku.getKey() + ", Value = " + Boolean.toString(skuValue));
                }
            } else {
                Log.d(TAG, "Query inventory FAILED. " + result);
            }

            // The listener is called on both success and failure, with the flag telling the two
            // apart; after a failure the map is unchanged.
            if (mInventoryUpdatedListener != null) {
                mInventoryUpdatedListener.onInventoryUpdated(result.isSuccess());
            }

            Log.d(TAG, "Inventory query finished");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mGooglePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mIabHelper == null) return;

            // When purchase is null, the listener receives "Unknown" as the identifier and an
            // empty token.
            String productIdentifier = "Unknown";

            if (purchase != null) {
                productIdentifier = purchase.getSku();
            }

            Boolean success = false;
            String errorMessage = "";

            if (result != null) {
                success = result.isSuccess();
                errorMessage += result.toString();

                if (success) {
                    setSku(productIdentifier, true);
                }
            }

            // Worked cases: success false with response -1005 gives failed false; success false
            // with any other response gives failed true; success true always gives failed false.
            Boolean notCancelled = result.getResponse() != -1005;
            // A failure is any unsuccessful purchase that the user did not cancel.
            Boolean failed = !success && notCancelled;
            String purchaseToken = purchase != null ? purchase.getToken() : "";

            if (mPurchaseFinishedListener != null) {
                mPurchaseFinishedListener.onPurchaseFinished(productIdentifier, success, failed, purchaseToken);
            }
        }
    };

    /**
     * The cache is opened and closed on every call, and records are always written under the user
     * "user", whichever account made the purchase.
     */
    private void setSku(String sku, Boolean value) {
        skus.put(sku, value);

        if (mEnableCache == CacheOption.ENABLED) {
            AvoirIabEntitlementsCache cache = new AvoirIabEntitlementsCache(mContext);
            cache.open();
            cache.insertOrUpdateEntitlementRecord(sku, "user", value);
            cache.close();
        }
    }
}
