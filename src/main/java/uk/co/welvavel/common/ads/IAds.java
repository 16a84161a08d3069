package uk.co.welvavel.common.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * A banner ad that is placed in and taken out of an activity's layout.
 */
public interface IAds
{
	void resume();
	void pause();
	void removeFromContainer( Activity activity, RelativeLayout relativeLayout );
	void addToContainer( Activity activity, RelativeLayout relativeLayout, String adUnit );
}
