/*
 * Describes one installed package, built by get() from an Android PackageInfo. Costly values are
 * computed on first request and kept in fields: APK size, label, locale sort key, signature MD5
 * and source MD5. The label is reloaded when the system language changes, and the sort key is
 * derived from it. Installer type and source MD5 come from LocalAppPersistentInfo. getUpdateState
 * combines AppInfo and IgnoreUpdateInfo to classify a pending update, and setTotalSize passes the
 * size to weakly held listeners.
 */
package com.xiaomi.appuniverse.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.data.LanguageManager;
import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.LocaleUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.Trace;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 本机已安装应用的信息
 */
public class LocalAppInfo {

  public static final int INSTALLER_PACKAGE_TYPE_MARKET = 1;
  // 来自 packageInstaller 的本地安装和覆盖安装
  public static final int INSTALLER_PACKAGE_TYPE_PACKAGE_INSTALLER = 2;
  public static final int INSTALLER_PACKAGE_TYPE_ADB = 3;
  public static final int INSTALLER_PACKAGE_TYPE_UNKNOWN = 0;
  // 初始化
  public static final int INSTALLER_PACKAGE_TYPE_INVALID = -1;

  // 应用市场 packageName
  public static final String INSTALLER_PACKAGE_NAME_MARKET = "com.xiaomi.appuniverse";
  public static final String INSTALLER_PACKAGE_NAME_PACKAGE_INSTALLER = "com.miui.packageinstaller";
  public static final String INSTALLER_PACKAGE_NAME_ADB = "adb";

  public static final int MIUI_LEVEL_NONE = 0;
  public static final int MIUI_LEVEL_NOT_CHECKED = -1;

  // 正常
  public static final int STATE_UPDATE_NORMAL = 1;
  // 隐藏
  public static final int STATE_UPDATE_HIDE = 2;
  // 签名不一致
  public static final int STATE_UPDATE_NOT_COMPATIBLE = 3;
  // 忽略
  public static final int STATE_UPDATE_IGNORE = 4;
  // 无可用升级
  public static final int STATE_UPDATE_NONE = 0;
  // 初始化
  public static final int STATE_UPDATE_INVALID = -1;

  @SerializedName("packageName")
  public String packageName = "";

  @SerializedName("versionCode")
  public int versionCode = 0;

  @SerializedName("versionName")
  public String versionName = "";

  // 签名
  @SerializedName("signature")
  private String signatureMD5 = "";

  public String sourceDir = "";

  // 是否为系统应用
  @SerializedName("isSystem")
  public boolean isSystem = false;

  @SerializedName("isInSystemImage")
  public boolean isInSystemImage = false;

  @SerializedName("isMajorUpdate")
  public boolean isMajorUpdate = false;

  @SerializedName("installTime")
  public long firstInstallTime = 0;

  @SerializedName("updateTime")
  public long lastUpdateTime = 0;


  private int miuiLevel = MIUI_LEVEL_NOT_CHECKED;

  private String localeKey;
  /**
   * -1 means not yet measured.
   */
  private volatile long apkSize = -1;

  /**
   * Stays -1 until setTotalSize supplies a value.
   */
  private volatile long totalSize = -1;

  private String displayName = "";

  private String sourceMD5 = "";

  private int updateState = STATE_UPDATE_INVALID;

  /**
   * Transient, so Java serialization and Gson skip it. getDisplayName and getSignatureMD5 read it,
   * so an instance must come from get().
   */
  private transient PackageInfo packageInfo;

  private int installerPackageType = INSTALLER_PACKAGE_TYPE_INVALID;

  /**
   * Weak references, so registering a listener does not keep it alive.
   */
  private CopyOnWriteArrayList<WeakReference<SizeCalculateFinishListener>> mSizeCalculateFinishListeners;

  /**
   * The system language the cached displayName was loaded under.
   */
  private String language;

  private LocalAppInfo() {
    mSizeCalculateFinishListeners = new CopyOnWriteArrayList<>();
  }

  public static LocalAppInfo get(PackageInfo pi) {
    LocalAppInfo app = new LocalAppInfo();
    app.packageInfo = pi;
    app.packageName = pi.packageName;
    app.versionCode = pi.versionCode;
    app.versionName = pi.versionName;
    ApplicationInfo applicationInfo = pi.applicationInfo;
    // Null when ApplicationInfo is missing; getApkSize then reports -1.
    app.sourceDir = applicationInfo != null ? applicationInfo.sourceDir : null;
    app.firstInstallTime = pi.firstInstallTime;
    app.lastUpdateTime = pi.lastUpdateTime;
    // Both flags stay false without ApplicationInfo, and PkgUtils is not called.
    app.isSystem = pi.applicationInfo != null && PkgUtils.isSystem(pi);
    app.isInSystemImage = pi.applicationInfo != null && PkgUtils.isInSystemImage(pi);
    return app;
  }

  public void addSizeCalculateListener(SizeCalculateFinishListener listener) {
    mSizeCalculateFinishListeners.add(new WeakReference<SizeCalculateFinishListener>(listener));
  }

  public long getApkSize() {
    // Only a successful measurement is cached; a missing path or file returns -1 and is retried on
    // the next call.
    if(apkSize != -1l) {
      return apkSize;
    }

    if(TextUtils.isEmpty(sourceDir)) {
      return -1l;
    }

    File apkFile = new File(sourceDir);

    if(!apkFile.exists()) {
      return -1l;
    }

    apkSize = apkFile.length();

    return apkSize;
  }

