/*
 * Calls hidden speed-install methods on PackageInstaller and its Session through ReflectUtils, so
 * callers build against the public SDK only. The per-instance calls look up the method on the
 * runtime class of the given installer or session. The two support checks pass
 * PackageInstaller.class as both class and target, which makes them static calls. Each Boolean
 * result is null-checked and read as false when null.
 */
package com.xiaomi.appuniverse.common.compat;

import android.content.pm.PackageInstaller;

import com.xiaomi.appuniverse.util.ReflectUtils;

public class PackageInstallerCompat {
	public static String getSpeedInstallExternalFilePath(PackageInstaller installer) {
		return (String)ReflectUtils.invokeObject(installer.getClass(), installer, "getSpeedInstallExternalFilePath", ReflectUtils.getMethodSignature(String.class));
	}

	public static String getSpeedInstallFilePath(PackageInstaller installer) {
		return (String)ReflectUtils.invokeObject(installer.getClass(), installer, "getSpeedInstallFilePath", ReflectUtils.getMethodSignature(String.class));
	}

	@Deprecated
	public static boolean isSpeedInstallSupported() {
		// A null result, for example on a platform without this method, reads as unsupported.
		Boolean result = ((Boolean)ReflectUtils.invokeObject(PackageInstaller.class, PackageInstaller.class, "isSupportedSpeedInstall", ReflectUtils.getMethodSignature(Boolean.TYPE)));

		return result != null ? result.booleanValue() : false;
	}

	public static boolean isSpeedInstallSupportedV2() {
		Boolean result = ((Boolean)ReflectUtils.invokeObject(PackageInstaller.class, PackageInstaller.class, "isSupportedSpeedInstallV2", ReflectUtils.getMethodSignature(Boolean.TYPE)));

		return result != null ? result.booleanValue() : false;
	}

	public static void removeSpeedInstallExternalFilePath(PackageInstaller installer) {
		ReflectUtils.invokeObject(installer.getClass(), installer, "removeSpeedInstallExternalFilePath", "()V");
	}

	/**
	 * True only when the hidden submit method returns true; a null result also gives false.
	 */
	public static boolean submitSpeedInstallFile(PackageInstaller.Session session, String path) {
		Boolean result = (Boolean)ReflectUtils.invokeObject(session.getClass(), session, "submitSpeedInstallFile", ReflectUtils.getMethodSignature(Boolean.TYPE, String.class), path);

		return result != null ? result.booleanValue() : false;
	}
}
