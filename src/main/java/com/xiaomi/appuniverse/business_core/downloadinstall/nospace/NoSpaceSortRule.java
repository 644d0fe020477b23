/*
 * Orders installed apps for the uninstall list so the best candidates come first.
 * sortByTimeAndSize sorts the given list in place with a comparator that looks up each app's usage
 * through AppUsageManager on every comparison and returns the same list. Apps are split into tiers
 * in turn by missing usage data, invalid usage, use today and days idle, with size, larger first,
 * breaking ties inside a tier.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.nospace;

import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.model.AppUsageStat;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;

public class NoSpaceSortRule {

    // Apps unused for longer come first; apps without usage data, without a launcher icon
    // or used today go last; ties are broken by size, larger first.
    public static ArrayList<LocalAppInfo> sortByTimeAndSize(ArrayList<LocalAppInfo> list) {
        // For example an app idle 10 days comes before one idle 3 days, while two apps both used
        // today are ordered by size alone.
        Collections.sort(list, (info1, info2) -> {
            AppUsageStat usage1 = AppUsageManager.getUsageWithAdjust(info1.packageName);
            AppUsageStat usage2 = AppUsageManager.getUsageWithAdjust(info2.packageName);
            long size1 = info1.getTotalSize();
            long size2 = info2.getTotalSize();

            // Apps with usage data come before those without; two apps without data are compared
            // by size.
            if (usage1 == null && usage2 == null) {
                return sortWithDescentOrder(size1, size2);
            } else if (usage1 == null) {
                return 1;
            } else if (usage2 == null) {
                return -1;
            }

            // Days are elapsed milliseconds divided by 86,400,000 and truncated. Less than a day
            // that falls before today counts as 1: 20 hours ago, yesterday, gives 1, while 2 hours
            // ago, today, gives 0. A future timestamp gives a negative value.
            int idleDays2 = (int) ((System.currentTimeMillis() - usage2.getLastInteractTime()) / 86400000L);
            idleDays2 = idleDays2 == 0 ? (TimeUtils.isInToday(usage2.getLastInteractTime()) ? 0 : 1) : idleDays2;

            int idleDays1 = (int) ((System.currentTimeMillis() - usage1.getLastInteractTime()) / 86400000L);
            idleDays1 = idleDays1 == 0 ? (TimeUtils.isInToday(usage1.getLastInteractTime()) ? 0 : 1) : idleDays1;

            // Usage counts as invalid with no interaction time, a time in the future, or no
            // launcher icon.
            boolean isInvalid1 = usage1.getLastInteractTime() == 0
                    || idleDays1 < 0
                    || !usage1.hasLauncherIcon();
            boolean isInvalid2 = usage2.getLastInteractTime() == 0
                    || idleDays2 < 0
                    || !usage2.hasLauncherIcon();

            if (isInvalid1 && isInvalid2) {
                return sortWithDescentOrder(size1, size2);
            } else if (isInvalid1) {
                return 1;
            } else if (isInvalid2) {
                return -1;
            }

            // An app touched today with a zero last-used time is not counted as used today; its
            // idle days of 0 put it after every app idle a day or more.
            boolean usedToday1 = TimeUtils.isInToday(usage1.getLastInteractTime()) && usage1.getLastUsedTime() != 0;
            boolean usedToday2 = TimeUtils.isInToday(usage2.getLastInteractTime()) && usage2.getLastUsedTime() != 0;

            if (usedToday1 && usedToday2) {
                return sortWithDescentOrder(size1, size2);
            } else if (usedToday1) {
                return 1;
            } else if (usedToday2) {
                return -1;
            }

            // More idle days sort earlier; equal days fall back to size.
            if (idleDays1 < idleDays2) {
                return 1;
            } else if (idleDays1 > idleDays2) {
                return -1;
            } else {
                return sortWithDescentOrder(size1, size2);
            }
        });

        return list;
    }

    /**
     * Reversed comparison, so larger sizes come first: 500 against 200 gives -1.
     */
    private static int sortWithDescentOrder(long s1, long s2) {
        if (s1 < s2) {
            return 1;
        } else if (s1 > s2) {
            return -1;
        } else {
            return 0;
        }
    }

}
