/*
 * Stand-in part: web-resource, zone and cloud configuration of the stand-in for the store's server
 * (see StoreServer). The web-resource bundle is a zip holding page_configuration, the bottom and top
 * tabs built from the catalogue (game category tabs come from its categories), and the
 * md5conf.json that WebResourceService checks; the client config and the first-run (provision)
 * pages are the catalogue's; the cloud config points the image host here and carries the
 * catalogue's float card times.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class ConfigHandlers {

    /** Fixed entry time, so the zip and its MD5 stay the same for the same catalogue. */
    private static final long ZIP_ENTRY_TIME = 1767225600000L;

    private final Catalogue catalogue;
    private final String pageConfiguration;
    private final byte[] webResources;
    private final String webResourcesMd5;

    ConfigHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
        pageConfiguration = Json.write(pageConfiguration());
        webResources = zip(pageConfiguration);
        webResourcesMd5 = UpdateHandlers.md5(webResources);
    }

    void register(StoreServer server) {
        // WebResourceService.checkAndUpdateLocalResources: CommonServiceApi.getResConfigInfo with
        // the URL Constants.WEB_RES_URL, or Constants.WEB_RES_URL_BACKGROUND for background checks
        server.route("webres", this::webResourceInfo);
        server.route("webres/background", this::webResourceInfo);
        // WebResourceService.tryDownloadWebRes: UriUtils.connect(UriUtils.connect(host, value), "webres")
        server.route("webres/files/{}/webres", this::webResourceZip);
        // ZoneManager.checkAndUpdateZoneConfig: ConnectionBuilder.newConnection(Constants.ZONE_CONFIG_URL),
        // param zoneKey; read by ZoneConfig
        server.route("zoneConfig", this::zoneConfig);
        // CloudConfigLoader: ConnectionBuilder.newBuilder(Constants.CLOUD_CONFIG_URL), param per
        // "c_" section with the md5 the app holds
        server.route("config/cloud", this::cloudConfig);
        // ProvisionConfig.loadProvisionConfig: ConnectionBuilder.newConnection(Constants.PREVISION_CONFIG_URL)
        server.route("config/provision", this::provisionConfig);
    }

    private static Map<String, Object> titles(String chinese, String english) {
        return Json.object("cn", chinese, "tw", chinese, "en", english);
    }

    /**
     * Tab urls are pages on the store's web host: PagerTabsInfo.getUrl drops a url whose host the app
     * does not trust, and a native tab with no url builds no view (as in assets/page_configuration).
     */
    private static Map<String, Object> tab(Map<String, Object> titles, String tag, String url, List<Object> subTabs) {
        return Json.object("title", titles, "tag", tag, "url", "https://app.market.vendor.example/apm/" + url,
                "showTitle", true, "subTabs", subTabs);
    }

    /** PageConfig JSON: "versionCode" and "tabs" (TabInfo.fromJSON, sub-tabs under "subTabs"). */
    private Map<String, Object> pageConfiguration() {
        List<Object> home = new ArrayList<>();
        home.add(tab(titles("精选", "Featured"), "native_market_feature", "featuredV5", null));
        // the short-drama tab when the catalogue holds a drama
        if (catalogue.listed().stream().anyMatch(app -> app.playletName != null)) {
            home.add(tab(titles("短剧", "Short dramas"), "native_market_playlet", "featuredV5/playletVideo", null));
        }
        home.add(tab(titles("直播", "Live"), "native_market_sub_live", "featuredV5/live", null));
        home.add(tab(titles("合集", "Collections"), "native_app_assemble_home", "app/assemble", null));

        List<Object> games = new ArrayList<>();
        games.add(tab(titles("推荐", "Recommended"), "native_market_suggest", "recommend/gameV2", null));
        for (Catalogue.Category category : catalogue.gameCategories()) {
            games.add(tab(titles(category.name, category.name),
                    "native_market_game_suggest_category?categoryId=" + category.id,
                    "game/category/" + category.id, null));
        }

        List<Object> ranks = new ArrayList<>();
        ranks.add(tab(titles("应用", "Apps"), "native_market_rank_software", "toplist/v4", rankTabs("software")));
        ranks.add(tab(titles("游戏", "Games"), "native_market_rank_game", "toplist/v4", rankTabs("game")));

        List<Object> mine = new ArrayList<>();
        mine.add(tab(titles("猜你喜欢", "You may like"), "native_market_myFavorite", "zone/find_what_you_love", null));

        List<Object> tabs = new ArrayList<>();
        Map<String, Object> homeTab = tab(titles("首页", "Home"), "native_market_home", "featuredV5", home);
        homeTab.put("defaultSelected", true);
        tabs.add(homeTab);
        tabs.add(tab(titles("游戏", "Games"), "native_market_game", "recommend/gameV2", games));
        tabs.add(tab(titles("排行", "Rank"), "native_market_rank", "toplist/v4", ranks));
        tabs.add(tab(titles("我的", "Mine"), "native_market_mine", "zone/find_what_you_love", mine));
        return Json.object("versionCode", catalogue.webResourceVersion, "tabs", tabs);
    }

    /**
     * A zone is a game category, named by its zoneKey (the category's name, any case): one tab
     * whose sub-tabs are the game category pages of the zone, as the game tab of
     * pageConfiguration shows them. ZoneManager drops an answer whose zoneKey is not the one asked for.
     */
    private Object zoneConfig(StoreServer.Request request) {
        String zoneKey = request.param("zoneKey");
        Catalogue.Category zone = catalogue.categoryByName(zoneKey);
        if (zone == null || (zone.id != Catalogue.GAMES_CATEGORY && zone.parent != Catalogue.GAMES_CATEGORY)) {
            return null;
        }
        List<Catalogue.Category> pages = zone.id == Catalogue.GAMES_CATEGORY ? catalogue.gameCategories() : List.of(zone);
        if (pages.isEmpty()) {
            return null;
        }
        List<Object> subTabs = new ArrayList<>();
        for (Catalogue.Category category : pages) {
            subTabs.add(tab(titles(category.name, category.name),
                    "native_market_game_suggest_category?categoryId=" + category.id,
                    "game/category/" + category.id, null));
        }
        List<Object> tabs = new ArrayList<>();
        tabs.add(tab(titles(zone.name, zone.name), "native_market_game", "game/category/" + pages.get(0).id, subTabs));
        return Json.object("zoneKey", zoneKey, "title", zone.name, "versionCode", catalogue.webResourceVersion,
                "tabs", tabs);
    }

    private static List<Object> rankTabs(String kind) {
        List<Object> tabs = new ArrayList<>();
        tabs.add(tab(titles("下载榜", "Most downloaded"), "native_rank_tab_v1_" + kind + "_download", "toplist/v4", null));
        tabs.add(tab(titles("飙升榜", "Rising"), "native_rank_tab_v1_" + kind + "_soar", "toplist/v4", null));
        tabs.add(tab(titles("好评榜", "Top rated"), "native_rank_tab_v1_" + kind + "_rating", "toplist/v4", null));
        return tabs;
    }

    /**
     * The files at the top of the zip other than page_configuration must be listed in
     * md5conf.json (WebResourceService.verifyWebResMd5); there are none, so the map is empty.
     */
    private static byte[] zip(String pageConfiguration) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                ZipEntry config = new ZipEntry("page_configuration");
                config.setTime(ZIP_ENTRY_TIME);
                zip.putNextEntry(config);
                zip.write(pageConfiguration.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                ZipEntry md5s = new ZipEntry("md5conf.json");
                md5s.setTime(ZIP_ENTRY_TIME);
                zip.putNextEntry(md5s);
                zip.write(Json.write(Json.object()).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * {"host", "webResourceInfo": {"versionCode", "md5", "value"}, "tabInfo", "clientConfig"}: the app
     * downloads host/value/webres when versionCode differs from its "resourceVersionCode"; tabInfo and
     * clientConfig (the catalogue's, as the JSON text ClientConfig parses) come when the version the
     * request names differs.
     */
    private Object webResourceInfo(StoreServer.Request request) {
        String version = String.valueOf(catalogue.webResourceVersion);
        Map<String, Object> answer = Json.object(
                "host", request.base + "/webres/files",
                "webResourceInfo", Json.object(
                        "versionCode", catalogue.webResourceVersion,
                        "md5", webResourcesMd5,
                        "value", version));
        if (request.longParam("tabVersionCode", -1) != catalogue.webResourceVersion) {
            answer.put("tabInfo", Json.object(
                    "versionCode", catalogue.webResourceVersion,
                    "md5", UpdateHandlers.md5(pageConfiguration.getBytes(StandardCharsets.UTF_8)),
                    "value", pageConfiguration));
        }
        int clientVersion = ((Number) catalogue.clientConfig.get("versionCode")).intValue();
        if (request.intParam("clientConfigVersionCode", -1) != clientVersion) {
            String clientConfig = Json.write(catalogue.clientConfig);
            answer.put("clientConfig", Json.object(
                    "versionCode", clientVersion,
                    "md5", UpdateHandlers.md5(clientConfig.getBytes(StandardCharsets.UTF_8)),
                    "value", clientConfig));
        }
        return answer;
    }

    private Object webResourceZip(StoreServer.Request request) {
        if (!request.parts.get(0).equals(String.valueOf(catalogue.webResourceVersion))) {
            return null;
        }
        return new StoreServer.Reply(200, "application/zip", webResources);
    }

    /**
     * Sections as CloudConfigItem reads them ({"configs", "md5", "sid"}); a section whose md5
     * the app already sent back is left out, so the app keeps its copy.
     */
    private Object cloudConfig(StoreServer.Request request) {
        Map<String, Object> sections = Json.object(
                "c_hostConfig", Json.object(
                        "imageHost", Shapes.imageHost(request.base),
                        "imageThumbnail", Shapes.imageHost(request.base)),
                "c_floatMiniCard", floatCardConfig());
        Map<String, Object> answer = Json.object();
        for (Map.Entry<String, Object> section : sections.entrySet()) {
            String md5 = UpdateHandlers.md5(Json.write(section.getValue()).getBytes(StandardCharsets.UTF_8));
            if (!md5.equals(request.param(section.getKey()))) {
                answer.put(section.getKey(), Json.object("configs", section.getValue(), "md5", md5, "sid", ""));
            }
        }
        return answer;
    }

    /**
     * FloatCardConfig.Config: the catalogue's default times, tap target and switch, and a
     * displayTime entry per direct-mail client with times of its own, its times as strings since
     * FloatWindowManager.removeFloatCardByDisplayTime parses them.
     */
    private Map<String, Object> floatCardConfig() {
        List<Object> displayTime = new ArrayList<>();
        for (Map<?, ?> client : catalogue.floatCardTimes) {
            displayTime.add(Json.object("packageName", client.get("clientId"),
                    "floatCardDisplayTime", String.valueOf(client.get("floatCardDisplayTime")),
                    "floatCardDisplayTimeWhenFinish", String.valueOf(client.get("floatCardDisplayTimeWhenFinish"))));
        }
        Map<String, Object> config = Json.object("displayTime", displayTime);
        for (Map.Entry<?, ?> entry : catalogue.floatCard.entrySet()) {
            config.put((String) entry.getKey(), entry.getValue());
        }
        return config;
    }

    /** {"config": [{"key", "description"}]} as ProvisionConfig reads it: the catalogue's first-run pages. */
    private Object provisionConfig(StoreServer.Request request) {
        return Json.object("config", catalogue.provision);
    }
}
