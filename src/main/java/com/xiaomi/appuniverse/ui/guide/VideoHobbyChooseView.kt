/*
 * Shows an interest picker with two three-column grids, one for content topics and one for game
 * genres, and sends the chosen items to the server. After inflation the view finds its children,
 * builds both adapters and wires the clicks, and each adapter's callback refreshes whether the
 * confirm text view is selected. The host should call setShowScene, and for the mine scene also
 * setNativeContext, because the scene decides which buttons show, which analytics fields are
 * filled, whether the view slides away and whether answers are saved to preferences. Confirming
 * starts the upload on an IO coroutine while the hide and click tracking run at once on the
 * calling thread.
 */
package com.xiaomi.appuniverse.ui.guide

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.CoroutineRepository
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.UserHobbyChooserActivity
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.PrefUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.tranYHide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * @description 兴趣偏好选择视图
 */
class VideoHobbyChooseView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs) {
    /**
     * Set by exposeItems and read by trackViewEvent to compute on-screen time; if exposeItems
     * never ran it stays 0, so the logged duration equals the whole elapsedRealtime value.
     */
    private var viewStartTime :Long = 0L
    companion object {
        const val TAG = "VideoHobbyChooseView"
        /**
         * Type flags handed to the matching HobbyAdapter: the game grid gets 1 and the content
         * grid gets 0.
         */
        const val GAME_HOBBY_TYPE = 1
        const val CONTENT_HOBBY_TYPE = 0

        // 是否完成了兴趣偏好的提交
        const val HAS_MINE_HOBBY_SUBMIT = "has_mine_hobby_submit"

        // 内容偏好选择结果缓存
        const val CONTENT_SELECTED_KEY = "content_selected"

        // 游戏偏好内容选择缓存
        const val GAME_SELECTED_KEY = "game_selected"

        //OneTrackParams参数
        const val SUBMIT_OPTION = "submit_option" // 提交的选项

        /**
         * Analytics item names; exposeItems and trackClickEvent repeat the skip, confirm and back
         * names as literals, so renaming one means changing those strings too.
         */
        const val SKIP_BTN = "native_market_launch_interest_skip_btn"
        const val CONFIRM_BTN = "native_market_launch_interest_confirm_btn"
        const val MINE_CONFIRM_BTN = "mine_interest_confirm_btn"

        const val BACK_BTN = "mine_interest_back_btn"
        /**
         * Only a reply code equal to this leads to the toast and the preference writes; any other
         * code just finishes the activity.
         */
        private const val SUCCESS_CODE = 0
    }

    private var contentHobbyAdapter: HobbyAdapter? = null
    private var gameHobbyAdapter: HobbyAdapter? = null
    private var chooseReadyTv: TextView? = null
    private var gameHobbyRecyclerView: RecyclerView? = null
    private var contentHobbyRecyclerView: RecyclerView? = null
    private var skipTv: TextView? = null
    private var back: ImageView? = null
    /**
     * Defaults to the home-guide scene, so skip, slide-out and home analytics apply until
     * setShowScene says otherwise.
     */
    private var showScene: ShowScene = ShowScene.HOME_GUIDE
    /**
     * Read only in the MINE_FIXED scene to fill the ref fields; while unset those fields are left
     * out of every analytics map.
     */
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null

    // 回调
    private var onHideFinish: (() -> Unit)? = null

    /**
     * Handles view after the final chosen type is selected.
     */
    private fun handleChooseReadyStatus() {
        // True once either grid has at least one selected item, false again when both are empty.
        chooseReadyTv?.isSelected = hasSelectedHobby()
    }

    private fun hasSelectContentHobby(): Boolean {
        // A missing adapter counts as size 0, so this is false before the grids are built.
        return contentHobbyAdapter?.getSelectedSize() ?: 0 > 0
    }

    private fun hasSelectGameHobby(): Boolean {
        return gameHobbyAdapter?.getSelectedSize() ?: 0 > 0
    }

