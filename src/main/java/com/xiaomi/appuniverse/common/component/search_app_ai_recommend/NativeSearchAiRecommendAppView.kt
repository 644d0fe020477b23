/*
 * Shows one AI answer card in search results, with a loading, error or success layout chosen from
 * the status of the bound ListAppsData's aiReply. Text streamed in later arrives through
 * updateAiReplyText. setAiRecommendAppViewState is the one place that sets visibility and heights
 * for each layout, and the bind, click and text paths all go through it. Like and dislike flags
 * live on the aiReply object, are mirrored on two image views, and are patched into a JSON
 * conversation stored under "pref_ai_dialogue", which saveAiAnswerInfo writes on success.
 * onFinishInflate fills the lateinit view fields, so it must run before any bind or update call.
 */
package com.xiaomi.appuniverse.common.component.search_app_ai_recommend

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.Gson
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppsData
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.view.ListAppRecyclerView
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.ThreadUtils

/**
 * Acts as a list cell through IBindable, forwards exposure items from its nested app list through
 * INestedAnalyticInterface, and handles its own child clicks.
 */
class NativeSearchAiRecommendAppView(context: Context, attrs: AttributeSet?) :
    ConstraintLayout(context, attrs),
    IBindable, INestedAnalyticInterface, View.OnClickListener {

    private lateinit var tvReplyProgress: TextView
    private lateinit var ivLoading: ImageView
    private lateinit var ivLike: ImageView
    private lateinit var ivDislike: ImageView
    private lateinit var ivExpand: ImageView
    private lateinit var vBottomPadding: View
    private lateinit var vDivider: View
    private lateinit var llRecommendContainer: LinearLayout
    private lateinit var tvAiReply: TextView
    private lateinit var llContinueChatContainer: LinearLayout
    private lateinit var tvContinueChat: TextView
    private lateinit var recyclerView: ListAppRecyclerView
    private lateinit var vMask: View
    /**
     * Holds the last bound bean and stays null until the first bind with a ListAppsData; every
     * reader uses safe calls, so a missing aiReply leaves fields at their defaults.
     */
    private var listAppsData: ListAppsData? = null
    /**
     * Records that the user tapped expand, so a later success rebind opens expanded with apps
     * instead of folded; only setLoadingState clears it.
     */
    private var isClickedExpandText = false
    /**
     * Is never reset in this class, so the first-response exposure from updateAiReplyText fires
     * once per view instance.
     */
    private var isFirstResponseExposed = false
    /**
     * Is cleared on every bind, so only the first updateAiReplyText after a bind switches the
     * layout and title.
     */
    private var hasSetSuccessState = false
    private val gson = Gson()

    companion object {
        // Holds dimension resource ids rather than pixels; setAiRecommendAppViewState converts
        // them with getDimensionPixelOffset.
        private val ROOT_CONTAINER_FOLDED_HEIGHT = R.dimen.px_760
        private val ROOT_CONTAINER_LOADING_HEIGHT = R.dimen.px_159
        private val RECOMMEND_CONTAINER_FOLDED_HEIGHT = R.dimen.px_466

        private const val URI_REF_KEY = "ref"
        private const val URI_REF_VALUE = "native_market_search_entry"
        private const val FROM_DIALOG_SEARCH = "dialog_search"
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        tvReplyProgress = findViewById(R.id.tv_ai_reply_progress)
        ivLoading = findViewById(R.id.iv_loading)
        ivLike = findViewById(R.id.iv_like)
        ivDislike = findViewById(R.id.iv_dislike)
        ivExpand = findViewById(R.id.iv_expand)
        vBottomPadding = findViewById(R.id.v_bottom_padding)
        tvAiReply = findViewById(R.id.tv_ai_reply)
        vDivider = findViewById(R.id.divider)
        llContinueChatContainer = findViewById(R.id.ll_continue_chat_container)
        llRecommendContainer = findViewById(R.id.ll_recommend_container)
        vMask = findViewById(R.id.v_mask)
        tvContinueChat = findViewById(R.id.tv_continue_chat)
        recyclerView = findViewById(R.id.recycler_view)

        // Loads the loading animation only while ActivityMonitor reports the context active;
        // DarkUtils picks the dark or light gif, and the light one is passed as the placeholder.
        if (ActivityMonitor.isActive(context)) {
            val gifRes: Int = DarkUtils.adaptDarkRes(R.drawable.native_search_ai_loading_light, R.drawable.native_search_ai_loading_dark)
            GlideUtil.loadGif(context, gifRes, this.ivLoading, R.drawable.native_search_ai_loading_light, -1)
        }

        // All four clickable children share onClick, which tells them apart by view id.
        ivExpand.setOnClickListener(this)
        tvContinueChat.setOnClickListener(this)
        ivLike.setOnClickListener(this)
        ivDislike.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_expand -> {
                // The flag is set before the state change so a later success rebind keeps the
                // expanded layout.
                isClickedExpandText = true
                setAiRecommendAppViewState(AiRecommendAppViewState.ExpandWithRecommendApp)
                AiRecommendHelper.aiDialogExpandBtnClick()
            }
            R.id.tv_continue_chat -> {
                // 继续聊天按钮
                jumpChatPage()
                AiRecommendHelper.aiDialogChatBtnClick()
            }
            R.id.iv_like -> {
                // Like and dislike exclude each other: with dislike selected, tapping like gives
                // like=true and clears dislike, updates both views, then stores the pair. Nothing
                // happens when there is no aiReply.
                listAppsData?.aiReply?.let {
                    it.likeButtonSelected = !it.likeButtonSelected
                    this.ivLike.isSelected = it.likeButtonSelected
                    if (it.likeButtonSelected && it.dislikeButtonSelected) {
                        it.dislikeButtonSelected = false
                        this.ivDislike.isSelected = it.dislikeButtonSelected
                    }
                    updateLikeAndDislike(it.likeButtonSelected, it.dislikeButtonSelected)
                    // Reports the new selection, so a tap that turns like off is reported as
                    // false.
                    AiRecommendHelper.aiDialogUpBtnClick(it.likeButtonSelected)
                }
            }
            R.id.iv_dislike -> {
                listAppsData?.aiReply?.let {
                    it.dislikeButtonSelected = !it.dislikeButtonSelected
                    this.ivDislike.isSelected = it.dislikeButtonSelected
                    if (it.dislikeButtonSelected && it.likeButtonSelected) {
                        it.likeButtonSelected = false
                        this.ivLike.isSelected = it.likeButtonSelected
                    }
                    updateLikeAndDislike(it.likeButtonSelected, it.dislikeButtonSelected)
                    AiRecommendHelper.aiDialogDownBtnClick(it.dislikeButtonSelected)
                }
            }
        }
    }

    private fun jumpChatPage() {
        // Appends two query parameters to the base URL, for example
        // base?ref=native_market_search_entry&chatEntryType=dialog_search; Uri.Builder encodes
        // values and keeps any existing query.
        val uri: Uri = Uri.parse(Constants.AI_RECOMMEND_URL).buildUpon()
                .appendQueryParameter(URI_REF_KEY, URI_REF_VALUE)
                .appendQueryParameter("chatEntryType", FROM_DIALOG_SEARCH)
                .build()
        MarketUtils.startCommonWebActivity(tvContinueChat.context, uri.toString())
    }

    /**
     * Each call replaces the reply text and does not append. The first call after a bind also
     * moves the card to Expand with the loaded title.
     */
    fun updateAiReplyText(reply: String) {
        if (!hasSetSuccessState) {
            // 还没有变成完成展示状态
            setAiRecommendAppViewState(AiRecommendAppViewState.Expand)
            tvReplyProgress.setText(R.string.native_search_ai_loaded_title)
            hasSetSuccessState = true
        }
        tvAiReply.text = reply
        if (!isFirstResponseExposed) {
            AiRecommendHelper.aiDialogStartExpose(reply)
            isFirstResponseExposed = true
        }
    }

    /**
     * Exposure items come only from the nested app list, not from the like, dislike or expand
     * buttons.
     */
    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams>? {
        return recyclerView.getExposeEventItems(isCompleteVisible)
    }

    /**
     * Any other bean type is ignored and the view keeps its previous content. A null aiReply, null
     * status or unknown status falls to the error layout.
     */
    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        if (data !is ListAppsData) {
            return
        }
        // Cleared so the next streamed text after this bind switches the layout again.
        hasSetSuccessState = false
        this.listAppsData = data
        when (listAppsData?.aiReply?.status) {
            AiViewStatus.LOADING -> {
                setLoadingState()
            }
            AiViewStatus.ERROR -> {
                setErrorState()
            }
            AiViewStatus.SUCCESS -> {
                setSuccessState(iNativeContext)
            }
            else -> {
                setErrorState()
            }
        }
    }

    /**
     * Runs off the main thread and reads listAppsData when the task runs, not when it is posted.
     * It builds a two-entry list, question then answer, wraps it with the like flags, and
     * overwrites any earlier stored conversation.
     */
    private fun saveAiAnswerInfo() {
        ThreadUtils.runInAsyncTask {
            val list = ArrayList<AiReply>()
            val question = AiReply()
            question.type = AiReplyType.QUESTION.type
            question.question = listAppsData?.aiReply?.question ?: ""
            question.trackParams = gson.toJson(AiRecommendHelper.commonTrackParams)
            list.add(question)
            // Common fields are copied after type and question are set; setAiReplyCommonData
            // writes question again from the same source.
            setAiReplyCommonData(question)

            val answer = AiReply()
            // Falls back to the ANSWER type when aiReply or its type is null.
            answer.type = listAppsData?.aiReply?.type ?: AiReplyType.ANSWER.type
            answer.answer = listAppsData?.aiReply?.answer ?: ""
            answer.list = listAppsData?.listApp
            answer.trackParams = gson.toJson(AiRecommendHelper.commonTrackParams)
            setAiReplyCommonData(answer)
            list.add(answer)

            val aiConversation = AiConversation()
            aiConversation.question = listAppsData?.aiReply?.question ?: ""
            aiConversation.content = list
            aiConversation.like = listAppsData?.aiReply?.likeButtonSelected ?: false
            aiConversation.dislike = listAppsData?.aiReply?.dislikeButtonSelected ?: false
            // The stored JSON is the record that updateLikeAndDislike later reads and patches.
            PrefUtils.setString("pref_ai_dialogue", gson.toJson(aiConversation), PrefUtils.PrefFile.H5_STORAGE)
        }
    }

    /**
     * Does a read-modify-write of the stored conversation. "emptyResult" is the default returned
     * when nothing is stored, and then no write happens. Malformed JSON is caught and printed, and
     * a null parse result skips the write.
     */
    private fun updateLikeAndDislike(like: Boolean, dislike: Boolean) {
        val aiConversationStr = PrefUtils.getString("pref_ai_dialogue", "emptyResult", PrefUtils.PrefFile.H5_STORAGE)
        if (aiConversationStr == "emptyResult") {
            return
        }
        try {
            val aiDialogModel: AiConversation? = gson.fromJson(aiConversationStr, AiConversation::class.java)
            aiDialogModel?.apply {
                this.like = like
                this.dislike = dislike
                PrefUtils.setString("pref_ai_dialogue", gson.toJson(aiDialogModel), PrefUtils.PrefFile.H5_STORAGE)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the shared fields with "" or 0 when aiReply or a field is missing; clientSeqId is only
     * overwritten when the helper holds one.
     */
    private fun setAiReplyCommonData(aiReply: AiReply) {
        aiReply.question = listAppsData?.aiReply?.question ?: ""
        aiReply.serverTs = listAppsData?.aiReply?.serverTs ?: 0L
        aiReply.thumbnail = listAppsData?.aiReply?.thumbnail ?: ""
        aiReply.code = listAppsData?.aiReply?.code ?: 0
        aiReply.session = listAppsData?.aiReply?.session ?: ""
        AiRecommendHelper.clientSeqId?.let {
            aiReply.clientSeqId = it
        }
    }

    /**
     * Folds unless the user already tapped expand, then fills the text and app list. It saves the
     * conversation and hands the list to the helper. The four button exposure events fire once per
     * aiReply object, guarded by its isExposed flag.
     */
    private fun setSuccessState(iNativeContext: INativeFragmentContext<BaseFragment>) {
        if (!isClickedExpandText) {
            setAiRecommendAppViewState(AiRecommendAppViewState.Fold)
        } else {
            setAiRecommendAppViewState(AiRecommendAppViewState.ExpandWithRecommendApp)
        }
        tvReplyProgress.setText(R.string.native_search_ai_loaded_title)
        tvAiReply.text = listAppsData?.aiReply?.answer
        recyclerView.bindListData(iNativeContext, listAppsData?.listApp, 1)
        saveAiAnswerInfo()
        AiRecommendHelper.setRecommendAppList(listAppsData?.listApp)
        listAppsData?.aiReply?.let {
            if (!it.isExposed) {
                AiRecommendHelper.aiDialogExpose()
                AiRecommendHelper.aiDialogUpBtnExpose()
                AiRecommendHelper.aiDialogDownBtnExpose()
                AiRecommendHelper.aiDialogExpandBtnExpose()
                it.isExposed = true
            }
        }
    }

    /**
     * Reuses the reply text area for errorMessage, shown in the Expand layout with the loaded
     * title.
     */
    private fun setErrorState() {
        setAiRecommendAppViewState(AiRecommendAppViewState.Expand)
        tvReplyProgress.setText(R.string.native_search_ai_loaded_title)
        tvAiReply.text = listAppsData?.aiReply?.errorMessage
    }

    /**
     * Clears the expand flag so the next successful answer starts folded.
     */
    private fun setLoadingState() {
        isClickedExpandText = false
        setAiRecommendAppViewState(AiRecommendAppViewState.Loading)
        tvReplyProgress.setText(R.string.native_search_ai_loading_title)
        AiRecommendHelper.aiDialogLoadingExpose(AppGlobals.getString(R.string.native_search_ai_loading_title))
    }

    /**
     * When showing the buttons, resyncs their selection from the current aiReply because a reused
     * view may still show the state of earlier data.
     */
    private fun setLikeAndDislikeViewsVisibility(isVisible: Boolean) {
        if (!isVisible) {
            ivLike.visibility = View.GONE
            ivDislike.visibility = View.GONE
        } else {
            ivLike.visibility = View.VISIBLE
            ivDislike.visibility = View.VISIBLE
            listAppsData?.aiReply?.let {
                ivLike.isSelected = it.likeButtonSelected
                ivDislike.isSelected = it.dislikeButtonSelected
            }
        }
    }

    /**
     * Null heights leave the matching container's height unchanged: Loading sets only the root
     * height, so the recommend container keeps whatever height it had before. Both expanded states
     * use WRAP_CONTENT.
     */
    private fun setAiRecommendAppViewState(state: AiRecommendAppViewState) {
        var rootContainerHeight: Int? = null
        var recommendContainerHeight: Int? = null
        // Padding and spacer are reset before the branch so that only Expand ends up with a bottom
        // padding and a visible spacer.
        vBottomPadding.visibility = View.GONE
        llRecommendContainer.setPadding(llRecommendContainer.paddingLeft, llRecommendContainer.paddingTop,
                llRecommendContainer.paddingRight, 0)

        when (state) {
            AiRecommendAppViewState.Loading -> {
                rootContainerHeight = resources.getDimensionPixelOffset(ROOT_CONTAINER_LOADING_HEIGHT)
                ivLoading.visibility = View.VISIBLE
                setLikeAndDislikeViewsVisibility(false)
            }
            AiRecommendAppViewState.Fold -> {
                rootContainerHeight = resources.getDimensionPixelOffset(ROOT_CONTAINER_FOLDED_HEIGHT)
                recommendContainerHeight = resources.getDimensionPixelOffset(RECOMMEND_CONTAINER_FOLDED_HEIGHT)
                ivExpand.visibility = View.VISIBLE
                vMask.visibility = View.VISIBLE
                vDivider.visibility = View.VISIBLE
                recyclerView.visibility = View.VISIBLE
                ivLoading.visibility = View.GONE
                setLikeAndDislikeViewsVisibility(true)
                llContinueChatContainer.visibility = View.GONE
            }
            AiRecommendAppViewState.Expand -> {
                rootContainerHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                recommendContainerHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                ivExpand.visibility = View.GONE
                vMask.visibility = View.GONE
                llContinueChatContainer.visibility = View.GONE
                vDivider.visibility = View.GONE
                recyclerView.visibility = View.GONE
                llRecommendContainer.setPadding(llRecommendContainer.paddingLeft, llRecommendContainer.paddingTop,
                        llRecommendContainer.paddingRight, AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_30))
                vBottomPadding.visibility = View.VISIBLE
                ivLoading.visibility = View.VISIBLE
            }
            AiRecommendAppViewState.ExpandWithRecommendApp -> {
                rootContainerHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                recommendContainerHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                ivExpand.visibility = View.GONE
                vMask.visibility = View.GONE
                llContinueChatContainer.visibility = View.VISIBLE
                vDivider.visibility = View.VISIBLE
                recyclerView.visibility = View.VISIBLE
                ivLoading.visibility = View.GONE
                // Chat button exposure fires every time this state is entered, including on each
                // success rebind after the user has expanded.
                AiRecommendHelper.aiDialogChatBtnExpose()
            }
        }
        // LayoutParams here is ConstraintLayout's nested class, because this view extends
        // ConstraintLayout; assigning the params back makes the layout pass pick up the new
        // height.
        recommendContainerHeight?.let {
            val layoutParams = llRecommendContainer.layoutParams as LayoutParams
            layoutParams.height = it
            llRecommendContainer.layoutParams = layoutParams
        }
        // Assumes this view already has layout params, which means it was inflated into or added
        // to a parent before any state change.
        rootContainerHeight?.let {
            val layoutParams = this.layoutParams
            layoutParams.height = it
            this.layoutParams = layoutParams
        }
    }

    /**
     * These overrides only call IBindable's default implementations; the super<IBindable>
     * qualifier names which supertype's default is used.
     */
    override fun adaptDarkMode() {
        super<IBindable>.adaptDarkMode()
    }

    override fun adaptTheme(context: INativeFragmentContext<BaseFragment>) {
        super<IBindable>.adaptTheme(context)
    }

    override fun adaptTheme(config: ThemeConfig) {
        super<IBindable>.adaptTheme(config)
    }

    override fun onBindItem(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, param: Int, isVisible: Boolean) {
        super<IBindable>.onBindItem(iNativeContext, data, param, isVisible)
    }

    /**
     * Loading shows only the progress row, Fold clips the answer and apps behind a mask, Expand
     * shows full text without apps, and ExpandWithRecommendApp adds the apps and the continue-chat
     * row.
     */
    enum class AiRecommendAppViewState {
        Loading,
        Fold,
        Expand,
        ExpandWithRecommendApp,
    }

    /**
     * Sets both flags as given, with no mutual exclusion, updates the views and patches the stored
     * conversation; it does nothing when no aiReply is bound.
     */
    fun updateLikeAndDislikeView(like: Boolean, dislike: Boolean) {
        listAppsData?.aiReply?.let {
            it.likeButtonSelected = like
            it.dislikeButtonSelected = dislike
            this.ivLike.isSelected = it.likeButtonSelected
            this.ivDislike.isSelected = it.dislikeButtonSelected
            updateLikeAndDislike(it.likeButtonSelected, it.dislikeButtonSelected)
        }
    }

}
