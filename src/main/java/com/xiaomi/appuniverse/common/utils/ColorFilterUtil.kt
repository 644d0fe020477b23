/*
 * Renders activity windows in grayscale when the client config's colorFilterType is
 * COLOR_FILTER_ALL_PAGE. It puts the decor view on a hardware layer whose paint has saturation 0.
 * skinFilterForCurActivity applies this to the current activity and forces a relayout.
 */
package com.xiaomi.appuniverse.common.utils

import android.app.Activity
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.view.View
import com.xiaomi.appuniverse.model.ClientConfig
import com.xiaomi.appuniverse.util.ActivityMonitor
import com.xiaomi.appuniverse.util.ThreadUtils

fun skinFilterForActivity(activity: Activity?) {
    skinFilterForActivity(activity, false)
}

fun skinFilterForCurActivity() {
    if (ClientConfig.get().colorFilterType == COLOR_FILTER_ALL_PAGE)
        skinFilterForActivity(ActivityMonitor.getCurrentActivity(), true)
}

//应用皮肤灰色模式
fun skinFilterForActivity(activity: Activity?, isForceRender: Boolean) {
    //在皮肤灰色滤镜时全部生效
    if (ClientConfig.get().colorFilterType != COLOR_FILTER_ALL_PAGE || activity == null
        || !ActivityMonitor.isActive(activity)
    ) return

    val decorView = activity.window.decorView
    //避免重复设置ColorFilter，降低渲染次数
    if (decorView.layerType != View.LAYER_TYPE_NONE) return

    // Saturation 0 maps every color to its gray level.
    val filter: ColorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    val paint = Paint().apply {
        colorFilter = filter
    }

    // View changes must happen on the UI thread, so calls from other threads are posted there.
    if (ThreadUtils.isMainThread()) setViewLayerType(decorView, paint, isForceRender)
    else activity.runOnUiThread { setViewLayerType(decorView, paint, isForceRender) }
}

/*
 * ColorFilter颜色滤镜类型，COLOR_FILTER_ALL_PAGE表示全部页面置灰
 */
const val COLOR_FILTER_DEFAULT = 0
const val COLOR_FILTER_FIRST_PAGE = 1
const val COLOR_FILTER_ALL_PAGE = 2

private fun setViewLayerType(decorView: View, paint: Paint, isForceRender: Boolean) {
    decorView.setLayerType(View.LAYER_TYPE_HARDWARE, paint) //页面置灰
    if (isForceRender) decorView.requestLayout()//非首帧刷新时强制刷新页面可见范围
}
