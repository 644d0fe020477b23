/*
 * Shows up to four search-history strings as one row of tappable labels with thin dividers between
 * them. setTags is the public entry point. It truncates the list, clears the children and
 * childViewList, then appends each string through addTag and onAddTag. childViewList holds the
 * same views, dividers included, and getChildViews exposes it. Taps go to the listener registered
 * through setOnTagClickListener.
 */
package com.xiaomi.appuniverse.business_ui.search.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.util.DarkUtils
import com.xiaomi.appuniverse.util.ElderChecker

class SearchHistoryView(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {
    interface OnTagClickListener{
        fun onTagClick(position: Int, text: String)
    }
    private var mTags : List<String> = emptyList()
    private val childViewList = ArrayList<View>()
    private var textColor : Int = 0
    /**
     * Every divider shares this size: 2 px wide and dp_8_7 tall. The CENTER_VERTICAL gravity set
     * just above centers it in the row.
     */
    private lateinit var driverLayoutParams: LinearLayout.LayoutParams
    private var driverColor : Int = 0
    private var onTagClickListener: OnTagClickListener? = null

    init {
        gravity = Gravity.CENTER_VERTICAL
        textColor = resources.getColor(R.color.color_70_transparent)
        driverLayoutParams = LinearLayout.LayoutParams(2, resources.getDimensionPixelOffset(R.dimen.dp_8_7))
        driverColor = resources.getColor(DarkUtils.adaptDarkRes(R.color.black_a20, R.color.white_20_transparent))
    }

    private fun addTag(text : String, index : Int){
        onAddTag(text, index)
        postInvalidate()
    }

    private fun onAddTag(text : String, index : Int){
        // Indices outside 0..childViewList.size are silently ignored. setTags always passes the
        // current size, so every tag it sends is added.
        if (index in 0..childViewList.size) {
            // A divider goes before every tag except the first. Four tags therefore produce the
            // children tag, divider, tag, divider, tag, divider, tag.
            if (index > 0){
                val driverView = View(context)
                driverView.layoutParams = driverLayoutParams
                driverView.setBackgroundColor(driverColor)
                childViewList.add(index, driverView)
                addView(driverView)
            }

            val childView = TextView(context).apply {
                setOnClickListener {
                    // The listener gets the index captured when the tag was added, and that index
                    // counts dividers. With four tags the values are 0, 1, 3 and 5, not 0 to 3.
                    onTagClickListener?.onTagClick(index, text)
                }
                // The first tag uses the dp_3_64 left inset and later tags use dp_10_9. The right
                // inset is dp_10_9 for all of them.
                val leftPadding = (if (index == 0) resources.getDimensionPixelOffset(R.dimen.dp_3_64) else resources.getDimensionPixelOffset(R.dimen.dp_10_9))
                setPadding(leftPadding, 0, resources.getDimensionPixelOffset(R.dimen.dp_10_9), 0)

                setTextColor(textColor)
                textSize = 13f
                gravity = Gravity.CENTER
                this.text = text
            }
            childViewList.add(index,childView)
            // After the insert the list is longer than index. Every entry, dividers included, then
            // gets its current list position as its view tag.
            if (index < childViewList.size){
                childViewList.forEachIndexed { i, view -> view.tag = i }
            }else{
                childView.tag = index
            }
            // Elder mode replaces the 13sp size set above with 24sp.
            if (ElderChecker.isElderMode()) {
                childView.textSize = 24f
            }
            addView(childView)
        }
    }
    private fun removeAllTags(){
        childViewList.clear()
        removeAllViews()
        postInvalidate()
    }

    fun setOnTagClickListener(listener: OnTagClickListener) {
        onTagClickListener = listener
    }

    fun setTags(tags : List<String>){
        // Entries beyond MAX_SHOW_HISTORY are dropped. subList keeps the first four as a view of
        // the caller's list, not a copy.
        mTags = if (tags.size > MAX_SHOW_HISTORY) tags.subList(0, MAX_SHOW_HISTORY) else tags
        removeAllTags()
        // An empty list leaves the row with no children.
        if (mTags.isEmpty()) return
        mTags.forEach {
            this@SearchHistoryView.addTag(it, childViewList.size)
        }
        postInvalidate()
    }

    /**
     * Returns the internal list itself, which holds the divider Views as well as the TextViews.
     */
    fun getChildViews(): List<View> = childViewList

    companion object{
        private const val MAX_SHOW_HISTORY = 4
    }

}
