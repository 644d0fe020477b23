package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.xiaomi.appuniverse.util.LandingPageInfo;

/**
 * A page of the app that is an Activity: besides its UI context it hands its referer, landing page
 * record and launch intent to the pages it starts (ActivityUtil.startActivityForResult).
 */
public interface IActivity<T extends Activity> extends UIContext<T> {

    Intent getIntent();

    /**
     * The "startFrom" a page started from here receives.
     */
    String onCreateActivityReferer();

    @NonNull
    LandingPageInfo getLandingPageInfo();

    /**
     * Starts straight through the platform, skipping the routing that startActivityForResult adds.
     */
    void callSuperStartActivityForResult(Intent intent, int requestCode, @Nullable Bundle options);

    /**
     * Whether the hint for a just-installed app may show over this page.
     */
    boolean needShowAppInstallNofication();
}
