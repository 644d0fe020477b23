/*
 * Turns assemble data into a layout name and performs its jumps. getAssembleShowType prefers
 * video, else asks getMultiImageType to match the picture count against the entry's
 * comma-separated styles. The jump helpers either hand app detail to JumpUtils or open a
 * third-party app by deep link, falling back to its launch intent.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ExceptionUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.PkgUtils

import org.json.JSONObject

internal object AppAssembleUtils {

    private fun getSingleImageType(isHorizontalImage: Boolean) =
        if (isHorizontalImage) AssembleMultiImageLayoutType.ONE_IMAGE_HORIZONTAL else AssembleMultiImageLayoutType.ONE_IMAGE_VERTICAL

    /**
     * Uses the given list, not assembleInfo's own, with empty strings dropped; returns null when
     * there is no assembleInfo.
     */
    fun getAssembleShowType(appInfoNative: AppInfoNative?, multiPicList: List<String>): String? {
        val assembleInfo = appInfoNative?.assembleInfo ?: return null
        val multiPicListNotEmpty = multiPicList.filter { it.isNotEmpty() }
        val isShowVideo = assembleInfo.canShowVideo()
        val multiImageShowType = getMultiImageType(
            multiPicListNotEmpty,
            appInfoNative.assembleInfo?.isHorizontalImageType() == true,
            appInfoNative.assembleInfo?.multiPicSupportStyle
        )
        return getAssembleShowType(appInfoNative, isShowVideo, multiImageShowType)
    }

    private fun getAssembleShowType(
        appInfoNative: AppInfoNative?,
        isShowVideo: Boolean,
        multiImageShowType: AssembleMultiImageLayoutType?
    ): String? {
        val assembleInfo = appInfoNative?.assembleInfo ?: return null
        // Video wins whenever both a video URL and a cover exist, giving horizontal_video or
        // vertical_video by videoType; otherwise the image layout's typeName is returned, or none
        // when no layout was given.
        return if (isShowVideo) {
            if (assembleInfo.isHorizontalVideoType()) {
                "horizontal_video"
            } else {
                "vertical_video"
            }
        } else {
            multiImageShowType?.typeName ?: AssembleMultiImageLayoutType.NONE_IMAGE.typeName
        }
    }

    fun getMultiImageType(
        multiPicList: List<String>,
        isHorizontalImage: Boolean,
        multiStyle: String?
    ): AssembleMultiImageLayoutType {
        if (multiPicList.isEmpty()) {
            return AssembleMultiImageLayoutType.NONE_IMAGE
        }
        // Maps image count to layout from the style list; only styles naming a multi-image type
        // are kept, and a later style with the same count replaces an earlier one.
        val styleTypeMap = HashMap<Int, AssembleMultiImageLayoutType>()
        multiStyle?.split(",")?.forEach { style ->
            val type = AssembleMultiImageLayoutType.values().find { type ->
                type.typeName == style && type.validImageCount > 1
            }
            type?.let { validType ->
                styleTypeMap[validType.validImageCount] = validType
            }
        }
        val multiPicTypeLocal = when {
            multiPicList.size == 1 -> getSingleImageType(isHorizontalImage)
            styleTypeMap.isNotEmpty() && multiPicList.size >= (styleTypeMap.keys.firstOrNull() ?: 0) -> {
                // Picks the largest supported count not above the picture count. For example,
                // styles two_card,six_card with 4 pictures give keys {2,6} and choose 2, so
                // TWO_IMAGE. If no key fits, the fold stays at -1 and the lookup falls back to a
                // single image.
                val size = styleTypeMap.keys.fold(-1) { subTotal, elem ->
                    if (multiPicList.size >= elem) {
                        maxOf(subTotal, elem)
                    } else {
                        subTotal
                    }
                }
                styleTypeMap[size] ?: getSingleImageType(isHorizontalImage)
            }
            else -> getSingleImageType(isHorizontalImage)
        }
        return multiPicTypeLocal
    }

    fun jumpAppDetail(
        iNativeContext: INativeFragmentContext<BaseFragment>?,
        appInfoNative: AppInfoNative?
    ) {
        if (appInfoNative == null || iNativeContext == null) {
            return
        }
        val itermRef = appInfoNative.itemRefInfo
        // The whole AppInfoNative is serialized to JSON and passed with the item ref and its
        // download ref to JumpUtils.dealWithBannerJumps.
        val response = JSONObject(JSONParser.get().objectToJSON(appInfoNative))
        val refInfo = appInfoNative.getDownloadRefInfo(iNativeContext)
        val detailRef = refInfo.downloadRef
        JumpUtils.dealWithBannerJumps(iNativeContext!!, response, itermRef, detailRef)
    }

    /*** 跳转三方app dp，失败时拉起应用 ***/
    fun jumpThreePartyAppDp(
        context: Context?,
        packageName: String?,
        dp: String?,
        onJumpDpCallback: ((isSuccess: Boolean, isJumpDp: Boolean) -> Unit)? = null
    ) {
        // No callback is made when context or packageName is null.
        if (context == null || packageName == null) {
            return
        }

        /*** 直接用dp跳转到三方app详情 ***/
        if (!dp.isNullOrEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(dp))
            // Callback arguments are (started, viaDp): (true, true) only when the deep link
            // starts; every fallback reports the launch-intent result with false.
            if (PkgUtils.isIntentAvailable(intent)) {
                if (!context.startActivityWithDp(intent)) {
                    context.startLaunchActivity(packageName).apply {
                        onJumpDpCallback?.invoke(this, false)
                    }
                } else {
                    onJumpDpCallback?.invoke(true, true)
                }
            } else {
                context.startLaunchActivity(packageName).apply {
                    onJumpDpCallback?.invoke(this, false)
                }
            }
        } else {
            context.startLaunchActivity(packageName).apply {
                onJumpDpCallback?.invoke(this, false)
            }
        }
    }

    private fun Context.startActivityWithDp(dpIntent: Intent): Boolean = try {
        dpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // NEW_TASK lets the intent start from a non-Activity context; CLEAR_TOP closes activities
        // above the target if it already runs in the task.
        dpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this@startActivityWithDp.startActivity(dpIntent)
        true
    } catch (e: Exception) {
        // Any start failure, such as no matching activity, goes to
        // ExceptionUtils.throwExceptionIfDebug, and false is returned if that call returns.
        ExceptionUtils.throwExceptionIfDebug(e)
        false
    }

    private fun Context.startLaunchActivity(packageName: String?): Boolean = try {
        // A null launch intent yields false; exceptions are handled as in startActivityWithDp.
        val intent = LocalAppManager.getManager().getLaunchIntent(packageName)
        if ( null != intent) {
            this.startActivity(intent)
            true
        } else {
            false
        }
    } catch (e: Exception) {
        ExceptionUtils.throwExceptionIfDebug(e)
        false
    }
}
