// Stand-in for the Kochava SDK's Feature tracker (ad/tracking service not rebuilt); it loads nothing.
package com.kochava.android.tracker;

import android.content.Context;

import java.util.HashMap;

/** An install tracker that sends nothing. */
public class Feature {

    public Feature(Context context, HashMap<String, Object> datamap) {
    }

    public static void enableDebug(boolean debug) {
    }

    public static void setErrorDebug(boolean errorDebug) {
    }
}
