// Stand-in for LiteOrm (com.litesuits.orm): opens the database file and passes create/upgrade to the app's listeners.
package com.litesuits.orm.db.assit;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.litesuits.orm.db.DataBaseConfig;

public class SQLiteHelper extends SQLiteOpenHelper {

    public interface OnCreateListener {
        void onCreate(SQLiteDatabase db);
    }

    public interface OnUpdateListener {
        void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final DataBaseConfig mConfig;

    public SQLiteHelper(DataBaseConfig config) {
        super(config.context, config.dbName, null, config.dbVersion);
        mConfig = config;
        setWriteAheadLoggingEnabled(config.enableWriteAheadLogging);
    }

    /** Tables are made when a model class is first used, so a new file only needs the listener. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if (mConfig.onCreateListener != null) {
            mConfig.onCreateListener.onCreate(db);
        }
    }

    /** Columns a model class gained are added when it is next used; the listener moves data. */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (mConfig.onUpdateListener != null) {
            mConfig.onUpdateListener.onUpdate(db, oldVersion, newVersion);
        }
    }
}
