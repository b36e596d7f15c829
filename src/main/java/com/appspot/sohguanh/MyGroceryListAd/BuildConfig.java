package com.appspot.sohguanh.MyGroceryListAd;

// boolean flag to turn on/off the debug mode
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
