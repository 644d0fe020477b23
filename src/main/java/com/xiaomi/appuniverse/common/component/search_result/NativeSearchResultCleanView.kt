/*
 * Shows an app's cleanup modules and common tools inside a search result card, and tints the
 * search screen header with a gradient built from the bound config. onFinishInflate finds the
 * child rows and applies dark or light styling once. onBindData splits the modules across two rows
 * and fills the tools row, reusing child views by index where it can. Lifecycle callbacks from the
 * hosting activity and visibility changes decide whether bindTopView applies or clears the header
 * gradient, using the shared flag cleanViewIsShown. getExposeEventItems reports exposure params
 * only for module and tool children that are fully visible.
 */
package com.xiaomi.appuniverse.common.component.search_result

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.search.NativeSearchResultFragment
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.autosize.ScreenUtils
import com.xiaomi.appuniverse.common.component.base.BaseVerticalItemView
import com.xiaomi.appuniverse.common.component.base.ICompatViewContext
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.componentbeans.SearchResultCommonTools
import com.xiaomi.appuniverse.common.component.componentbeans.SearchResultModules
import com.xiaomi.appuniverse.common.component.componentbeans.SearchResultToolBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.common.component.itembinders.INestedAnalyticInterface
import com.xiaomi.appuniverse.common.component.itembinders.bindComponent
import com.xiaomi.appuniverse.common.image.ImageUtils
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils
import com.xiaomi.appuniverse.common.utils.UIUtils
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.LifeCycleObserverCallback
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.util.Client
import com.xiaomi.appuniverse.util.ResourceUtils

