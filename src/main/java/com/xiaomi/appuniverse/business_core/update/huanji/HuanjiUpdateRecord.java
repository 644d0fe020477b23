/*
 * Keeps per-package update records in the huanji_update_history table and mirrors them in a
 * process-wide map keyed by package name. The map is filled from the database once, on the first
 * call to get, remove or cache, and from then on those methods change the map and the table
 * together. Records are built with chained setters, often starting from getTemp, and written with
 * cache or update.
 */
package com.xiaomi.appuniverse.business_core.update.huanji;

import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.model.DatabaseModel;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.CollectionUtils;

import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.util.List;
import java.util.Map;

@Table("huanji_update_history")
public class HuanjiUpdateRecord extends DatabaseModel {
    private static final String TAG = "HuanjiUpdateRecord";

    /**
     * Package name to record. Once sLoadFromDB is true it holds every loaded row plus any record
     * added through cache.
     */
    private static Map<String, HuanjiUpdateRecord> sCache = CollectionUtils.newConconrrentHashMap();
    /**
     * Volatile so the unlocked first check in checkOrLoadFromDB sees a load that finished on
     * another thread.
     */
    private static volatile boolean sLoadFromDB;

    /**
     * The key is assigned by the caller, not the database, so the package name must be set before
     * the record is saved.
     */
    @PrimaryKey(AssignType.BY_MYSELF)
    @Column("package_name")
    private String mPackageName;

    @Column("owner")
    private String mOwner;

    @Column("display_name")
    private String mDisplayName;

    @Column("version_code")
    private int mVersionCode;

    @Column("version_name")
    private String mVersionName;

    @Column("install_time")
    private volatile long mFirstInstallTime;

    @Column("active_time")
    private volatile long mActiveTime;

    @Column("app_id")
    private String mAppId;

    @Column("refInfo")
    private RefInfo mRefInfo;

    /**
     * Private: instances come only from the database query or from getTemp.
     */
    private HuanjiUpdateRecord() {
    }

    /**
     * collect all update histories of current device
     */
    private static void checkOrLoadFromDB() {
        // Double-checked: after the first load the fast path skips the lock, and the second check
        // inside the lock stops two threads from both querying and filling the map.
        if (sLoadFromDB) return;
        synchronized (HuanjiUpdateRecord.class) {
            if (sLoadFromDB) return;
            List<HuanjiUpdateRecord> rs = Db.MAIN.queryAll(HuanjiUpdateRecord.class);
            for (HuanjiUpdateRecord r : rs) {
                sCache.put(r.getPackageName(), r);
            }
            // Set only after all rows are in the map, so a thread that sees true never reads a
            // partly loaded cache.
            sLoadFromDB = true;
        }
    }

    /**
     * @param pkg assert NOT null
     * @return null if NOT found
     */
    public static HuanjiUpdateRecord get(String pkg) {
        checkOrLoadFromDB();
        return sCache.get(pkg);
    }

    /**
     * get temp update record that not exists in db
     *
     * @param pkg pkg
     * @return temp record
     */
    public static HuanjiUpdateRecord getTemp(String pkg) {
        // The record lives only in memory until cache or update is called; it is not put in sCache
        // here.
        return new HuanjiUpdateRecord().setPackageName(pkg);
    }

    /**
     * Remove in memory history and in Db
     *
     * @param pkg the remove target
     */
    public static void remove(String pkg) {
        checkOrLoadFromDB();
        // The map is checked first, so a package with no cached record leaves the table untouched.
        HuanjiUpdateRecord r = sCache.remove(pkg);
        if (r != null) {
            r.delete();
        }
    }

    public void cache() {
        checkOrLoadFromDB();
        // Any earlier record for the same package is dropped from the map and its row deleted
        // before this instance takes its place, so the map keeps one object per package and later
        // get calls return this one.
        HuanjiUpdateRecord c = sCache.remove(mPackageName);
        if (c != null) {
            c.delete();
        }
        sCache.put(mPackageName, this);
        // Written after the old row is deleted; the map already points to this instance before the
        // save runs.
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
     * Only a zero active time counts as inactive; any other value, even a negative one, counts as
     * active.
     */
    public boolean isActive() {
        return mActiveTime != 0;
    }

    public HuanjiUpdateRecord setActiveTime(long time) {
        mActiveTime = time;
        return this;
    }

    public HuanjiUpdateRecord setAppId(String id) {
        mAppId = id;
        return this;
    }

    public HuanjiUpdateRecord setDisplayName(String name) {
        mDisplayName = name;
        return this;
    }

    public HuanjiUpdateRecord setInstallTime(long time) {
        mFirstInstallTime = time;
        return this;
    }

    public HuanjiUpdateRecord setOwner(String owner) {
        mOwner = owner;
        return this;
    }

    public HuanjiUpdateRecord setPackageName(String name) {
        mPackageName = name;
        return this;
    }

    public HuanjiUpdateRecord setRefInfo(RefInfo refInfo) {
        mRefInfo = refInfo;
        return this;
    }

    public HuanjiUpdateRecord setVersionCode(int code) {
        mVersionCode = code;
        return this;
    }

    public HuanjiUpdateRecord setVersionName(String name) {
        mVersionName = name;
        return this;
    }

    public void update() {
        Db.MAIN.save(this);
    }

    @Override
    public HuanjiUpdateRecord clone() {
        try {
            return (HuanjiUpdateRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // Returns null instead of throwing when the superclass refuses to clone, so callers must
        // check the result.
        return null;
    }
}
