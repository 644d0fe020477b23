/*
 * Stand-in part: the JSON shapes that the stand-in for the store's server (see StoreServer) sends.
 * An app is written once with the keys that both readers of an app use: DataParser.parseAppInfo
 * (org.json) and the Moshi beans BaseAppDataBean / AppInfoNative; cards are {"type", "data"}
 * entries of a feed's "list", as common/utils/ComponentParser reads them.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Shapes {

    private Shapes() {
    }

    static String icon(String base, Catalogue.App app) {
        return base + "/img/icon_" + app.packageName + ".png";
    }

    static List<String> screenshots(String base, Catalogue.App app) {
        List<String> urls = new ArrayList<>();
        for (int i = 1; i <= app.screenshots; i++) {
            urls.add(base + "/img/shot_" + app.packageName + "_" + i + ".png");
        }
        return urls;
    }

    /** Image host for relative image paths (DataParser.getAppDetail hands it to Image). */
    static String imageHost(String base) {
        return base + "/img/";
    }

    static Map<String, Object> app(String base, Catalogue.App app) {
        boolean sub = app.level1 != app.category;
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < app.tags.size(); i++) {
            tags.add(Json.object("tagId", app.tagIds.get(i), "tagName", app.tags.get(i)));
        }
        List<String> screenshots = screenshots(base, app);
        return Json.object(
                "id", app.id,
                "appId", app.id,
                "packageName", app.packageName,
                "displayName", app.displayName,
                "versionCode", app.versionCode,
                "versionName", app.versionName,
                "publisherName", app.publisher,
                "ratingScore", app.rating,
                "commentScore", app.rating,
                "ratingTotalCount", app.ratingCount(),
                "apkSize", app.apkSize,
                "updateTime", app.updateTime,
                "downloadCount", app.downloads,
                "icon", icon(base, app),
                "screenshot", String.join(",", screenshots),
                "screenShotList", screenshots,
                "level1CategoryId", app.level1.id,
                "level1CategoryName", app.level1.name,
                "level2CategoryId", sub ? app.category.id : null,
                "level2CategoryName", sub ? app.category.name : null,
                "categoryId", String.valueOf(app.category.id),
                "briefShow", app.brief,
                "introduction", app.description,
                "changeLog", app.changeLog,
                "appTags", tags,
                "releaseKeyHash", "",
                "subscribeState", app.subscribeState(),
                // the pre-registration ends on the release day (DetailHeaderView's "Online on")
                "subscribeEndTime", app.preRegister() ? app.releaseTime : null,
                // AppInfoV3 / BaseAppDataBean.popupAfterDownload: PromoteActivationBean as JSON text
                "popupAfterDownload", app.popupAfterDownload == null ? null : Json.write(app.popupAfterDownload),
                // AppInfo.isCloudGame / BaseAppDataBean.isCloudGame: publishType 93 is a cloud game
                "publishType", app.cloudGame ? 93 : null,
                "fitness", 0,
                "unfitnessType", 0);
    }

    static List<Object> apps(String base, List<Catalogue.App> apps) {
        List<Object> list = new ArrayList<>();
        for (Catalogue.App app : apps) {
            list.add(app(base, app));
        }
        return list;
    }

    static Map<String, Object> card(String type, Object data) {
        return Json.object("type", type, "data", data);
    }

    /** A card whose data holds "listApp" (ListAppsData); showTitle makes the title visible. */
    static Map<String, Object> appsCard(String base, String type, String title, List<Catalogue.App> apps) {
        return card(type, appsData(base, title, apps));
    }

    /** ListAppsData: a card's data, or one group of a rank card's "rankCategory". */
    static Map<String, Object> appsData(String base, String title, List<Catalogue.App> apps) {
        return Json.object(
                "title", title,
                "host", imageHost(base),
                "thumbnail", imageHost(base),
                "uiConfig", Json.object("showTitle", title != null, "showDldBtn", true,
                        "showApkSize", true, "showCommentScore", true, "showDesc", true),
                "listApp", apps(base, apps));
    }

    /** A feed page as NativeFeedFragment / BaseViewModel.parseResponse read it. */
    static Map<String, Object> feed(List<Object> cards, boolean hasMore) {
        return Json.object("list", cards, "hasMore", hasMore, "serverTimestamp", System.currentTimeMillis());
    }
}
