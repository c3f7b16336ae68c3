/*
 * Reports whether a View is hardware accelerated by calling isHardwareAccelerated through
 * reflection, caching the answer in acceleratedState: 0 unknown, 1 yes, -1 no.
 */
package com.dalneno.android.common.util;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

public class HardwareAccelerationUtils {
	private static int acceleratedState = 0;
	
	public static boolean isHardwareAccelerated(View view) {
		try {
			switch(acceleratedState) {
				case 0:
					break;
				case -1:
					return false;
				case 1:
					return true;
			}
			if(isPreIcs()) {
				acceleratedState = -1;
			}else {
				// A null view leaves the state unknown so a later call can still decide. A
				// reflection failure fixes it at -1.
				if(view == null) {
					acceleratedState = 0;
				} else {
					Method method = null;
					method = view.getClass().getMethod("isHardwareAccelerated");
					acceleratedState = ((Boolean) method.invoke(view))?1:-1;
				}
			}
		}catch (Exception e) {
			acceleratedState = -1;
			e.printStackTrace();
		}
		return (acceleratedState == 1)?true:false;
	}
	
	private static boolean isPreIcs() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
}
