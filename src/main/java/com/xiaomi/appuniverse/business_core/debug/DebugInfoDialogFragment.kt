/*
 * Shows a scrollable debug dialog whose text is built as an HTML string and rendered through
 * Html.fromHtml. onCreate reads the fragment arguments. For a non-banner item hosted in a
 * BaseActivity, it also requests the app detail, and on success it replaces the dialog text with
 * content built from that detail. onCreateDialog inflates the view, fills it with placeholders
 * from a null detail, and for banners replaces that with banner content. Both content builders
 * share handleRecommendInfo for the recommendation block, and onDismiss disposes the pending
 * request held in compositeDisposable.
 */
package com.xiaomi.appuniverse.business_core.debug

import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetail
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseActivity

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy

import miuix.appcompat.app.AlertDialog

import org.json.JSONObject

class DebugInfoDialogFragment : DialogFragment() {
    private var appInfoNative: AppInfoNative? = null
    /**
     * Declared nullable, but onCreate assigns it from getBoolean, which yields false for an absent
     * key; onCreate makes the detail request only when it is false, and onCreateDialog shows
     * banner text only when it is true.
     */
    private var isBanner: Boolean? = false

    private var bannerId: String? = null
    private var bannerMainTitle: String? = null
    private var bannerSecondTitle: String? = null
    /**
     * Public, yet onCreate overwrites it from the arguments whenever arguments exist.
     */
    var bannerAdDebugInfo: String? = null

    /**
     * Assigned in onCreateDialog; the detail request's success callback in onCreate writes to it
     * as well.
     */
    private lateinit var tvMsg: TextView

    /**
     * Collects the detail request subscription so onDismiss can dispose it.
     */
    private var compositeDisposable = CompositeDisposable()
    /**
     * Placeholder for every missing value and for the statistics rows that are never filled.
     */
    private val defaultText = "敬请期待"

    /**
     * Banner layout: the identifiers and titles, then the recommendation block, then statistics
     * rows that are all filled with defaultText.
     */
    private fun getBannerContentText(
        bannerId: String?,
        bannerMainTitle: String?,
        bannerSecondTitle: String?,
        bannerAdDebugInfo: String?
    ): String {
        val sb = StringBuilder()
        sb.append("<b><tt>内容信息：</tt></b>")
            .append("<br>")
            .append("bannerId：")
            .append(getSingleContent(bannerId))
            .append("<br>")
            .append("主标题：")
            .append(getSingleContent(bannerMainTitle))
            .append("<br>")
            .append("副标题：")
            .append(getSingleContent(bannerSecondTitle))
            .append("<br>")
            .append("<br>")
        // Passes isBanner = true, so handleRecommendInfo reads the banner string instead of
        // appInfoNative.adDebugInfo.
        handleRecommendInfo(sb, bannerAdDebugInfo, true)
        sb.append("<b><tt>数据信息：</tt></b><br>")
            .append("曝光量： ")
            .append(defaultText)
            .append("<br>")
            .append("点击量： ")
            .append(defaultText)
            .append("<br>")
            .append("点击率： ")
            .append(defaultText)
            .append("<br>")
            .append("下载量： ")
            .append(defaultText)
            .append("<br>")
            .append("下载完成量： ")
            .append(defaultText)
            .append("<br>")
            .append("安装量： ")
            .append(defaultText)
            .append("<br>")
            .append("激活量： ")
            .append(defaultText)
            .append("<br>")
        return sb.toString()
    }

    /**
     * Uses the same layout as the banner text, but from an AppDetail. A null detail, as passed by
     * onCreateDialog, makes every field outside the recommendation block fall back to defaultText.
     * Download count is the only statistic taken from the detail, and category names prefer the V2
     * fields over the older ones.
     */
    private fun getContentText(appDetail: AppDetail?): String {
        val sb = StringBuilder()
        sb.append("<b><tt>内容信息：</tt></b>")
            .append("<br>")
            .append("AppID：")
            .append(getSingleContent(appDetail?.appInfo?.appId))
            .append("<br>")
            .append("一级分类： ")
            .append(
                getSingleContent(appDetail?.appInfo?.level1CategoryNameV2 ?: appDetail?.appInfo?.level1CategoryName)
            )
            .append("<br>")
            .append("二级分类： ")
            .append(
                getSingleContent(appDetail?.appInfo?.level2CategoryNameV2 ?: appDetail?.appInfo?.level2CategoryName)
            )
            .append("<br>")
            .append("标签： ")
            .append(getTagText(appDetail))
            .append("<br>")
            .append("开发者： ")
            .append(getSingleContent(appDetail?.appInfo?.publisherName))
            .append("<br>")
            .append("<br>")
        // Called with its defaults, so the recommendation block comes from appInfoNative.
        handleRecommendInfo(sb)
        sb.append("<b><tt>数据信息：</tt></b><br>")
            .append("曝光量： ")
            .append(defaultText)
            .append("<br>")
            .append("点击量： ")
            .append(defaultText)
            .append("<br>")
            .append("点击率： ")
            .append(defaultText)
            .append("<br>")
            .append("下载量： ")
            .append(getSingleContent(appDetail?.appInfo?.downloadCount))
            .append("<br>")
            .append("下载完成量： ")
            .append(defaultText)
            .append("<br>")
            .append("安装量： ")
            .append(defaultText)
            .append("<br>")
            .append("激活量： ")
            .append(defaultText)
            .append("<br>")
        return sb.toString()
    }

