/*
 * Holds a permission group's key, label and description; equality and hashing use only the key, so
 * groups with the same key count as one.
 */
package com.xiaomi.appuniverse.model;

import android.text.TextUtils;

public class PermissionGroup {
    public String mDescription;
    public String mKey;
    public String mLabel;

    public boolean equals(Object o) {
        if (o instanceof PermissionGroup) {
            return TextUtils.equals(this.mKey, ((PermissionGroup) o).mKey);
        }
        return false;
    }

    public int hashCode() {
        if (TextUtils.isEmpty(this.mKey)) {
            return 0;
        }
        return this.mKey.hashCode();
    }
}
