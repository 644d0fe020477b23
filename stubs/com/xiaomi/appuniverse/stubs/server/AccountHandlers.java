/*
 * Stand-in part: what lies behind sign-in on the stand-in for the store's server (see StoreServer):
 * the account's favourites and its install history. A request names its account by the service
 * token of its Cookie header (as a signed-in app sends it); the favourites and the apps whose
 * download the server answered for that account (UpdateHandlers), with the time of each, are kept
 * in the Catalogue, in memory only. A request without an account gets empty lists, and its
 * changes are refused.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AccountHandlers {

    private static final int PAGE_SIZE = 20;

    private final Catalogue catalogue;

    AccountHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    /** The signed-in account the request names, or "". */
    static String account(StoreServer.Request request) {
        return request.cookie("serviceToken");
    }

    void register(StoreServer server) {
        // FavoriteViewModel -> CoroutineRepository.getFavoriteList (API_FAVORITE_LIST), GET page,
        // stamp; read by DataParser.getAppList
        server.route("app/favorite/favoritelist", request -> page(request, catalogue.favourites(account(request))));
        // FavoriteController / FavoriteControllerH5: newLoginConnection(Constants.ADD_FAVORITE_URL),
        // POST appId; {"code"}: 1 done, -1 refused
        server.route("app/favorite/add", request -> favourite(request, true));
        // the same with Constants.DELETE_FAVORITE_URL
        server.route("app/favorite/delete", request -> favourite(request, false));
        // DownloadHistoryViewModel -> CoroutineRepository.getDownloadRecord (API_DOWNLOAD_RECORD),
        // GET page, stamp, recordType (DownloadHistoryRvFragment: 1 the apps tab, 2 the games tab)
        server.route("downloadrecord", this::downloadRecord);
    }

    private Object favourite(StoreServer.Request request, boolean add) {
        Catalogue.App app = catalogue.byId(request.param("appId"));
        if (app == null || account(request).isEmpty()) {
            return Json.object("code", -1);
        }
        catalogue.favourite(account(request), app, add);
        return Json.object("code", 1);
    }

    private Object downloadRecord(StoreServer.Request request) {
        int type = request.intParam("recordType", 0);
        List<Catalogue.App> apps = new ArrayList<>();
        for (Catalogue.App app : catalogue.downloads(account(request))) {
            if (type == 0 || app.isGame() == (type == 2)) {
                apps.add(app);
            }
        }
        int page = request.intParam("page", 0);
        List<Object> listApp = new ArrayList<>();
        for (Catalogue.App app : Catalogue.page(apps, page, PAGE_SIZE)) {
            // DataParser.parseAppInfo's downloadTime: the day DownloadHistoryRvAdapter heads it with
            Map<String, Object> json = Shapes.app(request.base, app);
            json.put("downloadTime", catalogue.downloadTime(account(request), app));
            listApp.add(json);
        }
        return Json.object("listApp", listApp, "hasMore", Catalogue.hasMore(apps, page, PAGE_SIZE));
    }

    /** {"listApp", "hasMore"}: the page-th slice of apps, as BaseAppListViewModel reads it. */
    private Object page(StoreServer.Request request, List<Catalogue.App> apps) {
        int page = request.intParam("page", 0);
        return Json.object("listApp", Shapes.apps(request.base, Catalogue.page(apps, page, PAGE_SIZE)),
                "hasMore", Catalogue.hasMore(apps, page, PAGE_SIZE));
    }
}
