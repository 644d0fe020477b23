package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.db;

import android.provider.BaseColumns;

public final class DatabaseContract {
    //install app table
    public interface InstallApp extends BaseColumns {
        String TABLE = "install_app";
        String PACKAGE = "package_name";
        String SIGNATURE = "signature";
        String TYPE = "type";
    }

    //caller app table
    public interface CallerApp extends BaseColumns {
        // a table name of the database
        String TABLE = "caller_app";
        // a column name of the database
        String PACKAGE = "package_name";
        // a column name of the database
        String ALLOW_ALL = "allow_all";
        // a column name of the database
        String WHITE_COUNT = "white_count";
        // a column name of the database
        String BLACK_COUNT = "black_count";
        // a column name of the database
        String SIGNATURE = "signature";
    }

    //config table
    public interface Config extends BaseColumns {
        String TABLE = "config";
        String SAVED_TIME = "saved_time";
        String EXPIRE_TIME = "expire_time";
    }
}
