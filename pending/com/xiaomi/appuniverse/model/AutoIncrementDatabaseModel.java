package com.xiaomi.appuniverse.model;

import com.litesuits.orm.db.enums.AssignType;

import j.i.a.b.d.c;
import j.i.a.b.d.j_2;

public class AutoIncrementDatabaseModel extends DatabaseModel {
    public static final String COLUMN_ID = "_id";

    @c(AutoIncrementDatabaseModel.COLUMN_ID)
    @j_2(AssignType.AUTO_INCREMENT)
    protected int id;
}
