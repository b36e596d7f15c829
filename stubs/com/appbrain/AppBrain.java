// Stand-in for the AppBrain SDK: init does nothing and no interstitial ever shows.
package com.appbrain;

import android.content.Context;

public class AppBrain {
	public static class Ads {
		public boolean showInterstitial(Context context) {
			return false;
		}
	}

	private static final Ads s_ads = new Ads();

	public static void init(Context context) {
	}

	public static Ads getAds() {
		return s_ads;
	}
}
