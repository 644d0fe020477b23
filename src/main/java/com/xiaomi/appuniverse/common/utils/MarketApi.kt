/*
 * Turns JSON page requests into started activities. loadPage hands the object to
 * loadPageFromObject, which either launches the url externally in a new task or builds an in-app
 * intent and passes it, with the same JSON, to loadPageInner; loadThirdpartyAppDetail enters
 * loadPageInner directly with its own intent. loadPageInner maps JSON fields onto intent extras
 * and a "type" code onto open and close animations. It starts the page only from a BaseActivity
 * that is at least STARTED. Both launch paths call tryRecordAppFirstLaunch, which reports launches
 * of other packages with ref data from the url and the JSON; the companion keeps no state.
 */
package com.xiaomi.appuniverse.common.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.annotation.Keep
import androidx.lifecycle.Lifecycle
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElement
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.SharedElementAppIcon
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.model.SearchQuery
import com.xiaomi.appuniverse.service.AppActiveStatService
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.JoinActivity
import com.xiaomi.appuniverse.ui.SearchThirdPartyActivity
import com.xiaomi.appuniverse.ui.UIContext
import com.xiaomi.appuniverse.util.ActivityUtil
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.MarketUtils
import com.xiaomi.appuniverse.util.PkgUtils
import com.xiaomi.appuniverse.util.TextUtils
import com.xiaomi.appuniverse.util.UriUtils
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper
import org.json.JSONObject

@Keep
class MarketApi {

