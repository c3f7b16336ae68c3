/*
 * Stands in for the maker's analytics core: its public front, which the app's report StatReporter calls
 * and which no registry serves. It keeps nothing itself:
 * it stamps each call with the time and the run's session and hands it to the sink the app registers,
 * the app's own analytics storage and upload code (com.d.a.storage, com.talmetec.upload).
 */
package com.vellano.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsAgent {

    /** Where the calls go: a launch (a sign-in of this run) and single events. */
    public interface Sink {
        void onLaunch(Context context, int appId, String channel, long millis);

        void onEvent(Context context, int eventId, String label, String params, long millis, long session);
    }

    private static Sink sink;
    private static long session = System.currentTimeMillis();
    private static final Map<Integer, Long> begun = new HashMap<>();

    private AnalyticsAgent() {
    }

    public static synchronized void setSink(Sink s) {
        sink = s;
    }

    /** A launch of the app: a new session starts. */
    public static synchronized void onLaunch(Context context, int appId, String channel) {
        session = System.currentTimeMillis();
        if (sink != null) sink.onLaunch(context, appId, channel, session);
    }

    /** An event; an end that follows records it again with the time between them. */
    public static synchronized void onEvent(Context context, int eventId, String label) {
        long now = System.currentTimeMillis();
        begun.put(eventId, now);
        if (sink != null) sink.onEvent(context, eventId, label, null, now, session);
    }

    public static synchronized void onEventEnd(Context context, int eventId) {
        Long start = begun.remove(eventId);
        long now = System.currentTimeMillis();
        String params = start == null ? null : "{\"Duration\":" + (now - start) + "}";
        if (sink != null) sink.onEvent(context, eventId, null, params, now, session);
    }

    /** A timed event: the values it moved between, its length and category. */
    public static void onTimedEventBegin(Context context, int eventId, int fromValue, int toValue, int timeLength, int categoryId) {
        onTimed(context, eventId, "begin", fromValue, toValue, timeLength, categoryId);
    }

    public static void onTimedEventEnd(Context context, int eventId, int fromValue, int toValue, int timeLength, int categoryId) {
        onTimed(context, eventId, "end", fromValue, toValue, timeLength, categoryId);
    }

    private static synchronized void onTimed(Context context, int eventId, String label, int fromValue, int toValue,
                                             int timeLength, int categoryId) {
        String params = "{\"From\":" + fromValue + ",\"To\":" + toValue + ",\"TimeLength\":" + timeLength
                + ",\"Category\":" + categoryId + "}";
        if (sink != null) sink.onEvent(context, eventId, label, params, System.currentTimeMillis(), session);
    }
}
