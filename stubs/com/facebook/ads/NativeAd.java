// Stand-in for the Audience Network SDK's NativeAd (ad/tracking service not rebuilt); it loads nothing.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/** A native ad that loads at once with empty texts and no images. */
public class NativeAd implements Ad {
    private AdListener mAdListener;

    /** An ad image; the stand-in has none. */
    public static class Image {
    }

    public enum MediaCacheFlag {
        ALL
    }

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(MediaCacheFlag mediaCacheFlag) {
        if (mAdListener != null) {
            mAdListener.onAdLoaded(this);
        }
    }

    public String getAdTitle() {
        return "";
    }

    public String getAdBody() {
        return "";
    }

    public String getAdSocialContext() {
        return "";
    }

    public String getAdCallToAction() {
        return "";
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    /** Draws nothing: the stand-in has no images. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }

    public void registerViewForInteraction(View view) {
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
    }
}
