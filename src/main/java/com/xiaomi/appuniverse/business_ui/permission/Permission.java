/*
 * Holds one permission's display data; equality and hash use only mKey, so entries with the same
 * key collapse in sets and maps, and mGroup defaults to the "none" group.
 */
package com.xiaomi.appuniverse.business_ui.permission;

import android.text.TextUtils;

public class Permission {

    public String mDescription;
    public String mGroup = PermissionGroup.PERMISSION_GROUP_DEFAULT;
    public String mKey;
    public String mLabel;
    public String mRisky;

    public Permission() {
    }

    public boolean equals(Object obj) {
        if (obj instanceof Permission) {
            return TextUtils.equals(mKey, ((Permission) obj).mKey);
        }
        return false;
    }

    public int hashCode() {
        return TextUtils.isEmpty(mKey) ? 0 : mKey.hashCode();
    }
}
