/*
 * Renders a group of up to three featured app sets, each shown as a stacked icon view with a
 * slogan line and a tag line. onBindData walks the list in slot order and binds each present set
 * through onBindView. onBindView passes the set to AppSetIconView and, when the fragment context
 * has a theme, rebuilds the tag text in adaptTheme before copying it to the view. For each slot,
 * onBindData then shows the views, wires clicks to the app-set jump and records the set's
 * position. Binding a slot hides every later slot, so a list shorter than three leaves the
 * trailing slots gone. The child views are looked up in onFinishInflate, which has to run before
 * any binding.
 */
package com.xiaomi.appuniverse.common.component.featured_app_set

import android.content.Context
import android.text.SpannableStringBuilder
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.ListAppSet
import com.xiaomi.appuniverse.common.component.componentbeans.getAppSetTag
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.ThemeConfig
import com.xiaomi.appuniverse.common.utils.JumpUtils
import com.xiaomi.appuniverse.common.utils.appendColorText
import com.xiaomi.appuniverse.common.utils.appendImageSpan
import com.xiaomi.appuniverse.common.utils.dp2Px
import com.xiaomi.appuniverse.common.utils.setOnClickListeners
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.ColorUtils
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.JSONParser
import com.xiaomi.appuniverse.util.Trace
import org.json.JSONObject

open class AppSetGroupView(context: Context, attr: AttributeSet?): ConstraintLayout(context, attr) {

    /**
     * Fragment context from the last onBindData call. onBindView reads its themeConfig, so
     * onBindData stores it before binding any slot.
     */
    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    private lateinit var tvFirstDes: TextView
    private lateinit var tvFirstTag: TextView
    private lateinit var tvSecondDes: TextView
    private lateinit var tvSecondTag: TextView
    private lateinit var tvThirdDes: TextView
    private lateinit var tvThirdTag: TextView
    private lateinit var firstAppSetIconView: AppSetIconView
    private lateinit var secondAppSetIconView: AppSetIconView
    private lateinit var thirdAppSetIconView: AppSetIconView


    /**
     * Applies theme colors to one slot. When the theme has a background color, it also replaces
     * listAppSet.appSetTagDesc with a new spannable: the tag text from getAppSetTag, then a count
     * icon span sized in dp, then the collect count in a translucent white. The result is written
     * onto the bean, and onBindView picks it up when it sets the tag text afterwards.
     */
    private fun adaptTheme(
        themeConfig: ThemeConfig,
        listAppSet: ListAppSet,
        tvDes: TextView,
        tvTag: TextView
    ) {
        themeConfig?.let {
            if (!it.textColor.isBlank()) {
                // The description and the tag use the same theme color string and differ only in
                // the second argument passed to stringToColorInt.
                tvDes.setTextColor(ColorUtils.stringToColorInt(it.textColor, "FF"))
                tvTag.setTextColor(ColorUtils.stringToColorInt(it.textColor, "80"))
            }


            if (!it.backgroundColor.isBlank()) {
                val tagDesc = SpannableStringBuilder()
                tagDesc.append(listAppSet.getAppSetTag(it))
                tagDesc.appendImageSpan(
                    R.drawable.app_set_collect_count_icon_dark,
                    R.drawable.app_set_collect_count_icon_dark,
                    10.91f.dp2Px(), 9.45f.dp2Px(), 2.18f.dp2Px()
                )
                // Shows "0" when isCollectCountValid() is false. Otherwise collectCount is
                // asserted non-null with !!, which throws if it is null.
                tagDesc.appendColorText(
                    if (!listAppSet.isCollectCountValid()) {
                        "0"
                    } else {
                        listAppSet.collectCount!!
                    }, DarkUtils.adaptDarkRes(
                        AppGlobals.getResources().getColor(R.color.white_40_transparent),
                        AppGlobals.getResources().getColor(R.color.white_40_transparent)
                    )
                )
                listAppSet.appSetTagDesc = tagDesc
            }
        }
    }

    /**
     * Binds one slot: icons first, then the optional theme pass, then the texts. The theme pass
     * has to come before the tag text is assigned, because it may rewrite appSetTagDesc. Without a
     * theme, the bean's existing appSetTagDesc is shown as it is.
     */
    private fun onBindView(
        listAppSet: ListAppSet,
        tvDes: TextView,
        tvTag: TextView,
        appSetIconView: AppSetIconView
    ) {
        appSetIconView.onBindData(listAppSet)

        iNativeContext?.let {
            val themeConfig = it.themeConfig
            themeConfig?.let {
                adaptTheme(it, listAppSet, tvDes, tvTag)
            }
        }
        tvDes.text = listAppSet.slogan
        tvTag.text = listAppSet.appSetTagDesc
    }

