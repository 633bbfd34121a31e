/*
 * Process-wide LRU cache of BitmapDrawables keyed by string, created lazily on first use, with
 * capacity and entry sizes both counted in kilobytes.
 */
package com.renbevo.videodownloader.base;

import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Memory cache of video thumbnails keyed by file path, an eighth of the heap in size.
 */
public class CacheCommon {

    private static CacheCommon instance;
    private final LruCache<String, BitmapDrawable> memoryCache;

    private CacheCommon() {
        // An eighth of the heap limit in KB: with a 256 MB limit, 262144 KB / 8 gives 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, BitmapDrawable>(maxKb) {
            @Override
            protected int sizeOf(String key, BitmapDrawable drawable) {
                // Same unit as maxKb, so each entry's size is measured against the budget in KB.
                return drawable.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized CacheCommon getInstance() {
        if (instance == null) {
            instance = new CacheCommon();
        }
        return instance;
    }

    public void addBitmapToMemoryCache(String key, BitmapDrawable drawable) {
        // An entry that already exists for the key is kept, not replaced.
        if (getBitmapFromMemoryCache(key) == null) {
            memoryCache.put(key, drawable);
        }
    }

    public BitmapDrawable getBitmapFromMemoryCache(String key) {
        return memoryCache.get(key);
    }
}
