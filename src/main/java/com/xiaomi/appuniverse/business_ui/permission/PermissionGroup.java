/*
 * Holds a permission group's key, label, description and priority, with equality on mKey.
 * compareTo returns who.priority minus this.priority, so higher priority sorts first: priorities
 * 300 and 100 give -200, which places 300 earlier.
 */
package com.xiaomi.appuniverse.business_ui.permission;

import android.text.TextUtils;

public class PermissionGroup implements Comparable<PermissionGroup> {

    public static final String PERMISSION_GROUP_DEFAULT = "none";

    public String mDescription = "";
    public String mKey = PERMISSION_GROUP_DEFAULT;
    public String mLabel = "";
    public int priority = -1;

    public boolean equals(Object obj) {
        if (obj instanceof PermissionGroup) {
            return TextUtils.equals(mKey, ((PermissionGroup) obj).mKey);
        }
        return false;
    }

    public int hashCode() {
        return TextUtils.isEmpty(mKey) ? 0 : mKey.hashCode();
    }

    public int compareTo(PermissionGroup who) {
        return equals(who) ? 0 : who.priority - this.priority;
    }
}