    @Suppress("DEPRECATION")
    private fun getHtml(html: String): Spanned {
        // API 24 and later use the overload with legacy mode; older releases only have the
        // single-argument form, which is why the deprecation warning is suppressed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(html)
        }
    }

    private fun getRecommendType(): String {
        // A null appInfoNative also gives a null ext, so it gets the first label.
        return if (appInfoNative?.ext == null) "人工" else "广告"
    }

    /**
     * Returns Any so numbers and strings alike go through StringBuilder.append(Any), which uses
     * toString; null becomes defaultText.
     */
    private fun getSingleContent(data: Any?): Any {
        return data ?: defaultText
    }

    /**
     * A null tag list returns defaultText, but an empty list returns an empty string.
     */
    private fun getTagText(appDetail: AppDetail?): String {
        val appTags = appDetail?.appInfo?.appTags
            ?: return defaultText

        val sb = StringBuilder()
        for (bean in appTags) {
            // The separator goes before every name except the first, so tags a, b, c give a、b、c.
            if (sb.isNotEmpty()) {
                sb.append("、")
            }
            sb.append(bean.tagName)
        }

        return sb.toString()
    }

    private fun handleRecommendInfo(
        sb: StringBuilder,
        bannerAdDebugInfo: String? = null,
        isBanner: Boolean? = false
    ) {
        // The banner string is used only when isBanner is true; otherwise the JSON comes from
        // appInfoNative.
        val adDebugInfo = if (isBanner == true) bannerAdDebugInfo else appInfoNative?.adDebugInfo
        // With no debug JSON, it appends fixed rows. recQueue is appended as is, so a null value
        // shows as the text null, while retrieveSource falls back to defaultText.
        if (adDebugInfo == null) {
            sb.append("<b><tt>推荐信息：</tt></b>")
                .append("<br>")
                .append("实验ID： ")
                .append(defaultText)
                .append("<br>")
                .append("推荐方式： ")
                .append(getRecommendType())
                .append("<br>")
                .append("推荐队列： ")
                .append(appInfoNative?.videoInfo?.recQueue)
                .append("<br>")
                .append("召回方式： ")
                .append(getSingleContent(appInfoNative?.retrieveSource))
                .append("<br>")
                .append("<br>")
            return
        }
        // Each top-level key becomes one line of key：value, in the order keys() yields them; for
        // example {"a":1} gives a：1. If parsing throws, the header has already been appended and
        // the exception is only printed.
        try {
            sb.append("<b><tt>推荐信息：</tt></b>").append("<br>")
            val adDebugJson = JSONObject(adDebugInfo)
            val keys = adDebugJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                sb.append(key).append("：").append(adDebugJson.optString(key)).append("<br>")
            }
            sb.append("<br>")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Absent string keys give null, and an absent isBanner gives false.
        arguments?.run {
            appInfoNative = getParcelable("appInfoNative")
            isBanner = getBoolean("isBanner")

            bannerId = getString("bannerId")
            bannerMainTitle = getString("bannerMainTitle")
            bannerSecondTitle = getString("bannerSecondTitle")
            bannerAdDebugInfo = getString("bannerAdDebugInfo")
        }

        val appId: Long? = appInfoNative?.appId

        val mActivity = activity
        // The request needs the host's defaultRepository, so nothing is fetched outside a
        // BaseActivity.
        if (mActivity !is BaseActivity) return
        // Banners skip the detail request; their text is set in onCreateDialog.
        if (isBanner != false) return

        // The request extras are the empty ref's extra params, plus the package name, the local
        // version code when it is zero or more, and a non-empty local version name.
        val map = HashMap<String, String>()
        val refInfo = RefInfo.EMPTY_REF
        map.putAll(refInfo.extraParams)
        appInfoNative?.packageName?.run {
            map["packageName"] = this
            val versionCode = LocalAppManager.getManager().getLocalAppVersionCode(this)
            val versionName = LocalAppManager.getManager().getLocalAppVersionName(this)
            if (versionCode >= 0) {
                map["oldVersionCode"] = versionCode.toString()
            }
            if (versionName?.isNotEmpty() == true) {
                map["oldVersionName"] = versionName
            }
        }

        // Only onSuccess is handled; its result replaces the placeholder text that onCreateDialog
        // put in tvMsg.
        mActivity.defaultRepository.getAppDetail(
            appId.toString(),
            "2",
            null,
            "debug",
            "",
            map,
            ""
        ).subscribeBy(
            onSuccess = {
                tvMsg.text = getHtml(getContentText(it))
            }
        ).let {
            compositeDisposable.add(it)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with a null parent because the AlertDialog takes the view through setView.
        val view = LayoutInflater.from(activity).inflate(R.layout.debug_dialog_message_view, null)
        tvMsg = view.findViewById(R.id.tv_msg)
        tvMsg.movementMethod = ScrollingMovementMethod.getInstance()
        // Placeholders go in first; for non-banners the detail request replaces them later, and
        // for banners the block below does.
        tvMsg.text = getHtml(getContentText(null))

        val builder = AlertDialog.Builder(activity)
            .setView(view)
            .setPositiveButton("关闭") { _, _ -> dismiss() }

        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(true)

        if (isBanner == true) {
            tvMsg.text = getHtml(
                getBannerContentText(
                    bannerId,
                    bannerMainTitle,
                    bannerSecondTitle,
                    bannerAdDebugInfo
                )
            )
        }
        return alertDialog
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // Disposing cancels the pending detail request, so its callback no longer updates tvMsg;
        // anything added to an already disposed CompositeDisposable is disposed at once.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
    }
}
