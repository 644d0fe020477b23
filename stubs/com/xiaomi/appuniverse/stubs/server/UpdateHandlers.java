/*
 * Stand-in part: update checks, self-update and download information of the stand-in for the
 * store's server (see StoreServer). An update is offered only where the catalogue's versionCode is
 * higher than the one the request carries; the update priority puts the best-rated first; download
 * answers describe the APK files the build packaged (Catalogue.apkFile), with their real size and MD5.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

final class UpdateHandlers {

    private final Catalogue catalogue;

    UpdateHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // LocalAppManager.getUpdateInfoFromServer: newBuilder(Constants.APPS_UPDATE_URL), POST
        // packageName and versionCode as comma lists
        server.route("update/check", this::updates);
        // LocalAppManager diff-size query: newBuilder(Constants.APPS_UPDATE_DIFF_URL), POST
        server.route("update/diff", this::diffs);
        // UpdatePriorityUtils.queryUpdatePriority: newBuilder(Constants.APPS_UPDATE_PRIORITY_URL), POST
        // packageName as a comma list
        server.route("update/priority", this::priority);
        // LocalAppManager.checkAndUpdateHDIcons: newBuilder(Constants.NON_UPDATABLE_APPS_INFO), POST
        server.route("update/appsInfo", this::appsInfo);
        // AppUniverseSelfUpdateHelperKt.checkSelfUpdate: newSimpleBuilder(Constants.MARKET_SELF_UPDATE),
        // GET with marketVersion
        server.route("selfupdate/check", this::selfUpdateCheck);
        // SelfUpdateService.checkAndUpdateMarket: newSimpleBuilder(Constants.MARKET_SELF_UPDATE_URL);
        // SelfUpdateManager.fetchUpdateMarketAppInfo -> CoroutineRepository.getSelfUpdateResponse
        // -> UpdateCoroutineServiceApi.getMarketUpdateInfo
        server.route("selfupdate/info", this::updates);
        // AppBundleImpl.startConnectAndDownload: UriUtils.connect(Constants.DOWNLOAD_URL, appId)
        server.route("download/{}", this::downloadInfo);
        // SelfUpdateService.getApkDownloadInfo: newSimpleBuilder(Constants.DOWNLOAD_SELF_UPDATE_URL, appId)
        server.route("selfupdate/download/{}", this::downloadInfo);
        // JumpMarketDpUtil -> CoroutineRepository.getMarketDeeplinkResponse -> getMarketDeeplink
        // (API_MARKET_DEEPLINK), param package
        server.route("featuredV5/deeplink", this::marketDeeplink);
    }

    /** Catalogue apps whose versionCode is above the one sent for the same package. */
    private List<Catalogue.App> newer(StoreServer.Request request) {
        String[] packages = request.param("packageName").split(",");
        String[] versions = request.param("versionCode").split(",");
        List<Catalogue.App> result = new ArrayList<>();
        for (int i = 0; i < packages.length; i++) {
            Catalogue.App app = catalogue.byPackage(packages[i]);
            if (app == null) {
                continue;
            }
            long installed;
            try {
                installed = i < versions.length ? Long.parseLong(versions[i].trim()) : 0;
            } catch (NumberFormatException e) {
                installed = 0;
            }
            if (app.versionCode > installed) {
                result.add(app);
            }
        }
        return result;
    }

    /**
     * {"listApp": [...]} as DataParser.getAppList, SelfUpdateService.parseData and SelfUpdateManager
     * read it, with what LocalAppManager.checkUpdateFromServer reads beside it: the launcher
     * operation icon (OperateIconConfig) of each catalogue package sent, and the packages sent that
     * the store offers 64-bit builds of.
     */
    private Object updates(StoreServer.Request request) {
        List<Object> icons = new ArrayList<>();
        List<String> support64 = new ArrayList<>();
        for (String packageName : request.param("packageName").split(",")) {
            Catalogue.App app = catalogue.byPackage(packageName);
            if (app != null) {
                icons.add(Json.object("packageName", app.packageName, "operateId", app.id,
                        "icon", Shapes.icon(request.base, app), "iconId", app.packageName + "-" + app.versionCode,
                        "iconStartTimestamp", app.updateTime));
                if (app.support64) {
                    support64.add(app.packageName);
                }
            }
        }
        return Json.object("listApp", Shapes.apps(request.base, newer(request)),
                "host", Shapes.imageHost(request.base),
                "thumbnail", Shapes.imageHost(request.base),
                "operateIconConfigList", icons,
                "support64Pkgs", support64);
    }

    /** No patch files exist, so every updatable package reports diffFileSize -1 (no diff). */
    private Object diffs(StoreServer.Request request) {
        List<Object> list = new ArrayList<>();
        for (Catalogue.App app : newer(request)) {
            list.add(Json.object("id", String.valueOf(app.id), "diffFileSize", -1));
        }
        return Json.object("apkDiffInfoList", list);
    }

    /**
     * {"orderScheme": 0, "appInfos": [{"packageName", "updatePriority"}]}: orderScheme 0 has the app
     * sort its update list by updatePriority, highest first; the best-rated of the catalogue packages
     * sent gets the highest.
     */
    private Object priority(StoreServer.Request request) {
        List<Object> priorities = new ArrayList<>();
        List<Catalogue.App> ranked = Catalogue.byRating(sent(request));
        for (int i = 0; i < ranked.size(); i++) {
            priorities.add(Json.object("packageName", ranked.get(i).packageName, "updatePriority", ranked.size() - i));
        }
        return Json.object("orderScheme", 0, "appInfos", priorities);
    }

    /** The catalogue apps of the packages the request sends. */
    private List<Catalogue.App> sent(StoreServer.Request request) {
        List<Catalogue.App> apps = new ArrayList<>();
        for (String packageName : request.param("packageName").split(",")) {
            Catalogue.App app = catalogue.byPackage(packageName);
            if (app != null) {
                apps.add(app);
            }
        }
        return apps;
    }

    private Object appsInfo(StoreServer.Request request) {
        return Json.object("listApp", Shapes.apps(request.base, sent(request)));
    }

    /** AppUniverseInfo: code 0 with the APK's URL when the catalogue's store version is newer. */
    private Object selfUpdateCheck(StoreServer.Request request) {
        Catalogue.App self = catalogue.self();
        long running = request.longParam("marketVersion", Long.MAX_VALUE);
        if (self == null || self.versionCode <= running) {
            return Json.object("code", -1, "msg", "This is the newest version.");
        }
        return Json.object("code", 0, "msg", "Version " + self.versionName + " is available.",
                "data", request.base + "/apk/" + self.apkName());
    }

    /**
     * One answer read two ways: AppBundleInfo (Gson, "host" + "apks") for app downloads and
     * DataParser.parseDownloadInfo ("host" + "apk", "apkHash") for the self-update.
     */
    Object downloadInfo(StoreServer.Request request) throws IOException {
        Catalogue.App app = catalogue.byId(request.parts.get(0));
        if (app == null) {
            return null;
        }
        File apk = catalogue.apkFile(app);
        if (!apk.isFile()) {
            System.err.println("store server: no APK file " + apk.getAbsolutePath());
            return StoreServer.Reply.notFound("the APK of " + app.packageName + " was not built");
        }
        // the signed-in account's install history (AccountHandlers)
        catalogue.downloaded(AccountHandlers.account(request), app);
        String hash = md5(Files.readAllBytes(apk.toPath()));
        List<Object> apks = new ArrayList<>();
        apks.add(Json.object("module", "main", "type", "standalone", "url", app.apkName(),
                "hash", hash, "size", apk.length()));
        return Json.object(
                "host", request.base + "/apk/",
                "apk", app.apkName(),
                "apkHash", hash,
                "apkSize", apk.length(),
                "fitness", 0,
                "unfitnessType", 0,
                "releaseKeyHash", "",
                "versionCode", app.versionCode,
                "versionName", app.versionName,
                "bspatchVersion", 0,
                "downloadCtl", 0,
                // the files are fetched by the app's own engine: the platform download provider's
                // other engine reads columns (hint, errorMsg) that only the vendor's provider has
                "useSelfEngine", true,
                "apks", apks);
    }

    /** {"data": deep link}: a details link for the package, for the system store to open. */
    private Object marketDeeplink(StoreServer.Request request) {
        Catalogue.App app = catalogue.byPackage(request.param("package"));
        if (app == null) {
            return null;
        }
        return Json.object("data", "market://details?id=" + app.packageName + "&appId=" + app.id);
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
