/*
 * Records user actions as typed events and hands them to BehaviorUploader. Each public record
 * method maps to a fixed type code. Types 1 to 5 are dropped unless the account is logged in with
 * a non-empty session id. The first accepted event starts a background-priority HandlerThread
 * whose handler runs flushTask, first after ten minutes and then every twenty, to upload queued
 * records. sessionId is refreshed on every event and is read by the uploader when it signs
 * requests.
 */
package com.dalneno.behavior;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;

import com.vellano.account.login.AccountManager;

/**
 * 用户行为分析
 * User behavior analysis
 */
public class BehaviorAnalytics {

    private static boolean initialized;
    private static AnalyticsThread analyticsThread;
    private static Handler handler;
    private static Context appContext;
    public static String sessionId;

    private static void start(Context context) {
        if (initialized) return;
        // The check is repeated inside the lock so that concurrent first calls start only one
        // thread and one flush loop.
        synchronized (BehaviorAnalytics.class) {
            if (initialized) return;
            initialized = true;
            appContext = context.getApplicationContext();
            analyticsThread = new AnalyticsThread("behavior-analytics");
            analyticsThread.start();
            handler = new Handler(analyticsThread.getLooper());
            handler.postDelayed(flushTask, 10 * 60 * 1000);
        }
    }

    /**
     * Updates the shared sessionId as a side effect, even when it returns false.
     */
    private static boolean refreshSession(Context context) {
        sessionId = AccountManager.getInstance().getSessionId();
        return AccountManager.getInstance().isLoggedIn() && !TextUtils.isEmpty(sessionId);
    }

    private static void recordEvent(Context context, int type, long actionId) {
        // -1 stands for no play-seconds value; formatRecord appends seconds only for type 7 with a
        // positive value.
        recordEventWithValue(context, type, actionId, -1);
    }

    private static void recordEventWithValue(Context context, int type, long actionId, int value) {
        if (!refreshSession(context)) {
            // types 1 to 5 are only recorded for a logged-in user
            if (type == 1
                    || type == 2
                    || type == 3
                    || type == 4
                    || type == 5
                    ) {
                return;
            }
        }
        // start runs only after filtering, so dropped events never start the thread.
        start(context);
        BehaviorUploader.enqueue(context, type, actionId, value);
    }

    public static void recordStart(Context context, long dataid) {
        recordEvent(context, 1, dataid);
    }

    public static void recordPlayTime(Context context, long actionId) {
        recordEvent(context, 5, actionId);
    }

    public static void recordPlaySeconds(Context context, long actionId, int seconds) {
        recordEventWithValue(context, 7, actionId, seconds);
    }

    public static void recordPageView(Context context, long actionId) {
        recordEvent(context, 8, actionId);
    }

    public static void recordShare(Context context, long dataid) {
        recordEvent(context, 9, dataid);
    }

    public static void recordDownload(Context context, long actionId) {
        recordEvent(context, 10, actionId);
    }

    private static Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // Removing any pending copy of itself first prevents a duplicate run from stacking
            // before it reschedules itself twenty minutes later.
            handler.removeCallbacks(this);
            BehaviorUploader.flushPending(appContext);
            handler.postDelayed(this, 20 * 60 * 1000);
        }
    };

    private static class AnalyticsThread extends HandlerThread {

        public AnalyticsThread(final String name) {
            super(name);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }
}
