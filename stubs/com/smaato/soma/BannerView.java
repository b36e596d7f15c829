// Stand-in for the Smaato SDK's banner view: an empty view; no ad ever loads or shows.
package com.smaato.soma;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View {
	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void asyncLoadNewBanner() {
	}
}
