/*
 * Shows a list of apps in a RecyclerView. setData replaces the list and redraws every row. Each
 * bind passes a non-null app, its position and the show type to the item view, along with the
 * shared click listener. The listener and show type are read only at bind time, so a change
 * reaches only rows bound after it.
 */
package com.xiaomi.appuniverse.business_ui.popup.active

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.common.component.componentbeans.AppInfoNative

class ActivePopAdapter(val context: Context) : RecyclerView.Adapter<ActivePopAdapter.ViewHolder>() {

    private var appList: List<AppInfoNative?>? = null
    private var onItemClickListener: ActivePopItemView.OnItemClickListener? = null
    /**
     * Passed to every bound item until setShowType replaces it; changing it does not trigger a
     * redraw.
     */
    private var showType = "exit_active_sug_dialog_normal"


    override fun getItemCount(): Int {
        return if (appList != null) appList!!.size else 0
    }

    fun setData(data: List<AppInfoNative?>?) {
        this.appList = data
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: ActivePopItemView.OnItemClickListener) {
        onItemClickListener = listener
    }

    fun setShowType(newShowType: String) {
        showType = newShowType
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (appList != null) {
            val ain: AppInfoNative? = appList!![position]
            // Null entries still count toward getItemCount but are not bound.
            if (ain != null) {
                (holder.itemView as ActivePopItemView).onBindData(ain, position, showType)
                (holder.itemView as ActivePopItemView).setOnItemClickListener(onItemClickListener)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.dialog_active_pop_item_view, parent, false)
        return ViewHolder(view)
    }

    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The root of the inflated layout must be an ActivePopItemView, or creating the holder
         * throws ClassCastException.
         */
        val itemView = itemView as ActivePopItemView
    }

}
