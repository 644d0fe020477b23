/*
 * Holds the string identifiers of the component types, grouped by page in comments; there is no
 * logic, only constants. The string value, not the constant name, is what any comparison sees, and
 * several values do not mirror their names, so search by value when tracing a type. Values differ
 * in case and in single letters, so a match must be exact.
 */
package com.xiaomi.appuniverse.common.component.base

/**
 * 各FragmentId对应的组件Type
 */
object ComponentType {
    /* 首页相关组件 */

    const val LIST_APP = "listApp"
    const val LIST_QUICK_APP = "listQuickApp"
    /**
     * Differs from REC_APP only by the trailing "s"; both must stay distinct.
     */
    const val REC_APP = "recApp"
    const val REC_APPS = "recApps"
    /**
     * Value "topListFeatureFeed" shares no word with the constant name.
     */
    const val NEWS_RANK = "topListFeatureFeed"
    const val CAR_RANK_CARD = "carRankCard"

    /* 精品游戏相关组件 */
    const val NATIVE_GAME_COLLECTION = "nativeGameCollection"
    const val NATIVE_GAME_REC_APPS = "nativeGameRecApps"
    const val NATIVE_GAME_SINGLE_APP = "nativeGameSingleApp"
    const val NATIVE_GAME_BIG_PIC_APP = "nativeGameBigPicApp"
    const val NATIVE_GAME_LIST_APP_SET = "nativeGameListAppSet"
    const val GAME_BENEFIT = "gameBenefit"
    const val GAME_CLOSE_TEST_SUBSCRIBE_INFO = "gameCloseTestSubscribeInfo"
    const val VERTICAL_GAME_VIDEO_LIST = "verticalGameVideoList"
    /**
     * Constant name QUICK_GME holds the value "quickGame".
     */
    const val QUICK_GME = "quickGame"

    /**
     * 图标、名称、分类和报名、副标题上下滑动，游戏封面（1-N）横向滑动
     */
    const val NATIVE_GAME_HORIZONTAL_SLIP_ONE = "nativeGameHorizontalSlipOne"

    /**
     * 游戏封面（1），图标、名称、分类和报名上下滑动
     */
    const val NATIVE_GAME_LAYER_CARD = "nativeGameLayerCard"

    /**
     * 游戏特色玩法模板
     */
    const val NATIVE_GAME_MUST_PLAY = "nativeGameMustPlay"

    /**
     * 游戏分类推荐模板
     */
    const val NATIVE_GAME_CATEGORY_LIST = "nativeGameCategoryHorizontalVideoList"

    /**
     * 游戏入口瀑布流（云游戏）
     */
    const val NATIVE_GAME_NODE_LIST = "nativeGameNodeHorizontalVideoList"

    /**
     * 水平列表App样式，用于云游戏
     */
    const val NATIVE_RECOMMEND_COLLECTION = "nativeRecommendCollection"


    /* 应用更新相关组件 */
    const val NATIVE_APPS_UPDATE = "nativeAppsUpdate"
    const val NATIVE_BIND_APPS = "nativeBindApps"
    /**
     * Value "nativeActiveAppArea" has no "un" part, unlike the constant name.
     */
    const val NATIVE_UN_ACTIVE_APP = "nativeActiveAppArea"
    const val RECOMMEND = "recommend"

    /* 搜索相关组件 */
    const val SEARCH_HISTORY = "searchHistory"
    const val HOT_SUGGESTION = "hotSuggestion"
    const val NATIVE_SEARCH_RESULT_TOP_AREA = "nativeSearchResultTopArea"
    /**
     * Constant names end in APP while the values of this and the next one end in "Type".
     */
    const val NATIVE_SEARCH_INFORMATION_APP = "nativeSearchInformationType"
    const val NATIVE_SEARCH_COLLECTION_APP = "nativeSearchCollectionType"
    const val NATIVE_SEARCH_AI_RECOMMEND_APP = "nativeSearchAiRecommendApp"
    const val NATIVE_EYE_SUCTION_APP = "nativeEyeSuctionType" // 搜索页面 搜索关联的商店 新的组件样式类型
    const val SEARCH_MINA_APP = "searchMinaApp"

    /* 单个应用详情页组件 */
    const val SINGLE_APP_BG_TRANSPARENT = "singleAppBgTransparent"
    const val SINGLE_APP_BG_WHITE = "singleAppBgWhite"

