// Stand-in for the Facebook Audience Network SDK's banner view: an empty view; no ad ever loads or shows.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void loadAd() {
	}
}
