// Stand-in for the AppBrain SDK's banner view: an empty frame that takes no room; no ad ever shows.
package com.appbrain;

import android.content.Context;
import android.widget.FrameLayout;

public class AppBrainBanner extends FrameLayout {
	public AppBrainBanner(Context context) {
		super(context);
	}
}
