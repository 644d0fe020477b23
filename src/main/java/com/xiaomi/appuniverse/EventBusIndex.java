/*
 * Supplies the event bus with a prebuilt table of subscriber classes and their handler methods, so
 * registering one of these classes does not need a scan of all its declared methods. The static
 * initializer builds one SimpleSubscriberInfo per class. Each lists its handlers by method name
 * and event type, with an optional thread mode, priority and sticky flag. Each is stored through
 * putIndex in a map keyed by class. Once given this index, the bus calls getSubscriberInfo with a
 * subscriber's class during registration and reads the handler list from the result. The map is
 * filled once, when the class loads, and is only read after that.
 */
package com.xiaomi.appuniverse;

import com.xiaomi.appuniverse.business_core.automatic_speech_recognition.SpeechToTextResult;
import com.xiaomi.appuniverse.business_ui.base.NativeFeedFragment;
import com.xiaomi.appuniverse.business_ui.detail.AppReviewsFragmentHelper;
import com.xiaomi.appuniverse.business_ui.detail.CommentDetailFragment;
import com.xiaomi.appuniverse.business_ui.detail.DetailDirectFragment;
import com.xiaomi.appuniverse.business_ui.detail.RateAppView;
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity;
import com.xiaomi.appuniverse.business_ui.main.app_assemble.NativeAppAssemblePagerFragment;
import com.xiaomi.appuniverse.business_ui.main.game.NativeGamePageFragment;
import com.xiaomi.appuniverse.business_ui.main.home.HomeFeatureTabFragment;
import com.xiaomi.appuniverse.business_ui.main.home.NativeHomePagePagerFragment;
import com.xiaomi.appuniverse.business_ui.main.homeV2.HomeVideoTabFragment;
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeShortPlayInflowFragment;
import com.xiaomi.appuniverse.business_ui.main.homeV2.NativeVideoInflowFragment;
import com.xiaomi.appuniverse.business_ui.main.homeV2.ShortPlayTabFragment;
import com.xiaomi.appuniverse.business_ui.main.live.LiveTabFragment;
import com.xiaomi.appuniverse.business_ui.main.mine.NativeMinePagerFragment;
import com.xiaomi.appuniverse.business_ui.main.mine.vm.MineSummaryEventBean;
import com.xiaomi.appuniverse.business_ui.main.rank.RankTabFragment;
import com.xiaomi.appuniverse.business_ui.main.rank.view.RankFilterItemView;
import com.xiaomi.appuniverse.business_ui.search.ApplyStatusEvent;
import com.xiaomi.appuniverse.business_ui.search.NativeSearchGuideFragment;
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment;
import com.xiaomi.appuniverse.business_ui.settings.function.FunctionSettingsFragment;
import com.xiaomi.appuniverse.business_ui.today.NativeTodayDetailImageTransitionFragment;
import com.xiaomi.appuniverse.business_ui.today.NativeTodayFragment;
import com.xiaomi.appuniverse.business_ui.today.view.SingleAppBgTransparentView;
import com.xiaomi.appuniverse.business_ui.today.view.TodayRecommendView;
import com.xiaomi.appuniverse.business_ui.today.view.TopicAppsView;
import com.xiaomi.appuniverse.common.component.feedvideo.BottomDialogFragment;
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.AiReplyFeedbackEvent;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AccountLogoutMsg;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DownloadRes;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.DownloadTrack;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PointsData;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.PreserveAbnormalTitle;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SearchTabItem;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElementAppIcon;
import com.xiaomi.appuniverse.common.player.AutoPlayManager;
import com.xiaomi.appuniverse.common.player.HorizontalAutoPlayManager;
import com.xiaomi.appuniverse.common.player.PlayerEvent;
import com.xiaomi.appuniverse.common.player.PlayerViewForVideoFeed;
import com.xiaomi.appuniverse.common.player.ScreenShotAutoPlayManager;
import com.xiaomi.appuniverse.common.utils.TodayAnimTouchUpModel;
import com.xiaomi.appuniverse.common.utils.TransitionAnimModel;
import com.xiaomi.appuniverse.common.webview.WebEvent;
import com.xiaomi.appuniverse.data.TabIndicatorData;
import com.xiaomi.appuniverse.model.CommentCountInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.CheckInView;
import com.xiaomi.appuniverse.ui.DoubleTabProxyActivityWrapper;
import com.xiaomi.appuniverse.ui.MainBottomTabFragmentWithTitle;
import com.xiaomi.appuniverse.ui.NewCheckInView;
import com.xiaomi.appuniverse.ui.SearchActivityPhone;
import com.xiaomi.appuniverse.ui.SearchFragmentPhoneH5;
import com.xiaomi.appuniverse.ui.TabIndicatorController;
import com.xiaomi.appuniverse.ui.TabSelectedEvent;
import com.xiaomi.appuniverse.ui.TranslucentActivity;
import com.xiaomi.appuniverse.ui.detail.AppDetailFragmentV2;
import com.xiaomi.appuniverse.ui.guide.OnHomeGuideHide;
import com.xiaomi.appuniverse.ui.splash.DetailSplashAdManager;
import com.xiaomi.appuniverse.ui.splash.SplashAdMsg;
import com.xiaomi.appuniverse.widget.MainDownloadView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/**
 * Index mapping each subscriber class to its event handler methods.
 */
