/*
 * Feeds a RecyclerView of featured app views, each bound to one AppInfoNative from the current
 * list. setList or setNativeContext must supply the fragment context before any bind, since
 * onBindViewHolder dereferences it. New holders take a view pre-inflated by the home screen when
 * the context is MarketTabActivity and one is ready, and otherwise inflate the layout from the
 * parent.
 */
package com.xiaomi.appuniverse.common.component.featured_gold

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.util.getItemView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.main.MarketTabActivity
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Trace

class FeaturedGoldAdapter(val context: Context) :
    RecyclerView.Adapter<FeaturedGoldAdapter.ViewHolder>() {

    private var iNativeContext: INativeFragmentContext<BaseFragment>? = null
    private var data: List<AppInfoNative> = ArrayList()

    /**
     * Exposes the same list instance last passed to setList.
     */
    val dataList: List<AppInfoNative> get() {
        return data
    }

    override fun getItemCount(): Int = data.size

    fun setList(newData: List<AppInfoNative>, iNativeContext: INativeFragmentContext<BaseFragment>) {
        this.iNativeContext = iNativeContext
        // Lists compare by content, so an equal list skips the full refresh while the context is
        // still replaced.
        if (newData != this.data) {
            this.data = newData
            notifyDataSetChanged()
        }
    }

    fun setNativeContext(nativeContext: INativeFragmentContext<BaseFragment>) {
        this.iNativeContext = nativeContext
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Trace.beginSection("FeaturedGoldAdapter.onBindViewHolder")
        // Modulo maps a position back into the list; with the item count equal to the list size it
        // returns the position itself, e.g. 3 of 5 stays 3.
        val realPosition = position % data.size
        val appInfoNative = data[realPosition]
        // Every item layout root must implement IBindable or this cast throws.
        val bindable = holder.itemView as IBindable
        bindable.onBindData(iNativeContext!!, appInfoNative, realPosition)
        Trace.endSection()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeaturedGoldAdapter.ViewHolder {
        // Prefer a view pre-inflated by the home screen, else inflate a new one
        val inflatedView = when (val activity = context) {
            is MarketTabActivity -> {
                val homeViewPreloader = activity.getHomeViewPreloader()
                if (homeViewPreloader != null) {
                    // Falls back to inflating when the preloader has no view ready for this
                    // layout.
                    homeViewPreloader.getPreInflatedView(R.layout.featured_gold_app_view)
                        ?: parent.getItemView(
                            R.layout.featured_gold_app_view
                        )
                } else {
                    parent.getItemView(
                        R.layout.featured_gold_app_view
                    )
                }
            }

            else -> parent.getItemView(R.layout.featured_gold_app_view)
        }

        return ViewHolder(inflatedView)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
