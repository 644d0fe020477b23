/*
 * Activity registered under page tag "personal" that shows the personal_activity layout and asks
 * the base class to track the page start.
 */
package com.xiaomi.appuniverse.ui;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.anotations.PageSettings;

@PageSettings(pageTag = "personal", titleRes = R.string.title_personal_info)
public class PersonalActivity extends BaseActivity {
    @Override protected int getContentViewId() {
        return R.layout.personal_activity;
    }

    @Override protected boolean needTrackPageStart() {
        return true;
    }
}
