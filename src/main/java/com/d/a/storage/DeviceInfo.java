/*
 * Collects app, device and network facts through the shared AppConfig.context, usually returning a
 * fallback instead of throwing. The identifier methods chain together: getImei falls back to
 * getMacAddress, which caches its colon-free result in a static field. getNetworkType combines the
 * active connection with getMobileNetworkClass and isWapNetwork into one code. hasInstallTimestamp
 * depends on AnalyticsConfig.isFirstLaunch and shares its one-time marker.
 */
package com.d.a.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo
{
	
	/**
	 * Colon-free MAC address, looked up again on each call while it is null or empty.
	 */
	private static String cachedMac;
	
	/**
     *获取本地APP的版本名称。
     *
     * @return 返回APP的版本名称。
     */
	public static String getAppVersionName()
	{
		String versionName = "0.0";
		Context context = AppConfig.context;
        
        try 
        {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} 
        catch (Exception e)
        {
			e.printStackTrace();
		}
		// Capped at 50 characters. AnalyticsConfig compares this value with the stored config
		// version.
		if (versionName.length() > 50)
		{
			versionName = versionName.substring(0, 50);
		}
		return versionName;
	}
	
	
	/**
     *获取本地设备的唯一编号。
     *
     * @return 返回MID的名称。
     */
	public static String getDeviceUniqueId()
	{
		String MID ="";
		Context context = AppConfig.context;
		// If the getCUID call throws, the method returns the empty string.
		try
		{
			//get mid
			MID = com.baidu.android.common.util.CommonParam.getCUID(context);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return MID;
	}
	
	
	public static String getImei()
	{
		String s2;
		TelephonyManager telephonymanager = (TelephonyManager)AppConfig.context.getSystemService("phone");
		if(telephonymanager == null)
		{
			return getMacAddress();
		}
		String s1;
		try
		{
			// Reading the device id can throw SecurityException without the phone permission. That
			// case, a missing telephony service and an empty id all fall back to the MAC address,
			// which may itself be empty.
			s1 = telephonymanager.getDeviceId();
		}
		catch(SecurityException e)
		{
			s1 = null;
		}
		if(TextUtils.isEmpty(s1))
		{
			s1 = getMacAddress();
		}
		s2 = s1;
		return s2;
	}

	/**
	 * get MAC Address
	 */
	public static String getMacAddress()
	{
		if(!TextUtils.isEmpty(cachedMac))
		{
			return cachedMac;
		}
		else
		{
			WifiManager wifimanager = (WifiManager)AppConfig.context.getSystemService("wifi");
			if(wifimanager != null)
			try
			{
		        WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		        if(wifiinfo != null)
		        {
		            cachedMac = wifiinfo.getMacAddress();
		            if(!TextUtils.isEmpty(cachedMac))
		            {
		                // For example, aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
		                cachedMac = cachedMac.replaceAll(":", "");
		            }
		        }
		    }
			catch(Exception e1) { }
			// Returns an empty string, never null, when no address is available.
			if(TextUtils.isEmpty(cachedMac))
			{
				return "";
			}
			return cachedMac;
		}
	}
	
	/**
     *获取本地设备的SDK版本号。
     *
     * @return 返回SDK版本号。
     */
	public static String getSdkVersion()
	{
		return String.valueOf(android.os.Build.VERSION.SDK_INT);
	}
	
	/**
     *获取本地设备的类型。
     *
     * @return 返回MODEL的值。
     */
	public static String getDeviceModel()
	{
		return android.os.Build.MODEL;
	}
	
	/**
     *获取本地设备的OS版本号。
     *
     * @return 返回OS版本号。
     */
	public static String getOsVersion()
	{
		String s = android.os.Build.VERSION.RELEASE;
		if (s.length() > 50)
		{
			s = s.substring(0, 50);
		}
		return s;
	}
	
	
	/**
     *获取本地设备的系统时区。
     *
     * @return 返回时区的分钟值。
     */
	public static long getTimezoneOffsetMinutes()
	{
		// The raw offset ignores daylight saving: UTC+8 is 28,800,000 ms, which gives 480.
		return TimeZone.getDefault().getRawOffset()/60000;
	}
	
	/**
     *获取本地设备的语言和国家信息。
     *
     * @return 返回语言-国家代码。
     */
	public static String getLocaleTag()
	{
		// For example en-US; an empty country gives en-.
		return (new StringBuilder((Locale.getDefault().getLanguage())))
        .append("-")
        .append(Locale.getDefault().getCountry())
        .toString();
	}
	
	public static boolean isCdmaOrWapNetwork(Context context)
	{
		if(context == null)
		{
			return false;
		}
		ConnectivityManager connectivitymanager = (ConnectivityManager)context.getSystemService("connectivity");
		if(connectivitymanager == null)
		{
			return false;
		}
		NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
		if(networkinfo == null || "wifi".equalsIgnoreCase(networkinfo.getTypeName()))
		{
			return false;
		}
		// The extra info (APN) and subtype name may be null.
		if(String.valueOf(networkinfo.getExtraInfo()).contains("wap"))
		{
			return true;
		}
		if(String.valueOf(networkinfo.getSubtypeName()).toLowerCase().contains("cdma"))
		{
			// A cdma subtype counts only when both a default proxy host and a default port are
			// set.
			String s = Proxy.getDefaultHost();
			int i = Proxy.getDefaultPort();
			if(s != null && i != -1)
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isWapNetwork(Context context)
	{
		boolean flag;
		flag = false;
		
		if(context == null)
		{
			return false;
		}
		try
		{
			ConnectivityManager connectivitymanager = (ConnectivityManager)context.getSystemService("connectivity");
			if(connectivitymanager == null)
			{
				return false;
			}
			else
			{
				NetworkInfo networkinfo  = connectivitymanager.getActiveNetworkInfo();
				if(networkinfo == null || "wifi".equals(networkinfo.getTypeName().toLowerCase()))
				{
					return false;
					
				}
				// Any exception in this block, for example from a null type name or extra info, is
				// caught and reported as false.
				if(networkinfo.getExtraInfo().contains("wap"))
				{
					return true;
				}
				
			}
		}
		catch(Exception e1) 
		{
			return flag;
		}
		
		return flag;
	}
	
	/**
     * Get the local device network Connect type.
     *
     *	 0: Unknown
     *   1: disconnect,
     *  10: wifi
     *  30: other mobile network
     *  50: mobile network of class 2, or wap
     *  60: mobile network of class 3
     *  70: mobile network of class 4
     *
     * @return the code of the Network Type.
     */
    public static int getNetworkType()
    {
    	Context context = AppConfig.context;
    	try
    	{
    		 if (context == null)
    	    {
    	        return 0;
    	    }
    		 
    		 // A null manager throws inside the try, and the method returns 0, the unknown code.
    		 ConnectivityManager connectivitymanager = (ConnectivityManager)context.getSystemService("connectivity");
	        
	        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
	        if (networkinfo == null)
	        {
	            return 1;
	        }
	        else 
	        {
	        	if (!networkinfo.isConnected())
		        {
		            return 1;
		        }
		        int networkType = networkinfo.getType();
		        // Type 1 maps to 10 and type 0 to a class-based code; any other type falls through
		        // to 0.
		        if(networkType == 1)
		        {
		        	return 10;
		        }
		        else if(networkType == 0)
		        {
		        	int mobileNetworkClass = getMobileNetworkClass(context);
			        if(mobileNetworkClass == 2)
			        {
			        	return 50;
			        }
			        else if(mobileNetworkClass == 3)
			        {
			        	return 60;
			        }
			        else if(mobileNetworkClass == 4)
			        {
			        	return 70;
			        }
			        else if(isWapNetwork(context))
			        {
			        	return 50;
			        }
			        else
			        {
			        	return 30;
			        }
		        }
    		}
    	}
    	catch(Exception e1) 
    	{
    		;
    	}
    	return 0;
    }
    
    private static int getMobileNetworkClass(Context context)
    {
    	int networktype;
		TelephonyManager telephonymanager = (TelephonyManager)context.getSystemService("phone");
		if (telephonymanager == null)
		{
		    return 1;
		}
		else
		{
		    networktype = telephonymanager.getNetworkType();
		}
		// Groups the numeric type codes into classes 2, 3 and 4. Code 0, unlisted codes and a
		// missing telephony service all give 1.
		switch (networktype)
		{
			case 4:
			case 7:
			case 11:
			case 1:
			case 2:
				return 2;
	
			case 5:
			case 6:
			case 8:
			case 9:
			case 10:
			case 12:
			case 14:
			case 15:
			case 3:
				return 3;
	
			case 13:
				return 4;
	
			case 0:
				return 1;
		}
		return 1;
	}

        /*
     * Check Network is connected.
     * return boolean value, true if the network has been connected.else false.
     */
    public static boolean isNetworkConnected()
    {
        boolean flag = false;
        ConnectivityManager connectivitymanager = (ConnectivityManager)AppConfig.context.getSystemService("connectivity");
        if(connectivitymanager != null)
        {
            NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
            if(networkinfo != null)
            {
                flag = networkinfo.isConnected();
            }
        }
        return flag;
    }
    
    public static boolean isWifiConnected()
    {
    	boolean flag = false;
    	ConnectivityManager connectivitymanager = (ConnectivityManager)AppConfig.context.getSystemService("connectivity");
        if(connectivitymanager == null)
        {
        	return flag;
        }
        else
        {
        	NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        	if(networkinfo == null || !networkinfo.isConnected())
            {
        		return flag;
            }
        	else
        	{
        		// Only a connected network of type 1 counts.
        		if(networkinfo.getType() == 1)
        		{
        			return true;
        		}
        		return flag;
        	}
        }
        
    }

    public static boolean isDeviceRooted()
    {
    	 boolean flag = false;
    	try
    	{
    		// Looks for a su binary in either of two system directories; an exception while
    		// checking reports false.
    		flag = (new File("/system/bin/su")).exists() || (new File("/system/xbin/su")).exists();
    	}
    	catch(Exception e1) 
    	{
    		;
    	}
    	return flag;
    }

   
    public static boolean hasInstallTimestamp()
    {
    	// isFirstLaunch writes its marker, so only the first call per app data reaches the
    	// settings lookup; later calls return false.
    	if(!AnalyticsConfig.isFirstLaunch())
        {
            return false;
        }
    	else
    	{
    		Context context = AppConfig.context;
    		
    		String key = (new StringBuilder("bd91.analytics."))
    						.append(context.getPackageName())
    						.append(".install_at")
    						.toString();
    		// Reads a key built from the package name from system settings, where -1 stands for
    		// absent.
    		return Settings.System.getLong(context.getContentResolver(), key, -1L) != -1L;
    	}
        
    }
}
