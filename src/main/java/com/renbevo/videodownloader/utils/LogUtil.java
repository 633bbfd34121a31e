package com.renbevo.videodownloader.utils;

import android.util.Log;

import com.renbevo.videodownloader.BuildConfig;

/**
 * Log helpers with one tag per class. Info lines are written in debug builds only.
 */
public class LogUtil {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }

    public static void LOGI(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, message);
        }
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LOGE(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
