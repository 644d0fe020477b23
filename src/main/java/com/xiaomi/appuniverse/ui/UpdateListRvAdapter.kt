/*
 * Builds and binds the rows of an app-update list in a multi-type RecyclerView adapter. The rows
 * are update apps split into important, normal and signature-inconsistent sections, plus hint
 * rows, a fold button, footers, and recommendation groups from the server. updateData partitions
 * the incoming apps into member lists and counts. setRecommendData stores the groups. Both then
 * call generateUpdateItem, which assembles the flat row list and hands it to setDiffNewData for
 * diffing against the previous rows. Click handlers on the fold button, auto-update row and
 * collapse card change flags and rebuild the rows. convert then reads shared state such as
 * mSortedApps, mTopApps and the expanded or closed sets to bind each recycled view.
 */
package com.xiaomi.appuniverse.ui

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_core.downloadinstall.UninstallingInconsistentApps
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateManager
import com.xiaomi.appuniverse.business_ui.main.update.UpdateHorizontalCardsListView
import com.xiaomi.appuniverse.business_ui.main.update.UpdateHorizontalCardsWithIconListView
import com.xiaomi.appuniverse.business_ui.main.update.UpdateHorizontalCardsWithoutIconListView
import com.xiaomi.appuniverse.business_ui.main.update.UpdateRichMediaCardsListView
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.TrackPositionInfo
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.model.Item
import com.xiaomi.appuniverse.model.ItemHorizontalCards
import com.xiaomi.appuniverse.model.ItemHorizontalCardsWithIconList
import com.xiaomi.appuniverse.model.ItemHorizontalCardsWithoutIconList
import com.xiaomi.appuniverse.model.ItemLocalApp
import com.xiaomi.appuniverse.model.ItemRecommendApp
import com.xiaomi.appuniverse.model.ItemRecommendGroup
import com.xiaomi.appuniverse.model.ItemRichMediaWithCommentList
import com.xiaomi.appuniverse.model.ItemText
import com.xiaomi.appuniverse.model.ItemUnactivatedApp
import com.xiaomi.appuniverse.model.ItemVerticalRecommendUnActivatedApp
import com.xiaomi.appuniverse.model.ItemVerticalUnActivatedApp
import com.xiaomi.appuniverse.model.LocalAppInfo
import com.xiaomi.appuniverse.model.RecommendAppInfo
import com.xiaomi.appuniverse.model.RecommendGroupInfo
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.CollectionUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.SettingsUtils
import com.xiaomi.appuniverse.util.TalkBackUtil
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.UpdateAppsDiffCallback
import com.xiaomi.appuniverse.viewmodels.RecommendGroupResult
import com.xiaomi.appuniverse.viewmodels.RelatedAppsViewModel
import com.xiaomi.appuniverse.widget.CollapseUpdateView
import com.xiaomi.appuniverse.widget.HorizontalScrollableRecommendListView
import com.xiaomi.appuniverse.widget.MarketImageView
import com.xiaomi.appuniverse.widget.RelatedRecommendGroup

import androidx.collection.ArraySet

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.min

/**
 * The fragment context supplies the UI context, the page ref info used for tracking, and the host
 * that recommendation card views are rebound with.
 */
class UpdateListRvAdapter(private val iNativeFragmentContext: INativeFragmentContext<BaseFragment>) : BaseMultiTypeAdapter() {

    /**
     * Taken from the fragment context in init. It is used to start the ignore and history
     * activities, to check for UpdateListActivity, and for list exposure tracking.
     */
    private val uiContext: UIContext<*>

    /**
     * The last list given to updateData, after uninstalling apps are removed. It stays null until
     * the first call. The auto-update and fold-button click handlers replay it through updateData
     * to rebuild the rows with new flags.
     */
    private var updateApps: List<LocalAppInfo>? = null

    /**
     * Recomputed by shouldAdjustPadding each time recommendation rows are generated, and read in
     * convert to choose a 15dp or 8dp top padding for card-style groups.
     */
    private var shouldAdjustPaddingTop = false

    /**
     * Recomputed alongside the top flag. It selects the smaller bottom padding variant for
     * card-style groups in convert.
     */
    private var shouldAdjustPaddingBottom = false

    /**
     * When true, and more than two consistent apps exist and the card was not force-expanded,
     * generateUpdateItem shows only two apps followed by a collapse card.
     */
    var collapseRequired = false

    /**
     * Changed only through setForceExpanded, which the collapse card's click listener calls with
     * true. Nothing in this class sets it back to false.
     */
    private var forceExpanded = false

    /**
     * Starts as Default. It becomes Expand in init when TalkBack is on, or when the fold button is
     * tapped. isCollapseState is true only for Expand, and in that state updateData shows every
     * app and hides the fold button.
     */
    var pageCollapseState: PageCollapseState = PageCollapseState.Default

    /**
     * Guards tryExposeUpdateList, so the list-exposure tracking runs at most once while this stays
     * true.
     */
    var isListExposed = false

    /**
     * Refreshed from UpdateAppsSortHelp at the start of every updateData, and passed along to the
     * exposure tracking.
     */
    var isMajorUpdateState = false

    /**
     * Consistent apps flagged as important updates. Like the next three lists, it is filled only
     * from the folded slice of the data, not from the full list.
     */
    private val mImportanceUpdateApps = ArrayList<LocalAppInfo>()

    /**
     * Every app with a consistent signature, whether important or normal. Its size decides whether
     * the collapsed layout applies, and the collapse card reads its icons from index 2 onward.
     */
    private val mConsistentUpdateApps = ArrayList<LocalAppInfo>()

    /**
     * Apps whose detail info reports a signature mismatch. generateInconsistentItems merges them
     * with apps currently being uninstalled.
     */
    private val mInconsistentUpdateApps = ArrayList<LocalAppInfo>()

    /**
     * Consistent apps that are not important updates. They are rendered by generateRegularItems.
     */
    private val mNormalUpdateApps = ArrayList<LocalAppInfo>()

    /**
     * The order of TYPE_APP rows in the last generated list. An app's index here becomes its
     * RefInfo position and is the key checked against mCloseRelatedRecomendPosition.
     */
    private var mSortedApps = ArrayList<LocalAppInfo>()

    /**
     * Replaced as a whole by setRecommendData. Groups with an empty app list are skipped when rows
     * are built.
     */
    private val mRecommendGroups: MutableList<RecommendGroupInfo> = ArrayList()

    /**
     * Index of the ignore/history footer row in the most recently generated list.
     */
    var recommendGroupPosition = 0

    var relatedAppsHost: RelatedAppsViewModel.Host? = null

    /**
     * Set true when the data is non-empty, then cleared as soon as any shown app with detail info
     * passes the storage-space check.
     */
    private var mShowLowSpaceHint = false

    /**
     * Set when the auto-update row is tapped. It keeps that row hidden from then on, even before
     * the setting is read back.
     */
    var closeAutoUpdate = false

