/*
 * Builds and launches share intents for an app's detail page and for share requests described as
 * JSON by web content. The app path uses the first screenshot as the image and takes subject and
 * text from string resources. On tablet or international builds it opens the system chooser;
 * otherwise it hands the intent and a config bundle to the share library's chooser. The web path
 * parses a WebShareInfo, may fetch a remote image with Glide and save it to the share image
 * directory, then builds a similar intent. That intent either shows the chooser or is dispatched
 * straight to the target mapped from its flag. Files are exposed through the app's file provider
 * on API 24 and up, and as file uris below that.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.miui.share.InnerClickListener;
import com.miui.share.ShareLauncher;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.provider.LazyFileProvider;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.IOUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.UiThreadEventChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareController {
    private static final String TAG = "ShareController";
    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    private static final String MIUI_WEIBO_JSON_QRCODE = "qrcode";
    private static final String MIUI_WEIBO_JSON_QRCODE_NAME = "qrcode_name";
    private static final String MIUI_WEIBO_JSON_QRCODE_CONTENT = "content";
    private static final String MIUI_WEIBO_JSON_QRCODE_WIDTH = "width";
    private static final String MIUI_WEIBO_JSON_QRCODE_HEIGHT = "height";
    private static final String MIUI_WEIBO_JSON_QRCODE_FILE = "qrcode_file";
    private static final String MIUI_WEIBO_JSON_APP_DISPLAY_NAME = "app_display_name";
    private static final String MIUI_WEIBO_JSON_APP_RATING_SCORE = "rating_score";
    private static final String MIUI_WEIBO_JSON_APP_INTRO = "app_introduction";
    private static final String MIUI_WEIBO_JSON_APP_ICON = "app_icon";
    private static final String MIUI_WEIBO_JSON_APP_SCREENSHOT1 = "app_screenshot1";
    private static final String MIUI_WEIBO_JSON_APP_SCREENSHOT2 = "app_screenshot2";

    private static final int MIUI_WEIBO_QR_CODE_WIDTH = 162;

    // Attaches a copy of the intent carrying the icon image, used by the WeChat share target.
    private static Intent attachShareOverlay(Intent intent, String iconUrl) {
        // A null url leaves the intent unchanged, so no overlay extra is added.
        if (iconUrl == null) {
            return intent;
        }
        // The clone keeps the original action and extras, then switches its own type to image, so
        // the overlay carries the icon as its stream while the outer intent keeps its type.
        Intent overlayIntent = (Intent) intent.clone();
        overlayIntent.setType("image/*");
        Uri overlaySharingImageUri = Uri.parse(iconUrl);
        if (overlaySharingImageUri != null) {
            overlayIntent.putExtra("android.intent.extra.STREAM", overlaySharingImageUri);
        }
        // The overlay is nested inside the original intent, which is changed in place and also
        // returned.
        intent.putExtra("com.miui.share.extra.intent_overlay_wechat", overlayIntent);
        return intent;
    }

    private static JSONObject generateShareMessage(String appUrl, String appDisplayName,
            double score, String appIntro, String iconUrl, String appScreenshot1,
            String appScreenshot2) {
        JSONObject json = new JSONObject();
        try {
            JSONObject qrCode = new JSONObject();
            qrCode.put(MIUI_WEIBO_JSON_QRCODE_NAME, MIUI_WEIBO_JSON_QRCODE_FILE);
            qrCode.put(MIUI_WEIBO_JSON_QRCODE_CONTENT, appUrl);
            qrCode.put(MIUI_WEIBO_JSON_QRCODE_WIDTH, MIUI_WEIBO_QR_CODE_WIDTH);
            qrCode.put(MIUI_WEIBO_JSON_QRCODE_HEIGHT, MIUI_WEIBO_QR_CODE_WIDTH);

            JSONArray qrCodeArray = new JSONArray();
            qrCodeArray.put(qrCode);
            json.put(MIUI_WEIBO_JSON_QRCODE, qrCodeArray);

            json.put(MIUI_WEIBO_JSON_APP_DISPLAY_NAME, appDisplayName);
            json.put(MIUI_WEIBO_JSON_APP_RATING_SCORE, score);
            json.put(MIUI_WEIBO_JSON_APP_INTRO, appIntro);
            json.put(MIUI_WEIBO_JSON_APP_ICON, iconUrl);
            if (!TextUtils.isEmpty(appScreenshot1)) {
                json.put(MIUI_WEIBO_JSON_APP_SCREENSHOT1, appScreenshot1);
            }
            if (!TextUtils.isEmpty(appScreenshot2)) {
                json.put(MIUI_WEIBO_JSON_APP_SCREENSHOT2, appScreenshot2);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return json;
    }

    /**
     * share() builds this same address inline for the url extra, so both must change together.
     */
    private static String getAppUrl(AppInfo app) {
        return "http://app.store.example/detail/" + app.appId;
    }

    /**
     * Returns a content uri for a cached PNG copy of the app's launcher icon, or null when the
     * icon directory is unavailable or no file could be written. The PNG is written from the
     * drawable only on first use and reused after that. Unlike getShareUri, this always uses the
     * provider, whatever the API level.
     */
    public static Uri getDefaultImageUri() {
        Uri uri = null;
        File dstDir = FileUtils.getIconDir();
        if (dstDir == null) {
            Log.e(TAG, "sdcard not available!");
        } else {
            File f = new File(dstDir, "icon.png");
            if (!f.exists()) {
                Bitmap bitmap = BitmapFactory.decodeResource(
                        AppGlobals.getContext().getResources(), R.drawable.icon);
                if (bitmap != null) {
                    ImageUtils.saveBitmap(bitmap, f);
                }
            }
            // Checked again because the write above may not have produced the file, for example
            // when decoding the resource returned null.
            if (f.exists()) {
                uri = LazyFileProvider.getUriForFile(AppGlobals.getContext(),
                        "com.xiaomi.appuniverse.fileprovider", f);
            }
        }

        return uri;
    }

    private static String getDownloadUrlForShareImage(Image image) {
        if (image == null) {
            return "";
        } else {
            return "http://files.appstore.example/mfc/download/" + image.getImagePath();
        }
    }

    /**
     * Returns the screenshot at index, or null when the app has fewer; with two screenshots, index
     * 0 and 1 give images and index 2 gives null.
     */
    private static Image getImageForShareScreenshot(AppInfo app, int index) {
        Image imageForShareScreenshot = null;
        if (index < app.screenShot.size()) {
            imageForShareScreenshot = Image.get(app.screenShot.get(index));
        }

        return imageForShareScreenshot;
    }

    /**
     * Builds a fresh bundle for each launch: an app id, this package's name, the ApplicationInfo
     * name field, and a component list holding the values parseFLagToInternalShareFlag returns for
     * FLAG_WECHAT_SDK and FLAG_WECHAT_SDK_TIMELINE.
     */
    private static Bundle getShareConfig(Context context) {
        Bundle config = new Bundle();
        config.putString("wechat_app_id", WECHAT_APP_ID);
        config.putString("app_package_name", context.getPackageName());
        config.putString("app_name",
                context.getApplicationInfo().name);
        config.putIntArray("share_component_list",
                new int[] { 65538, 65794 });
        return config;
    }

    /**
     * Turns an existing file into a uri other apps can open: a provider content uri from API 24
     * (N) up, a file uri below that. A null or missing file yields null. On API 26 and up the
     * callers accept only content uris, and this method gives those there.
     */
    private static Uri getShareUri(File f) {
        Uri uri = null;
        if (f != null && f.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = LazyFileProvider.getUriForFile(AppGlobals.getContext(),
                        "com.xiaomi.appuniverse.fileprovider", f);
            } else {
                uri = Uri.fromFile(f);
            }
        }

        return uri;
    }

    /**
     * A null app gives null; otherwise the app's market icon is handed to ImageUtils for a uri
     * that can be shared.
     */
    public static Uri getUriForShareIcon(AppInfo app) {
        Uri uri = null;
        if (app != null) {
            uri = ImageUtils.getImageUriForShared(ImageUtils.getDefaultIconInMarket(app));
        }

        return uri;
    }

    /**
     * Returns a File, not a uri: the shared copy of the app's first screenshot, or null when the
     * app is null or has no screenshots.
     */
    private static File getUriForShareScreenshot(AppInfo app) {
        File f = null;
        if (app != null) {
            Image image = getImageForShareScreenshot(app, 0);
            if (image != null) {
                f = image.getUniversalSharedFile();
            }
        }

        return f;
    }

    public static boolean isShareAvailable(Activity activity, int flag) {
        // The chooser needs no specific target.
        if (flag == WebShareInfo.FLAG_SHOW_CHOOSER) {
            return true;
        }

        // The mapping passes unknown values through, so only a negative input reaches the false
        // branch; for example -1 stays -1 and returns false.
        int internalFlag = parseFLagToInternalShareFlag(flag);
        if (internalFlag < 0) {
            return false;
        }
        Bundle config = getShareConfig(activity);
        // Any other flag is answered by the share library, asked with a null intent whether the
        // mapped target can be launched.
        return ShareLauncher.launchShare(activity, null, config, internalFlag);
    }

    /**
     * Writes the bitmap as share_<uuid>.jpeg in the share image directory and returns the file, or
     * null when the directory is unavailable. The write result is not checked, so callers test
     * exists() themselves, as webShare does.
     */
    private static File saveBitmapToFile(Bitmap bitmap) {
        File dstDir = FileUtils.getShareImageDir();
        File result = null;
        if (dstDir == null) {
            Log.e(TAG, "sdcard not available!");
        } else {
            String name = "share_" + UUID.randomUUID().toString() + ".jpeg";
            result = new File(dstDir, name);
            if (!result.exists()) {
                ImageUtils.saveBitmap(bitmap, result);
            }
            Log.i(TAG, "save share file image path : " + result.getAbsolutePath());
        }

        return result;
    }

    /**
     * Shares an app's detail page, attaching its first screenshot when it has one; a null activity
     * only logs. app must be non-null on the paths that build text, since displayName and appId
     * are read without a check.
     */
    public static void share(AppInfo app, Activity activity, InnerClickListener listener) {
        if (activity != null) {
            Intent intent = new Intent("android.intent.action.SEND");
            File shareScreenshotFile = getUriForShareScreenshot(app);
            Uri uri = getShareUri(shareScreenshotFile);
            // Sharing proceeds with no image, below API 26 (O), or with a content uri; a file uri
            // on API 26 and up falls through to the log and nothing is shared.
            if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O || "content".equals(uri.getScheme())) {
                if (uri != null) {
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    // shareScreenshotFile is non-null here, because uri is non-null only for an
                    // existing file.
                    intent.putExtra("com.miui.share.extra.image_origin_path",
                            shareScreenshotFile.getAbsolutePath());
                    intent.setType("image/*");
                } else {
                    intent.setType("text/plain");
                }
                String subject = activity.getString(R.string.share_app_subject,
                        app.displayName);
                String description = activity.getString(R.string.share_app_text,
                        app.displayName, getAppUrl(app));

                intent.putExtra("android.intent.extra.SUBJECT", subject);
                intent.putExtra("android.intent.extra.TEXT", description);
                // Tablets and international builds open the system chooser in a new task and
                // return, so the url, background and overlay extras below are never added there.
                if (miui.os.Build.IS_TABLET || miui.os.Build.IS_INTERNATIONAL_BUILD) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(Intent.createChooser(intent,
                            activity.getString(R.string.share_title)));
                    return;
                }
                intent.putExtra("com.miui.share.extra.url",
                        "http://app.store.example/detail/" + app.appId);
                intent.putExtra("com.miui.share.extra.image_background", Color.WHITE);
                Uri overlayUri = getUriForShareIcon(app);
                if (overlayUri != null) {
                    attachShareOverlay(intent, overlayUri.toString());
                }
                Bundle shareConfig = getShareConfig(activity);
                // listener reaches only the share library's chooser; the system-chooser path above
                // ignores it.
                ShareLauncher.showChooser(activity, intent, shareConfig, listener);
                return;
            }
            Log.i(TAG, "Invalid uri " + uri + " to share on sdk version " + Build.VERSION.SDK_INT);
            return;
        }
        Log.e(TAG, "Invalid activity");
    }

    /**
     * With an image url, Glide loads the bitmap first and the share runs from its callback either
     * way. On success the bitmap is saved and, if the file exists, its path and uri replace what
     * parsing stored in info. On failure the share goes ahead with whatever info already holds.
     * Without an image url it shares at once.
     */
    public static void webShare(final WebShareInfo info, final Activity activity) {
        if (!TextUtils.isEmpty(info.mImageDownloadURL)) {
            Glide.with(activity).asBitmap().load(info.mImageDownloadURL).into(new SimpleTarget<Bitmap>() {

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    ShareController.share(info, activity);
                }

                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    File imageFile = saveBitmapToFile(bitmap);
                    if (imageFile != null && imageFile.exists()) {
                        info.mImageSavePath = imageFile.getAbsolutePath();
                        info.mImageShareOuterUri = getShareUri(imageFile);
                    }
                    ShareController.share(info, activity);
                }
            });
        } else {
            share(info, activity);
        }
    }

    /**
     * Builds the send intent from a parsed WebShareInfo. It returns quietly when the activity is
     * null or no longer active, which also covers a late Glide callback from webShare.
     */
    private static void share(WebShareInfo info, Activity activity) {
        if (activity != null) {
            if (!ActivityMonitor.isActive(activity)) {
                return;
            }
            Intent intent = new Intent("android.intent.action.SEND");
            Uri shareImageUri = info.mImageShareOuterUri;
            // The default icon is used only when the request brought no image and asked for one;
            // for example a null mImageShareOuterUri with defaultImage true gives the cached
            // launcher icon uri.
            if (shareImageUri == null && info.mUseDefaultImg) {
                shareImageUri = getDefaultImageUri();
            }
            if (shareImageUri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    || "content".equals(shareImageUri.getScheme())) {
                if (shareImageUri != null) {
                    intent.setType("image/*");
                    intent.putExtra("android.intent.extra.STREAM", shareImageUri);
                    // With an image, the text is also put under Kdescription; it still goes into
                    // EXTRA_TEXT below.
                    intent.putExtra("Kdescription", info.mText);
                    intent.putExtra("com.miui.share.extra.image_origin_path", info.mImageSavePath);
                } else {
                    intent.setType("text/plain");
                }
                intent.putExtra("android.intent.extra.SUBJECT", info.mSubject);
                intent.putExtra("android.intent.extra.TEXT", info.mText);
                if (miui.os.Build.IS_TABLET || miui.os.Build.IS_INTERNATIONAL_BUILD) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(Intent.createChooser(intent,
                            activity.getString(R.string.share_title)));
                    return;
                }
                intent.putExtra("com.miui.share.extra.url", info.mExtraUrl);
                intent.putExtra("com.miui.share.extra.image_background", Color.WHITE);
                // Computed before the branch but used only when a specific target was requested.
                int flag = parseFLagToInternalShareFlag(info.mFlag);
                Bundle config = getShareConfig(activity);
                // FLAG_SHOW_CHOOSER opens the library chooser without a listener. Any other flag
                // first asks launchShare whether the target accepts this intent and dispatches
                // only then, so an unavailable target shares nothing.
                if (info.mFlag == WebShareInfo.FLAG_SHOW_CHOOSER) {
                    ShareLauncher.showChooser(activity, intent, config, null);
                } else if (ShareLauncher.launchShare(activity, intent, config, flag)) {
                    // Set again right before dispatch, so the extra is present on the text-only
                    // path too.
                    intent.putExtra("com.miui.share.extra.image_origin_path",
                            info.mImageSavePath);
                    ShareLauncher.dispatchShare(activity, intent, config, flag);
                }
                return;
            }
            Log.i(TAG, "Invalid uri " + shareImageUri + " to share on sdk version " + Build.VERSION.SDK_INT);
        }
    }

    // Maps a WebShareInfo flag to the share library's internal flag; other values pass through.
    private static int parseFLagToInternalShareFlag(int flag) {
        switch (flag) {
            // For example flag 2 returns 65794, while flag 3 (FLAG_WEIBO_SDK) has no case and
            // comes back as 3.
            case WebShareInfo.FLAG_WECHAT_SDK:
                return 65538;
            case WebShareInfo.FLAG_WECHAT_SDK_TIMELINE:
                return 65794;
            case WebShareInfo.FLAG_WEIBO_SHARE_SDK_SERVER:
                return 196611;
            case WebShareInfo.FLAG_WEIBO_SHARE_ACTION_SEND:
                return 3;
        }

        return flag;
    }

    /**
     * Holds one share request parsed from JSON. webShare and share read and fill its public
     * fields, so one instance carries state from parsing through the image download to the final
     * intent. The FLAG_ constants name the values of the JSON flag field.
     */
    public static class WebShareInfo {
        public static final int FLAG_SHOW_CHOOSER = 0;
        public static final int FLAG_WECHAT_SDK = 1;
        public static final int FLAG_WECHAT_SDK_TIMELINE = 2;
        public static final int FLAG_WEIBO_SDK = 3;
        public static final int FLAG_WEIBO_SHARE_SDK_SERVER = 4;
        public static final int FLAG_WEIBO_SHARE_ACTION_SEND = 5;
        public String mExtraUrl;
        public int mFlag;
        public String mImageDownloadURL;
        /**
         * Local path of the saved image, set by getImageUri or after a Glide download, and sent as
         * the origin-path extra.
         */
        public String mImageSavePath;
        /**
         * Uri of the image to attach; null means a text-only share unless defaultImage was set.
         */
        public Uri mImageShareOuterUri;
        public String mSubject;
        public String mText;
        private boolean mUseDefaultImg;

        // Decodes a base64 image, writes it to the share image directory and returns its share uri.
        private Uri getImageUri(String key) {
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            byte[] imageBytes = Coder.decodeBase64Bytes(key);
            FileOutputStream out = null;
            try {
                File destDir = FileUtils.getShareImageDir();
                // The name comes from a timestamp; if that file already exists it is reused
                // without writing, and its path and uri are still returned.
                File destFile = new File(destDir, FileUtils.createNameByTimeStamp() + ".jpg");
                if (!destFile.exists()) {
                    UiThreadEventChecker.Companion.checkEventIfUiThread();
                    out = new FileOutputStream(destFile);
                    out.write(imageBytes);
                    out.flush();
                }
                // The path is stored on this instance before the uri is known, and it stays set
                // even if getShareUri returns null.
                mImageSavePath = destFile.getAbsolutePath();
                Uri shareUri = getShareUri(destFile);
                IOUtils.closeQuietly(out);
                return shareUri;
            } catch (Exception e) {
                Log.e(TAG, "Exception when decode image: " + e);
                IOUtils.closeQuietly(out);
                return null;
            } catch (Throwable error) {
                IOUtils.closeQuietly(out);
                throw error;
            }
        }

        /**
         * Fills this instance from a JSON string. It returns false only when the text is not valid
         * JSON or lacks an integer flag. Other keys are optional: optString gives an empty string
         * and optBoolean false when they are absent. The base64 image is decoded and written to
         * disk during parsing. Example: {"flag":0,"text":"hi"} gives mFlag 0, mText "hi" and a
         * null image uri.
         */
        public boolean parseShareInfo(String json) {
            try {
                JSONObject object = new JSONObject(json);
                mFlag = object.getInt("flag");
                mSubject = object.optString("subject");
                mText = object.optString("text");
                mExtraUrl = object.optString("url");
                mImageDownloadURL = object.optString("imageUrl");
                mUseDefaultImg = object.optBoolean("defaultImage");
                mImageShareOuterUri = getImageUri(object.optString("image"));
                return true;
            } catch (JSONException e) {
                Log.e(ShareController.TAG, "parse share info failed", e);
                return false;
            }
        }
    }
}