    private fun hasSelectedHobby(): Boolean {
        return hasSelectGameHobby() || hasSelectContentHobby()
    }

    /**
     * Invoked from the lambda given to the hide extension in tranYHide, after trackViewEvent;
     * never in the MINE_FIXED scene, which skips the hide.
     */
    fun setListener(onHide: () -> Unit) {
        onHideFinish = onHide
    }

    private fun initContentHobbyRecyclerView () {
        contentHobbyRecyclerView = findViewById(R.id.content_hobby_list)
        // With three spans the five content topics fill one full row and a second row of two.
        val layoutManager = GridLayoutManager(context, 3).apply {
            initialPrefetchItemCount = 3
        }
        contentHobbyRecyclerView?.layoutManager = layoutManager
        contentHobbyRecyclerView?.setHasFixedSize(true)
        // The adapter's callback refreshes the confirm state after selection changes in this grid.
        contentHobbyAdapter = HobbyAdapter(context, CONTENT_HOBBY_TYPE, contentHobbyList) {
                handleChooseReadyStatus()
        }
        contentHobbyRecyclerView?.adapter = contentHobbyAdapter
    }

    private fun initGameHobbyRecyclerView() {
        gameHobbyRecyclerView = findViewById(R.id.game_hobby_list)
        val layoutManager = GridLayoutManager(context, 3).apply {
            initialPrefetchItemCount = 3
        }
        gameHobbyRecyclerView?.layoutManager = layoutManager
        contentHobbyRecyclerView?.setHasFixedSize(true)
        // The twelve genres over three spans give four full rows.
        gameHobbyAdapter = HobbyAdapter(context, GAME_HOBBY_TYPE, gameHobbyList) {
            handleChooseReadyStatus()
        }
        gameHobbyRecyclerView?.adapter = gameHobbyAdapter
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children must be looked up before setShowScene can toggle skip and back; calling
        // setShowScene earlier stores the scene but changes no visibility.
        skipTv = findViewById(R.id.skip_tv)
        back = findViewById(R.id.back)
        chooseReadyTv = findViewById(R.id.choose_ready_tv)
        // Reads the saved selections from preferences before the grids are built.
        initSubmitButtonText()
        initContentHobbyRecyclerView()
        initGameHobbyRecyclerView()
        initEvent()
    }

    private fun finishCurActivity(){
        (context as? UserHobbyChooserActivity)?.run {
            // Ends the host only when it is a UserHobbyChooserActivity; in any other host this
            // does nothing.
            finish()
        }
    }


    @SuppressLint("SetTextI18n")
    private fun initSubmitButtonText() {
        // Both hold the comma-joined lists saved after a successful submit from the mine scene, or
        // null when nothing was saved.
        contentSelectedString = PrefUtils.getString(CONTENT_SELECTED_KEY, null)
        gameSelectedString = PrefUtils.getString(GAME_SELECTED_KEY, null)
        if((contentHobbyRecyclerView != null ||  gameSelectedString != null)
            && PrefUtils.getBoolean(HAS_MINE_HOBBY_SUBMIT, false)){
            // The confirm text changes only when the saved-submit flag in preferences is true.
            chooseReadyTv?.text ="提交修改"
        }
    }

    private fun initEvent() {
        // The click does nothing unless at least one item is selected; see the guard in
        // reportHobbyChoose.
        chooseReadyTv?.run {
            setOnClickListener {
                // 上报服务端
                reportHobbyChoose()
            }
        }
        skipTv?.run {
            setOnClickListener {
                // Skip and back each log a click with the scene's base fields plus their own item
                // name before acting.
                OneTrackAnalyticUtils.trackEvent("click", getOneTrackParams().apply {
                    this["item_name"] = SKIP_BTN
                    this["item_type"] = "button"
                })
                // Calls the private hide below, which returns early in the MINE_FIXED scene.
                this@VideoHobbyChooseView.tranYHide()
            }
        }

        back?.run {
            setOnClickListener {
                OneTrackAnalyticUtils.trackEvent("click", getOneTrackParams().apply {
                    this["item_name"] = BACK_BTN
                    this["item_type"] = "button"
                })
                // Back closes the host activity directly instead of sliding the view out.
                finishCurActivity()
            }
        }
    }

