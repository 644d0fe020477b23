/*
 * Tells a separate assistant app that an app was added to or removed from favorites, by
 * broadcasting an intent that carries one Bundle describing the app's details page. The broadcast
 * goes out once the app's default icon load succeeds, fails or is canceled, and the icon's
 * shareable URI is added only on success. The favorite count is updated right after the load is
 * started.
 */
package com.xiaomi.appuniverse.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.business_ui.main.mine.vm.MineViewState;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;

import java.util.ArrayList;

public class FavoriteUtil {
    private static final String ACTION = "com.miui.personalassistant.action.FAVORITE";
    private static final String ACTION_FAV = "action_fav";
    private static final String BUNDLES = "bundles";
    private static final String MATCH_ACTION = "matchAction";
    private static final String MATCH_COMPONENT = "matchComponent";
    private static final String PACKAGE = "com.miui.personalassistant";
    private static final String REQUIRED_PERMISSION = "com.miui.personalassistant.permission.FAVORITE";
    private static final String TARGET_DATA = "targetData";
    private static final String TARGET_IMAGE = "targetImage";
    private static final String TARGET_TITLE = "targetTitle";
    private static final String TARGET_URL = "targetUrl";

    /**
     * A null appInfo sends nothing and leaves the count alone. isFavorite travels as the
     * action_fav extra, true to add and false to remove.
     */
    public static void sendFavoriteBroadcast(AppInfo appInfo, boolean isFavorite) {
        if (appInfo != null) {
            Context context = AppGlobals.getContext();
            final Bundle bundle = new Bundle();
            // With an empty class name this flattens to the package name followed by "/".
            bundle.putString("matchComponent", new ComponentName(context.getPackageName(), "").flattenToString());
            bundle.putString("matchAction", "android.intent.action.VIEW");
            bundle.putString("targetData", "market://details?appId=" + appInfo.appId);
            bundle.putString("targetUrl", "https://app.xiaomi.com/details?id=" + appInfo.packageName);
            // The title is built from the system-locale context, filled in with the app's display
            // name.
            bundle.putString("targetTitle", AppGlobals.getSysLocaleContext().getString(com.xiaomi.appuniverse.R.string.global_favorite_title, new Object[]{appInfo.displayName}));
            ArrayList bundles = new ArrayList(1);
            bundles.add(bundle);
            final Intent intent = new Intent(ACTION);
            intent.putParcelableArrayListExtra("bundles", bundles);
            intent.putExtra("action_fav", isFavorite);
            // setPackage limits delivery to that one app. sendBroadcast with a permission string
            // below reaches only receivers that hold that permission.
            intent.setPackage("com.miui.personalassistant");
            // Each callback writes into the same Bundle instance the list already holds, which is
            // why bundle and intent are final. Each of the three outcomes sends the intent once.
            ImageLoader.getImageLoader().loadImage(ImageUtils.getDefaultIcon(appInfo), new Image.ImageLoadCallback() {
                @Override
                public void onImageLoadCanceled(Image image) {
                    AppGlobals.getContext().sendBroadcast(intent, "com.miui.personalassistant.permission.FAVORITE");
                }

                @Override
                public void onImageLoadFailed(Image image) {
                    AppGlobals.getContext().sendBroadcast(intent, "com.miui.personalassistant.permission.FAVORITE");
                }

                @Override
                public void onImageLoadSuccessful(Image image) {
                    Uri imageUriForShared = ImageUtils.getImageUriForShared(image);
                    if (imageUriForShared != null) {
                        bundle.putString("targetImage", imageUriForShared.toString());
                    }
                    AppGlobals.getContext().sendBroadcast(intent, "com.miui.personalassistant.permission.FAVORITE");
                }
            });
            // Runs as soon as loadImage returns, whether or not the broadcast has gone out yet: +1
            // for add, -1 for remove.
            MineViewState.Companion.recordFavourite(isFavorite ? 1 : -1);
        }
    }
}