    /**
     * Size of the full update list, not the folded slice. It drives the fold decision and the
     * hidden-app counts.
     */
    private var updateAppSize = 0

    /**
     * Count of important updates across the full list. It is used in the important section title.
     */
    private var importantAppSize = 0

    /**
     * Count of signature-inconsistent apps across the full list. It is subtracted to get the
     * normal section's title count.
     */
    private var inconsistentAppSize = 0

    /**
     * Apps whose changelog the user expanded. convert restores the expanded state when a recycled
     * view is rebound. Entries are only ever added.
     */
    private val mChangelogExpandedItemSet = ArraySet<LocalAppInfo>()

    /**
     * Related recommendations keyed by package name. Entries are filled by addRelatedRecommend and
     * read in convert.
     */
    private val mRelatedRecommendExpandedItemMap: MutableMap<String, List<RecommendAppInfo>?> = CollectionUtils.newHashMap()

    /**
     * The last package given to addRelatedRecommend. Once set, only that package's row receives
     * its related recommendations, and every other row gets null.
     */
    private var selectUpdateAPPShowADPackage: String? = null

    /**
     * Positions reported by the related-recommend close listener. An app row whose mSortedApps
     * index is in this set skips binding its related list.
     */
    private val mCloseRelatedRecomendPosition = ArraySet<Int>()

    /**
     * The first app of each section. It is cleared and refilled on every generateUpdateItem, and
     * passed as the third argument to UpdateAppItem.rebind.
     */
    private val mTopApps = ArrayList<LocalAppInfo>()

    private var foldButtonVisible = true

    /**
     * Makes the fold button's view event fire once per appearance. It is cleared after recording,
     * and set again when the fold button is tapped.
     */
    private var mRecordFoldButtonShow = true

    var listOutFooterEnabled = false

    /**
     * How many apps stay visible before the fold button. updateData resets it to the base value
     * and adds one when the first app is an important update.
     */
    var foldShowSize = MAX_SHOWN_APP_SIZE_WHEN_COLLAPSE

    init {
        uiContext = iNativeFragmentContext.getUIContext()
        setDiffCallback(UpdateAppsDiffCallback())
        // Here the state is always Default, so TalkBack users always start expanded: the full list
        // with no fold button.
        if (pageCollapseState == PageCollapseState.Default && TalkBackUtil.isTalkBackEnable()) {
            pageCollapseState = PageCollapseState.Expand
        }
    }

    /**
     * Maps each row type to its layout. convert and bindViewClickListener switch on the same type
     * constants, so a new type needs an entry in all three places.
     */
    override fun addItemType(delegate: com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate<Item>) {
        delegate.addItemType(Item.TYPE_APP, R.layout.update_app_item)
        delegate.addItemType(Item.TYPE_RECOMMEND_APP, R.layout.editable_common_app_item)
        delegate.addItemType(Item.TYPE_RECOMMEND_GROUP, R.layout.horizental_scrollable_recommend_view)
        delegate.addItemType(Item.TYPE_HEADER, R.layout.list_common_header_card)
        delegate.addItemType(Item.TYPE_IGNORE_AND_UPDATE_HISTORY, R.layout.list_footer_card)
        delegate.addItemType(Item.TYPE_FOLD_BUTTON, R.layout.fold_button_card)
        delegate.addItemType(Item.TYPE_UPDATE_COLLAPSE, R.layout.collapse_update_apps_view)
        delegate.addItemType(Item.TYPE_UPDATE_FAIL_HINT, R.layout.update_fail_hint)
        delegate.addItemType(Item.TYPE_EMPTY, R.layout.adaptive_empty_result_view_for_rv)
        delegate.addItemType(Item.TYPE_DIVIDER, R.layout.divider_layout_padding)
        delegate.addItemType(Item.TYPE_SECONDARY_DIVIDER, R.layout.card_secondary_divider)
        delegate.addItemType(Item.TYPE_GROUP_DIVIDER, R.layout.card_group_divider)
        delegate.addItemType(Item.TYPE_ICON_DIVIDER, R.layout.divider_layout_update)
        delegate.addItemType(Item.TYPE_FOOTER, R.layout.space_footer)
        delegate.addItemType(Item.TYPE_AUTO_DOWNLOAD_ITEM, R.layout.list_auto_download_item)
        delegate.addItemType(Item.TYPE_UNACTIVATED_APP, R.layout.horizontal_un_activated_apps_view)
        delegate.addItemType(Item.TYPE_UN_ACTIVE_VERTICAL, R.layout.vertical_unactivated_apps_views)
        delegate.addItemType(Item.TYPE_RICH_MEDIA_WITH_COMMENT_LIST, R.layout.update_rich_media_cards_list_view)
        delegate.addItemType(Item.TYPE_HORIZONTAL_CARDS, R.layout.update_horizontal_cards_list_view)
        delegate.addItemType(Item.TYPE_LOADING, R.layout.native_empty_loading_view)
        delegate.addItemType(Item.TYPE_UN_ACTIVE_APP_VERTICAL, R.layout.update_vertical_unactivated_apps_views)
        delegate.addItemType(Item.TYPE_UN_ACTIVE_APP_HORIZONTAL_HAS_ICON, R.layout.update_horizontal_cards_with_icon_list_view)
        delegate.addItemType(Item.TYPE_UN_ACTIVE_APP_HORIZONTAL_NO_ICON, R.layout.update_horizontal_cards_without_icon_list_view)
    }