    /**
     * Filled from preferences by initSubmitButtonText.
     */
    private var contentSelectedString: String? = null
    private var gameSelectedString: String? = null

    private fun reportHobbyChoose() {
        // Keeps an empty submission from reaching the server, the hide and the click event.
        if(!hasSelectedHobby()){
            return
        }
        // 上报服务端
        CoroutineScope(Dispatchers.IO).launch {
            // Runs in a new scope on Dispatchers.IO; if anything throws, the catch only logs the
            // message and the activity is not finished.
            try {
                val params = Parameter.getBaseParameters()
                // Each list is the adapter's selected items joined with commas, and these same
                // strings are saved to preferences on success.
                val likeTypeList = TextUtils.join(",", contentHobbyAdapter?.selectedList)
                params["likeTypeList"] = likeTypeList
                val likeGameTypeList = TextUtils.join(",", gameHobbyAdapter?.selectedList)
                params["likeGameTypeList"] = likeGameTypeList
                val res = CoroutineRepository.getHobbyChooseResponse(params)
                val code = res.optInt("code")
                val msg = res.opt("msg")
                // Success and failure both finish the activity; only success shows the toast and,
                // in the mine scene, stores the flag and lists that initSubmitButtonText reads
                // later.
                if (code == SUCCESS_CODE) {
                    // 记录下结果
                    if(showScene == ShowScene.MINE_FIXED) {
                        PrefUtils.setBoolean(HAS_MINE_HOBBY_SUBMIT,true)
                        PrefUtils.setString(CONTENT_SELECTED_KEY, likeTypeList)
                        PrefUtils.setString(GAME_SELECTED_KEY, likeGameTypeList)
                    }
                    MarketApp.showToast("已修改我的兴趣偏好", Toast.LENGTH_SHORT)
                    finishCurActivity()
                } else {
                    finishCurActivity()
                }
                Log.i(TAG, "report hobby choose code: $code, msg: $msg")
            } catch (e: Exception) {
                Log.e(TAG, e.message)
            }
        }
        // These run right after the launch, without waiting for the reply, so the view hides and
        // the click is logged even if the request later fails.
        tranYHide()
        trackClickEvent()
    }

    /**
     * List order sets grid order, with index 0 at the top left.
     */
    private val gameHobbyList = listOf(
         "战争策略", "动作枪战","赛车体育","网游RPG","棋牌桌游",
            "格斗快打","儿童益智","休闲创意","飞行空战","跑酷闯关",
            "塔防迷宫","模拟经营"
    )

    private val contentHobbyList = listOf(
        "活动赛事","攻略技巧","官方内容","游戏测评","游戏二创"
    )


    private fun trackClickEvent() {
        // Example: content "A" and game "B" give "A | B", while a game-only selection gives "B"
        // alone.
        var s = StringBuilder()
        if(hasSelectContentHobby()){
            s.append(contentHobbyAdapter?.getSelectStr())
        }
        if (hasSelectGameHobby()) {
            if (hasSelectContentHobby()) {
                s.append(" | ").append(gameHobbyAdapter?.getSelectStr())
            }else{
                s.append(gameHobbyAdapter?.getSelectStr())
            }
        }
        contentHobbyAdapter?.getSelectStr()
        // Item name and type match the confirm-button exposure sent in exposeItems; only
        // SUBMIT_OPTION is added.
        val params = getOneTrackParams().apply {
            when(showScene){
                ShowScene.HOME_GUIDE ->{
                    this["item_name"] = "native_market_launch_interest_confirm_btn"
                }
                ShowScene.MINE_FIXED ->{
                    this["item_name"] = "mine_interest_confirm_btn"
                }
                else ->{
                }
            }
            this["item_type"] = "button"
            this[SUBMIT_OPTION] = s.toString()
        }
        OneTrackAnalyticUtils.trackEvent("click", params)
    }

