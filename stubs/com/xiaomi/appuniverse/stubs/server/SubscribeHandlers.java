/*
 * Stand-in part: pre-registration (subscribe) of the stand-in for the store's server (see
 * StoreServer). A catalogue game with a "release" day after the store's day can be pre-registered;
 * the pre-registrations are kept in memory, and once the day comes the game is out and in the
 * auto-download answer.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.util.ArrayList;
import java.util.List;

final class SubscribeHandlers {

    private final Catalogue catalogue;

    SubscribeHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // SubscribeAppManager.subscribe -> DefaultRepository.subscribeApp -> CommonServiceApi.subscribeApp,
        // POST with packageName, ref, refs, refPosition; SubscribeResult {code, message}
        server.route("subscribe/add", request -> subscribe(request, true));
        // SubscribeAppManager.unsubscribe -> CommonServiceApi.unsubscribeApp, the same parameters
        server.route("subscribe/cancel", request -> subscribe(request, false));
        // GameSubscribeWebFragment -> CommonServiceApi.exposureGameSubscribeTab, POST appIds
        server.route("subscribe/tabExposure", request -> Json.object("code", 0));
        // SubscribeAppManager.upload: newLoginConnection(Constants.SUBSCRIBE_INSTALLED_GAME_UPLOAD_URL),
        // POST packageNames of the pre-registered games installed
        server.route("subscribe/installedGames", request -> Json.object("code", 0));
        // AutoDownloadManager.checkSubscribeGamesFromServer: newLoginConnection(Constants.GAMES_DOWNLOAD_URL),
        // GET; read by DataParser.getAppList
        server.route("game/autodownload", this::released);
    }

    /**
     * Code 0 when the game is open for pre-registration (adding again, or cancelling one that is
     * not pre-registered, changes nothing); 1 for an unknown package; 2 for an app out already.
     */
    private Object subscribe(StoreServer.Request request, boolean add) {
        Catalogue.App app = catalogue.byPackage(request.param("packageName"));
        if (app == null) {
            return Json.object("code", 1, "message", "unknown package");
        }
        if (!app.preRegister()) {
            return Json.object("code", 2, "message", app.displayName + " is out already");
        }
        app.subscribed = add;
        return Json.object("code", 0, "message", "");
    }

    /** {"listApp": [...]}: the pre-registered games whose release day has come. */
    private Object released(StoreServer.Request request) {
        List<Catalogue.App> apps = new ArrayList<>();
        for (Catalogue.App app : catalogue.all()) {
            if (app.subscribed && app.releaseTime != 0 && !app.preRegister()) {
                apps.add(app);
            }
        }
        return Json.object("listApp", Shapes.apps(request.base, apps),
                "host", Shapes.imageHost(request.base),
                "thumbnail", Shapes.imageHost(request.base));
    }
}
