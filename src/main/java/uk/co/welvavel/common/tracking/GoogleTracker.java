/*
 * Sends tracking calls to Firebase Analytics, turning each one into a single logged event whose
 * string parameters travel in a Bundle. The caller supplies the FirebaseAnalytics instance, which
 * is used for every call.
 */
package uk.co.welvavel.common.tracking;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleTracker implements ITracker {

    private FirebaseAnalytics mFirebaseAnalytics ;

    public GoogleTracker(FirebaseAnalytics firebaseAnalytics) {
        mFirebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public void recordScreen(@NonNull String screenName) {
        Bundle params = new Bundle();
        // A screen view is logged as a SELECT_CONTENT event, with the screen name as item name and
        // content type "screen".
        params.putString(FirebaseAnalytics.Param.ITEM_NAME,screenName);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"screen");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,params);
    }

    @Override
    public void recordEvent(@NonNull String category, @NonNull String action, @NonNull String label) {
        Bundle params = new Bundle();
        params.putString("action",action);
        params.putString("label",label);
        // The category is used as the event name itself, while action and label travel as
        // parameters.
        mFirebaseAnalytics.logEvent(category,params);
    }

    @Override
    public void setCampaign(@NonNull String source, @NonNull String medium, @NonNull String name) {
        Bundle params = new Bundle();
        params.putString("source",source);
        params.putString("medium",medium);
        params.putString("campaign",name);
        // Campaign details go out as their own event rather than as user properties.
        mFirebaseAnalytics.logEvent("campaign_details",params);
    }
}
