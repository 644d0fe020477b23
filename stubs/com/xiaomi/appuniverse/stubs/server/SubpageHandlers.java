/*
 * Stand-in part: the secondary pages of the stand-in for the store's server (see StoreServer):
 * one "miniAppDetailCard" per app for the more-of-a-card, similar-app and same-tag pages, and the
 * reviews such a card shows. A card id is a catalogue category id; a tag id is the catalogue-wide
 * id that Shapes.app sends with each tag.
 */
package com.xiaomi.appuniverse.stubs.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SubpageHandlers {

    private static final int PAGE_SIZE = 5;

    private final Catalogue catalogue;

    SubpageHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // SubpageCardFragment type 0 (JumpUtils "miappuniverse://subpagecard?cardId=") ->
        // getNativeResponse("subpage/card") -> getSubpageCard; param cardId
        server.route("subpage/card", this::card);
        // SubpageCardFragment type 1 (JumpUtils, an app with supportSimilarApp) ->
        // getNativeResponse("subpage/similarApp") -> getSubpageSimilarApp; param appId
        server.route("subpage/similarApp", this::similarApps);
        // SubpageCardFragment type 2 (a tag of SubpageCardDetailHeaderView) ->
        // getNativeResponse("subpage/sameTag") -> getSubpageSameTag; param tagId
        server.route("subpage/sameTag", this::sameTag);
        // SubpageCardItemView.fetchCommentData -> CoroutineRepository.getSubpageComment
        // (API_SUBPAGE_COMMENT), param appId; read as HorizontalReviewsData
        server.route("subpage/comment", this::comments);
    }

    private Object card(StoreServer.Request request) {
        Catalogue.Category category;
        try {
            category = catalogue.category(Integer.parseInt(request.param("cardId").trim()));
        } catch (NumberFormatException e) {
            return null;
        }
        return category == null ? null : page(request, Catalogue.byDownloads(catalogue.inCategory(category)));
    }

    private Object similarApps(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("appId"));
        return app == null ? null : page(request, catalogue.related(app));
    }

    private Object sameTag(StoreServer.Request request) {
        String tag = catalogue.tagName(request.intParam("tagId", 0));
        return tag == null ? null : page(request, Catalogue.byDownloads(Catalogue.withTag(catalogue.listed(), tag)));
    }

    private Object page(StoreServer.Request request, List<Catalogue.App> apps) {
        int page = request.intParam("page", 0);
        List<Object> cards = new ArrayList<>();
        for (Catalogue.App app : Catalogue.page(apps, page, PAGE_SIZE)) {
            cards.add(Shapes.card("miniAppDetailCard", miniCard(request.base, app)));
        }
        return Shapes.feed(cards, Catalogue.hasMore(apps, page, PAGE_SIZE));
    }

    /**
     * SubpageCardData: the app's keys at the top (it is a BaseAppDataBean, and ComponentParser
     * hands the data to DataParser.parseAppInfo), "appInfo" (AppInfoV3), the screenshots as
     * "carousel" shown as a list (carouselLayout 2) and the style; reviews come from subpage/comment.
     */
    private Map<String, Object> miniCard(String base, Catalogue.App app) {
        List<Object> carousel = new ArrayList<>();
        for (String url : Shapes.screenshots(base, app)) {
            carousel.add(Json.object("screenshot", url, "type", 0, "orientation", 0));
        }
        Map<String, Object> data = Shapes.app(base, app);
        data.put("host", Shapes.imageHost(base));
        data.put("appInfo", Shapes.app(base, app));
        data.put("carousel", carousel);
        data.put("style", Json.object("showInformationList", true, "showBriefIntroduction", true,
                "showComment", !app.reviews.isEmpty(), "carouselLayout", 2));
        return data;
    }

    /** {"comments": [ReviewContent]}: the app's newest reviews. */
    private Object comments(StoreServer.Request request) {
        Catalogue.App app = catalogue.byId(request.param("appId"));
        if (app == null) {
            return null;
        }
        List<Object> comments = new ArrayList<>();
        for (Catalogue.Review review : Catalogue.page(catalogue.reviews(app, 0, 0), 0, PAGE_SIZE)) {
            comments.add(DetailHandlers.reviewContent(review));
        }
        return Json.object("comments", comments);
    }
}
