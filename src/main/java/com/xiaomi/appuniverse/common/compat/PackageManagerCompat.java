/*
 * Exposes package operations that the public SDK hides or restricts as static methods built mostly
 * on ReflectUtils: cache clearing, deletion, installs, installer lookup and system policy queries.
 * Calls go either to the app's PackageManager from AppGlobals or to the IPackageManager binder
 * from ActivityThreadCompat, and some paths choose between them by API level. Asynchronous
 * operations report through the caller's observer; deletePackage and the pre-O per-user delete
 * send it -1 themselves when they cannot reach the platform method. Reflective Boolean and int
 * results map null to false or Integer.MIN_VALUE, and the only mutable shared state is the cached
 * delete-source answer.
 */
package com.xiaomi.appuniverse.common.compat;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ReflectUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.reflect.Method;

import java.lang.reflect.Constructor;
import java.util.Set;

public class PackageManagerCompat {
	/**
	 * Holds the same class name that getInCompatibleTipsIntent and isInCompatibleTipsSupport look
	 * up.
	 */
	private static final String APP_COMPATIBILITY_MANAGER_CLASS = "miui.security.appcompatibility.AppCompatibilityManager";
	/**
	 * Three cache states for deleteSourceAppStatus: 0 makes isAllowDeleteSourceApp run the policy
	 * lookup, and the other two return straight from its switch.
	 */
	private static final int DELETE_SOURCE_ALLOWED = 1;
	private static final int DELETE_SOURCE_NOT_ALLOWED = -1;
	private static final int DELETE_SOURCE_UNKNOWN = 0;
	public static final int DELETE_SYSTEM_APP = 4;
	/**
	 * These string flags are what getInstalledByMarket returns.
	 */
	private static final String INSTALLED_BY_MARKET = "1";
	private static final String NOT_INSTALLED_BY_MARKET = "0";
	private static final String TAG = "PackageManagerCompat";
	/**
	 * Starts unknown. After the first lookup in isAllowDeleteSourceApp completes, the value is
	 * never reset, so later calls reuse that answer for the rest of the process.
	 */
	private static int deleteSourceAppStatus = 0;

	/**
	 * Calls the hidden deleteApplicationCacheFiles on the app's PackageManager. The outcome
	 * reaches the caller only through observer.
	 */
	public static void clearCache(String packageName, IPackageDataObserver observer) {
		PackageManager pm = AppGlobals.getPackageManager();

		ReflectUtils.invoke(pm.getClass(), pm, "deleteApplicationCacheFiles", "(Ljava/lang/String;Landroid/content/pm/IPackageDataObserver;)V", new Object[] { packageName, observer });
	}
	
	public static boolean clearData() {
		// Clears this app's own user data through ActivityManager and returns whether the request
		// was accepted.
		return ((ActivityManager)AppGlobals.getContext().getSystemService(Context.ACTIVITY_SERVICE)).clearApplicationUserData();
	}
	
