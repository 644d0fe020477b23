/*
 * Mirrors the "install_history" table in memory, keyed by package name. On first access
 * checkOrLoadFromDB loads every row once under a class lock. After that, reads come from a
 * concurrent map and from an unmodifiable list that each change replaces rather than edits.
 * cache() inserts or replaces a record, puts it at the front of the list and saves it; remove()
 * drops it from both structures and from the table. doubleCheck() compares recorded packages with
 * installed ones and handles missing packages as removed.
 */
package com.xiaomi.appuniverse.model;

import android.content.pm.PackageInfo;

import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.receiver.MyPackageMonitor;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 安装信息
 */
@Table("install_history")
public class InstallRecord extends DatabaseModel {

  private static final String TAG = "InstallRecord";

  /**
   * Holds the same records as sSortedInstallRecordList, for lookup by package name.
   */
  private static Map<String, InstallRecord> sCache = CollectionUtils.newConconrrentHashMap();
  /**
   * Replaced wholesale on each change, so a reader holding a reference never sees it change; new
   * records go to index 0. Null until the first load.
   */
  private static List<InstallRecord> sSortedInstallRecordList;
  /**
   * Volatile so that the unlocked first check in checkOrLoadFromDB sees the flag once another
   * thread has finished loading.
   */
  private static volatile boolean sLoadFromDB;

  /**
   * The package name is the row key, supplied by the code rather than generated.
   */
  @Column("package_name")
  @PrimaryKey(AssignType.BY_MYSELF)
  private String mPackageName;

  @Column("display_name")
  private String mDisplayName;

  @Column("install_time")
  private volatile long mFirstInstallTime;

  @Column("active_time")
  private volatile long mActiveTime;

  @Column("owner")
  private String mOwner;

  @Column("app_id")
  private String mAppId;

  @Column("version_code")
  private int mVersionCode;

  @Column("version_name")
  private String mVersionName;

  @Column("refInfo")
  private RefInfo mRefInfo;

  private InstallRecord() {
  }

  /**
   * Copies the list, puts this record first and swaps the reference; readers of the previous list
   * are unaffected.
   */
  private void addToSortedList() {
    List<InstallRecord> list = new ArrayList<>(sSortedInstallRecordList);
    list.add(0, this);
    sSortedInstallRecordList = Collections.unmodifiableList(list);
  }

  /**
   * Double-checked locking: the fast path skips the lock, and the second check inside it lets only
   * one thread query the database.
   */
  private static void checkOrLoadFromDB() {
    if (sLoadFromDB) {
      return;
    }
    synchronized (InstallRecord.class) {
      if (sLoadFromDB) {
        return;
      }
      List<InstallRecord> list = Db.MAIN.queryAll(InstallRecord.class);
      // The initial order is whatever queryAll returns; later additions are placed in front.
      sSortedInstallRecordList = Collections.unmodifiableList(list);
      for (InstallRecord record : list) {
        sCache.put(record.getPackageName(), record);
      }

      // Set last, so other threads skip loading only after both the list and the map are filled.
      sLoadFromDB = true;
    }

  }

  // 已不存在却未收到卸载广播的应用，补充上报并按卸载处理
  public static void doubleCheck() {
    // Loops over its own copy, so records removed by the handlers below do not disturb the
    // iteration.
    ArrayList<InstallRecord> installRecords = new ArrayList<>(getSortedInstallList());
    if (installRecords.isEmpty()) {
      return;
    }

    for (InstallRecord installRecord : installRecords) {
      String packageName = installRecord.getPackageName();
      if (TextUtils.isEmpty(packageName)) {
        continue;
      }
      PackageInfo packageInfo = PkgUtils.getPackageInfo(packageName, 0);
      // A null PackageInfo is taken to mean the package is no longer installed; the event is
      // reported and then handled as an uninstall.
      if (packageInfo == null) {
        OneTrackRequestUtil.Companion.trackNoReceiveUninstallBroadCastEvent(packageName);
        MyPackageMonitor.defaultPackageRemoved(packageName);
      }
    }
  }

