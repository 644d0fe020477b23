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

/**
 * Builds description records for permissions defined by the system, keyed by permission name.
 */
public class PermissionLoader {

    private Context mContext;
    private String[] riskMoney;
    private String[] riskPrivacy;
    private String[] riskSecurity;
    /**
     * Only entries declared by the "android" package are kept. Their label and description ids are
     * framework resources, which this app's context can resolve.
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
     * The lists are checked in the order money, privacy, security, so a name in several lists gets
     * the first match. A name in none gets an empty string.
     */
    private String getRiskForPermission(String str) {
        if (TextUtils.equalsAny(str, this.riskMoney)) {
            return this.mContext.getString(R.string.permission_risky_money);
        }
        if (TextUtils.equalsAny(str, this.riskPrivacy)) {
            return this.mContext.getString(R.string.permission_risky_privacy);
        }
        if (TextUtils.equalsAny(str, this.riskSecurity)) {
            return this.mContext.getString(R.string.permission_risky_security);
        }
        return "";
    }

    private Map<String, PermissionGroup> loadAllGroupsFromSystem() {
        List<PermissionGroupInfo> loadPermissionGroups = PkgUtils.loadPermissionGroups();
        Map<String, PermissionGroup> hashMap = new HashMap();
        for (PermissionGroupInfo permissionGroupInfo : loadPermissionGroups) {
            PermissionGroup permissionGroup = new PermissionGroup();
            permissionGroup.mKey = permissionGroupInfo.name;
            // Skips entries with no label resource or declared by another package.
            if (!(permissionGroupInfo.labelRes == 0 || !validPkg.equals(permissionGroupInfo.packageName))) {
                permissionGroup.priority = permissionGroupInfo.priority;
                permissionGroup.mLabel = mContext.getString(permissionGroupInfo.labelRes);
                if (permissionGroupInfo.descriptionRes != 0) {
                    permissionGroup.mDescription = mContext.getString(permissionGroupInfo.descriptionRes);
                }
                hashMap.put(permissionGroup.mKey, permissionGroup);
            }
        }
        // Fallback group under the default key "none", labelled with R.string.other. It is put
        // last, so it replaces any kept system group with that key.
        PermissionGroup permissionGroup2 = new PermissionGroup();
        permissionGroup2.mLabel = mContext.getString(R.string.other);
        hashMap.put(permissionGroup2.mKey, permissionGroup2);
        return hashMap;
    }

    /**
     * Maps 1-based positions into R.array.permission_key. For example, [1, 3] yields entries 0 and
     * 2.
     */
    private List<String> getPermsByIndexList(List<Integer> list) {
        String[] stringArray = this.mContext.getResources().getStringArray(R.array.permission_key);
        List<String> arrayList = new ArrayList();
        for (Integer number : list) {
            // indices in the list are 1-based
            int index = number.intValue() - 1;
            // Zero, negative and too-large positions are dropped without error.
            if (index >= 0 && index < stringArray.length) {
                arrayList.add(stringArray[index]);
            }
        }
        return arrayList;
    }

    private Map<String, Permission> loadAllPermissionsFromSystem() {
        List<PermissionInfo> permissionsByGroup;
        List<PermissionGroupInfo> loadPermissionGroups = PkgUtils.loadPermissionGroups();
        List<PermissionInfo> arrayList = new ArrayList();
        for (PermissionGroupInfo permissionGroupInfo : loadPermissionGroups) {
            permissionsByGroup = PkgUtils.getPermissionsByGroup(permissionGroupInfo.name);
            arrayList.addAll(permissionsByGroup);
        }
        // Also queried with a null group name, after all named groups.
        permissionsByGroup = PkgUtils.getPermissionsByGroup(null);
        arrayList.addAll(permissionsByGroup);
        Map<String, Permission> hashMap = new HashMap();
        // A permission can appear in more than one query result; a later copy replaces an earlier
        // one in the map by name.
        for (PermissionInfo permissionInfo : arrayList) {
            if (!(permissionInfo.labelRes == 0 || !validPkg.equals(permissionInfo.packageName))) {
                Permission permission = new Permission();
                permission.mKey = permissionInfo.name;
                permission.mLabel = mContext.getString(permissionInfo.labelRes);
                String str = permission.mGroup;
                // Without a group name the permission keeps the default "none", which matches the
                // fallback group's key.
                if (!TextUtils.isEmpty(permissionInfo.group)) {
                    str = permissionInfo.group;
                }
                permission.mGroup = str;
                if (permissionInfo.descriptionRes != 0) {
                    permission.mDescription = mContext.getString(permissionInfo.descriptionRes);
                }
                permission.mRisky = getRiskForPermission(permission.mKey);
                hashMap.put(permission.mKey, permission);
            }
        }
        return hashMap;
    }
}
