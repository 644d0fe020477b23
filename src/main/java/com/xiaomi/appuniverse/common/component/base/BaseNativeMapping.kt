/*
 * Resolves how each native list item is rendered: every enum entry ties a component type string to
 * a component class and up to two binder classes, and a separate table ties binder classes to
 * layout resources. The companion's init fills a type-to-entry map and a class-to-type map once;
 * afterwards the lookup functions only read them. getBinderClass picks a binder from an item's
 * runtime type and componentType, and getLayoutId then maps that binder to a layout id, throwing
 * if either step finds nothing. A few helpers answer per-type questions, such as whether a type is
 * in a fixed list or may degenerate to a plain list-app row.
 */
package com.xiaomi.appuniverse.common.component.base

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.EditorHintComponent
import com.xiaomi.appuniverse.business_ui.detail.FilterReviewsComponent
import com.xiaomi.appuniverse.business_ui.detail.GameBenefitComponent
import com.xiaomi.appuniverse.business_ui.detail.GameCloseTestComponent
import com.xiaomi.appuniverse.business_ui.detail.GameCommunityComponent
import com.xiaomi.appuniverse.business_ui.detail.HorizontalReviewsComponent
import com.xiaomi.appuniverse.business_ui.detail.RateAppComponent
import com.xiaomi.appuniverse.business_ui.detail.RatingsAndReviewsComponent
import com.xiaomi.appuniverse.business_ui.detail.ReviewDetailItemComponent
import com.xiaomi.appuniverse.business_ui.detail.MyReviewItemComponent
import com.xiaomi.appuniverse.business_ui.detail.ReviewItemComponent
import com.xiaomi.appuniverse.business_ui.detail.StickReviewItemComponent
import com.xiaomi.appuniverse.business_ui.detail.ViewAllReviewsComponent
import com.xiaomi.appuniverse.business_ui.main.app_assemble.NativeAppAssembleComponent
import com.xiaomi.appuniverse.business_ui.main.app_assemble.NativeAppAssembleItemBinder
import com.xiaomi.appuniverse.business_ui.main.app_assemble.detail.AppAssembleRecommendBinder
import com.xiaomi.appuniverse.business_ui.main.app_assemble.detail.AppAssembleRecommendComponent
import com.xiaomi.appuniverse.business_ui.main.app_assemble.detail.AppAssembleRecommendNetBinder
import com.xiaomi.appuniverse.business_ui.main.app_assemble.detail.AppAssembleRecommendNetComponent
import com.xiaomi.appuniverse.common.component.car_explore.CarExploreBinder
import com.xiaomi.appuniverse.common.component.car_explore.CarExploreComponent
import com.xiaomi.appuniverse.common.component.componentbeans.AladdinBasicDownloadBottomComponent
import com.xiaomi.appuniverse.common.component.componentbeans.AladdinBasicDownloadRightComponent
import com.xiaomi.appuniverse.common.component.componentbeans.AladdinDownloadBottomLowComponent
import com.xiaomi.appuniverse.common.component.componentbeans.AladdinMultiPicDownloadBottomComponent
import com.xiaomi.appuniverse.common.component.componentbeans.AladdinMultiPicDownloadRightComponent
import com.xiaomi.appuniverse.common.component.componentbeans.AlbumVideoFeedComponent
import com.xiaomi.appuniverse.common.component.componentbeans.AppLayerCardComponent
import com.xiaomi.appuniverse.common.component.componentbeans.AppSetComponent
import com.xiaomi.appuniverse.common.component.componentbeans.AppSuggest2Component
import com.xiaomi.appuniverse.common.component.componentbeans.AppSuggestComponent
import com.xiaomi.appuniverse.common.component.componentbeans.BallTabComponent
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.CacheMoreRecAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.CommodityAladdinComponent
import com.xiaomi.appuniverse.common.component.componentbeans.DetailHeaderCardComponent
import com.xiaomi.appuniverse.common.component.componentbeans.DetailTabAppInfoComponent
import com.xiaomi.appuniverse.common.component.componentbeans.DetailVideoAndScreenshot
import com.xiaomi.appuniverse.common.component.componentbeans.EnhancedAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ExclusiveRecommendedAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FailedSignatureComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedActivityComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedBannerListComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedGoldenAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedHorizontalCardsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedHorizontalImmersiveCardsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedHorizontalMediaCardsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedListAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedMatrixListComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedRecAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedSingleAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedSingleGameComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedSubjectListComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedVerticalCardsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FeaturedZoneListComponent
import com.xiaomi.appuniverse.common.component.componentbeans.FirstIntensifyAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.GameBigPicAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.GameCategoryAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.GameListAppSetComponent
import com.xiaomi.appuniverse.common.component.componentbeans.GameMustPlayComponent
import com.xiaomi.appuniverse.common.component.componentbeans.GameNodeAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.GamePgcSubjectComponent
import com.xiaomi.appuniverse.common.component.componentbeans.GameSetComponent
import com.xiaomi.appuniverse.common.component.componentbeans.HomeFirstFeatureFeedComponent
import com.xiaomi.appuniverse.common.component.componentbeans.HorizontalGroupAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.HorizontalHotWordsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.HorizontalTopListAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.LittleGameAladdinComponent
import com.xiaomi.appuniverse.common.component.componentbeans.LoadMoreEndComponent
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleActivityComponent
import com.xiaomi.appuniverse.common.component.componentbeans.MineMiddleAppToolsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.MineWelfareComponet
import com.xiaomi.appuniverse.common.component.componentbeans.MiniCardRecAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeAppsUpdateComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeBindAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeCollectionAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeEyeSuctionAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeNovelCollectionComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeSearchAiRecommendAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeSearchInformationAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeSearchTopAdDetailAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeSearchTopAdNormalAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NativeSingleBitmapBannerComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NoResultFillAdComponent
import com.xiaomi.appuniverse.common.component.componentbeans.NotIncludeComponent
import com.xiaomi.appuniverse.common.component.componentbeans.OnePageScreenComponent
import com.xiaomi.appuniverse.common.component.componentbeans.PlayletFeedComponent
import com.xiaomi.appuniverse.common.component.componentbeans.QuickAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.QuickGameComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RankCategoryListComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RankListAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RankVerticalCardComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RankVideoAppInfoComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RecAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RecAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RecRichMediaComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RecommendBIgIconComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RecommendCollectionComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RecommendComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RelatedSearchComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RichMediaDownloadBottomComponent
import com.xiaomi.appuniverse.common.component.componentbeans.RichMediaWithCommentComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchBannerComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchCloudGameComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchHistoryComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchHotNewsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchMinaAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchResultCleanQueryComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSugAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSugWordsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSupportMarketComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchTipsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchTopAdAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SearchTopAdComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SingleAppBgTransparentComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SingleAppBgWhiteComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SingleItemListAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SingleShortPlayComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonCommentComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonHorAppsApplicationComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonHorAppsGameComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SkeletonRatingsAndReviewsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SubpageCardComponent
import com.xiaomi.appuniverse.common.component.componentbeans.SugRichMediaComponent
import com.xiaomi.appuniverse.common.component.componentbeans.Three2TwoComponent
import com.xiaomi.appuniverse.common.component.componentbeans.TodayDetailTopicAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.TodayNewsRankComponent
import com.xiaomi.appuniverse.common.component.componentbeans.TodayRecommendComponent
import com.xiaomi.appuniverse.common.component.componentbeans.TodayTimeCardComponent
import com.xiaomi.appuniverse.common.component.componentbeans.TopicAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.TopicBannerComponent
import com.xiaomi.appuniverse.common.component.componentbeans.TopicRichTextComponent
import com.xiaomi.appuniverse.common.component.componentbeans.UnActiveAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.UnableDownloadRecComponent
import com.xiaomi.appuniverse.common.component.componentbeans.UnableDownloadWithIconComponent
import com.xiaomi.appuniverse.common.component.componentbeans.UnableDownloadWithoutIconComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VerticalBannerListAppComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VerticalGameVideoListComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VerticalGroupAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VerticalMoreAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VerticalRankAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VerticalRelateAppsComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VideoAladdinComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VideoCollectionComponent
import com.xiaomi.appuniverse.common.component.componentbeans.VideoFeedComponent
import com.xiaomi.appuniverse.common.component.componentbeans.ZBGLiveFeedComponent
import com.xiaomi.appuniverse.common.component.horizontalapps.HorizontalAppsBinder
import com.xiaomi.appuniverse.common.component.horizontalapps.HorizontalAppsComponent
import com.xiaomi.appuniverse.common.component.horizontalapps.VerAppItemBinder
import com.xiaomi.appuniverse.common.component.hotwords.HotWordItemBinder
import com.xiaomi.appuniverse.common.component.hotwords.HotWordsBinder
import com.xiaomi.appuniverse.common.component.hotwords.HotWordsComponent
import com.xiaomi.appuniverse.common.component.hotwords.PinnedHotWordItemBinder
import com.xiaomi.appuniverse.common.component.hotwords.PinnedHotWordsBinder
import com.xiaomi.appuniverse.common.component.hotwords.PinnedHotWordsComponent
import com.xiaomi.appuniverse.common.component.hotwords.VerticalHotNewsComponent
import com.xiaomi.appuniverse.common.component.hotwords.VerticalHotWordsBinder
import com.xiaomi.appuniverse.common.component.hotwords.VerticalHotWordsComponent
import com.xiaomi.appuniverse.common.component.itembinders.AladdinBasicDownloadBottomBinder
import com.xiaomi.appuniverse.common.component.itembinders.AladdinBasicDownloadRightBinder
import com.xiaomi.appuniverse.common.component.itembinders.AladdinDownloadBottomLowBinder
import com.xiaomi.appuniverse.common.component.itembinders.AladdinDownloadBottomLowItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.AladdinMultiPicDownloadBottomBinder
import com.xiaomi.appuniverse.common.component.itembinders.AladdinMultiPicDownloadBottomItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.AladdinMultiPicDownloadRightBinder
import com.xiaomi.appuniverse.common.component.itembinders.AladdinMultiPicDownloadRightItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.AppLayerCardBinder
import com.xiaomi.appuniverse.common.component.itembinders.AppSetBinder
import com.xiaomi.appuniverse.common.component.itembinders.AppSuggest2HorizontalItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.AppSuggestGridItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.AppSuggestHorizontalItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.AppSuggestItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.BallTabBinder
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeBeanBinder
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeBinder
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeComponentBinder
import com.xiaomi.appuniverse.common.component.itembinders.CardsMultiItemListAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.CommodityAladdinBinder
import com.xiaomi.appuniverse.common.component.itembinders.CommodityAladdinItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.DetailGameNodeScreenshotBinder
import com.xiaomi.appuniverse.common.component.itembinders.DetailGameNodeVideoBinder
import com.xiaomi.appuniverse.common.component.itembinders.DetailHeaderCardBinder
import com.xiaomi.appuniverse.common.component.itembinders.DetailScreenshotBinder
import com.xiaomi.appuniverse.common.component.itembinders.DetailTabAppInfoBinder
import com.xiaomi.appuniverse.common.component.itembinders.DetailVideoBinder
import com.xiaomi.appuniverse.common.component.itembinders.EditorHintBinder
import com.xiaomi.appuniverse.common.component.itembinders.EnhancedAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.ExclusiveRecommendedAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.FailedSignatureBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedActivityBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedBannerItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedGoldAppListBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedHorizontalCardsItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedHorizontalImmersiveCardsItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedHorizontalMediaCardsItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedListAppItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedListAppItemBinderV2
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedListBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedMatrixAppItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedRankVideoAppItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedRecAppsItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedSingleAppItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedSingleBitmapBannerItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedSubjectItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedVerticalCardsItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FeaturedZoneItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.FilterReviewsBinder
import com.xiaomi.appuniverse.common.component.itembinders.FirstIntensifyAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.GameBenefitBinder
import com.xiaomi.appuniverse.common.component.itembinders.GameBigPicAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.GameCategoryHorizontalBinder
import com.xiaomi.appuniverse.common.component.itembinders.GameCloseTestBinder
import com.xiaomi.appuniverse.common.component.itembinders.GameCommunityBinder
import com.xiaomi.appuniverse.common.component.itembinders.GameListAppSetBinder
import com.xiaomi.appuniverse.common.component.itembinders.GameMustPlayBinder
import com.xiaomi.appuniverse.common.component.itembinders.GameNodeHorizontalBinder
import com.xiaomi.appuniverse.common.component.itembinders.HorizontalGroupAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.HorizontalHotWordsBinder
import com.xiaomi.appuniverse.common.component.itembinders.HorizontalReviewItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.HorizontalReviewsBinder
import com.xiaomi.appuniverse.common.component.itembinders.HorizontalTopListAppsItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.ListAppItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.LoadMoreEndBinder
import com.xiaomi.appuniverse.common.component.itembinders.MatrixMultiItemListAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.MineMiddleActivityBinder
import com.xiaomi.appuniverse.common.component.itembinders.MineMiddleAppToolsBinder
import com.xiaomi.appuniverse.common.component.itembinders.MineWelfareBinder
import com.xiaomi.appuniverse.common.component.itembinders.MiniCardRecAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.MultiItemListAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeAppsUpdateBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeBindAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeCollectionAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeCollectionItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeEyeSuctionItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeHomeFirstFeatureBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeHomeFirstFeatureItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeNovelCollectionBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeSearchAiRecommendAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeSearchAiRecommendAppItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeSearchInformationItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeSearchTopAdDetailAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeSearchTopAdNormalAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.NativeSearchTopAdRichMediaAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.NotIncludeAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.OnePageScreenBinder
import com.xiaomi.appuniverse.common.component.itembinders.PlayletFeedBinder
import com.xiaomi.appuniverse.common.component.itembinders.RankCategoryCardBinder
import com.xiaomi.appuniverse.common.component.itembinders.RankListAppItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.RankSubCategoryListBinder
import com.xiaomi.appuniverse.common.component.itembinders.RankVerticalCardBinder
import com.xiaomi.appuniverse.common.component.itembinders.RateAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.RatingsAndReviewsBinder
import com.xiaomi.appuniverse.common.component.itembinders.RecAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.RecAppsItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.RecRichMediaBinder
import com.xiaomi.appuniverse.common.component.itembinders.RecommendBigIconItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.RecommendBinder
import com.xiaomi.appuniverse.common.component.itembinders.RecommendCollectionBinder
import com.xiaomi.appuniverse.common.component.itembinders.RecommendCollectionItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.RelatedSearchBinder
import com.xiaomi.appuniverse.common.component.itembinders.RelatedSearchItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.ReviewDetailItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.ReviewItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.RichMediaDownloadBottomBinder
import com.xiaomi.appuniverse.common.component.itembinders.RichMediaWithCommentItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.RichMediaWithCommentListAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchBannerBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchCloudGameBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchHistoryBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchHotNewsBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchMinaAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchResultCleanQueryBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchSugWordItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchSugWordsBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchSupportMarketBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchTipsBinder
import com.xiaomi.appuniverse.common.component.itembinders.SearchTopAdRichMediaAppBannerBinder
import com.xiaomi.appuniverse.common.component.itembinders.SingleAppBgTransparentBinder
import com.xiaomi.appuniverse.common.component.itembinders.SingleAppBgWhiteBinder
import com.xiaomi.appuniverse.common.component.itembinders.SingleShortPlayBinder
import com.xiaomi.appuniverse.common.component.itembinders.SkeletonCommentBinder
import com.xiaomi.appuniverse.common.component.itembinders.SkeletonHorAppsApplicationBinder
import com.xiaomi.appuniverse.common.component.itembinders.SkeletonHorAppsApplicationItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.SkeletonHorAppsGameBinder
import com.xiaomi.appuniverse.common.component.itembinders.SkeletonHorAppsGameItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.SkeletonRatingsAndReviewsBinder
import com.xiaomi.appuniverse.common.component.itembinders.SubpageCardBinder
import com.xiaomi.appuniverse.common.component.itembinders.SupportSuggestListAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.TodayDetailTopicAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.TodayNewsRankBinder
import com.xiaomi.appuniverse.common.component.itembinders.TodayNewsRankItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.TodayRecommendBinder
import com.xiaomi.appuniverse.common.component.itembinders.TodayTimeCardBinder
import com.xiaomi.appuniverse.common.component.itembinders.TopicAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.TopicBannerBinder
import com.xiaomi.appuniverse.common.component.itembinders.TopicRichTextBinder
import com.xiaomi.appuniverse.common.component.itembinders.UnActiveAppBinder
import com.xiaomi.appuniverse.common.component.itembinders.UnableDownloadRecBinder
import com.xiaomi.appuniverse.common.component.itembinders.UnableDownloadWithIconBinder
import com.xiaomi.appuniverse.common.component.itembinders.UnableDownloadWithoutIconBinder
import com.xiaomi.appuniverse.common.component.itembinders.VerticalBannerAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.VerticalGameVideoListBinder
import com.xiaomi.appuniverse.common.component.itembinders.VerticalGroupAppsBinder
import com.xiaomi.appuniverse.common.component.itembinders.VerticalHotNewsBinder
import com.xiaomi.appuniverse.common.component.itembinders.VerticalMoreAppsItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.VerticalRankAppItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.VideoAladdinBinder
import com.xiaomi.appuniverse.common.component.itembinders.VideoAladdinItemBinder
import com.xiaomi.appuniverse.common.component.itembinders.VideoCollectionBinder
import com.xiaomi.appuniverse.common.component.itembinders.VideoFeedAlbumBinder
import com.xiaomi.appuniverse.common.component.itembinders.VideoFeedBinder
import com.xiaomi.appuniverse.common.component.itembinders.ViewAllReviewsBinder
import com.xiaomi.appuniverse.common.component.itembinders.ZBGLiveFeedBinder
import com.xiaomi.appuniverse.common.component.search_app_popular_games.LittleGameAladdinBinder
import com.xiaomi.appuniverse.common.component.search_app_popular_games.LittleGameAladdinItemBinder
import com.xiaomi.appuniverse.common.component.search_result_top_area.SearchResultTopAreaBinder
import com.xiaomi.appuniverse.common.component.search_result_top_area.SearchResultTopAreaComponent

