/*
 * Shows a recommended app as a full-width banner image with an action container. onFinishInflate
 * must run before onBindData, because it fills the lateinit views that binding uses. onBindData
 * then stores the context and data, completes the item's reference info from a JSON round trip,
 * and rebinds the action container and banner. getItemRefInfoInterface returns the bound data, so
 * it throws if called before any bind.
 */
package com.xiaomi.appuniverse.common.component.item_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface
import com.xiaomi.appuniverse.common.component.componentbeans.RecAppData
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.BouncyCastleReflectUtils
import com.xiaomi.appuniverse.util.GlideUtil
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.ResourceUtils
import com.xiaomi.appuniverse.util.ThreadUtils
import com.xiaomi.appuniverse.util.Trace
import com.xiaomi.appuniverse.util.UIUtils
import com.xiaomi.appuniverse.util.UriUtils
import miuix.animation.Folme
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class RecAppView(
    context: Context,
    attrs: AttributeSet? = null) : FrameLayout(context, attrs),
    IBindable, ISimpleAnalyticInterface {
    private lateinit var recAppData: RecAppData
    private lateinit var actionContainer: ActionContainer
    private lateinit var bannerIv: ImageView
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    override fun getItemRefInfoInterface(): ItemRefInfoInterface {
        return recAppData
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        Trace.beginSection("RecAppView.onBindData")
        this.iNativeContext = iNativeContext
        // The cast throws ClassCastException for any data that is not RecAppData.
        recAppData = data as RecAppData
        initRefInfo()
        initView()
        Trace.endSection()
    }

    /**
     * 根据组件数据补全条目的引用信息
     */
    private fun initRefInfo() {
        recAppData.apply {
            // The bean is serialized to JSON and passed to JumpUtils.createReqQuery with an empty
            // second argument, and the result supplies extra params, ref and refPosition for the
            // existing refInfo. If serialization yields null, refInfo is left unchanged.
            val refInfo = getItemRefInfo()
            JSONParser.get().objectToJSON(recAppData)?.let { json ->
                val reqQueryObject = JumpUtils.createReqQuery(JSONObject(json), "", refInfo)
                refInfo.addParamsFromJSON(reqQueryObject.optJSONObject("extra_query_params"))
                // A missing refPosition becomes -1.
                val newPos = reqQueryObject.optInt("refPosition", -1)
                refInfo.ref = reqQueryObject.optString("ref")
                refInfo.refPosition = newPos.toLong()
                // senderPackageName is added only when this lookup returns a non-null value.
                BouncyCastleReflectUtils.getRfc4519StyleOwner()?.let {
                    refInfo.addExtraParam("senderPackageName", it)
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {
        recAppData.apply {
            actionContainer.rebindForNative(this, getDownloadRefInfo(iNativeContext))
            // The banner width is the screen width less 20.33dp on each side, and the height keeps
            // a 319.67 to 119.33 ratio. For example, 1000 px wide gives 1000 * 119.33 / 319.67,
            // which truncates to 373 px.
            val bannerWidth = UIUtils.getScreenWidth(context) - ResourceUtils.dp2px(20.33f) * 2
            val bannerHeight = (bannerWidth * 119.33 / 319.67).toInt()
            // layoutParams must already be assigned by the parent, or this line throws a
            // NullPointerException.
            layoutParams.height = bannerHeight + ResourceUtils.dp2px(20f)
            // The requested image URL uses the computed banner width and height, and the same
            // placeholder drawable is passed in both drawable slots.
            GlideUtil.load(
                    context,
                    bannerIv,
                    UriUtils.getImageUrl(iNativeContext.getThumbnail(), bannerUrl, bannerWidth, bannerHeight, 80),
                    R.drawable.native_banner_placeholder,
                    R.drawable.native_banner_placeholder,
                    16)
            // The app name serves as the banner's accessibility text.
            bannerIv.contentDescription = displayName
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        bannerIv = findViewById(R.id.component_recapp_banner)
        actionContainer = findViewById(R.id.component_recapp_download_progress_btn)
        // Set once at inflate time, before any rebindForNative call.
        actionContainer.baseViewConfig.dontCareLocalDataLoaded = true
        // Touch feedback scales the banner to 0.98 with a transparent tint and is set up on the
        // main thread.
        ThreadUtils.runOnMainThread {
            val style = Folme.useAt().touch()
            style.setScale(0.98f)
            style.setTint(Color.TRANSPARENT)
            style.handleTouchOf(bannerIv)
        }
    }
}
