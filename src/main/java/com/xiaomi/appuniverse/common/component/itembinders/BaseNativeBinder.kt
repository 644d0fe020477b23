/*
 * Provides the shared plumbing for list item binders. It resolves the hosting fragment and
 * activity lazily from the native context and looks up the layout through BaseNativeMapping by the
 * binder's runtime class. It builds each view holder from a view pre-inflated by the host activity
 * when one is available, and otherwise inflates it here. Binding always passes through the final
 * convert into the abstract bindItem, and getExposeEventItems lets each subclass report analytics
 * items for an adapter position.
 */
package com.xiaomi.appuniverse.common.component.itembinders

import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.util.Util
import com.chad.library.adapter.base.binder.QuickItemBinder
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams
import com.xiaomi.appuniverse.common.component.base.BaseNativeMapping
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.ui.AsyncLayoutInflaterPlus
import com.xiaomi.appuniverse.ui.BaseActivity
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.ui.SearchActivityPhone
import com.xiaomi.appuniverse.ui.detail.AppDetailActivityInner

abstract class BaseNativeBinder<T>(val iNativeContext: INativeFragmentContext<BaseFragment>) :
    QuickItemBinder<T>() {

    companion object {
        const val TAG = "BaseNativeBinder"
    }

    /**
     * Lazy, so the fragment is read from the native context on first use rather than while the
     * binder is constructed; ctx and newInflater chain off it the same way.
     */
    val uiContext: BaseFragment by lazy { iNativeContext.uiContext }

    val ctx: BaseActivity by lazy { uiContext.context() }

    val newInflater by lazy { AsyncLayoutInflaterPlus.BasicInflater(ctx) }

    /**
     * On the main thread this inflates through the adapter library's helper; on any other thread
     * it uses a BasicInflater bound to the activity, passing attachToRoot false so the parent is
     * used only for layout params.
     */
    private fun getItemView(parent: ViewGroup): View {
        return if (Util.isOnMainThread()) {
            parent.getItemView(getLayoutId())
        } else {
            newInflater.inflate(getLayoutId(), parent, false)
        }
    }

    /**
     * Final, so every subclass customises binding through bindItem and cannot replace this entry
     * point.
     */
    final override fun convert(holder: BaseViewHolder, data: T) {
        bindItem(holder, data)
    }

    /**
     * Keyed by the concrete binder class, so each subclass gets its own layout without overriding
     * this.
     */
    override fun getLayoutId(): Int {
        return BaseNativeMapping.getLayoutId(this.javaClass)
    }

    /**
     * For the home tab and search activities the preloader is checked for null first; the detail
     * activity's preloader is used directly. In every branch a null pre-inflated view falls back
     * to getItemView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Prefer a view pre-inflated by the hosting activity, fall back to inflating it here
        val itemView = when (ctx) {
            is MarketTabActivity -> {
                if ((ctx as MarketTabActivity).homeViewPreloader != null) {
                    (ctx as MarketTabActivity).homeViewPreloader!!.getPreInflatedView(getLayoutId())
                        ?: getItemView(parent)
                } else {
                    getItemView(parent)
                }
            }
            is SearchActivityPhone -> {
                if ((ctx as SearchActivityPhone).searchViewPreloader != null) {
                    (ctx as SearchActivityPhone).searchViewPreloader!!.getPreInflatedView(getLayoutId())
                        ?: getItemView(parent)
                } else {
                    getItemView(parent)
                }
            }
            is AppDetailActivityInner -> {
                (ctx as AppDetailActivityInner).detailViewPreloader.getPreInflatedView(
                    getLayoutId()
                ) ?: getItemView(parent)
            }
            else -> {
                getItemView(parent)
            }
        }
        return BaseViewHolder(itemView)
    }

    abstract fun bindItem(holder: BaseViewHolder, data: T)

    abstract fun getExposeEventItems(position: Int): List<AnalyticParams>?
}