class NativeSearchResultCleanView : BaseVerticalItemView, IBindable, INestedAnalyticInterface,
    LifeCycleObserverCallback, ICompatViewContext {
    private var mActivityContext: Context? = null
    /**
     * Rebuilt on every bind of an AppInfoNative and handed to the activity header by bindTopView
     * only when the card counts as shown.
     */
    private var headerBgDrawable: Drawable? = null
    /**
     * Set in onStart and cleared in onPause; onResume and ancestor visibility changes read it to
     * pick between showing and clearing the header.
     */
    private var cleanViewIsShown = false
    private lateinit var linearModules: LinearLayout
    private lateinit var linearModule1: LinearLayout
    private lateinit var linearModule2: LinearLayout
    private lateinit var linearTools: LinearLayout
    private lateinit var linearChild: LinearLayout
    private lateinit var toolsTxtTitle: TextView
    private lateinit var txtOfficial: TextView
    private lateinit var layoutInflater: LayoutInflater

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Kept so addLifeCycle can register with a SearchActivityPhone and onDestroy can
        // unregister from any BaseActivity.
        mActivityContext = getActivityContext(context, 0, 2)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Registration happens once, at inflate time, so lifecycle callbacks arrive only when the
        // resolved context is a SearchActivityPhone.
        addLifeCycle()
        setCatchTouchEvent(false)
        txtOfficial = findViewById(R.id.txt_official)
        linearModules = findViewById(R.id.linear_modules)
        linearModule1 = findViewById(R.id.linear_module1)
        linearModule2 = findViewById(R.id.linear_module2)
        linearTools = findViewById(R.id.linear_tools)
        toolsTxtTitle = findViewById(R.id.tools_txt_title)
        linearChild = findViewById(R.id.linear_childs)
        layoutInflater = LayoutInflater.from(context)
        // Colors and backgrounds are chosen once here; onBindData never revisits them.
        if (Client.isEnableDarkMode()) {
            linearTools.setBackgroundResource(R.drawable.native_search_result_query_view_dark_bg)
            toolsTxtTitle.setTextColor(
                AppGlobals.getContext().getColor(R.color.white_100_transparent)
            )
            txtOfficial.setTextColor(AppGlobals.getContext().getColor(R.color.color_3D9DFF))
            txtOfficial.setBackgroundResource(R.drawable.native_search_result_query_view_blue_dark_bg)
        } else {
            linearTools.setBackgroundResource(R.drawable.native_search_result_query_view_white_bg)
            toolsTxtTitle.setTextColor(AppGlobals.getContext().getColor(R.color.black))
            txtOfficial.setTextColor(AppGlobals.getContext().getColor(R.color.blue_system_text))
            txtOfficial.setBackgroundResource(R.drawable.native_search_result_query_view_blue_bg)
        }
    }

    override fun onBindData(iNativeContext: INativeFragmentContext<BaseFragment>, data: BaseNativeBean, position: Int) {
        super.onBindData(iNativeContext, data, position)
        if (data is AppInfoNative) {
            var appInfoNative = data
            // When cleanAppConfig is null, both colors fall back to -1, so a drawable is still
            // built and bindTopView has something to apply.
            headerBgDrawable = ImageUtils.createGradientDrawable(
                appInfoNative.cleanAppConfig?.getStartBackgroundColor() ?: -1,
                appInfoNative.cleanAppConfig?.getEndBackgroundColor() ?: -1
            )
            // A null config makes the comparison false, which hides the row rather than failing.
            if (appInfoNative.cleanAppConfig?.isModulesValid() == true) {
                linearModules.visibility = VISIBLE
                bindModules(appInfoNative.cleanAppConfig?.usefulModules, appInfoNative, position)
            } else {
                linearModules.visibility = GONE
            }
            if (appInfoNative.cleanAppConfig?.isCommonToolsValid() == true) {
                linearTools.visibility = VISIBLE
                bindTools(appInfoNative.cleanAppConfig?.commonTools, appInfoNative, position)
            } else {
                linearTools.visibility = GONE
            }
        }
    }

    private fun bindModules(
        usefulModules: List<SearchResultModules>?,
        appInfoNative: AppInfoNative, position: Int
    ) {
        // Returning here leaves linearModule1 and linearModule2 with whatever children an earlier
        // bind put there.
        if (usefulModules == null || usefulModules.isEmpty()) {
            return
        }
        val modules = mutableListOf<SearchResultModules>()
        val moduleChildList = mutableListOf<SearchResultModules>()
        // Even-indexed modules go to the first row, odd-indexed ones to the second row
        for (i in 0..usefulModules.size step 2) {
            if (i < usefulModules.size) {
                modules.add(usefulModules[i])
                if ((i + 1) < usefulModules.size) {
                    moduleChildList.add(usefulModules[i + 1])
                }
            }
        }
        bindModuleViews(modules, position, appInfoNative, linearModule1)
        bindModuleViews(moduleChildList, position, appInfoNative, linearModule2)
    }

    private fun bindModuleViews(
        modules: List<SearchResultModules>?,
        position: Int,
        appInfoNative: AppInfoNative,
        linearModules: LinearLayout
    ) {
        modules ?: return
        // Children are cleared only when the new list is shorter. Otherwise they are reused by
        // index and any missing ones are inflated. For example, 3 old children and 2 modules gives
        // a full rebuild, while 2 old children and 3 modules reuses 2 and inflates 1.
        if (modules.size < linearModules.childCount) {
            linearModules.removeAllViews()
        }
        modules.forEachIndexed { index, data ->
            var view = linearModules.getChildAt(index)
            if (view == null) {
                // With a null parent, layout params from the item XML root are not kept; addView
                // gives the child linearModules' default params.
                view = layoutInflater.inflate(R.layout.native_search_result_clean_query_module_item, null)
                linearModules.addView(view)
            }
            // Position 2 and index 1 give 301, so items of one card stay distinct while index is
            // below 100.
            val cardPosition = (position + 1) * 100 + index
            // Each module bean is changed in place to carry the host app's thumbnail, host and
            // position data before it is bound.
            data.thumbnail = appInfoNative.thumbnail
            data.host = appInfoNative.host
            data.initComponentType("miuiApp")
            data.initPos(cardPosition)
            data.initItemPosition(cardPosition)
            // Children of any other type stay in the row but receive no data.
            if (view is NativeSearchResultModuleView) {
                view.bindComponent(getINativeContext(), data, index)
            }
        }
    }

    override fun getAppIconRadius(): Int {
        return ResourceUtils.dp2px(13.09f)
    }

    override fun getAppIconSize(): Int {
        return resources.getDimensionPixelSize(R.dimen.dp_54_54)
    }

    private fun bindTools(
        commonTools: SearchResultCommonTools?,
        appInfoNative: AppInfoNative,
        position: Int
    ) {
        commonTools ?: return
        var hasTitle = false
        if (commonTools.isTitleValid()) {
            hasTitle = true
            toolsTxtTitle.visibility = VISIBLE
            // The localized string is used only when type equals "commonTools"; any other type,
            // including null or empty, shows the title from the config.
            toolsTxtTitle.text =
                if (commonTools.type.isNullOrEmpty() || commonTools.type != "commonTools") {
                    commonTools.title
                } else {
                    AppGlobals.getString(R.string.native_search_result_clean_common_tools)
                }
        } else {
            toolsTxtTitle.visibility = GONE
        }
        // The top margin is written only in the untitled case; a titled bind leaves the current
        // margin as it is.
        if (!hasTitle) {
            (linearTools.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                layoutParams.topMargin =
                    AppGlobals.getResources().getDimensionPixelSize(R.dimen.px_10)
                linearTools.layoutParams = layoutParams
            }
        }
        bindToolViews(commonTools.usefulTools, appInfoNative, position, hasTitle)
    }

    private fun bindToolViews(
        usefulTools: List<SearchResultToolBean>?,
        appInfoNative: AppInfoNative, position: Int, hasTitle: Boolean
    ) {
        if (usefulTools == null) {
            return
        }
        val childCount = usefulTools.size
        // Same reuse rule as bindModuleViews. Reused children keep the layout variant, titled or
        // untitled, they were first inflated with.
        if (childCount < linearChild.childCount) {
            linearChild.removeAllViews()
        }
        usefulTools.forEachIndexed { index, data ->
            var view = linearChild.getChildAt(index)
            if (view == null) {
                view = layoutInflater.inflate(
                    if (hasTitle) R.layout.native_search_result_clean_query_tools_item else R.layout.native_search_result_clean_query_tools_item_no_title,
                    null
                )
                // Width is split evenly with integer division, and only for newly inflated
                // children. For example, a 1080 px screen with the 43.64 dp inset at 131 px and 4
                // tools gives each tool 237 px.
                val screenSize = ScreenUtils.getScreenSize(AppGlobals.getContext())
                val params = LinearLayout.LayoutParams(
                    (screenSize[0] - ResourceUtils.dp2px(43.64f)) / childCount,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                linearChild.addView(view, index, params)
            }
            // This uses the same formula as modules, so a tool and a module at the same index get
            // the same cardPosition.
            val cardPosition = (position + 1) * 100 + index
            data.thumbnail = appInfoNative.thumbnail
            data.host = appInfoNative.host
            data.initComponentType("miuiApp")
            data.initPos(cardPosition)
            data.initItemPosition(cardPosition)
            if (view is NativeSearchResultToolsView) {
                view.bindComponent(getINativeContext(), data, index)
            }
        }
    }

    override fun onCreate() {
        super<LifeCycleObserverCallback>.onCreate()
    }

    override fun onStop() {
        super<LifeCycleObserverCallback>.onStop()
    }

    override fun onPause() {
        super<LifeCycleObserverCallback>.onPause()
        // After a pause and resume without a stop, the flag stays false and onResume clears the
        // header. A stop and start in between sets it true again, so the header is redrawn.
        cleanViewIsShown = false
    }

    override fun onResume() {
        super<LifeCycleObserverCallback>.onResume()
        bindTopView(cleanViewIsShown)
    }

    /**
     * Removes the callback that addLifeCycle registered, so the activity does not keep calling a
     * destroyed view.
     */
    override fun onDestroy() {
        super<LifeCycleObserverCallback>.onDestroy()
        (mActivityContext as? BaseActivity)?.removeLifeCycleCallback(this)
    }

    override fun onStart() {
        super<LifeCycleObserverCallback>.onStart()
        cleanViewIsShown = true
    }

    private fun addLifeCycle() {
        (mActivityContext as? SearchActivityPhone)?.addLifeCycleCallback(this)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // When this view itself becomes visible, the header is always shown. An ancestor becoming
        // visible defers to the flag. Changes to INVISIBLE or GONE leave the header untouched.
        if (changedView == this && visibility == VISIBLE) {
            bindTopView(true)
        } else if (visibility == VISIBLE) {
            bindTopView(cleanViewIsShown)
        }
    }

    override fun getExposeEventItems(isCompleteVisible: Boolean): MutableList<AnalyticParams> {
        val params = mutableListOf<AnalyticParams>()
        // Params from the base view come first, followed by row one, row two, and then the tools.
        val nestedItem = super.getExposeEventItems(isCompleteVisible)
        if (nestedItem != null) {
            params.addAll(nestedItem)
        }
        // With no module or tool children, only the base params are returned.
        if (linearChild.childCount + linearModule1.childCount + linearModule2.childCount <= 0) {
            return params
        }
        for (i in 0 until linearModule1.childCount) {
            val child = linearModule1.getChildAt(i)
            // A child is reported only if it passes all four visibility checks; the Rect filled by
            // getGlobalVisibleRect is not used further.
            if (child.visibility != VISIBLE || !child.isShown || !UIUtils.isViewCompleteVisible(
                    child
                ) || !child.getGlobalVisibleRect(Rect())
            ) {
                continue
            }
            if (child is NativeSearchResultModuleView) {
                val itemRefInfo = child.getItemRefInfoInterface()?.itemRefInfo
                if (itemRefInfo != null) {
                    NativeAnalyticUtils.createItemParams(itemRefInfo, isExpose = true)
                        ?.let { params.add(it) }
                }
            }
        }
        // Same checks as the first row, applied to the odd-indexed modules.
        for (i in 0 until linearModule2.childCount) {
            val child = linearModule2.getChildAt(i)
            if (child.visibility != VISIBLE || !child.isShown || !UIUtils.isViewCompleteVisible(
                    child
                ) || !child.getGlobalVisibleRect(Rect())
            ) {
                continue
            }
            if (child is NativeSearchResultModuleView) {
                val itemRefInfo = child.getItemRefInfoInterface()?.itemRefInfo
                if (itemRefInfo != null) {
                    NativeAnalyticUtils.createItemParams(itemRefInfo, isExpose = true)
                        ?.let { params.add(it) }
                }
            }
        }
        // The tools row counts only NativeSearchResultToolsView children, because tools are bound
        // to that type.
        for (i in 0 until linearChild.childCount) {
            val child = linearChild.getChildAt(i)
            if (child.visibility != VISIBLE || !child.isShown || !UIUtils.isViewCompleteVisible(
                    child
                ) || !child.getGlobalVisibleRect(Rect())
            ) {
                continue
            }
            if (child is NativeSearchResultToolsView) {
                val itemRefInfo = child.getItemRefInfoInterface()?.itemRefInfo
                if (itemRefInfo != null) {
                    NativeAnalyticUtils.createItemParams(itemRefInfo, isExpose = true)
                        ?.let { params.add(it) }
                }
            }
        }
        return params
    }

    private fun bindTopView(isValid: Boolean) {
        // The header changes only when the card sits in a NativeSearchResultFragment whose
        // activity is a SearchActivityPhone. Passing null clears the background.
        val fragment = getINativeContext().uiContext
        if (fragment is NativeSearchResultFragment) {
            val drawable = if (isValid) headerBgDrawable else null
            (fragment.activity as? SearchActivityPhone)?.initHeaderBackground(drawable)
        }
    }
}
