/*
 * Opens the billing client in startDataSourceConnections, which must run first because
 * playStoreBillingClient is set only there. After a successful setup, product details are posted
 * to inappSkuDetailsListLiveData and owned purchases are read. Those, and each purchase update,
 * pass through processPurchases, which acknowledges them and writes a FullUnlock row.
 * fullUnlockLiveData watches that row. One instance serves the app, built from the first
 * getInstance call's product lists.
 */
package uk.co.welvavel.common.iab.v2

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import uk.co.welvavel.common.iab.v2.localdb.AugmentedSkuDetails
import uk.co.welvavel.common.iab.v2.localdb.FullUnlock
import uk.co.welvavel.common.iab.v2.localdb.LocalBillingDb

/**
 * Joins the Play Store's billing service to the local entitlement database. The app reads what it
 * has been granted from the database alone; only a purchase the store reports owned writes the
 * unlock there.
 */
class BillingRepository private constructor(
    private val application: Application,
    private val inAppSkus: List<String>,
    private val consumableSkus: List<String>) : PurchasesUpdatedListener, BillingClientStateListener {

  /**
   * Set only by startDataSourceConnections; reading it earlier throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var playStoreBillingClient: BillingClient
  private val localCacheBillingClient = LocalBillingDb.getInstance(application)

  /**
   * Filled from the store's callback with postValue, which hands the value to the main thread.
   */
  private val inappSkuDetailsList = MutableLiveData<List<AugmentedSkuDetails>>()

  /** The in-app products the store offers; nothing is posted while the store can't be reached. */
  val inappSkuDetailsListLiveData: LiveData<List<AugmentedSkuDetails>> = inappSkuDetailsList

  /** Null until an unlock has been recorded. */
  val fullUnlockLiveData: LiveData<FullUnlock> = localCacheBillingClient.entitlementsDao().getFullUnlock()

  fun startDataSourceConnections() {
    playStoreBillingClient = BillingClient.newBuilder(application.applicationContext)
        .enablePendingPurchases()
        .setListener(this)
        .build()
    connectToPlayBillingService()
  }

  fun endDataSourceConnections() {
    playStoreBillingClient.endConnection()
  }

  fun launchBillingFlow(activity: Activity, augmentedSkuDetails: AugmentedSkuDetails) {
    // Rebuilds the store's product from the JSON kept in AugmentedSkuDetails; malformed JSON makes
    // the SkuDetails constructor throw.
    val params = BillingFlowParams.newBuilder()
        .setSkuDetails(SkuDetails(augmentedSkuDetails.originalJson))
        .build()
    // The purchase outcome arrives later through onPurchasesUpdated, not from this call.
    playStoreBillingClient.launchBillingFlow(activity, params)
  }

  private fun connectToPlayBillingService() {
    if (!playStoreBillingClient.isReady) {
      playStoreBillingClient.startConnection(this)
    }
  }

  override fun onBillingSetupFinished(billingResult: BillingResult) {
    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
      // Both queries need the ready connection, so they run from this callback once setup has
      // succeeded.
      querySkuDetailsAsync()
      queryPurchasesAsync()
    } else {
      Log.d(TAG, "Billing unavailable: ${billingResult.debugMessage}")
    }
  }

  override fun onBillingServiceDisconnected() {
    // Reconnects at once each time the service drops.
    connectToPlayBillingService()
  }

  override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    when (billingResult.responseCode) {
      BillingClient.BillingResponseCode.OK -> purchases?.let { processPurchases(it, false) }
      // The store says the product is already owned, so the full owned list is read again to bring
      // the database up to date.
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> queryPurchasesAsync()
      BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> connectToPlayBillingService()
      else -> Log.d(TAG, "Purchase not made: ${billingResult.debugMessage}")
    }
  }

  private fun querySkuDetailsAsync() {
    val params = SkuDetailsParams.newBuilder()
        .setSkusList(inAppSkus)
        .setType(BillingClient.SkuType.INAPP)
        .build()
    playStoreBillingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
        inappSkuDetailsList.postValue(skuDetailsList.map { AugmentedSkuDetails(it.sku, it.originalJson) })
      }
    }
  }

  private fun queryPurchasesAsync() {
    playStoreBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchases ->
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        // This is the full owned list, so passing true lets an unlock that is no longer owned be
        // withdrawn.
        processPurchases(purchases, true)
      }
    }
  }

  /**
   * Records the unlock when an unlocking product is owned, acknowledging it first if that is still
   * owed (the store refunds a purchase left unacknowledged). Given every owned purchase
   * (allOwned), an unlock no longer among them is withdrawn.
   */
  private fun processPurchases(purchases: List<Purchase>, allOwned: Boolean) {
    // A purchase counts if it is completed, not pending, and holds an in-app SKU not listed as
    // consumable: with inAppSkus [a, b] and consumableSkus [b], a purchase of b alone does not
    // count.
    val unlocks = purchases.filter { purchase ->
      purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
          purchase.skus.any { it in inAppSkus && it !in consumableSkus }
    }
    // Acknowledgements are sent but not awaited; the unlock is written whatever their outcome.
    unlocks.filter { !it.isAcknowledged }.forEach { acknowledgePurchase(it) }
    // A partial list from onPurchasesUpdated with no unlock writes nothing, so it cannot clear a
    // stored unlock; a full list with none writes FullUnlock(false).
    if (unlocks.isNotEmpty() || allOwned) {
      val fullUnlock = FullUnlock(unlocks.isNotEmpty())
      // Room does not allow queries on the main thread by default, so the write goes to its query
      // executor.
      localCacheBillingClient.queryExecutor.execute {
        localCacheBillingClient.entitlementsDao().insert(fullUnlock)
      }
    }
  }

  private fun acknowledgePurchase(purchase: Purchase) {
    val params = AcknowledgePurchaseParams.newBuilder()
        .setPurchaseToken(purchase.purchaseToken)
        .build()
    playStoreBillingClient.acknowledgePurchase(params) { billingResult ->
      Log.d(TAG, "Acknowledge purchase ${purchase.orderId}: ${billingResult.responseCode}")
    }
  }

  companion object {

    private const val TAG = "BillingRepository"

    @Volatile
    private var INSTANCE: BillingRepository? = null

    /**
     * Subscriptions are not sold, so subSkus is not queried.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getInstance(app: Application,
                    inAppSkus: ArrayList<String>,
                    subSkus: ArrayList<String>,
                    consumableSkus: ArrayList<String>): BillingRepository =
        INSTANCE ?: synchronized(this) {
          // Later calls return this first instance, and their lists are not used.
          INSTANCE ?: BillingRepository(app, inAppSkus, consumableSkus).also { INSTANCE = it }
        }
  }
}
