package com.xiaomi.appuniverse.data;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.model.NotificationConfigItem;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.List;
import java.util.Random;

public class UpdateNotificationStubExpander {
    private static final String TAG = "UpdateNotificationStubExpander";

    /**
     * Stubs are written as %name%, and a literal percent sign is written as %%. toString checks
     * the pairing and unescapes.
     */
    public static class Templete {
        private String mOriginalTemplete;
        private String mWorkingTemplete;

        public Templete(String str) {
            this.mOriginalTemplete = str;
            this.mWorkingTemplete = str;
        }

        /**
         * The closing % is part of the match, so %appCount% never matches inside %appCountMinus1%.
         */
        public Templete replace(String str, String str2) {
            this.mWorkingTemplete = this.mWorkingTemplete.replace("%" + str + "%", str2);
            return this;
        }

        /**
         * Only the first occurrence is replaced, so repeated calls fill successive %appName% stubs
         * in list order.
         */
        public Templete replaceFirst(String str, String str2) {
            this.mWorkingTemplete = this.mWorkingTemplete.replaceFirst("%" + str + "%", str2);
            return this;
        }

        /**
         * Expands range stubs such as %[10,20]% into a random integer from start inclusive to end
         * exclusive, here 10 to 19.
         */
        public Templete replaceRandom(String str, String str2) {
            String str3 = "";
            String substring;
            String[] split;
            try {
                while (!TextUtils.isEmpty(this.mWorkingTemplete) && this.mWorkingTemplete.contains(str) && this.mWorkingTemplete.contains(str2)) {
                    int indexOf = this.mWorkingTemplete.indexOf(str);
                    int indexOf2 = this.mWorkingTemplete.indexOf(str2) + str2.length();
                    // Stops when the first closing marker comes before the first opening marker.
                    if (indexOf >= indexOf2) {
                        return this;
                    }
                    substring = this.mWorkingTemplete.substring(indexOf, indexOf2);
                    // The body is split on commas. A non-numeric or missing bound throws, is
                    // logged below, and leaves the remaining stubs untouched.
                    split = substring.replace(str, str3).replace(str2, str3).split(",");
                    int parseInt = Integer.parseInt(split[0]);
                    indexOf2 = Integer.parseInt(split[1]);
                    if (indexOf2 < parseInt) {
                        return this;
                    }
                    indexOf = parseInt + new Random().nextInt(indexOf2 - parseInt);
                    // Every identical copy of this range text receives the same number.
                    this.mWorkingTemplete = this.mWorkingTemplete.replace(substring, String.valueOf(indexOf));
                }
            } catch (Exception e) {
                Log.e(UpdateNotificationStubExpander.TAG, e.getMessage(), e);
            }
            return this;
        }

        public String toString() throws IllegalArgumentException {
            // Once every %% is removed, any % left over is an unmatched marker or an unfilled
            // stub.
            if (this.mWorkingTemplete.replace(UpdateNotificationStubExpander.encode("%"), "").contains("%")) {
                ExceptionUtils.throwExceptionIfDebug(new IllegalArgumentException("escape character is not paired: " + this.mOriginalTemplete));
            }
            // An empty name matches "%%", so this turns escaped pairs back into single %. It must
            // run after the check above.
            replace("", "%");
            return this.mWorkingTemplete;
        }
    }

    private static String encode(String str) {
        return str.replace("%", "%%");
    }

    /**
     * Returns "" for a null or empty list. A single app selects the single-app variant of the
     * field.
     */
    public static String getText(NotificationConfigItem notificationConfigItem, int i, List<LocalAppInfo> list) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        boolean z = false;
        if (list.size() == 1) {
            z = true;
        }
        String field = notificationConfigItem.getField(i, z);
        try {
            if (field == null) {
                throw new NullPointerException("No templete found");
            }
            return replaceStub(new Templete(field), list).toString();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
            NotificationConfigItem defaultItem = NotificationConfigItem.getDefault(notificationConfigItem.getType());
            // If the default config itself fails, return "" and stop recursing. Otherwise retry
            // once with the default for the same type.
            if (defaultItem == notificationConfigItem) {
                ExceptionUtils.throwExceptionIfDebug("StubExpander_defaultConfigExpandFail", e);
                return "";
            }
            ExceptionUtils.throwExceptionIfDebug("StubExpander_serverConfigExpandFail", e);
            return getText(defaultItem, i, list);
        }
    }

    private static Templete replaceStub(Templete templete, List<LocalAppInfo> list) {
        // Range stubs are expanded before any app text is inserted, so app names cannot create new
        // range markers.
        templete.replaceRandom("%[", "]%");
        templete.replace("appCount", String.valueOf(list.size()));
        templete.replace("appCountMinus1", String.valueOf(list.size() - 1));
        // Yields 70 to 94.
        templete.replace("randNumber", String.valueOf(new Random().nextInt(25) + 70));
        List newArrayList = CollectionUtils.newArrayList();
        List newArrayList2 = CollectionUtils.newArrayList();
        List newArrayList3 = CollectionUtils.newArrayList();
        for (int i = 0; i < list.size(); i++) {
            // Names are escaped so a % inside a display name survives the pairing check.
            String encode = encode(((LocalAppInfo) list.get(i)).getDisplayName());
            newArrayList.add(encode);
            if (i < 3) {
                newArrayList2.add(encode);
            }
            // %appName% stubs beyond the list size stay in place and fail the check in toString.
            templete.replaceFirst("appName", encode);
            AppInfo byPackageName = AppInfo.getByPackageName(((LocalAppInfo) list.get(i)).packageName);
            if (byPackageName != null) {
                if (!TextUtils.isEmpty(byPackageName.getUpdateLog())) {
                    newArrayList3.add(byPackageName.getUpdateLog());
                }
            }
        }
        String string = AppGlobals.getContext().getString(R.string.name_list_separator);
        String join = TextUtils.join(string, newArrayList);
        String join2 = TextUtils.join(string, newArrayList3);
        templete.replace("appNameList", join);
        templete.replace("appChangeLog", join2);
        // Lists at most three names, adding the suffix string only when there are more than three
        // apps.
        templete.replace("appNameListLte3", list.size() > 3 ? TextUtils.join(string, newArrayList2) + AppGlobals.getContext().getString(R.string.name_list_surfix) : TextUtils.join(string, newArrayList2));
        long j = 0;
        long j2 = j;
        for (LocalAppInfo localAppInfo : list) {
            AppInfo byPackageName2 = AppInfo.getByPackageName(localAppInfo.packageName);
            if (byPackageName2 != null) {
                j += byPackageName2.getApkSize();
                // A diffSize of 0 means no diff, so the full APK size counts. For example, APKs of
                // 50 and 20 with diffs of 10 and 0 give 70 total and 30 to download.
                long apkSize = byPackageName2.diffSize == 0 ? byPackageName2.getApkSize() : (long) byPackageName2.diffSize;
                j2 += apkSize;
            }
        }
        // If no app has an AppInfo, the size stubs stay unreplaced, which also avoids dividing by
        // zero.
        if (j != 0) {
            templete.replace("originalSize", TextUtils.getByteString(j, 0));
            templete.replace("diffSize", TextUtils.getByteString(j2, 0));
            // Uses integer division. With 30 of 70 this gives diffSizePct 42, and diffSavePct
            // gives 57 for the remaining 40.
            templete.replace("diffSizePct", String.valueOf((100 * j2) / j));
            long j3 = j - j2;
            templete.replace("diffSave", TextUtils.getByteString(j3, 0));
            templete.replace("diffSavePct", String.valueOf((100 * j3) / j));
        }
        return templete;
    }
}