    /* 话题详情页组件 */
    const val TOPIC_BANNER = "topicBanner"
    /**
     * Differs from TODAY_TOPIC_APP ("topicApp") only by the trailing "s".
     */
    const val TOPIC_APPS = "topicApps"
    const val TOPIC_RICH_TEXT = "topicRichText"

    /* 排行榜相关组件 */
    const val NATIVE_RANK_LIST_APPS = "nativeRankListApps"
    /**
     * Name is plural but the value ends in singular "Card".
     */
    const val NATIVE_RANK_VERTICAL_CARDS = "nativeRankVerticalCard"

    /* 单个主题配套应用组件 */
    const val ENHANCED_APP = "enhancedApp"

    /* 过滤词选择组件 */
    const val TERMS_SELECTION = "terms_selection"

    /* 皮肤配套应用组件 */
    const val FIRST_INTENSIFY_APP = "firstIntensifyApp"
    /**
     * Value reads "notIncludedApp", not the word order of the name.
     */
    const val NOT_INCLUDE_APP = "notIncludedApp"

    /* 详情卡片交互组件 */
    const val DETAIL_HEADER_CARD = "detailHeaderCard"
    const val DETAIL_TAB_APP_INFO = "detailTabAppInfo"
    const val DETAIL_EDITOR_HINT = "detailEditorHint"
    const val DETAIL_GAME_COMMUNITY = "detailGameCommunity"

    /* 应用推荐组件 */
    const val REC_RICH_MEDIA = "recRichMedia"

    /* 视频集合组件 */
    const val VIDEO_SET = "videoSet"
    const val VIDEO_FEED_ALBUM = "videoFeedAlbum"
    /**
     * Value "singlePlayletSet" differs from the constant name.
     */
    const val SINGLE_SHORT_PLAY_VIEW = "singlePlayletSet"
    /**
     * Value carries a "Normal" suffix absent from the name.
     */
    const val VIDEO_FEED = "videoFeedNormal"
    const val ZBG_LIVE_FEED = "zbgLiveFeed"
    const val PLAYLET_FEED = "playletVideoFeed"

    /* 云游戏相关组件 */
    const val CLOUD_GAME = "cloudGame"


    /**
     * Stands outside any group comment.
     */
    const val SUPPORT_MARKET_LIST = "supportMarketList"

    const val SKELETON_REVIEW_COMMENT = "skeletonComment"
    const val REVIEW_VIEW_ALL_COMMENTS = "showAllComments"
    /**
     * Value is the generic word "extension", with no review prefix.
     */
    const val REVIEW_FILTER_REVIEWS = "extension"
    const val REVIEW_RATE_APP = "rateApp"
    const val REVIEW_RATINGS_AND_REVIEWS = "ratingsAndReviews"
    /**
     * Value is "stickComment", not "sticky".
     */
    const val REVIEW_STICKY_COMMENT = "stickComment"
    const val REVIEW_HORIZONTAL_REVIEWS = "reviewHorizontalReviews"

    /**
     * "comment" is also the tail of "myComment" and "detailComment", so only an exact match tells
     * them apart.
     */
    const val REVIEW_COMMENT = "comment"
    const val REVIEW_MY_COMMENT = "myComment"
    const val REVIEW_DETAIL_COMMENT = "detailComment"
    const val SKELETON_REVIEW_RATINGS_AND_REVIEWS = "skeletonRatingsAndReviews"

    /* 分类页相关组件 */
    const val RANK_CATEGORY = "rankCategory"

    /* 单页相关 */
    const val APP_SET = "appset"
    /**
     * All lower case: "appSet" would not match.
     */
    const val APP_SUGGEST = "appSuggest"
    const val APP_SUGGEST_GRID = "appSuggestGrid"
    const val APP_SUGGEST_HORIZONTAL = "appSuggestHorizontal"
    /**
     * The trailing digit is part of the value.
     */
    const val APP_SUGGEST_HORIZONTAL2 = "appSuggestHorizontal2"
    const val ONE_PAGE_SCREEN = "onePageScreen"

    /* 云控过export的组件 */
    const val SUBPAGE_MINI_APP_DETAIL_CARD = "miniAppDetailCard"  // 小程序详情页，卡片

