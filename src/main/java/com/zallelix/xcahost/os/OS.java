/*
 * Process-wide app market setting, Google unless changed, and the device model name.
 */
package com.zallelix.xcahost.os;

import android.os.Build;

public class OS {

	public enum AppMarket { Google, Amazon }

	public static AppMarket market = AppMarket.Google;

	public static String getDevice() {
		return Build.MODEL;
	}
}
