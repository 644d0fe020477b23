/*
 * Shows a review's like count as text in a small row inflated from view_review_like. onBindData
 * casts the data to ReviewContent, keeps it and the context in lateinit fields, and writes
 * likeCount as a string. The inflate in init must come first, so that tvLikeCount exists both for
 * bind and for the parent's onFinishInflate.
 */
package com.xiaomi.appuniverse.business_ui.subpage.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.detail.ReviewContent
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.ui.BaseFragment

class LikeCountView(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs),
    IBindable {
    lateinit var reviewContent: ReviewContent
    lateinit var iNativeContext: INativeFragmentContext<BaseFragment>

    init {
        LayoutInflater.from(context).inflate(R.layout.view_review_like, this)
        // Centres the inflated children vertically within the row.
        gravity = Gravity.CENTER_VERTICAL
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // The cast is unchecked: any other bean type throws ClassCastException.
        reviewContent = data as ReviewContent
        this.iNativeContext = iNativeContext
        findViewById<TextView>(R.id.tvLikeCount).text =
            reviewContent.likeCount.toString()
    }

    companion object {
        const val TAG = "LikeCountView"
    }
}
