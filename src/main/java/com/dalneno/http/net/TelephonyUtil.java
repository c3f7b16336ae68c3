/*
 * Reads the device id and the subscriber id through TelephonyManager, returning the fixed string
 * "91" whenever a value is unavailable.
 */
package com.dalneno.http.net;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyUtil {

    public static String getDeviceId(Context context) {
        // The context must be non-null here, since it is dereferenced unchecked. A missing
        // service, a thrown exception such as a missing permission, or a null id all give "91".
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "91";
        }

        String imei = null;
        try {
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (imei == null) {
            return "91";
        }

        return imei;
    }

    public static String getSubscriberId(Context context) {
        if (context == null) {
            return "91";
        }
        // Stays "91" if the lookup throws before assigning. A null or empty result also returns
        // "91".
        String imsi = "91";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = telephonyManager.getSubscriberId();
            if (null == imsi || "".equals(imsi)) {
                return "91";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imsi;

    }

}
