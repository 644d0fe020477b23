/*
 * Binds an app bean to a vertical row of views (icon, name, brief, extra info, node tag, label and
 * action button) and handles the row's press colour, click and exposure reporting. There are two
 * ways in: onBindItem or onBindData from a native list, and rebind with a RecommendAppInfo, which
 * also keeps that app's AppInfo and RefInfo for clicks and tracking until the row is detached. The
 * views are looked up once in onFinishInflate, so binding and touch handling rely on inflation
 * having finished. Many public methods return fixed defaults (no extra info, three tags, action
 * type 0) so that subclasses can change one detail without rewriting the binding.
 */
package com.xiaomi.appuniverse.common.component.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.debug.DebugUtilsKt;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative;
import com.xiaomi.appuniverse.common.component.componentbeans.AppTagBean;
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean;
import com.xiaomi.appuniverse.common.component.componentbeans.ComponentUiConfig;
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.component.itembinders.IBindable;
import com.xiaomi.appuniverse.common.component.itembinders.IDownloadTrackBinder;
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface;
import com.xiaomi.appuniverse.common.component.label.CommonLabelView;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig;
import com.xiaomi.appuniverse.common.utils.AppInfoTextUtilKt;
import com.xiaomi.appuniverse.common.utils.KotlinExtensionMethodsKt;
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.util.AnimUtils;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖向应用条目（图标、名称、简介、附加信息和下载按钮）的基类。子类给出图标尺寸和圆角，
 * 其余绑定按 uiConfig 进行，可逐项覆写。
 */
