/*
 * Stand-in part: the pages beside an app's detail page for the stand-in for the store's server
 * (see StoreServer): third-party market search and detail (the catalogue's "markets" and the apps
 * that name one), the permission list, the developer's signature, a subject's app list (a subject
 * id is a catalogue category id) and the detail page's video (the app's placeholder clip).
 */
package com.xiaomi.appuniverse.stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AppPagesHandlers {

    private static final int PAGE_SIZE = 10;

    private final Catalogue catalogue;

    AppPagesHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // SearchViewModel with a market type (SearchThirdPartyActivity) -> getThirdPartSearchResult
        // (API_THIRD_PART_SEARCH_RESULT); params marketType, keyword, page
        server.route("thirdpart/search", this::marketSearch);
        // AppDetailViewModel with a market type (ThirdPartAppDetailActivity) -> getThirdPartAppDetail
        // (API_THIRD_PART_APP_DETAIL), and AppInfo's THIRD_PART_APP_DETAIL_URL; param marketType
        server.route("thirdpart/id/{}", this::marketDetail);
        // PermissionDataLoader -> CommonServiceApi.getAppPermissionInfo(APP_PERMISSION_INFO_URL);
        // params packageName, versionCode
        server.route("app/permission", this::permissions);
        // DeveloperCertificationActivity -> DetailViewModel.fetchDeveloperCertData ->
        // getDeveloperCertData (API_DEVELOPER_CERT_DATA); param packageName
        server.route("app/clientSign", this::developerSign);
        // RecommendGridListViewModel (JoinActivity "collections?id=") -> getRecommendGridList
        // (API_RECOMMEND_GRID_LIST); param page
        server.route("subject/{}", this::subject);
        // the video of DetailHandlers.appInfoCard, played by the detail page's player
        server.route("detailvideo/{}", this::video);
    }

    static String videoUrl(String base, Catalogue.App app) {
        return base + "/detailvideo/" + app.packageName + ".mp4";
    }

    /** An app of a third-party market: the store's app keys and "marketType". */
    private static Map<String, Object> marketApp(String base, Catalogue.App app) {
        Map<String, Object> json = Shapes.app(base, app);
        json.put("marketType", app.market);
        return json;
    }

    /** The shape of DataParser.getAdSearchList: the market's apps that hold the keyword. */
    private Object marketSearch(StoreServer.Request request) {
        String keyword = request.param("keyword");
        int page = request.intParam("page", 0);
        List<Catalogue.App> found = catalogue.search(catalogue.inMarket(request.param("marketType")), keyword);
        List<Object> apps = new ArrayList<>();
        for (Catalogue.App app : Catalogue.page(found, page, PAGE_SIZE)) {
            apps.add(marketApp(request.base, app));
        }
        return Json.object(
                "listApp", apps,
                "hasMore", Catalogue.hasMore(found, page, PAGE_SIZE),
                "keyWord", keyword,
                "host", Shapes.imageHost(request.base),
                "thumbnail", Shapes.imageHost(request.base));
    }

    /** {"app", "host", "thumbnail"} as DataParser.getAppDetail reads it, for a market's app. */
    private Object marketDetail(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.parts.get(0));
        if (app == null || app.market == null) {
            return null;
        }
        return Json.object(
                "app", marketApp(request.base, app),
                "host", Shapes.imageHost(request.base),
                "thumbnail", Shapes.imageHost(request.base));
    }

    /**
     * AppPermissionResponse: the app's permissions and their categories in the order met. The
     * descriptions are the catalogue's, so each entry is shown whether or not the device declares
     * the permission (forceDisplay).
     */
    private Object permissions(StoreServer.Request request) {
        Catalogue.App app = catalogue.byPackage(request.param("packageName"));
        if (app == null) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        List<Object> categories = new ArrayList<>();
        for (Object item : catalogue.permissions) {
            Map<?, ?> permission = (Map<?, ?>) item;
            if (!app.permissionIds.contains(((Number) permission.get("id")).intValue())) {
                continue;
            }
            if (!categories.contains(permission.get("category"))) {
                categories.add(permission.get("category"));
            }
            list.add(Json.object(
                    "id", permission.get("id"),
                    "name", permission.get("name"),
                    "summary", permission.get("summary"),
                    "description", permission.get("description"),
                    "category", permission.get("category"),
                    "type", Boolean.TRUE.equals(permission.get("sensitive")) ? 1 : 0,
                    "forceDisplay", true));
        }
        return Json.object("categoryOrder", categories, "permissionInfoList", list);
    }

    /** DeveloperCertInfo: who publishes the package, and the app's name, version and icon. */
    private Object developerSign(StoreServer.Request request) {
        Catalogue.App app = catalogue.byPackage(request.param("packageName"));
        if (app == null) {
            return null;
        }
        List<Object> developer = new ArrayList<>();
        developer.add(Json.object("itemName", "Developer", "itemValue", app.publisher));
        developer.add(Json.object("itemName", "Package", "itemValue", app.packageName));
        return Json.object(
                "developerSign", developer,
                "authenticatorSign", new ArrayList<>(),
                "appInfo", Json.object(
                        "displayName", app.displayName,
                        "versionName", app.versionName,
                        "icon", Shapes.icon(request.base, app),
                        "thumbnail", Shapes.imageHost(request.base),
                        "host", Shapes.imageHost(request.base)));
    }

    /** The shape of DataParser.getRecommendGroupResult: the category's apps by rating, paged. */
    private Object subject(StoreServer.Request request) {
        Catalogue.Category category;
        try {
            category = catalogue.category(Integer.parseInt(request.parts.get(0)));
        } catch (NumberFormatException e) {
            return null;
        }
        if (category == null) {
            return null;
        }
        int page = request.intParam("page", 0);
        List<Catalogue.App> apps = Catalogue.byRating(catalogue.inCategory(category));
        return Json.object(
                "listApp", Shapes.apps(request.base, Catalogue.page(apps, page, PAGE_SIZE)),
                "hasMore", Catalogue.hasMore(apps, page, PAGE_SIZE),
                "description", category.name,
                "host", Shapes.imageHost(request.base),
                "thumbnail", Shapes.imageHost(request.base));
    }

    /** The placeholder clip the app ships, for an app whose detail page shows a video. */
    private Object video(StoreServer.Request request) throws IOException {
        String name = request.parts.get(0);
        Catalogue.App app = name.endsWith(".mp4") ? catalogue.byPackage(name.substring(0, name.length() - 4)) : null;
        if (app == null || !app.detailVideo) {
            return null;
        }
        File file = new File("src/main/res/raw/guide_video.mp4");
        return new StoreServer.Reply(200, "video/mp4", Files.readAllBytes(file.toPath()));
    }
}
