/*
 * Builds notification text for a list of apps with updates by filling a configured template's
 * %name% stubs. getText picks the singular or plural template, and replaceStub fills random
 * ranges, counts, names, change logs and download sizes. Templete.toString then checks that no
 * stub is left and turns each %% back into a literal %. If anything throws, the text is rebuilt
 * from the type's default config item.
 */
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
import java.util.regex.Matcher;

public class UpdateNotificationStubExpander {
    private static final String TAG = "UpdateNotificationStubExpander";

    public static class Templete {
        /**
         * Kept unchanged and used only in the unpaired-percent error message.
         */
        private String mOriginalTemplete;
        private String mWorkingTemplete;

        public Templete(String template) {
            this.mOriginalTemplete = template;
            this.mWorkingTemplete = template;
        }

        public Templete replace(String name, String value) {
            this.mWorkingTemplete = this.mWorkingTemplete.replace("%" + name + "%", value);
            return this;
        }

        public Templete replaceFirst(String name, String value) {
            // Used for appName, so each call fills only the next stub; quoteReplacement keeps any
            // $ or backslash in the value literal instead of reading it as a group reference.
            this.mWorkingTemplete = this.mWorkingTemplete.replaceFirst("%" + name + "%", Matcher.quoteReplacement(value));
            return this;
        }

        public Templete replaceRandom(String startMarker, String endMarker) {
            String empty = "";
            String rangeText;
            String[] bounds;
            try {
                while (!TextUtils.isEmpty(this.mWorkingTemplete) && this.mWorkingTemplete.contains(startMarker) && this.mWorkingTemplete.contains(endMarker)) {
                    int start = this.mWorkingTemplete.indexOf(startMarker);
                    // Takes the first start marker and the first end marker; if the end marker
                    // comes before the start marker, the method stops and leaves the rest.
                    int end = this.mWorkingTemplete.indexOf(endMarker) + endMarker.length();
                    if (start >= end) {
                        return this;
                    }
                    rangeText = this.mWorkingTemplete.substring(start, end);
                    bounds = rangeText.replace(startMarker, empty).replace(endMarker, empty).split(",");
                    int lower = Integer.parseInt(bounds[0]);
                    end = Integer.parseInt(bounds[1]);
                    if (end < lower) {
                        return this;
                    }
                    // Picks from lower inclusive to upper exclusive, e.g. %[10,20]% becomes a
                    // number from 10 to 19; every identical range text is replaced by the same
                    // number.
                    start = lower + new Random().nextInt(end - lower);
                    this.mWorkingTemplete = this.mWorkingTemplete.replace(rangeText, String.valueOf(start));
                }
            } catch (Exception e) {
                // A malformed range, such as one with a non-numeric bound, is logged and left in
                // place, and later ranges are not expanded by this call.
                Log.e(UpdateNotificationStubExpander.TAG, e.getMessage(), e);
            }
            return this;
        }

        public String toString() throws IllegalArgumentException {
            // Names are encoded as %% before insertion, so after every %% is dropped, any
            // remaining % means an unreplaced stub or a stray percent sign.
            if (this.mWorkingTemplete.replace(UpdateNotificationStubExpander.encode("%"), "").contains("%")) {
                ExceptionUtils.throwExceptionIfDebug(new IllegalArgumentException("escape character is not paired: " + this.mOriginalTemplete));
            }
            // Replacing an empty name matches %%, so this turns each escaped pair into one %, e.g.
            // 50%% becomes 50%.
            replace("", "%");
            return this.mWorkingTemplete;
        }
    }

    private static String encode(String text) {
        return text.replace("%", "%%");
    }

