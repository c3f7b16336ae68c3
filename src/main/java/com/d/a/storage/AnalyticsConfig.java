/*
 * Keeps analytics send settings in static fields that are mirrored to one SharedPreferences file
 * through AppConfig.context. Until loadConfig runs, queries see the field initializers. loadConfig
 * fills the fields from the file only when the stored version name matches the app's, and
 * otherwise resets them to defaults. Each setter updates its field and commits its key. The query
 * methods then decide send timing from the policy, delay, start time, interval and switch bits.
 */
package com.d.a.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class AnalyticsConfig
{

	private static int revision;
	private static int sendPolicy;
	private static long interval;
	private static long lastTick = 0L;
	private static int switches = 65535;
	private static boolean wifiOnly = false;
	/**
	 * Tri-state cache for isRooted: -1 is unknown, 0 is not rooted and 1 is rooted.
	 */
	private static int rootState = -1;
	private static int sendCount = -1;
	/**
	 * -1 means no startup time is recorded, and isDelayArmed then reports false.
	 */
	private static long startupMillis = -1L;
	private static long sendDelay = 0L;
	
	/**
	 * get config item( revision, switchout, interval, policy, sendTime)
	 */
	public static void loadConfig()
	{
		SharedPreferences sharedpreferences = AppConfig.context.getSharedPreferences("91Analytics_Config",0);
		String localVersionName = sharedpreferences.getString("config_ver", null);
		String packageVersionName = DeviceInfo.getAppVersionName();
		
		// Stored values are used only for the app version that wrote them. config_ver is written
		// only by setRevision, so every load takes the else branch until setRevision has run under
		// the current version name. A null stored name simply fails equals.
		if (packageVersionName.equals(localVersionName))
		{
			revision = sharedpreferences.getInt("Revision", 0);
			sendPolicy = sharedpreferences.getInt("SendPolicy", 0);
			interval = sharedpreferences.getLong("Interval", 24 * 60 * 60 * 1000);
			// A missing LastTick defaults to now, so isIntervalElapsed stays false for one full
			// interval.
			lastTick = sharedpreferences.getLong("LastTick", System.currentTimeMillis());
			switches = sharedpreferences.getInt("Switch", 65535);
			wifiOnly = sharedpreferences.getBoolean("Wifi", false);
			sendCount = -1;
			startupMillis = sharedpreferences.getLong("StartupMillis", -1L);
			sendDelay = sharedpreferences.getLong("SendDelay", 0L);
		} 
		else
		{
			revision = 0;
			sendPolicy = 0;
			// 86,400,000 ms, one day.
			interval = 24 * 60 * 60 * 1000;
			// Only the delay and startup resets below are persisted; the other defaults live in
			// memory. lastTick 0 makes isIntervalElapsed true at once, and switches 0 clears every
			// bit, unlike the 65535 initializer.
			lastTick = 0L;
			switches = 0;
			wifiOnly = false;
			sendCount = -1;
			setSendDelay(0L);
			clearStartupMillis();
		}
	}

	public static int getRevision() 
	{
		return revision;
	}

	public static boolean setRevision(int receviedRevision) 
	{
		revision =  receviedRevision;
		
		SharedPreferences.Editor editor = AppConfig.context.getSharedPreferences("91Analytics_Config",0).edit();
        // Stamping the current version here is what lets loadConfig accept the stored values on a
        // later load.
        editor.putString("config_ver", DeviceInfo.getAppVersionName());
        editor.putInt("Revision", revision);
        return editor.commit();
	}
	
	public static boolean setSendPolicy(int policy)
	{
		switch (policy)
		{
		case 0:
		case 1:
			break;
		// An unknown policy falls back to 0 and also disarms the delayed send by clearing the
		// delay and the start time.
		default:
			policy = 0;
			setSendDelay(0L);
			clearStartupMillis();
			break;
		}
		
		sendPolicy = policy;
		
		 SharedPreferences.Editor editor = AppConfig.context.getSharedPreferences("91Analytics_Config",0).edit();
		 return editor.putInt("SendPolicy", sendPolicy).commit();
	}

	public static boolean isNotSendPolicyOne()
	{
		return sendPolicy != 1;
	}

	public static boolean isSendPolicyOne()
	{
		return sendPolicy == 1;
	}

	public static boolean hasSendDelay()
	{
		return sendDelay > 0L;
	}

	public static boolean isDelayArmed()
	{
		return (sendDelay > 0L) && (startupMillis != -1L);
	}

	public static boolean markStartup()
	{
		return setStartupMillis(System.currentTimeMillis());
	}

	public static boolean isDueToSend()
	{
		if (isDelayArmed())
		{
			long l = System.currentTimeMillis();
			// A clock at or before the recorded start, for example after the time was set back,
			// counts as due instead of waiting.
			if (l <= startupMillis)
			{
				return true;
			}
			// Example: start 1,000, delay 30,000 and now 31,000 give 30,000 >= 30,000, so a send
			// is due.
			return (l - startupMillis >= sendDelay);
		}
		return false;
	}

	public static boolean clearStartupMillis()
	{
		return setStartupMillis(-1L);
	}

	private static boolean setStartupMillis(long startupTime)
	{
		startupMillis = startupTime;
		return AppConfig.context.getSharedPreferences("91Analytics_Config",0).edit().putLong("StartupMillis", startupMillis).commit();	
	}

	public static boolean setSendDelay(long sendTime)
	{
		// Input is in seconds, so 30 becomes 30,000 ms. A negative result is clamped to 0, which
		// hasSendDelay reads as no delay.
		sendDelay = sendTime * 1000L;
		if (sendDelay < 0L)
		{
			sendDelay = 0L;
		}
		return AppConfig.context.getSharedPreferences("91Analytics_Config",0).edit().putLong("SendDelay", sendDelay).commit();
	}

	
	
	public static boolean setInterval(int inter)
	{
		// Input is in minutes and is multiplied in long arithmetic, so 1440 gives 86,400,000 ms.
		interval = 60000L * inter;
		return AppConfig.context.getSharedPreferences("91Analytics_Config",0).edit().putLong("Interval", interval).commit();
	}

	public static int getSendCount()
	{
		return sendCount;
	}

	public static boolean setSendCount(int count)
	{
		// Held only in memory and reset to -1 by loadConfig; the return is always true.
		sendCount = count;
		return true;
	}

	public static boolean touchLastTick()
	{
		lastTick = System.currentTimeMillis();
		return AppConfig.context.getSharedPreferences("91Analytics_Config",0).edit().putLong("LastTick", lastTick).commit();
	}

	public static boolean isIntervalElapsed()
	{
		// Strictly greater, so exactly one interval after the last tick does not yet count as
		// elapsed.
		return System.currentTimeMillis() - lastTick > interval;
	}

	public static boolean setSwitches(int switchs)
	{
		switches = switchs;
		return AppConfig.context.getSharedPreferences("91Analytics_Config",0).edit().putInt("Switch", switches).commit();
	}

	public static boolean isFlag1Set()
	{
		return (switches & (1 << 0)) != 0;
	}

	public static boolean isFlag4Set()
	{
		return (switches & (1 << 2)) != 0;
	}

	public static boolean setWifiOnly(boolean wifionly)
	{
		wifiOnly = wifionly;
		return AppConfig.context.getSharedPreferences("91Analytics_Config",0).edit().putBoolean("Wifi", wifiOnly).commit();
	}

	public static boolean isWifiOnly()
	{
		return wifiOnly;
	}

	public static boolean isFirstLaunch()
	{
		SharedPreferences sharedPreferences = AppConfig.context.getSharedPreferences("91Analytics_Config", 0);
		// The missing-key default -1 marks a first call. Writing 0 means this returns true only
		// once per app data, and every caller, including DeviceInfo.hasInstallTimestamp, consumes
		// the same marker.
		int newApp = sharedPreferences.getInt("new_app", -1);
		if (newApp == -1)
		{
			sharedPreferences.edit().putInt("new_app", 0).commit();
			return true;
		}
		else
		{
			return false;
		}
	}

	public static boolean isRooted()
	{
		// Looked up in memory, then in preferences, then by probing the file system. The probe
		// result is saved, so the probe runs once per app data.
		if (rootState != -1)
		{
			return rootState != 0;
		}
		Context context = AppConfig.context;
		rootState = context.getSharedPreferences("91Analytics_Config", 0).getInt("Root", -1);
		if (rootState != -1)
		{
			return rootState != 0;
		}
		rootState = DeviceInfo.isDeviceRooted() ? 1 : 0;
		context.getSharedPreferences("91Analytics_Config", 0).edit().putInt("Root", rootState).commit();
		return rootState != 0;
	}

}
