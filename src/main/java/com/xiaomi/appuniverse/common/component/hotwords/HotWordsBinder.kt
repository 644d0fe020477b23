/*
 * Measures, filters and lays out hot words into at most three rows before binding. bindItem runs
 * the layout once per HotWordsData. arrangeData first measures and filters the words. It then
 * packs them into lines, gives each line a shared horizontal padding, and records the last line
 * number. The results are written back into each HotWordBean (wordWidth, padding, lineNum,
 * itemWidth) and into HotWordsData.lastLineNum.
 */
package com.xiaomi.appuniverse.common.component.hotwords

import android.content.Context
import android.text.TextPaint
import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.common.component.itembinders.BaseNativeComponentBinder
import com.xiaomi.appuniverse.data.LocalAppManager
import com.xiaomi.appuniverse.ui.BaseFragment

class HotWordsBinder(iNativeContext: INativeFragmentContext<BaseFragment>) :
    BaseNativeComponentBinder<HotWordsComponent>(iNativeContext) {

    override fun bindItem(holder: BaseViewHolder, component: HotWordsComponent) {
        val data = component.data
        // Layout runs only once per data object, because HotWordsData.arrangeData sets
        // preProcessCompleted afterwards; rebinding the same data reuses the stored padding and
        // line numbers.
        if (data != null && !data.preProcessCompleted) {
            data.arrangeData(iNativeContext.getUIContext().context())
        }
        super.bindItem(holder, component)
    }

    companion object {

        // Distributes the words over at most three lines and assigns each line's padding
        private fun calculateHotWordsPadding(list: List<HotWordBean>): List<HotWordBean> {
            val hotWordsList: MutableList<HotWordBean> = ArrayList()
            val hotWordsAreaWidth: Int = HotWordComponentConfig.hotWordsAreaWidth

            val lineList: MutableList<HotWordBean> = ArrayList()
            // lineNum is zero-based, and lineWidth sums only the word widths on the open line,
            // without padding or margins.
            var lineNum = 0
            var lineWidth = 0
            for (hotWord in list) {
                if (lineNum >= 3) {
                    break
                }
                val wordWidth = hotWord.wordWidth
                val wordsLineWidth = wordWidth ?: 0
                hotWordsList.add(hotWord)
                // The first word of a line is always accepted, whatever its width.
                if (lineList.size == 0) {
                    lineList.add(hotWord)
                    lineWidth += wordsLineWidth
                } else if (lineWidth + wordsLineWidth + (lineList.size + 1) * HotWordComponentConfig.minSizePadding + (
                        lineList.size + 1) * HotWordComponentConfig.sizeMargin <= hotWordsAreaWidth) {
                    // The word fits if the widths, plus one minSizePadding and one sizeMargin per
                    // word (counting the new one), stay within the area.
                    lineList.add(hotWord)
                    lineWidth += wordsLineWidth
                } else {
                    // The word overflows the line, so wrapping it is weighed against squeezing it
                    // in. For example, take area 1000, sizeMargin 10, a line of three words
                    // totalling 800, and a 150-wide word: squeezed = (1000 - 950 - 40) / 8 = 1.
                    // Reaching this branch here needs minSizePadding of at least 3, so 2 * 1 falls
                    // below it and the word wraps.
                    val margin: Int = calculatePadding(hotWordsAreaWidth, lineWidth, lineList.size)
                    val squeezedMargin: Int = calculatePadding(hotWordsAreaWidth,
                        lineWidth + wordsLineWidth, lineList.size + 1)
                    val isWrap = 2 * squeezedMargin < HotWordComponentConfig.minSizePadding
                    if (isWrap) {
                        setPadding(lineList, margin, lineNum)
                        lineList.clear()
                        lineList.add(hotWord)
                        lineWidth = wordsLineWidth
                    } else {
                        // Squeezing closes the line with the new word on it, so the next word
                        // starts a fresh line.
                        lineList.add(hotWord)
                        setPadding(lineList, squeezedMargin, lineNum)
                        lineList.clear()
                        lineWidth = 0
                    }
                    // When the third line closes on a wrap, the carried word would need a fourth
                    // line, so it is removed and packing stops. After a squeeze, the check at the
                    // top of the loop stops it instead.
                    if (++lineNum >= 3 && isWrap) {
                        hotWordsList.remove(hotWord)
                        lineList.clear()
                        break
                    }
                }
            }
            if (lineList.size > 0) {
                // A last line filling at most two thirds of the area gets its padding capped at
                // 50, so a few short words are not spread over the full width.
                if (lineWidth + (lineList.size) * HotWordComponentConfig.minSizePadding + (lineList.size) * HotWordComponentConfig.sizeMargin <= hotWordsAreaWidth * 2f / 3) {
                    val margin: Int = calculatePadding(hotWordsAreaWidth, lineWidth, lineList.size)
                    setPadding(lineList, if (margin > 50) 50 else margin, lineNum)
                } else {
                    val margin: Int = calculatePadding(hotWordsAreaWidth, lineWidth, lineList.size)
                    setPadding(lineList, margin, lineNum)
                }
            }
            return hotWordsList
        }

        private fun calculatePadding(hotWordsAreaWidth: Int, wordsLineWidth: Int, lineSize: Int): Int {
            // This is the padding per side: the space left after the word widths and one
            // sizeMargin per word, split in two per word using integer division. For example, area
            // 1000, words 600, three words, margin 10 gives (1000 - 600 - 30) / 6 = 61. Callers
            // always pass lineSize of at least 1.
            return (hotWordsAreaWidth - wordsLineWidth - lineSize * HotWordComponentConfig.sizeMargin) / (lineSize * 2)
        }

        private fun getWordsLineWidth(hotWord: HotWordBean): Int {
            val wordWidth = hotWord.wordWidth
            val wordW = wordWidth ?: 0
            return wordW + HotWordComponentConfig.minSizePadding + HotWordComponentConfig.sizeMargin
        }

        private fun measureFilterHotWords(mContext: Context?, dataList: List<HotWordBean>): List<HotWordBean> {
            val hotWordsList: MutableList<HotWordBean> = java.util.ArrayList()
            // The TextView only supplies a TextPaint, which is set to the hot-word text size
            // before measuring.
            val hotWordTextPaint: TextPaint = TextView(mContext).getPaint()
            hotWordTextPaint.textSize = HotWordComponentConfig.sizeText.toFloat()
            val hotWordsAreaWidth: Int = HotWordComponentConfig.hotWordsAreaWidth
            // Words are kept until their minimum widths add up past three area widths. Once that
            // budget is exceeded, every later word is dropped, however short.
            val totalHotWordsMaxWidth = hotWordsAreaWidth * 3
            var totalHotWordsWidth = 0
            for (hotWord in dataList) {
                if (checkValidData(hotWord)) {
                    measureHotWord(hotWordTextPaint, hotWord)
                    val wordsLineWidth: Int = getWordsLineWidth(hotWord)
                    // A word too wide to sit alone on a line is skipped and does not count toward
                    // the budget.
                    if (wordsLineWidth >= hotWordsAreaWidth) {
                        continue
                    }
                    totalHotWordsWidth += wordsLineWidth
                    if (totalHotWordsWidth > totalHotWordsMaxWidth) {
                        break
                    }
                    hotWordsList.add(hotWord)
                }
            }
            return hotWordsList
        }

        fun checkValidData(item: HotWordBean): Boolean {
            if (item.hotWord.isNullOrEmpty()) {
                return false
            }
            // A filterable word is hidden once its package is installed.
            if (item.isCanBeFilted()
                && LocalAppManager.getManager().isInstalled(item.packageName, true)) {
                return false
            }
            return true
        }

        private fun measureHotWord(hotWordTextPaint: TextPaint, data: HotWordBean) {
            var hotWordsWidth = hotWordTextPaint.measureText(data.hotWord).toInt()
            // Tagged words also reserve the tag width and the gap between word and tag.
            if (data.hasTagMark()) {
                data.hotTagWidth = HotWordComponentConfig.tagWidth
                hotWordsWidth += if (data.hotTagWidth != null) data.hotTagWidth!! else 0
                hotWordsWidth += HotWordComponentConfig.wordsTagHorizontalSpacing
            }
            data.wordWidth = hotWordsWidth
        }

        fun arrangeData(context: Context, data: HotWordsData): HotWordsData {
            val hotWordsList = data.hotWordsList
            if (hotWordsList == null || hotWordsList.isEmpty()) {
                return data
            }
            // Measuring must come first, because packing reads the wordWidth that measureHotWord
            // sets.
            data.hotWordsList =
                calculateHotWordsPadding(measureFilterHotWords(context, hotWordsList))
            // This runs after the list is replaced, so the lastLineNum setter reaches the final
            // words.
            setLastLineNum(data)
            return data
        }

        private fun setLastLineNum(hotWordsData: HotWordsData) {
            val hotWordsList = hotWordsData.hotWordsList
            if (hotWordsList == null || hotWordsList.isEmpty()) {
                return
            }
            hotWordsList[hotWordsList.size - 1]?.let {
                hotWordsData.lastLineNum = it.lineNum
            }
        }

        /**
         * itemWidth is the measured width plus padding on both sides.
         */
        private fun setPadding(hotWordsList: Collection<HotWordBean>, horizontalPadding: Int, lineNum: Int) {
            for (data in hotWordsList) {
                data.padding = horizontalPadding
                data.lineNum = lineNum
                val wordWidth = data.wordWidth
                val wordW = if (wordWidth != null) wordWidth else 0
                data.itemWidth = wordW + horizontalPadding * 2
            }
        }
    }

}
