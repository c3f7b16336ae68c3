/*
 * Gives lazy, process-wide access to the "configsp" SharedPreferences, opened in multi-process
 * mode. The first Context passed creates the single instance, and later calls ignore their
 * Context.
 */
package com.dalneno.android.common.config.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigPrefs {
	
	private static ConfigPrefs instance;
	private static SharedPreferences preferences;
	
	protected ConfigPrefs(Context context){
		preferences = context.getSharedPreferences("configsp", Context.MODE_MULTI_PROCESS);
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}
	
	public static ConfigPrefs getInstance(Context context){
		if(instance == null){
			instance = new ConfigPrefs(context);
		}
		return instance;
	}
}
