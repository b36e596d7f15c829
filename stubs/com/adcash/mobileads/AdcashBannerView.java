// Stand-in for the Adcash SDK's banner view: an empty view; no ad ever loads or shows.
package com.adcash.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdcashBannerView extends View {
	public AdcashBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd() {
	}
}
