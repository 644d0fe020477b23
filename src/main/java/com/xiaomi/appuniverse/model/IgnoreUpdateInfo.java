/*
 * Keeps, per package name, the set of version codes whose updates the user chose to skip, held
 * both in an in-memory map and in a database table. The static initializer fills the map once from
 * the table, so lookups never touch storage. addIgnore writes to both the map and the table, and
 * removeIgnore clears a package from both. A version of -1 marks a package as ignored for every
 * version, and isIgnored(AppInfo) checks the exact version code and that marker together.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.util.CollectionUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class IgnoreUpdateInfo {

  private static final String TAG = "IgnoreUpdateInfo";

  public static final int IGNORE_PERMANENTLY = -1;

  /**
   * Package name to ignored version codes; the concurrent map and copy-on-write sets let readers
   * iterate while another thread adds or removes entries.
   */
  private static ConcurrentHashMap<String, CopyOnWriteArraySet<Integer>> mIgnoreVersions = CollectionUtils.newConconrrentHashMap();

  @Table("local")
  public static class IgnoreUpdateRecord extends AutoIncrementDatabaseModel {
    @Column("package_name")
    public String packageName;
    /**
     * The version code is stored as text; getVersion parses it back, and a null or unparsable
     * value reads as 0.
     */
    @Column("ignore")
    private String ignore;

    public final int getVersion() {
      try {
        return Integer.parseInt(ignore);
      } catch (Exception e) {
        return 0;
      }
    }

    public final void setVersion(int versionCode) {
      this.ignore = String.valueOf(versionCode);
    }
  }

  static {
    // Runs on first use of the class, so the map reflects the stored rows before any query or add.
    loadFromDB();
  }

  public static void addIgnore(String packageName, int versionCode) {
    CopyOnWriteArraySet<Integer> set = mIgnoreVersions.get(packageName);
    if (set == null) {
      set = new CopyOnWriteArraySet<>();
      mIgnoreVersions.put(packageName, set);
    }
    // The set drops duplicate version codes.
    set.add(versionCode);

    IgnoreUpdateRecord record = new IgnoreUpdateRecord();
    record.packageName = packageName;
    record.setVersion(versionCode);
    // Persisting the row lets loadFromDB rebuild the same set on the next process start.
    record.save();
  }

  public static boolean isIgnoreCurrentVersion(AppInfo info) {
    return isIgnored(info.packageName, info.versionCode);
  }

  public static boolean isIgnorePermanently(AppInfo info) {
    return isIgnored(info.packageName, IGNORE_PERMANENTLY);
  }

  /**
   * True when the exact version is ignored or the package holds the permanent marker; for example,
   * a set of {-1} matches any versionCode.
   */
  public static boolean isIgnored(AppInfo info) {
    return isIgnored(info.packageName, info.versionCode) ||
        isIgnored(info.packageName, IGNORE_PERMANENTLY);
  }

  private static void loadFromDB() {
    for (IgnoreUpdateRecord record : Db.MAIN.queryAll(IgnoreUpdateRecord.class)) {
      CopyOnWriteArraySet<Integer> set = mIgnoreVersions.get(record.packageName);
      if (set == null) {
        set = new CopyOnWriteArraySet<>();
        mIgnoreVersions.put(record.packageName, set);
      }
      // A row whose stored value cannot be parsed adds 0 to the set.
      set.add(record.getVersion());
    }
  }

  /**
   * Drops every ignored version for the package, the permanent marker included, from memory and
   * from every matching row. Rows are matched by scanning all of them in Java.
   */
  public static void removeIgnore(String packageName) {
    mIgnoreVersions.remove(packageName);
    for (IgnoreUpdateRecord record : Db.MAIN.queryAll(IgnoreUpdateRecord.class)) {
      if (record.packageName.equals(packageName)) {
        Db.MAIN.delete(record);
      }
    }
  }

  /**
   * A package with no set is not ignored.
   */
  private static boolean isIgnored(String packageName, int versionCode) {
    CopyOnWriteArraySet<Integer> set = mIgnoreVersions.get(packageName);
    if (set == null) {
      return false;
    }
    return set.contains(versionCode);
  }


}
