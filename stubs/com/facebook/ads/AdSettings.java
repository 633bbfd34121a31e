// Stand-in for the Audience Network SDK's AdSettings (ad/tracking service not rebuilt); it loads nothing.
package com.facebook.ads;

/** Ad settings; nothing is kept. */
public class AdSettings {

    private AdSettings() {
    }

    public static void addTestDevice(String deviceHash) {
    }
}
