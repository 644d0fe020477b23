/*
 * Tracks, for one IActivity, its own instance id and a landing activity name, instance id and page
 * tag, taken from the launching intent or, when the intent names none, from the activity itself.
 * initInstanceId should run before initLandingPage, because the self case copies instanceId.
 * isLandingActivity then compares both name and id. The static checks accept a class only if it
 * loads and its PageSettings annotation allows landing.
 */
package com.xiaomi.appuniverse.util;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.ui.IActivity;

public class LandingPageInfo {
    private static final String TAG = "LandingPageInfo";
    public IActivity activity;
    public String instanceId;
    public String landingActivity;
    public String landingActivityInstanceId;
    public String landingPage;

    public LandingPageInfo(IActivity activity) {
        this.activity = activity;
    }

    public static String getNameForLandingActivity(IActivity activity) {
        return activity.getClass().getCanonicalName();
    }

    /**
     * An empty name is false without loading anything. A Class.forName failure is logged and
     * leaves cls null, which the Class overload rejects.
     */
    public static boolean isLandingActivityValid(String className) {
        if (!TextUtils.isEmpty(className)) {
            Class cls = null;
            try {
                cls = Class.forName(className);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            return isLandingActivityValid(cls);
        }
        return false;
    }

    /**
     * Restores the id saved under activityInstanceId. If there is none, or it is empty, the hex
     * identity hash of this object is used, for example "1b6d3586".
     */
    public void initInstanceId(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.instanceId = savedInstanceState.getString("activityInstanceId");
        }
        if (TextUtils.isEmpty(this.instanceId)) {
            this.instanceId = Integer.toHexString(System.identityHashCode(this));
        }
    }

    /**
     * Only a non-null landingActivity extra counts. The other two extras are then copied as given,
     * even when they are null.
     */
    public void initLandingPage() {
        Intent intent = this.activity.getIntent();
        String stringExtra = intent.getStringExtra("landingActivity");
        if (stringExtra != null) {
            this.landingActivity = stringExtra;
            this.landingActivityInstanceId = intent.getStringExtra("landingActivityInstanceId");
            this.landingPage = intent.getStringExtra("landingPage");
            return;
        }
        this.landingActivity = getNameForLandingActivity(this.activity);
        this.landingActivityInstanceId = this.instanceId;
        this.landingPage = this.activity.getPageTag();
        Log.d(TAG, "new landing activity: " + this.landingActivity + "[" + this.landingActivityInstanceId + "]");
    }

    public boolean isLandingActivity() {
        // Both name and instance id must match, so another instance of the same class is not the
        // landing one.
        return TextUtils.equals(this.landingActivity, getNameForLandingActivity(this.activity)) && TextUtils.equals(this.landingActivityInstanceId, this.instanceId);
    }

    /**
     * True only when cls is non-null, carries PageSettings at run time, and that annotation's
     * canBeLandingPage is true.
     */
    public static boolean isLandingActivityValid(Class cls) {
        PageSettings pageSettings;
        return (cls == null || (pageSettings = (PageSettings) cls.getAnnotation(PageSettings.class)) == null || !pageSettings.canBeLandingPage()) ? false : true;
    }
}
