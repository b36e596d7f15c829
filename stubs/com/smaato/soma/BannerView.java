// Stand-in for the Smaato SDK's banner view: an empty frame that takes no room; no ad ever loads or shows.
package com.smaato.soma;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void asyncLoadNewBanner() {
	}
}
