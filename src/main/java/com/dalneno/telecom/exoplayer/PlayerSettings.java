/*
 * Reads the "volume_enable" flag from the private "player_sp" preferences, returning true when it
 * was never set.
 */
package com.dalneno.telecom.exoplayer;

import android.content.Context;
import android.content.SharedPreferences;

public class PlayerSettings {
    public static boolean isVolumeEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("player_sp", Context.MODE_PRIVATE);
        boolean vol = sharedPreferences.getBoolean("volume_enable", true);
        return vol;
    }

}