    /**
     * Listeners are set per view type when a holder is set up, not per bind. They read adapter
     * fields at click time rather than capturing a particular item.
     */
    override fun bindViewClickListener(baseViewHolder: BaseViewHolder, viewType: Int) {
        super.bindViewClickListener(baseViewHolder, viewType)
        when (viewType) {
            Item.TYPE_APP -> {
                val view = baseViewHolder.itemView
                if (view is UpdateAppItem) {
                    view.setUpdateDetailsVisible(true)
                    // The shared listener finds the app through the view tag that convert sets, so
                    // expansions are recorded even after the view is recycled.
                    view.expandableTextView.addExpandListener(mChangelogExpandListener)
                }
            }
            Item.TYPE_AUTO_DOWNLOAD_ITEM -> {
                val actionContainer = baseViewHolder.getView<ActionContainer>(R.id.auto_update_item_open)
                actionContainer.setOnClickListener {
                    // Marking the row closed and enabling the setting means the rebuilt list drops
                    // the auto-update row. Replaying updateApps regenerates the rows through the
                    // normal path.
                    closeAutoUpdate = true
                    SettingsUtils.setAutoUpdateViaWifi(true)
                    updateApps?.let { updateData(it) }
                }
            }
            Item.TYPE_UPDATE_COLLAPSE -> baseViewHolder.itemView.setOnClickListener {
                // setForceExpanded ignores repeat taps and otherwise regenerates the rows, so the
                // full important and normal sections replace the two-app collapsed view.
                setForceExpanded(true)
            }
            Item.TYPE_ICON_DIVIDER -> {
                val dividerView = baseViewHolder.getView<View>(R.id.divider_icon_view)
                val layoutParams = dividerView.layoutParams as LinearLayout.LayoutParams
                // Left margin = 14dp + icon size + icon right padding, so the divider starts where
                // the text column begins rather than under the icon.
                layoutParams.setMargins((ResourceUtils.dp2px(14f) + AppGlobals.getContext().resources.getDimension(R.dimen.display_icon_size) + AppGlobals.getContext().resources.getDimension(R.dimen.padding_icon_right_card)).toInt(), 0, 0, 0)
                dividerView.layoutParams = layoutParams
            }
            Item.TYPE_FOLD_BUTTON -> {
                baseViewHolder.itemView.setOnClickListener {
                    // Switching to Expand makes isCollapseState true, so the replayed updateData
                    // keeps every app and computes the fold button as hidden. The flags must be
                    // set before the replay.
                    foldButtonVisible = false
                    pageCollapseState = PageCollapseState.Expand
                    // Reset so the fold button's view event can be recorded again if the button
                    // reappears later.
                    mRecordFoldButtonShow = true
                    updateApps?.let { updateData(it) }
                    recordClickFoldButton()
                }
            }
            Item.TYPE_IGNORE_AND_UPDATE_HISTORY -> {
                // Each footer link opens its activity through the UI context and records a click
                // labelled with the same string the row displays.
                baseViewHolder.getView<TextView>(R.id.action_text).setOnClickListener {
                    val intent = Intent(uiContext.context(), IgnoreAppsActivity::class.java)
                    uiContext.startActivity(intent)
                    trackClickByOneTrack(AppGlobals.getContext().getString(R.string.ignore_update_app_open))
                }
                baseViewHolder.getView<TextView>(R.id.update_text).setOnClickListener {
                    val intent = Intent(uiContext.context(), UpdateHistoryActivity::class.java)
                    uiContext.startActivity(intent)
                    trackClickByOneTrack(AppGlobals.getContext().getString(R.string.update_history_title_open))
                }
            }
            else -> {
            }
        }
    }