    private fun trackViewEvent() {
        val params = getOneTrackParams().apply {
            // Example: exposed at 10,000 ms and hidden at 13,500 ms logs a duration of 3,500.
            put("duration", SystemClock.elapsedRealtime()-viewStartTime)
            put("item_type", "page")
        }
        OneTrackAnalyticUtils.trackEvent("view", params)
    }
    private fun tranYHide() {
        // The mine scene never slides away, so neither the view event nor onHideFinish fires
        // there.
        if(showScene == ShowScene.MINE_FIXED){
            return
        }
        // Asks the tranYHide extension to move from 0 to minus the display height, for example
        // -2400 on a 2400-pixel-high screen; its lambda logs the view time and then notifies the
        // host.
        this.tranYHide(start = 0f, end = -Client.getDisplayHeightPixels().toFloat()){
            trackViewEvent()
            onHideFinish?.invoke()
        }
    }

    private fun getOneTrackParams(): HashMap<String, Any> {
        // A fresh map on each call, so callers can add item fields without affecting other events.
        var params: HashMap<String, Any> = hashMapOf()
        when(showScene){
            ShowScene.HOME_GUIDE ->{
               (context as? BaseActivity)?.run {
                   // Home-guide fields come from the host only when it is a BaseActivity;
                   // otherwise the map stays empty.
                   params["launch_ref"] = getPageRef()
                   params["launch_source_package"] =getSourcePackage()
                   params["ref"] =
                       "native_market_home"
                   params["sub_ref"] =
                       "native_market_launch_interest"
               }
            }
            ShowScene.MINE_FIXED ->{
                // Both ref keys take the native context's page ref.
                iNativeContext?.run {
                    params["ref"] = getPageRefInfo().ref
                    params["sub_ref"] = getPageRefInfo().ref
                }
            }
            else ->{
            }
        }
        return params
    }

    /**
     * 曝光
     */
    fun exposeItems() {
        // Starts the clock for trackViewEvent, so call this when the view becomes visible.
        viewStartTime = SystemClock.elapsedRealtime()
        var params = getOneTrackParams().apply {
            when(showScene){
                ShowScene.HOME_GUIDE ->{
                    this["item_name"] = "native_market_launch_interest_confirm_btn"
                }
                ShowScene.MINE_FIXED ->{
                    this["item_name"] = "mine_interest_confirm_btn"
                }
                else ->{
                }
            }
            this["item_type"] = "button"
        }
        OneTrackAnalyticUtils.trackEvent("expose", params)

        // The second exposure covers the secondary button: skip on the home guide and back in the
        // mine scene, matching setShowScene's visibility.
        params = getOneTrackParams().apply {
            when(showScene){
                ShowScene.HOME_GUIDE ->{
                    this["item_name"] = "native_market_launch_interest_skip_btn"
                }
                ShowScene.MINE_FIXED ->{
                    this["item_name"] = "mine_interest_back_btn"
                }
                else ->{
                }
            }
            this["item_type"] = "button"
        }
        OneTrackAnalyticUtils.trackEvent("expose", params)
    }

   fun setShowScene(showScene: ShowScene){
        this.showScene = showScene
        // Any other scene value leaves both buttons as the layout set them.
        when(showScene){
            ShowScene.MINE_FIXED ->{
                skipTv?.isVisible = false
                back?.isVisible = true
            }
            ShowScene.HOME_GUIDE ->{
                skipTv?.isVisible = true
                back?.isVisible = false
            }
            else ->{
            }
        }
    }

    /**
     * Needed before analytics in the mine scene, since getOneTrackParams reads refs from it there.
     */
    fun setNativeContext(context: INativeFragmentContext<BaseFragment>){
        iNativeContext = context
    }
}
