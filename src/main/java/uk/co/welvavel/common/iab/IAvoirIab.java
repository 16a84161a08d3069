/*
 * Declares an in-app billing service. It is initialised with a context, signature and cache and
 * logging options, and released with finalise. Callers register skus, query inventory, check and
 * purchase skus, and pass activity results to handleActivityResult. Outcomes arrive through the
 * purchase-finished and inventory-updated listeners.
 */
package uk.co.welvavel.common.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface IAvoirIab 
{
	enum CacheOption
	{
		DISABLED,
		ENABLED
	}
	
	enum DebugLoggingOption
	{
		DISABLED,
		ENABLED
	}
	
	// when purchase finishes
	interface OnPurchaseFinishedListener 
	{
	    void onPurchaseFinished( String sku, Boolean purchased, Boolean failed, String purchaseToken );
	}

	interface OnInventoryUpdatedListener 
	{
	    void onInventoryUpdated( Boolean queryComplete );
	}

	void initialise( Context context, String signature, CacheOption cacheOption, DebugLoggingOption debugOption );
	void finalise();

	void setPurchaseFinishedListener( OnPurchaseFinishedListener listener );
	void setInventoryUpdatedListener( OnInventoryUpdatedListener change );
	
	void registerSku( String sku );
	void queryInventory();
	Boolean isSkuPurchased( String sku );
	
	Boolean purchaseSku( Activity act, String sku );
	Boolean purchaseSkuSubscription( Activity act, String sku );
	
	Boolean handleActivityResult( int requestCode, int resultCode, Intent data );
}
