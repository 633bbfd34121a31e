// Stand-in for the Google Mobile Ads SDK's InterstitialAd (ad/tracking service not rebuilt); it loads nothing.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that loads at once and, when shown, closes at once without showing anything. */
public class InterstitialAd {
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        mLoaded = true;
        if (mAdListener != null) {
            mAdListener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /** A shown ad is used up until the next loadAd, as with the real one. */
    public void show() {
        mLoaded = false;
        if (mAdListener != null) {
            mAdListener.onAdClosed();
        }
    }
}
