/*
 * A horizontal game item that adds a formatted download count to the app shown by
 * BaseHorizontalItemView. The description view is found in onFinishInflate, so that must run
 * before onBindData. The icon uses the dp_54_54 dimension with a corner radius of about 13.09dp.
 */
package com.xiaomi.appuniverse.common.component.search_app_popular_games

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.BaseHorizontalItemView
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.TextUtils

public class LittleGameAladdinItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : BaseHorizontalItemView(context, attrs) {

    private lateinit var descriptionView: TextView

    private fun initView() {
        descriptionView = findViewById(R.id.description_view)
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_54_54)
    }

    override fun getAppIconRadius(): Int {
        return 13.090909f.dp2Px()
    }

    public override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The parent binds first and fills appInfoNative. A null downloadCount leaves the
        // description text unchanged.
        super.onBindData(iNativeContext, data, position)
        val downloadCount = appInfoNative.downloadCount
        downloadCount?.let {
            // The count is widened to Long before TextUtils formats it into a display string.
            descriptionView.text = TextUtils.getDownloadNumberString(it.toLong(), 1)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }
}
