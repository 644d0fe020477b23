/*
 * Abstract cell in a collection of videos, with a selected and an unselected background. Cover,
 * description and content views are found on inflation, and subclasses supply loadCover and the
 * tracking parameters. Each bind stores the bean and position, loads the cover and shows the
 * title. The selected drawable is used when the bean's videoInfo.position equals the bound
 * position, and setSelectedBackgroundColor records that position.
 */
package com.xiaomi.appuniverse.common.component.feedvideo

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.ShapeAppearanceModel
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment

/**
 * 直播组件集合中视频的封装
 */
abstract class BaseSingleCollectionView constructor(
    context: Context,
    attrs: AttributeSet?
) : RelativeLayout(context, attrs), IBindable, IAnalyticInterface {

    /**
     * Built at construction with the same 12-pixel size on all four corners.
     */
    protected val coverShapeAppearanceModel = ShapeAppearanceModel.Builder().setAllCornerSizes(coverCorner).build()
    protected var videoInfoTv: TextView? = null
    protected var videoCover: ShapeableImageView? = null
    protected var contentView: RelativeLayout? = null

    protected var appInfoNative: AppInfoNative? = null
    /**
     * Last adapter position passed to onBindData.
     */
    protected var mPosition: Int? = null

    private var needSetSelectedBg = false

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        appInfoNative = data as AppInfoNative
        mPosition = position

        needSetSelectedBg = false
        loadCover()
        appInfoNative?.videoInfo?.let {
            videoInfoTv?.text = it.title
        }

        // Example: if videoInfo.position is 2, binding at position 2 shows the selected drawable
        // and position 3 shows the plain one. A missing videoInfo yields null, which never equals
        // the position.
        if (appInfoNative?.videoInfo?.position == position) {
            setBackground(AppGlobals.getContext().getDrawable(R.drawable.single_video_view_selected_bg))
        } else {
            setBackground(AppGlobals.getContext().getDrawable(R.drawable.single_video_view_bg))
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        this.videoCover = findViewById(R.id.video_cover)
        this.videoInfoTv = findViewById(R.id.video_description)
        this.contentView = findViewById(R.id.single_content_layout)
    }

    abstract fun loadCover()

    abstract fun getOneTrackParams(): HashMap<String, Any?>

    fun setSelectedBackgroundColor(itemPosition: Int) {
        // Storing the position in the bean means the next bind at that position keeps the selected
        // look. If videoInfo is null, nothing is recorded, but the background still changes.
        appInfoNative?.videoInfo?.position = itemPosition
        setBackground(AppGlobals.getContext().getDrawable(R.drawable.single_video_view_selected_bg))
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val eventItems = ArrayList<AnalyticParams>()
        // Both the caller's flag and this view's own full visibility are required before anything
        // is reported.
        if (!isCompleteVisible || !UIUtils.isViewCompleteVisible(this)) {
            return eventItems
        }
        // Nothing is reported when no bean is bound or it has no ref info.
        appInfoNative?.itemRefInfo?.run {
            // The subclass's parameters are merged into the bean's ref info on every exposure.
            addLocalOneTrackParams(getOneTrackParams())
            NativeAnalyticUtils.createItemParams(this, isFromStatisticsToParent = true)?.let {
                eventItems.add(it)
            }
        }
        return eventItems
    }

    companion object {
        const val coverCorner = 12F
    }
}
