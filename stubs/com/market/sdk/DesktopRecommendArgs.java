// Stand-in for the market SDK (com.market.sdk) request of a desktop folder recommendation as the launcher packs it
// into a Bundle: the folder, its name, the apps already in it and the launcher's own tab parameters.
package com.market.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesktopRecommendArgs {
    public static final String KEY_FOLDER_ID = "folderId";
    public static final String KEY_FOLDER_NAME = "folderName";
    public static final String KEY_PACKAGE_NAMES = "packageNameList";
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

    public List<String> getPackageNames() {
        ArrayList<String> packageNames = mArgs.getStringArrayList(KEY_PACKAGE_NAMES);
        return packageNames != null ? packageNames : new ArrayList<String>();
    }

    /** The launcher's parameters, each sent on to the server as it is; an empty map when there are none. */
    public Map<String, String> getLocalTabs() {
        Map<String, String> localTabs = new HashMap<>();
        Bundle tabs = mArgs.getBundle(KEY_LOCAL_TABS);
        if (tabs != null) {
            for (String key : tabs.keySet()) {
                localTabs.put(key, tabs.getString(key));
            }
        }
        return localTabs;
    }
}
