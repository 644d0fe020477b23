/*
 * Supplies entries for system settings search that point to the app's preference screen. Every
 * query returns the same three rows, built from localized strings, whatever the URI, projection or
 * selection. Writes are no-ops.
 */
package com.xiaomi.appuniverse.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.MarketPreferenceActivity;
import com.xiaomi.appuniverse.util.SearchContract;

import java.util.ArrayList;
import java.util.List;

public class MarketSettingsSearchProvider extends ContentProvider {
    /**
     * One search result row. Each field is written to the cursor column of the same name.
     */
    class RawData {
        String title;
        String intentAction;
        String intentTargetPackage;
        String intentTargetClass;
        String extras;

        public RawData(String title, String intentAction, String intentTargetPackage, String intentTargetClass, String extras) {
            this.title = title;
            this.intentAction = intentAction;
            this.intentTargetPackage = intentTargetPackage;
            this.intentTargetClass = intentTargetClass;
            this.extras = extras;
        }
    }

    public MarketSettingsSearchProvider() {
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
    @Override
    public String getType(Uri uri) {
        return null;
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
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Columns come from SearchContract.SEARCH_RESULT_COLUMNS. Values are added by column name,
        // and MatrixCursor ignores names missing from that array, so these names must match it.
        final MatrixCursor c = new MatrixCursor(SearchContract.SEARCH_RESULT_COLUMNS);

        List<RawData> rawDatas = prepareData();
        for (RawData data : rawDatas) {
            c.newRow()
                    .add("title", data.title)
                    .add("intentAction", data.intentAction)
                    .add("intentTargetPackage", data.intentTargetPackage)
                    .add("intentTargetClass", data.intentTargetClass)
                    .add("extras", data.extras);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns an empty list, and so an empty cursor, when there is no application context. The
     * rows always appear in this order. All of them target MarketPreferenceActivity in this
     * package, and only the cache entry carries extras, in "key:value" form.
     */
    private List<RawData> prepareData() {
        List<RawData> datas = new ArrayList<RawData>();
        Context context = AppGlobals.getContext();
        if (context != null) {
            String packageName = context.getPackageName();
            String className = MarketPreferenceActivity.class.getName();
            datas.add(new RawData(context.getString(R.string.settings_search_update_notify), SearchContract.INTENT_FILTER_ACTION_PREFERENCE, packageName, className, ""));
            datas.add(new RawData(context.getString(R.string.settings_search_auto_update), SearchContract.INTENT_FILTER_ACTION_PREFERENCE, packageName, className, ""));
            datas.add(new RawData(context.getString(R.string.settings_search_market_clear_cache), SearchContract.INTENT_FILTER_ACTION_PREFERENCE, packageName, className, SearchContract.EXTRAS_KEY_FROM_SETTINGS + ":" + SearchContract.EXTRAS_VALUE_CLEAR_CHCHE));
        }
        return datas;
    }
}
