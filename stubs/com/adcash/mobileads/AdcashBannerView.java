// Stand-in for the Adcash SDK's banner view: an empty frame that takes no room; no ad ever loads or shows.
package com.adcash.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdcashBannerView extends FrameLayout {
	public AdcashBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd() {
	}
}