public class EventBusIndex implements SubscriberInfoIndex {
    /**
     * Keys are exact Class objects, so a lookup matches only the listed class itself, never a
     * subclass or an implemented interface.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        // The map must exist before the first putIndex call, because putIndex writes straight into
        // it. Static initializers run in text order, so this assignment has to stay ahead of every
        // entry below.
        SUBSCRIBER_INDEX = new HashMap<>();

        // Method names are resolved against this class's declared methods, by name and event type,
        // when the bus reads the info. Renaming a handler or changing its parameter type without
        // updating the string here makes registration fail. All three handlers take PlayerEvent,
        // so one posted PlayerEvent invokes switchPlayer, releaseAll and stopAll alike; any
        // difference between them must come from the handlers' own code.
        putIndex(new SimpleSubscriberInfo(ScreenShotAutoPlayManager.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("switchPlayer", PlayerEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("releaseAll", PlayerEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("stopAll", PlayerEvent.class, ThreadMode.MAIN),
        }));

        // DetailCommentEvent is handled by four classes: this view, DetailDirectFragment,
        // CommentDetailFragment and AppReviewsFragmentHelper. One posted comment event reaches
        // every registered instance of each of them, on the main thread.
        putIndex(new SimpleSubscriberInfo(RateAppView.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("handleCommentEvent", AppReviewsFragmentHelper.DetailCommentEvent.class, ThreadMode.MAIN),
        }));

        // The two-argument SubscriberMethodInfo uses the library defaults: ThreadMode.POSTING,
        // priority 0 and not sticky. So onShowCheckin runs on whatever thread posted the
        // AccountLogoutMsg, not necessarily the main thread.
        putIndex(new SimpleSubscriberInfo(CheckInView.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onShowCheckin", AccountLogoutMsg.class),
        }));

        putIndex(new SimpleSubscriberInfo(DetailDirectFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("refresh", AppReviewsFragmentHelper.DetailCommentEvent.class, ThreadMode.MAIN),
        }));

        // TransitionAnimModel is handled here and by TopicAppsView, NativeTodayFragment and
        // SingleAppBgTransparentView, all in MAIN mode. Even if it is posted from a worker thread,
        // each handler still runs where it may touch views.
        putIndex(new SimpleSubscriberInfo(TodayRecommendView.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onTransitionAnimComplete", TransitionAnimModel.class, ThreadMode.MAIN),
        }));

        // SpeechToTextResult is also subscribed by MarketTabActivity. While both activities are
        // registered, a single result is delivered to both.
        putIndex(new SimpleSubscriberInfo(SearchActivityPhone.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onSpeechToTextResult", SpeechToTextResult.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSearchKeywordOfNative", SearchActivityPhone.SearchKeyDataOfNative.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(TranslucentActivity.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onResult", TranslucentActivity.ResultInfo.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(TopicAppsView.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onTransitionAnimComplete", TransitionAnimModel.class, ThreadMode.MAIN),
        }));

        // BaseActivity.RefreshEvent goes to the onAutoRefresh handlers of LiveTabFragment,
        // ShortPlayTabFragment, HomeVideoTabFragment and HomeFeatureTabFragment. Only instances
        // that are registered at the moment of posting receive it.
        putIndex(new SimpleSubscriberInfo(LiveTabFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onAutoRefresh", BaseActivity.RefreshEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(ShortPlayTabFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onAutoRefresh", BaseActivity.RefreshEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRemovePosItem", ShortPlayTabFragment.RemoveData.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(HomeVideoTabFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onAutoRefresh", BaseActivity.RefreshEvent.class, ThreadMode.MAIN),
        }));

        // NativeFeedFragment.RefreshLoadingEvent is shared by this fragment,
        // NativeGamePageFragment and NativeHomePagePagerFragment. Each registered one runs its own
        // onRefreshLoadingVisible for every such event.
        putIndex(new SimpleSubscriberInfo(NativeAppAssemblePagerFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onRefreshLoadingVisible", NativeFeedFragment.RefreshLoadingEvent.class, ThreadMode.MAIN),
        }));

        // ShortPlayInfo also reaches BottomDialogFragment, where it is handled by
        // onShortPlaySetClick, not onVideoSetClick. The same method name can carry different event
        // types in different classes.
        putIndex(new SimpleSubscriberInfo(NativeShortPlayInflowFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onVideoSetClick", NativeShortPlayInflowFragment.ShortPlayInfo.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(CommentDetailFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("refresh", AppReviewsFragmentHelper.DetailCommentEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(NativeTodayFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onTransitionAnimComplete", TransitionAnimModel.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onStartTodayTransition", TodayAnimTouchUpModel.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(TabIndicatorController.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onSetTabIndicator", TabIndicatorData.class, ThreadMode.MAIN),
        }));

        // RankFilterStateChange is handled by both this fragment and RankFilterItemView. A
        // registered filter view therefore also receives events posted by other filter views, and
        // its own.
        putIndex(new SimpleSubscriberInfo(RankTabFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onFilterStateChange", RankFilterItemView.RankFilterStateChange.class, ThreadMode.MAIN),
        }));

        // The five-argument form gives priority 0 and sticky true. On registration, the bus at
        // once delivers the last SharedElementAppIcon that was posted with postSticky, if there is
        // one. The fragment thus gets the icon even when it was posted before the fragment
        // registered; a plain post leaves nothing behind to deliver.
        putIndex(new SimpleSubscriberInfo(AppDetailFragmentV2.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onAppIconSharedElementEvent", SharedElementAppIcon.class, ThreadMode.MAIN, 0, true),
            new SubscriberMethodInfo("loadOtherResult", DownloadRes.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(AppReviewsFragmentHelper.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("refresh", AppReviewsFragmentHelper.DetailCommentEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(DetailSplashAdManager.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("handleAdStateChanged", SplashAdMsg.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(NativeMinePagerFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("updateMineSummaryComponent", MineSummaryEventBean.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(RankFilterItemView.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onFilterStateChange", RankFilterItemView.RankFilterStateChange.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(MainDownloadView.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onDownloadTrackEvent", DownloadTrack.class, ThreadMode.MAIN),
        }));

        // Thread modes are mixed within one class. onShow keeps the default POSTING mode, while
        // refreshTextPoints is always delivered on the main thread.
        putIndex(new SimpleSubscriberInfo(NewCheckInView.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onShow", AccountLogoutMsg.class),
            new SubscriberMethodInfo("refreshTextPoints", PointsData.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(PlayerViewForVideoFeed.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onHomeGuideHideEvent", OnHomeGuideHide.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(NativeSearchResultFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", AiReplyFeedbackEvent.class, ThreadMode.MAIN),
        }));

        // VideoInflowInfoData goes both to this dialog's onVideoSetClick and to
        // NativeVideoInflowFragment's onVideoSetClick. A click event posted while both are
        // registered is handled twice, once in each class.
        putIndex(new SimpleSubscriberInfo(BottomDialogFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onVideoSetClick", NativeVideoInflowFragment.VideoInflowInfoData.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onShortPlaySetClick", NativeShortPlayInflowFragment.ShortPlayInfo.class, ThreadMode.MAIN),
        }));

        // This class and ScreenShotAutoPlayManager subscribe all three PlayerEvent handlers.
        // AutoPlayManager below lists only switchPlayer, so stopAll and releaseAll are reached
        // through this index only on these two classes.
        putIndex(new SimpleSubscriberInfo(HorizontalAutoPlayManager.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("switchPlayer", PlayerEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("stopAll", PlayerEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("releaseAll", PlayerEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(NativeVideoInflowFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onVideoSetClick", NativeVideoInflowFragment.VideoInflowInfoData.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(HomeFeatureTabFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onAutoRefresh", BaseActivity.RefreshEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(SingleAppBgTransparentView.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onTransitionAnimComplete", TransitionAnimModel.class, ThreadMode.MAIN),
        }));

        // In BACKGROUND mode, a TabSelectedEvent posted from the main thread is handled on the
        // bus's background thread; one posted from any other thread is handled on that thread.
        // Either way, the handler does not run on the main thread.
        putIndex(new SimpleSubscriberInfo(DoubleTabProxyActivityWrapper.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onTabSelectStateUpdated", TabSelectedEvent.class, ThreadMode.BACKGROUND),
        }));

        putIndex(new SimpleSubscriberInfo(NativeSearchGuideFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onEvent", ApplyStatusEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(NativeGamePageFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onRefreshLoadingVisible", NativeFeedFragment.RefreshLoadingEvent.class, ThreadMode.MAIN),
        }));

        // This fragment and AppDetailFragmentV2 both take SharedElementAppIcon as sticky. The same
        // retained event is therefore handed to each of them when it registers, until the sticky
        // value is removed or replaced.
        putIndex(new SimpleSubscriberInfo(NativeTodayDetailImageTransitionFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("showFloatAppInfo", NativeTodayDetailImageTransitionFragment.ShowFloatAppInfo.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onAppIconSharedElementEvent", SharedElementAppIcon.class, ThreadMode.MAIN, 0, true),
        }));

        // SelectedImmersiveTabEvent is a type nested in DoubleTabProxyActivityWrapper. That class
        // is itself a subscriber above, but only for TabSelectedEvent.
        putIndex(new SimpleSubscriberInfo(NativeHomePagePagerFragment.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onRefreshLoadingVisible", NativeFeedFragment.RefreshLoadingEvent.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSelectedImmersiveTab", DoubleTabProxyActivityWrapper.SelectedImmersiveTabEvent.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(MainBottomTabFragmentWithTitle.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("preserveTitle", PreserveAbnormalTitle.class, ThreadMode.MAIN),
        }));

        // The four handlers take four distinct event types, so each posted event reaches exactly
        // one of them. WelfareSettingsData is declared in FunctionSettingsFragment but is handled
        // here.
        putIndex(new SimpleSubscriberInfo(MarketTabActivity.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onWebResourceUpdateStatusPrepared", MarketTabActivity.WebResUpdateData.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onRecommendSettingsChange", MarketTabActivity.RecommendSettingsData.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onWelfareSettingsChange", FunctionSettingsFragment.WelfareSettingsData.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onSpeechToTextResult", SpeechToTextResult.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(SearchFragmentPhoneH5.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("loadSearchTab", SearchTabItem.class, ThreadMode.MAIN),
        }));

        // Only switchPlayer is indexed for this class. A PlayerEvent meant to stop or release
        // players reaches this manager only through that method.
        putIndex(new SimpleSubscriberInfo(AutoPlayManager.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("switchPlayer", PlayerEvent.class, ThreadMode.MAIN),
        }));

        // Default POSTING mode again, so onCommentCountChange runs on the poster's thread before
        // post returns. There is no hop to the main thread.
        putIndex(new SimpleSubscriberInfo(WebEvent.class, true, new SubscriberMethodInfo[]{
            new SubscriberMethodInfo("onCommentCountChange", CommentCountInfo.class),
        }));

    }

    /**
     * The key is taken from the info itself, so it always matches the class passed to
     * SimpleSubscriberInfo. A second call for the same class would replace the earlier entry
     * rather than merge the method lists.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    /**
     * The bus calls this during register for each class it inspects. It returns the prebuilt info
     * on an exact class match, or null when the class is not listed here; the bus then falls back
     * to finding that class's handlers by reflection.
     */
    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        // Both branches yield the map's own value, so the result equals the plain get; null means
        // the class is not indexed.
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}
