/*
 * Base for the table models here, giving each row a long primary key in column _id that the
 * database assigns by auto-increment on insert.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.db;

import com.litesuits.orm.db.enums.AssignType;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;

public class BaseModel {
    @Column("_id")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    private long mId;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }
}
