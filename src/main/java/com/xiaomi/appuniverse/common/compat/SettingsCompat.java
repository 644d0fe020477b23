/*
 * Reads and writes Android settings through static helpers that catch each exception, log a
 * warning and fall back to a default. The nested Global, Secure and System classes mirror the
 * platform tables, and each getBoolean treats a stored nonzero int as true and a missing or
 * unreadable one as false. The top-level helpers use these readers for a global display flag and
 * for the Wi-Fi P2P connect state.
 */
package com.xiaomi.appuniverse.common.compat;

import android.content.ContentResolver;
import android.provider.Settings;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ReflectUtils;

import miui.provider.ExtraSettings;

public class SettingsCompat {
	public static final String IS_DEFAULT_ICON = "is_default_icon";
	private static final int P2P_OFF = 0;
	private static final int P2P_ON = 1;
	public static final String SYS_STORAGE_THRESHOLD_MAX_BYTES = "sys_storage_threshold_max_bytes";
	private static final String TAG = "SettingsCompat";
	private static final String WIFIP2P_CONNECT_STATE = "Wifip2p_connect_state";

	/**
	 * A nonzero global force_black value reads as true.
	 */
	public static boolean isHideNotchEnabled() {
		return Global.getBoolean("force_black");
	}

	public static boolean isUseP2PConnect() {
		try {
			// A missing setting falls back to 0, so the result is true only when the stored value
			// is exactly 1. A stored 2 gives false.
			if (1 == Settings.System.getInt(AppGlobals.getContentResolver(), WIFIP2P_CONNECT_STATE, 0)) {
				return true;
			}
		} catch (Exception e) {
			Log.w(TAG, e.toString());
		}
		return false;
	}

	public static class Global {
		public static boolean getBoolean(String key) {
			return getInt(key, 0) != 0;
		}

		/**
		 * The two-argument getInt throws SettingNotFoundException when the key is absent or not an
		 * integer, and that is how defValue gets returned. defValue itself is never passed to the
		 * platform.
		 */
		public static int getInt(String key, int defValue) {
			try {
				return Settings.Global.getInt(AppGlobals.getContentResolver(), key);
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
			return defValue;
		}

		/**
		 * Settings getString returns null for an absent key without throwing, so defValue comes
		 * back only when the lookup throws.
		 */
		public static String getString(String key, String defValue) {
			try {
				return Settings.Global.getString(AppGlobals.getContentResolver(), key);
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
			return defValue;
		}
	}

	public static class Secure {
	 	public static boolean getBoolean(String key) {
			return getInt(key, 0) != 0;
	  	}

	  	public static int getInt(String key, int defValue) {
	   		try {
	      		return Settings.Secure.getInt(AppGlobals.getContentResolver(), key);
	    	} catch (Exception e) {
	      		Log.w(TAG, e.toString());
	    	}
	    	return defValue;
	  	}

		/**
		 * Reached by reflection, with defValue passed through to the platform call. defValue is
		 * also returned when the result is null or the call throws.
		 */
		public static int getIntForUser(String key, int defValue, int userHandle)
		{
		  try {
		    Object result = ReflectUtils.invokeObject(Settings.Secure.class, Settings.Secure.class, "getIntForUser", ReflectUtils.getMethodSignature(Integer.TYPE, ContentResolver.class, String.class, Integer.TYPE, Integer.TYPE), new Object[] { AppGlobals.getContext().getContentResolver(), key, Integer.valueOf(defValue), Integer.valueOf(userHandle) });

		    return result != null ? ((Integer)result).intValue() : defValue; } catch (Exception e) {
		    Log.w(TAG, e.toString());
		  }return defValue;
		}

		/**
		 * Passes defValue straight to ExtraSettings.Secure.getInt. The catch returns it only if
		 * that call throws.
		 */
		public static int getIntFromExtraSettings(String key, int defValue) {
			try {
				return ExtraSettings.Secure.getInt(AppGlobals.getContentResolver(), key, defValue);
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
			return defValue;
		}

		/**
		 * Unlike getInt here, this uses the overload that takes defValue, so an absent key returns
		 * the default without an exception.
		 */
		public static long getLong(String key, long defValue) {
			try {
				return Settings.Secure.getLong(AppGlobals.getContentResolver(), key, defValue);
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
			return defValue;
		}

		public static String getString(String key, String defValue) {
			try {
				return Settings.Secure.getString(AppGlobals.getContentResolver(), key);
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
			return defValue;
		}
	}

	public static class System {
		public static boolean getBoolean(String key) {
			return getInt(key, 0) != 0;
		}

		public static int getInt(String key, int defValue) {
			try {
				return Settings.System.getInt(AppGlobals.getContentResolver(), key);
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
			return defValue;
		}

		public static String getString(String key, String defValue) {
			try {
				return Settings.System.getString(AppGlobals.getContentResolver(), key);
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
			return defValue;
		}

		/**
		 * Returns the platform's write result. A SecurityException, for example when the app may
		 * not write system settings, is caught and gives false.
		 */
		public static boolean putInt(String key, int value) {
			try {
				return Settings.System.putInt(AppGlobals.getContentResolver(), key, value);
			} catch (Exception e) {
				Log.w(TAG, e.toString());
			}
			return false;
		}
	}
}
