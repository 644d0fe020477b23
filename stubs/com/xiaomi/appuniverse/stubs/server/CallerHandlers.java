/*
 * Stand-in part: what other apps and the system ask the stand-in for the store's server (see
 * StoreServer) about: the package installer's APK checks (pi/pinstaller/*, encrypted as the app's
 * ConnectionRSA and ParameterInterceptor do it, with the key pair whose certificate the app ships
 * as assets/tserver.cer), launcher folders, direct-mail grants and preloads, the system update
 * service's config and contents, cloud-game shortcuts, reverse-ad pages and shopping products.
 * Direct mail is granted to the client ids catalogue.json registers, for the styles STYLE_LAYOUTS
 * names; reverse ads and shopping products are the catalogue's listed apps, by id.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

final class CallerHandlers {

    /** The private key of the certificate in the app's assets/tserver.cer (RSA, 1024 bits). */
    private static final String SERVER_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBANS2CAvD4MYKy2FP"
            + "q3HdSn0EWpuO7+sNYDL5EtDwHer5tEPCwR1ATTIuyByCDIuCbP//TWtjNBFQglzi"
            + "UpfC4y2h0KzS6etwDN3ka/ICrNUD4H30dD5Qf6ebWiG/XSIFTQw6Q5/2Mqmn/d11"
            + "daxWFKYC6V6Cafb8cDoVvYaTvn3hAgMBAAECgYA+rVCbnuEpmd6p0t7y00Dyq4jD"
            + "U4/wU+Wnv2rC9C3soh1y5f0fUGYuxkgi1lM5/Hl/yUuXvAiInY98LRgnLb7glssi"
            + "mzfcBwEGpJFp9+Jvep0qKmO3r+emQEttA4Em7QZnDKbqY2ExPg0eldmmfq5qIs2z"
            + "TIcgD4qO3i39xixyLQJBAOn9PfuT4o8CjVSpSjv87v8ZmJpnoj7pUCiufBEiqt5R"
            + "jt2xvl18mswsk39UGLaSdLQFmGnYDX449xTOcmlgqIMCQQDouGJPE94FoMhoTsWB"
            + "xgF/xvp2WpWhhiPM8+6NtR+412dryfunv/PZ/x9DFUh60LN/zyG8iVBekF4oJikz"
            + "oUrLAkEAuKz8F6xfmvmrrE803OXDh6mfDPaQUlD4yDL2jtuqum7qcEUR910aG91u"
            + "yIcKPkaXP2JPKfKwq5ewQ0axfEQimwJAKGRwc8c//vwULL6XW1nxwqrXqBk65Wkx"
            + "543jNudcFSoWAkhxjIEtowW7+FnGVcLJlQJvmZi/wVoPbaqJ9jMllwJAehtG5qNJ"
            + "Ovcr4/7TUvSzu+bvIUjyYRhJ9N3STceOXPMzk1uT5FjChaz20HVNjGM3YPfIIxQN"
            + "lyCaWbISQPIl8g==";

    /** ApkVerifyInfo.status of the stand-in: the catalogue holds the package, or it does not. */
    private static final int VERIFY_KNOWN = 0;
    private static final int VERIFY_UNKNOWN = 2;

    /** The card styles the stand-in grants a registered client, with their layout (UiConfig.layoutType). */
    private static final Map<Integer, String> STYLE_LAYOUTS = Map.of(3, "bottomMiniCard", 4, "popupMiniCard", 5, "floatCard");

    /** DownloadAuthManager.DownloadGrantCode.CLIENTID: downloads within the caller's quota. */
    private static final int GRANT_CLIENT_ID = 2;

    private final Catalogue catalogue;

    CallerHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // MarketService.getVerifyInfo / getApkCheckInfo: ConnectionBuilder.newRSAConnection(
        // Constants.PI_INSTALLER_URL + "verify" / "apkcheck"), results by token at "...result"
        server.route("pi/pinstaller/verify", this::verify);
        server.route("pi/pinstaller/verifyresult", this::verify);
        server.route("pi/pinstaller/apkcheck", this::verify);
        server.route("pi/pinstaller/apkcheckresult", this::verify);
        // MarketService.getWhiteSet(V2): newConnection(Constants.PI_INSTALLER_URL + "judge")
        server.route("pi/pinstaller/judge", this::whiteSet);
        // DesktopRecommendService / MarketService.loadDesktopRecommendInfo(V2, V3):
        // Constants.DESKTOP_RECOMMEND_URL, packageName list, folderName, count
        server.route("desktop/recommend", this::folderRecommend);
        // MarketService.getCategory(V2): Constants.DESKTOP_CATEGORY_QUERY_URL, packageName list
        server.route("desktop/category", this::folderCategory);
        // MarketService.getDesktopFolderConfig: Constants.DESKTOP_FOLDER_CONFIG_URL
        server.route("desktop/folderConfig", this::folderConfig);
        // PreloadAppDetailUtil.fetchAppDetailsPreload -> getAppDetailsPreload (API_DETAIL_PRELOAD)
        server.route("app/preload/config", this::preloadConfig);
        // XmsfConfig.pullXmsfConfig / pullAppUpdateContents -> getXmsfConfig (API_XMSF_CONFIG),
        // getAppUpdateServiceContents (API_APP_UPDATE_SERVICE_CONTENTS)
        server.route("config/systemConfig", this::systemConfig);
        server.route("config/systemLevelUpdateContents", this::systemUpdateContents);
        // CloudGameIconUtils.getCloudGameIconInfo -> getCloudGameIconInfo (API_CLOUD_GAME_INFO), pkgName
        server.route("game/cloudGame/dInfo", this::cloudGame);
        // WebReverseAdDataCache.cache, ConsumeReverseAdDataManager: NileCoroutineServiceApi, identifier
        server.route("reverseAd/web/list", this::reverseAdList);
        server.route("reverseAd/web/info", this::reverseAd);
        server.route("reverseAd/extInfo", this::reverseAdExt);
        // ShoppingReverseAdDataCache.cache / ShoppingReverseAdDataManager: API_SHOPPING_PRODUCT(_CONFIG)
        server.route("shopping/cms", this::shoppingConfig);
        server.route("shopping/product", this::shoppingProduct);
    }

    /**
     * DmGrantResult for a detail request of a direct-mail link (checkPermission): the style the
     * link asks for (or else the one the client's preload of the package names), the passing
     * back of statuses and, when the link asks for startDownload, the download's start without a
     * tap (AutoDownloadManager.canAutoDownloadDm), granted when the catalogue registers the
     * caller's client id and the stand-in has a layout for the style; else null (no grant).
     */
    static Map<String, Object> dmGrant(Catalogue catalogue, StoreServer.Request request) {
        String query = request.param("deeplinkParams");
        Map<String, String> link = new HashMap<>();
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                link.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        Map<?, ?> preloads = catalogue.directMailClients.get(request.param("appClientId"));
        Object style = preloads == null ? null : preloads.get(request.param("packageName"));
        try {
            style = Integer.valueOf(link.getOrDefault("detailStyle", String.valueOf(style)));
        } catch (NumberFormatException e) {
            style = null;
        }
        if (!"true".equals(request.param("checkPermission")) || preloads == null || !STYLE_LAYOUTS.containsKey(style)) {
            return null;
        }
        return Json.object(
                "styleInfoCheck", Json.object("checkCode", 0,
                        "data", Json.object("layoutType", STYLE_LAYOUTS.get(style), "detailStyle", style)),
                "autoDownloadCheck", "true".equals(link.get("startDownload"))
                        ? Json.object("checkCode", 0, "data", Json.object("autoDownload", true)) : null,
                "passBackStatusCheck", Json.object("checkCode", 0, "data", Json.object("passBackStatus", true)));
    }

    /** "grantCode" of an app detail: a registered direct-mail client downloads within its quota. */
    static int downloadGrant(Catalogue catalogue, StoreServer.Request request) {
        return catalogue.directMailClients.containsKey(request.param("callerPackage")) ? GRANT_CLIENT_ID : 0;
    }

    /** ApkVerifyInfo as DataParser.getApkVerifyInfo reads it, for the package the APK holds. */
    private Object verify(StoreServer.Request request) throws IOException {
        // the app puts the Base64 text into the query as it is, so its '+' arrive decoded as spaces
        Map<?, ?> params = (Map<?, ?>) Json.parse(new String(rsa(Cipher.DECRYPT_MODE,
                Base64.getMimeDecoder().decode(request.param("params").replace(' ', '+'))), StandardCharsets.UTF_8));
        Catalogue.App app = catalogue.byPackage((String) params.get("packageName"));
        Map<String, Object> json = Json.object("nonce", params.get("nonce"), "timeStamp", params.get("timeStamp"),
                "status", app == null ? VERIFY_UNKNOWN : VERIFY_KNOWN);
        if (app != null) {
            json.putAll(Json.object("appId", String.valueOf(app.id), "versionName", app.versionName,
                    "versionCode", app.versionCode, "updateLog", app.changeLog, "updateTime", app.updateTime,
                    "url", "market://details?id=" + app.packageName));
        }
        return encrypted(json);
    }

    /** The JSON text as ConnectionRSA reads an answer: RSA with the server key, then Base64. */
    static StoreServer.Reply encrypted(Object json) throws IOException {
        byte[] encrypted = rsa(Cipher.ENCRYPT_MODE, Json.write(json).getBytes(StandardCharsets.UTF_8));
        return new StoreServer.Reply(200, "text/plain; charset=utf-8", Base64.getEncoder().encode(encrypted));
    }

    /** The packages the store lists, which installs need not have verified. */
    private Object whiteSet(StoreServer.Request request) {
        List<String> packages = new ArrayList<>();
        for (Catalogue.App app : catalogue.listed()) {
            packages.add(app.packageName);
        }
        return Json.object("whiteSet", packages);
    }

    /**
     * The category a folder's apps share most, or the one named like the folder: the most common
     * category among the known packages sent, else the category whose name is the folderName.
     */
    private Catalogue.Category category(StoreServer.Request request) {
        Map<Catalogue.Category, Integer> counts = new LinkedHashMap<>();
        for (String packageName : request.param("packageName").split(",")) {
            Catalogue.App app = catalogue.byPackage(packageName);
            if (app != null) {
                counts.merge(app.category, 1, Integer::sum);
            }
        }
        Catalogue.Category best = null;
        for (Map.Entry<Catalogue.Category, Integer> entry : counts.entrySet()) {
            if (best == null || entry.getValue() > counts.get(best)) {
                best = entry.getKey();
            }
        }
        return best != null ? best : catalogue.categoryByName(request.param("folderName"));
    }

    /** {"categoryId", "categoryName"} as MarketService.getCategory(V2) reads it. */
    private Object folderCategory(StoreServer.Request request) {
        Catalogue.Category category = category(request);
        return category == null ? null : Json.object("categoryId", category.id, "categoryName", category.name);
    }

    /**
     * {"listApp", "cacheTime", "description"} as DataParser.getDesktopRecommendInfo and
     * getDesktopRecommendList read it: the other apps of the folder's category, by rating, as many
     * as "count" asks (6 if it does not), each with the store link its card opens.
     */
    private Object folderRecommend(StoreServer.Request request) {
        Catalogue.Category category = category(request);
        if (category == null) {
            return null;
        }
        List<String> inFolder = List.of(request.param("packageName").split(","));
        List<Object> apps = new ArrayList<>();
        for (Catalogue.App app : Catalogue.byRating(catalogue.inCategory(category))) {
            if (!inFolder.contains(app.packageName) && apps.size() < request.intParam("count", 6)) {
                Map<String, Object> json = Shapes.app(request.base, app);
                json.put("ads", 0);
                json.put("digest", category.name + ":" + app.id);
                json.put("uri", "market://details?id=" + app.packageName + "&ref=desktopFolder&refPosition=" + apps.size());
                apps.add(json);
            }
        }
        return Json.object("listApp", apps, "cacheTime", 300000,
                "description", "More " + category.name, "host", Shapes.imageHost(request.base));
    }

    /** The launcher folders the store knows: one per top-level category. */
    private Object folderConfig(StoreServer.Request request) {
        List<Object> folders = new ArrayList<>();
        for (Catalogue.Category category : catalogue.categories) {
            if (category.parent == 0) {
                folders.add(Json.object("categoryId", category.id, "folderName", category.name));
            }
        }
        return Json.object("folders", folders);
    }

    /**
     * {"appCache": [{"callerPackage", "packageName", "detailStyle"}]} as
     * PreloadAppDetailUtil.fetchAppDetailsPreload reads it: each registered client's preloads.
     */
    private Object preloadConfig(StoreServer.Request request) {
        List<Object> entries = new ArrayList<>();
        for (Map.Entry<String, Map<?, ?>> client : catalogue.directMailClients.entrySet()) {
            for (Map.Entry<?, ?> preload : client.getValue().entrySet()) {
                Catalogue.App app = catalogue.byPackage((String) preload.getKey());
                entries.add(Json.object("callerPackage", client.getKey(), "packageName", app.packageName,
                        "appId", String.valueOf(app.id), "detailStyle", String.valueOf(preload.getValue())));
            }
        }
        return Json.object("appCache", entries);
    }

    /** {"appUpdateService"}: the store whose updates the system update service offers. */
    private Object systemConfig(StoreServer.Request request) {
        Catalogue.App self = catalogue.self();
        return Json.object("appUpdateService", Json.object("marketPackage", self.packageName,
                "marketVersionCode", self.versionCode));
    }

    /** AppUpdateContents for the system update service of the versions the request names. */
    private Object systemUpdateContents(StoreServer.Request request) {
        return Json.object("useExpId", "xmsf" + request.param("xmsfVersion") + "_hook" + request.param("updateHookVersion"));
    }

    /** {"host", "dInfo": {"gameCloudName", "gameCloudIcon"}} for a catalogue game, as CloudGameIconInfo reads it. */
    private Object cloudGame(StoreServer.Request request) {
        Catalogue.App app = catalogue.byPackage(request.param("pkgName"));
        if (app == null || !app.isGame()) {
            return null;
        }
        return Json.object("host", Shapes.imageHost(request.base),
                "dInfo", Json.object("gameCloudName", app.displayName, "gameCloudIcon", Shapes.icon(request.base, app)));
    }

    /** {"configs": {identifier: ad}, "apps": {appId: app}} as WebReverseAdDataCache reads it. */
    private Object reverseAdList(StoreServer.Request request) {
        Map<String, Object> configs = new LinkedHashMap<>();
        Map<String, Object> apps = new LinkedHashMap<>();
        for (Catalogue.App app : catalogue.listed()) {
            configs.put(String.valueOf(app.id), Json.object("identifier", String.valueOf(app.id), "appId", app.id));
            apps.put(String.valueOf(app.id), Shapes.app(request.base, app));
        }
        return Json.object("configs", configs, "apps", apps);
    }

    /** One reverse ad, the listed app whose id is the identifier, with the app. */
    private Object reverseAd(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("identifier"));
        if (app == null || !app.listed) {
            return null;
        }
        return Json.object("identifier", String.valueOf(app.id), "appId", app.id, "app", Shapes.app(request.base, app));
    }

    /** {"app"}: what ConsumeReverseAdDataManager.onRequestAdExtCompleted merges into the cached ad. */
    private Object reverseAdExt(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("identifier"));
        return app == null || !app.listed ? null : Json.object("app", Shapes.app(request.base, app));
    }

    /** {"data": [{"productId", "configId", "backUrl"}]}, one product per listed app. */
    private Object shoppingConfig(StoreServer.Request request) {
        List<Object> data = new ArrayList<>();
        for (Catalogue.App app : catalogue.listed()) {
            data.add(product(request, app));
        }
        return Json.object("data", data, "host", Shapes.imageHost(request.base));
    }

    /** The product of the listed app whose id is product_id. */
    private Object shoppingProduct(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("product_id"));
        return app == null || !app.listed ? null : Json.object("data", product(request, app));
    }

    private static Map<String, Object> product(StoreServer.Request request, Catalogue.App app) {
        return Json.object("productId", String.valueOf(app.id), "configId", "1",
                "backUrl", "market://details?id=" + app.packageName, "app", Shapes.app(request.base, app));
    }

    /** RSA with the server key, block by block as RSAUtil does (117 bytes in, 128 out). */
    private static byte[] rsa(int mode, byte[] data) throws IOException {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SERVER_KEY)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(mode, key);
            int block = mode == Cipher.ENCRYPT_MODE ? 117 : 128;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += block) {
                out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
            }
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
