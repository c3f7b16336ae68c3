/*
 * Lazy singleton around one SimpleCache in the MediaFiles video directory, capped by
 * least-recently-used eviction.
 */
package com.dalneno.telecom.exoplayer;

import com.dalneno.android.common.util.MediaFiles;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

public class DownloadCacheHolder {
    private static DownloadCacheHolder instance = null;

    private DownloadCacheHolder() {

    }

    /**
     * Synchronized, so concurrent first calls create one holder and so one cache.
     */
    public static synchronized DownloadCacheHolder getInstance() {
        if (instance == null) {
            instance = new DownloadCacheHolder();
        }
        return instance;
    }

    /**
     * The initializer runs in the private constructor, so the cache is opened on the first
     * getInstance call. The cap is 500 × 1024 × 1024 = 524,288,000 bytes, which fits in an int.
     */
    private SimpleCache cache = new SimpleCache(new File(MediaFiles.instance.getVideoDir()), new LeastRecentlyUsedCacheEvictor(500 * 1024 * 1024));


    public Cache getCache() {
        return cache;
    }
}
