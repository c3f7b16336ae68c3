/*
 * Static wrappers that forward launch, event and timed-event reports to AnalyticsAgent, passing
 * the caller's Context straight through.
 */
package com.dalneno.android.common.report.api;

import android.content.Context;

import com.dalneno.android.common.util.ChannelProvider;
import com.vellano.analytics.AnalyticsAgent;

public class StatReporter {
    public static void reportLaunch(Context context) {
        // The launch report carries a fixed numeric id and the channel string from
        // ChannelProvider.
        AnalyticsAgent.onLaunch(context, 20000103, ChannelProvider.instance.getChannel(context));
    }

    public static void reportEvent(Context context, int eventID) {
        AnalyticsAgent.onEvent(context, eventID, null);
    }

    public static void reportEventEnd(Context context, int eventID) {
        AnalyticsAgent.onEventEnd(context, eventID);
    }

    public static void reportTimedEvent(Context context, int eventID, int fromValue, int toValue, int timeLenght, int categoryID) {
        // A toValue of 0 drops the report. reportTimedEventEnd applies the same check, so begin
        // and end calls with equal arguments are sent or skipped together.
        if (toValue == 0) {
            return;
        }
        AnalyticsAgent.onTimedEventBegin(context, eventID, fromValue, toValue, timeLenght, categoryID);
    }

    public static void reportTimedEventEnd(Context context, int eventID, int fromValue, int toValue, int timeLenght, int categoryID) {
        if (toValue == 0) {
            return;
        }
        AnalyticsAgent.onTimedEventEnd(context, eventID, fromValue, toValue, timeLenght, categoryID);
    }
}
