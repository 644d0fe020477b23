/*
 * Holds the string names of broadcast actions and intent extras shared between senders and
 * receivers; the class has only constants.
 */
package com.xiaomi.appuniverse.data;

import miui.os.Build;

public class ExtraIntent {
    // broadcast
    public static final String V2_ACTION_APPLICATION_MESSAGE_UPDATE = "android.intent.action.APPLICATION_MESSAGE_UPDATE";
    /**
     * The V2 and V4 action constants share one value, so a filter built from either matches the
     * same broadcast; only the extra names differ between the two schemes.
     */
    public static final String V4_ACTION_APPLICATION_MESSAGE_UPDATE = "android.intent.action.APPLICATION_MESSAGE_UPDATE";
    public static final String ACTION_QUERY_PACKAGE_RESTART = "android.intent.action.QUERY_PACKAGE_RESTART";
    /**
     * Chosen once at class initialisation from the build flag: international builds use the name
     * with the _GLOBAL suffix.
     */
    public static final String ACTION_APP_UPDATE_CHECKED = Build.IS_INTERNATIONAL_BUILD ? "com.xiaomi.appuniverse.action.APP_UPDATE_CHECKED_GLOBAL"
            : "com.xiaomi.appuniverse.action.APP_UPDATE_CHECKED";

    public static final String V2_EXTRA_UPDATE_APPLICATION_COMPONENT_NAME = "android.intent.extra.update_application_flatten_name";
    public static final String V4_EXTRA_UPDATE_APPLICATION_COMPONENT_NAME = "android.intent.extra.update_application_component_name";
    public static final String V2_EXTRA_UPDATE_APPLICATION_MESSAGE_TEXT = "android.intent.extra.update_application_message";
    public static final String V4_EXTRA_UPDATE_APPLICATION_MESSAGE_TEXT = "android.intent.extra.update_application_message_text";
    public static final String EXTRA_NEED_UPDATE_APP_COUNT = "extra_need_update_app_count";
    public static final String EXTRA_PACKAGES = "android.intent.extra.PACKAGES";
    public static final String INTENT_EXTRA_APPLICATION_PACKAGENAME = "intent_extra_application_packagename";
}
