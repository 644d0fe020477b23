package com.xiaomi.appuniverse.util;

import android.content.Intent;

/**
 * What the app hands to the system settings search: the columns of each result row and the
 * intent a result opens.
 */
public class SearchContract {
    /**
     * Columns of a result row: its title and the intent (action, package, class) it opens, plus
     * extras written as "key:value".
     */
    public static final String[] SEARCH_RESULT_COLUMNS = {
            "title", "intentAction", "intentTargetPackage", "intentTargetClass", "extras"
    };

    /**
     * The standard action for an app's own settings screen.
     */
    public static final String INTENT_FILTER_ACTION_PREFERENCE = Intent.ACTION_APPLICATION_PREFERENCES;

    /**
     * Extra telling the settings screen it was opened from the system settings search; its value
     * names the preference the result points at.
     */
    public static final String EXTRAS_KEY_FROM_SETTINGS = "from_settings";
    public static final String EXTRAS_VALUE_CLEAR_CHCHE = "pref_key_clear_cache";
}