    /* 热搜渲染相关 */
    const val HORIZONTAL_HOTWORDS = "horizontalHotWords"
    /**
     * Capital "W" in "HotWords", while CEILING_HOTWORDS and PINNED_HOTWORDS use lower-case
     * "Hotwords".
     */
    const val VERTICAL_HOTWORDS = "verticalHotWords"
    const val VERTICAL_HOTNEWS = "verticalHotNews"
    const val SEARCH_TIPS = "searchTips"
    const val RELATED_SEARCH = "relatedSearch"
    const val SEARCH_SUG_APPS = "searchSugApps"
    const val SEARCH_SUG_WORDS = "searchSugWords"

    /* 搜索相关 */
    const val SUG_RICH_MEDIA = "sugRichMedia"
    /**
     * Value "miuiApp" shares no word with the constant name.
     */
    const val NATIVE_SEARCH_RESULT_CLEAN_QUERY = "miuiApp"
    /**
     * Value "preciseAppWithHotNews" is longer than the name suggests.
     */
    const val NATIVE_SEARCH_HOT_NEWS = "preciseAppWithHotNews"
    const val NATIVE_SEARCH_TOP_AD_NORMAL_APP = "nativeSearchTopAdNormalApp"
    const val NATIVE_SEARCH_TOP_AD_RICH_MEDIA_APP = "nativeSearchTopAdRichMediaApp"
    const val NATIVE_SEARCH_TOP_AD_DETAIL_APP = "nativeSearchTopAdDetailApp"
    const val SEARCH_BANNER = "searchBanner"
    const val SEARCH_TOP_AD_APP = "searchTopAdApp"

    /**
     * Lower-case "w" in "Hotwords"; "ceilingHotWords" would not match.
     */
    const val CEILING_HOTWORDS = "ceilingHotwords"
    const val PINNED_HOTWORDS = "pinnedHotwords"

    /*WelFare*/
    const val NATIVE_WELFARE_ACTIVITY_LIST = "nativeWelfareActivityList"

    /**
     * MYPAGE in the name is "MyPage" in the value.
     */
    const val NATIVE_MYPAGE_APP_TOOLS = "nativeMyPageAppTools"
    const val NATIVE_MYPAGE_CAROUSEL_BANNER = "nativeMyPageCarouselBanner"
    const val NATIVE_MYPAGE_MENU = "nativeMyPageMenu"

    // app_assemble 服务集
    const val APP_ASSEMBLE_COMPONENT = "appAssemble"
    const val CACHE_MORE_REC_APPS = "cacheMoreRecApps"
    const val UNABLE_DOWNLOAD_REC = "unableDownloadRecApp"

    const val MINI_CARD_RECOMMEND_APP = "miniCardRecApp"
    const val APP_ASSEMBLE_RECOMMEND_COMPONENT = "appAssembleRecommend"
    const val APP_ASSEMBLE_RECOMMEND_NET_COMPONENT = "appAssembleRecommendNet"

    // 首次进入首页组件
    const val HOME_FIRST_FEATURE_FEED = "homeFirstFeatureFeed"

    const val LOAD_MORE_END = "loadMoreEnd"

    const val VERIFY_SIGNATURE_FAIL = "verifySignatureFail"

    const val NATIVE_FEATURED_ACTIVITY = "nativeFeaturedActivity"
    const val NATIVE_FEATURED_REC_APPS = "nativeFeaturedRecApps"
    const val NATIVE_FEATURED_SINGLE_APP = "nativeFeaturedSingleApp"
    const val NATIVE_FEATURED_LIST_APP = "nativeFeaturedListApp"
    /**
     * Name says CARDS, value says "VerticalVideoList"; the same holds for the horizontal variants
     * below.
     */
    const val NATIVE_FEATURED_VERTICAL_CARDS = "nativeFeaturedVerticalVideoList"
    const val NATIVE_FEATURED_SUBJECT_LIST = "nativeFeaturedSubjectList"
    const val NATIVE_FEATURED_RANK_VIDEO = "nativeFeaturedRankVideoList"
    const val NATIVE_FEATURED_HORIZONTAL_CARDS = "nativeFeaturedHorizontalVideoList"
    const val NATIVE_FEATURED_GOLD_APP_LIST = "nativeFeaturedGoldAppList"
    /**
     * Value drops the word "Single" from the name.
     */
    const val NATIVE_FEATURED_SINGLE_BITMAP_BANNER = "nativeFeaturedBitmapBanner"
    const val NATIVE_FEATURED_ZONE_LIST = "nativeFeaturedZoneList"
    const val NATIVE_FEATURED_BANNER_LIST = "nativeFeaturedBannerList"
    /**
     * Name says CARDS, value ends in "MediaList".
     */
    const val NATIVE_FEATURED_HORIZONTAL_MEDIA_CARDS = "nativeFeaturedHorizontalMediaList"
    const val NATIVE_FEATURED_HORIZONTAL_IMMERSIVE_CARDS = "nativeFeaturedHorizontalImmersiveVideoList"
    const val NATIVE_FEATURED_RICH_MEDIA_WITH_COMMENT_LIST = "nativeFeaturedRichMediaWithCommentList"
    const val NATIVE_FEATURED_MATRIX_LIST = "nativeFeaturedMatrixList"
    /**
     * Sits with the featured types, but its value has no "Featured" part.
     */
    const val NATIVE_NOVEL_COLLECTION = "nativeNovelCollection"

