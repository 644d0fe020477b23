/*
 * Stand-in part: the Today, interest, privacy, first-run and connectivity answers of the stand-in
 * for the store's server (see StoreServer). Today lists the catalogue's topics, newest day first,
 * and a topic's page shows its banner and apps; the privacy policy's version and text come from
 * the catalogue; first-run pages recommend the best-rated listed apps.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PageHandlers {

    private static final int PAGE_SIZE = 5;

    private final Catalogue catalogue;

    PageHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // NativeTodayFragment -> getNativeResponse("today") -> getTodayList (API_TODAY_LIST); param page
        server.route("today", this::today);
        // NativeTodayDetailImageTransitionFragment -> getNativeResponse("topic/detail") -> getTodayDetail
        // (API_TODAY_DETAIL); param rId, the topic's link parameter
        server.route("topic/detail", this::topic);
        // VideoHobbyChooseView.reportHobbyChoose -> getHobbyChooseResponse (API_VIDEO_INTEREST_HOBBY),
        // POST; params likeTypeList, likeGameTypeList; read: "code" 0 is saved
        server.route("featuredV5/feedbackInterestPreference", this::interests);
        // PrivacyUpdateViewModel.checkPrivacyUpdate -> getPrivacyUpdateResponse (API_UPDATE_PRIVACY)
        server.route("privacy/update", this::privacy);
        // RedirectUrls.buildUrl(urlKey): the first-run web pages (provision, dynamic, OTA, recall)
        server.route("redirect", this::firstRunPage);
        // ConnectivityTask: Constants.CONNECTIVITY_URL, the custom host's root
        server.route("", request -> Json.object("name", catalogue.self().displayName,
                "versionName", catalogue.self().versionName));
    }

    private Catalogue.App app(Object packageName) {
        return catalogue.byPackage((String) packageName);
    }

    /** A date card before the first topic of each day, then the topic as a banner (TodayTopFeatured). */
    private Object today(StoreServer.Request request) {
        int page = request.intParam("page", 0);
        List<Object> cards = new ArrayList<>();
        String day = null;
        for (Map<?, ?> topic : Catalogue.page(catalogue.topics, page, PAGE_SIZE)) {
            if (!topic.get("date").equals(day)) {
                day = (String) topic.get("date");
                LocalDate date = LocalDate.parse(day);
                cards.add(Shapes.card("todayTimeCard", Json.object(
                        "date", date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + date.getDayOfMonth(),
                        "week", date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                        "originDate", day)));
            }
            Catalogue.App first = app(((List<?>) topic.get("apps")).get(0));
            cards.add(Shapes.card("todayRecommend", Json.object(
                    "host", Shapes.imageHost(request.base),
                    "thumbnail", Shapes.imageHost(request.base),
                    "topfeaturedList", List.of(Json.object(
                            "webViewTitle", topic.get("title"),
                            "title", topic.get("summary"),
                            "iconType", "#202020",
                            "bannerUrl", banner(request.base, first),
                            "link", "miappuniverse://todaydetail?rId=" + topic.get("id"))))));
        }
        return Shapes.feed(cards, Catalogue.hasMore(catalogue.topics, page, PAGE_SIZE));
    }

    private static String banner(String base, Catalogue.App app) {
        return app.screenshots > 0 ? Shapes.screenshots(base, app).get(0) : Shapes.icon(base, app);
    }

    /** The topic named by rId: its banner, then a card for each of its apps (AppInfoNative). */
    private Object topic(StoreServer.Request request) {
        for (Map<?, ?> topic : catalogue.topics) {
            if (String.valueOf(topic.get("id")).equals(request.param("rId"))) {
                List<Object> cards = new ArrayList<>();
                List<?> apps = (List<?>) topic.get("apps");
                cards.add(Shapes.card("topicBanner", Json.object("host", Shapes.imageHost(request.base),
                        "desc", topic.get("summary"),
                        "bannerInfo", Json.object("banner", banner(request.base, app(apps.get(0)))))));
                for (Object packageName : apps) {
                    cards.add(Shapes.card("topicApp", Shapes.app(request.base, app(packageName))));
                }
                return Shapes.feed(cards, false);
            }
        }
        return null;
    }

    /** Saved when the user picked at least one interest; "msg" counts them. */
    private Object interests(StoreServer.Request request) {
        int count = 0;
        for (String list : new String[] {request.param("likeTypeList"), request.param("likeGameTypeList")}) {
            count += list.isEmpty() ? 0 : list.split(",").length;
        }
        return Json.object("code", count > 0 ? 0 : -1, "msg", count + " interests saved");
    }

    private Object privacy(StoreServer.Request request) {
        return Json.object("privacyConfig", Json.object(
                "privacyAgreementVersion", catalogue.privacy.get("version"),
                "privacyAgreementDescription", catalogue.privacy.get("description")));
    }

    /** The recommendation page a first-run urlKey names: the best-rated listed apps, as a web page. */
    private Object firstRunPage(StoreServer.Request request) {
        String key = request.param("urlKey");
        if (!List.of("provision-firstV2", "dynamic-first", "ota_url", "essential-recall").contains(key)) {
            return null;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>Recommended apps</h1><ul>");
        for (Catalogue.App app : Catalogue.page(Catalogue.byRating(catalogue.listed()), 0, PAGE_SIZE)) {
            html.append("<li><img src=\"").append(Shapes.icon(request.base, app)).append("\">")
                    .append(app.displayName).append("</li>");
        }
        html.append("</ul></body></html>");
        return new StoreServer.Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }
}
