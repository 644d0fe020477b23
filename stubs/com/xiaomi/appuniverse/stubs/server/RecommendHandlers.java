/*
 * Stand-in part: the first-use and recall recommendations of the stand-in for the store's server
 * (see StoreServer), which decide whether the app opens its recommendation float page: both list
 * the best-rated listed apps, so the page opens while the catalogue lists any.
 */
package com.xiaomi.appuniverse.stubs.server;

final class RecommendHandlers {

    private static final int PAGE_SIZE = 5;

    private final Catalogue catalogue;

    RecommendHandlers(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    void register(StoreServer server) {
        // RecommendPageController.getFirstRecommendV2InfoForFe (Constants.FIRST_RECOMMEND_URL): a
        // non-empty "list" opens the page, which reads the answer through the bridge (getFirstRecommendInfo)
        server.route("recommend/first", this::recommend);
        // RecommendPageController.getRecallRecommendInfoForFe (Constants.RECALL_RECOMMEND_URL), the same
        // reading; params unusedDuration, lastPopupTimestamp
        server.route("recommend/recall", this::recommend);
    }

    private Object recommend(StoreServer.Request request) {
        return Json.object("list", Shapes.apps(request.base,
                Catalogue.page(Catalogue.byRating(catalogue.listed()), 0, PAGE_SIZE)));
    }
}
