/*
 * Keeps one process-wide holder that lazily builds a download cache in a "downloads" folder, the
 * object stored in downloadManager, and an ActionTracker. All of them live under one download
 * directory, and the last two use the "actions" and "tracked_actions" files there. init must run
 * before getDownloadManager or either factory method, because they read appContext and userAgent,
 * which stay null until then. Each lazily built member is kept after its first creation and reused
 * on later calls.
 */
package com.dalneno.telecom.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.h.g;
import com.google.android.exoplayer2.l.a.q;
import com.google.android.exoplayer2.l.i;
import com.google.android.exoplayer2.l.n;
import com.google.android.exoplayer2.l.p;
import com.google.android.exoplayer2.l.r;
import com.google.android.exoplayer2.l.w;
import com.google.android.exoplayer2.m.af;

import java.io.File;

public class DownloadManagerHolder {
    /**
     * Set once, inside the class-locked block of getInstance.
     */
    private static DownloadManagerHolder instance = null;

    private DownloadManagerHolder() {

    }

    /**
     * Derived in init from the caller's string and the application context; null before init.
     */
    protected String userAgent;
    private File downloadDirectory;
    private com.google.android.exoplayer2.l.a.a_2 downloadCache;
    private com.google.android.exoplayer2.h.d_2 downloadManager;
    private ActionTracker trackedActions;
    private Context appContext;

    public void init(Context context, String userAgent) {
        appContext = context.getApplicationContext();
        this.userAgent = af.a(context.getApplicationContext(), userAgent);
    }

    public static DownloadManagerHolder getInstance() {
        // Locking on the class object means concurrent first calls still end up sharing one
        // instance.
        synchronized (DownloadManagerHolder.class) {
            if (instance == null) {
                instance = new DownloadManagerHolder();
            }

            return instance;
        }
    }

    public i.a_2 createDataSourceFactory(n listener) {
        // Each call builds a new factory around a fresh HTTP factory from
        // createHttpDataSourceFactory; initDownloadManager passes a null listener.
        return new p(appContext, listener,createHttpDataSourceFactory(listener));
    }

    public w.b_2 createHttpDataSourceFactory(n listener) {
        return new r(userAgent, listener);
    }

    public com.google.android.exoplayer2.h.d_2 getDownloadManager() {
        // Runs the lazy setup on every call; after the first call it returns the same object.
        this.initDownloadManager();
        return this.downloadManager;
    }

    /**
     * Synchronized on the holder so two threads cannot each build a manager. The order matters:
     * the cache (and with it the directory) exists before the manager, and the tracker is created
     * last and then handed to downloadManager.a.
     */
    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            g cacheDataSourceFactory = new g(getDownloadCache(), createHttpDataSourceFactory(null));
            downloadManager = new com.google.android.exoplayer2.h.d_2(cacheDataSourceFactory, 2, 5, new File(getDownloadDirectory(), "actions"));
            trackedActions = new ActionTracker(
                    appContext,
                    createDataSourceFactory(null),
                    new File(getDownloadDirectory(), "tracked_actions")
            );

            downloadManager.a(trackedActions);
        }
    }

    /**
     * Shares the holder's lock, so the nested call from initDownloadManager re-enters it without
     * blocking.
     */
    private synchronized com.google.android.exoplayer2.l.a.a_2 getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), "downloads");
            downloadCache = new com.google.android.exoplayer2.l.a.r(downloadContentDirectory, new q());
        }

        return downloadCache;
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable, so internal storage is
     * used instead. The first choice is cached, so later calls keep that location even if external
     * storage appears afterwards. This method is only called from the two synchronized methods.
     */
    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            downloadDirectory = appContext.getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = appContext.getFilesDir();
            }
        }

        return downloadDirectory;
    }

}
