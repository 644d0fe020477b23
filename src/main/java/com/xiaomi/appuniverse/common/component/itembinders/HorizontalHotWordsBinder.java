/*
 * Binds the horizontal hot-words component and, before the first bind, lays its suggestion words
 * out into padded rows of a fixed page width. The arrange utility filters and measures the words
 * and separates cpt words (word position 1, 2 or 4) from ordinary ones. It then recursively builds
 * the first rows so that each cpt word lands at its slot, searching subsets of ordinary words to
 * fill the gaps. The remaining words are packed greedily into later rows until row number 6. Each
 * placed item has its row number, per-side padding and width written onto it, and the suggestion
 * list is replaced by the arranged order.
 */
package com.xiaomi.appuniverse.common.component.itembinders;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.componentbeans.HorizontalHotWordsComponent;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsData;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsItemData;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsViewConfig;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class HorizontalHotWordsBinder extends BaseNativeComponentBinder<HorizontalHotWordsComponent> {

    public HorizontalHotWordsBinder(INativeFragmentContext<BaseFragment> iNativeFragmentContext) {
        super(iNativeFragmentContext);
    }

    @Override
    public void bindItem(BaseViewHolder holder, HorizontalHotWordsComponent item) {
        HotWordsData data = item.getData();
        // Arrangement runs only while the preprocessing flag is unset. It needs a Context to build
        // measuring paints, taken from the fragment's UI context, and must finish before the base
        // class binds the row.
        if (data != null && !data.getPreProcessCompleted()) {
            data.arrangeData(getINativeContext().getUIContext().context());
        }
        super.bindItem(holder, item);
    }

    public static class HotWordsArrangeUtil {

        /**
         * Entry point: filter, measure, lay out the cpt rows, pack the rest, then replace the
         * suggestion list with the placed items only. An empty or null list returns the data
         * unchanged.
         */
        public static HotWordsData arrangeData(final Context context, HotWordsData hotWordsData) {
            List<HotWordsItemData> subList = hotWordsData.getSuggestionList();
            if (CollectionUtils.isEmpty(subList)) {
                return hotWordsData;
            }
            List<HotWordsItemData> normalItems = new ArrayList<HotWordsItemData>();
            TreeMap<Integer, HotWordsItemData> cptHotWordMap = new TreeMap<Integer, HotWordsItemData>();
            // Both paints are built once per call and reused for every item, so all words and tags
            // are measured at the configured text sizes.
            TextPaint contentPaint = HotWordsArrangeUtil.getTextPaint(context, HotWordsViewConfig.Companion.getSizeText());
            TextPaint tagPaint = HotWordsArrangeUtil.getTextPaint(context, HotWordsViewConfig.Companion.getSizeTagText());
            int maxCptIndex = -1;
            for (HotWordsItemData item : subList) {
                if (!checkValidData(item)) {
                    continue;
                }
                HotWordsArrangeUtil.measureHotWords(contentPaint, tagPaint, item);
                // Items too wide for a row even on their own (word width plus min padding and one
                // margin) are dropped.
                if (HotWordsArrangeUtil.getWordsLineWidth(item) > HotWordsViewConfig.Companion.getPageWidth()) {
                    continue;
                }
                // Cpt words are keyed by zero-based slot, which is position minus 1, so 0, 1 or 3.
                // A second word with the same position replaces the first in the map, and the
                // replaced word is kept nowhere else.
                if (item.getWordPosition() != null && isCptHotWords(item)) {
                    if (item.getWordPosition() - 1 > maxCptIndex) {
                        maxCptIndex = item.getWordPosition() - 1;
                    }
                    cptHotWordMap.put(item.getWordPosition() - 1, item);
                } else {
                    normalItems.add(item);
                }
            }

            List<HotWordsItemData> caculateCptItems = null;
            List<HotWordsItemData> finalItems = new ArrayList<HotWordsItemData>();
            if (!cptHotWordMap.isEmpty()) {
                // Only the first 12 ordinary words reach the subset search, which keeps its
                // enumeration under 2^12 masks. The sub-list is a view, so removals made inside
                // arrangeCptData also take those items out of normalItems.
                caculateCptItems = arrangeCptData(
                        normalItems.subList(0, Math.min(normalItems.size(), 3 * 4)),
                        cptHotWordMap, new TreeMap<Integer, HotWordsItemData>(), 0, maxCptIndex
                );
                if (!CollectionUtils.isEmpty(caculateCptItems)) {
                    finalItems.addAll(caculateCptItems);
                    // Words already placed in cpt rows are removed before greedy packing, which
                    // continues on the row after the last cpt row's number.
                    normalItems.removeAll(caculateCptItems);
                    parseHotWords(
                            finalItems,
                            normalItems,
                            caculateCptItems.get(caculateCptItems.size() - 1).getLinesNum() + 1
                    );
                } else {
                    // When no cpt row could be built, the cpt words lose their slots and are
                    // packed first, in slot order, starting from row 0.
                    normalItems.addAll(0, cptHotWordMap.values());
                    parseHotWords(finalItems, normalItems, 0);
                }
            } else {
                parseHotWords(finalItems, normalItems, 0);
            }
            hotWordsData.setSuggestionList(finalItems);
            return hotWordsData;
        }

        /**
         * Recursive row builder around cpt words. newTagNum is the current row number, and
         * notCptMap holds cpt words deferred to a later row, keyed by their flat slot. It returns
         * the placed items with padding and row number set, or an empty list when no arrangement
         * is found.
         */
        private static List<HotWordsItemData> arrangeCptData(
                List<HotWordsItemData> normalItems,
                TreeMap<Integer, HotWordsItemData> cptHotWordMap,
                TreeMap<Integer, HotWordsItemData> notCptMap,
                int newTagNum, int maxCptIndex
        ) {
            if (cptHotWordMap.isEmpty()) {
                return Collections.emptyList();
            }
            // Rows 3 and later are never started here; their words are left to greedy packing.
            if (newTagNum >= 3) {
                return Collections.emptyList();
            }
            List<HotWordsItemData> finalItems = new ArrayList<HotWordsItemData>();
            int cptLength;
            if (CollectionUtils.isEmpty(notCptMap)) {
                // The gap count is the number of slots in the row beside the cpt words. With
                // nothing deferred a row has 4 slots; otherwise the row ends before the first
                // deferred slot. Example: slots 0 and 1 with nothing deferred give 4 - 2 = 2
                // ordinary words, and with slot 3 deferred they give 3 - 2 = 1.
                cptLength = 4 - cptHotWordMap.size();
            } else {
                int firstCptIndex = notCptMap.firstKey();
                cptLength = firstCptIndex - cptHotWordMap.size();
            }
            List<HotWordsItemData> cptHotWords = getMatchCptList(
                    normalItems.toArray(new HotWordsItemData[normalItems.size()]),
                    cptHotWordMap,
                    cptLength,
                    maxCptIndex
            );
            if (!CollectionUtils.isEmpty(cptHotWords)) {
                int pageWidth = HotWordsViewConfig.Companion.getPageWidth();
                int captitalWidth = getWordsWidth(cptHotWords);
                // The row's leftover width is spread evenly over both sides of every item.
                int padding = caculatePadding(
                        pageWidth,
                        captitalWidth,
                        cptHotWords.size()
                );
                setPadding(cptHotWords, padding, newTagNum);
                return cptHotWords;
            } else {
                if (cptHotWordMap.size() > 1) {
                    // With several cpt words and no fit, the highest-slot word is deferred and the
                    // rest are retried with the next highest slot as the maximum. Example: slots
                    // 0, 1 and 3 defer slot 3, and the retry fills one gap (3 - 2).
                    notCptMap.put(cptHotWordMap.lastKey(), cptHotWordMap.remove(cptHotWordMap.lastKey())); // 把该项放入位置映射表
                    int lastKeyElementCount = cptHotWordMap.lastKey(); // 取剩余Cpt数据中最大的位置
                    List<HotWordsItemData> subLineDates = new ArrayList<HotWordsItemData>();
                    subLineDates.addAll(arrangeCptData(normalItems,
                            cptHotWordMap,
                            notCptMap,
                            newTagNum,
                            lastKeyElementCount
                    ));
                    cptHotWordMap.clear();
                    if (!notCptMap.isEmpty()) {
                        Iterator<Integer> iterator = notCptMap.keySet().iterator();
                        while (iterator.hasNext()) {
                            int indexKey = iterator.next();
                            // Deferred slots are flat positions, so each is shifted back by the
                            // number of items already placed to become a slot on the next row.
                            // Example: slot 3 after a 3-item row becomes slot 0.
                            Integer newKey = indexKey - subLineDates.size();
                            cptHotWordMap.put(newKey, notCptMap.get(indexKey));
                        }
                        notCptMap.clear();
                        // Placed words leave the candidate pool before the next row is searched,
                        // so no word is placed twice.
                        normalItems.removeAll(subLineDates);
                        subLineDates.addAll(arrangeCptData(
                                normalItems,
                                cptHotWordMap,
                                notCptMap,
                                newTagNum + 1,
                                cptHotWordMap.lastKey()
                        ));
                    }
                    finalItems.addAll(subLineDates);
                    return finalItems;
                } else if (cptHotWordMap.size() == 1) {
                    int lastCptKey = cptHotWordMap.lastKey();
                    // A lone cpt word at slot 0 has no gap ahead of it to fill, so the search
                    // gives up here.
                    if (lastCptKey <= 0) {
                        Log.d("arrangeCptData", "arrangeCptData error code 1.");
                        return Collections.emptyList();
                    }
                    HashMap<Integer, HotWordsItemData> tempCptHotWordMap = new HashMap<Integer, HotWordsItemData>();
                    // Looks for exactly lastCptKey ordinary words that fit a row by themselves;
                    // the map passed in is empty, so the cpt word is not counted. These words form
                    // a full row ahead of the cpt word.
                    Set<HotWordsItemData> combinationResult = getMatchCombination(
                            normalItems.toArray(new HotWordsItemData[normalItems.size()]),
                            lastCptKey,
                            tempCptHotWordMap
                    );
                    if (!CollectionUtils.isEmpty(combinationResult)) {
                        setPadding(
                                combinationResult,
                                caculatePadding(
                                        HotWordsViewConfig.Companion.getPageWidth(),
                                        getWordsWidth(combinationResult),
                                        combinationResult.size()
                                ),
                                newTagNum
                        );
                        List<HotWordsItemData> subLineDates = new ArrayList<HotWordsItemData>();
                        subLineDates.addAll(combinationResult);
                        normalItems.removeAll(combinationResult);
                        // The cpt word moves to slot lastKey minus the row size. That is always 0,
                        // because the subset holds exactly lastKey items, so the cpt word opens
                        // the next row.
                        cptHotWordMap.put(cptHotWordMap.lastKey() - subLineDates.size(), cptHotWordMap.get(cptHotWordMap.lastKey()));
                        cptHotWordMap.remove(cptHotWordMap.lastKey());
                        subLineDates.addAll(arrangeCptData(normalItems,
                                cptHotWordMap,
                                notCptMap,
                                newTagNum + 1,
                                cptHotWordMap.lastKey()
                        ));
                        cptHotWordMap.clear();
                        if (!notCptMap.isEmpty()) {
                            Iterator<Integer> iterator = notCptMap.keySet().iterator();
                            while (iterator.hasNext()) {
                                int indexKey = iterator.next();
                                Integer newKey = indexKey - subLineDates.size();
                                cptHotWordMap.put(newKey, notCptMap.get(indexKey));
                            }
                            notCptMap.clear();
                            normalItems.removeAll(subLineDates);
                            // Deferred words start two rows on, after the filler row and the row
                            // led by the cpt word.
                            subLineDates.addAll(arrangeCptData(normalItems,
                                    cptHotWordMap,
                                    notCptMap,
                                    newTagNum + 2,
                                    cptHotWordMap.lastKey()
                            ));
                        }
                        finalItems.addAll(subLineDates);
                        return finalItems;
                    } else {
                        Log.d("arrangeCptData", "arrangeCptData error code 2.");
                    }
                }
            }
            return Collections.emptyList();
        }

        private static int caculatePadding(int pageWidth, int width, int len) {
            // Per-side padding is the width left after the words and one margin per item, split
            // over two sides of each item and truncated. Example: page 1000, words 600, margin 20,
            // 4 items give (1000 - 600 - 80) / 8 = 40.
            int dividingValue = pageWidth - width - HotWordsViewConfig.Companion.getSizeMargin() * len;
            return (int) (dividingValue / (2 * len));
        }

        private static boolean checkValidData(HotWordsItemData item) {
            // An item is kept only if its word is non-empty and its query type is PRECISE_QUERY. A
            // filterable item is also dropped when its package is reported installed.
            return item != null &&
                    (!TextUtils.isEmpty(item.getWord())) &&
                    "PRECISE_QUERY".equals(item.getQueryType()) &&
                    (!item.getCanBeFilted()
                            || !LocalAppManager.getManager().isInstalled(
                            item.getPackageName(),
                            true)
                    );
        }

        private static Set<HotWordsItemData> getMatchCombination(
                HotWordsItemData[] normalItemArray,
                int maxQueueLen,
                Map<Integer, HotWordsItemData> cptHotWordMap
        ) {
            // Subsets are tried as bitmasks in increasing order from 1 up to 2^n - 2, so the mask
            // taking all n items is never tried, and only masks with exactly maxQueueLen bits are
            // checked. Example: n = 3 and length 2 try items {0,1}, {0,2}, {1,2} in that order.
            // The first subset that fits the page together with the given cpt words is returned,
            // else null. The HashSet does not keep array order.
            for (int i = 1; i < Math.pow(2, normalItemArray.length) - 1; i++) {
                // A non-positive length returns null on the first mask; with fewer than 2 items
                // the loop never runs and null is returned as well.
                if (maxQueueLen <= 0) {
                    return null;
                }
                if (Integer.bitCount(i) != maxQueueLen) {
                    continue;
                }
                Set<HotWordsItemData> matchItemList = new HashSet<HotWordsItemData>();
                for (int j = 0; j < normalItemArray.length; j++) {
                    // Bit j of the mask selects array element j.
                    if (((int) Math.pow(2, j) & i) == Math.pow(2, j)) {
                        matchItemList.add(normalItemArray[j]);
                    }
                }
                ArrayList<HotWordsItemData> dataList = new ArrayList<HotWordsItemData>(matchItemList);
                dataList.addAll(cptHotWordMap.values());
                if (getLineWidth(dataList) <= HotWordsViewConfig.Companion.getPageWidth()) {
                    return matchItemList;
                }
            }
            return null;
        }

        // 获取连续排列规则的词条
        private static List<HotWordsItemData> getMatchCptList(
                HotWordsItemData[] normalItemArray,
                Map<Integer, HotWordsItemData> cptHotWordMap,
                int cptLength,
                int maxCptIndex
        ) {
            // Builds one row in slot order. With no gaps it returns the cpt words sorted by slot
            // if they fit, else an empty list. Otherwise it picks a fitting subset of cptLength
            // ordinary words and interleaves it with the cpt words.
            List<HotWordsItemData> finalItemList = new ArrayList<HotWordsItemData>();
            if (cptLength == 0) {
                if (getLineWidth(cptHotWordMap.values()) <= HotWordsViewConfig.Companion.getPageWidth()) {
                    List<Integer> keyList = new ArrayList(cptHotWordMap.keySet());
                    Collections.sort(keyList);
                    for (Integer key : keyList) {
                        finalItemList.add(cptHotWordMap.get(key));
                    }
                }
            } else {
                Set<HotWordsItemData> matchItemList = getMatchCombination(normalItemArray, cptLength, cptHotWordMap);
                if (!CollectionUtils.isEmpty(matchItemList)) {
                    LinkedList<HotWordsItemData> sequenceList = new LinkedList<HotWordsItemData>(matchItemList);
                    LinkedList<Integer> indexList = new LinkedList<Integer>(cptHotWordMap.keySet());
                    Collections.sort(indexList);
                    while (!indexList.isEmpty()) {
                        int oldIndex = finalItemList.size();
                        int newIndex = indexList.removeFirst();
                        // Ordinary words fill the row until it reaches the next cpt slot, then the
                        // cpt word takes that slot, and leftovers go at the end. Example: slots 0
                        // and 3 with words A and B give c0, A, B, c3, while slots 0 and 1 give c0,
                        // c1, A, B.
                        for (int i = oldIndex; i < newIndex; i++) {
                            finalItemList.add(sequenceList.removeFirst());
                        }
                        finalItemList.add(cptHotWordMap.get(newIndex));
                    }
                    if (!sequenceList.isEmpty()) {
                        finalItemList.addAll(sequenceList);
                    }
                    return finalItemList;
                } else {
                    // With no fitting subset it retries with one fewer gap, but only while the row
                    // would still reach the highest cpt slot. Example: slots 0 and 1 (max 1) step
                    // through 2, 1 and 0 gaps, while slots 0 and 3 (max 3) stop at 2, because 1 +
                    // 2 is not above 3.
                    boolean isMatch = ((cptLength - 1) + cptHotWordMap.size()) > maxCptIndex;
                    if (((cptLength - 1) >= 0) && isMatch) {
                        return getMatchCptList(normalItemArray, cptHotWordMap, cptLength - 1, maxCptIndex);
                    }
                }
            }
            return finalItemList;
        }

        private static TextPaint getTextPaint(final Context context, float textSize) {
            // A throwaway TextView supplies a paint with the context's default text settings; only
            // the size is overridden.
            TextView textView = new TextView(context);
            final TextPaint textPaint = textView.getPaint();
            textPaint.setTextSize(textSize);
            return textPaint;
        }

        /**
         * The width one item needs on a row, used to drop words that cannot fit even alone.
         */
        private static int getWordsLineWidth(HotWordsItemData itemData) {
            return itemData.getWordWidth() + HotWordsViewConfig.Companion.getMinSizePadding() + HotWordsViewConfig.Companion.getSizeMargin(); // 此处加上min padding, 为了排版正确
        }

        /**
         * Bare word widths only; caculatePadding subtracts the margins itself.
         */
        public static int getWordsWidth(Collection<HotWordsItemData> itemDatas) {
            int width = 0;
            for (HotWordsItemData itemData : itemDatas) {
                width += itemData.getWordWidth();
            }
            return width;
        }

        /**
         * 是否为连续排列的词条
         */
        private static boolean isCptHotWords(HotWordsItemData data) {
            // Only positions 1, 2 and 4 count; any other position is treated as an ordinary word.
            return (data.getWordPosition() != null)
                    && ((data.getWordPosition() == 1)
                    || (data.getWordPosition() == 2)
                    || (data.getWordPosition() == 4));
        }

        /**
         * Row width at minimum spacing: each item's word width plus min padding plus one margin.
         * Both subset searches use it as their fit test.
         */
        private static int getLineWidth(Collection<HotWordsItemData> itemDatas) {
            int width = 0;
            width += itemDatas.size() * HotWordsViewConfig.Companion.getMinSizePadding();
            width += itemDatas.size() * HotWordsViewConfig.Companion.getSizeMargin();
            for (HotWordsItemData itemData : itemDatas) {
                width += itemData.getWordWidth();
            }
            return width;
        }

        /**
         * 测量热词的宽度
         *
         * @param textPaint 标题的paint
         * @param tagPaint  标签的paint
         * @param data      当前词条
         */
        private static void measureHotWords(TextPaint textPaint, TextPaint tagPaint, HotWordsItemData data) {
            // Item width is the word's text width plus, when the tag is valid, the tag text with
            // its horizontal padding and the spacing between word and tag. The tag width is also
            // stored on its own.
            int itemWidth = 0;
            itemWidth += (int) textPaint.measureText(data.getWord());
            if (data.isWordTagValid()) {
                int tagWidth = HotWordsViewConfig.Companion.getWordsTagHorizontalPadding() + (int) tagPaint.measureText(data.getWordTag());
                data.setWordTagWidth(tagWidth);
                itemWidth += tagWidth;
                itemWidth += HotWordsViewConfig.Companion.getWordsTagHorizontalSpacing();
            }
            data.setWordWidth(itemWidth);
        }

        /**
         * Greedy packing, where firstLineTagNum is the row number to start at and packing stops
         * once it reaches 6. Each visited item is appended to finalItems at once, so an item later
         * pushed past the limit has to be removed again.
         */
        private static void parseHotWords(List<HotWordsItemData> finalItems, List<HotWordsItemData> normalItems, int firstLineTagNum) {
            final int pageWidth = HotWordsViewConfig.Companion.getPageWidth();
            int currentLineTotalWidth = 0;
            final List<HotWordsItemData> currentLineItems = new ArrayList<HotWordsItemData>();
            int index = 0;
            while (index < normalItems.size()) {
                if (firstLineTagNum >= 6) {
                    break;
                }
                HotWordsItemData hotWordsItemData = normalItems.get(index);
                finalItems.add(hotWordsItemData);
                int itemLocalOriginalWidth = hotWordsItemData.getWordWidth();
                hotWordsItemData.setWordWidth(itemLocalOriginalWidth);
                if (currentLineItems.size() == 0) {
                    currentLineItems.add(hotWordsItemData);
                    currentLineTotalWidth += itemLocalOriginalWidth;
                    index++;
                } else {
                    int oldWidth = currentLineTotalWidth;
                    currentLineTotalWidth += itemLocalOriginalWidth;
                    // The item fits when the word widths plus min padding and one margin for every
                    // item, the new one included, stay within the page.
                    if (currentLineTotalWidth // 此处加上min padding, 为了排版正确
                            + (currentLineItems.size() + 1) * HotWordsViewConfig.Companion.getMinSizePadding()
                            + (currentLineItems.size() + 1) * HotWordsViewConfig.Companion.getSizeMargin() <= pageWidth) {
                        currentLineItems.add(hotWordsItemData);
                        index++;
                    } else {
                        int lastLineTagPadding = caculatePadding(
                                pageWidth,
                                oldWidth,
                                currentLineItems.size()
                        );
                        int currentLineTagPadding = caculatePadding(
                                pageWidth,
                                currentLineTotalWidth,
                                currentLineItems.size() + 1
                        );
                        // On overflow the row closes. If adding the item would leave each item
                        // under half the min padding per side, the old row keeps its own padding
                        // and the item starts the next row. Otherwise the item joins the row and
                        // the row closes with it.
                        boolean moveToNextLine = (currentLineTagPadding * 2) < (HotWordsViewConfig.Companion.getMinSizePadding());
                        if (moveToNextLine) {
                            setPadding(currentLineItems, lastLineTagPadding, firstLineTagNum);
                            currentLineItems.clear();
                            currentLineItems.add(hotWordsItemData);
                            currentLineTotalWidth = itemLocalOriginalWidth;
                            index++;
                        } else {
                            currentLineItems.add(hotWordsItemData);
                            currentLineTotalWidth = 0;
                            setPadding(currentLineItems, currentLineTagPadding, firstLineTagNum);
                            currentLineItems.clear();
                            index++;
                        }
                        firstLineTagNum++;
                        // When the limit is hit just after the item opened a new row, that item
                        // would sit on row 6, so it is taken back out of finalItems.
                        if (firstLineTagNum >= 6 && moveToNextLine) {
                            finalItems.remove(hotWordsItemData);
                            currentLineItems.clear();
                            break;
                        }
                    }
                }
            }

            // The last, partly filled row gets padding from its own width and item count.
            if (currentLineItems.size() > 0) {
                setPadding(currentLineItems, caculatePadding(
                        pageWidth,
                        currentLineTotalWidth,
                        currentLineItems.size()
                ), firstLineTagNum);
            }
        }

        /**
         * Stamps the row number, per-side padding and total item width (word width plus both
         * paddings) onto each item.
         */
        private static void setPadding(Collection<HotWordsItemData> items, int padding, int linesNum) {
            for (HotWordsItemData itemData : items) {
                itemData.setPadding(padding);
                itemData.setLinesNum(linesNum);
                itemData.setItemWidth(itemData.getWordWidth() + 2 * padding);
            }
        }
    }
}
