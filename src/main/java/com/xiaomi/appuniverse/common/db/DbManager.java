/*
 * Migrates stored download and app data into the main database when that database is created or
 * upgraded. Each listener does no work itself; it only stores a Runnable in a field. The update
 * listener's Runnable converts old-format download records when the old schema version is 1 or
 * lower. The create listener's Runnable copies selected tables out of a leftover market.db file
 * and then deletes that file. Both copies run only when the Db.MAIN helper's
 * canRunnerSafeBeginTransaction check passes, mark the transaction successful only if every step
 * finished, and close it through setRunnerSafeEndTransaction. The single instance's init registers
 * the listeners and actions with that helper.
 */
package com.xiaomi.appuniverse.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.TableManager;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.SQLiteHelper;
import com.litesuits.orm.db.utils.DataUtil;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfo;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfoFactory;
import com.xiaomi.appuniverse.business_core.downloadinstall.data.DownloadInstallInfoOld;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.DownloadCached;
import com.xiaomi.appuniverse.model.IgnoreUpdateInfo;
import com.xiaomi.appuniverse.model.UpdateDownloadRecord;
import com.xiaomi.appuniverse.model.UpdateFailRecord;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.UiThreadEventChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DbManager {
    private static final String TAG = "DbManager";
    /**
     * Set by the create listener only when a market.db file exists; otherwise it stays null.
     */
    private Runnable onDbCreateAction;
    /**
     * Set on every upgrade, but its Runnable does work only when the old version is 1 or lower.
     */
    private Runnable onDbUpdateAction;

    /**
     * oldVersion is final so the Runnable can capture it; the SQLiteDatabase passed in is not
     * used.
     */
    SQLiteHelper.OnUpdateListener mMarketOnUpdateListener = new SQLiteHelper.OnUpdateListener() {
        @Override
        public void onUpdate(SQLiteDatabase db, final int oldVersion, int newVersion) {
            Log.i(TAG, "onUpdate, oldVersion: " + oldVersion + ", newVersion: " + newVersion);
            onDbUpdateAction = new Runnable() {
                @Override
                public void run() {
                    // For example, an upgrade from 1 to 3 converts the data, while an upgrade from
                    // 2 to 3 does nothing.
                    if (oldVersion <= 1) {
                        //版本1 更新数据
                        transferData();
                    }
                }
            };
        }

        private void transferData() {
            LiteOrm liteOrm = Db.MAIN.getHelper().getLiteOrm();
            //当前线程无事务,并且需要取得新创建的sqliteDatabase
            if (Db.MAIN.getHelper().canRunnerSafeBeginTransaction() && liteOrm != null) {
                try {
                    //数据库由程序管理 不应该出现在主线程中 如果是测试版本则抛出异常
                    UiThreadEventChecker.Companion.checkEventIfUiThread();
                    List<DownloadInstallInfo> downloadInstallInfoList = CollectionUtils.newArrayList();
                    List<DownloadInstallInfoOld> downloadInfoList = liteOrm.query(DownloadInstallInfoOld.class);
                    if (!CollectionUtils.isEmpty(downloadInfoList)) {
                        for (DownloadInstallInfoOld downloadInstallInfoOld : downloadInfoList) {
                            Log.d(TAG, "transferData, oldInfo: " + downloadInstallInfoOld);
                            downloadInstallInfoList.add(DownloadInstallInfoFactory.get().createFromDbUpdate(downloadInstallInfoOld));
                        }
                    }
                    // The old table is dropped only when at least one record was converted, so an
                    // empty old table is left in place.
                    if (!downloadInstallInfoList.isEmpty()) {
                        liteOrm.dropTable(DownloadInstallInfoOld.class);
                        liteOrm.save(downloadInstallInfoList);
                    }
                    // Cached download rows are cleared whether or not any records were converted.
                    liteOrm.delete(DownloadCached.class);
                    // Any exception in the steps above skips this call, so the transaction is
                    // never marked successful.
                    liteOrm.getWritableDatabase().setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    // Runs after an exception too, so the helper's transaction bracket is always
                    // closed.
                    Db.MAIN.getHelper().setRunnerSafeEndTransaction();
                }
            }
        }
    };

    SQLiteHelper.OnCreateListener mMarketOnCreateListener = new SQLiteHelper.OnCreateListener() {
        @Override
        public void onCreate(SQLiteDatabase db) {
            final Context context = AppGlobals.getContext();
            // getDatabasePath does not create the file; the exists check decides whether there is
            // any legacy data to move.
            File dbFile = context.getDatabasePath("market.db");
            if (dbFile == null || !dbFile.exists()) {
                return;
            }
            onDbCreateAction = new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase marketSqliteDb = context.openOrCreateDatabase("market.db", 0, null);
                    // Only databases whose version is above 28 are copied. Older ones are deleted
                    // without being read.
                    if (marketSqliteDb.getVersion() > 28) {
                        transferData(marketSqliteDb);
                    }
                    // The file is deleted even if transferData skipped the copy or failed partway.
                    context.deleteDatabase("market.db");
                    marketSqliteDb.close();
                }
            };
        }

        private void transferData(SQLiteDatabase db) {
            LiteOrm liteOrm = Db.MAIN.getHelper().getLiteOrm();
            //当前线程无事务,并且需要取得新创建的sqliteDatabase
            if (Db.MAIN.getHelper().canRunnerSafeBeginTransaction() && liteOrm != null) {
                try {
                    //数据库由程序管理 不应该出现在主线程中 如果是测试版本则抛出异常
                    UiThreadEventChecker.Companion.checkEventIfUiThread();
                    List<DownloadInstallInfoOld> downloadInfoList = getDownloadInfoList(db);
                    // A negative limit keeps the newest rows: the last 20 fail records, the last
                    // 50 download records, and all ignore records (limit 0).
                    List<UpdateFailRecord> updateFailRecordList = queryFromDb(db, UpdateFailRecord.class, -20);
                    List<UpdateDownloadRecord> updateDownloadRecordList = queryFromDb(db, UpdateDownloadRecord.class, -50);
                    List<IgnoreUpdateInfo.IgnoreUpdateRecord> ignoreUpdateRecordList = queryFromDb(db, IgnoreUpdateInfo.IgnoreUpdateRecord.class, 0);

                    // Collects the app ids referenced by downloads, fail records and download
                    // records so that only those apps are copied; the set removes duplicates.
                    // Ignore records add no ids.
                    Set<String> appIdSet = CollectionUtils.newHashSet();
                    for (DownloadInstallInfoOld downloadInstallInfoOld : downloadInfoList) {
                        appIdSet.add(downloadInstallInfoOld.appId);
                    }
                    for (UpdateFailRecord updateFailRecord : updateFailRecordList) {
                        appIdSet.add(updateFailRecord.appId);
                    }
                    for (UpdateDownloadRecord updateDownloadRecord : updateDownloadRecordList) {
                        appIdSet.add(updateDownloadRecord.appId);
                    }
                    // The ids are joined without quotes, so a set holding "12" and "34" gives
                    // "app_id in (12,34)" in the set's own order. If this query throws,
                    // queryFromDb logs it and returns an empty list, and the other saves still
                    // run.
                    List<AppInfo> appInfoList = queryFromDb(db, "select * from app where app_id in (" + TextUtils.join(",", appIdSet) + ");", AppInfo.class);
                    liteOrm.save(appInfoList);
                    liteOrm.save(ignoreUpdateRecordList);
                    liteOrm.save(downloadInfoList);
                    liteOrm.save(updateDownloadRecordList);
                    liteOrm.save(updateFailRecordList);

                    liteOrm.getWritableDatabase().setTransactionSuccessful();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                } finally {
                    Db.MAIN.getHelper().setRunnerSafeEndTransaction();
                }
            }
        }

        // limit 0 reads the whole table, a positive limit reads the first limit rows, and a
        // negative limit reads the last -limit rows. clazz must carry the Table annotation, or
        // getAnnotation returns null and value() throws.
        private <T> List<T> queryFromDb(SQLiteDatabase db, Class<T> clazz, int limit) {
            //数据库由程序管理 不应该出现在主线程中 如果是测试版本则抛出异常
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            String tableName = clazz.getAnnotation(Table.class).value();

            String sql = null;
            if (limit == 0) {
                sql = "select * from " + tableName + ";";
            } else if (limit > 0) {
                sql = "select * from " + tableName + " limit " + limit + ";";
            } else {
                Cursor cursor = null;
                try {
                    // Worked example: with 120 rows and limit -50, the offset is 70, and "limit
                    // 70, 120" returns rows 71 to 120, the last 50. With 30 rows the offset is
                    // clamped to 0 and all 30 are returned.
                    cursor = db.rawQuery("select count(*) from " + tableName + ";", null);
                    // If the cursor is null or has no row, sql stays null and the method returns
                    // an empty list.
                    if (cursor != null && cursor.moveToPosition(0)) {
                        int count = cursor.getInt(0);
                        int offset = Math.max(0, count + limit);
                        sql = "select * from " + tableName + " limit " + offset + ", " + count + ";";
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    // If counting fails, the whole table is read instead.
                    sql = "select * from " + tableName + ";";
                } finally {
                    IOUtils.closeQuietly(cursor);
                }
            }
            if (!TextUtils.isEmpty(sql)) {
                return queryFromDb(db, sql, clazz);
            }
            return new ArrayList<>();
        }

        // Each row becomes a new T made through its no-arg constructor and filled from LiteOrm's
        // table metadata. An exception stops the loop but still returns the rows already built.
        private <T> List<T> queryFromDb(SQLiteDatabase db, String sql, Class<T> clazz) {
            //数据库由程序管理 不应该出现在主线程中 如果是测试版本则抛出异常
            UiThreadEventChecker.Companion.checkEventIfUiThread();
            List<T> resultList = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(sql, null);
                if (cursor != null && cursor.getCount() > 0) {
                    // This places the cursor before the first row, so the first moveToNext lands
                    // on row 0.
                    cursor.moveToPosition(-1);
                    while (cursor.moveToNext()) {
                        T instance = clazz.newInstance();
                        DataUtil.injectDataToObject(cursor, instance, TableManager.getTable(clazz));
                        resultList.add(instance);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                IOUtils.closeQuietly(cursor);
            }
            return resultList;
        }
    };


    /**
     * Reads every row of the old download table from the given database, not from the main one,
     * and builds each record with DownloadInstallInfoOld.query. On an exception it returns the
     * records read so far.
     */
    private List<DownloadInstallInfoOld> getDownloadInfoList(SQLiteDatabase db) {
        //数据库由程序管理 不应该出现在主线程中 如果是测试版本则抛出异常
        UiThreadEventChecker.Companion.checkEventIfUiThread();
        List<DownloadInstallInfoOld> infoList = CollectionUtils.newArrayList();
        Cursor cursor = null;
        try {
            cursor = db.query(DownloadInstallInfoOld.class.getAnnotation(Table.class).value(), null, null, null, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    infoList.add(DownloadInstallInfoOld.query(cursor));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(cursor);
        }
        return infoList;
    }

    public static DbManager getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once across threads.
     */
    private static class Singleton {
        private static final DbManager INSTANCE = new DbManager();
    }

    /**
     * Hands the current action fields and both listeners to the Db.MAIN helper.
     */
    public void init() {
        Db.MAIN.getHelper().setUpdateAction(onDbUpdateAction);
        Db.MAIN.getHelper().setCreateAction(onDbCreateAction);
        Db.MAIN.getHelper().setMarketUpdateListener(mMarketOnUpdateListener);
        Db.MAIN.getHelper().setMarketCreateListener(mMarketOnCreateListener);
    }

    private DbManager() {
    }
}
