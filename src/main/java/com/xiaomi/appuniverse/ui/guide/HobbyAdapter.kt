/*
 * Shows hobby labels as toggleable chips in a RecyclerView and tracks the chosen ones in
 * selectedList. The starting selection comes from two saved preference strings. Each tap flips a
 * chip, updates the set and reports the new count through listener. For type 1, adding is refused
 * once five labels are chosen. getSelectStr then turns the set into one prefixed line.
 */
package com.xiaomi.appuniverse.ui.guide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager
import com.xiaomi.appuniverse.MarketApp
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.PrefUtils

class HobbyAdapter(val context: Context,
                   val type:Int,
                   private val hobbyList:List<String>,
                   val listener:(selectedSize:Int) -> Unit): RecyclerView.Adapter<HobbyAdapter.ViewHolder>(){



    /**
     * Both strings are read once, when the adapter is built, so later preference changes do not
     * reach this instance.
     */
    private val contentSelectedString = PrefUtils.getString("content_selected", null)
    private val gameSelectedString = PrefUtils.getString("game_selected", null)
    /**
     * The set is a LinkedHashSet, so duplicate labels collapse and getSelectStr lists seeded
     * labels in list order, then later taps in tap order.
     */
    var selectedList = hobbyList.filter { hasLastSelected(it) }.toMutableSet()

    override fun getItemCount(): Int {
        return hobbyList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = hobbyList[position]
        holder.apply {
            hobbyTitleTv.text = data
            // The selected look follows selectedList, which is seeded once from the saved strings.
            hobbyTitleTv.isSelected = selectedList.contains(data)
            hobbyTitleTv.setOnClickListener {
                // The chip's current selected state decides whether this tap removes or adds the
                // label.
                if(hobbyTitleTv.isSelected) {
                    hobbyTitleTv.isSelected = false
                    selectedList.remove(data)
                } else {
                    // With five games already chosen, the size is 5 > 4, so a sixth add is refused
                    // and listener is not called; other types have no limit.
                    if(isGameHobby() && selectedList.size > 4) {
                        MarketApp.showToast("至多选择5个感兴趣的游戏类型", Toast.LENGTH_SHORT);
                        return@setOnClickListener
                    }

                    hobbyTitleTv.isSelected = true
                    selectedList.add(data)
                }
                // listener receives the count after the change, e.g. 3 right after a third label
                // is added.
                listener(selectedList.size)
            }
        }
    }

    private fun hasLastSelected(hobby:String?):Boolean {
        // Matches by substring against both saved strings, whatever this adapter's type, so a
        // label counts as chosen if it appears anywhere in either string.
        return hobby != null && (contentSelectedString?.contains(hobby) == true || gameSelectedString?.contains(hobby) == true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.video_single_hobby_item_view, parent, false)
        return ViewHolder(itemView)
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val hobbyTitleTv:TextView = itemView.findViewById(R.id.hobby_title)
        init {
            val layoutParams = hobbyTitleTv.layoutParams
            // flexGrow 1 lets each chip stretch to share spare row width under a
            // FlexboxLayoutManager; other layout params are left as they are.
            if(layoutParams is FlexboxLayoutManager.LayoutParams){
                layoutParams.flexGrow = 1.0f
            }
        }
    }

    fun isGameHobby():Boolean {
        // Only type 1 is treated as games; every other value counts as content.
        return type == 1
    }

    fun getSelectStr():String {
        val sb = StringBuilder()
        // An empty selection gives an empty string with no prefix.
        if(selectedList.isEmpty()) {
            return sb.toString()
        }
        sb.append(if (!isGameHobby()) "我喜欢的内容：" else "我喜欢的游戏类型：")
        selectedList.iterator().forEach {
            sb.append(it)
            sb.append("，")
        }
        // Drops the trailing full-width comma, so choices A and B become the prefix followed by
        // "A，B".
        return sb.toString().dropLast(1)
    }
    fun getSelectedSize(): Int = selectedList.size

}
