// Stand-in for the Google Mobile Ads SDK's AdListener (ad/tracking service not rebuilt); it loads nothing.
package com.google.android.gms.ads;

/** Ad events; every method is empty, callers override the ones they need. */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
