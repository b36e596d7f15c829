// Stand-in for the Smaato SDK's interstitial: no ad ever loads or shows.
package com.smaato.soma.interstitial;

import android.content.Context;

import com.smaato.soma.AdSettings;

public class Interstitial {
	private final AdSettings m_adSettings = new AdSettings();

	public Interstitial(Context context) {
	}

	public AdSettings getAdSettings() {
		return m_adSettings;
	}

	public void asyncLoadNewBanner() {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
	}

	public boolean isInterstitialReady() {
		return false;
	}

	public void show() {
	}
}
