/*
 * Builds a map from permission name to Permission for permissions declared by the "android"
 * package. getAllPermissions creates a loader that reads three arrays of risky permission names
 * from resources. It then collects PermissionInfo entries for every group from PkgUtils, plus the
 * result of a null-group query. Only entries with a label resource from that package are kept.
 * Each kept entry gets a resolved label, a group (or the "none" default), an optional description
 * and a risk text.
 */
package com.xiaomi.appuniverse.business_ui.permission;

import android.content.Context;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionLoader {

    private Context mContext;
    private String[] riskMoney;
    private String[] riskPrivacy;
    private String[] riskSecurity;
    /**
     * Permissions and groups declared by any other package name are dropped by the filters below.
     */
    private String validPkg = "android";

    private PermissionLoader(Context context) {
        this.mContext = context;
        this.riskMoney = context.getResources().getStringArray(R.array.permission_risk_money);
        this.riskPrivacy = context.getResources().getStringArray(R.array.permission_risk_privacy);
        this.riskSecurity = context.getResources().getStringArray(R.array.permission_risk_security);
    }

    public static Map<String, Permission> getAllPermissions(Context context) {
        return new PermissionLoader(context).loadAllPermissionsFromSystem();
    }

    /**
     * The arrays are checked in the order money, privacy, security, and the first match wins, so a
     * name listed in several arrays gets the money text; a name in none of them gets an empty
     * string.
     */
    private String getRiskForPermission(String permissionName) {
        if (TextUtils.equalsAny(permissionName, this.riskMoney)) {
            return this.mContext.getString(R.string.permission_risky_money);
        }
        if (TextUtils.equalsAny(permissionName, this.riskPrivacy)) {
            return this.mContext.getString(R.string.permission_risky_privacy);
        }
        if (TextUtils.equalsAny(permissionName, this.riskSecurity)) {
            return this.mContext.getString(R.string.permission_risky_security);
        }
        return "";
    }

    /**
     * Builds a map of group name to PermissionGroup, keeping only groups from "android" that have
     * a label resource, and copies their system priority over the default -1.
     */
    private Map<String, PermissionGroup> loadAllGroupsFromSystem() {
        List<PermissionGroupInfo> permissionGroupInfos = PkgUtils.loadPermissionGroups();
        Map<String, PermissionGroup> groups = new HashMap();
        for (PermissionGroupInfo permissionGroupInfo : permissionGroupInfos) {
            PermissionGroup permissionGroup = new PermissionGroup();
            permissionGroup.mKey = permissionGroupInfo.name;
            if (!(permissionGroupInfo.labelRes == 0 || !validPkg.equals(permissionGroupInfo.packageName))) {
                permissionGroup.priority = permissionGroupInfo.priority;
                permissionGroup.mLabel = mContext.getString(permissionGroupInfo.labelRes);
                if (permissionGroupInfo.descriptionRes != 0) {
                    permissionGroup.mDescription = mContext.getString(permissionGroupInfo.descriptionRes);
                }
                groups.put(permissionGroup.mKey, permissionGroup);
            }
        }
        // The fallback group has key "none" and the label R.string.other. It is put last, so it
        // replaces any system group that also has the key "none".
        PermissionGroup fallbackGroup = new PermissionGroup();
        fallbackGroup.mLabel = mContext.getString(R.string.other);
        groups.put(fallbackGroup.mKey, fallbackGroup);
        return groups;
    }

    /**
     * Maps 1-based positions to entries of the permission_key array. For example, [1, 3] with a
     * two-entry array yields only the first key, because 3 becomes index 2, which is out of range.
     * Zero and negative numbers are skipped.
     */
    private List<String> getPermsByIndexList(List<Integer> list) {
        String[] permissionKeys = this.mContext.getResources().getStringArray(R.array.permission_key);
        List<String> permissions = new ArrayList();
        for (Integer number : list) {
            // indices in the list are 1-based
            int index = number.intValue() - 1;
            if (index >= 0 && index < permissionKeys.length) {
                permissions.add(permissionKeys[index]);
            }
        }
        return permissions;
    }

    private Map<String, Permission> loadAllPermissionsFromSystem() {
        List<PermissionInfo> permissionsByGroup;
        List<PermissionGroupInfo> permissionGroupInfos = PkgUtils.loadPermissionGroups();
        List<PermissionInfo> permissionInfos = new ArrayList();
        for (PermissionGroupInfo permissionGroupInfo : permissionGroupInfos) {
            permissionsByGroup = PkgUtils.getPermissionsByGroup(permissionGroupInfo.name);
            permissionInfos.addAll(permissionsByGroup);
        }
        // The null-group results are appended after the per-group results. Any name that appears
        // twice collapses into one map entry below.
        permissionsByGroup = PkgUtils.getPermissionsByGroup(null);
        permissionInfos.addAll(permissionsByGroup);
        Map<String, Permission> permissions = new HashMap();
        for (PermissionInfo permissionInfo : permissionInfos) {
            // An entry is kept only when labelRes is nonzero and packageName is "android"; all
            // others are skipped.
            if (!(permissionInfo.labelRes == 0 || !validPkg.equals(permissionInfo.packageName))) {
                Permission permission = new Permission();
                permission.mKey = permissionInfo.name;
                permission.mLabel = mContext.getString(permissionInfo.labelRes);
                // Starts from the "none" default and switches to the PermissionInfo group only
                // when it is non-empty.
                String group = permission.mGroup;
                if (!TextUtils.isEmpty(permissionInfo.group)) {
                    group = permissionInfo.group;
                }
                permission.mGroup = group;
                if (permissionInfo.descriptionRes != 0) {
                    permission.mDescription = mContext.getString(permissionInfo.descriptionRes);
                }
                permission.mRisky = getRiskForPermission(permission.mKey);
                // The map is keyed by permission name, so a later entry with the same name
                // overwrites the earlier one.
                permissions.put(permission.mKey, permission);
            }
        }
        return permissions;
    }
}
