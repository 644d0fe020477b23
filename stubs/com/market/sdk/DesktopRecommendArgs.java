// Stand-in for the market SDK's desktop recommendation request (com.market.sdk): what a launcher asks the market
// service for, packed in a Bundle: the folder, the apps already in it and the launcher's local tab parameters.
package com.market.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesktopRecommendArgs {
    public static final String KEY_FOLDER_ID = "folderId";
    public static final String KEY_FOLDER_NAME = "folderName";
    public static final String KEY_PACKAGE_NAMES = "packageNames";
    /** A Bundle of string values, sent on to the server as request parameters. */
    public static final String KEY_LOCAL_TABS = "localTabs";

    private final Bundle mArgs;

    public DesktopRecommendArgs(Bundle args) {
        mArgs = args != null ? args : new Bundle();
    }

    public long getFolderId() {
        return mArgs.getLong(KEY_FOLDER_ID, -1);
    }

    public String getFolderName() {
        return mArgs.getString(KEY_FOLDER_NAME);
    }

    /** The packages already in the folder; empty when none are given. */
    public List<String> getPackageNames() {
        ArrayList<String> names = mArgs.getStringArrayList(KEY_PACKAGE_NAMES);
        return names != null ? names : new ArrayList<>();
    }

    /** Null when the launcher sent none. */
    public Map<String, String> getLocalTabs() {
        Bundle tabs = mArgs.getBundle(KEY_LOCAL_TABS);
        if (tabs == null) {
            return null;
        }
        Map<String, String> localTabs = new HashMap<>();
        for (String key : tabs.keySet()) {
            localTabs.put(key, tabs.getString(key));
        }
        return localTabs;
    }
}