	/**
	 * Both delete entry points are static synchronized, so they share the class monitor and run
	 * one at a time. The permission check throws SecurityException before the try block when
	 * DELETE_PACKAGES is not held, so that exception reaches the caller and the observer is not
	 * notified.
	 */
	public synchronized static void deletePackage(String packageName, IPackageDeleteObserver.Stub observer, int flags) {
		Context context = AppGlobals.getContext();
		PackageManager packageManager = context.getPackageManager();
		context.enforceCallingOrSelfPermission("android.permission.DELETE_PACKAGES", null);
		try {
			Method method = ReflectUtils.getMethod(packageManager.getClass(), "deletePackage", "(Ljava/lang/String;Landroid/content/pm/IPackageDeleteObserver;I)V");
			if(method != null) {
				method.invoke(packageManager.getClass(), packageManager, packageName, observer, flags);
			} else {
				// When the hidden method is missing, the observer still gets a callback, with code
				// -1, so a caller waiting on it is released.
				if (observer != null) {
					try {
						observer.packageDeleted(packageName, -1);
					} catch (Exception e) {
					}
				}
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (observer != null) {
				try {
					observer.packageDeleted(packageName, -1);
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Chooses the path by API level. Below O (26) it uses the IPackageManager binder; from O on it
	 * uses the PackageManager object.
	 */
	public synchronized static void deletePackageAsUser(String packageName, IPackageDeleteObserver.Stub observer, int flags, int userId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			deletePackageAsUserBeforeV26(packageName, observer, flags, userId);
		} else {
			deletePackageAsUserAfterV26(packageName, observer, flags, userId);
		}
	}

	private static void deletePackageAsUserAfterV26(String packageName, IPackageDeleteObserver.Stub observer, int flags, int userId) {
		android.content.pm.PackageManager packageManager = AppGlobals.getPackageManager();
		ReflectUtils.invoke(packageManager.getClass(), packageManager, "deletePackageAsUser", "(Ljava/lang/String;Landroid/content/pm/IPackageDeleteObserver;II)V", new Object[] { packageName, observer, Integer.valueOf(userId), Integer.valueOf(flags) });
	}

	private static void deletePackageAsUserBeforeV26(String packageName, IPackageDeleteObserver.Stub observer, int flags, int userId) {
		IPackageManager mPackageManager = ActivityThreadCompat.getPackageManager();
		// When the binder cannot be obtained, nothing is invoked, and the observer is told -1. A
		// RemoteException from that callback is only logged.
		if (mPackageManager != null) {
			ReflectUtils.invoke(mPackageManager.getClass(), mPackageManager, "deletePackageAsUser", "(Ljava/lang/String;Landroid/content/pm/IPackageDeleteObserver;II)V", new Object[] { packageName, observer, Integer.valueOf(userId), Integer.valueOf(flags) });
		} else if (observer != null) {
			try {
				observer.packageDeleted(packageName, -1);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns null when the compatibility manager class is absent. Otherwise it returns the static
	 * method's result, which may itself be null.
	 */
	public static Intent getInCompatibleTipsIntent(String packageName) {
		Class clazz = ReflectUtils.getClass("miui.security.appcompatibility.AppCompatibilityManager");

		return clazz != null ? (Intent)ReflectUtils.invokeObject(clazz, clazz, "getAppErrorTipsDialogIntentForApptore", "(Ljava/lang/String;)Landroid/content/Intent;", packageName) : null;
	}

	public static String getInstalledByMarket(String packageName) {
		return isInstallFromMarket(packageName) ? INSTALLED_BY_MARKET : NOT_INSTALLED_BY_MARKET;
	}

	/**
	 * getInstallerPackageName throws for a package that is not installed, and any exception here
	 * becomes "adb". A null installer name from the platform is passed through unchanged.
	 */
	public static String getInstallerPkgName(String packageName) {
		try {
			return AppGlobals.getPackageManager().getInstallerPackageName(packageName);
		} catch (Exception e) {
		}
		return "adb";
	}

	@TargetApi(21)
	public static PackageInstaller getPackageInstallerAsUser(String packageName, int userId) {
		IPackageManager ipackageManager = ActivityThreadCompat.getPackageManager();
		Class clazz = ReflectUtils.getClass("android.content.pm.IPackageInstaller");
		Object iPackageInstaller = ReflectUtils.invokeObject(ipackageManager.getClass(), ipackageManager, "getPackageInstaller", "()Landroid/content/pm/IPackageInstaller;");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Constructor constructor = PackageInstaller.class.getDeclaredConstructor(new Class[] { clazz, String.class, Integer.TYPE });
				return (PackageInstaller)constructor.newInstance(new Object[] { iPackageInstaller, packageName, Integer.valueOf(userId) });
			} else {
				Constructor constructor = PackageInstaller.class.getDeclaredConstructor(new Class[] { Context.class, PackageManager.class, clazz, String.class, Integer.TYPE });
				return (PackageInstaller)constructor.newInstance(new Object[] { AppGlobals.getContext(), AppGlobals.getPackageManager(), iPackageInstaller, packageName, Integer.valueOf(userId)});
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Integer.MIN_VALUE stands for a null reflective result, so callers can tell it apart from a
	 * value the platform returned.
	 */
	public static int installExistingPackage(String packageName) {
		Context context = AppGlobals.getContext();
		PackageManager packageManager = context.getPackageManager();
		Integer result = (Integer)ReflectUtils.invokeObject(packageManager.getClass(), packageManager, "installExistingPackage", "(Ljava/lang/String;)I", packageName);

		return result != null ? result.intValue() : Integer.MIN_VALUE;
	}

	public static int installExistingPackageAsUser(String packageName, int userId) {
		Context context = AppGlobals.getContext();
		PackageManager packageManager = context.getPackageManager();
		Integer result = (Integer)ReflectUtils.invokeObject(packageManager.getClass(), packageManager, "installExistingPackageAsUser", "(Ljava/lang/String;I)I", packageName, userId);

		return result != null ? result.intValue() : Integer.MIN_VALUE;
	}

	/**
	 * Wraps the old-style observer in an IPackageInstallObserver2 stub that forwards only the
	 * package name and return code; msg and extras are dropped. Returns true once the hidden
	 * method was found and invoked, not when installation succeeds; the install result arrives
	 * through observer.
	 */
	public static boolean installPackageAsUserByPackageManager(String path, final IPackageInstallObserver observer, String packageName, int userId) {
		IPackageManager mPm = ActivityThreadCompat.getPackageManager();
		Method installPackageAsUserMethod = ReflectUtils.getMethod(mPm.getClass(),
				"installPackageAsUser", "(Ljava/lang/String;Landroid/content/pm/IPackageInstallObserver2;ILjava/lang/String;I)V");
		if(installPackageAsUserMethod != null) {
			installPackageAsUserMethod.invoke(mPm.getClass(), mPm, path,
					new IPackageInstallObserver2.Stub() {
						@Override
						public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras) throws RemoteException {
							if (observer != null) {
								observer.packageInstalled(basePackageName, returnCode);
							}
						}

						// The old-style observer has no step for a confirmation prompt; the result still
						// comes through onPackageInstalled.
						@Override
						public void onUserActionRequired(Intent intent) {
						}
					},
					2,
					packageName, userId);
			return true;
		}
		return false;
	}

	/**
	 * Follows the same pattern on the PackageManager object with a content Uri. True only means
	 * the hidden installPackage was found and invoked.
	 */
	public static boolean installPackageByPackageManager(Uri packageUri, IPackageInstallObserver observer, String installerPackageName) {
		PackageManager packageManager = AppGlobals.getPackageManager();
		Method installPackageMethod = ReflectUtils.getMethod(packageManager.getClass(),
				"installPackage", "(Landroid/net/Uri;Landroid/content/pm/IPackageInstallObserver;ILjava/lang/String;)V");
		if (installPackageMethod != null) {
			installPackageMethod.invoke(packageManager.getClass(), packageManager, packageUri, observer,
					2,
					installerPackageName);
			return true;
		}
		return false;
	}

	/**
	 * Example: on the first call, if the policy set contains this app's package name, status
	 * becomes 1 and the method returns true; every later call returns true from the switch. If the
	 * policy class is absent or the set is null, status becomes -1.
	 */
	public static boolean isAllowDeleteSourceApp() {
		switch (deleteSourceAppStatus) {
			case DELETE_SOURCE_UNKNOWN:
				break;
			case DELETE_SOURCE_NOT_ALLOWED:
				return false;
			case DELETE_SOURCE_ALLOWED:
				return true;
		}
		Class clazz = ReflectUtils.getClass("miui.content.pm.PreloadedAppPolicy");
		if (clazz == null) {
			deleteSourceAppStatus = DELETE_SOURCE_NOT_ALLOWED;
			return false;
		}
		Set packages = (Set)ReflectUtils.invokeObject(clazz, clazz, "getAllowDeleteSourceApps", "()Ljava/util/Set<Ljava/lang/String;>;");

		if ((packages != null) && (packages.contains(AppGlobals.getPkgName()))) {
			deleteSourceAppStatus = DELETE_SOURCE_ALLOWED;
			return true;
		}
		deleteSourceAppStatus = DELETE_SOURCE_NOT_ALLOWED;
		return false;
	}

	/**
	 * True on N (24) and older on every device; on later releases only when Client.isMiuiSystem()
	 * returns true.
	 */
	public static boolean isDeleteAnyPackageSupported() {
		return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) || (Client.isMiuiSystem());
	}

	public static boolean isInCompatibleTipsSupport() {
		Class clazz = ReflectUtils.getClass("miui.security.appcompatibility.AppCompatibilityManager");

		return clazz != null;
	}

	/**
	 * Compares the name returned by getInstallerPkgName, so a package whose lookup threw has "adb"
	 * as its installer and counts as not from the market.
	 */
	public static boolean isInstallFromMarket(String packageName) {
		return TextUtils.equals(getInstallerPkgName(packageName), "com.xiaomi.market");
	}

	/**
	 * True only when the installer name is non-empty, is neither of the two package-installer apps
	 * named below, and LocalAppManager reports it as a system app. An installer it does not know
	 * gives false.
	 */
	public static boolean isInstallFromSystemApp(String packageName) {
		String installPkgName = getInstallerPkgName(packageName);
		if (TextUtils.isEmpty(installPkgName)) {
			return false;
		}
		if ((!"com.google.android.packageinstaller".equals(installPkgName)) && (!"com.miui.packageinstaller".equals(installPkgName))) {
			LocalAppInfo installerAppInfo = LocalAppManager.getManager().getLocalAppInfo(installPkgName, true);
			if (null == installerAppInfo) {
				return false;
			}
			return installerAppInfo.isSystem;
		}
		return false;
	}

	/**
	 * An empty name or a missing class returns false without any reflective call.
	 */
	public static boolean isPreinstalledPackage(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		Class clazz = ReflectUtils.getClass("miui.os.MiuiInit");
		if (clazz == null) {
			return false;
		}
		Boolean result = (Boolean)ReflectUtils.invokeObject(clazz, clazz, "isPreinstalledPackage", "(Ljava/lang/String;)Z", packageName);

		return result != null ? result.booleanValue() : false;
	}

	public static boolean isProtectedDataApp(String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		Class clazz = ReflectUtils.getClass("miui.content.pm.PreloadedAppPolicy");
		if (clazz == null) {
			return false;
		}
		// Passes the app Context and the package name. A null result reads as false.
		Boolean result = (Boolean)ReflectUtils.invokeObject(clazz, clazz, "isProtectedDataApp", "(Landroid/content/Context;Ljava/lang/String;I)Z", new Object[] { AppGlobals.getContext(), packageName, Integer.valueOf(0) });
		return result != null ? result.booleanValue() : false;
	}
}
