/*
 * Wraps one row of the Android DownloadManager: id, status, pause reason, byte counts, file path,
 * URL, title, description, hint and failure message. queryByDownloadId opens a one-off filtered
 * cursor and closes it. queryAllDownloads reuses a shared static progress cursor, rebuilds the
 * id-to-info map from every row, and leaves the cursor open while any download is running. query
 * reuses the object already cached for an id, so holders of an earlier instance see its fields
 * updated in place. convertXlErrorCode pulls a numeric code out of a failure message by trying
 * three text patterns in turn.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import android.app.DownloadManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.IOUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadManagerInfo {

    private static final String TAG = "DownloadManagerInfo";

    /**
     * The value convertXlErrorCode returns when no rule matches, which is why each rule's 0 means
     * "no result".
     */
    public static final int XL_ERROR_CODE_INVALID = 0;

    private static final String COLUMN_ERROR_MSG = "errorMsg";
    private static final String COLUMN_HINT = "hint";

    public static final int PAUSED_WAITING_TO_RETRY = 1;

    public static final int PAUSED_WAITING_FOR_NETWORK = 2;

    public static final int PAUSED_QUEUED_FOR_WIFI = 3;

    public static final int PAUSED_UNKNOWN = 4;

    public static final int PAUSED_BY_APP = 5;

    public static final int PAUSE_INSUFFICIENT_SPACE = 6;

    public long id;
    public int status;
    public int reason;
    public long currBytes;
    public long totalBytes;
    public String downloadFilePath;
    public String localUri;
    public String downloadUrl;
    public String title;
    public String description;
    public String hint;
    /**
     * Set only when the row's status is STATUS_FAILED. A reused cached instance otherwise keeps
     * the message from an earlier failed query.
     */
    private String errorMsg;

    /**
     * Stops at the first rule giving a non-zero code. For example, "404:Not Found" yields 404 by
     * rule 1, "failed, ResponseCode=503" yields 503 by rule 2, and "error (28)" yields 28 by rule
     * 3. A message matching none returns 0 and is logged. errorMsg must be non-null, because rule
     * 1 calls split on it outside any try.
     */
    public static int convertXlErrorCode(String errorMsg) {
        int errorCode = getErrorCodeByRule1(errorMsg);

        if (errorCode == 0) {
            errorCode = getErrorCodeByRule2(errorMsg);
        }

        if (errorCode == 0) {
            errorCode = getErrorCodeByRule3(errorMsg);
        }

        if (errorCode == 0) {
            DownloadUtils.Logger.i(TAG, "Can't parse errorCode, errorMsg: " + errorMsg);
        }
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Takes the text before the first colon as the code, only when a second part exists and that
     * text is all digits. "404:" alone gives 0, because split drops the trailing empty part and
     * leaves one element. A digit run too long for int, such as "99999999999:x", makes parseInt
     * throw; the exception is caught and 0 is returned.
     */
    private static int getErrorCodeByRule1(String errorMsg) {
        String[] errorMsgArray = errorMsg.split(":");
        int errorCode = 0;
        if (errorMsgArray.length > 1) {
            if (TextUtils.isDigitsOnly(errorMsgArray[0])) {
                try {
                    errorCode = Integer.parseInt(errorMsgArray[0]);
                } catch (Exception e) {
                    DownloadUtils.Logger.e(TAG, "getErrorCodeByRule1 exception=" + e);
                }
            }
        }

        return errorCode;
    }

    /**
     * Uses only the first ResponseCode=<digits> match, since the loop breaks after one pass. A
     * number beyond int range throws inside the try and leaves 0.
     */
    private static int getErrorCodeByRule2(String errorMsg) {
        int errorCode = 0;
        try {
            Pattern p = Pattern.compile("ResponseCode=\\d+");
            Matcher m = p.matcher(errorMsg);
            while (m.find()) {
                String responseCode = m.group();
                responseCode = responseCode.replace("ResponseCode=", "");
                errorCode = Integer.parseInt(responseCode);
                break;
            }
        } catch (Exception e) {
            DownloadUtils.Logger.e(TAG, "getErrorCodeByRule2 exception=" + e);
        }
        return errorCode;
    }

    private static int getErrorCodeByRule3(String errorMsg) {
        int errorCode = 0;
        try {
            Pattern p = Pattern.compile("\\(\\d+\\)");
            Matcher m = p.matcher(errorMsg);
            while (m.find()) {
                // The pattern has no capture groups, so groupCount() is 0 and this is the whole
                // match including the parentheses, which is why they are stripped next.
                String responseCode = m.group(m.groupCount());
                responseCode = responseCode.replace("(", "");
                responseCode = responseCode.replace(")", "");
                errorCode = Integer.parseInt(responseCode);
                break;
            }
        } catch (Exception e) {
            DownloadUtils.Logger.e(TAG, "getErrorCodeByRule3 exception=" + e);
        }
        return errorCode;
    }

    /**
     * Reads the cursor's current row. Every column except the local URI is fetched with
     * getColumnIndexOrThrow, including the custom hint column, so a cursor lacking one throws
     * IllegalArgumentException. The errorMsg column is required only for failed rows.
     */
    private static DownloadManagerInfo query(Cursor cursor) {
        int idColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
        int statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
        int reasonColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
        int bytesSoFarColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        int totalBytesColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        int filenameIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME);
        int localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
        int titleIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
        int descriptionIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_DESCRIPTION);
        int hintIndex = cursor.getColumnIndexOrThrow(COLUMN_HINT);
        int downloadUrlIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI);

        long id = cursor.getLong(idColumn);
        // Reuses the cached object for this id so earlier references see fresh values. A new id
        // gets a new object that this method does not add to the map. queryAllDownloads stores it,
        // but queryByDownloadId does not.
        DownloadManagerInfo dmInfo = sDownloadManagerInfoMap.get(id);
        if (dmInfo == null) {
            dmInfo = new DownloadManagerInfo();
            dmInfo.id = id;
        }
        dmInfo.status = cursor.getInt(statusColumn);
        dmInfo.reason = cursor.getInt(reasonColumn);
        dmInfo.currBytes = cursor.getLong(bytesSoFarColumn);
        dmInfo.totalBytes = cursor.getLong(totalBytesColumn);
        dmInfo.downloadFilePath = cursor.getString(filenameIndex);
        dmInfo.title = cursor.getString(titleIndex);
        dmInfo.description = cursor.getString(descriptionIndex);
        dmInfo.hint = cursor.getString(hintIndex);
        dmInfo.downloadUrl = cursor.getString(downloadUrlIndex);
        if (localUriIndex != -1) {
            dmInfo.localUri = cursor.getString(localUriIndex);
        }

        if (dmInfo.status == DownloadManager.STATUS_FAILED) {
            dmInfo.errorMsg = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ERROR_MSG));
        }

        return dmInfo;
    }

    /**
     * Shared between queryAllDownloads calls. It stays open while a download is running; otherwise
     * it is closed and later reopened by ensureProgressCursor.
     */
    private static Cursor sProgressCursor;
    private static ConcurrentHashMap<Long, DownloadManagerInfo> sDownloadManagerInfoMap
            = CollectionUtils.newConconrrentHashMap();

    /**
     * Opens a new unfiltered query when there is no cursor or it was closed; otherwise it
     * requeries the existing one to refresh its rows. Exceptions are logged, and the current
     * cursor, which may be null or stale, is returned anyway.
     */
    private static Cursor ensureProgressCursor() {
        try {
            if (sProgressCursor == null || sProgressCursor.isClosed()) {
                DownloadManager.Query query = new DownloadManager.Query();
                DownloadManagerCompat.tryEnableFileAccess();
                sProgressCursor = DownloadManagerCompat.safeQuery(query);
            } else {
                sProgressCursor.requery();
            }
        } catch (Exception e) {
            DownloadUtils.Logger.e(TAG, e.getMessage(), e);
        }

        return sProgressCursor;
    }

    /**
     * Reads the first matching row if any and closes the cursor in finally. Returns null when
     * nothing matches or the query fails, and does not update the shared map.
     */
    public static DownloadManagerInfo queryByDownloadId(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = null;
        try {
            DownloadManagerCompat.tryEnableFileAccess();
            cursor = DownloadManagerCompat.safeQuery(query);
            if (cursor != null && cursor.moveToFirst()) {
                return DownloadManagerInfo.query(cursor);
            }
        } catch (Exception e) {
            DownloadUtils.Logger.e(TAG, "Query download from DownloadManager failed - " + e.toString());
        } finally {
            IOUtils.closeQuietly(cursor);
        }

        return null;
    }

    public static Map<Long, DownloadManagerInfo> queryAllDownloads() {
        boolean keepCursor = false;
        Cursor cursor = ensureProgressCursor();
        try {
            if (cursor != null && !cursor.isClosed()) {
                // Rewinds to before the first row, because the reused cursor is left past the last
                // row by the previous loop.
                cursor.moveToPosition(-1);
                // Fills a fresh map and swaps it in whole, so ids no longer listed drop out and
                // readers never see a half-filled map. If an exception occurs, the previous map
                // stays.
                ConcurrentHashMap<Long, DownloadManagerInfo> tmpMap = CollectionUtils.newConconrrentHashMap();
                while (cursor.moveToNext()) {
                    DownloadManagerInfo downloadManagerInfo = query(cursor);
                    tmpMap.put(downloadManagerInfo.id, downloadManagerInfo);
                }
                sDownloadManagerInfoMap = tmpMap;
            }
        } catch (Exception e) {
            DownloadUtils.Logger.e(TAG, "Query download from DownloadManager failed - " + e.toString());
        } finally {
            // keep the shared progress cursor open while any download is still running
            for (DownloadManagerInfo downloadManagerInfo : sDownloadManagerInfoMap.values()) {
                // Decides from the map as it stands, which is the previous one if the rebuild
                // failed. One running download is enough to keep the cursor.
                if (cursor == sProgressCursor
                        && downloadManagerInfo.status == DownloadManager.STATUS_RUNNING) {
                    keepCursor = true;
                    break;
                }
            }
            // After closing, sProgressCursor still refers to the closed cursor, and
            // ensureProgressCursor then sees isClosed and opens a new one on the next call.
            if (!keepCursor) {
                IOUtils.closeQuietly(cursor);
            }
        }

        // Returns the static map itself, not a copy. Its values are the same objects that later
        // queries update in place.
        return sDownloadManagerInfoMap;
    }

}
