/*
 * Stand-in part: the feed pages of the stand-in for the store's server (see StoreServer): home,
 * live, app-assemble, game, game-category, rank and zone tabs and the detail page's
 * detail and recommendation tabs. Each page is the catalogue filtered, sorted and cut into pages
 * by the request's "page" and "pageSize".
 */
package com.xiaomi.appuniverse.stubs.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class FeedHandlers {

    private static final int PAGE_SIZE = 8;

    private final Catalogue catalogue;

    FeedHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // NativeInTabFragmentInfoManager "native_market_feature" -> HomeVideoTabFragment ->
        // CoroutineRepository.getNativeResponse -> CommonCoroutineServiceApi.getHomeSuggest
        server.route("featuredV5", this::home);
        // "native_market_sub_live" -> LiveTabFragment -> getAppLiveInfo (API_LIVE)
        server.route("featuredV5/live", request -> appList(request, "verticalApps", "Live now",
                Catalogue.byDownloads(Catalogue.withTag(catalogue.listed(), "live"))));
        // "native_app_assemble_home" -> NativeAppAssembleFragment -> getAppAssembleData
        server.route("app/assemble", this::assemble);
        // "native_market_suggest" -> GameFeatureTabFragment -> getGameSuggest (API_GAME_SUGGEST)
        server.route("recommend/gameV2", this::games);
        // NativeGameCategoryTabFragment / NativeGameCategoryFragment -> NativeViewModel ->
        // getGameSuggestCategory -> getGameSuggestCategoryAsync (API_GAME_SUGGEST_CATEGORY)
        server.route("game/category/{}", this::gameCategory);
        // RankTabFragment ("native_rank_tab_*", param tabkey) -> getTopList (API_TOP_LIST)
        server.route("toplist/v4", this::rank);
        // "native_market_myFavorite" -> NativeInTabFragment -> getMineFavorite (API_MINE_FAVORITE)
        server.route("zone/find_what_you_love", request -> appList(request, "verticalApps", "You may like",
                Catalogue.byRating(catalogue.listed())));
        // "native_market_detail" -> DetailDetailFragment -> NativeViewModel -> getAppDetailDetailInfo
        server.route("app/detailtab/{}", this::detailTab);
        // "native_market_recommend" -> DetailRecommendFragment -> getAppDetailRecommendInfo
        server.route("app/recommendtab/{}", this::recommendTab);
    }

    private static int pageSize(StoreServer.Request request) {
        return Math.max(1, Math.min(50, request.intParam("pageSize", PAGE_SIZE)));
    }

    private Object appList(StoreServer.Request request, String type, String title, List<Catalogue.App> apps) {
        return appList(request, type, title, null, apps);
    }

    /** link, when given, goes with the title: a card's "more" (ListShowMoreBinder -> JumpUtils) opens it. */
    @SuppressWarnings("unchecked")
    private Object appList(StoreServer.Request request, String type, String title, String link, List<Catalogue.App> apps) {
        int page = request.intParam("page", 0);
        int size = pageSize(request);
        List<Object> cards = new ArrayList<>();
        List<Catalogue.App> slice = Catalogue.page(apps, page, size);
        if (!slice.isEmpty()) {
            Map<String, Object> card = Shapes.appsCard(request.base, type, page == 0 ? title : null, slice);
            if (page == 0 && link != null) {
                ((Map<String, Object>) card.get("data")).put("link", link);
            }
            cards.add(card);
        }
        return Shapes.feed(cards, Catalogue.hasMore(apps, page, size));
    }

    /**
     * Page 0 opens with the best-rated apps side by side, then all listed apps by downloads, and
     * ends with the catalogue's video clips.
     */
    private Object home(StoreServer.Request request) {
        int page = request.intParam("page", 0);
        int size = pageSize(request);
        List<Catalogue.App> all = Catalogue.byDownloads(catalogue.listed());
        List<Object> cards = new ArrayList<>();
        if (page == 0) {
            cards.add(Shapes.appsCard(request.base, "horizontalApps", "Top rated",
                    Catalogue.page(Catalogue.byRating(catalogue.listed()), 0, 6)));
        }
        List<Catalogue.App> slice = Catalogue.page(all, page, size);
        if (!slice.isEmpty()) {
            cards.add(Shapes.appsCard(request.base, "verticalApps", page == 0 ? "Popular" : null, slice));
        }
        List<InflowHandlers.Clip> clips = InflowHandlers.hotClips(catalogue);
        if (page == 0 && !clips.isEmpty()) {
            cards.add(InflowHandlers.videoCard(request.base, "videoFeedNormal", clips, clips));
        }
        return Shapes.feed(cards, Catalogue.hasMore(all, page, size));
    }

    /** One card per newest app, each app carrying the assembleInfo that NativeAppAssembleView shows. */
    private Object assemble(StoreServer.Request request) {
        int page = request.intParam("page", 0);
        int size = pageSize(request);
        List<Catalogue.App> all = Catalogue.byUpdateTime(catalogue.listed());
        List<Object> cards = new ArrayList<>();
        for (Catalogue.App app : Catalogue.page(all, page, size)) {
            List<Object> listApp = new ArrayList<>();
            listApp.add(assembleApp(request.base, app));
            cards.add(Shapes.card("appAssemble", Json.object("listApp", listApp)));
        }
        return Shapes.feed(cards, Catalogue.hasMore(all, page, size));
    }

    /** The app with the assembleInfo of its collection ("assemble-" + id). */
    static Map<String, Object> assembleApp(String base, Catalogue.App app) {
        Map<String, Object> json = Shapes.app(base, app);
        json.put("assembleInfo", Json.object(
                "contentId", "assemble-" + app.id,
                "packageName", app.packageName,
                "source", app.publisher,
                "title", app.displayName,
                "appAbstract", app.description,
                "multiPicList", Shapes.screenshots(base, app),
                "multiPicType", 1,
                "status", 6));
        return json;
    }

    private Object gameCategory(StoreServer.Request request) {
        int categoryId;
        try {
            categoryId = Integer.parseInt(request.parts.get(0));
        } catch (NumberFormatException e) {
            return null;
        }
        Catalogue.Category category = catalogue.category(categoryId);
        if (category == null || category.parent != Catalogue.GAMES_CATEGORY) {
            return null;
        }
        List<Catalogue.App> games = new ArrayList<>();
        for (Catalogue.App game : catalogue.listed(true)) {
            if (game.category == category) {
                games.add(game);
            }
        }
        // the more link opens SubpageCardFragment, whose subpage/card takes the category id as cardId
        return appList(request, "verticalApps", category.name,
                "miappuniverse://subpagecard?cardId=" + category.id + "&title=" + URLEncoder.encode(category.name, StandardCharsets.UTF_8),
                Catalogue.byDownloads(games));
    }

    /**
     * Page 0 opens with the top three games of each chart side by side (horizontalGroupApps), then
     * all listed games by rating. The block goes on this feed page: a rank list (RankTabFragment)
     * numbers and filters each of its items as an app.
     */
    @SuppressWarnings("unchecked")
    private Object games(StoreServer.Request request) {
        List<Catalogue.App> games = catalogue.listed(true);
        Map<String, Object> feed = (Map<String, Object>) appList(request, "verticalApps", "Recommended games",
                Catalogue.byRating(games));
        if (request.intParam("page", 0) == 0 && !games.isEmpty()) {
            List<Object> groups = new ArrayList<>();
            groups.add(Shapes.appsData(request.base, "Most downloaded", Catalogue.page(Catalogue.byDownloads(games), 0, 3)));
            groups.add(Shapes.appsData(request.base, "Rising", Catalogue.page(Catalogue.byUpdateTime(games), 0, 3)));
            groups.add(Shapes.appsData(request.base, "Top rated", Catalogue.page(Catalogue.byRating(games), 0, 3)));
            ((List<Object>) feed.get("list")).add(0, Shapes.card("horizontalGroupApps", Json.object("rankCategory", groups)));
        }
        return feed;
    }

    /**
     * The tab key says what to rank: "game" or "software" (else everything), ordered by rising
     * ("soar": newest update first), by rating ("rating"/"score"/"praise") or by downloads.
     */
    private Object rank(StoreServer.Request request) {
        String key = Catalogue.lower(request.param("tabkey"));
        List<Catalogue.App> apps = key.contains("game") ? catalogue.listed(true)
                : key.contains("software") ? catalogue.listed(false)
                : catalogue.listed();
        if (key.contains("soar")) {
            apps = Catalogue.byUpdateTime(apps);
        } else if (key.contains("rating") || key.contains("score") || key.contains("praise")) {
            apps = Catalogue.byRating(apps);
        } else {
            apps = Catalogue.byDownloads(apps);
        }
        return appList(request, "nativeRankListApps", null, apps);
    }

    /**
     * The detail tab is a list of cards (screenshots and description, rating summary, the newest
     * reviews, related apps) handed out pageSize cards at a time. DetailDetailFragment sends
     * hideDetailTabAppInfo when it already shows the first card from basicInfo's detailTabList.
     */
    private Object detailTab(StoreServer.Request request) {
        Catalogue.App app = catalogue.find(request.parts.get(0), request.param("packageName"));
        if (app == null) {
            return null;
        }
        String base = request.base;
        List<Object> cards = new ArrayList<>();
        if (!Boolean.parseBoolean(request.param("hideDetailTabAppInfo"))) {
            cards.add(DetailHandlers.appInfoCard(base, app));
        }
        cards.add(DetailHandlers.ratingCard(catalogue, app));
        for (Catalogue.Review review : Catalogue.page(catalogue.reviews(app, 0, 0), 0, 3)) {
            cards.add(DetailHandlers.reviewCard(catalogue, base, app, review));
        }
        List<Catalogue.App> related = Catalogue.page(catalogue.related(app), 0, 4);
        if (!related.isEmpty()) {
            cards.add(Shapes.appsCard(base, "verticalRelateApps", "Related apps", related));
        }
        int page = request.intParam("page", 0);
        int size = pageSize(request);
        Map<String, Object> feed = Shapes.feed(Catalogue.page(cards, page, size), Catalogue.hasMore(cards, page, size));
        DetailHandlers.putAppKeys(feed, app);
        return feed;
    }

    private Object recommendTab(StoreServer.Request request) {
        Catalogue.App app = catalogue.find(request.parts.get(0), request.param("packageName"));
        if (app == null) {
            return null;
        }
        List<Object> cards = new ArrayList<>();
        List<Catalogue.App> related = catalogue.related(app);
        if (!related.isEmpty()) {
            cards.add(Shapes.appsCard(request.base, "verticalApps", "Similar apps", related));
        }
        List<Catalogue.App> samePublisher = catalogue.samePublisher(app);
        if (!samePublisher.isEmpty()) {
            cards.add(Shapes.appsCard(request.base, "verticalApps", "More from " + app.publisher, samePublisher));
        }
        int page = request.intParam("page", 0);
        Map<String, Object> feed = Shapes.feed(page == 0 ? cards : new ArrayList<>(), false);
        DetailHandlers.putAppKeys(feed, app);
        return feed;
    }
}
