/*
 * Base model giving subclasses an integer primary key in the _id column, which the ORM fills by
 * auto-increment, so callers never set it.
 */
package com.xiaomi.appuniverse.model;

import com.litesuits.orm.db.enums.AssignType;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;

public class AutoIncrementDatabaseModel extends DatabaseModel {
    public static final String COLUMN_ID = "_id";

    @Column(AutoIncrementDatabaseModel.COLUMN_ID)
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    protected int id;
}