  public static InstallRecord get(String packageName) {
    checkOrLoadFromDB();
    return sCache.get(packageName);
  }

  public static List<InstallRecord> getSortedInstallList() {
    checkOrLoadFromDB();
    return sSortedInstallRecordList;
  }

  /**
   * Returns a record that is neither cached nor saved and holds only a package name; it reaches
   * the map and table only through cache().
   */
  public static InstallRecord getTemp(String packageName) {
    return new InstallRecord().setPackageName(packageName);
  }

  /**
   * Inactive means an active time of 0; the result keeps the list order.
   */
  public static List<InstallRecord> getUnActiveApps() {
    checkOrLoadFromDB();
    List<InstallRecord> unActiveApps = CollectionUtils.newArrayList(new InstallRecord[0]);
    for (InstallRecord in : sSortedInstallRecordList) {
      if (!in.isActive()) {
        unActiveApps.add(in);
      }
    }

    return unActiveApps;
  }

  public static void remove(String packageName) {
    checkOrLoadFromDB();
    // The map removal decides whether anything happens, so a second remove for the same name does
    // no further work.
    InstallRecord ir = sCache.remove(packageName);
    if (ir != null) {
      removeFromSortedList(ir);
      ir.delete();
    }
  }

  private static void removeFromSortedList(InstallRecord installRecord) {
    List<InstallRecord> list = new ArrayList<>(sSortedInstallRecordList);
    list.remove(installRecord);
    sSortedInstallRecordList = Collections.unmodifiableList(list);
  }

  /**
   * Replaces any record for the same package: the old one leaves the map, the list and the table,
   * and this one goes to the front and is saved. For example, with [B, A] cached, caching a new A
   * gives [A, B].
   */
  public void cache() {
    checkOrLoadFromDB();

    // mPackageName must be set first, because ConcurrentHashMap rejects null keys with a
    // NullPointerException.
    InstallRecord ir = sCache.remove(mPackageName);
    if (ir != null) {
      removeFromSortedList(ir);
      ir.delete();
    }

    sCache.put(mPackageName, this);
    addToSortedList();
    update();
  }

  public long getActiveTime() {
    return mActiveTime;
  }

  public String getAppId() {
    return mAppId;
  }

  public String getDisplayName() {
    return mDisplayName;
  }

  public long getInstallTime() {
    return mFirstInstallTime;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public RefInfo getRefInfo() {
    return mRefInfo;
  }

  public int getVersionCode() {
    return mVersionCode;
  }

  public String getVersionName() {
    return mVersionName;
  }

  /**
   * An active time of zero means none was recorded.
   */
  public boolean isActive() {
    return mActiveTime != 0L;
  }

  public InstallRecord setActiveTime(long activeTime) {
    mActiveTime = activeTime;
    return this;
  }

  public InstallRecord setAppId(String appId) {
    mAppId = appId;
    return this;
  }

  public InstallRecord setDisplayName(String displayName) {
    mDisplayName = displayName;
    return this;
  }

  public InstallRecord setInstallTime(long firstInstallTime) {
    mFirstInstallTime = firstInstallTime;
    return this;
  }

  public InstallRecord setOwner(String owner) {
    mOwner = owner;
    return this;
  }

  public InstallRecord setPackageName(String packageName) {
    mPackageName = packageName;
    return this;
  }

  public InstallRecord setRefInfo(RefInfo refInfo) {
    mRefInfo = refInfo;
    return this;
  }

  public InstallRecord setVersionCode(int versionCode) {
    mVersionCode = versionCode;
    return this;
  }

  public InstallRecord setVersionName(String versionName) {
    mVersionName = versionName;
    return this;
  }

  public void update() {
    Db.MAIN.save(this);
  }

  /**
   * Returns null instead of throwing when cloning is refused.
   */
  @Override
  public InstallRecord clone() {
    try {
      return (InstallRecord) super.clone();
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
    }
    return null;
  }
}