  public String getDisplayName() {
    // The cached label is reused only if it is non-empty and was loaded under the current system
    // language; otherwise it is reloaded and tagged with that language.
    if (!TextUtils.isEmpty(displayName) && TextUtils.equals(language, LanguageManager.get().getSysLanguage())) {
      return displayName;
    }

    displayName = PkgUtils.loadInstalledAppLabel(packageInfo);
    language = LanguageManager.get().getSysLanguage();
    return displayName;
  }

  public int getInstallerPackageType() {
    // Recomputed from persistent info on every call. For example, an installer of "adb" gives 3,
    // and any name not listed gives INSTALLER_PACKAGE_TYPE_UNKNOWN (0).
    LocalAppPersistentInfo info = LocalAppPersistentInfo.getOrUpdate(this);
    switch (info.getInstallerPackage()) {
      case INSTALLER_PACKAGE_NAME_MARKET:
        installerPackageType = INSTALLER_PACKAGE_TYPE_MARKET;
        break;
      case INSTALLER_PACKAGE_NAME_PACKAGE_INSTALLER:
        installerPackageType = INSTALLER_PACKAGE_TYPE_PACKAGE_INSTALLER;
        break;
      case INSTALLER_PACKAGE_NAME_ADB:
        installerPackageType = INSTALLER_PACKAGE_TYPE_ADB;
        break;
      default:
        installerPackageType = INSTALLER_PACKAGE_TYPE_UNKNOWN;
        break;
    }

    return installerPackageType;
  }

  public String getLocaleKey() {
    // Computed once; a later label reload does not refresh it.
    if (!TextUtils.isEmpty(localeKey)) {
      return localeKey;
    }

    String key = null;
    try {
      // Any exception while computing the key is swallowed and treated as having no key.
      key = LocaleUtils.getIntance().getSortKey(getDisplayName().trim());
      if(key != null) {
        key = key.trim();
      }
    } catch (Exception e) {
    }

    // A missing key becomes the single character U+FFFF, the highest char value, so in string
    // comparison it sorts after any key whose first character is lower.
    localeKey = (TextUtils.isEmpty(key) ? new String(new char[] {'\uFFFF'}) : key);

    return localeKey;
  }

  public PackageInfo getPackageInfo() {
    return packageInfo;
  }

  public String getSignatureMD5() {

    // Only a non-empty result is cached; an empty one is recomputed on the next call.
    if (!TextUtils.isEmpty(signatureMD5)) {
      return signatureMD5;
    }

    Trace.beginSection("LocalAppInfo.getSignatureMD5");

    // packageInfo 中没有签名时，按包名重新获取
    if (packageInfo.signatures != null) {
      signatureMD5 = PkgUtils.loadPkgSignature(packageInfo);
    } else {
      signatureMD5 = PkgUtils.getSignature(packageName);
    }
    Trace.endSection();
    return signatureMD5;
  }

  public String getSourceMD5() {
    // Like the signature, only a non-empty MD5 is kept, so an empty value is fetched again on the
    // next call.
    if (!TextUtils.isEmpty(sourceMD5)) {
      return sourceMD5;
    }
    LocalAppPersistentInfo info = LocalAppPersistentInfo.getOrUpdate(this);
    sourceMD5 = info.getMD5();
    return sourceMD5;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public int getUpdateState(List<String> downloadingList) {
    // Only packages in downloadingList get a real state; all others are STATE_UPDATE_NONE. The
    // checks run in priority order, so a package that is both hidden and ignored reports
    // STATE_UPDATE_HIDE.
    if (downloadingList.contains(packageName)) {
      AppInfo appInfo = AppInfo.getByPackageName(packageName);

      if (appInfo == null) {
        updateState = STATE_UPDATE_NONE;
      } else if (appInfo.shouldHideAutoUpdate()) {
        updateState = STATE_UPDATE_HIDE;
      } else if (appInfo.isSignatureInconsistent()) {
        updateState = STATE_UPDATE_NOT_COMPATIBLE;
      } else if (IgnoreUpdateInfo.isIgnored(appInfo)) {
        updateState = STATE_UPDATE_IGNORE;
      } else {
        updateState = STATE_UPDATE_NORMAL;
      }

    } else {
      updateState = STATE_UPDATE_NONE;
    }

    return updateState;
  }

  /**
   * Goes through getInstallerPackageType, so each call reads the persistent info again.
   */
  public boolean isInstalledByMarket() {
    return getInstallerPackageType() == INSTALLER_PACKAGE_TYPE_MARKET;
  }

  public void removeSizeCalculateListener(SizeCalculateFinishListener listener) {
    Algorithms.removeWeakReference(mSizeCalculateFinishListeners, listener);
  }

  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;

    // Listeners run on the calling thread. Cleared references are skipped, but their entries stay
    // in the list.
    for (WeakReference<SizeCalculateFinishListener> iter : mSizeCalculateFinishListeners) {
      SizeCalculateFinishListener listener = iter.get();
      if (listener != null) {
        listener.onSizeCalculateFinish(this.totalSize);
      }
    }
  }

  public interface SizeCalculateFinishListener {

    void onSizeCalculateFinish(long size);
  }
}
