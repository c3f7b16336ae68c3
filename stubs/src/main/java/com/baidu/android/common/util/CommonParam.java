/*
 * Stands in for Baidu's device-id library (CUID), which no registry serves: a stable id for this
 * device in its "<32 hex digits>|<reversed IMEI>" form. The IMEI part is "0", as on devices
 * without one; the hex part is the MD5 of ANDROID_ID (or, where that is missing, of a random id
 * kept in the app's preferences).
 */
package com.baidu.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class CommonParam {
    public static String getCUID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences("com.baidu.cuid", Context.MODE_PRIVATE);
            id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).apply();
            }
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex + "|0";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
