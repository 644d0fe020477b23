/*
 * Holds intent action, extra and package name constants. The progress-update action is picked
 * once, in the static initializer at class load: it is the "miui."-prefixed action when the
 * installed default home package's version code passes isHomeUseMiuiPrefixAction, and the
 * "android." one otherwise. An update to the home app does not change the choice while this class
 * stays loaded.
 */
package com.xiaomi.appuniverse.common.compat;

import android.content.pm.PackageInfo;

import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.PkgUtils;

public class MiuiIntentCompat {

	/**
	 * This is assigned only in the static block below, so it stays final while depending on the
	 * installed home app at class load.
	 */
	public static final String ACTION_APPLICATION_PROGRESS_UPDATE;

	public static final String ACTION_GARBAGE_CLEANUP = "miui.intent.action.GARBAGE_CLEANUP";
	public static final String ACTION_GARBAGE_INSTALLER_AND_LAUNCH = "com.miui.cleanmaster.InstallAndLunchCleanMaster";
	public static final String ACTION_GARBAGE_DEEPCLEAN = "miui.intent.action.GARBAGE_DEEPCLEAN";

	public static final String PARAM_CLEAN_MASTER_ACTION = "cleanMasterAction";
	public static final String VALUE_CLEAN_MASTER_ACTION = ACTION_GARBAGE_CLEANUP;

	public static final String PARAM_FORCE_CLEAN = "force_clean";

	public static final String PACKAGE_FILE_EXPLORER = "com.android.fileexplorer";

	public static final String PARAM_ENTER_HOMEPAGE_WAY = "enter_homepage_way";
	public static final String VALUE_ENTER_HOMEPAGE_WAY = "MiAppStore";

	static {
		String action = "android.intent.action.APPLICATION_PROGRESS_UPDATE";
		if (isHomeUseMiuiPrefixAction()) {
			action = "miui.intent.action.APPLICATION_PROGRESS_UPDATE";
		}

		ACTION_APPLICATION_PROGRESS_UPDATE = action;
	}

	private static int getHomeVersionCode() {
		PackageInfo pkgInfo = PkgUtils.getPackageInfo(Constants.PackageName.DEFAULT_MIUI_HOME_PACKAGE, 0);
		// Returns -1 when the home package is not found. That value fails both version tests
		// below, keeping the "android." action.
		return pkgInfo != null ? pkgInfo.versionCode : -1;
	}

	private static boolean isHomeUseMiuiPrefixAction() {
		int homeVersioncode = getHomeVersionCode();
		// Accepts exactly 11000 or any code from 2031100 up. For example, 2031099 gives false,
		// while 2031100 gives true.
		return (homeVersioncode == 11000) || (homeVersioncode >= 2031100);
	}



}
