/*
 * A feed-video bottom card that, after the base class binds an app, adds an optional node tag, a
 * one-line brief and a download button. onFinishInflate must run first: it looks up the child
 * views and makes a card click call jumpToDetail. Every binder writes through those references and
 * skips any that are null. The download button is bound last and asynchronously, so it can appear
 * a moment after the text.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ResourceUtils

import java.util.HashMap

import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BottomAppContentView(context: Context, attrs: AttributeSet) : BaseContentView(context, attrs) {
    private var briefShowTv: TextView? = null
    internal var actionContainer: ActionContainer? = null
    private var nodeTagTv: TextView? = null

    /**
     * Nothing is bound when no native context is attached. Otherwise the ref info is built on the
     * IO dispatcher and the button is rebound back in the context's UI scope.
     */
    private fun bindDownloadBtn() {
        val context = iNativeContext
        if (context != null) {
            context.uiContext.launch {
                // the download ref info is built off the UI thread, then bound on it
                val refInfo = withContext(Dispatchers.IO) {
                    appInfoNative?.getDownloadRefInfo(context)
                }
                actionContainer?.rebindForNative(appInfoNative, refInfo, 0)
            }
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: AppInfoNative,
    ) {
        // The helpers below read appInfoNative rather than data, so they rely on this base call
        // having run first.
        super.onBindData(iNativeContext, data)
        bindNodeTag()
        setBriefShowText()
        bindDownloadBtn()
    }

    private fun bindNodeTag() {
        // Hidden first so a reused view never keeps the previous item's tag. It is shown only when
        // gameNodeTag is non-null, even if that tag is empty.
        nodeTagTv?.setVisibility(View.GONE)
        appInfoNative?.videoInfo?.gameNodeTag?.apply {
            nodeTagTv?.text = this
            nodeTagTv?.setVisibility(View.VISIBLE)
        }
    }

    override fun trackContentClick() {
        // Nothing is tracked when itemRefInfo is null. Otherwise the item type is added to that
        // ref info, which is sent with the click event marked as outside any button.
        appInfoNative?.itemRefInfo?.run {
            addLocalOneTrackParams("item_type", appInfoNative?.realItemType)
            OneTrackAnalyticUtils.trackEvent("click",
                HashMap<String, Any?>().apply {
                    put("click_area", "none_button")
                },
                this
            )
        }
    }

    override fun getAppIconSize(): Int = resources.getDimensionPixelSize(R.dimen.px_120)

    override fun getAppIconRadius(): Int = ResourceUtils.dp2px(9.82f)

    private fun initView() {
        briefShowTv = findViewById(R.id.brief_show)
        actionContainer = findViewById(R.id.action_container)
        nodeTagTv = findViewById(R.id.node_tag_text)
    }

    private fun initEvent() {
        setOnClickListener { jumpToDetail() }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
        initEvent()
    }

    private fun setBriefShowText() {
        // Only an explicit false shows the brief; a subscribe app or a null appInfo falls through
        // to the tag text.
        if (appInfoNative?.appInfo?.isSubscribeApp() == false) {
            briefShowTv?.setText(appInfoNative?.briefShow)
            return
        }
        // 拼接前3个标签，中间用两个空格间隔，第三个标签后面没有间隔
        val showTextBuilder = StringBuilder()
        // Tags A, B, C, D give "A  B  C". Only A and B give "A  B  ", because the gap is skipped
        // only after index 2. Null tags leave the text empty.
        appInfoNative?.appTags?.forEachIndexed { index, it ->
            if (index >= 3) return@forEachIndexed
            showTextBuilder.append(it.tagName)
            if (index != 2) showTextBuilder.append("  ")
        }
        briefShowTv?.setText(showTextBuilder)
    }
}
