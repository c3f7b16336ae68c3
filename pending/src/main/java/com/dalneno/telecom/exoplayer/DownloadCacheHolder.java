package com.dalneno.telecom.exoplayer;

import com.dalneno.android.common.util.MediaFiles;
import com.google.android.exoplayer2.l.a.p;
import com.google.android.exoplayer2.l.a.r;

import java.io.File;

public class DownloadCacheHolder {
    private static DownloadCacheHolder instance = null;

    private DownloadCacheHolder() {

    }

    public static synchronized DownloadCacheHolder getInstance() {
        if (instance == null) {
            instance = new DownloadCacheHolder();
        }
        return instance;
    }

    /**
     * Created with the instance, in the video directory. 500 * 1024 * 1024 = 524,288,000, which
     * still fits in an int. This cache is separate from the one in DownloadManagerHolder.
     */
    private r cache = new r(new File(MediaFiles.instance.getVideoDir()), new p(500 * 1024 * 1024));


    public com.google.android.exoplayer2.l.a.a_2 getCache() {
        return cache;
    }
}
