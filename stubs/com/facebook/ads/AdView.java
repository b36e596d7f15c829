// Stand-in for the Facebook Audience Network SDK's banner view: an empty frame that takes no room; no ad ever loads or shows.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void loadAd() {
	}
}