    public static String getText(NotificationConfigItem notificationConfigItem, int fieldId, List<LocalAppInfo> list) {
        if (CollectionUtils.isEmpty(list)) {
            return "";
        }
        boolean singular = false;
        // A single app selects the singular form of the field.
        if (list.size() == 1) {
            singular = true;
        }
        String field = notificationConfigItem.getField(fieldId, singular);
        try {
            if (field == null) {
                throw new NullPointerException("No templete found");
            }
            return replaceStub(new Templete(field), list).toString();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
            NotificationConfigItem defaultItem = NotificationConfigItem.getDefault(notificationConfigItem.getType());
            // Stops the fallback recursion: once the item being expanded is the default itself, a
            // failure ends with an empty string.
            if (defaultItem == notificationConfigItem) {
                ExceptionUtils.throwExceptionIfDebug("StubExpander_defaultConfigExpandFail", e);
                return "";
            }
            ExceptionUtils.throwExceptionIfDebug("StubExpander_serverConfigExpandFail", e);
            return getText(defaultItem, fieldId, list);
        }
    }

    private static Templete replaceStub(Templete templete, List<LocalAppInfo> list) {
        templete.replaceRandom("%[", "]%");
        templete.replace("appCount", String.valueOf(list.size()));
        // %appCount% does not match inside %appCountMinus1%, so the order of these two
        // replacements does not matter.
        templete.replace("appCountMinus1", String.valueOf(list.size() - 1));
        // A random number from 70 to 94 inclusive.
        templete.replace("randNumber", String.valueOf(new Random().nextInt(25) + 70));
        List names = CollectionUtils.newArrayList();
        List firstThreeNames = CollectionUtils.newArrayList();
        List changeLogs = CollectionUtils.newArrayList();
        for (int i = 0; i < list.size(); i++) {
            String name = encode(list.get(i).getDisplayName());
            names.add(name);
            if (i < 3) {
                firstThreeNames.add(name);
            }
            templete.replaceFirst("appName", name);
            AppInfo appInfo = AppInfo.getByPackageName(list.get(i).packageName);
            if (appInfo != null) {
                if (!TextUtils.isEmpty(appInfo.getUpdateLog())) {
                    changeLogs.add(appInfo.getUpdateLog());
                }
            }
        }
        String separator = AppGlobals.getContext().getString(R.string.name_list_separator);
        String nameList = TextUtils.join(separator, names);
        String changeLog = TextUtils.join(separator, changeLogs);
        templete.replace("appNameList", nameList);
        templete.replace("appChangeLog", changeLog);
        // Holds at most three names; with more than three apps, the name_list_surfix string is
        // appended.
        templete.replace("appNameListLte3", list.size() > 3 ? TextUtils.join(separator, firstThreeNames) + AppGlobals.getContext().getString(R.string.name_list_surfix) : TextUtils.join(separator, firstThreeNames));
        long totalSize = 0;
        long downloadSize = totalSize;
        for (LocalAppInfo localAppInfo : list) {
            AppInfo appInfo = AppInfo.getByPackageName(localAppInfo.packageName);
            if (appInfo != null) {
                totalSize += appInfo.getApkSize();
                // An app with diffSize 0 counts its whole APK toward the download; apps with no
                // AppInfo add to neither total.
                long sizeToDownload = appInfo.diffSize == 0 ? appInfo.getApkSize() : (long) appInfo.diffSize;
                downloadSize += sizeToDownload;
            }
        }
        // With a zero total the size stubs are left unexpanded, which also keeps the percentages
        // from dividing by zero.
        if (totalSize != 0) {
            templete.replace("originalSize", TextUtils.getByteString(totalSize, 0));
            templete.replace("diffSize", TextUtils.getByteString(downloadSize, 0));
            // Integer percentages: a 100 MB total with 30 MB to download gives diffSizePct 30,
            // diffSave 70 MB and diffSavePct 70.
            templete.replace("diffSizePct", String.valueOf((100 * downloadSize) / totalSize));
            long savedSize = totalSize - downloadSize;
            templete.replace("diffSave", TextUtils.getByteString(savedSize, 0));
            templete.replace("diffSavePct", String.valueOf((100 * savedSize) / totalSize));
        }
        return templete;
    }
}