    companion object {
        private const val TAG = "MarketApi"

        /**
         * An activity that is already finished is left alone.
         */
        fun finish(uiContext: UIContext<BaseActivity>) {
            val activity = uiContext.context()
            if (!ActivityUtil.isActivityFinished(activity)) {
                activity.finish()
            }
        }

        @Keep
        fun loadPage(jsonObj: JSONObject?, context: Context, sharedElement: SharedElement? = null) {
            if (jsonObj != null) {
                loadPageFromObject(jsonObj, context, sharedElement)
            }
        }

        @Keep
        fun loadThirdpartyAppDetail(inputJsonObj: JSONObject?, context: Context) {
            if (inputJsonObj == null) return
            try {
                val url = inputJsonObj.getString("url")
                val outIntent: Intent? = MarketUtils.parseUrlIntoIntent(url)
                val marketType = inputJsonObj.getString("marketType")
                outIntent!!.putExtra("marketType", marketType)
                loadPageInner(outIntent, inputJsonObj, context)
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                throw IllegalArgumentException(e)
            }
        }

        @Keep
        fun loadThirdPartSearch(context: Context, json: String?) {
            if (json.isNullOrEmpty()) return
            try {
                val args = JSONObject(json)
                val keyword = args.getString("keyword")
                val searchFrom = args.getString("searchFrom")
                val type = args.getString("type")
                val marketName = args.getString("marketName")
                val iconUrl = args.getString("iconUrl")
                val intent = Intent(context, SearchThirdPartyActivity::class.java)
                intent.putExtra("searchQuery", SearchQuery(keyword, searchFrom))
                intent.putExtra("searchMarketType", type)
                intent.putExtra("searchMarketName", marketName)
                intent.putExtra("searchMarketIcon", iconUrl)
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                ExceptionUtils.throwExceptionIfDebug(e)
            }
        }

        /**
         * Chooses between an external launch and an in-app page; a missing or empty url stops
         * here.
         */
        private fun loadPageFromObject(jsonObject: JSONObject, context: Context, sharedElement: SharedElement? = null) {
            val url = jsonObject.optString("url")
            var external = jsonObject.optBoolean("external", false)
            if (TextUtils.isEmpty(url)) {
                ExceptionUtils.throwExceptionIfDebug("You must supply a url")
                return
            }

            // get external param from url
            if (!external) {
                // A JSON "external" of true wins. Otherwise the url's own external query parameter
                // decides, so "...?external=true" with no JSON key still takes the external path.
                external = UriUtils.getBooleanParameter(url, "external", false)
            }
            Log.d(TAG, "load url: $url")
            Log.d(TAG, "load external: $external")
            if (external) {
                // On the external path a null intent stops silently, and the resolved activity
                // intent is started in a new task after the launch is recorded. loadPageInner's
                // extras and animations are not applied here.
                val intent: Intent? = MarketUtils.parseUrlIntoIntent(url)
                if (null == intent) {
                    return
                }
                val resolveActivityIntent = PkgUtils.getResolveActivityIntent(intent)
                resolveActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                tryRecordAppFirstLaunch(jsonObject, url, resolveActivityIntent)
                context.startActivity(resolveActivityIntent)
                return
            }
            // On the in-app path a null intent from parseUrlIntoIntentForWeb ends the request
            // without error.
            val newIntent: Intent? = MarketUtils.parseUrlIntoIntentForWeb(context, url)
            if (newIntent != null) {
                loadPageInner(newIntent, jsonObject, context, sharedElement)
            }
        }

        /**
         * Copies optional JSON fields into extras, then starts the page through MarketUtils with
         * either the shared-element options or the animations picked from "type".
         */
        private fun loadPageInner(intent: Intent, inputJson: JSONObject, context: Context, sharedElement: SharedElement? = null) {
            var outIntent = intent
            val url = inputJson.optString("url")
            val title = inputJson.optString("title")
            val animType = inputJson.optInt("type", -1)
            val ref = inputJson.optString("ref")
            val refPosition = inputJson.optInt("refPosition")
            val extraParams = inputJson.optJSONObject("extra_params")
            val cacheItem = inputJson.optJSONObject("cacheItem")
            val launchMode = inputJson.optInt("launchMode", -1)
            val showLoading = inputJson.optBoolean("showLoading", false)
            val offsetX = inputJson.optInt("offsetX", 0)
            val offsetY = inputJson.optInt("offsetY", 0)
            val statusBarStyle = inputJson.optString("statusBarStyle")
            val navigationBarStyle = inputJson.optString("navigationBarStyle")
            val actionBarStyle = inputJson.optString("actionBarStyle")
            val startFrom = inputJson.optString("startFrom")
            val ignoreDefaultIntentFlag = inputJson.optBoolean("ignoreDefaultIntentFlag")
            val dplinkFromOperate = inputJson.optString("isDpLinkFromOperate")
            if (!title.isNullOrEmpty()) {
                outIntent.putExtra("title", title)
                outIntent.putExtra(":miui:starting_window_label", title)
            }
            // tabChangeFromWeb is set only when the url carries a non-empty tag parameter.
            if (!url.isNullOrEmpty()
                && !UriUtils.getStringParameter(url, "tag").isNullOrEmpty()
            ) {
                outIntent.putExtra("tabChangeFromWeb", true)
            }
            // These style, loading, offset and flag extras are always put. They hold empty
            // strings, false or 0 when the JSON lacks the keys.
            outIntent.putExtra("statusBarStyle", statusBarStyle)
            outIntent.putExtra("navigationBarStyle", navigationBarStyle)
            outIntent.putExtra("actionBarStyle", actionBarStyle)
            outIntent.putExtra("showLoading", showLoading)
            outIntent.putExtra("offsetX", offsetX)
            outIntent.putExtra("offsetY", offsetY)
            outIntent.putExtra("ignoreDefaultIntentFlag", ignoreDefaultIntentFlag)
            if (!dplinkFromOperate.isNullOrEmpty()) {
                outIntent.putExtra("isDpLinkFromOperate", dplinkFromOperate)
            }
            // refPosition is sent only together with a non-empty ref.
            if (!ref.isNullOrEmpty()) {
                outIntent.putExtra("ref", ref)
                outIntent.putExtra("refPosition", refPosition)
            }
            if (extraParams != null) {
                outIntent.putExtra("extra_query_params", extraParams.toString())
            }
            if (cacheItem != null) {
                outIntent.putExtra("cacheItem", cacheItem.toString())
            }
            if (!startFrom.isNullOrEmpty()) {
                outIntent.putExtra("startFrom", startFrom)
            }
            // launchMode replaces the whole flags value rather than adding to it. The default of
            // -1 leaves the intent's flags untouched.
            if (launchMode != -1) {
                outIntent.flags = launchMode
            }
            JoinActivity.tryUpdateIntentForInner(outIntent)
            // Recording happens here, before the started-state check below, so a launch is
            // recorded even when the page is then not started.
            tryRecordAppFirstLaunch(inputJson, url, outIntent)
            var enterAnim = R.anim.empty
            var exitAnim = R.anim.empty
            var ignoreEnterAnim = R.anim.empty
            var ignoreExitAnim = R.anim.empty
            // The context is cast to BaseActivity. If it is null or its lifecycle is below
            // STARTED, the page is not started and only a log line is written.
            val activity: BaseActivity? = context as BaseActivity?
            if (activity == null || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                Log.i(TAG, "loadPageInner: activity isn't onStart  -> don't startActivity: $outIntent")
                return
            }
            // With a shared element, the bitmap and image url are posted as a sticky event and the
            // transition name goes in the extras. The start then uses the element's
            // ActivityOptions, so "type" and the post_* animation extras are not used.
            if (sharedElement != null) {
                outIntent.putExtra("appIconTransitionName", sharedElement.appIconTransitionName)
                if (sharedElement.appIconBitmap != null) {
                    EventBusWrapper.getDefault().postSticky(SharedElementAppIcon(sharedElement.appIconBitmap).apply { imageUrl = sharedElement.imageUrl })
                }
                MarketUtils.startActivityWithAnim(activity, outIntent, sharedElement.activityOptions)
                return
            }
            // animation type -> enter/exit animations for opening and for the later close
            when (animType) {
                0 -> {
                    ignoreEnterAnim = R.anim.empty
                    ignoreExitAnim = R.anim.empty
                    exitAnim = R.anim.empty
                    enterAnim = R.anim.empty
                }
                3 -> {
                    enterAnim = R.anim.activity_open_enter
                    exitAnim = R.anim.activity_open_exit
                    ignoreEnterAnim = R.anim.activity_close_exit
                    ignoreExitAnim = R.anim.activity_close_enter
                }
                2 -> {
                    enterAnim = R.anim.appear
                    exitAnim = R.anim.disappear
                    ignoreEnterAnim = R.anim.disappear
                    ignoreExitAnim = R.anim.appear
                }
                4 -> {
                    enterAnim = R.anim.dialog_scale_up
                    exitAnim = R.anim.stay
                    ignoreEnterAnim = R.anim.dialog_scale_down
                    ignoreExitAnim = R.anim.stay
                }
                1 -> {
                    enterAnim = R.anim.push_up_in
                    exitAnim = R.anim.fade_out
                    ignoreEnterAnim = R.anim.push_down_out
                    ignoreExitAnim = R.anim.fade_in
                }
                else -> {
                    enterAnim = -1
                    exitAnim = -1
                    ignoreEnterAnim = -1
                    ignoreExitAnim = -1
                }
            }
            // The close pair is stored crosswise to the variable names. For type 1 the page opens
            // with push_up_in/fade_out and carries post_enter_anim = fade_in and post_exit_anim =
            // push_down_out. Any type outside 0 to 4, including the default -1, sets every value
            // to -1, so neither extra is added.
            if (ignoreExitAnim != -1) {
                outIntent.putExtra("post_enter_anim", ignoreExitAnim)
            }
            if (ignoreEnterAnim != -1) {
                outIntent.putExtra("post_exit_anim", ignoreEnterAnim)
            }
            // enterAnim and exitAnim are passed as chosen, -1 included.
            MarketUtils.startActivityWithAnim(activity, outIntent, enterAnim, exitAnim)
        }

        /**
         * Resolves the intent's target activity and records a launch for its package through
         * AppActiveStatService. Nothing is recorded when no activity matches or when the target is
         * this app itself; with several matches only the first is used, after an error log.
         */
        private fun tryRecordAppFirstLaunch(jsonObject: JSONObject, url: String?, intent: Intent) {
            val queryIntentActivities = PkgUtils.queryActivities(intent)
            if (queryIntentActivities.isEmpty()) return
            if (queryIntentActivities.size > 1) Log.e(TAG, "app launch has more than 1 target")
            val info = queryIntentActivities[0]
            val pkgName = info.activityInfo.packageName

            // 跳过自己，不统计自己
            if (AppGlobals.getPkgName() == pkgName) return

            // 从跳转链接取到的字段
            var defaultRef = "market_default"
            var defaultRefPosition = -1
            var defaultExtraParam: String? = null

            // Url query values become the defaults: "...?ref=home&refPosition=3" gives ref home
            // and position 3. If refPosition is not a number, toInt throws and the catch keeps the
            // ref already read from the url, while extra_params stays null.
            if (!TextUtils.isEmpty(url)) {
                try {
                    val fromUri = Uri.parse(url)
                    defaultRef = fromUri.getQueryParameter("ref")
                    val refPositionParam = fromUri.getQueryParameter("refPosition")
                    if (!TextUtils.isEmpty(refPositionParam)) {
                        defaultRefPosition = refPositionParam!!.toInt()
                    }
                    defaultExtraParam = fromUri.getQueryParameter("extra_params")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // 优先使用jsonObject内的配置
            val ref = jsonObject.optString("ref", defaultRef)
            val refPosition = jsonObject.optInt("refPosition", defaultRefPosition)
            val extraParams = jsonObject.optString("extra_params")
            // build info
            val refInfo = RefInfo(ref, refPosition.toLong(), defaultExtraParam)
            refInfo.addParamsFromJSON(extraParams)
            AppActiveStatService.recordAppLaunch(pkgName, refInfo)
        }
    }
}
