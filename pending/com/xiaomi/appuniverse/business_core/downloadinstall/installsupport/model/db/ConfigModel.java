package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.db;

import com.litesuits.orm.db.assit.d;
import com.litesuits.orm.db.enums.Relation;

import j.i.a.b.d.c;
import j.i.a.b.d.g_2;
import j.i.a.b.d.h_2;
import j.i.a.b.d.k_2;

import java.util.ArrayList;
import java.util.List;

@k_2(DatabaseContract.Config.TABLE)
public class ConfigModel extends BaseModel {

    @c(DatabaseContract.Config.SAVED_TIME)
    private long mSavedTime;
    @c(DatabaseContract.Config.EXPIRE_TIME)
    private long mExpireTime;

    @c
    @g_2(value = ArrayList.class)
    @h_2(Relation.OneToMany)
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

    public static com.litesuits.orm.db.assit.h_2 delete() {
        return new com.litesuits.orm.db.assit.h_2(ConfigModel.class,
                "ABS(? - " + DatabaseContract.Config.SAVED_TIME + ") > "
                        + DatabaseContract.Config.EXPIRE_TIME,
                new Object[] {System.currentTimeMillis()});
    }

    public static d<ConfigModel> query() {
        d<ConfigModel> sql = new d<>(ConfigModel.class);
        sql.b(DatabaseContract.Config._ID);
        sql.c("1");
        return sql;
    }
}
