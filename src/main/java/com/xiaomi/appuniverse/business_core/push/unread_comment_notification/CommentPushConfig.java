/*
 * Supplies the tuning values for comment push notifications from the cloud config, and falls back
 * to a default-constructed instance when the cloud has none. The nested Config holds the raw JSON
 * values with built-in defaults. Its getters turn "H:MM" strings into Calendar values for today
 * and turn hour counts into milliseconds. get() hands out the shared instance held by an
 * ExpireableObject, whose newObject builds it.
 */
package com.xiaomi.appuniverse.business_core.push.unread_comment_notification;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfig;
import com.xiaomi.appuniverse.model.cloudconfig.CloudConfigItem;
import com.xiaomi.appuniverse.util.ExpireableObject;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.Calendar;

public class CommentPushConfig extends CloudConfigItem<CommentPushConfig.Config> {
    private static final String TAG = "CommentPushConfig";
    private static volatile ExpireableObject<CommentPushConfig> sInstance = new ExpireableObject<CommentPushConfig>(0) {
        @Override
        public CommentPushConfig newObject() {
            // Null means the cloud config has no comment-push entry; a fresh instance is used
            // instead, so newObject itself never returns null.
            CommentPushConfig config = CloudConfig.get().getCommentPushConfig();
            if (config == null) {
                config = new CommentPushConfig();
            }
            return config;
        }
    };

    /**
     * The field initializers are the defaults, kept for any key the parsed JSON leaves out.
     */
    static class Config {
        @SerializedName("maxPushCountPerDay")
        private int maxPushCountPerDay = 8;
        @SerializedName("earliestPushTime")
        private String earliestPushTime = "9:00";
        @SerializedName("latestPushTime")
        private String latestPushTime = "22:00";
        @SerializedName("immediatelyReplyMessagePushCount")
        private int immediatelyReplyMessagePushCount = 3;
        @SerializedName("replyIntervalAfterImmediatelyPush")
        private int replyIntervalAfterImmediatelyCount = 2;
        @SerializedName("immediatelyLikeMessagePushCount")
        private int immediatelyLikeMessagePushCount = 2;
        @SerializedName("likeMessageIntervalAfterMaxImmediatelyCount")
        private int likeMessageIntervalAfterMaxImmediatelyCount = 3;

        /**
         * Sets only the hour and, with exactly two parts, the minute on the current time, so the
         * date, seconds and milliseconds stay as now: "9:00" gives today at 09:00, while "9" or
         * "9:00:30" set hour 9 and keep the current minute. A parse failure, such as a non-number,
         * is logged and returns null.
         */
        private Calendar timeString2Calendar(String v) {
            try {
                Calendar c = Calendar.getInstance();
                String[] parts = v.split(":");
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
                if (parts.length == 2) {
                    c.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
                }
                return c;
            } catch (Exception e) {
                Log.e(CommentPushConfig.TAG, e.getMessage(), e);
                return null;
            }
        }

        /**
         * An empty or unparsable value falls back to 00:00 today.
         */
        public Calendar getEarliestPushTime() {
            Calendar c = null;
            if (!TextUtils.isEmpty(this.earliestPushTime)) {
                c = timeString2Calendar(this.earliestPushTime);
            }
            if (c == null) {
                c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
            }
            return c;
        }

        public int getImmediatelyLikeMessagePushCount() {
            return this.immediatelyLikeMessagePushCount;
        }

        public int getImmediatelyReplyMessagePushCount() {
            return this.immediatelyReplyMessagePushCount;
        }

        /**
         * An empty or unparsable value falls back to 23:59 today.
         */
        public Calendar getLatestPushTime() {
            Calendar c = null;
            if (!TextUtils.isEmpty(this.latestPushTime)) {
                c = timeString2Calendar(this.latestPushTime);
            }
            if (c == null) {
                c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 23);
                c.set(Calendar.MINUTE, 59);
            }
            return c;
        }

        public long getLikeMessageIntervalAfterMaxImmediatelyCount() {
            // Converts hours to milliseconds, widening to long before multiplying so large values
            // can't overflow int; the default 3 gives 10,800,000.
            return ((long) this.likeMessageIntervalAfterMaxImmediatelyCount) * 3600000;
        }

        public int getMaxPushCountPerDay() {
            return this.maxPushCountPerDay;
        }

        public long getReplyIntervalAfterImmediatelyCount() {
            // The default of 2 hours gives 7,200,000 ms.
            return ((long) this.replyIntervalAfterImmediatelyCount) * 3600000;
        }
    }

    public static CommentPushConfig get() {
        return (CommentPushConfig) sInstance.get();
    }
}
