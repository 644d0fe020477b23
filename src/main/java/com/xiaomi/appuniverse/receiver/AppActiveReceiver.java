/*
 * Converts first-launch broadcasts for installed packages into AppActiveStatRecord objects and
 * starts AppActiveStatService with each one. onReceive moves the work onto
 * ThreadUtils.runInAsyncTask, where onReceiveSync routes by action to one of two parsers. The
 * MIUI_PACKAGE_FIRST_LAUNCH parser stores the broadcast's SystemClock.elapsedRealtime() in the
 * static pkgLaunchTime map, keyed by package name. The Android parser consults that map and drops
 * its own broadcast when the other one arrived for the same package less than TIME_INTERVAL
 * earlier.
 */
package com.xiaomi.appuniverse.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.compat.PackageManagerCompat;
import com.xiaomi.appuniverse.common.compat.UserHandleCompat;
import com.xiaomi.appuniverse.model.AppActiveStatRecord;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Monitor action after package be installed
 */
public class AppActiveReceiver extends BroadcastReceiver {
    private static final String TAG = "AppActiveReceiver";

    /**
     * Records built from this action get activeType 1 and take package, userId, installer,
     * miuiActiveId and miuiActiveTime from the intent extras.
     */
    private static final String MIUI_PACKAGE_FIRST_LAUNCH = "miui.intent.action.PACKAGE_FIRST_LAUNCH";

    // android broadcasts arriving this soon after a miui one for the same package are ignored
    private static final int TIME_INTERVAL = 60 * 1000;

    // record pkg onreceive time
    private static ConcurrentHashMap<String, Long> pkgLaunchTime = new ConcurrentHashMap<String, Long>();

    private void onReceiveSync(Intent intent) {
        String action = intent.getAction();
        if (TextUtils.equals(action, Intent.ACTION_PACKAGE_FIRST_LAUNCH)) {
            parseAndroidActiveData(intent);
        } else if (TextUtils.equals(action, MIUI_PACKAGE_FIRST_LAUNCH)) {
            parseMiuiActiveData(intent);
        }
    }

    private void parseAndroidActiveData(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        String pkgName = uri.getSchemeSpecificPart();
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }

        Long lastTime = pkgLaunchTime.get(pkgName);
        // Example: a stored time of 10,000 ms and an Android broadcast at 40,000 ms give 30,000 <
        // 60,000, so the entry is removed and nothing is sent; at 80,000 ms the gap is 70,000 and
        // a record is sent. If the Android broadcast comes first, no entry exists yet and both
        // broadcasts are reported.
        if (lastTime != null && SystemClock.elapsedRealtime() - lastTime < TIME_INTERVAL) {
            pkgLaunchTime.remove(pkgName);
            return;
        }

        // handle the broadcast from android
        AppActiveStatRecord activeData = new AppActiveStatRecord(pkgName);
        activeData.activeTime = System.currentTimeMillis();
        activeData.activeType = 2;
        // Here the installer comes from the package manager and the user is the current one,
        // whereas the other parser takes both from the intent.
        activeData.installer = PackageManagerCompat.getInstallerPkgName(pkgName);
        activeData.userId = UserHandleCompat.myUserId();

        Log.i(TAG, "use android action receive app active broadcast for: " + activeData.toString());
        sendService(activeData);
    }

    private void parseMiuiActiveData(Intent intent) {
        String pkgName = intent.getStringExtra("package");
        int activeDataUserId = intent.getIntExtra("userId", -1);
        int currUserId = UserHandleCompat.myUserId();
        // A missing userId extra (-1) is not treated as another user, and the record then carries
        // -1 as its user id.
        Boolean diffUser = activeDataUserId != -1 && activeDataUserId != currUserId;
        if (TextUtils.isEmpty(pkgName) || diffUser) {
            return;
        }
        // Stored before the record is sent, so a later Android broadcast for this package can be
        // matched against it.
        pkgLaunchTime.put(pkgName, SystemClock.elapsedRealtime());

        AppActiveStatRecord activeData = new AppActiveStatRecord(pkgName);
        activeData.activeType = 1;
        activeData.activeTime = System.currentTimeMillis();
        activeData.installer = intent.getStringExtra("installer");
        activeData.userId = activeDataUserId;

        activeData.miuiActiveId = intent.getStringExtra("miuiActiveId");
        activeData.miuiActiveTime = intent.getLongExtra("miuiActiveTime", -1);
        Log.i(TAG, "use miui action receive app active broadcast for: " + activeData.toString());
        sendService(activeData);
    }

    private void sendService(AppActiveStatRecord activeData) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(AppGlobals.getContext(), AppActiveStatService.class));
        intent.putExtra("activeData", activeData);
        AppGlobals.startService(intent);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        ThreadUtils.runInAsyncTask(() -> onReceiveSync(intent));
    }
}
