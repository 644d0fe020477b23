/*
 * Shows a labelled block of up to ten hot words, arranged as five rows with two slots each.
 * onFinishInflate collects the slot views in a fixed order. onBindData then binds the label and
 * hands the words out by index. Slots beyond the word count are hidden. getExposeEventItems
 * reports only the slots that are both visible and fully on screen.
 */
package com.xiaomi.appuniverse.common.component.hotwords.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.hotwords.HotWordsData
import com.xiaomi.appuniverse.common.component.itembinders.IAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.DarkUtils

class VerticalHotWordsView constructor (context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), IBindable, IAnalyticInterface {
    private lateinit var labelView: CommonLabelView
    /**
     * Holds the slots in the order hot1 first, hot1 second, hot2 first and so on. A list index is
     * therefore also the word's position.
     */
    private val elementViewList: MutableList<VerticalHotWordElementView> = ArrayList()
    private var hotWordsData: HotWordsData? = null
    /**
     * Binds min(word count, slot count) words. Extra words beyond the slots are dropped.
     */
    private fun bindHotWordViews(iNativeContext: INativeFragmentContext<BaseFragment>) {
        hotWordsData?.hotWordsList?.let {
            for (i in it.indices) {
                if (i >= elementViewList.size) {
                    break
                }
                val view = elementViewList[i]
                it.get(i).run {
                    // Passes the index to the bean through initPos before the slot is bound with
                    // the same index.
                    initPos(i)
                    view.onBindItem(
                        iNativeContext,
                        this,
                        i
                    )
                    // Makes the slot visible again, because an earlier bind with fewer words may
                    // have hidden it.
                    view.visibility = VISIBLE
                }

            }
        }
        checkHotWordVisible()
    }

    private fun checkHotWordVisible() {
        val size = hotWordsData?.hotWordsList?.size ?: 0
        // Example: 10 slots and 7 words hide slots 9, 8 and 7. A null list counts as 0, which
        // hides every slot.
        if (elementViewList.size - size > 0) {
            for (i in elementViewList.size - 1 downTo size) {
                elementViewList[i].visibility = GONE
            }
        }
    }

    private fun initView() {
        labelView = findViewById<CommonLabelView>(R.id.label)
        // Each row that is found adds two slots. A row that is missing is skipped, which shortens
        // the list.
        findViewById<View>(R.id.hot1)?.let { hot1 ->
            elementViewList.add(hot1.findViewById(R.id.first_hot))
            elementViewList.add(hot1.findViewById(R.id.second_hot))
        }
        findViewById<View>(R.id.hot2)?.let {hot2 ->
            elementViewList.add(hot2.findViewById(R.id.first_hot))
            elementViewList.add(hot2.findViewById(R.id.second_hot))
        }
        findViewById<View>(R.id.hot3)?.let { hot3 ->
            elementViewList.add(hot3.findViewById(R.id.first_hot))
            elementViewList.add(hot3.findViewById(R.id.second_hot))
        }
        findViewById<View>(R.id.hot4)?.let { hot4 ->
            elementViewList.add(hot4.findViewById(R.id.first_hot))
            elementViewList.add(hot4.findViewById(R.id.second_hot))
        }
        findViewById<View>(R.id.hot5)?.let { hot5 ->
            elementViewList.add(hot5.findViewById(R.id.first_hot))
            elementViewList.add(hot5.findViewById(R.id.second_hot))
        }
        findViewById<View>(R.id.hot_container)?.let {hotContainer ->
            DarkUtils.adaptDarkBackground(
                hotContainer,
                R.drawable.component_vertical_hotwords_dark_bg
            )
        }
    }

    override fun onBindData(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        data: BaseNativeBean,
        position: Int
    ) {
        // Rebinding stops early when the new data equals the stored data, so the slots are not
        // redrawn for an equal bean.
        if (data !is HotWordsData || data == hotWordsData) {
            return
        }
        hotWordsData = data
        // The label is bound first, then the words.
        labelView.onBindItem(iNativeContext, data.commonLabelData)
        bindHotWordViews(iNativeContext)
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): List<AnalyticParams> {
        val  eventItems: MutableList<AnalyticParams> = ArrayList()
        for (view in elementViewList) {
            if (view.visibility == VISIBLE) {
                // A slot must be both VISIBLE and fully on screen to be reported. Slots with no
                // bean or no itemRefInfo add nothing.
                if (UIUtils.isViewCompleteVisible(view)) {
                    val params: AnalyticParams? =
                        view.getItemRefInfoInterface()?.itemRefInfo?.let {
                            NativeAnalyticUtils.createItemParams(
                                it,
                                false,
                                true
                            )
                        }
                    if (params != null) {
                        eventItems.add(params)
                    }
                }
            }
        }
        return eventItems
    }

    /**
     * initView runs here because the child views can be found only after inflation.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        initView()
    }
}
