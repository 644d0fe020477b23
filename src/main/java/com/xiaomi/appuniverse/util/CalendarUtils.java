/*
 * Writes reminder events into the system calendar through the CalendarContract provider and checks
 * whether such an event already exists. addCalendarEvent validates permission and the time range,
 * then gets a calendar id from checkAndAddCalendarAccount. It inserts the event, a start-time
 * reminder, and one extended-property row per ThirdParty field. isCalendarEventExist retraces that
 * path: it finds an event by exact title, start and end, then looks for a stored property value
 * equal to the ThirdParty's intentData.
 */
package com.xiaomi.appuniverse.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateUtils;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CalendarUtils {

    private static final String TAG = "CalendarUtils";
    /**
     * Calendars table URI. It is used to look up the account id and, with sync-adapter parameters
     * added, to insert a new account.
     */
    private static String CALENDER_URL = "content://com.android.calendar/calendars";
    /** 帐户名称 */
    private static String CALENDARS_NAME = "sample";
    private static String CALENDARS_ACCOUNT_NAME = "SAMPLE@sample.example";
    /**
     * The package name serves as the account type both in the inserted calendar row and in its
     * sync-adapter URI.
     */
    private static String CALENDARS_ACCOUNT_TYPE = AppGlobals.getPkgName();
    private static String CALENDARS_DISPLAY_NAME = "SAMPLE\u8d26\u6237";
    /**
     * Every extended-property query and insert in this class goes through this URI with its extra
     * caller query parameter.
     */
    private static final Uri URI_EXTENDED_PROPERTIES_WITH_MIUI = CalendarContract.ExtendedProperties.CONTENT_URI.buildUpon()
            .appendQueryParameter("caller_is_miui_calendar", Boolean.toString(true)).build();

    private CalendarUtils() {}

    /**
     * 查询日历账户，返回第一个账户的id，没有则返回-1
     */
    public static int checkCalendarAccount(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse(CALENDER_URL);
        // There is no projection, selection or sort order, so every calendar row is returned and
        // the first one wins, whether or not this class created it.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);

        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }

        try {
            int count = cursor.getCount();

            if (count > 0) {
                cursor.moveToFirst();
                return cursor.getInt(cursor.getColumnIndex("_id"));
            } else {
                return -1;
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * 添加一个账户
     *
     * @return -1 无效
     */
    private static long addCalendarAccount(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, CALENDARS_NAME);

        value.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, CALENDARS_ACCOUNT_TYPE);
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CALENDARS_DISPLAY_NAME);
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDARS_ACCOUNT_NAME);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        Uri calendarUri = Uri.parse(CALENDER_URL);
        // CalendarContract accepts inserts into Calendars only from a sync adapter, which it
        // recognises by CALLER_IS_SYNCADAPTER=true plus matching account name and type parameters.
        calendarUri = calendarUri
                .buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME,
                        CALENDARS_ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE,
                        CALENDARS_ACCOUNT_TYPE).build();
        Uri result = context.getContentResolver().insert(calendarUri, value);
        // parseId reads the new row id from the end of the returned URI; a null URI means the
        // provider created nothing.
        return result == null ? -1 : ContentUris.parseId(result);
    }

    /**
     * Returns a calendar id or -1. An existing first calendar is reused. Otherwise an account is
     * inserted and the table is queried again, so the result is again the first row's _id, not the
     * inserted row id.
     */
    private static int checkAndAddCalendarAccount(Context context) {
        int oldId = checkCalendarAccount(context);
        if (oldId >= 0) {
            return oldId;
        } else {
            long addResult = addCalendarAccount(context);
            if (addResult >= 0) {
                return checkCalendarAccount(context);
            } else {
                return -1;
            }
        }
    }

    public static boolean isCalendarEventExist(Context context, CalendarEvent event,
            ThirdParty thirdParty) {
        Cursor cursorEvents = null;
        Cursor cursorThirdParty = null;
        try {
            long eventId = 0;
            ContentResolver contentResolver = context.getContentResolver();
            // Exact match on title, DTSTART and DTEND. The times are passed as decimal strings, so
            // they must equal the stored millisecond values.
            cursorEvents = contentResolver.query(CalendarContract.Events.CONTENT_URI, new String[]{
                    CalendarContract.Events._ID
            }, "((" + CalendarContract.Events.TITLE + " = ?) AND ("
                    + CalendarContract.Events.DTSTART + " = ?) AND ("
                    + CalendarContract.Events.DTEND + " = ?))",
                    new String[]{
                            event.title, String.valueOf(event.startTime), String.valueOf(event.endTime)
                    }, null);
            // With several matches only the last row's id is checked, and an id of 0 is treated as
            // no match.
            if (cursorEvents.moveToLast()) {
                eventId = cursorEvents.getLong(0);
            }
            if (eventId != 0) {
                cursorThirdParty = contentResolver.query(URI_EXTENDED_PROPERTIES_WITH_MIUI,
                        new String[]{
                                CalendarContract.ExtendedProperties.VALUE
                        }, "((" + CalendarContract.ExtendedProperties.EVENT_ID + " = ?))",
                        new String[]{
                                String.valueOf(eventId)
                        }, null);
                // A match in any one of the event's property values counts, whatever name it was
                // stored under.
                while (cursorThirdParty.moveToNext()) {
                    String value = cursorThirdParty.getString(0);
                    if (TextUtils.equals(thirdParty.intentData, value)) {
                        Log.i(TAG, "event exist, event id = " + eventId);
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(cursorEvents);
            IOUtils.closeQuietly(cursorThirdParty);
        }
        return false;
    }

    /**
     * Both read and write must be granted; if either is missing the result is false.
     */
    public static boolean checkCalendarPermission() {
        return PermissionUtils.isGranted("android.permission.READ_CALENDAR")
                && PermissionUtils.isGranted("android.permission.WRITE_CALENDAR");
    }

    public static boolean addCalendarEvent(Context context, CalendarEvent calendarEvent,
            ThirdParty thirdParty) {
        if (context == null) {
            Log.i(TAG, "no permission");
            return false;
        }

        // Only WRITE_CALENDAR is checked, for this app's own package.
        if (!MarketUtils.checkPermission(
                Manifest.permission.WRITE_CALENDAR, AppGlobals.getPkgName())) {
            Log.i(TAG, "no permission");
            return false;
        }

        // Events must not start before this reference time, which TimeUtils.getZeroClockTimestamp
        // returns for the current moment.
        long now = TimeUtils.getZeroClockTimestamp(System.currentTimeMillis());
        // Rejects non-positive times, an end before the start, a start before the reference time,
        // and spans over three days. A span of 3 × 86,400,000 = 259,200,000 ms passes; one
        // millisecond more fails.
        if (calendarEvent.startTime <= 0 || calendarEvent.endTime <= 0
                || calendarEvent.startTime > calendarEvent.endTime
                || now > calendarEvent.startTime
                || calendarEvent.endTime - calendarEvent.startTime > (DateUtils.DAY_IN_MILLIS * 3)) {
            Log.e(TAG, "time error startTime:" + calendarEvent.startTime + " ,endTime:"
                    + calendarEvent.endTime);
            return false;
        }

        try {
            // May insert a new calendar account as a side effect when no calendar exists.
            int calId = checkAndAddCalendarAccount(context);
            if (calId < 0) {
                Log.i(TAG, "get id failed");
                return false;
            }

            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.TITLE, calendarEvent.title);
            event.put(CalendarContract.Events.DESCRIPTION, calendarEvent.description);
            event.put(CalendarContract.Events.CALENDAR_ID, calId);

            int allDay = calendarEvent.allDay ? 1 : 0;
            event.put(CalendarContract.Events.ALL_DAY, allDay);
            event.put(CalendarContract.Events.DTSTART, calendarEvent.startTime);
            event.put(CalendarContract.Events.DTEND, calendarEvent.endTime);

            event.put(CalendarContract.Events.HAS_ALARM, 1);
            // The event zone is fixed whatever the device zone, while an account inserted earlier
            // used the default zone.
            event.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai");
            /*
             * STATUS: 0:tentative 1:confirmed 2:canceled
             */
            event.put(CalendarContract.Events.HAS_EXTENDED_PROPERTIES, 10);
            event.put(CalendarContract.Events.STATUS, 1);
            Uri newEvent = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI,
                    event);
            // A null URI means no event row was created, though a calendar account may already
            // have been added.
            if (newEvent == null) {
                Log.i(TAG, "add event failed");
                return false;
            }
            // 第三方插件，用于执行action使用
            Map<String, String> thirdPartyMap = new HashMap<>();
            // Without a ThirdParty the map stays empty and no extended properties are written.
            if (thirdParty != null) {
                thirdPartyMap.put(ThirdParty.KEY_TITLE, thirdParty.title);
                thirdPartyMap.put(ThirdParty.KEY_ACTION, thirdParty.action);
                thirdPartyMap.put(ThirdParty.KEY_INTENT_DATA, thirdParty.intentData);
                thirdPartyMap.put(ThirdParty.KEY_INTENT_PACKAGE_NAME, thirdParty.intentPackageName);
                thirdPartyMap.put(ThirdParty.KEY_EVENT_TOKEN, thirdParty.eventToken);
            }

            /*
             * 创建事件提醒：事件开始时提醒
             */
            int id = Integer.parseInt(newEvent.getLastPathSegment());
            // The event id is parsed from the insert URI's last path segment. A parse failure
            // falls to the catch and returns false even though the event row already exists.
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Reminders.EVENT_ID, id);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            values.put(CalendarContract.Reminders.MINUTES, 0);
            context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI,
                    values);

            // Writes one property row per map entry, named by the ThirdParty KEY_ constants;
            // isCalendarEventExist later reads these values back.
            for (Map.Entry<String, String> entry : thirdPartyMap.entrySet()) {
                ContentValues extendValues = new ContentValues();
                extendValues.put(CalendarContract.ExtendedProperties.EVENT_ID, id);
                extendValues.put(CalendarContract.ExtendedProperties.NAME, entry.getKey());
                extendValues.put(CalendarContract.ExtendedProperties.VALUE, entry.getValue());
                context.getContentResolver().insert(URI_EXTENDED_PROPERTIES_WITH_MIUI,
                        extendValues);
            }
            Log.i(TAG, "add event finish");
            // true means the event insert succeeded and no later step threw.
            return true;
        } catch (Exception e) {
            OneTrackRequestUtil.trackCalendarErrorMsg(e);
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Times are epoch milliseconds, written as DTSTART and DTEND, and the fields are
     * package-private.
     */
    public static class CalendarEvent {
        public static final String KEY_ALL_DAY = "allDay";
        public static final String KEY_START_TIME = "startTime";
        public static final String KEY_END_TIME = "endTime";
        public static final String KEY_TITLE = "title";
        public static final String KEY_DESCRIPTION = "description";
        public static final String KEY_APP_ID = "appId";
        String appId;
        String title;
        String description;
        long startTime;
        long endTime;
        boolean allDay;

        public CalendarEvent(String appId, String title, String description, long startTime,
                long endTime, boolean allDay) {
            this.appId = appId;
            this.title = title;
            this.description = description;
            this.startTime = startTime;
            this.endTime = endTime;
            this.allDay = allDay;
        }
    }

    /**
     * Action data attached to an event as extended properties; isCalendarEventExist also matches
     * against intentData.
     */
    public static class ThirdParty {
        public static final String KEY_TITLE = "thirdPartyIntentText";
        public static final String KEY_ACTION = "thirdPartyIntentAction";
        public static final String KEY_INTENT_DATA = "thirdPartyIntentData";
        public static final String KEY_INTENT_PACKAGE_NAME = "thirdPartyIntentPackageName";
        public static final String KEY_EVENT_TOKEN = "thirdPartyEventToken";
        String title;
        String action;
        String intentData;
        String intentPackageName;
        String eventToken;

        public ThirdParty(String title, String intentData, String intentPackageName) {
            // The action defaults to Intent.ACTION_VIEW.
            this(title, Intent.ACTION_VIEW, intentData, intentPackageName);
        }

        public ThirdParty(String title, String action, String intentData,
                String intentPackageName) {
            this.title = title;
            this.action = action;
            this.intentData = intentData;
            this.intentPackageName = intentPackageName;
            // The token is the construction time in milliseconds as a decimal string, so two
            // instances made in the same millisecond share it.
            this.eventToken = String.valueOf(System.currentTimeMillis());
        }
    }

}
