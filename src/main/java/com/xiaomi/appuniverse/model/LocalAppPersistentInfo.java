/*
 * Stores facts about each installed app in a database table keyed by package name: the APK's MD5,
 * its installer package and a level field, next to the version code, size, update time and APK
 * path they were worked out for. A shared in-memory map is filled from the table once, on first
 * use. getOrUpdate finds the cached record and, if the live app info no longer matches, overwrites
 * the snapshot fields and clears the derived ones. The getters then work out a missing value
 * lazily and write the record to both the map and the table through Cache.update. init can trigger
 * the one-time load early.
 */
package com.xiaomi.appuniverse.model;

import android.text.TextUtils;

import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.CollectionUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.io.File;
import java.util.Collections;
import java.util.Map;

@Table("local_app_md5")
public class LocalAppPersistentInfo extends DatabaseModel {
    private static final String TAG = "LocalAppPersistentInfo";
    @Column("md5")
    private String mMD5 = "";
    @Column("miui_level")
    private int mMiuiLevel = -1;
    @Column("installer_package")
    private String mInstallerPackage = "";
    @Column
    private long mSize;
    @Column("package_name")
    @PrimaryKey(AssignType.BY_MYSELF)
    private String mPackageName;
    @Column("version_code")
    private long mVersionCode;
    @Column("last_update_time")
    private long mLastUpdateTime;
    @Column("source_dir")
    private String mSourceDir;
    private static Cache sCache = new Cache();

    /**
     * Map of package name to record, backed by the table. It is loaded once, on the first get,
     * remove or init.
     */
    private static class Cache {

        private Map<String, LocalAppPersistentInfo> sCache =
                Collections.synchronizedMap(CollectionUtils.<String, LocalAppPersistentInfo>newHashMap());
        private volatile boolean mIsLoaded;

        /**
         * Double-checked loading. The flag is volatile, so a thread that sees it true also sees
         * the filled map without taking the lock.
         */
        private void checkOrLoadFromDB() {
            if (!mIsLoaded) {
                synchronized (Cache.class) {
                    if (!mIsLoaded) {
                        loadFromDB();
                        // The flag is set only after the load, so other threads cannot skip the
                        // load while the map is still partly filled.
                        mIsLoaded = true;
                    }
                }
            }
        }

        private void loadFromDB() {
            for (LocalAppPersistentInfo info : Db.MAIN.queryAll(LocalAppPersistentInfo.class)) {
                sCache.put(info.mPackageName, info);
            }
        }

        public LocalAppPersistentInfo get(String packageName) {
            checkOrLoadFromDB();
            return sCache.get(packageName);
        }

        public void remove(String packageName) {
            checkOrLoadFromDB();
            // The row is deleted only if the package was in the map; a package that was never
            // cached leaves the table as it is.
            LocalAppPersistentInfo info = sCache.remove(packageName);
            if (info != null) {
                Db.MAIN.delete(info);
            }
        }

        /**
         * Unlike get and remove, this does not trigger the initial load. It overwrites the map
         * entry and saves the row.
         */
        public void update(LocalAppPersistentInfo info) {
            sCache.put(info.mPackageName, info);
            info.save();
        }
    }

    public static LocalAppPersistentInfo getOrUpdate(LocalAppInfo localAppInfo) {
        LocalAppPersistentInfo info = sCache.get(localAppInfo.packageName);
        // A new record only reaches the map and the table once a getter computes a value and calls
        // update.
        if (info == null) {
            info = new LocalAppPersistentInfo();
        }

        // Any change to the APK path, update time, version code or size counts as a new APK. For
        // example, version 10 in the record against 11 on the device resets the record.
        if (!TextUtils.equals(localAppInfo.sourceDir, info.mSourceDir)
                || localAppInfo.lastUpdateTime != info.mLastUpdateTime
                || localAppInfo.versionCode != info.mVersionCode
                || localAppInfo.getApkSize() != info.mSize) {
            info.mPackageName = localAppInfo.packageName;
            info.mVersionCode = localAppInfo.versionCode;
            info.mSize = localAppInfo.getApkSize();
            info.mLastUpdateTime = localAppInfo.lastUpdateTime;
            info.mSourceDir = localAppInfo.sourceDir;

            // Clears the derived values so the getters compute them again for the new APK.
            info.mMiuiLevel = -1;
            info.mMD5 = "";
            info.mInstallerPackage = "";
        }

        return info;
    }

    public static void init() {
        sCache.checkOrLoadFromDB();
    }

    public String getInstallerPackage() {
        // A stored "null" is not empty, so an installer that was not found is never looked up
        // again.
        if (TextUtils.isEmpty(mInstallerPackage)) {
            mInstallerPackage = PackageManagerCompat.getInstallerPkgName(mPackageName);
            // An unknown installer is stored as "null" so it is not looked up again
            mInstallerPackage = TextUtils.isEmpty(mInstallerPackage) ? "null" : mInstallerPackage;

            sCache.update(this);
        }

        return mInstallerPackage;
    }

    public String getMD5() {
        // The hash is computed only when it is missing and an APK path is known. If the file is
        // gone, the result is "" and nothing is saved.
        if (TextUtils.isEmpty(mMD5) && !TextUtils.isEmpty(mSourceDir)) {
            File f = new File(mSourceDir);
            if (f.exists()) {
                mMD5 = Coder.encodeMD5(f);

                sCache.update(this);
            }
        }
        return mMD5;
    }
}
