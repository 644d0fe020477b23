/*
 * Holds the data for one native app item: display text and images, transient view state such as
 * suggestion LiveData and list position, and optional assemble info. It reports itself as an app
 * set when its component type is the featured horizontal media list and appType is false. It
 * copies shared fields down into its banner pictures, adds assemble tracking parameters to
 * referral info, and reads boolean flags from extraData. Parcel support writes only a presence
 * marker.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import androidx.lifecycle.MutableLiveData

import com.xiaomi.appuniverse.business_ui.main.app_assemble.AppAssembleInfo
import com.xiaomi.appuniverse.business_ui.main.app_assemble.AppAssembleUtils
import com.xiaomi.appuniverse.common.utils.NativeControlUtil
import com.xiaomi.appuniverse.common.utils.toBooleanWithSafe
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.util.TextUtils

class AppInfoNative : BaseAppDataBean(), Parcelable, IDataInterface {
    @Transient
    var imgUrl: String? = null
    var title: String? = null
    var subTitle: String? = null
    @Transient
    var host: String? = null
    @Transient
    var iconContentDescription: String? = null

    @Transient
    var exposeIcon: Boolean? = null
    var recommendText: String? = null
    @Transient
    var adaptDisplayName: CharSequence? = null
    @Transient
    var adaptBriefShow: CharSequence? = null
    @Transient
    var appVideoInfo: AppVideoInfo? = null
    @Transient
    var appVideoInfoWithCover: AppVideoInfoWithCover? = null
    var secondTitle: String? = null

    /**
     * haveSuggestApp and needShowIndicator read only the current value, so they stay false until a
     * non-empty app list is posted.
     */
    @Transient
    val suggestData = MutableLiveData<AppSuggestComponent>()
    @Transient
    var suggestShowComplete = true

    var recommendComment: String? = null
    /**
     * Both stay at -1 until a caller sets the item's position and the list length.
     */
    @Transient
    var indexInList: Int = -1
    @Transient
    var listSize: Int = -1

    var appType: Boolean? = null

    /**
     * Requires appType to be exactly false; null counts as not an app set, which keeps itemName
     * and realItemType on their base values.
     */
    private fun isAppSet(): Boolean {
        return this.componentType == "nativeFeaturedHorizontalMediaList" && appType == false
    }

    var mainTitle: String? = null
    @Transient
    var labelData: CommonLabelData? = null
        get() {
            field?.apply { uiConfig = nativeItemUiConfig }
            return field
        }

    @Transient
    var appTagColor: Int = Color.parseColor("#C2B7FC")
    @Transient
    var isHideUnActiveView: Boolean? = null
    @Transient
    var dataJson: String? = null
    var assetTitle: String? = null
    var recommendUserAvatar: String? = null
    var recommendReason: String? = null

    var bannerPicList: List<BannerPicBean>? = null
    override val itemName: String?
        get() = if (isAppSet()) "recommendCollection" else super.itemName

    override val realItemType: String
        /**判断是否像应用组件
         * card type = nativeFeaturedHorizontalMediaList and appType = false
         */
        get() = if (isAppSet()) "appsetList" else super.realItemType
    var supportSimilarApp: Boolean = false
    @Transient
    var needDegeneration: Boolean? = null
    var assembleInfo: AppAssembleInfo? = null
    /**
     * Fills each banner picture's missing thumbnail and host (null or empty) and appId (null only)
     * from this item, then gives the picture its list index. Values already present are kept, and
     * a null list does nothing.
     */
    override fun initChildDataBean(shouldSetCallback: Boolean) {
        bannerPicList?.forEachIndexed { index, it ->
            if (shouldSetCallback) {
                it.setNativeDataCallback(this)
            }
            if (it.thumbnail.isNullOrEmpty()) {
                it.thumbnail = thumbnail
            }
            if (it.host.isNullOrEmpty()) {
                it.host = host
            }
            if (it.appId == null) {
                it.appId = appId
            }
            it.initItemPosition(index)
        }
    }

    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        val refInfo = super.initRefInfo(ref, refPosition)
        // The three extra tracking params are added only when assembleInfo is present; for
        // example, four assemble pictures give assemble_image_count 4.
        assembleInfo?.let { assemble ->
            refInfo.addLocalOneTrackParams("content_id", assemble.contentId)
            refInfo.addLocalOneTrackParams(
                "assemble_show_type",
                AppAssembleUtils.getAssembleShowType(
                    this,
                    assemble.assembleMultiPicList
                )
            )
            refInfo.addLocalOneTrackParams(
                "assemble_image_count",
                assemble.assembleMultiPicList.size
            )
        }
        return refInfo
    }

    /**
     * 当前应用是未安装且不适配的系统应用
     */
    fun isAppInCompatiable(): Boolean {
        // Elvis binds tighter than &&, so a null isSystemApp counts as false. All four checks must
        // hold, and an installed package returns false before the rest are read.
        return !LocalAppManager.getManager().isInstalled(this.packageName) &&
                isSystemApp ?: false &&
                fitness == 1 &&
                unfitnessType == 1
    }

    /**
     * 当前应用是可隐藏的应用
     */
    fun isRemovableApp(): Boolean {
        // A null extraData, a missing key or a null value all give false.
        return this.extraData?.get("ext_apm_miui_app_support_restore_hidden")?.toString()?.toBooleanWithSafe() ?: false
    }

    /**
     * 是否展示标签文本
     */
    fun isShowTag(): Boolean {
        return this.extraData?.get("ext_apm_miui_app_show_search_tag")?.toString()?.toBooleanWithSafe() ?: false
    }

    /**
     * 是否有伴生应用
     */
    fun haveMinaApp(): Boolean =
        extraData?.get("haveMinaApp")?.toString()?.toBooleanWithSafe() ?: false

    /**
     * A null value, null data or null list counts as size 0, so the result is false.
     */
    fun haveSuggestApp(): Boolean = (suggestData.value?.data?.listApp?.size ?: 0) > 0

    /**
     * The infix or/and evaluate both sides; for example, no suggestions plus haveMinaApp true plus
     * H5 storage supported gives true.
     */
    fun needShowIndicator(): Boolean =
        haveSuggestApp() or (haveMinaApp() and NativeControlUtil.isH5SupportStorage())

    /**
     * 应用是否展示标题了
     */
    fun shownTitle(): Boolean = TextUtils.isEmpty(cardTitle).not() && nativeItemUiConfig?.showTitle == true

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes only the marker 1 and no field values, so the Creator rebuilds a default
        // instance.
        parcel.writeInt(1)
    }

    class Creator : Parcelable.Creator<AppInfoNative?> {
        override fun createFromParcel(`in`: Parcel): AppInfoNative? {
            // A 0 marker yields null; any other value yields a new AppInfoNative with default
            // fields.
            return if (`in`.readInt() == 0) null else AppInfoNative()
        }

        override fun newArray(size: Int): Array<AppInfoNative?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
         @JvmField
         val CREATOR: Parcelable.Creator<AppInfoNative?> = Creator()
    }
}