public abstract class BaseVerticalItemView extends LinearLayout
        implements IBindable, ISimpleAnalyticInterface, IDownloadTrackBinder {
    /**
     * The bean every bind path sets; most binding methods read it without a null check, so they
     * may only run after onBindData, rebind or setAppInfoNative.
     */
    private AppInfoNative appInfoNative;
    /**
     * Needed for the button's download ref info and for the theme; bindActionContainerData does
     * nothing while it is null.
     */
    private INativeFragmentContext<BaseFragment> iNativeContext;

    /**
     * Holds the press colour; it is the row itself when the layout has no content_view, so it is
     * non-null after onFinishInflate.
     */
    private View contentView;
    private ImageView appIconIv;
    private TextView displayNameTv;
    private TextView briefTv;
    private TextView extraInfoTv;
    private TextView nodeTagTv;
    private CommonLabelView commonLabelView;
    private ActionContainer actionContainer;

    /**
     * 当前图标的地址，子类用它避免重复加载同一张图
     */
    private String appIconUrl = "";
    /**
     * Passed with splitIcon to AppInfoTextUtilKt.getExtraInfo when the extra info line is built;
     * both may be null.
     */
    private Integer downloadImageRes;
    private Integer splitIcon;
    /**
     * 按下时是否给内容区加按压色
     */
    private boolean catchTouchEvent = true;

    /**
     * The recommended app of a row bound through rebind (the update page's cards), null otherwise.
     */
    protected RecommendAppInfo mRecommendAppInfo;
    /**
     * Set only by rebind and cleared on detach; performClickAction prefers it over the bean's own
     * AppInfo.
     */
    private AppInfo appInfo;
    /**
     * Like appInfo, set only by rebind; while it is set, clicks open the detail page with it
     * instead of the bean's item ref info.
     */
    private RefInfo refInfo;
    /**
     * Read both at rebind time (exposure) and at click time, so it must be set before rebind for
     * the exposure to be reported.
     */
    private boolean shouldTrackExposureAndClick = false;
    /**
     * When true, onDetachedFromWindow keeps mRecommendAppInfo, appInfo and refInfo.
     */
    private boolean ignoreDetachedFromWindow = false;

    public BaseVerticalItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used as both the width and the height of the icon load, so icons are square.
     */
    public abstract int getAppIconSize();

    /**
     * Also used as the corner radius of the download track animation.
     */
    public abstract int getAppIconRadius();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Any view found here may be null because layouts differ; every later use checks first,
        // except contentView, which falls back to the row itself.
        contentView = findViewById(R.id.content_view);
        if (contentView == null) {
            contentView = this;
        }
        appIconIv = findViewById(R.id.app_icon);
        displayNameTv = findViewById(R.id.display_name);
        briefTv = findViewById(R.id.brief);
        extraInfoTv = findViewById(R.id.extra_info);
        nodeTagTv = findViewById(R.id.node_tag_text);
        commonLabelView = findViewById(R.id.common_label);
        // The row's button id depends on who drives it: the suggest helpers use their own ids.
        actionContainer = findViewById(R.id.download_btn);
        if (actionContainer == null) {
            actionContainer = findViewById(R.id.downloadContainer);
        }
        if (actionContainer == null) {
            actionContainer = findViewById(R.id.v_action_container);
        }
        if (actionContainer == null) {
            actionContainer = findViewById(R.id.action_container);
        }
        if (actionContainer != null) {
            // In dark mode the disabled button text is made light; the colour goes into the
            // button's view config before any binding.
            if (Client.isEnableDarkMode()) {
                actionContainer.getBaseViewConfig().setDisableTextColor(getResources().getColor(R.color.color_4D_FFFFFF));
            }
            if (appIconIv != null) {
                // The track animator needs both the icon and the button, so it is skipped when
                // either is missing.
                bindDownloadTrackAnimator(appIconIv, actionContainer);
            }
        }
        // Runs last so that subclasses overriding it see every view already looked up.
        handleDarkMode();
    }

    /**
     * Default dark-mode text colours; subclasses add their own after calling this.
     */
    public void handleDarkMode() {
        // Subclasses return true from needIgnoreDarkMode to keep the layout's own colours.
        if (needIgnoreDarkMode()) {
            return;
        }
        DarkUtils.adaptDarkTextColorValue(displayNameTv, getResources().getColor(R.color.color_CCCCCC));
        DarkUtils.adaptDarkTextColorValue(briefTv, getResources().getColor(R.color.white_60_transparent));
        DarkUtils.adaptDarkTextColorValue(extraInfoTv, getResources().getColor(R.color.white_40_transparent));
    }

    @Override
    public void onBindData(INativeFragmentContext<BaseFragment> iNativeContext, BaseNativeBean data, int position) {
        // The cast throws when the bean is not an AppInfoNative, so only app beans may reach this
        // row.
        appInfoNative = (AppInfoNative) data;
        this.iNativeContext = iNativeContext;
        // Debug info is attached to the content view before anything else is bound.
        DebugUtilsKt.handleDebugInfo(contentView, appInfoNative);
        // The first row of a titled list carries the list's label.
        if (commonLabelView != null) {
            if (appInfoNative.getLabelData() != null) {
                commonLabelView.onBindItem(iNativeContext, appInfoNative.getLabelData());
            } else {
                commonLabelView.setVisibility(GONE);
            }
        }
        AppInfo appInfo = appInfoNative.getAppInfo();
        // Uses the bean's AppInfo, not the appInfo field, which only rebind sets.
        updateViewContent(appInfo);
    }

    /**
     * Binds a recommended app, as the update page's card lists do: its native bean, app and ref
     * info, then the row's content. With tracking on, the exposure is reported here.
     */
    public void rebind(RecommendAppInfo recommendAppInfo, INativeFragmentContext<BaseFragment> iNativeContext) {
        mRecommendAppInfo = recommendAppInfo;
        // Context and bean are set before updateViewContent, which needs both for the button.
        this.iNativeContext = iNativeContext;
        appInfoNative = recommendAppInfo.getAppInfoNative();
        appInfo = recommendAppInfo.getAppInfo();
        refInfo = recommendAppInfo.getRefInfo();
        // Shows the rebound AppInfo, which may differ from the one inside the bean.
        updateViewContent(appInfo);
        if (shouldTrackExposureAndClick) {
            recommendAppInfo.trackExposure();
        }
    }

    /**
     * Shows the app: icon, button and texts. Subclasses add their own views after calling this.
     */
    protected void updateViewContent(AppInfo appInfo) {
        // Without appInfo the row keeps what it showed before.
        if (appInfo == null) {
            return;
        }
        // The icon and its content description are set from the same AppInfo; the description uses
        // the display name with its HTML styling applied.
        loadIcon(appInfo);
        if (appIconIv != null) {
            appIconIv.setContentDescription(getResources().getString(R.string.native_app_icon_content_description,
                    TextUtils.getHtmlStyleText(appInfo.displayName)));
        }
        if (actionContainer != null) {
            // Read from the bean, so appInfoNative must be set whenever the row has a button.
            ComponentUiConfig uiConfig = appInfoNative.getNativeItemUiConfig();
            // Only an explicit false hides the button.
            if (Boolean.FALSE.equals(showDldBtn(uiConfig == null ? null : uiConfig.getShowDldBtn()))) {
                // The button is hidden and disabled together, so a hidden button does not react to
                // clicks.
                actionContainer.setVisibility(GONE);
                actionContainer.setEnabled(false);
            } else {
                actionContainer.setVisibility(VISIBLE);
                // Bound before being enabled, so the button never shows as enabled with the
                // previous app's state.
                bindActionContainerData();
                actionContainer.setEnabled(true);
            }
        }
        // Texts come from the bean, not from the AppInfo argument.
        setAppInfoText();
    }

    @Override
    public void onBindItem(INativeFragmentContext<BaseFragment> iNativeContext, BaseNativeBean data, int position,
                           boolean autoInitRefInfo) {
        if (autoInitRefInfo) {
            // Ref info is set up before theming and binding, since binding reads the item and
            // download ref info.
            data.initRefInfo(iNativeContext, position, null);
        }
        // The theme is applied before the data is bound.
        adaptTheme(iNativeContext);
        onBindData(iNativeContext, data, position);
    }

    @Override
    public void adaptTheme(INativeFragmentContext<BaseFragment> iNativeContext) {
        // A page theme wins; only without one does the row fall back to adaptDarkMode. Both
        // targets do nothing here and exist for subclasses.
        ThemeConfig themeConfig = iNativeContext.getThemeConfig();
        if (themeConfig != null) {
            adaptTheme(themeConfig);
        } else {
            adaptDarkMode();
        }
    }

    @Override
    public void adaptTheme(ThemeConfig themeConfig) {
    }

    @Override
    public void adaptDarkMode() {
    }

    /**
     * Loads the icon with the size and radius the subclass gives.
     */
    protected void loadIcon(AppInfo appInfo) {
        if (appIconIv == null) {
            return;
        }
        // The border colour is passed to the loader as its colour filter argument, together with
        // the bean's thumbnail and host.
        int colorFilter = getBorderColor();
        int iconSize = getAppIconSize();
        ImageUtils.loadNativeAppIcon(appIconIv, iconSize, iconSize, appInfo, appInfoNative.getThumbnail(),
                appInfoNative.getHost(), getAppIconRadius(), colorFilter);
    }

    /**
     * The icon's border: light on dark mode, dark otherwise.
     */
    public int getBorderColor() {
        // Both strings are ARGB: white at alpha 0x33 for dark mode, black at alpha 0x1A otherwise.
        return Color.parseColor(Client.isEnableDarkMode() ? "#33FFFFFF" : "#1A000000");
    }

    /**
     * Binds the button to this app with the download ref info of the page.
     */
    public void bindActionContainerData() {
        if (actionContainer == null || iNativeContext == null) {
            return;
        }
        // The button gets the bean, the ref info the page context builds for downloads, and the
        // subclass's action type.
        actionContainer.rebindForNative(appInfoNative, appInfoNative.getDownloadRefInfo(iNativeContext),
                getDownloadActionType());
    }

    /**
     * 0 lets the button choose its own state.
     */
    public int getDownloadActionType() {
        // Subclasses return another value to fix the button's action.
        return 0;
    }

    /**
     * @param configValue showDldBtn of the item's uiConfig, null without a config
     * @return false hides the button
     */
    public Boolean showDldBtn(Boolean configValue) {
        // The default passes the config value through, so null (no config or no flag) keeps the
        // button.
        return configValue;
    }

    /**
     * Name, brief and extra info as the item's uiConfig asks. A missing config shows the brief,
     * the apk size and the download count.
     */
    public void setAppInfoText() {
        // Flags that default to on turn off only on an explicit FALSE; showTag and
        // showSubscribeTime turn on only on an explicit TRUE. For example, a config with every
        // flag null gives desc, size, download count and subscribe count on, tags and subscribe
        // time off.
        ComponentUiConfig uiConfig = appInfoNative.getNativeItemUiConfig();
        boolean showDesc = uiConfig == null || !Boolean.FALSE.equals(uiConfig.getShowDesc());
        boolean showTag = uiConfig != null && Boolean.TRUE.equals(uiConfig.getShowTag());
        boolean showApkSize = uiConfig == null || !Boolean.FALSE.equals(uiConfig.getShowApkSize());
        boolean showDldCnt = uiConfig == null || !Boolean.FALSE.equals(uiConfig.getShowDldCnt());
        boolean showSubscribeTime = uiConfig != null && Boolean.TRUE.equals(uiConfig.getShowSubscribeTime());
        boolean showSubscribeCnt = uiConfig == null || !Boolean.FALSE.equals(uiConfig.getShowSubscribeCnt());
        if (displayNameTv != null) {
            // A prepared display name wins over the HTML-styled raw name.
            CharSequence adaptDisplayName = appInfoNative.getAdaptDisplayName();
            displayNameTv.setText(adaptDisplayName != null ? adaptDisplayName
                    : TextUtils.getHtmlStyleText(appInfoNative.getDisplayName()));
            // The icon-type mark wins over the new tag style; with neither, any old drawable is
            // cleared, so a reused row shows no stale mark.
            if (isNeedShowExtraInfo()) {
                Drawable tag = AppInfoTextUtilKt.getIconTagType(appInfoNative, needIgnoreDarkMode());
                displayNameTv.setCompoundDrawables(null, null, tag, null);
            } else if (isNewTagStyle()) {
                loadFirstLevelTagIcon();
            } else {
                displayNameTv.setCompoundDrawables(null, null, null, null);
            }
        }
        if (briefTv != null) {
            // The brief line is hidden when the built text is empty.
            KotlinExtensionMethodsKt.setTextOrGone(briefTv, AppInfoTextUtilKt.getBriefShow(appInfoNative,
                    showDesc, showTag, isNeedShowExtraInfo(), canShowTagCount()));
        }
        if (extraInfoTv != null) {
            // A forbid-download description replaces the whole extra info line, ignoring the size
            // and count flags.
            if (appInfoNative.isShowForbidDownloadDesc()) {
                KotlinExtensionMethodsKt.setTextContent(extraInfoTv,
                        AppInfoTextUtilKt.getForbidDownloadContent(appInfoNative));
            } else {
                KotlinExtensionMethodsKt.setTextOrGone(extraInfoTv, AppInfoTextUtilKt.getExtraInfo(appInfoNative,
                        showApkSize, showDldCnt, isNeedShowExtraInfo(), showSubscribeTime, showSubscribeCnt,
                        downloadImageRes, splitIcon, needIgnoreDarkMode()));
            }
        }
    }

    /**
     * Whether the icon-type mark (gold label, quick game, ...) follows the name.
     */
    public boolean isNeedShowExtraInfo() {
        return false;
    }

    /**
     * How many app tags the brief line may show.
     */
    public int canShowTagCount() {
        // Passed to the brief builder as its tag limit.
        return 3;
    }

    /**
     * Also decides the mark and extra info colours passed to AppInfoTextUtilKt.
     */
    public boolean needIgnoreDarkMode() {
        return false;
    }

    /**
     * Not read anywhere in this class; subclasses may use it.
     */
    public boolean isShowGameTag() {
        return false;
    }

    /**
     * The item's uiConfig asks for the level-2/3 tag style.
     */
    public boolean isNewTagStyle() {
        // False without a config, as for every flag that defaults to off.
        ComponentUiConfig uiConfig = appInfoNative.getNativeItemUiConfig();
        return uiConfig != null && Boolean.TRUE.equals(uiConfig.getUseNewTagStyle());
    }

    /**
     * Shows the first-level mark after the name when the uiConfig asks for it, clears it
     * otherwise.
     */
    public void loadFirstLevelTagIcon() {
        if (displayNameTv == null) {
            return;
        }
        ComponentUiConfig uiConfig = appInfoNative.getNativeItemUiConfig();
        Drawable tag = null;
        if (uiConfig != null && Boolean.TRUE.equals(uiConfig.getShowFirstLevelTag())) {
            // Without the flag, tag stays null and the call below clears the mark.
            tag = AppInfoTextUtilKt.getIconTagType(appInfoNative, needIgnoreDarkMode());
        }
        displayNameTv.setCompoundDrawables(null, null, tag, null);
    }

    /**
     * Tag texts of the new tag style: the level-2 tag first, then the app tags, each as its
     * uiConfig flag allows.
     */
    public List<String> getNewStyleTags() {
        // Returns an empty, not null, list without a config; tags are not de-duplicated.
        List<String> tags = new ArrayList<>();
        ComponentUiConfig uiConfig = appInfoNative.getNativeItemUiConfig();
        if (uiConfig == null) {
            return tags;
        }
        // An empty level-2 name is skipped even when the flag is on.
        if (Boolean.TRUE.equals(uiConfig.getShowSecondLevelTag()) && !TextUtils.isEmpty(appInfoNative.getLvl2TagName())) {
            tags.add(appInfoNative.getLvl2TagName());
        }
        List<AppTagBean> appTags = appInfoNative.getAppTags();
        if (Boolean.TRUE.equals(uiConfig.getShowTag()) && appTags != null) {
            for (AppTagBean appTag : appTags) {
                tags.add(appTag.getTagName());
            }
        }
        return tags;
    }

    /**
     * Shows the app's node tag in the node tag view, when the row has one.
     */
    public void setNodeTag() {
        if (nodeTagTv == null) {
            return;
        }
        String nodeTag = appInfoNative.getNodeTag();
        // Both null and empty node tags hide the view.
        if (TextUtils.isEmpty(nodeTag)) {
            nodeTagTv.setVisibility(GONE);
        } else {
            nodeTagTv.setText(nodeTag);
            nodeTagTv.setVisibility(VISIBLE);
        }
    }

    public void setCatchTouchEvent(boolean catchTouchEvent) {
        this.catchTouchEvent = catchTouchEvent;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Needs contentView from onFinishInflate; with catchTouchEvent off the row shows no press
        // colour but still takes clicks.
        if (catchTouchEvent && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Uses a touch colour that ignores force dark, so the press looks the same
                    // whatever the theme.
                    contentView.setBackgroundColor(AnimUtils.getTouchColorIgnoreForceDark());
                    break;
                // The press colour is undone on cancel as well, so a scrolled-away press does not
                // stay highlighted.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    handlePressEnd();
                    break;
                default:
                    break;
            }
        }
        // Click handling is left to super.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // A click listener of the row's own wins over the default action and its tracking.
        if (super.performClick()) {
            return true;
        }
        // Returning false here tells the caller the click was not handled.
        if (appInfoNative == null) {
            return false;
        }
        performClickAction();
        // Tracking follows the action, and only when enabled by setTrackExposureAndClick.
        if (shouldTrackExposureAndClick) {
            onTrackClick();
        }
        return true;
    }

    /**
     * Opens the app's detail page with the row's ref info.
     */
    protected void performClickAction() {
        // After a detach has cleared the rebind fields, the bean's own AppInfo and item ref info
        // are used instead.
        AppInfo info = appInfo != null ? appInfo : appInfoNative.getAppInfo();
        if (info != null) {
            // No page opens when neither source gives an AppInfo.
            MarketUtils.startAppDetailActivity(getContext(), info.appId,
                    refInfo != null ? refInfo : appInfoNative.getItemRefInfo());
        }
    }

    protected void onTrackClick() {
        // Only rows bound through rebind report clicks here.
        if (mRecommendAppInfo != null) {
            mRecommendAppInfo.trackClick();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unless told to keep it (rows a RecyclerView detaches and re-attaches), a detached row
        // lets go of the app it was bound to through rebind.
        if (!ignoreDetachedFromWindow) {
            // After this, clicks fall back to the bean's AppInfo and item ref info, and
            // onTrackClick reports nothing until the next rebind.
            mRecommendAppInfo = null;
            appInfo = null;
            refInfo = null;
        }
    }

    /**
     * Affects both the exposure reported in rebind and the click tracking in performClick.
     */
    public void setTrackExposureAndClick(boolean shouldTrack) {
        shouldTrackExposureAndClick = shouldTrack;
    }

    public void setIgnoreDetachedFromWindow(boolean ignore) {
        ignoreDetachedFromWindow = ignore;
    }

    /**
     * Restores the content background after a press.
     */
    public void handlePressEnd() {
        // Uses the dark-adapted background, not the layout's original background.
        contentView.setBackgroundColor(DarkUtils.getBackgroundColorAdaptDark());
    }

    @Override
    public ItemRefInfoInterface getItemRefInfoInterface() {
        // The bean itself serves as the ref info source; it is null before binding.
        return appInfoNative;
    }

    @Override
    public List<AnalyticParams> getExposeEventItems(boolean isCompleteVisible) {
        // Only a completely visible row is reported.
        if (!isCompleteVisible || appInfoNative == null) {
            // Returns null rather than an empty list here; the list is empty when no params could
            // be built.
            return null;
        }
        RefInfo refInfo = appInfoNative.getItemRefInfo();
        List<AnalyticParams> exposeEvents = new ArrayList<>();
        // One event per row, built from the bean's item ref info.
        AnalyticParams params = NativeAnalyticUtils.Companion.createItemParams(refInfo, true, true);
        if (params != null) {
            exposeEvents.add(params);
        }
        return exposeEvents;
    }

    /**
     * for {@link IDownloadTrackBinder}
     */
    @Override
    public String getDownloadPackageName() {
        return appInfoNative == null ? null : appInfoNative.getPackageName();
    }

    /**
     * for {@link IDownloadTrackBinder}
     */
    @Override
    public float getDownloadAppIconCornerRadius() {
        // The int radius widens to float.
        return getAppIconRadius();
    }

    public AppInfoNative getAppInfoNative() {
        return appInfoNative;
    }

    public void setAppInfoNative(AppInfoNative appInfoNative) {
        this.appInfoNative = appInfoNative;
    }

    public boolean isAppInfoNativeInit() {
        return appInfoNative != null;
    }

    public INativeFragmentContext<BaseFragment> getINativeContext() {
        return iNativeContext;
    }

    public void setINativeContext(INativeFragmentContext<BaseFragment> iNativeContext) {
        this.iNativeContext = iNativeContext;
    }

    /**
     * Same test as isNativeContextInit; both exist for callers that use either name.
     */
    public boolean isContextInitialized() {
        return iNativeContext != null;
    }

    public boolean isNativeContextInit() {
        return iNativeContext != null;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public RefInfo getRefInfo() {
        return refInfo;
    }

    public View getContentView() {
        return contentView;
    }

    /** True once onFinishInflate has looked the content view up. */
    public boolean isContentViewInit() {
        // Touch handling and handlePressEnd need this to be true.
        return contentView != null;
    }

    public ImageView getAppIconIv() {
        return appIconIv;
    }

    public TextView getDisplayNameTv() {
        return displayNameTv;
    }

    public TextView getBriefTv() {
        return briefTv;
    }

    public TextView getExtraInfoTv() {
        return extraInfoTv;
    }

    public TextView getNodeTagTv() {
        return nodeTagTv;
    }

    public CommonLabelView getCommonLabelView() {
        return commonLabelView;
    }

    public ActionContainer getActionContainer() {
        return actionContainer;
    }

    public boolean isActionContainerInit() {
        return actionContainer != null;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    public Integer getDownloadImageRes() {
        return downloadImageRes;
    }

    public void setDownloadImageRes(Integer downloadImageRes) {
        this.downloadImageRes = downloadImageRes;
    }

    public Integer getSplitIcon() {
        return splitIcon;
    }

    public void setSplitIcon(Integer splitIcon) {
        this.splitIcon = splitIcon;
    }
}
