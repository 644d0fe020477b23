/*
 * Provider with three live entry points. call() hands a named action to the IMarketCall that
 * MarketCallFactory creates for it, along with the caller's package. dump() writes diagnostic
 * state from many managers, either all of it or a single subsystem chosen by the first argument.
 * query() serves rows from the AppInfo table of the main database for one matched URI. Insert,
 * update, delete and getType have no working behaviour.
 */
package com.xiaomi.appuniverse.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.appuniverse.business_core.downloadinstall.MarketDownloadManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.InstallManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateManager;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateScheduler;
import com.xiaomi.appuniverse.business_core.update.auto.UpdateLevelManager;
import com.xiaomi.appuniverse.common.compat.SafeJobScheduler;
import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.data.DownloadInstallManager;
import com.xiaomi.appuniverse.data.DownloadLimitSpeedManager;
import com.xiaomi.appuniverse.data.KeepAliveService;
import com.xiaomi.appuniverse.data.WebResourceManager;
import com.xiaomi.appuniverse.data.marketcall.IMarketCall;
import com.xiaomi.appuniverse.data.marketcall.MarketCallFactory;
import com.xiaomi.appuniverse.data.networkstats.DataUsageOutputer;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.UpdateAppList;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.LogPersistManager;
import com.xiaomi.appuniverse.util.MmkvManager;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.downloader.SuperDownload;

import com.litesuits.orm.db.annotation.Table;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class MarketProvider extends ContentProvider {
    private static final String TAG = "Provider";

    private static final int URI_APP_INFO = 0;

    /**
     * URIs that match no registered pattern yield UriMatcher.NO_MATCH, which query sends to its
     * default branch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // Only the "app" path under this authority is recognised.
        URI_MATCHER.addURI("com.xiaomi.appuniverse.dbcache", "app", URI_APP_INFO);
    }

    /**
     * Returns null when the caller's package is unknown or the factory has no handler for the
     * scheme. Otherwise the handler gets the caller's package, so it can decide per caller.
     */
    private Bundle doActionCall(String scheme, String extra, Bundle args) {
        String pkgName = getCallingPackage();
        if (TextUtils.isEmpty(pkgName)) {
            return null;
        }

        IMarketCall call = MarketCallFactory.getInstance().create(scheme);
        return call != null ? call.call(pkgName, extra, args) : null;
    }

    public static void dumpDetailLog(PrintWriter writer) {
        DataUsageOutputer.dump(writer);
        LogPersistManager.dump(writer);
    }

    /**
     * Writes the identifiers first, then the cloud config section hashes, then download, install,
     * update, scheduler, storage and speed-limit state, in this fixed order.
     */
    public static void dumpStatus(PrintWriter writer) {
        printIds(writer);

        WebResourceManager.getManager().dump(writer);

        // Cloud Config
        CloudConfig.dump(writer);

        TaskManager.get().dump(writer);
        DownloadUtils.Dumper.dump(writer, null);
        SuperDownload.INSTANCE.dump(writer);
        MarketDownloadManager.getManager().dump(writer);
        DownloadInstallManager.getManager().dump(writer);
        InstallManager.getManager().dump(writer);
        UpdateAppList.getInstance().dump(writer);
        AutoUpdateManager.getManager().dump(writer);
        UpdateLevelManager.dump(writer);
        AutoUpdateScheduler.dump(writer);
        SafeJobScheduler.dump(writer, null);
        MmkvManager.INSTANCE.dump(writer);
        DownloadLimitSpeedManager.dump(writer);
    }

    /**
     * Any exception while reading the identifiers is caught and its stack trace printed, so the
     * rest of the dump still runs.
     */
    private static void printIds(PrintWriter writer) {
        writer.println();

        try {
            String instanceId = Client.getInstanceId();
            String allVersionDeviceId = Client.getClientAllVersionDeviceId();
            String oaidRsaEncode = Client.getOaidRsaEncode();
            writer.println("Market instanceId = " + instanceId + ", all_version_device_id = "
                    + allVersionDeviceId + ", OaidRsaEncode = " + oaidRsaEncode + ".");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // The method name is used as the action scheme and arg as its extra.
        return doActionCall(method, arg, extras);
    }

    @Override
    public void dump(FileDescriptor fileDescriptor, PrintWriter writer, String[] args) {
        writer.println("first run: " + TextUtils.getTimeString(Client.getInstallTime()));
        writer.println();

        // With no arguments the full status and detail logs are written. Otherwise args[0] selects
        // a subsystem and the remaining arguments go to it. For example, {"download", "x"} calls
        // DownloadUtils.Dumper.dump(writer, {"x"}). An unknown action writes only the header.
        if (args == null || args.length == 0) {
            dumpStatus(writer);
            dumpDetailLog(writer);
        } else {
            String action = args[0];

            // args has at least one element here, so remaining has length args.length - 1, which
            // is zero or more.
            String[] remaining = new String[args.length - 1];
            System.arraycopy(args, 1, remaining, 0, remaining.length);
            if ("jobscheduler".equals(action)) {
                SafeJobScheduler.dump(writer, remaining);
            } else if ("download".equals(action)) {
                DownloadUtils.Dumper.dump(writer, remaining);
            }
        }
        // Runs after every branch once the dump output has been written.
        KeepAliveService.release("waitBugReportDump");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            SQLiteDatabase db = Db.MAIN.getReadableDatabase();
            if (db == null) {
                return null;
            }

            switch (URI_MATCHER.match(uri)) {
                case URI_APP_INFO:
                    // The table name is taken from AppInfo's @Table annotation, so the query
                    // follows the name the ORM maps AppInfo to. sortOrder is not passed on, so
                    // rows come back unordered.
                    Table an = AppInfo.class.getAnnotation(Table.class);
                    return db.query(an.value(), projection, selection, selectionArgs,
                            null, null, null);

                default:
                    // Not caught below, because only SQLiteException is handled, so the caller
                    // receives this exception.
                    throw new IllegalArgumentException("Unknown URL " + uri);
            }
        } catch (SQLiteException e) {
            // Database errors are logged and the method returns null.
            Log.e(TAG, "MarketProvider.query failed - " + e.toString());
        }

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always reports -1 without touching any data.
        return -1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        // Always reports -1 without touching any data.
        return -1;
    }
}
