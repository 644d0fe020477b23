/*
 * Answers device questions from build flags, system settings, system properties, framework
 * resources and display metrics: device level, navigation bar presence, height and visibility,
 * gesture line, windowing mode, screen size and orientation. Hidden APIs are reached through
 * reflection, and a reflective failure yields false. The navigation bar checks call
 * hasNavigationBar first, so the setting and metrics are consulted only when a bar can exist.
 */
package com.xiaomi.appuniverse.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.compat.SettingsCompat;

import java.lang.reflect.Method;

import miuix.core.util.SystemProperties;

public class DeviceUtils {
	public static final String TAG = "DeviceUtils";

	private static int deviceLevel = Integer.MIN_VALUE;

	@Deprecated
	public static boolean isPrimaryDeviceLevel() {
		// Client.getDeviceLevel returns a string, so the level is compared as text against "0",
		// and against "2" below.
		return String.valueOf(0).equals(Client.getDeviceLevel());
	}

	@Deprecated
	public static boolean isHighendDeviceLevel() {
		return String.valueOf(2).equals(Client.getDeviceLevel());
	}

	public static boolean isLowEndDeviceLevel() {
		// Counts as low end on API 23 or older regardless of the device level.
		return ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) || isPrimaryDeviceLevel());
	}

	public static boolean isMiuiLite() {
		return miui.os.Build.IS_MIUI_LITE_VERSION;
	}

	public static boolean isFullSurfaceMode(Context context) {
		try {
			// The class is looked up by name at runtime; a missing class or method, or any invoke
			// failure, is logged at debug level and gives false.
			Class miuiSettingsGlobal = Class.forName("android.provider.MiuiSettings$Global");
			Method getBooleanMethod = miuiSettingsGlobal.getMethod("getBoolean", ContentResolver.class, String.class);
			getBooleanMethod.setAccessible(true);
			return (boolean) getBooleanMethod.invoke(null, context.getContentResolver(), "force_fsg_nav_bar");

		} catch (Exception ex) {
			Log.d(TAG, ex.getMessage(), ex);
		}
		return false;
	}

	public static boolean isGestureLineShow(Context context) {
		// An unset value defaults to 1, so the line counts as shown only when the setting is
		// explicitly 0.
		return Settings.Global.getInt(context.getContentResolver(), "hide_gesture_line", 1) == 0;
	}

	public static int getMiuiBigVersionCode() {
		String miuiBigVersionCode = Client.getMiuiBigVersionCode();
		// Null, empty or any string with a non-digit gives 0, e.g. "12" parses to 12 while "12.5"
		// becomes 0 because of the dot.
		return android.text.TextUtils.isEmpty(miuiBigVersionCode) || !android.text.TextUtils.isDigitsOnly(miuiBigVersionCode) ?
				0 : Integer.parseInt(miuiBigVersionCode);
	}

	public static boolean isMiuiFreeformWindow(Activity activity) {
		int miuiBigVersionCode = getMiuiBigVersionCode();
		// Runs only for version code 10 or higher with a non-null activity, calls getWindowingMode
		// reflectively and compares the result with 5; any failure gives false.
		if (miuiBigVersionCode >= 10 && activity != null) {
			try {
				Method method = activity.getClass().getMethod("getWindowingMode");
				method.setAccessible(true);
				return (int)method.invoke(activity) == 5;
			} catch (Exception mIsFreeFormWindow) {
				Log.e(TAG, "getWindowingMode exception " + mIsFreeFormWindow);
			}
		}
		return false;
	}

	public static boolean hasNavigationBar() {
		// The property overrides the framework config: "1" means no bar, "0" forces one, and any
		// other value defers to config_showNavigationBar.
		String qemu = SystemProperties.get("qemu.hw.mainkeys");
		if ("1".equals(qemu)) {
			return false;
		} else if ("0".equals(qemu)) {
			return true;
		} else {
			Resources resources = AppGlobals.getContext().getResources();
			// getIdentifier returns 0 when the framework lacks the resource, which is treated as
			// no bar.
			int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
			return id > 0 && resources.getBoolean(id);
		}
	}

	/**
	 * @return 0 android home key not work
	 */
	public static int getNavigationBarHeight() {
		// Height is 0 both when no bar exists and when the framework lacks the
		// navigation_bar_height dimen.
		if (!hasNavigationBar()) {
			return 0;
		} else {
			int height = 0;
			Resources resources = AppGlobals.getContext().getResources();
			int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if (resourceId > 0) {
				height = resources.getDimensionPixelSize(resourceId);
			}

			return height;
		}
	}

	public static boolean isNavigationBarShowing(Context context) {
		if (!hasNavigationBar()) {
			return false;
		}
		// The -1 default stands for an absent setting and leads to the height comparison below.
		int navbarFlags = SettingsCompat.Global.getInt("force_fsg_nav_bar", -1);
		Log.d(TAG, "isNavigationBarShowing, navbarFlags: " + navbarFlags);
		//navbarFlags : 1 : 手势，  navBarFlag : 0 导航栏 ；-1(默认) 根据屏幕高度推导
		if (1 == navbarFlags) {
			return false;
		} else if (0 == navbarFlags) {
			return true;
		}

		//navbar on ， 用户拉进全面屏就会调整显示全面屏
		int realHeight = getRealScreenHeight(context);
		int usableHeight = getUsableScreenHeight(context);

		Log.d(TAG, "isNavigationBarShowing, realHeight: " + realHeight + ", usableHeight: "
				+ usableHeight);

		// getRealMetrics includes system decorations while getMetrics excludes them, so a positive
		// gap means the usable area is shorter; e.g. real 2340 and usable 2214 give 126, which
		// returns true.
		int delta = realHeight - usableHeight;
		return delta > 0;
	}

	public static int getRealScreenHeight(Context context){
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getRealMetrics(metrics);
		return metrics.heightPixels;
	}

	public static int getUsableScreenHeight(Context context) {
		final Display display = ((WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		return metrics.heightPixels;
	}

	public static int getUsableScreenWidth(Context context) {
		final Display display = ((WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		return metrics.widthPixels;
	}

	public static boolean isScreenOrientationPortrait() {
		return isScreenOrientationPortrait(AppGlobals.getContext().getResources()
				.getConfiguration());
	}

	/**
	 * Determines if the client is in portrait mode.
	 */
	public static boolean isScreenOrientationPortrait(Configuration config) {
		// A null config falls back to the application's current configuration; landscape and
		// undefined orientations both return false.
		if (config != null) {
			return config.orientation == Configuration.ORIENTATION_PORTRAIT;
		} else {
			Configuration configuration = AppGlobals.getContext().getResources()
					.getConfiguration();
			return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
		}
	}

	public static int getAdaptStatusHeight() {
		// Adds the notch padding dimension to the status bar height only on notch screens.
		return MarketUtils.getStatusBarHeight()
				+ (Client.isNotchScreen() ? AppGlobals.getResources().getDimensionPixelOffset(R.dimen.main_search_extra_padding_notch) : 0);
	}
}