    // 次屏场景推荐
    const val TODAY_TIME_CARD = "todayTimeCard"
    const val TODAY_RECOMMEND = "todayRecommend"
    /**
     * Value has no "today" part and is one letter off TOPIC_APPS.
     */
    const val TODAY_TOPIC_APP = "topicApp"

    // 话题页
    const val NATIVE_BALL_TAB = "nativeBallTab"
    const val VERTICAL_MORE_APPS = "verticalMoreApps"
    const val VERTICAL_GROUP_APPS = "verticalGroupApps"
    const val VERTICAL_RANK_APPS = "verticalRankApps"
    const val VERTICAL_RELATE_APPS = "verticalRelateApps"
    const val VERTICAL_BANNER_APPS = "verticalBannerApps"
    const val VERTICAL_APPS = "verticalApps"
    const val HORIZONTAL_APPS = "horizontalApps"
    const val HORIZONTAL_TOP_LIST_APPS = "horizontalTopListApps"
    const val HORIZONTAL_GROUP_APPS = "horizontalGroupApps"

    // 广告坑位适配
    const val NATIVE_RICH_MEDIA_DOWNLOAD_BOTTOM = "nativeRichMediaDownloadBottom"
    const val NATIVE_RICH_MEDIA_RECOMMEND_BIG_ICON = "nativeRichMediaRecommendBigIcon"
    const val NATIVE_ALADDIN_MULTI_PIC_DOWNLOAD_BOTTOM = "nativeAladdinMultiPicDownloadBottom"
    /**
     * Same as NATIVE_ALADDIN_MULTI_PIC_DOWNLOAD_BOTTOM plus a "Low" suffix; both are separate
     * types.
     */
    const val NATIVE_ALADDIN_MULTI_PIC_DOWNLOAD_BOTTOM_LOW = "nativeAladdinMultiPicDownloadBottomLow"
    const val NATIVE_ALADDIN_MULTI_PIC_DOWNLOAD_RIGHT = "nativeAladdinMultiPicDownloadRight"
    const val NATIVE_ALADDIN_BASIC_DOWNLOAD_RIGHT = "nativeAladdinBasicDownloadRight"
    const val NATIVE_ALADDIN_BASIC_DOWNLOAD_BOTTOM = "nativeAladdinBasicDownloadBottom"
    const val NATIVE_COMMODITY_ALADDIN = "nativeCommodityAladdin"
    const val NATIVE_VIDEO_ALADDIN = "nativeVideoAladdin"
    const val LITTLE_GAME_ALADDIN = "littleGameAladdin"
    const val NO_RESULT_FILL_AD = "noResultFillAd"

    //文章组件
    const val NATIVE_GAME_PGC_SUBJECT = "nativeGamePgcSubject"

    const val UNABLE_DOWNLOAD_WITHOUT_ICON = "unableDownloadWithoutIcon"
    /**
     * Differs from UNABLE_DOWNLOAD_WITHOUT_ICON only by "With" in place of "Without".
     */
    const val UNABLE_DOWNLOAD_WITH_ICON = "unableDownloadWithIcon"

    //页面骨架
    const val SKELETON_HOR_APPS_APPLICATION = "skeletonHorAppsApplication"
    /**
     * Pairs with SKELETON_HOR_APPS_APPLICATION; only the last word differs.
     */
    const val SKELETON_HOR_APPS_GAME = "skeletonHorAppsGame"
}
