// Stand-in for the in-app billing (v3) helper (IabHelper): there is no store behind it, so it
// answers unpaid. Setup succeeds, the inventory holds no purchase, and a purchase flow ends at once
// in a failed IabResult. One operation runs at a time, as with the store.
package uk.co.welvavel.common.iab.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Thrown when an operation starts while another is still running.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    static final String TAG = "IabHelper";

    boolean mDebugLog = false;
    boolean mSetupDone = false;
    boolean mDisposed = false;
    String mAsyncOperation = null;

    /**
     * The key is ignored because no purchase signature is checked.
     */
    public IabHelper(Context context, String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Reports success at once on the caller's thread, while the v3 helper first binds to the
     * billing service, answers later, and throws if setup was already done.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        logDebug("Setup finished");
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Set up"));
        }
    }

    /**
     * The listener runs on the caller's thread before this returns, while the v3 helper reads the
     * inventory on a background thread and posts the result back.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        flagEndAsync();
        if (listener != null) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory read"), new Inventory());
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchFlow(sku, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launchFlow(sku, listener);
    }

    private void launchFlow(String sku, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        flagEndAsync();
        logDebug("No store to buy " + sku + " from");
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No store: billing unavailable"), null);
        }
    }

    /**
     * No flow waits for an activity result, so none is handled here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
        mAsyncOperation = null;
    }

    public void disposeWhenFinished() {
        mSetupDone = false;
        mDisposed = true;
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException(operation + " refused: " + mAsyncOperation + " still running");
        }
        mAsyncOperation = operation;
    }

    void checkSetupDone(String operation) {
        if (mDisposed || !mSetupDone) {
            throw new IllegalStateException(operation + " before setup, or after disposal");
        }
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