/**
 * Each entry holds the lookup key, the component class, the binder used when the item is a
 * BaseNativeComponent, and the binder used when the item is a BaseNativeBean; either binder may be
 * null, and getBinderClass throws when it reaches a null one. The key must match incoming
 * componentType strings exactly, since lookups go through a case-sensitive HashMap.
 */
enum class BaseNativeMapping(
    private val componentType: String,
    private val componentClass: Class<out BaseNativeComponent>,
    private val componentBinderClass: Class<out BaseNativeComponentBinder<*>>?,
    private val beanBinderClass: Class<out BaseNativeBeanBinder<*>>?
) {
    /**
     * Component-only entry: getBinderClass gives NativeAppsUpdateBinder and getLayoutId gives
     * component_home_update_layout; a BaseNativeBean tagged "nativeAppsUpdate" finds a null bean
     * binder and throws.
     */
    NATIVE_APPS_UPDATE(
        "nativeAppsUpdate", NativeAppsUpdateComponent::class.java,
        NativeAppsUpdateBinder::class.java, null
    ),
    /**
     * Component binder resolves to component_search_history_layout; there is no bean binder, so
     * only the component form of this type can be bound.
     */
    SEARCH_HISTORY(
        "searchHistory", SearchHistoryComponent::class.java,
        SearchHistoryBinder::class.java, null
    ),
    /**
     * RecommendBinder maps to native_component_recommend in binderLayoutMappings.
     */
    RECOMMEND(
        "recommend", RecommendComponent::class.java,
        RecommendBinder::class.java, null
    ),
    /**
     * Container-plus-item pair: the component binds through MultiItemListAppsBinder
     * (native_list_apps_view) and beans carrying "recApps" bind through RecAppsItemBinder
     * (native_rec_apps_item_view). CACHE_MORE_REC_APPS reuses both binders, so layout changes here
     * reach that type as well.
     */
    REC_APPS(
        "recApps", RecAppsComponent::class.java,
        MultiItemListAppsBinder::class.java,
        RecAppsItemBinder::class.java
    ),
    /**
     * Single-item counterpart of REC_APPS with its own binder and layout,
     * native_component_rec_app.
     */
    REC_APP(
        "recApp", RecAppComponent::class.java,
        RecAppBinder::class.java, null
    ),
    /**
     * This key uses HorizontalHotWordsBinder with component_horizontal_hot_words_layout, which is
     * separate from the "horizontalHotWords" entry further down that uses HotWordsBinder; the two
     * strings must not be swapped.
     */
    HOT_SUGGESTION(
        "hotSuggestion", HorizontalHotWordsComponent::class.java,
        HorizontalHotWordsBinder::class.java, null
    ), //热词
    /**
     * The component binds with component_search_sug_words_layout and each bean tagged
     * "searchSugWords" binds with component_search_sug_words_item_layout.
     */
    SEARCH_SUG_WORDS(
        "searchSugWords", SearchSugWordsComponent::class.java,
        SearchSugWordsBinder::class.java,
        SearchSugWordItemBinder::class.java
    ),
    /**
     * Binds through ListAppItemBinder (native_list_app_item_view), the binder also shared by
     * SEARCH_TOP_AD_APP, LIST_APP, QUICK_GME, NO_RESULT_FILL_AD, LIST_QUICK_APP and the
     * degenerated aladdin path, so any change to that binder affects all of them.
     */
    SEARCH_SUG_APPS(
        "searchSugApps", SearchSugAppsComponent::class.java,
        ListAppItemBinder::class.java, null
    ),
    /**
     * The three "unableDownload" entries each have their own binder and layout; this one resolves
     * to native_unable_download_without_icon_view.
     */
    UNABLE_DOWNLOAD_WITHOUT_ICON(
        "unableDownloadWithoutIcon", UnableDownloadWithoutIconComponent::class.java,
        UnableDownloadWithoutIconBinder::class.java, null
    ),
    /**
     * The key is "unableDownloadRecApp", not the constant name, and resolves to
     * native_unable_download_rec_view.
     */
    UNABLE_DOWNLOAD_REC(
        "unableDownloadRecApp", UnableDownloadRecComponent::class.java,
        UnableDownloadRecBinder::class.java, null
    ),
    /**
     * Resolves to native_unable_download_with_icon_view.
     */
    UNABLE_DOWNLOAD_WITH_ICON(
        "unableDownloadWithIcon", UnableDownloadWithIconComponent::class.java,
        UnableDownloadWithIconBinder::class.java, null
    ),
    /**
     * The container binds with component_search_related_recommend_layout; beans tagged
     * "relatedSearch" bind with component_search_related_recommend_item_layout.
     */
    RELATED_SEARCH(
        "relatedSearch", RelatedSearchComponent::class.java,
        RelatedSearchBinder::class.java,
        RelatedSearchItemBinder::class.java
    ),
    /**
     * Resolves to component_search_suport_market_layout; the layout name is used exactly as
     * registered in binderLayoutMappings.
     */
    SUPPORT_MARKET_LIST(
        "supportMarketList", SearchSupportMarketComponent::class.java,
        SearchSupportMarketBinder::class.java, null
    ),
    /**
     * RecRichMediaBinder (native_rec_rich_media_view) is shared with SUG_RICH_MEDIA; only
     * "sugRichMedia" is in newComponentList, so isNewComponentType returns false for
     * "recRichMedia".
     */
    REC_RICH_MEDIA(
        "recRichMedia", RecRichMediaComponent::class.java,
        RecRichMediaBinder::class.java, null
    ),
    /**
     * Another ListAppItemBinder user with a distinct component class, so getComponentType can
     * still tell it apart from LIST_APP.
     */
    SEARCH_TOP_AD_APP(
        "searchTopAdApp", SearchTopAdAppComponent::class.java,
        ListAppItemBinder::class.java, null
    ),
    /**
     * "listApp" is also the value that getAladdinBinderClass writes into traceParams under
     * "show_type_condition" when it falls back to ListAppItemBinder.
     */
    LIST_APP(
        "listApp", ListAppComponent::class.java,
        ListAppItemBinder::class.java, null
    ),
    /**
     * Resolves to native_enhanced_app.
     */
    ENHANCED_APP(
        "enhancedApp", EnhancedAppComponent::class.java,
        EnhancedAppBinder::class.java, null
    ),
    /**
     * The lookup key is "quickGame"; the item renders with the shared ListAppItemBinder row.
     */
    QUICK_GME(
        "quickGame", QuickGameComponent::class.java,
        ListAppItemBinder::class.java, null
    ),
    /**
     * The key is "notIncludedApp" while the class is NotIncludeComponent; only the string is
     * matched, so incoming data must use the exact key. Layout is native_not_include_app_view.
     */
    NOT_INCLUDE_APP(
        "notIncludedApp", NotIncludeComponent::class.java,
        NotIncludeAppBinder::class.java, null
    ),
    /**
     * Resolves to component_search_tips_layout.
     */
    SEARCH_TIPS(
        "searchTips", SearchTipsComponent::class.java,
        SearchTipsBinder::class.java, null
    ),
    /**
     * The key "verifySignatureFail" resolves through FailedSignatureBinder to
     * view_verify_signature_fail_layout.
     */
    VERIFY_SIGNATURE_FAIL(
        "verifySignatureFail", FailedSignatureComponent::class.java,
        FailedSignatureBinder::class.java, null
    ),
    /**
     * Resolves to component_search_banner_layout.
     */
    SEARCH_BANNER(
        "searchBanner", SearchBannerComponent::class.java,
        SearchBannerBinder::class.java, null
    ),
    /**
     * Resolves to native_search_mina_app_view.
     */
    SEARCH_MINA_APP(
        "searchMinaApp", SearchMinaAppComponent::class.java,
        SearchMinaAppBinder::class.java, null
    ),
    /**
     * Resolves to component_one_pagescreen_layout.
     */
    ONE_PAGE_SCREEN(
        "onePageScreen", OnePageScreenComponent::class.java,
        OnePageScreenBinder::class.java, null
    ),
    /**
     * Uses the same binders and layouts as REC_APPS but its own component class, so the
     * class-to-type map keeps "cacheMoreRecApps" distinct from "recApps".
     */
    CACHE_MORE_REC_APPS(
        "cacheMoreRecApps", CacheMoreRecAppsComponent::class.java,
        MultiItemListAppsBinder::class.java, RecAppsItemBinder::class.java
    ),
    /**
     * Renders through the shared ListAppItemBinder row.
     */
    NO_RESULT_FILL_AD(
        "noResultFillAd", NoResultFillAdComponent::class.java,
        ListAppItemBinder::class.java, null
    ),
    /**
     * Shares RecRichMediaBinder with REC_RICH_MEDIA; "sugRichMedia" is listed in newComponentList,
     * so isNewComponentType returns true for it.
     */
    SUG_RICH_MEDIA(
        "sugRichMedia", SugRichMediaComponent::class.java,
        RecRichMediaBinder::class.java, null
    ),
    /**
     * FeaturedRecAppsComponent is also used by NATIVE_GAME_REC_APPS, declared later. init walks
     * entries in declaration order, so componentClassMaps ends with "nativeGameRecApps" for this
     * class, and getComponentType never returns "nativeFeaturedRecApps"; getComponentClass still
     * works for both keys.
     */
    NATIVE_FEATURED_REC_APPS(
        "nativeFeaturedRecApps", FeaturedRecAppsComponent::class.java,
        MultiItemListAppsBinder::class.java,
        FeaturedRecAppsItemBinder::class.java
    ),
    /**
     * FeaturedListAppComponent is reused by VERTICAL_APPS, declared later, so getComponentType for
     * this class returns "verticalApps". The two keys pick different binders: this one uses
     * FeaturedListAppItemBinder (native_featured_list_app_item_view).
     */
    NATIVE_FEATURED_LIST_APP(
        "nativeFeaturedListApp", FeaturedListAppComponent::class.java,
        FeaturedListAppItemBinder::class.java, null
    ),
    /**
     * FeaturedSingleAppItemBinder (native_featured_single_app_view) is shared with
     * NATIVE_GAME_SINGLE_APP, which has its own component class.
     */
    NATIVE_FEATURED_SINGLE_APP(
        "nativeFeaturedSingleApp", FeaturedSingleAppComponent::class.java,
        FeaturedSingleAppItemBinder::class.java, null
    ),
    /**
     * Resolves to native_featured_activity_view.
     */
    NATIVE_FEATURED_ACTIVITY(
        "nativeFeaturedActivity", FeaturedActivityComponent::class.java,
        FeaturedActivityBinder::class.java, null
    ),
    /**
     * RankCategoryCardBinder (rank_category_card_view) is the container for this entry and for
     * VERTICAL_GROUP_APPS and HORIZONTAL_GROUP_APPS; only the bean binder differs. "rankCategory"
     * is in newComponentList.
     */
    RANK_CATEGORY(
        "rankCategory", RankCategoryListComponent::class.java,
        RankCategoryCardBinder::class.java,
        RankSubCategoryListBinder::class.java
    ),
    /**
     * Same container as RANK_CATEGORY; beans tagged "verticalGroupApps" bind through
     * VerticalGroupAppsBinder with vertical_group_sub_list_view.
     */
    VERTICAL_GROUP_APPS(
        "verticalGroupApps", VerticalGroupAppsComponent::class.java,
        RankCategoryCardBinder::class.java,
        VerticalGroupAppsBinder::class.java
    ),
    /**
     * Same container as RANK_CATEGORY; beans tagged "horizontalGroupApps" bind with
     * horizontal_group_sub_list_view.
     */
    HORIZONTAL_GROUP_APPS(
        "horizontalGroupApps", HorizontalGroupAppsComponent::class.java,
        RankCategoryCardBinder::class.java,
        HorizontalGroupAppsBinder::class.java
    ),
    /**
     * FeaturedListBinder (featured_list_view) is the container for the subject, zone, banner and
     * game PGC subject entries. This entry's item binder, FeaturedSubjectItemBinder, is also
     * reused by NATIVE_GAME_PGC_SUBJECT.
     */
    NATIVE_FEATURED_SUBJECT_LIST(
        "nativeFeaturedSubjectList", FeaturedSubjectListComponent::class.java,
        FeaturedListBinder::class.java,
        FeaturedSubjectItemBinder::class.java
    ),
    /**
     * Same FeaturedListBinder container; beans tagged "nativeFeaturedZoneList" bind with
     * featured_zone_item_view.
     */
    NATIVE_FEATURED_ZONE_LIST(
        "nativeFeaturedZoneList", FeaturedZoneListComponent::class.java,
        FeaturedListBinder::class.java,
        FeaturedZoneItemBinder::class.java
    ),
    /**
     * Same FeaturedListBinder container; beans bind with featured_banner_item_view.
     */
    NATIVE_FEATURED_BANNER_LIST(
        "nativeFeaturedBannerList", FeaturedBannerListComponent::class.java,
        FeaturedListBinder::class.java,
        FeaturedBannerItemBinder::class.java
    ),
    /**
     * FeaturedGoldenAppComponent resolves through FeaturedGoldAppListBinder to
     * featured_gold_list_view; there is no bean binder.
     */
    NATIVE_FEATURED_GOLD_APP_LIST(
        "nativeFeaturedGoldAppList", FeaturedGoldenAppComponent::class.java,
        FeaturedGoldAppListBinder::class.java, null
    ),
    /**
     * Container MatrixMultiItemListAppsBinder (native_matrix_list_apps_view) with bean binder
     * FeaturedMatrixAppItemBinder (featured_matrix_app_item_view).
     */
    NATIVE_FEATURED_MATRIX_LIST(
        "nativeFeaturedMatrixList", FeaturedMatrixListComponent::class.java,
        MatrixMultiItemListAppsBinder::class.java,
        FeaturedMatrixAppItemBinder::class.java
    ),
    /**
     * The key "nativeMyPageMenu" binds MineMiddleActivityComponent through
     * mine_middle_activity_item_view.
     */
    NATIVE_MYPAGE_MENU(
        "nativeMyPageMenu", MineMiddleActivityComponent::class.java,
        MineMiddleActivityBinder::class.java, null
    ),
    /**
     * Resolves to mine_middle_app_tools_item_view.
     */
    NATIVE_MYPAGE_APP_TOOLS(
        "nativeMyPageAppTools", MineMiddleAppToolsComponent::class.java,
        MineMiddleAppToolsBinder::class.java, null
    ),
    /**
     * The component class is named MineWelfareComponet and must be referenced with that spelling;
     * layout is native_mine_welfare.
     */
    NATIVE_WELFARE_ACTIVITY_LIST(
        "nativeWelfareActivityList", MineWelfareComponet::class.java,
        MineWelfareBinder::class.java, null
    ),
    /**
     * The key is the lower-case "appset"; the lookup is case-sensitive, so "appSet" would not
     * match. AppSetBinder (app_set_list_view) is also used by NATIVE_GAME_COLLECTION.
     */
    APP_SET(
        "appset", AppSetComponent::class.java,
        AppSetBinder::class.java, null
    ),
    /**
     * BallTabBinder resolves to view_king_kong.
     */
    NATIVE_BALL_TAB(
        "nativeBallTab", BallTabComponent::class.java,
        BallTabBinder::class.java, null
    ),
    /**
     * Reuses AppSetBinder and app_set_list_view with its own GameSetComponent class.
     */
    NATIVE_GAME_COLLECTION(
        "nativeGameCollection", GameSetComponent::class.java,
        AppSetBinder::class.java, null
    ),
    /**
     * Resolves to native_game_big_pic_app.
     */
    NATIVE_GAME_BIG_PIC_APP(
        "nativeGameBigPicApp", GameBigPicAppComponent::class.java,
        GameBigPicAppBinder::class.java, null
    ),
    /**
     * Declared after NATIVE_FEATURED_REC_APPS with the same component class, so its key is the one
     * componentClassMaps keeps for FeaturedRecAppsComponent. Reordering these two entries changes
     * what getComponentType returns.
     */
    NATIVE_GAME_REC_APPS(
        "nativeGameRecApps", FeaturedRecAppsComponent::class.java,
        MultiItemListAppsBinder::class.java,
        FeaturedRecAppsItemBinder::class.java
    ),
    /**
     * Resolves to native_game_list_app_set.
     */
    NATIVE_GAME_LIST_APP_SET(
        "nativeGameListAppSet", GameListAppSetComponent::class.java,
        GameListAppSetBinder::class.java, null
    ),
    /**
     * CardsMultiItemListAppsBinder (native_cards_list_apps_view) is the container for this entry,
     * the four featured card entries and the big icon entry. Beans bind with
     * native_horizontal_game_category_item, and the key is in newComponentList.
     */
    NATIVE_GAME_CATEGORY_LIST(
        "nativeGameCategoryHorizontalVideoList", GameCategoryAppComponent::class.java,
        CardsMultiItemListAppsBinder::class.java,
        GameCategoryHorizontalBinder::class.java
    ),
    /**
     * Container RichMediaWithCommentListAppsBinder (rich_media_cards_list_apps_view), shared with
     * the rich-media-with-comment list; beans bind with native_horizontal_game_node_item. This key
     * is not in newComponentList, unlike the game category key.
     */
    NATIVE_GAME_NODE_LIST(
        "nativeGameNodeHorizontalVideoList", GameNodeAppComponent::class.java,
        RichMediaWithCommentListAppsBinder::class.java,
        GameNodeHorizontalBinder::class.java
    ),
    /**
     * Shares FeaturedSingleAppItemBinder with NATIVE_FEATURED_SINGLE_APP, but
     * FeaturedSingleGameComponent keeps the class-to-type entry distinct.
     */
    NATIVE_GAME_SINGLE_APP(
        "nativeGameSingleApp", FeaturedSingleGameComponent::class.java,
        FeaturedSingleAppItemBinder::class.java, null
    ),
    /**
     * Reuses the FeaturedListBinder container and FeaturedSubjectItemBinder of
     * NATIVE_FEATURED_SUBJECT_LIST under its own key and component class.
     */
    NATIVE_GAME_PGC_SUBJECT(
        "nativeGamePgcSubject", GamePgcSubjectComponent::class.java,
        FeaturedListBinder::class.java,
        FeaturedSubjectItemBinder::class.java
    ),
    /**
     * The key "nativeGameHorizontalSlipOne" binds ExclusiveRecommendedAppsComponent with
     * view_exclusive_recomended_apps.
     */
    NATIVE_GAME_HORIZONTAL_SLIP_ONE(
        "nativeGameHorizontalSlipOne", ExclusiveRecommendedAppsComponent::class.java,
        ExclusiveRecommendedAppsBinder::class.java, null
    ),
    /**
     * Resolves to view_app_layer_card.
     */
    NATIVE_GAME_LAYER_CARD(
        "nativeGameLayerCard", AppLayerCardComponent::class.java,
        AppLayerCardBinder::class.java, null
    ),
    /**
     * Resolves to game_must_play_view.
     */
    NATIVE_GAME_MUST_PLAY(
        "nativeGameMustPlay", GameMustPlayComponent::class.java,
        GameMustPlayBinder::class.java, null
    ),
    /**
     * The key is singular, "nativeRankVerticalCard", although the constant is plural; layout is
     * native_rank_vertical_card_view.
     */
    NATIVE_RANK_VERTICAL_CARDS(
        "nativeRankVerticalCard", RankVerticalCardComponent::class.java,
        RankVerticalCardBinder::class.java, null
    ),
    /**
     * Resolves to native_bind_app_view.
     */
    NATIVE_BIND_APPS(
        "nativeBindApps", NativeBindAppsComponent::class.java,
        NativeBindAppsBinder::class.java, null
    ),
    /**
     * The container binds with native_search_ai_recommend_app_view and beans tagged with this key
     * bind with native_search_ai_recommend_app_item_view.
     */
    NATIVE_SEARCH_AI_RECOMMEND_APP(
        "nativeSearchAiRecommendApp", NativeSearchAiRecommendAppComponent::class.java,
        NativeSearchAiRecommendAppBinder::class.java,
        NativeSearchAiRecommendAppItemBinder::class.java
    ),
    /**
     * Listed in newComponentList; resolves to native_search_top_ad_normal_app_view.
     */
    NATIVE_SEARCH_TOP_AD_NORMAL_APP(
        "nativeSearchTopAdNormalApp", NativeSearchTopAdNormalAppComponent::class.java,
        NativeSearchTopAdNormalAppBinder::class.java, null
    ),
    /**
     * Listed in newComponentList; resolves to native_search_top_ad_detail_app_view.
     */
    NATIVE_SEARCH_TOP_AD_DETAIL_APP(
        "nativeSearchTopAdDetailApp", NativeSearchTopAdDetailAppComponent::class.java,
        NativeSearchTopAdDetailAppBinder::class.java, null
    ),
    /**
     * Listed in newComponentList. The SearchTopAdComponent container binds with
     * native_search_top_ad_rich_media_app_view and beans bind through
     * SearchTopAdRichMediaAppBannerBinder with native_search_top_ad_rich_media_item_view.
     */
    NATIVE_SEARCH_TOP_AD_RICH_MEDIA_APP(
        "nativeSearchTopAdRichMediaApp",
        SearchTopAdComponent::class.java,
        NativeSearchTopAdRichMediaAppBinder::class.java,
        SearchTopAdRichMediaAppBannerBinder::class.java
    ),
    /**
     * The basic and multi-picture "right" binders both resolve to
     * native_search_aladdin_app_view_right, so a change to that layout affects both entries.
     */
    NATIVE_ALADDIN_BASIC_DOWNLOAD_RIGHT(
        "nativeAladdinBasicDownloadRight", AladdinBasicDownloadRightComponent::class.java,
        AladdinBasicDownloadRightBinder::class.java, null
    ),
    /**
     * Shares native_search_aladdin_app_view_bottom with the multi-picture bottom entry.
     */
    NATIVE_ALADDIN_BASIC_DOWNLOAD_BOTTOM(
        "nativeAladdinBasicDownloadBottom", AladdinBasicDownloadBottomComponent::class.java,
        AladdinBasicDownloadBottomBinder::class.java, null
    ),
    /**
     * Its item binder shares native_search_aladdin_item_view with the multi-picture bottom item
     * binder.
     */
    NATIVE_ALADDIN_MULTI_PIC_DOWNLOAD_RIGHT(
        "nativeAladdinMultiPicDownloadRight", AladdinMultiPicDownloadRightComponent::class.java,
        AladdinMultiPicDownloadRightBinder::class.java,
        AladdinMultiPicDownloadRightItemBinder::class.java
    ),
    /**
     * Container layout native_search_aladdin_app_view_bottom and item layout
     * native_search_aladdin_item_view are both shared with sibling aladdin entries.
     */
    NATIVE_ALADDIN_MULTI_PIC_DOWNLOAD_BOTTOM(
        "nativeAladdinMultiPicDownloadBottom", AladdinMultiPicDownloadBottomComponent::class.java,
        AladdinMultiPicDownloadBottomBinder::class.java,
        AladdinMultiPicDownloadBottomItemBinder::class.java
    ),
    /**
     * The key names "MultiPic" but the classes are the AladdinDownloadBottomLow ones; the
     * container uses native_search_aladdin_app_view_download_below_pic and items use
     * native_search_aladdin_with_info_item_view.
     */
    NATIVE_ALADDIN_MULTI_PIC_DOWNLOAD_BOTTOM_LOW(
        "nativeAladdinMultiPicDownloadBottomLow",
        AladdinDownloadBottomLowComponent::class.java,
        AladdinDownloadBottomLowBinder::class.java,
        AladdinDownloadBottomLowItemBinder::class.java
    ),
    /**
     * The key is "preciseAppWithHotNews", unrelated to the constant name; layout is
     * native_search_hotnews_view_bottom.
     */
    NATIVE_SEARCH_HOT_NEWS(
        "preciseAppWithHotNews", SearchHotNewsComponent::class.java,
        SearchHotNewsBinder::class.java, null
    ),
    /**
     * The key is "miuiApp"; the component resolves to native_search_result_clean_query.
     */
    NATIVE_SEARCH_RESULT_CLEAN_QUERY(
        "miuiApp", SearchResultCleanQueryComponent::class.java,
        SearchResultCleanQueryBinder::class.java, null
    ),
    /**
     * The key "nativeFeaturedBitmapBanner" resolves through FeaturedSingleBitmapBannerItemBinder
     * to featured_single_bitmap_banner_item_view.
     */
    NATIVE_FEATURED_SINGLE_BITMAP_BANNER(
        "nativeFeaturedBitmapBanner", NativeSingleBitmapBannerComponent::class.java,
        FeaturedSingleBitmapBannerItemBinder::class.java, null
    ),
    /**
     * Resolves to first_intensify_app_item_view.
     */
    FIRST_INTENSIFY_APP(
        "firstIntensifyApp", FirstIntensifyAppComponent::class.java,
        FirstIntensifyAppBinder::class.java, null
    ),
    /**
     * The container layout native_commodity_aladdin is also used by RecommendCollectionBinder;
     * beans bind with native_commodity_aladdin_item_view.
     */
    NATIVE_COMMODITY_ALADDIN(
        "nativeCommodityAladdin", CommodityAladdinComponent::class.java,
        CommodityAladdinBinder::class.java,
        CommodityAladdinItemBinder::class.java
    ),
    /**
     * The container resolves to native_vedio_aladdin, as registered, and items to
     * native_video_aladdin_item_view.
     */
    NATIVE_VIDEO_ALADDIN(
        "nativeVideoAladdin", VideoAladdinComponent::class.java,
        VideoAladdinBinder::class.java,
        VideoAladdinItemBinder::class.java
    ),
    /**
     * The container reuses the native_commodity_aladdin layout; RecommendCollectionItemBinder
     * (native_recommend_collection_item_view) is also the bean binder of
     * NATIVE_RICH_MEDIA_DOWNLOAD_BOTTOM.
     */
    NATIVE_RECOMMEND_COLLECTION(
        "nativeRecommendCollection", RecommendCollectionComponent::class.java,
        RecommendCollectionBinder::class.java,
        RecommendCollectionItemBinder::class.java
    ),
    /**
     * The container uses native_rich_media_aladdin_bottom, while beans tagged with this key bind
     * through the recommend collection item binder.
     */
    NATIVE_RICH_MEDIA_DOWNLOAD_BOTTOM(
        "nativeRichMediaDownloadBottom",
        RichMediaDownloadBottomComponent::class.java,
        RichMediaDownloadBottomBinder::class.java,
        RecommendCollectionItemBinder::class.java
    ),

    /**
     * Resolves to native_aladdin_novel.
     */
    NATIVE_NOVEL_COLLECTION(
        "nativeNovelCollection", NativeNovelCollectionComponent::class.java,
        NativeNovelCollectionBinder::class.java, null
    ),
    /**
     * Resolves to today_time_card.
     */
    TODAY_TIME_CARD("todayTimeCard",
        TodayTimeCardComponent::class.java,
        TodayTimeCardBinder::class.java, null),

    /**
     * Resolves to single_app_bg_transparent.
     */
    SINGLE_APP_BG_TRANSPARENT("singleAppBgTransparent",
        SingleAppBgTransparentComponent::class.java,
        SingleAppBgTransparentBinder::class.java, null),

    /**
     * The key "topicApps" differs by one letter from TODAY_TOPIC_APP's "topicApp"; layout is
     * topic_apps.
     */
    TOPIC_APPS("topicApps",
        TopicAppsComponent::class.java,
        TopicAppsBinder::class.java, null),

    /**
     * Resolves to single_app_bg_white.
     */
    SINGLE_APP_BG_WHITE("singleAppBgWhite",
        SingleAppBgWhiteComponent::class.java,
        SingleAppBgWhiteBinder::class.java, null),

    /**
     * Resolves to topic_banner.
     */
    TOPIC_BANNER("topicBanner",
        TopicBannerComponent::class.java,
        TopicBannerBinder::class.java, null),

    /**
     * The binder is TodayDetailTopicAppBinder, so getLayoutId for "topicRichText" returns
     * today_detail_topic_app, the same result as TODAY_TOPIC_APP.
     */
    TOPIC_RICH_TEXT("topicRichText", TopicRichTextComponent::class.java,
        TodayDetailTopicAppBinder::class.java, null),

    /**
     * Shares TodayDetailTopicAppBinder with TOPIC_RICH_TEXT, with its own component class.
     */
    TODAY_TOPIC_APP("topicApp", TodayDetailTopicAppComponent::class.java,
        TodayDetailTopicAppBinder::class.java, null),
    /**
     * Resolves to native_today_recommend_view.
     */
    TODAY_RECOMMEND("todayRecommend", TodayRecommendComponent::class.java,
        TodayRecommendBinder::class.java, null),

    /**
     * The key is "miniAppDetailCard"; layout is subpage_card_item_view.
     */
    SUBPAGE_CARD("miniAppDetailCard", SubpageCardComponent::class.java,
        SubpageCardBinder::class.java, null),

    /**
     * Bean-only entry: a BaseNativeBean tagged "appSuggest" gets AppSuggestItemBinder and
     * native_app_suggest_item_view, but an AppSuggestComponent reaching getBinderClass finds a
     * null component binder and throws. Three entries share AppSuggestComponent, and
     * componentClassMaps keeps the last one, "appSuggestHorizontal".
     */
    APP_SUGGEST(
        "appSuggest",
        AppSuggestComponent::class.java,
        null, AppSuggestItemBinder::class.java
    ),

    /**
     * Bean-only; beans tagged "appSuggestGrid" bind with native_rec_suggest_apps_item_view.
     */
    APP_SUGGEST_GRID(
        "appSuggestGrid",
        AppSuggestComponent::class.java,
        null, AppSuggestGridItemBinder::class.java
    ),

    /**
     * Bean-only; declared last of the three AppSuggestComponent entries, so
     * getComponentType(AppSuggestComponent) returns this key. Beans bind with
     * native_suggest_horizontal_apps_item_view.
     */
    APP_SUGGEST_HORIZONTAL(
        "appSuggestHorizontal",
        AppSuggestComponent::class.java,
        null, AppSuggestHorizontalItemBinder::class.java
    ),

    /**
     * Bean-only with its own AppSuggest2Component; beans bind with
     * app_suggest_horizontal_like_list_item_view.
     */
    APP_SUGGEST_HORIZONTAL2(
        "appSuggestHorizontal2",
        AppSuggest2Component::class.java,
        null, AppSuggest2HorizontalItemBinder::class.java
    ),

    /**
     * Bean-only; beans bind with native_vertical_more_apps_item_view.
     */
    VERTICAL_MORE_APPS(
        "verticalMoreApps",
        VerticalMoreAppsComponent::class.java,
        null, VerticalMoreAppsItemBinder::class.java
    ),

    /**
     * Bean-only; beans bind with native_horizontal_top_list_item_view.
     */
    HORIZONTAL_TOP_LIST_APPS(
        "horizontalTopListApps",
        HorizontalTopListAppsComponent::class.java,
        null, HorizontalTopListAppsItemBinder::class.java
    ),

    /**
     * The only key in needDegeneration2ListAppComponentList and the only one for which
     * getDegenerate2ListAppComponentTypeMinCount returns 4. Container and item use
     * component_little_game_aladdin_layout and its item layout.
     */
    LITTLE_GAME_ALADDIN("littleGameAladdin",
        LittleGameAladdinComponent::class.java,
        LittleGameAladdinBinder::class.java, LittleGameAladdinItemBinder::class.java
    ),

    /**
     * Key "nativeFeaturedVerticalVideoList", listed in newComponentList; the cards container plus
     * native_vertical_cards_item for beans.
     */
    NATIVE_FEATURED_VERTICAL_CARDS(
        "nativeFeaturedVerticalVideoList",
        FeaturedVerticalCardsComponent::class.java,
        CardsMultiItemListAppsBinder::class.java,
        FeaturedVerticalCardsItemBinder::class.java
    ),

    /**
     * Listed in newComponentList; beans bind with native_horizontal_cards_item inside the shared
     * cards container.
     */
    NATIVE_FEATURED_HORIZONTAL_CARDS(
        "nativeFeaturedHorizontalVideoList",
        FeaturedHorizontalCardsComponent::class.java,
        CardsMultiItemListAppsBinder::class.java,
        FeaturedHorizontalCardsItemBinder::class.java
    ),

    /**
     * Listed in newComponentList; beans bind with native_horizontal_media_cards_item.
     */
    NATIVE_FEATURED_HORIZONTAL_MEDIA_CARDS(
        "nativeFeaturedHorizontalMediaList",
        FeaturedHorizontalMediaCardsComponent::class.java,
        CardsMultiItemListAppsBinder::class.java,
        FeaturedHorizontalMediaCardsItemBinder::class.java
    ),

    /**
     * Listed in newComponentList; beans bind with native_horizontal_immersive_cards_item.
     */
    NATIVE_FEATURED_HORIZONTAL_IMMERSIVE_CARDS(
        "nativeFeaturedHorizontalImmersiveVideoList",
        FeaturedHorizontalImmersiveCardsComponent::class.java,
        CardsMultiItemListAppsBinder::class.java,
        FeaturedHorizontalImmersiveCardsItemBinder::class.java
    ),

    /**
     * Container HorizontalAppsBinder (component_list_apps_container) with bean binder
     * VerAppItemBinder (quick_ver_app_item_container_layout); the key is in newComponentList.
     */
    HORIZONTAL_APPS(
        "horizontalApps",
        HorizontalAppsComponent::class.java,
        HorizontalAppsBinder::class.java,
        VerAppItemBinder::class.java
    ),

    /**
     * Shares FeaturedListAppComponent with NATIVE_FEATURED_LIST_APP but binds through
     * FeaturedListAppItemBinderV2 (native_featured_list_app_item_view_v2). Being declared later,
     * "verticalApps" is what getComponentType returns for that class.
     */
    VERTICAL_APPS(
        "verticalApps",
        FeaturedListAppComponent::class.java,
        FeaturedListAppItemBinderV2::class.java, null
    ),

    /**
     * VerticalRankAppItemBinder (vertical_rank_app_item_view) is shared with VERTICAL_RELATE_APPS.
     */
    VERTICAL_RANK_APPS(
        "verticalRankApps",
        VerticalRankAppsComponent::class.java,
        VerticalRankAppItemBinder::class.java, null
    ),

    /**
     * Reuses VerticalRankAppItemBinder with its own component class.
     */
    VERTICAL_RELATE_APPS(
        "verticalRelateApps",
        VerticalRelateAppsComponent::class.java,
        VerticalRankAppItemBinder::class.java, null
    ),


    /**
     * Resolves to rank_list_app_item_view.
     */
    NATIVE_RANK_LIST_APPS(
        "nativeRankListApps",
        RankListAppComponent::class.java,
        RankListAppItemBinder::class.java, null
    ),

    /**
     * Resolves to native_screen_shot_list_view. The screenshot and video items are
     * DetailVideoAndScreenshot objects and are resolved by mediaType in getBinderClass, not
     * through this table.
     */
    DETAIL_TAB_APP_INFO(
        "detailTabAppInfo",
        DetailTabAppInfoComponent::class.java,
        DetailTabAppInfoBinder::class.java, null
    ),

    /**
     * Resolves to view_editor_hint.
     */
    DETAIL_EDITOR_HINT(
        "detailEditorHint",
        EditorHintComponent::class.java,
        EditorHintBinder::class.java, null
    ),

    /**
     * Resolves to view_game_benefit.
     */
    GAME_BENEFIT(
        "gameBenefit",
        GameBenefitComponent::class.java,
        GameBenefitBinder::class.java, null
    ),

    /**
     * The key is "gameCloseTestSubscribeInfo"; layout is view_game_close_test.
     */
    GAME_CLOSE_TEST(
        "gameCloseTestSubscribeInfo",
        GameCloseTestComponent::class.java,
        GameCloseTestBinder::class.java, null
    ),

    /**
     * Resolves to view_game_community.
     */
    DETAIL_GAME_COMMUNITY(
        "detailGameCommunity",
        GameCommunityComponent::class.java,
        GameCommunityBinder::class.java, null
    ),

    /**
     * Resolves to vertical_banner_apps_view.
     */
    VERTICAL_BANNER_APPS(
        "verticalBannerApps",
        VerticalBannerListAppComponent::class.java,
        VerticalBannerAppsBinder::class.java, null
    ),

    /**
     * Listed in newComponentList; resolves to vertical_game_video_list_view.
     */
    VERTICAL_GAME_VIDEO_LIST(
        "verticalGameVideoList",
        VerticalGameVideoListComponent::class.java,
        VerticalGameVideoListBinder::class.java, null
    ),

    /**
     * The key is "rateApp"; layout is view_rate_app.
     */
    REVIEW_RATE_APP(
        "rateApp",
        RateAppComponent::class.java,
        RateAppBinder::class.java, null
    ),


    /**
     * Resolves to view_ratings_and_reviews; SKELETON_REVIEW_RATINGS_AND_REVIEWS has a separate
     * binder and layout under its own key.
     */
    REVIEW_RATINGS_AND_REVIEWS(
        "ratingsAndReviews",
        RatingsAndReviewsComponent::class.java,
        RatingsAndReviewsBinder::class.java, null
    ),
    /**
     * The key is the generic "extension", so any item arriving with that componentType binds as
     * FilterReviewsComponent through view_filer_reviews.
     */
    REVIEW_FILTER_REVIEWS(
        "extension",
        FilterReviewsComponent::class.java,
        FilterReviewsBinder::class.java, null
    ),

    /**
     * Sticky, normal and own ("myComment") comments share ReviewItemBinder. Only the component
     * class differs.
     */
    REVIEW_STICKY_COMMENT(
        "stickComment",
        StickReviewItemComponent::class.java,
        ReviewItemBinder::class.java, null
    ),
    /**
     * The key "comment" shares ReviewItemBinder and view_review_item with the sticky and
     * own-comment entries.
     */
    REVIEW_COMMENT(
        "comment",
        ReviewItemComponent::class.java,
        ReviewItemBinder::class.java, null
    ),
    /**
     * Third user of ReviewItemBinder, distinguished only by MyReviewItemComponent.
     */
    REVIEW_MY_COMMENT(
        "myComment",
        MyReviewItemComponent::class.java,
        ReviewItemBinder::class.java, null
    ),

    /**
     * Unlike the other comment keys, "detailComment" has its own binder and
     * view_review_detail_item.
     */
    REVIEW_DETAIL_COMMENT(
        "detailComment",
        ReviewDetailItemComponent::class.java,
        ReviewDetailItemBinder::class.java, null
    ),

    /**
     * The key is "showAllComments"; layout is view_view_all_reviews.
     */
    REVIEW_VIEW_ALL_COMMENTS(
        "showAllComments",
        ViewAllReviewsComponent::class.java,
        ViewAllReviewsBinder::class.java, null
    ),

    /**
     * Container view_horizontal_reviews with beans tagged this key bound through
     * view_horizontal_review_item.
     */
    REVIEW_HORIZONTAL_REVIEWS(
        "reviewHorizontalReviews",
        HorizontalReviewsComponent::class.java,
        HorizontalReviewsBinder::class.java,
        HorizontalReviewItemBinder::class.java
    ),

    /**
     * Resolves to view_app_detaill_header_card, spelled as registered.
     */
    DETAIL_HEADER_CARD(
        "detailHeaderCard",
        DetailHeaderCardComponent::class.java,
        DetailHeaderCardBinder::class.java, null
    ),

    /**
     * The key is "nativeFeaturedRankVideoList"; FeaturedRankVideoAppItemBinder resolves to
     * native_rank_cards_item. This key is not in newComponentList.
     */
    NATIVE_FEATURED_RANK_CARDS(
        "nativeFeaturedRankVideoList",
        RankVideoAppInfoComponent::class.java,
        FeaturedRankVideoAppItemBinder::class.java, null
    ),

    /**
     * This container and the game skeleton container both resolve to
     * skeleton_hor_list_apps_container; only their item layouts differ
     * (skeleton_hor_application_item_layout here).
     */
    SKELETON_HOR_APPS_APPLICATION("skeletonHorAppsApplication",
        SkeletonHorAppsApplicationComponent::class.java,
        SkeletonHorAppsApplicationBinder::class.java,
        SkeletonHorAppsApplicationItemBinder::class.java),

    /**
     * Shares the skeleton container layout; items use skeleton_hor_game_item_layout.
     */
    SKELETON_HOR_APPS_GAME("skeletonHorAppsGame",
        SkeletonHorAppsGameComponent::class.java,
        SkeletonHorAppsGameBinder::class.java,
        SkeletonHorAppsGameItemBinder::class.java),

    /**
     * Resolves to skeleton_ratings_and_reviews.
     */
    SKELETON_REVIEW_RATINGS_AND_REVIEWS("skeletonRatingsAndReviews",
        SkeletonRatingsAndReviewsComponent::class.java,
        SkeletonRatingsAndReviewsBinder::class.java, null),

    /**
     * Resolves to skeleton_review_item.
     */
    SKELETON_REVIEW_COMMENT("skeletonComment",
        SkeletonCommentComponent::class.java,
        SkeletonCommentBinder::class.java, null),

    /**
     * Listed in newComponentList; shares its container binder with NATIVE_GAME_NODE_LIST, while
     * beans bind with rich_media_cards_item.
     */
    NATIVE_FEATURED_RICH_MEDIA_WITH_COMMENT_LIST(
        "nativeFeaturedRichMediaWithCommentList",
        RichMediaWithCommentComponent::class.java,
        RichMediaWithCommentListAppsBinder::class.java,
        RichMediaWithCommentItemBinder::class.java
    ),
    /**
     * Listed in newComponentList; the class is named RecommendBIgIconComponent and must be
     * referenced with that spelling. Beans bind with recommend_big_icon_cards_item inside the
     * cards container.
     */
    NATIVE_RICH_MEDIA_RECOMMEND_BIG_ICON(
        "nativeRichMediaRecommendBigIcon",
        RecommendBIgIconComponent::class.java,
        CardsMultiItemListAppsBinder::class.java,
        RecommendBigIconItemBinder::class.java
    ),

    /**
     * The key is "miniCardRecApp"; layout is view_mini_card_rec_app.
     */
    MINI_CARD_RECOMMEND_APP(
        "miniCardRecApp",
        MiniCardRecAppComponent::class.java,
        MiniCardRecAppBinder::class.java, null
    ),

    /**
     * Container component_hot_words_layout and item component_hot_words_item_layout; this is
     * separate from HOT_SUGGESTION's horizontal hot words binder.
     */
    HORIZONTAL_HOTWORDS(
        "horizontalHotWords",
        HotWordsComponent::class.java,
        HotWordsBinder::class.java,
        HotWordItemBinder::class.java
    ),

    /**
     * Component-only; resolves to component_vertical_hotword_layout.
     */
    VERTICAL_HOTWORDS(
        "verticalHotWords",
        VerticalHotWordsComponent::class.java,
        VerticalHotWordsBinder::class.java, null
    ),
    /**
     * The key is "pinnedHotwords" with a lower-case w; container pinned_hot_words_view and item
     * item_pinned_hot_words_view.
     */
    PINNED_HOTWORDS(
        "pinnedHotwords",
        PinnedHotWordsComponent::class.java,
        PinnedHotWordsBinder::class.java,
        PinnedHotWordItemBinder::class.java
    ),

    /**
     * Resolves to component_vertical_hotnews_layout.
     */
    VERTICAL_HOTNEWS(
        "verticalHotNews",
        VerticalHotNewsComponent::class.java,
        VerticalHotNewsBinder::class.java, null
    ),

    /**
     * The key is "nativeActiveAppArea"; layout is native_un_active_app.
     */
    NATIVE_UN_ACTIVE_APP(
        "nativeActiveAppArea",
        UnActiveAppComponent::class.java,
        UnActiveAppBinder::class.java, null
    ),

    /**
     * Another ListAppItemBinder user, under the key "listQuickApp".
     */
    LIST_QUICK_APP(
        "listQuickApp", QuickAppComponent::class.java,
        ListAppItemBinder::class.java, null
    ),


    /**
     * The key "nativeSearchCollectionType" binds the container with native_collection_apps_layout
     * and beans with native_collection_item_layout.
     */
    NATIVE_SEARCH_COLLECTION_APP(
        "nativeSearchCollectionType", NativeCollectionAppComponent::class.java,
        NativeCollectionAppsBinder::class.java,
        NativeCollectionItemBinder::class.java
    ),

    /**
     * SupportSuggestListAppsBinder (native_support_suggest_list_apps_layout) is the container here
     * and for NATIVE_EYE_SUCTION_APP; beans bind with native_search_information_item_layout.
     */
    NATIVE_SEARCH_INFORMATION_APP(
        "nativeSearchInformationType", NativeSearchInformationAppComponent::class.java,
        SupportSuggestListAppsBinder::class.java,
        NativeSearchInformationItemBinder::class.java
    ),

    /**
     * Shares the support-suggest container; beans bind with native_eye_suction_app_view.
     */
    NATIVE_EYE_SUCTION_APP(
        "nativeEyeSuctionType", NativeEyeSuctionAppComponent::class.java,
        SupportSuggestListAppsBinder::class.java,
        NativeEyeSuctionItemBinder::class.java
    ),

    /**
     * Resolves to component_search_result_top_area_layout.
     */
    NATIVE_SEARCH_RESULT_TOP_AREA(
        "nativeSearchResultTopArea",
        SearchResultTopAreaComponent::class.java,
        SearchResultTopAreaBinder::class.java, null
    ),

    /**
     * The key "carRankCard" binds CarExploreComponent with component_car_explore_layout.
     */
    CAR_RANK_CARD(
        "carRankCard",
        CarExploreComponent::class.java,
        CarExploreBinder::class.java, null
    ),

    /**
     * The key "cloudGame" resolves to native_search_cloud_game_view.
     */
    CLOUD_GAME(
        "cloudGame",
        SearchCloudGameComponent::class.java,
        SearchCloudGameBinder::class.java, null
    ),

    /**
     * The key is "videoFeedNormal"; layout is native_video_feed_layout.
     */
    VIDEO_FEED(
        "videoFeedNormal", VideoFeedComponent::class.java,
        VideoFeedBinder::class.java, null
    ),

    /**
     * Resolves to native_inflow_video_view_layout.
     */
    VIDEO_FEED_ALBUM(
        "videoFeedAlbum", AlbumVideoFeedComponent::class.java,
        VideoFeedAlbumBinder::class.java, null
    ),

    /**
     * The key is "playletVideoFeed"; layout is native_playlet_feed_layout.
     */
    PLAYLET_FEED(
        "playletVideoFeed", PlayletFeedComponent::class.java,
        PlayletFeedBinder::class.java, null
    ),

    /**
     * Container native_home_first_feature_layout with beans bound through
     * native_home_first_feature_app_item_view.
     */
    HOME_FIRST_FEATURE_FEED(
        "homeFirstFeatureFeed",
        HomeFirstFeatureFeedComponent::class.java,
        NativeHomeFirstFeatureBinder::class.java,
        NativeHomeFirstFeatureItemBinder::class.java
    ),

    /**
     * The key "appAssemble" resolves to native_app_assemble_item; there is no bean binder.
     */
    NATIVE_APP_ASSEMBLE_LIST_COMPONENT(
        "appAssemble",
        NativeAppAssembleComponent::class.java,
        NativeAppAssembleItemBinder::class.java,
        null
    ),

    /**
     * Resolves to native_app_assemble_recommend.
     */
    NATIVE_APP_ASSEMBLE_RECOMMEND_COMPONENT(
        "appAssembleRecommend",
        AppAssembleRecommendComponent::class.java,
        AppAssembleRecommendBinder::class.java,
        null
    ),

    /**
     * Resolves to native_app_assemble_recommend_net.
     */
    NATIVE_APP_ASSEMBLE_RECOMMEND_NET_COMPONENT(
        "appAssembleRecommendNet",
        AppAssembleRecommendNetComponent::class.java,
        AppAssembleRecommendNetBinder::class.java,
        null
    ),

    /**
     * The key is "topListFeatureFeed"; container today_news_rank_layout and items
     * today_news_rank_item_view.
     */
    NEWS_RANK(
        "topListFeatureFeed",
        TodayNewsRankComponent::class.java,
        TodayNewsRankBinder::class.java,
        TodayNewsRankItemBinder::class.java
    ),

    /**
     * The key "videoSet" resolves to dialog_single_video_view.
     */
    VIDEO_SET_SINGLE("videoSet", VideoCollectionComponent::class.java,
        VideoCollectionBinder::class.java, null),

    /**
     * The key "singlePlayletSet" resolves to dialog_single_short_play_view.
     */
    SINGLE_SHORT_PLAY_VIEW("singlePlayletSet",
        SingleShortPlayComponent::class.java,
        SingleShortPlayBinder::class.java, null),

    /**
     * Resolves to load_more_end_layout.
     */
    LOAD_MORE_END("loadMoreEnd",
        LoadMoreEndComponent::class.java,
        LoadMoreEndBinder::class.java, null),

    /**
     * Resolves to zbg_live_feed_layout.
     */
    ZBG_LIVE_FEED("zbgLiveFeed",
        ZBGLiveFeedComponent::class.java,
        ZBGLiveFeedBinder::class.java, null),

    /**
     * New entries go above this semicolon; each binder they name also needs a row in
     * binderLayoutMappings, otherwise getLayoutId throws when the item is bound.
     */
    ;

    /**
     * Both maps are filled once when the companion initializes and only read by the functions
     * below.
     */
    companion object {
        /**
         * Type string to entry, used by every lookup that starts from a componentType. If two
         * entries shared a key, the later one would replace the earlier in init.
         */
        private val baseNativeMappings: MutableMap<String, BaseNativeMapping> =
            HashMap<String, BaseNativeMapping>()

        /**
         * Reverse map from component class to key. Several entries share a class
         * (FeaturedRecAppsComponent, FeaturedListAppComponent, AppSuggestComponent), and for these
         * the entry declared last wins.
         */
        private val componentClassMaps: MutableMap<Class<*>, String> = HashMap<Class<*>, String>()

        /**
         * Companion properties initialize in source order, so both maps must stay declared above
         * this block; moved below it, they would still be null when init writes to them.
         */
        init {
            entries
                .forEach { curMapping ->
                    baseNativeMappings[curMapping.componentType] = curMapping
                    // A later entry with the same class overwrites this value, e.g.
                    // "nativeFeaturedRecApps" is replaced by "nativeGameRecApps".
                    componentClassMaps[curMapping.componentClass] = curMapping.componentType
                }
        }

        /**
         * Binder class to layout id, looked up by exact class, so a binder subclass not listed
         * here throws in getLayoutId. Several binders share one layout, e.g. both horizontal
         * skeleton containers, and the commodity and recommend collection containers.
         */
        private val binderLayoutMappings: Map<Class<out BaseNativeBinder<*>>, Int> = mapOf(
            NativeAppsUpdateBinder::class.java to R.layout.component_home_update_layout,
            SearchHistoryBinder::class.java to R.layout.component_search_history_layout,
            RecommendBinder::class.java to R.layout.native_component_recommend,
            MultiItemListAppsBinder::class.java to R.layout.native_list_apps_view,
            RecAppsItemBinder::class.java to R.layout.native_rec_apps_item_view,
            FeaturedRecAppsItemBinder::class.java to R.layout.native_featured_rec_apps_item_view,
            RecAppBinder::class.java to R.layout.native_component_rec_app,
            HorizontalHotWordsBinder::class.java to R.layout.component_horizontal_hot_words_layout,
            SearchSugWordsBinder::class.java to R.layout.component_search_sug_words_layout,
            SearchSugWordItemBinder::class.java to R.layout.component_search_sug_words_item_layout,
            ListAppItemBinder::class.java to R.layout.native_list_app_item_view,
            FeaturedListAppItemBinderV2::class.java to R.layout.native_featured_list_app_item_view_v2,
            VerticalRankAppItemBinder::class.java to R.layout.vertical_rank_app_item_view,
            RankListAppItemBinder::class.java to R.layout.rank_list_app_item_view,
            FeaturedListAppItemBinder::class.java to R.layout.native_featured_list_app_item_view,
            RelatedSearchBinder::class.java to R.layout.component_search_related_recommend_layout,
            RelatedSearchItemBinder::class.java to R.layout.component_search_related_recommend_item_layout,
            SearchSupportMarketBinder::class.java to R.layout.component_search_suport_market_layout,
            RecRichMediaBinder::class.java to R.layout.native_rec_rich_media_view,
            EnhancedAppBinder::class.java to R.layout.native_enhanced_app,
            NotIncludeAppBinder::class.java to R.layout.native_not_include_app_view,
            UnableDownloadWithoutIconBinder::class.java to R.layout.native_unable_download_without_icon_view,
            UnableDownloadRecBinder::class.java to R.layout.native_unable_download_rec_view,
            UnableDownloadWithIconBinder::class.java to R.layout.native_unable_download_with_icon_view,
            SearchTipsBinder::class.java to R.layout.component_search_tips_layout,
            FailedSignatureBinder::class.java to R.layout.view_verify_signature_fail_layout,
            SearchBannerBinder::class.java to R.layout.component_search_banner_layout,
            SearchMinaAppBinder::class.java to R.layout.native_search_mina_app_view,
            AppSuggestItemBinder::class.java to R.layout.native_app_suggest_item_view,
            AppSuggestGridItemBinder::class.java to R.layout.native_rec_suggest_apps_item_view,
            AppSuggestHorizontalItemBinder::class.java to R.layout.native_suggest_horizontal_apps_item_view,
            LittleGameAladdinBinder::class.java to R.layout.component_little_game_aladdin_layout,
            LittleGameAladdinItemBinder::class.java to R.layout.component_little_game_aladdin_item_layout,
            VerticalMoreAppsItemBinder::class.java to R.layout.native_vertical_more_apps_item_view,
            HorizontalTopListAppsItemBinder::class.java to R.layout.native_horizontal_top_list_item_view,
            AppSuggest2HorizontalItemBinder::class.java to R.layout.app_suggest_horizontal_like_list_item_view,
            OnePageScreenBinder::class.java to R.layout.component_one_pagescreen_layout,
            FeaturedSingleAppItemBinder::class.java to R.layout.native_featured_single_app_view,
            FeaturedActivityBinder::class.java to R.layout.native_featured_activity_view,
            FeaturedSubjectItemBinder::class.java to R.layout.featured_subject_item_view,
            FeaturedZoneItemBinder::class.java to R.layout.featured_zone_item_view,
            FeaturedBannerItemBinder::class.java to R.layout.featured_banner_item_view,
            FeaturedListBinder::class.java to R.layout.featured_list_view,
            FeaturedGoldAppListBinder::class.java to R.layout.featured_gold_list_view,
            MineMiddleActivityBinder::class.java to R.layout.mine_middle_activity_item_view,
            MineMiddleAppToolsBinder::class.java to R.layout.mine_middle_app_tools_item_view,
            MineWelfareBinder::class.java to R.layout.native_mine_welfare,
            AppSetBinder::class.java to R.layout.app_set_list_view,
            BallTabBinder::class.java to R.layout.view_king_kong,
            GameListAppSetBinder::class.java to R.layout.native_game_list_app_set,
            GameBigPicAppBinder::class.java to R.layout.native_game_big_pic_app,
            AppLayerCardBinder::class.java to R.layout.view_app_layer_card,
            ExclusiveRecommendedAppsBinder::class.java to R.layout.view_exclusive_recomended_apps,
            GameMustPlayBinder::class.java to R.layout.game_must_play_view,
            TodayTimeCardBinder::class.java to R.layout.today_time_card,
            SingleAppBgTransparentBinder::class.java to R.layout.single_app_bg_transparent,
            TopicAppsBinder::class.java to R.layout.topic_apps,
            SingleAppBgWhiteBinder::class.java to R.layout.single_app_bg_white,
            TopicBannerBinder::class.java to R.layout.topic_banner,
            TopicRichTextBinder::class.java to R.layout.today_web_view,
            TodayDetailTopicAppBinder::class.java to R.layout.today_detail_topic_app,
            TodayRecommendBinder::class.java to R.layout.native_today_recommend_view,
            FeaturedVerticalCardsItemBinder::class.java to R.layout.native_vertical_cards_item,
            RichMediaWithCommentItemBinder::class.java to R.layout.rich_media_cards_item,
            RecommendBigIconItemBinder::class.java to R.layout.recommend_big_icon_cards_item,
            FeaturedHorizontalCardsItemBinder::class.java to R.layout.native_horizontal_cards_item,
            FeaturedHorizontalMediaCardsItemBinder::class.java to R.layout.native_horizontal_media_cards_item,
            GameCategoryHorizontalBinder::class.java to R.layout.native_horizontal_game_category_item,
            GameNodeHorizontalBinder::class.java to R.layout.native_horizontal_game_node_item,
            FeaturedHorizontalImmersiveCardsItemBinder::class.java to R.layout.native_horizontal_immersive_cards_item,
            VerAppItemBinder::class.java to R.layout.quick_ver_app_item_container_layout,
            HorizontalAppsBinder::class.java to R.layout.component_list_apps_container,
            FeaturedMatrixAppItemBinder::class.java to R.layout.featured_matrix_app_item_view,
            MatrixMultiItemListAppsBinder::class.java to R.layout.native_matrix_list_apps_view,
            CardsMultiItemListAppsBinder::class.java to R.layout.native_cards_list_apps_view,
            RichMediaWithCommentListAppsBinder::class.java to R.layout.rich_media_cards_list_apps_view,
            DetailTabAppInfoBinder::class.java to R.layout.native_screen_shot_list_view,
            DetailVideoBinder::class.java to R.layout.view_screen_shot_video_item,
            DetailGameNodeVideoBinder::class.java to R.layout.view_screen_shot_game_node_video_item,
            DetailScreenshotBinder::class.java to R.layout.view_screen_shot_img_item,
            DetailGameNodeScreenshotBinder::class.java to R.layout.view_game_node_screen_shot_img_item,
            EditorHintBinder::class.java to R.layout.view_editor_hint,
            GameBenefitBinder::class.java to R.layout.view_game_benefit,
            GameCloseTestBinder::class.java to R.layout.view_game_close_test,
            GameCommunityBinder::class.java to R.layout.view_game_community,
            VerticalBannerAppsBinder::class.java to R.layout.vertical_banner_apps_view,
            VerticalGameVideoListBinder::class.java to R.layout.vertical_game_video_list_view,
            RatingsAndReviewsBinder::class.java to R.layout.view_ratings_and_reviews,
            FilterReviewsBinder::class.java to R.layout.view_filer_reviews,
            ReviewItemBinder::class.java to R.layout.view_review_item,
            ReviewDetailItemBinder::class.java to R.layout.view_review_detail_item,
            RateAppBinder::class.java to R.layout.view_rate_app,
            ViewAllReviewsBinder::class.java to R.layout.view_view_all_reviews,
            DetailHeaderCardBinder::class.java to R.layout.view_app_detaill_header_card,
            RankCategoryCardBinder::class.java to R.layout.rank_category_card_view,
            RankSubCategoryListBinder::class.java to R.layout.rank_sub_category_list_view,
            VerticalGroupAppsBinder::class.java to R.layout.vertical_group_sub_list_view,
            HorizontalGroupAppsBinder::class.java to R.layout.horizontal_group_sub_list_view,
            RankVerticalCardBinder::class.java to R.layout.native_rank_vertical_card_view,
            SubpageCardBinder::class.java to R.layout.subpage_card_item_view,
            HorizontalReviewsBinder::class.java to R.layout.view_horizontal_reviews,
            HorizontalReviewItemBinder::class.java to R.layout.view_horizontal_review_item,
            FeaturedRankVideoAppItemBinder::class.java to R.layout.native_rank_cards_item,
            SkeletonHorAppsApplicationBinder::class.java to R.layout.skeleton_hor_list_apps_container,
            SkeletonHorAppsGameBinder::class.java to R.layout.skeleton_hor_list_apps_container,
            SkeletonHorAppsApplicationItemBinder::class.java to R.layout.skeleton_hor_application_item_layout,
            SkeletonHorAppsGameItemBinder::class.java to R.layout.skeleton_hor_game_item_layout,
            SkeletonRatingsAndReviewsBinder::class.java to R.layout.skeleton_ratings_and_reviews,
            SkeletonCommentBinder::class.java to R.layout.skeleton_review_item,
            NativeBindAppsBinder::class.java to R.layout.native_bind_app_view,
            NativeSearchAiRecommendAppBinder::class.java to R.layout.native_search_ai_recommend_app_view,
            NativeSearchAiRecommendAppItemBinder::class.java to R.layout.native_search_ai_recommend_app_item_view,
            NativeSearchTopAdNormalAppBinder::class.java to R.layout.native_search_top_ad_normal_app_view,
            NativeSearchTopAdDetailAppBinder::class.java to R.layout.native_search_top_ad_detail_app_view,
            NativeSearchTopAdRichMediaAppBinder::class.java to R.layout.native_search_top_ad_rich_media_app_view,
            FeaturedSingleBitmapBannerItemBinder::class.java to R.layout.featured_single_bitmap_banner_item_view,
            SearchTopAdRichMediaAppBannerBinder::class.java to R.layout.native_search_top_ad_rich_media_item_view,
            AladdinBasicDownloadRightBinder::class.java to R.layout.native_search_aladdin_app_view_right,
            AladdinBasicDownloadBottomBinder::class.java to R.layout.native_search_aladdin_app_view_bottom,
            AladdinMultiPicDownloadRightBinder::class.java to R.layout.native_search_aladdin_app_view_right,
            AladdinMultiPicDownloadBottomBinder::class.java to R.layout.native_search_aladdin_app_view_bottom,
            AladdinDownloadBottomLowBinder::class.java to R.layout.native_search_aladdin_app_view_download_below_pic,
            AladdinMultiPicDownloadRightItemBinder::class.java to R.layout.native_search_aladdin_item_view,
            AladdinMultiPicDownloadBottomItemBinder::class.java to R.layout.native_search_aladdin_item_view,
            AladdinDownloadBottomLowItemBinder::class.java to R.layout.native_search_aladdin_with_info_item_view,
            SearchHotNewsBinder::class.java to R.layout.native_search_hotnews_view_bottom,
            SearchResultCleanQueryBinder::class.java to R.layout.native_search_result_clean_query,
            FirstIntensifyAppBinder::class.java to R.layout.first_intensify_app_item_view,
            MiniCardRecAppBinder::class.java to R.layout.view_mini_card_rec_app,
            HotWordsBinder::class.java to R.layout.component_hot_words_layout,
            HotWordItemBinder::class.java to R.layout.component_hot_words_item_layout,
            VerticalHotWordsBinder::class.java to R.layout.component_vertical_hotword_layout,
            PinnedHotWordItemBinder::class.java to R.layout.item_pinned_hot_words_view,
            PinnedHotWordsBinder::class.java to R.layout.pinned_hot_words_view,
            VerticalHotNewsBinder::class.java to R.layout.component_vertical_hotnews_layout,
            UnActiveAppBinder::class.java to R.layout.native_un_active_app,
            NativeCollectionAppsBinder::class.java to R.layout.native_collection_apps_layout,
            NativeCollectionItemBinder::class.java to R.layout.native_collection_item_layout,
            SupportSuggestListAppsBinder::class.java to R.layout.native_support_suggest_list_apps_layout,
            NativeSearchInformationItemBinder::class.java to R.layout.native_search_information_item_layout,
            NativeEyeSuctionItemBinder::class.java to R.layout.native_eye_suction_app_view,
            CommodityAladdinBinder::class.java to R.layout.native_commodity_aladdin,
            CommodityAladdinItemBinder::class.java to R.layout.native_commodity_aladdin_item_view,
            VideoAladdinBinder::class.java to R.layout.native_vedio_aladdin,
            VideoAladdinItemBinder::class.java to R.layout.native_video_aladdin_item_view,
            RecommendCollectionBinder::class.java to R.layout.native_commodity_aladdin,
            RecommendCollectionItemBinder::class.java to R.layout.native_recommend_collection_item_view,
            RichMediaDownloadBottomBinder::class.java to R.layout.native_rich_media_aladdin_bottom,
            NativeNovelCollectionBinder::class.java to R.layout.native_aladdin_novel,
            SearchResultTopAreaBinder::class.java to R.layout.component_search_result_top_area_layout,
            CarExploreBinder::class.java to R.layout.component_car_explore_layout,
            NativeAppAssembleItemBinder::class.java to R.layout.native_app_assemble_item,
            AppAssembleRecommendBinder::class.java to R.layout.native_app_assemble_recommend,
            AppAssembleRecommendNetBinder::class.java to R.layout.native_app_assemble_recommend_net,
            SearchCloudGameBinder::class.java to R.layout.native_search_cloud_game_view,
            NativeHomeFirstFeatureBinder::class.java to R.layout.native_home_first_feature_layout,
            NativeHomeFirstFeatureItemBinder::class.java to R.layout.native_home_first_feature_app_item_view,
            VideoFeedBinder::class.java to R.layout.native_video_feed_layout,
            PlayletFeedBinder::class.java to R.layout.native_playlet_feed_layout,
            VideoFeedAlbumBinder::class.java to R.layout.native_inflow_video_view_layout,
            TodayNewsRankBinder::class.java to R.layout.today_news_rank_layout,
            TodayNewsRankItemBinder::class.java to R.layout.today_news_rank_item_view,
            VideoCollectionBinder::class.java to R.layout.dialog_single_video_view,
            SingleShortPlayBinder::class.java to R.layout.dialog_single_short_play_view,
            LoadMoreEndBinder::class.java to R.layout.load_more_end_layout,
            ZBGLiveFeedBinder::class.java to R.layout.zbg_live_feed_layout
        )

        // Degenerated aladdin cards fall back to the plain list-app binder.
        private fun getAladdinBinderClass(component: SingleItemListAppsComponent): Class<out BaseNativeComponentBinder<*>>? {
            // Only a true needDegeneration switches the binder; false or null data falls through
            // to the normal entry lookup.
            if (component.data?.needDegeneration == true) {
                // This mutates the component's own data on each call, including calls made through
                // getLayoutId, so rebinding writes the same key again.
                component.data?.let { data ->
                    data.traceParams = data.traceParams ?: mutableMapOf()
                    // Records in traceParams that the card was shown as "listApp", after making
                    // sure the map exists.
                    data.traceParams?.put("show_type_condition", "listApp")
                }
                // For example a littleGameAladdin component with needDegeneration true renders as
                // native_list_app_item_view instead of component_little_game_aladdin_layout.
                return ListAppItemBinder::class.java
            }
            // Without degeneration, the component binder of the entry for its componentType is
            // used; an unknown type gives null, which getBinderClass turns into an error.
            return baseNativeMappings.get(component.componentType)?.componentBinderClass
        }

        /**
         * Chooses a binder from the runtime type of data, tested in a fixed order, and throws
         * IllegalStateException via error when none is found. Example: a BaseNativeBean with
         * componentType "appSuggest" yields AppSuggestItemBinder, while a BaseNativeComponent with
         * the same type yields null and throws.
         */
        fun <T> getBinderClass(data: T): Class<out BaseNativeBinder<*>> {
            val componentBinderClass: Class<out BaseNativeBinder<*>>?
            if (data is SingleItemListAppsComponent) {
                // This branch is tested first, so any object matching it never reaches the generic
                // component lookup below.
                componentBinderClass = getAladdinBinderClass(data)
            } else if (data is BaseNativeComponent) {
                // Uses only componentBinderClass; for bean-only entries such as APP_SUGGEST this
                // is null and ends in the error.
                componentBinderClass = baseNativeMappings.get(data.componentType)?.componentBinderClass
            } else if (data is DetailVideoAndScreenshot) {
                // Media items bypass the enum and pick a binder from mediaType alone.
                componentBinderClass = when (data.mediaType) {
                    // 0 picks the plain screenshot binder (view_screen_shot_img_item).
                    0 -> DetailScreenshotBinder::class.java
                    // 1 picks the video binder (view_screen_shot_video_item).
                    1 -> DetailVideoBinder::class.java
                    // 2 picks the game node screenshot binder; any other value, such as 3 or -1,
                    // falls to the game node video binder.
                    2 -> DetailGameNodeScreenshotBinder::class.java
                    else -> DetailGameNodeVideoBinder::class.java
                }
            } else if (data is BaseNativeBean) {
                // Beans use the entry's second binder; component-only entries give null here and
                // the call throws.
                componentBinderClass = baseNativeMappings.get(data.componentType)?.beanBinderClass
            } else {
                // Objects of none of the four checked types always end in the error below.
                componentBinderClass = null
            }
            // The error message includes data's string form to identify the unmapped item.
            return componentBinderClass
                ?: error(
                    "getBinderClass: " + data +
                            " no such binder class found，" +
                            "please assign it first!"
                )
        }

        /**
         * Returns null for an unknown or differently-cased type string.
         */
        fun getComponentClass(componentType: String): Class<out BaseNativeComponent>? {
            return baseNativeMappings[componentType]?.componentClass
        }

        /**
         * Answers from the reverse map, so for classes shared by several entries it returns the
         * last declared key, and it returns null for classes not registered.
         */
        fun getComponentType(componentClass: Class<out BaseNativeComponent>): String? {
            return componentClassMaps[componentClass]
        }

        /**
         * The comparison is exact and case-sensitive; this and
         * needDegeneration2ListAppComponentList both name "littleGameAladdin" and need to be kept
         * in step when another type is added.
         */
        fun getDegenerate2ListAppComponentTypeMinCount(componentType: String): Int {
            if (componentType.equals("littleGameAladdin")) {
                return 4
            }
            return 0
        }

        /**
         * Resolves the binder first, so it throws for the same inputs getBinderClass throws for,
         * and can also add the aladdin trace parameter as a side effect.
         */
        fun <T> getLayoutId(data: T): Int {
            return getLayoutId(getBinderClass(data))
        }

        /**
         * Fixed list of type strings checked by isNewComponentType; matching is exact string
         * equality with a linear scan.
         */
        private val newComponentList = listOf(
            "rankCategory",
            "horizontalApps",
            "verticalApps",
            "nativeFeaturedVerticalVideoList",
            "nativeFeaturedHorizontalVideoList",
            "nativeFeaturedHorizontalMediaList",
            "nativeGameCategoryHorizontalVideoList",
            "nativeFeaturedHorizontalImmersiveVideoList",
            "nativeFeaturedRichMediaWithCommentList",
            "nativeSearchTopAdNormalApp",
            "nativeSearchTopAdDetailApp",
            "nativeSearchTopAdRichMediaApp",
            "nativeRichMediaRecommendBigIcon",
            "sugRichMedia",
            "verticalGameVideoList",
        )

        /**
         * Types whose cards may degenerate to a list-app row; read by
         * isEnableDegenerate2ListAppComponentType.
         */
        private val needDegeneration2ListAppComponentList = listOf(
            "littleGameAladdin",
        )

        /**
         * True only for the exact strings in newComponentList; unknown or empty strings give
         * false.
         */
        fun isNewComponentType(componentType: String): Boolean {
            return newComponentList.contains(componentType)
        }

        /**
         * True only for "littleGameAladdin" as the list stands.
         */
        fun isEnableDegenerate2ListAppComponentType(componentType: String): Boolean {
            return needDegeneration2ListAppComponentList.contains(componentType)
        }

        /**
         * getComponentClass returns null for unknown types, and isInstance on null returns false.
         */
        fun needConvertThree2Two(componentType: String): Boolean {
            return Three2TwoComponent::class.java
                .isInstance(getComponentClass(componentType))
        }

        /**
         * Looks up the exact binder class; a binder not registered in binderLayoutMappings causes
         * an IllegalStateException naming the binder's simple name.
         */
        fun getLayoutId(binderClass: Class<out BaseNativeBinder<*>>): Int {
            return binderLayoutMappings[binderClass]
                ?: error(
                    "getLayoutId: " + binderClass.simpleName +
                            " no such layoutId found，" +
                            "please assign a layoutId to it first!"
                )
        }
    }
}