    /**
     * Keeps a slot's three views in the same visibility state, switching all of them between GONE
     * and VISIBLE together.
     */
    private fun setViewGone(
        isGone: Boolean,
        tvDes: TextView,
        tvTag: TextView,
        appSetIconView: AppSetIconView
    ) {
        if (isGone) {
            tvDes.visibility = View.GONE
            tvTag.visibility = View.GONE
            appSetIconView.visibility = View.GONE
        } else {
            tvDes.visibility = View.VISIBLE
            tvTag.visibility = View.VISIBLE
            appSetIconView.visibility = View.VISIBLE
        }
    }

    /**
     * Binds up to three sets into the fixed slots and ignores entries past index 2. A slot's
     * absolute position is groupIndex * 3 + slot. For example, groupIndex 2 and the second slot
     * give 7, which goes to initPos and, as a Long, to initRefInfo.
     */
    fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        listAppSet: List<ListAppSet>,
        groupIndex: Int
    ) {
        // The section opened here is closed at the end of the method. No return comes in between,
        // so begin and end stay paired.
        Trace.beginSection("AppSetGroupView.onBindData")
        this.iNativeContext = iNativeContext
        val size = listAppSet.size

        if (size > 0) {
            val set = listAppSet[0]
            onBindView(set, tvFirstDes, tvFirstTag, firstAppSetIconView)
            setViewGone(false, tvFirstDes, tvFirstTag, firstAppSetIconView)
            // The click lambda captures this slot's set, so each rebind replaces the listener with
            // one for the new data. The set is serialized to JSON only when the click happens.
            setOnClickListeners(
                {
                    JumpUtils.dealWithAppSetJump(
                        iNativeContext,
                        JSONObject(JSONParser.get().objectToJSON(set)),
                        set.refInfo
                    )
                },
                firstAppSetIconView,
                tvFirstDes,
                tvFirstTag
            )
            // The lambda reads set.refInfo only at click time, so it sees the ref info set up here
            // even though the listener was attached first.
            set.initPos(groupIndex * 3 + 0)
            set.initRefInfo(iNativeContext, (groupIndex * 3 + 0).toLong())
            // Hides the later slots now; the next blocks show them again only if the list is long
            // enough. For example, a two-item list ends with only the third slot gone.
            setViewGone(true, tvSecondDes, tvSecondTag, secondAppSetIconView)
            setViewGone(true, tvThirdDes, tvThirdTag, thirdAppSetIconView)
        }

        if (size > 1) {
            val set = listAppSet[1]
            onBindView(set, tvSecondDes, tvSecondTag, secondAppSetIconView)
            setViewGone(false, tvSecondDes, tvSecondTag, secondAppSetIconView)
            setOnClickListeners(
                {
                    JumpUtils.dealWithAppSetJump(
                        iNativeContext,
                        JSONObject(JSONParser.get().objectToJSON(set)),
                        set.refInfo
                    )
                },
                secondAppSetIconView,
                tvSecondDes,
                tvSecondTag
            )
            set.initPos(groupIndex * 3 + 1)
            set.initRefInfo(iNativeContext, (groupIndex * 3 + 1).toLong())
            setViewGone(true, tvThirdDes, tvThirdTag, thirdAppSetIconView)
        }

        if (size > 2) {
            val set = listAppSet[2]
            onBindView(set, tvThirdDes, tvThirdTag, thirdAppSetIconView)
            setViewGone(false, tvThirdDes, tvThirdTag, thirdAppSetIconView)
            setOnClickListeners(
                {
                    JumpUtils.dealWithAppSetJump(
                        iNativeContext,
                        JSONObject(JSONParser.get().objectToJSON(set)),
                        set.refInfo
                    )
                },
                thirdAppSetIconView,
                tvThirdDes,
                tvThirdTag
            )
            set.initPos(groupIndex * 3 + 2)
            set.initRefInfo(iNativeContext, (groupIndex * 3 + 2).toLong())
        }
        Trace.endSection()
    }

    /**
     * Resolves the nine child views from the inflated layout. onBindData uses them as lateinit
     * fields and would throw if it ran before this.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        tvFirstDes = findViewById(R.id.tv_first_des)
        tvFirstTag = findViewById(R.id.tv_first_tag)
        tvSecondDes = findViewById(R.id.tv_second_des)
        tvSecondTag = findViewById(R.id.tv_second_tag)
        tvThirdDes = findViewById(R.id.tv_third_des)
        tvThirdTag = findViewById(R.id.tv_third_tag)
        firstAppSetIconView = findViewById(R.id.first_icon_view)
        secondAppSetIconView = findViewById(R.id.second_icon_view)
        thirdAppSetIconView = findViewById(R.id.third_icon_view)
    }
}
