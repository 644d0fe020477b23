/*
 * Holds one downloaded install-permission config: when it was saved, how long it stays valid, and
 * its CallerAppModel rows. Callers prune stale rows with the delete condition and read the newest
 * row with query.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.db;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.enums.Relation;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.MapCollection;
import com.litesuits.orm.db.annotation.Mapping;
import com.litesuits.orm.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(DatabaseContract.Config.TABLE)
public class ConfigModel extends BaseModel {

    @Column(DatabaseContract.Config.SAVED_TIME)
    private long mSavedTime;
    @Column(DatabaseContract.Config.EXPIRE_TIME)
    private long mExpireTime;

    @Column
    @MapCollection(value = ArrayList.class)
    @Mapping(Relation.OneToMany)
    private List<CallerAppModel> mCallerAppInfos;

    public long getSavedTime() {
        return mSavedTime;
    }

    public void setSavedTime(long savedTime) {
        mSavedTime = savedTime;
    }

    public long getExpireTime() {
        return mExpireTime;
    }

    public void setExpireTime(long expireTime) {
        mExpireTime = expireTime;
    }

    public List<CallerAppModel> getCallerAppInfos() {
        return mCallerAppInfos;
    }

    public void setCallerAppInfos(List<CallerAppModel> callerAppInfos) {
        mCallerAppInfos = callerAppInfos;
    }

    public static com.litesuits.orm.db.assit.WhereBuilder delete() {
        // Matches rows whose saved time is further from now than their own expire time, in either
        // direction; with saved 1000, expire 500 and now 1600, 600 > 500, so the row matches. Now
        // is bound in milliseconds.
        return new com.litesuits.orm.db.assit.WhereBuilder(ConfigModel.class,
                "ABS(? - " + DatabaseContract.Config.SAVED_TIME + ") > "
                        + DatabaseContract.Config.EXPIRE_TIME,
                new Object[] {System.currentTimeMillis()});
    }

    public static QueryBuilder<ConfigModel> query() {
        QueryBuilder<ConfigModel> sql = new QueryBuilder<>(ConfigModel.class);
        // Sorting by highest _id with limit 1 returns only the most recently inserted row.
        sql.appendOrderDescBy(DatabaseContract.Config._ID);
        sql.limit("1");
        return sql;
    }
}
