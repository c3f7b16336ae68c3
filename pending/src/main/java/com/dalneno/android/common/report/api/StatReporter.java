package com.dalneno.android.common.report.api;

import android.content.Context;

import com.dalneno.android.common.util.ChannelProvider;

public class StatReporter {
    public static void reportLaunch(Context context) {
        // The numeric event ID and the channel from ChannelProvider are passed on unchanged.
        com.vellano.a.a.a_2.a(context, 20000103, ChannelProvider.instance.getChannel(context));
    }

    public static void reportEvent(Context context, int eventID) {
        com.vellano.a.a.a_2.a(context, eventID);
    }

    public static void reportEventEnd(Context context, int eventID) {
        com.vellano.a.a.a_2.b(context, eventID);
    }

    /**
     * A toValue of zero is dropped silently and nothing is sent; the end call below follows the
     * same rule.
     */
    public static void reportTimedEvent(Context context, int eventID, int fromValue, int toValue, int timeLenght, int categoryID) {
        if (toValue == 0) {
            return;
        }
        com.vellano.a.a.a_2.a(context, eventID, fromValue, toValue, timeLenght, categoryID);
    }

    public static void reportTimedEventEnd(Context context, int eventID, int fromValue, int toValue, int timeLenght, int categoryID) {
        if (toValue == 0) {
            return;
        }
        com.vellano.a.a.a_2.b(context, eventID, fromValue, toValue, timeLenght, categoryID);
    }
}
