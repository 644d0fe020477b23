// Stand-in for LiteOrm (com.litesuits.orm): which database file a LiteOrm opens and how.
package com.litesuits.orm.db;

import android.content.Context;

import com.litesuits.orm.db.assit.SQLiteHelper;

public class DataBaseConfig {
    public Context context;
    /** Logs each statement when set. */
    public boolean debugged = false;
    public String dbName;
    public int dbVersion;
    public SQLiteHelper.OnUpdateListener onUpdateListener;
    public SQLiteHelper.OnCreateListener onCreateListener;
    /** Opens the file in write-ahead-log mode, so reads go on while a write transaction runs. */
    public boolean enableWriteAheadLogging = false;

    public DataBaseConfig(Context context, String dbName, int dbVersion) {
        this.context = context.getApplicationContext();
        this.dbName = dbName;
        this.dbVersion = dbVersion;
    }
}
