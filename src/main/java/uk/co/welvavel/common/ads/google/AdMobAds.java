/*
 * Manages one smart-banner AdMob view. addToContainer creates it once with a generated id,
 * attaches it if the activity can't find it, requests an ad and resumes it. removeFromContainer
 * pauses, detaches, destroys and drops it, so the next add builds a fresh view.
 */
package uk.co.welvavel.common.ads.google;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import uk.co.welvavel.common.Utils;
import uk.co.welvavel.common.ads.IAds;

public class AdMobAds implements IAds
{
	AdView mAdView = null; 
	@Override
	public void resume() 
	{
		mAdView.resume();
	}

	@Override
	public void pause() 
	{
		mAdView.pause();
	}

	@Override
	public void removeFromContainer( Activity activity, RelativeLayout relativeLayout ) 
	{
		if ( null != mAdView )
		{
			mAdView.pause();
			
			// Removes the view only when it is found in this activity's hierarchy.
			if ( null != activity.findViewById( mAdView.getId() ) )
				relativeLayout.removeView( mAdView );

			mAdView.destroyDrawingCache();
			mAdView.destroy();
			mAdView = null;
		}
	}

	@Override
	public void addToContainer( Activity activity, RelativeLayout relativeLayout, String adv_unit ) 
	{
		if ( null == mAdView )
		{
			mAdView = new AdView( activity );
			mAdView.setAdSize( AdSize.SMART_BANNER );
			mAdView.setAdUnitId( adv_unit );
			mAdView.setId( Utils.generateViewId() );
		}

		// Skips addView when the view is already attached, since adding a view that has a parent
		// throws.
		if ( null == activity.findViewById( mAdView.getId() ) )
			relativeLayout.addView( mAdView );

		// Load the banner ad.
		AdRequest.Builder adReqBuilder = new AdRequest.Builder();
		AdRequest adRequest = adReqBuilder.build();
		// A new request is sent on every call, even when the view is reused.
		mAdView.loadAd( adRequest );
		mAdView.resume();
	}
}
