// Stand-in for the Google Mobile Ads (AdMob) SDK's ad listener: the stand-in never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
}
