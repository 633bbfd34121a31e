// Stand-in for the Google Mobile Ads SDK's AdRequest (ad/tracking service not rebuilt); it loads nothing.
package com.google.android.gms.ads;

/** An empty ad request. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
