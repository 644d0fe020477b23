/*
 * Feeds a list of app beans into a RecyclerView, one inflated item layout per row, shown in
 * reverse order. setList must run before any bind. It sets the lateinit fragment context that
 * onBindViewHolder passes both to each bean and to the item view.
 */
package com.xiaomi.appuniverse.common.component.app_layer_card

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean
import com.xiaomi.appuniverse.common.component.itembinders.IBindable
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.Trace

import java.util.Collections

class AppLayerCardAdapter constructor(val context: Context) : RecyclerView.Adapter<AppLayerCardAdapter.ViewHolder>() {
    private var data: List<AppInfoNative>? = null
    private lateinit var iNativeContext: INativeFragmentContext<BaseFragment>



    /**
     * Stays 0 until setList supplies data, so no row is bound before then.
     */
    override fun getItemCount(): Int {
        return data?.size ?: 0
    }

    fun setList(newData: List<AppInfoNative>, iNativeContext: INativeFragmentContext<BaseFragment>) {
        this.iNativeContext = iNativeContext
        // This is list equality, not identity. Passing an equal list, including the same instance
        // again, skips the reversal and refresh, so a stored list is never flipped back.
        if (newData != data) {
            this.data = newData
            // Reversed in place, so the caller's list sees the new order too
            Collections.reverse(newData)
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Trace.beginSection("AppLayerCardAdapter.onBindViewHolder")
        val bean = data!![position]
        // Each bean gets position 0 and its adapter position before binding, in this order.
        bean.initPos(0)
        bean.initRefInfo(iNativeContext, position)
        // The root of the inflated layout must implement IBindable, or this cast throws.
        val bindable = holder.itemView as IBindable
        bindable.onBindData(iNativeContext, bean, position)
        Trace.endSection()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.view_hot_game_item, parent, false)
        return ViewHolder(itemView)
    }

    class ViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView)

}
