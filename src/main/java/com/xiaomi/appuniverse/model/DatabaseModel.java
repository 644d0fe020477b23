/*
 * Gives every persisted model save() and delete() calls that go straight to the Db.MAIN database.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.common.db.Db;

public abstract class DatabaseModel {
    public void delete() {
        Db.MAIN.delete(this);
    }

    public void save() {
        Db.MAIN.save(this);
    }
}
