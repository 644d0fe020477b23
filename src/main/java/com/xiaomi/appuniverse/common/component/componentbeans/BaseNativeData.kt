/*
 * Card-level data bean whose deserialized fields (rId, title, linkTitle, rec_type, adsTagId)
 * supply the OneTrack card values that BaseNativeBean reads. Its isComponentData is fixed to true.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.business_ui.search.needAdapterHtmlTitleComponent
import com.xiaomi.appuniverse.util.TextUtils

abstract class BaseNativeData(itemType: String = "banner") : BaseNativeBean(itemType), IDataInterface {

    override val cardId: Long
        get() {
            return rId ?: 0
        }

    @Transient
    private var adapterTitle: String? = null

    override val cardTitle: String
        get() {
            // The raw title is returned unless an adapter title is requested or needed for this
            // component type. Otherwise the HTML-styled text is computed and cached in
            // adapterTitle, and it is computed again while it stays empty.
            if (!needAdapterTitle && !needAdapterHtmlTitleComponent(componentType)) {
                return title ?: linkTitle ?: ""
            } else if (adapterTitle.isNullOrEmpty()) {
                adapterTitle = TextUtils.getOptHtmlStyleText(title).toString()
            }
            return adapterTitle ?: linkTitle ?: ""
        }

    override val recType: String
        get() = rec_type ?: ""
    override val tagId: String
        get() = adsTagId ?: ""

    @Transient
    private var needAdapterTitle: Boolean = false

    fun initNeedAdapterTitle(needAdapter: Boolean) {
        this.needAdapterTitle = needAdapter
    }

    var rId: Long? = null
    var title: String? = null
    var linkTitle: String? = null
    var adsTagId: String? = null
    var uiConfig: ComponentUiConfig? = null

    internal var rec_type: String? = null

    /**
     * Being final, every subclass counts as component data, which changes how pos is added to its
     * RefInfo.
     */
    final override val isComponentData: Boolean
        get() = true

}