    /**
     * The empty-state image is resized to 67dp square once when its holder is created, so convert
     * does not repeat the layout change on every bind.
     */
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val holder = super.onCreateDefViewHolder(parent, viewType)
        if (viewType == Item.TYPE_EMPTY) {
            val emptyDrawable: ImageView = holder.getView<MarketImageView>(R.id.image)
            val params = emptyDrawable.layoutParams
            params.width = ResourceUtils.dp2px(67f)
            params.height = ResourceUtils.dp2px(67f)
            emptyDrawable.layoutParams = params
        }
        return holder
    }

    override fun convert(baseViewHolder: BaseViewHolder, item: Item) {
        val viewType = baseViewHolder.itemViewType
        when (viewType) {
            Item.TYPE_APP -> {
                val view = baseViewHolder.itemView as UpdateAppItem
                val itemLocalApp = item as ItemLocalApp
                val localAppInfo = itemLocalApp.localAppInfo
                // mSortedApps is rebuilt from the same rows in generateUpdateItem, so any app row
                // bound from the current list finds its index here.
                val index = mSortedApps.indexOf(localAppInfo)
                view.rebind(localAppInfo, RefInfo(REF, index.toLong()), mTopApps.contains(localAppInfo))
                view.setPageRefInfo(iNativeFragmentContext.getPageRefInfo())
                view.setTrackPositionInfo(itemLocalApp.positionInfo)
                val upgradeDetailView = view.expandableTextView
                // The tag links the changelog view back to its app for mChangelogExpandListener.
                upgradeDetailView.tag = localAppInfo
                view.setChangeLogExpand(mChangelogExpandedItemSet.contains(localAppInfo))
                view.setHost(relatedAppsHost)
                view.setTrackExposureAndClick(true)
                view.setIgnoreDetachedFromWindow(true)
                // Rows whose related recommendations were closed at this index keep their view but
                // skip rebinding the related list.
                if (!mCloseRelatedRecomendPosition.contains(index)) {
                    val relatedAppRecommendList: RelatedRecommendGroup = view.relatedAppRecommendList
                    val refInfo = RefInfo(REF, index.toLong())
                    val currentUiContext = uiContext
                    if (currentUiContext is UpdateListActivity) {
                        // When the host is UpdateListActivity, the ref info gets fromNotification
                        // set to "1" or "0" for tracking.
                        refInfo.addExtraParam("fromNotification", if (currentUiContext.isFromNotification()) "1" else "0")
                    }
                    // With no selected package, any package's stored list is shown. Once
                    // addRelatedRecommend("a", ...) has run, only the row for "a" gets its list,
                    // and every other row is given null.
                    var list = if (TextUtils.isEmpty(selectUpdateAPPShowADPackage) || TextUtils.equals(selectUpdateAPPShowADPackage, localAppInfo.packageName)) {
                        mRelatedRecommendExpandedItemMap[localAppInfo.packageName]
                    } else {
                        null
                    }
                    relatedAppRecommendList.setIgnoreDetachedFromWindow(true)
                    relatedAppRecommendList.setCloseClickListener(mCloseButtonClickListener)
                    relatedAppRecommendList.rebind(localAppInfo, list, refInfo)
                }
            }
            Item.TYPE_HEADER -> {
                DarkUtils.adaptDarkBackground(baseViewHolder.itemView)
                val text = item as ItemText
                baseViewHolder.setText(R.id.header_title, text.text)
            }
            Item.TYPE_RECOMMEND_APP -> {
                val editableItem = baseViewHolder.itemView as EditableCommonAppItem
                editableItem.setTrackExposureAndClick(true)
                editableItem.setIsRecommendList(true)
                editableItem.rebind((item as ItemRecommendApp).recommendAppInfo)
                editableItem.setIgnoreDetachedFromWindow(true)
            }
            Item.TYPE_AUTO_DOWNLOAD_ITEM -> {
                DarkUtils.adaptDarkBackground(baseViewHolder.itemView)
                val actionContainer = baseViewHolder.itemView.findViewById<ActionContainer>(R.id.auto_update_item_open)
                // The action container is bound as a stateless button with a transparent
                // background. The summary text has wifi wording replaced by WLAN through the app's
                // TextUtils.
                actionContainer.bindNoStateButton(4)
                actionContainer.baseViewConfig.transparentBg = true
                baseViewHolder.setText(R.id.auto_item, com.xiaomi.appuniverse.util.TextUtils.wifiToWLAN(AppGlobals.getString(R.string.pref_summary_auto_update_via_wifi)))
            }
            Item.TYPE_FOLD_BUTTON -> {
                DarkUtils.adaptDarkBackground(baseViewHolder.itemView, R.drawable.card_item_dark_bg)
                // The hidden-app count, e.g. 7 updates with foldShowSize 2 gives 5. It matches the
                // number shown in the button text built by generateUpdateItem.
                val appSize = updateAppSize - foldShowSize
                // Recording happens only on the first bind after the flag was set, so scrolling
                // the button back into view does not repeat the event.
                if (mRecordFoldButtonShow) {
                    recordShowFoldButton(appSize)
                    mRecordFoldButtonShow = false
                }
                baseViewHolder.getView<TextView>(R.id.fold_text).text = (item as ItemText).text
            }
            Item.TYPE_FOOTER -> DarkUtils.adaptDarkBackground(baseViewHolder.itemView)
            Item.TYPE_EMPTY -> {
                DarkUtils.adaptDarkBackground(baseViewHolder.itemView)
                val adaptiveEmptyResultView = baseViewHolder.itemView
                if (adaptiveEmptyResultView is AdaptiveEmptyResultView) {
                    // Stops the empty view from shrinking below 0.4 of its reference size.
                    adaptiveEmptyResultView.setMinRatio(0.4f)
                }
                baseViewHolder.setText(R.id.text, R.string.no_update)
                baseViewHolder.setImageResource(R.id.image, R.drawable.no_update_new)
                baseViewHolder.setGone(R.id.empty_footer_view, true)
            }
            Item.TYPE_UPDATE_FAIL_HINT -> {
                val hintText = item as ItemText
                baseViewHolder.setText(R.id.text, hintText.text)
            }
            Item.TYPE_UPDATE_COLLAPSE -> {
                val collapseView = baseViewHolder.itemView as CollapseUpdateView
                val iconAppInfos = ArrayList<AppInfo>()
                // The first two consistent apps are already shown as full rows, so icons start at
                // index 2. The upper bound is min(size, icon limit + 2). With 9 apps and a limit
                // of 4, indices 2..5 give four icons and the hint counts 9 - 2 = 7. Apps without
                // detail info are skipped, so fewer icons may appear.
                var index = 2
                val min = min(mConsistentUpdateApps.size, MAX_SHOWN_COLLAPSE_APP_ICON_SIZE + 2)
                while (true) {
                    if (index >= min) {
                        break
                    }
                    val localAppInfo = mConsistentUpdateApps[index]
                    val detailAppInfo = LocalAppManager.getManager().getDetailAppInfo(localAppInfo.packageName)
                    if (detailAppInfo != null) {
                        iconAppInfos.add(detailAppInfo)
                    }
                    index++
                }
                collapseView.updateData(iconAppInfos, AppGlobals.getContext().getString(R.string.collapse_update_apps_hint, mConsistentUpdateApps.size - 2))
            }
            Item.TYPE_RECOMMEND_GROUP -> {
                val itemRecommendGroup = item as ItemRecommendGroup
                // Recommendation card views get a RefInfo with position 0, and their own position
                // comes from the groupIndex assigned in generateRecommendGroupItems.
                val info = RefInfo(REF, 0L)
                val listView = baseViewHolder.itemView as HorizontalScrollableRecommendListView
                listView.rebind(info)
                listView.updateData(itemRecommendGroup.recommendGroupInfo, iNativeFragmentContext, itemRecommendGroup.groupIndex)
            }
            Item.TYPE_UNACTIVATED_APP -> {
                // Safe casts here and in the following branches mean a mismatched item or view is
                // silently left unbound instead of throwing.
                val itemUnActive = item as? ItemUnactivatedApp
                itemUnActive?.let {
                    (baseViewHolder.itemView as? HorizontalUnActiveAppListView)?.rebind(RefInfo(REF, 0L), it.recommendGroupInfo, iNativeFragmentContext, it.groupIndex)
                }
            }
            Item.TYPE_UN_ACTIVE_VERTICAL -> {
                val verticalItem = baseViewHolder.itemView as? VerticalUnActiveAppItem
                if (verticalItem != null) {
                    verticalItem.setTrackExposureAndClick(true)
                    verticalItem.setIsRecommendList(true)
                    val verticalUnactivatedApp = item as? ItemVerticalUnActivatedApp
                    verticalItem.rebind(verticalUnactivatedApp?.recommendAppInfo)
                    verticalItem.setIgnoreDetachedFromWindow(true)
                }
            }
            Item.TYPE_UN_ACTIVE_APP_VERTICAL -> {
                val updateVerticalItem = baseViewHolder.itemView as? UpdateVerticalUnActiveAppItem
                if (updateVerticalItem != null) {
                    updateVerticalItem.setTrackExposureAndClick(true)
                    updateVerticalItem.setIsRecommendList(true)
                    val unactivatedApp = item as? ItemVerticalRecommendUnActivatedApp
                    updateVerticalItem.rebind(unactivatedApp?.recommendAppInfo)
                    updateVerticalItem.setIgnoreDetachedFromWindow(true)
                }
            }
            Item.TYPE_IGNORE_AND_UPDATE_HISTORY -> {
                DarkUtils.adaptDarkBackground(baseViewHolder.itemView)
                baseViewHolder.setText(R.id.action_text, R.string.ignore_update_app_open)
                baseViewHolder.setText(R.id.update_text, R.string.update_history_title_open)
            }
            Item.TYPE_HORIZONTAL_CARDS -> {
                val itemHorizontal = item as? ItemHorizontalCards
                itemHorizontal?.let {
                    (baseViewHolder.itemView as? UpdateHorizontalCardsListView)?.let { cardsView ->
                        cardsView.rebind(RefInfo(REF, 0L), it.recommendGroupInfo, iNativeFragmentContext, it.groupIndex)
                        // Top padding is 15dp when shouldAdjustPaddingTop is set, else 8dp. Bottom
                        // padding is 7dp when the bottom flag is set, else 14dp.
                        val topDp = if (shouldAdjustPaddingTop) dp2Px(15f) else dp2Px(8f)
                        val bottomDp = dp2Px(if (shouldAdjustPaddingBottom) 7f else 14f)
                        baseViewHolder.itemView.setPadding(0, topDp, 0, bottomDp)
                    }
                }
            }
            Item.TYPE_RICH_MEDIA_WITH_COMMENT_LIST -> {
                val itemRichMedia = item as? ItemRichMediaWithCommentList
                itemRichMedia?.let {
                    (baseViewHolder.itemView as? UpdateRichMediaCardsListView)?.let { richMediaView ->
                        richMediaView.rebind(RefInfo(REF, 0L), it.recommendGroupInfo, iNativeFragmentContext, it.groupIndex)
                        val topDp = if (shouldAdjustPaddingTop) dp2Px(15f) else dp2Px(8f)
                        // Rich-media cards use a negative 4dp bottom padding when the bottom flag
                        // is set, else 4dp, pulling the next row slightly closer.
                        val bottomDp = if (shouldAdjustPaddingBottom) dp2Px(-4f) else dp2Px(4f)
                        baseViewHolder.itemView.setPadding(0, topDp, 0, bottomDp)
                    }
                }
            }
            Item.TYPE_UN_ACTIVE_APP_HORIZONTAL_NO_ICON -> {
                val horizontalWithoutIcon = item as? ItemHorizontalCardsWithoutIconList
                horizontalWithoutIcon?.let {
                    (baseViewHolder.itemView as? UpdateHorizontalCardsWithoutIconListView)?.let { withoutIconView ->
                        withoutIconView.rebind(RefInfo(REF, 0L), it.recommendGroupInfo, iNativeFragmentContext, it.groupIndex)
                        val topDp = if (shouldAdjustPaddingTop) dp2Px(15f) else dp2Px(8f)
                        // Same padding rule as the rich-media cards: 15dp or 8dp on top, and -4dp
                        // or 4dp on the bottom.
                        val bottomDp = if (shouldAdjustPaddingBottom) dp2Px(-4f) else dp2Px(4f)
                        baseViewHolder.itemView.setPadding(0, topDp, 0, bottomDp)
                    }
                }
            }
            Item.TYPE_UN_ACTIVE_APP_HORIZONTAL_HAS_ICON -> {
                val horizontalWithIcon = item as? ItemHorizontalCardsWithIconList
                horizontalWithIcon?.let {
                    (baseViewHolder.itemView as? UpdateHorizontalCardsWithIconListView)?.let { withIconView ->
                        withIconView.rebind(RefInfo(REF, 0L), it.recommendGroupInfo, iNativeFragmentContext, it.groupIndex)
                        val topDp = if (shouldAdjustPaddingTop) dp2Px(15f) else dp2Px(8f)
                        // Same padding rule as the other horizontal card types.
                        val bottomDp = if (shouldAdjustPaddingBottom) dp2Px(-4f) else dp2Px(4f)
                        baseViewHolder.itemView.setPadding(0, topDp, 0, bottomDp)
                    }
                }
            }
            Item.TYPE_LOADING -> {
                DarkUtils.adaptDarkBackground(baseViewHolder.itemView)
                val loadingView = baseViewHolder.itemView
                if (loadingView is NativeEmptyLoadingView) {
                    loadingView.setBottomPadding(ResourceUtils.dp2px(10.91f))
                }
                // The loading row's height is 40% of the first value ScreenUtils returns, e.g.
                // 1080 gives 432 pixels.
                val result = ScreenUtils.getScreenSize(AppGlobals.getContext())
                val width = result[0]
                baseViewHolder.itemView.layoutParams.height = (width * 0.4f).toInt()
            }
            else -> {
                //do nothing
            }
        }
    }

    /**
     * Returns null unless the page was opened from the outstanding-update notification. In that
     * case it returns the app whose package name equals the notification's package extra, or null
     * when there is no match.
     */
    fun getImportanceUpdateInfo(data: List<LocalAppInfo>): LocalAppInfo? {
        if (!isFromOutStandingUpdateNotification()) {
            return null
        }
        return getImportanceUpdateFromNotification(data)
    }

    /**
     * Collects the apps for the signature-inconsistent section. Apps from the folded slice are
     * merged with apps currently being uninstalled, and the HashSet drops entries the two sources
     * share. The result is sorted by locale key, so its order does not depend on the input order.
     */
    private fun generateInconsistentItems(): List<Item> {
        val res: MutableList<Item> = ArrayList()
        val uniqueApps = HashSet<LocalAppInfo>()
        uniqueApps.addAll(mInconsistentUpdateApps)
        // updateData removes uninstalling apps from the incoming list, so they appear only here,
        // in this section.
        val inconsistentApps = UninstallingInconsistentApps.get()
        val allLocalInfo: List<LocalAppInfo> = inconsistentApps.allLocalInfo
        uniqueApps.addAll(allLocalInfo)
        val apps = ArrayList(uniqueApps)
        apps.sortWith(Comparator { left: LocalAppInfo, right: LocalAppInfo -> left.getLocaleKey().compareTo(right.getLocaleKey()) })
        if (apps.isNotEmpty()) {
            // The header count is the merged size. It can differ from inconsistentAppSize, which
            // counts only the full incoming list.
            val title = AppGlobals.getContext().getString(R.string.update_title_signature_inconsistent_apps, apps.size)
            res.add(ItemText(Item.TYPE_HEADER, title))
            // Added after generateUpdateItem has cleared mTopApps and added the other sections'
            // tops, so the first sorted inconsistent app is marked as a top app too.
            mTopApps.add(apps[0])
        }
        for (i in apps.indices) {
            val localAppInfo = apps[i]
            res.add(ItemLocalApp(localAppInfo = localAppInfo))
            // Dividers go between rows only, so n apps produce n rows and n - 1 dividers.
            if (i != apps.size - 1) {
                res.add(Item(Item.TYPE_ICON_DIVIDER))
            }
        }
        return res
    }

    /**
     * Appends one or more rows per non-empty recommendation group. cardPosition is
     * pre-incremented, so the first group gets initialCardPosition + 1. After the update sections
     * that is 1; with no update sections it starts from -1 and gives 0.
     */
    private fun generateRecommendGroupItems(items: ArrayList<Item>, initialCardPosition: Int) {
        // The padding flags must be recomputed before any card rows are bound, since convert reads
        // them for every card-style group.
        shouldAdjustPadding()
        var cardPosition = initialCardPosition
        for (j in mRecommendGroups.indices) {
            val group = mRecommendGroups[j]
            if (group.recommendedApplist.size > 0) {
                if ("recApps" == group.type) {
                    items.add(ItemRecommendGroup(recommendGroupInfo = group, groupIndex = ++cardPosition))
                } else if ("updatePageTypeUnActive" == group.type) {
                    items.add(ItemUnactivatedApp(recommendGroupInfo = group, groupIndex = ++cardPosition))
                } else if ("nativeFeaturedRichMediaWithCommentList" == group.type) {
                    items.add(ItemRichMediaWithCommentList(recommendGroupInfo = group, groupIndex = ++cardPosition))
                } else if ("nativeFeaturedHorizontalVideoList" == group.type) {
                    items.add(ItemHorizontalCards(recommendGroupInfo = group, groupIndex = ++cardPosition))
                } else if ("activateHorizontalWithIcon" == group.type) {
                    items.add(ItemHorizontalCardsWithIconList(recommendGroupInfo = group, groupIndex = ++cardPosition))
                } else if ("activateHorizontalWithoutIcon" == group.type) {
                    items.add(ItemHorizontalCardsWithoutIconList(recommendGroupInfo = group, groupIndex = ++cardPosition))
                } else {
                    // Unrecognised group types are expanded into one row per app. The group's
                    // index j in mRecommendGroups is passed as its tracking position.
                    generateVerticalRecommendItems(items, group, ++cardPosition, j)
                }
            }
        }
    }

    /**
     * i walks the app list while index runs ahead of it, so the app at i is tagged with index i +
     * 3. Every app's tracking chain gets the page ref, its item position, card position, group
     * index and that index.
     */
    private fun generateVerticalRecommendItems(items: ArrayList<Item>, recommendGroup: RecommendGroupInfo, cardPosition: Int, groupIndex: Int) {
        if (!TextUtils.isEmpty(recommendGroup.title)) {
            items.add(ItemText(Item.TYPE_HEADER, recommendGroup.title))
        }
        // index values 0..2 are skipped, so numbering of the apps starts at 3
        val list = listOf(0, 1, 2)
        val recommendedApplist = recommendGroup.recommendedApplist ?: emptyList<RecommendAppInfo>()
        var index = 0
        var i = 0
        while (i < recommendedApplist.size) {
            if (!list.contains(index)) {
                val recommendedAppInfo = recommendedApplist[i]
                recommendedAppInfo.init(iNativeFragmentContext).setRef(REF).setItemPos(i).setCardPos(cardPosition).setPos(groupIndex.toString())
                        .setIndex(index)
                // The group type picks the row class. Every vertical row is created with group and
                // item index 0, and the real positions are carried by the tracking fields set
                // above.
                if ("updatePageTypeUnActiveVertical" == recommendGroup.type) {
                    items.add(ItemVerticalUnActivatedApp(recommendAppInfo = recommendedAppInfo, groupIndex = 0, itemIndex = 0))
                } else if ("activateComponentList" == recommendGroup.type) {
                    items.add(ItemVerticalRecommendUnActivatedApp(recommendAppInfo = recommendedAppInfo, groupIndex = 0, itemIndex = 0))
                } else {
                    items.add(ItemRecommendApp(recommendAppInfo = recommendedAppInfo, groupIndex = 0, itemIndex = 0))
                }
                i++
            }
            index++
        }
    }

    /**
     * Rows are built in this order: hint rows, app sections, inconsistent apps, an empty or
     * loading placeholder, the fold button, footers with the ignore/history row, then
     * recommendation groups and a final footer. cardPosition stays at -1 while no update card has
     * been added.
     */
    private fun generateUpdateItem(): MutableList<Item> {
        val items = ArrayList<Item>()
        val showAutoDownloadItem = !closeAutoUpdate && !SettingsUtils.shouldAutoUpdateViaWifi()
        if (showAutoDownloadItem) {
            // Both hint rows are inserted at index 0, so when both apply the low-space hint ends
            // up above the auto-download row.
            items.add(0, Item(Item.TYPE_AUTO_DOWNLOAD_ITEM))
        }
        if (mShowLowSpaceHint) {
            items.add(0, ItemText(Item.TYPE_UPDATE_FAIL_HINT, AppGlobals.getContext().getString(R.string.update_fail_hint_low_storage_space)))
        }
        // Cleared here because the section builders below and generateInconsistentItems refill it
        // for this list.
        mTopApps.clear()
        var cardPosition = -1
        // The collapsed layout needs more than 2 consistent apps: the first two are shown and the
        // rest go into the TYPE_UPDATE_COLLAPSE icon card. Importance and normal sections are then
        // skipped.
        if (collapseRequired && !forceExpanded && mConsistentUpdateApps.size > 2) {
            // Collapsed content counts as card 0 for the recommendation groups that follow.
            generateCollapseConsistentItems(items, 0)
            cardPosition = 0
        } else {
            if (mImportanceUpdateApps.isNotEmpty()) {
                // The important section takes card position 0. The normal section reuses 0 if it
                // exists too, because the counter is bumped only when still at -1.
                cardPosition++
                val topApp = mImportanceUpdateApps[0]
                mTopApps.add(topApp)
                generateImportanceItem(items, cardPosition)
            }
            if (mNormalUpdateApps.isNotEmpty()) {
                if (cardPosition == -1) {
                    cardPosition++
                }
                val topApp = mNormalUpdateApps[0]
                mTopApps.add(topApp)
                generateRegularItems(items, mNormalUpdateApps, cardPosition)
            }
        }
        items.addAll(generateInconsistentItems())
        val apps: ArrayList<LocalAppInfo> = ArrayList()
        for (listItem in items) {
            if (listItem.type == Item.TYPE_APP) {
                apps.add((listItem as ItemLocalApp).localAppInfo)
            }
        }
        // Replaced on every rebuild, so convert's index lookups always match the rows just
        // generated.
        mSortedApps = apps
        // The auto-download row alone still counts as empty. With the low-space hint also present
        // there are two rows, and no placeholder is added.
        if (items.isEmpty() || showAutoDownloadItem && items.size == 1) {
            val controller = LocalAppController.getInstance()
            // While the controller is still loading update data, a loading row replaces the
            // no-update view, so the empty state is not flashed.
            if (controller.isUpdateDataLoading()) {
                items.add(Item(Item.TYPE_LOADING))
            } else {
                items.add(Item(Item.TYPE_EMPTY))
            }
        }
        // e.g. 6 updates with foldShowSize 3 adds a divider and a button offering the 3 hidden
        // apps.
        if (foldButtonVisible && updateAppSize > foldShowSize) {
            items.add(Item(Item.TYPE_ICON_DIVIDER))
            val foldButtonText = ItemText(Item.TYPE_FOLD_BUTTON, AppGlobals.getContext().getString(R.string.check_all_update, updateAppSize - foldShowSize))
            items.add(foldButtonText)
        }
        items.add(Item(Item.TYPE_FOOTER))
        items.add(Item(Item.TYPE_IGNORE_AND_UPDATE_HISTORY))
        items.add(Item(Item.TYPE_FOOTER))
        // This is the index of the ignore/history footer card: after the three appends,
        // size - 1 is the last spacer and size - 2 is that footer.
        recommendGroupPosition = items.size - 2
        generateRecommendGroupItems(items, cardPosition)
        items.add(Item(Item.TYPE_FOOTER))
        return items
    }

    /**
     * Only reached when more than two consistent apps exist. It adds the first two as rows with
     * item positions 0 and 1, then the collapse card.
     */
    private fun generateCollapseConsistentItems(items: ArrayList<Item>, initialCardPosition: Int) {
        var i = 0
        while (i < mConsistentUpdateApps.size && i < 2) {
            val localAppInfo = mConsistentUpdateApps[i]
            val positionInfo = TrackPositionInfo(initialCardPosition, i)
            items.add(ItemLocalApp(localAppInfo = localAppInfo, positionInfo = positionInfo))
            if (i != mConsistentUpdateApps.size - 1 || i != 1) {
                items.add(Item(Item.TYPE_ICON_DIVIDER))
            }
            i++
        }
        items.add(Item(Item.TYPE_UPDATE_COLLAPSE))
    }

    /**
     * The title counts important updates in the full list, while the rows come from the folded
     * slice, so the title can exceed the rows shown. All rows share item position 0, and no
     * dividers are added.
     */
    private fun generateImportanceItem(items: ArrayList<Item>, cardPosition: Int) {
        val title = AppGlobals.getContext().getString(R.string.update_title_important_app, importantAppSize)
        items.add(ItemText(Item.TYPE_HEADER, title))
        for (i in mImportanceUpdateApps.indices) {
            val localAppInfo = mImportanceUpdateApps[i]
            val positionInfo = TrackPositionInfo(cardPosition, 0, AppGlobals.getString(R.string.update_title_important_app))
            items.add(ItemLocalApp(localAppInfo = localAppInfo, positionInfo = positionInfo))
        }
    }

    /**
     * The title count is updateAppSize - inconsistentAppSize - importantAppSize. For example, 10
     * updates with 2 inconsistent and 3 important gives 5, whatever the fold slice shows.
     */
    private fun generateRegularItems(items: ArrayList<Item>, normalUpdateApps: ArrayList<LocalAppInfo>, cardPosition: Int) {
        val title = AppGlobals.getContext().getString(R.string.update_title_minor_app, updateAppSize - inconsistentAppSize - importantAppSize)
        items.add(ItemText(Item.TYPE_HEADER, title))
        for (i in normalUpdateApps.indices) {
            val localAppInfo = normalUpdateApps[i]
            val positionInfo = TrackPositionInfo(cardPosition, i, AppGlobals.getString(R.string.update_title_minor_app))
            items.add(ItemLocalApp(localAppInfo = localAppInfo, positionInfo = positionInfo))
            if (i != normalUpdateApps.size - 1) {
                items.add(Item(Item.TYPE_ICON_DIVIDER))
            }
        }
    }

    /**
     * Recomputes the padding flags for all card-style recommendation groups
     * (TYPE_RICH_MEDIA_WITH_COMMENT_LIST, TYPE_HORIZONTAL_CARDS,
     * TYPE_UN_ACTIVE_APP_HORIZONTAL_NO_ICON, TYPE_UN_ACTIVE_APP_HORIZONTAL_HAS_ICON); every such
     * card gets the same padding.
     */
    private fun shouldAdjustPadding() {
        // The top flag is true when the last video or rich-media group is not the first group. The
        // bottom flag copies whether that group has a title, set when the loop visits the next
        // group. For [video titled, other], i=1 matches 0 + 1, so the bottom flag is true. For
        // [other, video] the top flag is true.
        shouldAdjustPaddingBottom = false
        var textItemPosition = -1
        for (i in mRecommendGroups.indices) {
            val recommendGroup = mRecommendGroups[i]
            if ("nativeFeaturedHorizontalVideoList" == recommendGroup.type ||
                    "nativeFeaturedRichMediaWithCommentList" == recommendGroup.type) {
                // Updated before the check below, so with two video groups in a row the second one
                // becomes the reference point.
                textItemPosition = i
            }
            if (textItemPosition != -1 && i == textItemPosition + 1) {
                shouldAdjustPaddingBottom = !mRecommendGroups[textItemPosition].title.isNullOrEmpty()
            }
        }
        shouldAdjustPaddingTop = textItemPosition > 0
    }

    /**
     * Runs over the full data, not the folded slice. Apps without detail info are not counted.
     */
    private fun getAllInconsistentApps(data: List<LocalAppInfo>): List<LocalAppInfo> {
        val res: MutableList<LocalAppInfo> = ArrayList()
        for (app in data) {
            val detailAppInfo = LocalAppManager.getManager().getDetailAppInfo(app.packageName)
            if (detailAppInfo != null && detailAppInfo.isSignatureInconsistent) {
                res.add(app)
            }
        }
        return res
    }

    /**
     * Copies the first foldShowSize apps. The caller only uses it when the data has more entries
     * than that, so the index stays in range.
     */
    private fun handleFoldAppsUpdate(data: List<LocalAppInfo>, foldUpdateApps: ArrayList<LocalAppInfo>) {
        for (i in 0 until foldShowSize) {
            foldUpdateApps.add(data[i])
        }
    }

    /**
     * Returns true only for Expand. updateData treats that as the state where every app is shown
     * and the fold button is hidden.
     */
    private fun isCollapseState(): Boolean {
        return when (pageCollapseState) {
            PageCollapseState.Expand -> true
            else -> false
        }
    }

    /**
     * Repeated calls with the same value return early and skip an unneeded list rebuild and diff.
     */
    private fun setForceExpanded(expanded: Boolean) {
        if (forceExpanded == expanded) return
        forceExpanded = expanded
        setDiffNewData(generateUpdateItem())
    }

    /**
     * Reads the updatePackageList extra from the host's intent and matches it by exact package
     * name.
     */
    private fun getImportanceUpdateFromNotification(data: List<LocalAppInfo>): LocalAppInfo? {
        val intent = iNativeFragmentContext.getUIContext().context()?.intent
        val pkg = intent?.getStringExtra("updatePackageList")
        val index = data.indexOfFirst { it.packageName == pkg }
        return if (index != -1) data[index] else null
    }

    /**
     * Entry point for new update data. It filters out uninstalling apps, copies the list, picks
     * the folded slice, partitions that slice, recomputes full-list counts and the fold flag, then
     * rebuilds the rows. Without the Expand state, 6 apps led by an important one show 3 apps and
     * a fold button for 3 more. In Expand all 6 show.
     */
    fun updateData(updateData: List<LocalAppInfo>) {
        val isCollapseState = isCollapseState()
        isMajorUpdateState = UpdateAppsSortHelp.getMajorUpdateSwitchState()
        // Runs before the copy, so the caller's own list also loses the uninstalling apps.
        removeUninstallingApp(updateData)
        val data = CopyOnWriteArrayList(updateData)
        // The copy is handed to a background task, and CopyOnWriteArrayList iteration there works
        // on a snapshot.
        tryExposeUpdateList(data)
        val foldUpdateApps = ArrayList<LocalAppInfo>()
        foldShowSize = MAX_SHOWN_APP_SIZE_WHEN_COLLAPSE
        if (!data.isNullOrEmpty()) {
            val detailAppInfo = LocalAppManager.getManager().getDetailAppInfo(data[0].packageName)
            if (detailAppInfo != null && detailAppInfo.isImportantUpdate) {
                foldShowSize++
            }
        }
        // Folding applies only outside the Expand state and only when there are more apps than the
        // visible count.
        if (data.size > foldShowSize && !isCollapseState) {
            handleFoldAppsUpdate(data, foldUpdateApps)
        } else {
            foldUpdateApps.addAll(data)
        }
        updateApps = data
        mConsistentUpdateApps.clear()
        mNormalUpdateApps.clear()
        mInconsistentUpdateApps.clear()
        mImportanceUpdateApps.clear()
        mShowLowSpaceHint = !data.isEmpty()
        val tempLocalAppInfos = ArrayList<AppInfo>()
        for (appInfo in foldUpdateApps) {
            val detailAppInfo = LocalAppManager.getManager().getDetailAppInfo(appInfo.packageName)
            if (detailAppInfo != null) {
                // Apps with no detail info fall into no section, yet they still count toward
                // updateAppSize.
                if (detailAppInfo.isSignatureInconsistent) {
                    mInconsistentUpdateApps.add(appInfo)
                } else {
                    mConsistentUpdateApps.add(appInfo)
                    if (detailAppInfo.isImportantUpdate) {
                        mImportanceUpdateApps.add(appInfo)
                    } else {
                        mNormalUpdateApps.add(appInfo)
                    }
                }
                tempLocalAppInfos.clear()
                tempLocalAppInfos.add(detailAppInfo)
                // One shown app with enough storage is enough to clear the low-space hint.
                if (AutoUpdateManager.getManager().isStorageSpaceEnough(tempLocalAppInfos)) {
                    mShowLowSpaceHint = false
                }
            }
        }
        updateAppSize = if (updateApps != null) updateApps!!.size else 0
        importantAppSize = if (updateApps != null) {
            updateApps!!.filter {
                val detailAppInfo = LocalAppManager.getManager().getDetailAppInfo(it.packageName)
                return@filter detailAppInfo != null && detailAppInfo.isImportantUpdate
            }.size
        } else {
            0
        }
        inconsistentAppSize = getAllInconsistentApps(data).size
        // Hidden when every app fits within foldShowSize or when the page is in the Expand state.
        foldButtonVisible = !(updateAppSize <= foldShowSize || isCollapseState)
        setDiffNewData(generateUpdateItem())
    }

    /**
     * A null result or null group list clears all recommendation groups. The rows are rebuilt
     * either way.
     */
    fun setRecommendData(result: RecommendGroupResult?) {
        var recommendGroupList = result?.recommendGroupList
        if (recommendGroupList == null) {
            recommendGroupList = ArrayList<RecommendGroupInfo>()
        }
        mRecommendGroups.clear()
        mRecommendGroups.addAll(recommendGroupList)
        setDiffNewData(generateUpdateItem())
    }

    /**
     * Empty or null content returns early and leaves the selected package unchanged. Otherwise the
     * package becomes the only one whose row shows related apps, and every row is rebound.
     */
    fun addRelatedRecommend(packageName: String, recommendContent: List<RecommendAppInfo>?) {
        if (CollectionUtils.isEmpty(recommendContent)) {
            return
        }
        selectUpdateAPPShowADPackage = packageName
        if (recommendContent != null)
            mRelatedRecommendExpandedItemMap[packageName] = recommendContent
        // The row list itself is unchanged, so a full rebind is used instead of a diff.
        notifyDataSetChanged()
    }

    /**
     * Only an UpdateListActivity host can report a notification origin. Every other host returns
     * false.
     */
    private fun isFromOutStandingUpdateNotification(): Boolean {
        val context = iNativeFragmentContext.getUIContext().context()
        if (context is UpdateListActivity) {
            return context.isFromOutStandingUpdateNotification
        }
        return false
    }

    /**
     * The list passed in must be mutable at runtime, since it is cast and edited. Apps are matched
     * by non-empty package name against the uninstalling set.
     */
    private fun removeUninstallingApp(data: List<LocalAppInfo>?) {
        val inconsistentApps = UninstallingInconsistentApps.get()
        val allLocalInfo: List<LocalAppInfo> = inconsistentApps.allLocalInfo
        val list = allLocalInfo.map { it.packageName }
        // the given list is modified in place: apps that are being uninstalled are dropped
        (data as MutableList<LocalAppInfo>?)?.removeAll { !it.packageName.isNullOrEmpty() && list.contains(it.packageName) }
    }

    /**
     * Exposure is tracked once, on a background task, the first time a non-empty list arrives.
     */
    private fun tryExposeUpdateList(updateList: List<LocalAppInfo>) {
        if (updateList.size > 0 && !isListExposed) {
            isListExposed = true
            ThreadUtils.runInAsyncTask(Runnable { UpdateTrackUtil.handleUpdateListTrackInfo(updateList, uiContext, isMajorUpdateState) })
        }
    }

    /**
     * Only records the position. The list is not refreshed here, so the change takes effect on the
     * next bind of that row.
     */
    private val mCloseButtonClickListener: RelatedRecommendGroup.OnCloseButtonClickListener = object : RelatedRecommendGroup.OnCloseButtonClickListener {
        override fun onClick(position: Int) {
            mCloseRelatedRecomendPosition.add(position)
        }
    }

    /**
     * Looks up the app through the view tag set in convert. Collapsing a changelog is never
     * removed from the set.
     */
    private val mChangelogExpandListener = object : ExpandableTextView.OnExpandListener {
        override fun onExpand(view: ExpandableTextView) {
            val localAppInfo = view.tag as? LocalAppInfo
            localAppInfo?.let {
                mChangelogExpandedItemSet.add(it)
            }
        }
    }

    /**
     * foldCount is the number of apps hidden behind the button, as computed in convert.
     */
    private fun recordShowFoldButton(foldCount: Int) {
        val commonParams = AnalyticParams.commonParams()
        commonParams.add("pageRef", REF)
        commonParams.add("foldCount", foldCount)
        AnalyticsUtils.trackEvent("COUNT_ONLY_VIEW", "foldButton", commonParams)
    }

    private fun recordClickFoldButton() {
        val commonParams = AnalyticParams.commonParams()
        commonParams.add("pageRef", REF)
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", "foldButton", commonParams)
        // Besides the count-only event, the click is also sent through trackClickByOneTrack,
        // labelled with the button's string.
        trackClickByOneTrack(AppGlobals.getContext().getString(R.string.check_all_update))
    }

    /**
     * No event is sent when the tracking params cannot be created from the page ref info.
     */
    private fun trackClickByOneTrack(itemName: String) {
        val params = OneTrackAnalyticUtils.createOneTrackParams(iNativeFragmentContext.getPageRefInfo())
        params?.let {
            params["item_type"] = "button"
            params["item_name"] = itemName
            OneTrackAnalyticUtils.trackEvent("click", it)
        }
    }

    enum class PageCollapseState {
        Default, Expand, Collapse
    }

    companion object {
        const val TAG = "UpdateAppsRvAdapter"
        /**
         * Evaluated once when the class loads, so a later font-mode change does not affect the
         * icon limit until the process restarts.
         */
        private val MAX_SHOWN_COLLAPSE_APP_ICON_SIZE = if (MarketUtils.isBigFontMode()) 3 else 4

        /**
         * Page reference tag used in every RefInfo built here and in the fold-button analytics.
         */
        private const val REF = "upgrade"

        /**
         * The base fold size. updateData resets foldShowSize to this before possibly adding one.
         */
        private const val MAX_SHOWN_APP_SIZE_WHEN_COLLAPSE = 2

        private const val SIZE_IMPORTANT_NORMAL = 3

        private const val SIZE_ONLY_NORMAL = MAX_SHOWN_APP_SIZE_WHEN_COLLAPSE
    }
}
