// Stand-in for the Smaato SDK's interstitial listener: the stand-in never calls it.
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {
}
