// Stand-in for the Audience Network SDK's AdListener (ad/tracking service not rebuilt); it loads nothing.
package com.facebook.ads;

/** Ad events. */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
