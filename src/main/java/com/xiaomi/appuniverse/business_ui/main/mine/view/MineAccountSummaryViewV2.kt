/*
 * A RelativeLayout header shows the signed-in account's avatar, nickname, user id and tag badge,
 * or a logged-out placeholder. After inflation it finds its child views and wires avatar and
 * nickname clicks to open account settings or prompt a login. It also registers itself as a login
 * and lifecycle listener, then draws the current state. Account data is reread from LoginManager
 * on resume and login, while badge data arrives through onBindData. After a login,
 * ViewInfoRefreshRunnable polls on the main looper until a nickname appears or its attempt limit
 * runs out, and onDestroy removes any pending post.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.view

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.request.RequestOptions
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils
import com.xiaomi.appuniverse.common.analytics.onetrack.MineTrackUtil
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.MineSummaryData
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback
import com.xiaomi.appuniverse.ui.imageview.CircularImageView
import com.xiaomi.appuniverse.util.DeviceUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.xmsf.account.LoginManager
import com.xiaomi.xmsf.account.LoginManager.AccountInfo
import com.xiaomi.xmsf.account.LoginManager.AccountListener
import org.json.JSONArray

class MineAccountSummaryViewV2(context: Context, attrs: AttributeSet?) :
    RelativeLayout(context, attrs), ICompatViewContext, IBindable,
    ISimpleAnalyticInterface, AccountListener, LifeCycleObserverCallback, IAnalyticInterface {
  /**
   * Later cast to BaseActivity and Activity, so the resolved context must be both or those casts
   * throw.
   */
  private val activityContext: Context = getActivityContext(context, 0, 2)

  /**
   * Main-looper handler, so the refresh runnable always touches views on the UI thread.
   */
  private val uiHandler = Handler(Looper.getMainLooper())

  private var nativeContext: INativeFragmentContext<BaseFragment>? = null

  private var mineAvatar: CircularImageView? = null
  private var nickName: TextView? = null
  private var userTag: ImageView? = null
  private var userId: TextView? = null
  private var mTvUserId: TextView? = null
  private var nameViewDefaultMaxWidth = 0
  private var accountInfo: AccountInfo? = null
  private var accountListener: AccountListener? = null
  /**
   * Set true by onLogin and false by onLogout; the refresh runnable stops at its next run once
   * this is false, so a logout ends pending polling.
   */
  private var lastNotifyLoginState = false
  private var viewInfoRefreshRunnable: ViewInfoRefreshRunnable? = null

  init {
    // Nickname width budget before badges: usable screen width minus 112dp; refreshUserFeatureView
    // subtracts from this value.
    nameViewDefaultMaxWidth = DeviceUtils.getUsableScreenWidth(activityContext) - 112f.dp2Px()
    refreshAccountInfo()
  }

  private fun clearUserData() {
    accountInfo = null
    mineSummaryData = null
  }

  private fun initEvent() {
    (activityContext as BaseActivity).addLifeCycleCallback(this)
    val clickListener = View.OnClickListener { v ->
      LoginManager.getManager().checkLoginAction(activityContext as Activity) {
        try {
          val intent = Intent()
          intent.component = ComponentName(
            "com.xiaomi.account",
            "com.xiaomi.account.ui.AccountSettingsActivity"
          )
          activityContext.startActivity(intent)
        } catch (e: Exception) {
          Log.i(TAG, "start AccountSettingsActivity error " + e.message)
        }
      }
      // The tag set below names the clicked view, and it is tracked whether or not the user is
      // logged in.
      v.tag?.let { trackEvent(it.toString()) }
    }
    mineAvatar?.tag = "mineAvatarClick"
    mineAvatar?.setOnClickListener(clickListener)
    nickName?.tag = "mineNicknameClick"
    nickName?.setOnClickListener(clickListener)
    LoginManager.getManager().addLoginListener(this)
  }

  private fun initView() {
    mineAvatar = findViewById(R.id.mine_avatar)
    userTag = findViewById(R.id.user_tag)
    nickName = findViewById(R.id.mine_nickname)
    userId = findViewById(R.id.user_id)
    mTvUserId = findViewById(R.id.mine_user_id)
  }

  private fun initViewState() {
    // Only a hasLogin value of 1 counts as logged in; any other value shows the logout state.
    if (LoginManager.getManager().hasLogin() != 1) {
      setViewLogoutState()
    } else {
      refreshAccountInfoView()
      refreshUserFeatureView()
    }
  }

  private fun refreshAccountInfo() {
    accountInfo = LoginManager.getManager().miAccountInfo
  }

  private fun refreshAccountInfoView() {
    accountInfo?.let {
      if (it.avatarUrl.isNullOrEmpty()) {
        mineAvatar?.setImageResource(R.drawable.mine_default_icon)
      } else {
        // The default icon is shown while loading and if the load fails.
        GlideUtil.load(
          activityContext,
          mineAvatar,
          it.avatarUrl,
          RequestOptions().placeholder(R.drawable.mine_default_icon)
            .error(R.drawable.mine_default_icon)
        )
      }
      if (it.name != null) {
        nickName?.text = it.name
      } else {
        nickName?.text = ""
      }
      if (it.userId != null) {
        userId?.text = it.userId
        mTvUserId?.visibility = View.VISIBLE
      } else {
        userId?.text = ""
      }
    } ?: run {
      // With no account info, only the nickname is cleared; avatar and id keep their previous
      // content.
      nickName?.text = ""
    }
  }

  private fun refreshUserFeatureView() {
    var maxWidth = nameViewDefaultMaxWidth
    var showUserTag = false
    // userType is a JSON array string. For example, ["4","3"] shows the spokesperson icon from
    // index 0, and the width shrinks twice because every entry subtracts badge width plus spacing,
    // recognized or not.
    mineSummaryData?.let {
      if (it.userType != null) {
        try {
          val userTypeArray = JSONArray(it.userType)
          for (i in 0 until userTypeArray.length()) {
            when (userTypeArray.optString(i, "")) {
              "3" -> {
                showUserTag = true
                // 官方体验官
                if (i == 0) {
                  userTag?.setImageResource(R.drawable.mine_tiyanguan_tag_icon)
                  userTag?.visibility = View.VISIBLE
                }
              }
              "4" -> {
                showUserTag = true
                // 官方代言人
                if (i == 0) {
                  userTag?.setImageResource(R.drawable.mine_daiyanren_tag_icon)
                  userTag?.visibility = View.VISIBLE
                }
              }
            }
            maxWidth -=
              activityContext.resources.getDimensionPixelOffset(R.dimen.mine_usertag_width) + activityContext.resources.getDimensionPixelOffset(
                R.dimen.mine_usertag_space_width
              )
          }
        } catch (e: Exception) {
          Log.i(TAG, "initViewState userType data error " + it.userType)
        }
      }
      // With no summary data, badge visibility is left untouched.
      if (!showUserTag) {
        userTag?.visibility = View.GONE
      }
    }
    // Applied even without summary data, which resets the nickname to the default width.
    nickName?.setMaxWidth(maxWidth)
  }

  private fun setViewLogoutState() {
    mineAvatar?.setImageResource(R.drawable.mine_default_icon)
    nickName?.setText(R.string.mine_account_logout)
    userTag?.visibility = View.GONE
    userId?.text = ""
    mTvUserId?.visibility = View.INVISIBLE
  }

  fun trackEvent(itemName: String) {
    // Nothing is tracked until both nativeContext and its analyticsParams are present.
    nativeContext?.let {
      val analyticsParams = it.analyticsParams
      analyticsParams?.let {
        it.addExt("hasLogin", LoginManager.getManager().isUserLogin)
        AnalyticsUtils.trackEvent("COUNT_ONLY_CLICK", itemName, it)
        nativeContext?.let {
          val map = HashMap<String, Any?>()
          map["item_name"] = itemName
          map["card_title"] = "my_bar"
          MineTrackUtil.trackOneTrackClick(it, map)
        }
      }
    }
  }

  override fun getItemRefInfoInterface(): MineSummaryData? = mineSummaryData

  override fun onBindData(
    iNativeContext: INativeFragmentContext<BaseFragment>,
    data: BaseNativeBean,
    position: Int
  ) {
    // Identical data is skipped, and nativeContext is only replaced when new data is accepted.
    if (data is MineSummaryData && data != mineSummaryData) {
      nativeContext = iNativeContext
      mineSummaryData = data
      refreshUserFeatureView()
    }
  }

  override fun onDestroy() {
    super<LifeCycleObserverCallback>.onDestroy()
    // Drops any pending refresh so it cannot run after destruction.
    viewInfoRefreshRunnable?.let { uiHandler.removeCallbacks(it) }
  }

  override fun onFinishInflate() {
    super.onFinishInflate()
    initView()
    initEvent()
    initViewState()
  }

  override fun onLogin(userId: String?, serviceToken: String?, security: String?) {
    Log.i(TAG, "onLogin")
    lastNotifyLoginState = true
    refreshAccountInfo()
    refreshAccountInfoView()
    // A repeat login cancels the pending post and resets the counter and snapshot, so polling
    // restarts with its full attempt count.
    viewInfoRefreshRunnable?.let {
      uiHandler.removeCallbacks(it)
      it.resetState()
    } ?: run {
      // Up to 5 refresh attempts, 1000 ms apart.
      viewInfoRefreshRunnable = ViewInfoRefreshRunnable(5, 1000)
    }
    uiHandler.post(viewInfoRefreshRunnable!!)
    // Forwarded only after this view has refreshed itself.
    accountListener?.onLogin(userId, serviceToken, security)
  }

  override fun onLogout() {
    Log.i(TAG, "onLogout")
    lastNotifyLoginState = false
    clearUserData()
    setViewLogoutState()
  }

  override fun onResume() {
    super<LifeCycleObserverCallback>.onResume()
    refreshAccountInfo()
    // Resume rereads the account, catching changes made in account settings or elsewhere.
    initViewState()
  }

  fun setAccountListener(listener: AccountListener) {
    accountListener = listener
  }

  fun setNativeContext(iNativeContext: INativeFragmentContext<BaseFragment>) {
    nativeContext = iNativeContext
  }

  /**
   * Declared after init; the init block never reads it, so the late initialization is harmless.
   */
  private var mineSummaryData: MineSummaryData? = null

  inner class ViewInfoRefreshRunnable(
    var count: Int,
    private val interval: Long,
  ) : Runnable {
    // only the nickname is checked, so only this field is kept
    private var currentAccountInfo: AccountInfo? = accountInfo
    /**
     * Attempts made since creation or the last resetState.
     */
    private var refreshCount = 0

    fun resetState() {
      refreshCount = 0
      currentAccountInfo = accountInfo
    }

    override fun run() {
      Log.i(TAG, "ViewInfoRefreshRunnable run refreshCount=$refreshCount")
      // With count 5, at most five refreshes run, about five seconds in total; once a nickname is
      // present, run returns without reposting.
      if (!lastNotifyLoginState || refreshCount >= count) {
        return
      }
      if (currentAccountInfo == null || currentAccountInfo!!.name.isNullOrEmpty()) {
        // Stops polling, without counting an attempt, once the activity is destroyed.
        if ((activityContext as BaseActivity).isDestroyed) return
        refreshCount++
        // 这里要手动刷新accountInfo和Item
        refreshAccountInfo()
        refreshAccountInfoView()
        // This new snapshot decides whether the next run retries.
        currentAccountInfo = accountInfo
        uiHandler.postDelayed(this, interval)
      }
    }
  }

  companion object {
    const val TAG = "MineAccountSummaryView"
  }
}
