/*
 * Web activity for the "essentialOuter" page that loads the "url" intent extra, falling back to a
 * fixed redirect url, and reports RESULT_OK on every finish with a close animation.
 */
package com.xiaomi.appuniverse.ui;

import android.text.TextUtils;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.util.ExtraParser;

@PageSettings(pageTag = "essentialOuter", needSearchView = false)
public class XSpaceRecommendActivity extends CommonWebActivity {

    @Override
    public void finish() {
        // Set before super.finish, so the caller receives OK even when the user backs out.
        setResult(RESULT_OK);
        super.finish();
        overridePendingTransition(R.anim.activity_close_enter,
                R.anim.activity_close_exit);
    }

    @Override
    protected String getUrl() {
        String url = ExtraParser.getStringFromIntent(getIntent(), "url");
        if (TextUtils.isEmpty(url)) {
            // Used when the extra is missing or empty.
            url = "https://appstore.example/apm/redirect?urlKey=essential_cdn";
        }
        return url;
    }

    @Override
    public BackConfig onCreateDefaultBackConfig() {
        return null;
    }
}
