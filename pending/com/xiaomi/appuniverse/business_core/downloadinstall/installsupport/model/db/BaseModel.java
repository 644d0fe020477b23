package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.db;

import com.litesuits.orm.db.enums.AssignType;

import j.i.a.b.d.c;
import j.i.a.b.d.j_2;

public class BaseModel {
    @c("_id")
    @j_2(AssignType.AUTO_INCREMENT)
    private long mId;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }
}
