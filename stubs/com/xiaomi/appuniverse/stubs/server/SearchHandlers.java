/*
 * Stand-in part: search for the stand-in for the store's server (see StoreServer). Hot words are
 * the most downloaded apps, suggestions are the catalogue words that start with the typed
 * prefix, and results are the apps that hold the keyword (Catalogue.search).
 */
package com.xiaomi.appuniverse.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SearchHandlers {

    private static final int HOT_WORDS = 9;
    private static final int RESULT_PAGE_SIZE = 10;

    private final Catalogue catalogue;

    SearchHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // SearchHotViewModel.fetchSearchHotListData -> CoroutineRepository.getSearchHotList ->
        // CommonCoroutineServiceApi.getSearchHotWordList (API_SEARCH_HOT_WORD_URL)
        server.route("search/hotword", this::hotWords);
        // NativeSearchGuideFragment.getPageRequestApi -> getSearchGuide (API_SEARCH_GUIDE)
        server.route("search/guidepageV2", this::guidePage);
        // NativeSearchSugFragment.getPageRequestApi (param keyword) -> getSearchSuggest
        server.route("search/suggestV2", this::suggestPage);
        // SearchHintViewModel.SearchHintUpdateViewModelTask (param keyword) -> getSearchHint
        server.route("search/suggest", request -> wordList(catalogue.suggestions(request.param("keyword"))));
        // SearchHintViewModel.SearchPopularHintUpdateViewModelTask -> getSearchPopularHint
        server.route("search/hotsuggest", request -> wordList(hotWordList()));
        // NativeSearchResultFragment ("search") and SearchViewModel -> getNativeResponse("search")
        // -> getSearchResult (API_SEARCH_RESULT); params keyword and page
        server.route("search", this::results);
    }

    private List<String> hotWordList() {
        List<String> words = new ArrayList<>();
        for (Catalogue.App app : Catalogue.page(Catalogue.byDownloads(catalogue.listed()), 0, HOT_WORDS)) {
            words.add(app.displayName);
        }
        return words;
    }

    /** The shape of DataParser.getSuggestion and SearchSugWordsData: {"suggestionList": [{"word"}]}. */
    private static Map<String, Object> wordList(List<String> words) {
        List<Object> list = new ArrayList<>();
        for (String word : words) {
            list.add(Json.object("word", word));
        }
        return Json.object("suggestionList", list);
    }

    /** HotWordBean: {"extraHotWords": [SearchHotItem]}. */
    private Object hotWords(StoreServer.Request request) {
        List<Object> items = new ArrayList<>();
        for (Catalogue.App app : Catalogue.page(Catalogue.byDownloads(catalogue.listed()), 0, HOT_WORDS)) {
            items.add(Json.object(
                    "keyword", app.displayName,
                    "appId", String.valueOf(app.id),
                    "packageName", app.packageName,
                    "description", app.brief));
        }
        return Json.object("extraHotWords", items);
    }

    private Object guidePage(StoreServer.Request request) {
        List<Object> words = new ArrayList<>();
        for (Catalogue.App app : Catalogue.page(Catalogue.byDownloads(catalogue.listed()), 0, HOT_WORDS)) {
            words.add(Json.object("word", app.displayName, "packageName", app.packageName));
        }
        List<Object> cards = new ArrayList<>();
        cards.add(Shapes.card("hotSuggestion", Json.object(
                "title", "Popular searches",
                "host", Shapes.imageHost(request.base),
                "thumbnail", Shapes.imageHost(request.base),
                "suggestionList", words)));
        return Shapes.feed(cards, false);
    }

    private Object suggestPage(StoreServer.Request request) {
        String keyword = request.param("keyword");
        List<Object> cards = new ArrayList<>();
        List<Catalogue.App> apps = Catalogue.page(catalogue.prefixApps(keyword), 0, 2);
        if (!apps.isEmpty()) {
            cards.add(Shapes.appsCard(request.base, "searchSugApps", null, apps));
        }
        List<String> words = catalogue.suggestions(keyword);
        if (!words.isEmpty()) {
            cards.add(Shapes.card("searchSugWords", wordList(words)));
        }
        return Shapes.feed(cards, false);
    }

    /**
     * One "listApp" card per page for the native result page, and the same apps under "listApp"
     * for DataParser.getAdSearchList.
     */
    private Object results(StoreServer.Request request) {
        String keyword = request.param("keyword");
        int page = request.intParam("page", 0);
        List<Catalogue.App> found = catalogue.search(keyword);
        List<Catalogue.App> slice = Catalogue.page(found, page, RESULT_PAGE_SIZE);
        List<Object> cards = new ArrayList<>();
        if (!slice.isEmpty()) {
            cards.add(Shapes.appsCard(request.base, "listApp", null, slice));
        }
        Map<String, Object> result = Shapes.feed(cards, Catalogue.hasMore(found, page, RESULT_PAGE_SIZE));
        result.put("listApp", Shapes.apps(request.base, slice));
        result.put("keyWord", keyword);
        // the third-party markets that hold apps for the keyword (SearchAppsAdapter's last rows)
        List<Object> markets = new ArrayList<>();
        for (Object item : catalogue.markets) {
            Map<?, ?> market = (Map<?, ?>) item;
            List<Catalogue.App> held = catalogue.search(catalogue.inMarket((String) market.get("type")), keyword);
            if (!held.isEmpty()) {
                markets.add(Json.object("type", market.get("type"), "marketName", market.get("name"),
                        "icon", Shapes.icon(request.base, held.get(0))));
            }
        }
        result.put("supportMarketList", markets);
        return result;
    }
}
