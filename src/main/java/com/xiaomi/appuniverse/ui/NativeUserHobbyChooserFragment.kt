/*
 * Hosts a VideoHobbyChooseView in the MINE_FIXED scene inside a native fragment. onCreateView
 * inflates the layout after initParamsByNewIntent, and onViewCreated then configures the chooser
 * and exposes its items. The remaining overrides adjust the analytics hooks: no page-view event is
 * sent, from-data is recorded when the page hides, the ref is mine_interest and the reported
 * screen size is the view's visible area in dp.
 */
package com.xiaomi.appuniverse.ui

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment
import com.xiaomi.appuniverse.common.analytics.onetrack.FromDataManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.guide.ShowScene
import com.xiaomi.appuniverse.ui.guide.VideoHobbyChooseView
import com.xiaomi.appuniverse.util.ResourceUtils

import org.json.JSONException
import org.json.JSONObject

class NativeUserHobbyChooserFragment : NativeBaseFragment() {

    private var rootView: View? = null
    private var videoHobbyChooseView: VideoHobbyChooseView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        initParamsByNewIntent(savedInstanceState)
        rootView = inflater.inflate(R.layout.user_hobby_chooser_fragment, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Reads from the root inflated in onCreateView, and every call is null-safe if the view is
     * missing.
     */
    private fun initView() {
        videoHobbyChooseView =
            rootView?.findViewById(R.id.user_hobby_chooser)
        videoHobbyChooseView?.setShowScene(ShowScene.MINE_FIXED)
        videoHobbyChooseView?.setNativeContext(this)
        videoHobbyChooseView?.exposeItems()
    }

    override fun tryRecodeFromRef(isHide: Boolean, isHidden: Boolean) {
        // From-data is recorded when either flag is true, using this page's ref and the OneTrack
        // sub-ref.
        if (isHide || isHidden) {
            FromDataManager.recordFromData(pageRefInfo.ref, getOneTrackSubRef())
        }
    }

    override fun tryTrackPvEvent() {
        // Fragment 不采集 PV 事件
    }

    override fun createRefInfoOfPage(): RefInfo {
        // page_title is the activity title, or null once the fragment is detached.
        val refInfo = RefInfo("mine_interest", 0L)
        refInfo.addLocalOneTrackParams("page_title", activity?.title)
        return refInfo
    }

    override fun initRefsForPage(savedInstanceState: Bundle?): String {
        // 直接返回页面的 refs
        return pageRefInfo.refs
    }

    override fun getScreenSize(): JSONObject {
        val jsonObject = JSONObject()
        val rect = Rect()
        val view = view
        try {
            // Reports the visible rect converted by px2dp and truncated to Int. When the view is
            // missing or not visible at all, both sides are reported as 0.
            if (view != null && view.getGlobalVisibleRect(rect)) {
                jsonObject.put("width", ResourceUtils.px2dp(rect.right - rect.left).toInt())
                jsonObject.put("height", ResourceUtils.px2dp(rect.bottom - rect.top).toInt())
            } else {
                jsonObject.put("width", 0)
                jsonObject.put("height", 0)
            }
        } catch (e: JSONException) {
            // A JSON failure is only printed, and whatever keys were already put are still
            // returned.
            e.printStackTrace()
        }
        return jsonObject
    }

    override fun getFragmentLayoutId(): Int {
        // Returns 0 because the layout is inflated directly in onCreateView.
        return 0
    }

    override fun notifyExposeEvent() {
    }

}
