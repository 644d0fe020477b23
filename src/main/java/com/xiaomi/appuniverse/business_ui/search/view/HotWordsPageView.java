/*
 * Renders one page of hot words as chips and handles taps on them. bindData turns off the spring
 * overscroll, creates the adapter on the first call and only swaps its list afterwards. The
 * adapter gets each chip view from the host activity's preloader when it can, styles it for dark
 * mode, and in convert sets its width, its tag and the bottom padding that separates lines. A tap
 * on a command item opens a page through MarketApi. Any other tap, when the host is
 * SearchActivityPhone, sends click analytics and starts a search for the word.
 */
package com.xiaomi.appuniverse.business_ui.search.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsItemData;
import com.xiaomi.appuniverse.common.component.componentbeans.HotWordsViewConfig;
import com.xiaomi.appuniverse.common.utils.MarketApi;
import com.xiaomi.appuniverse.common.utils.NativeAnalyticUtils;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.SearchActivityPhone;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.HashMap;
import java.util.List;

import miuix.animation.ITouchStyle;
import miuix.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

public class HotWordsPageView extends RecyclerView {

    private HotWordsAdapter mAdapter;

    public HotWordsPageView(Context context) {
        this(context, null);
    }

    public HotWordsPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindData(INativeFragmentContext<BaseFragment> iNativeContext,
                         List<HotWordsItemData> list) {
        setSpringEnabled(false);
        // The adapter keeps the native context from its first bind; later calls only replace the
        // list.
        if (mAdapter == null) {
            mAdapter = new HotWordsAdapter(getContext(), iNativeContext, list);
            setAdapter(mAdapter);
        } else {
            mAdapter.setData(list);
        }
    }

    class HotWordsAdapter extends BaseQuickAdapter<HotWordsItemData, BaseViewHolder>
            implements OnItemChildClickListener {

        private Context mContext;
        private int mTextVerticalPadding;
        private int mItemVerticalPadding;
        /**
         * Line number of the last item in the list passed to the constructor; setData does not
         * update it.
         */
        private int mLastLineNum;
        private int mWordViewBg;
        private int mTextColor;
        private INativeFragmentContext<BaseFragment> mNativeContext;
        private LayoutInflater mLayoutInflater;

        public HotWordsAdapter(Context context, INativeFragmentContext<BaseFragment> iNativeContext,
                List<HotWordsItemData> list) {
            // Layout id 0 because views are supplied by the onCreateDefViewHolder override, not
            // inflated by the base adapter.
            super(0);
            mContext = context;
            mNativeContext = iNativeContext;
            mLayoutInflater = LayoutInflater.from(mContext);
            mTextVerticalPadding = HotWordsViewConfig.Companion.getHotWordsVerticalPadding();
            mItemVerticalPadding = HotWordsViewConfig.Companion.getItemVerticalPadding();
            mLastLineNum = CollectionUtils.isEmpty(list) ? 0 :
                           list.get(list.size() - 1).getLinesNum();
            setNewInstance(list);
            // Only taps on the word view are routed to onItemChildClick.
            addChildClickViewIds(R.id.word);
            setOnItemChildClickListener(this::onItemChildClick);

            // Background and text colour are picked once, by dark mode at construction time, and
            // applied to every chip created.
            mWordViewBg = DarkUtils.adaptDarkRes(
                    R.drawable.component_horizontal_hot_word_bg_shape,
                    R.drawable.component_horizontal_hot_word_bg_dark_shape);
            mTextColor = AppGlobals.getResources().getColor(
                    DarkUtils.adaptDarkRes(R.color.color_666666, R.color.color_266666));
        }

        @Override
        public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            HotWordsItemData item = getItem(position);
            if (item == null) {
                return;
            }
            // Command items open a page built from the item's link fields, with
            // FLAG_ACTIVITY_CLEAR_TOP as launch mode, instead of running a search.
            if (item.getCommand()) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("url", item.getLink());
                    jsonObject.put("title", item.getLinkTitle());
                    jsonObject.put("external", item.getExternal());
                    jsonObject.put("launchMode", Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    jsonObject.put("type", 3);
                    MarketApi.Companion.loadPage(jsonObject, mContext, null);
                } catch (Exception exception) {
                    // JSON or loading failures are caught here and handed to ExceptionUtils, so a
                    // bad link does not escape the click handler.
                    ExceptionUtils.throwExceptionIfDebug(exception);
                }
            } else {
                Context context = getContext();
                // Outside SearchActivityPhone a non-command tap does nothing.
                if (context instanceof SearchActivityPhone) {
                    RefInfo refInfo = item.getItemRefInfo();
                    AnalyticParams itemClickParams = NativeAnalyticUtils.Companion
                            .createItemParams(refInfo);
                    // Ad click tracking is sent only when item params can be built from the ref
                    // info, tagged as a search action with the item's component type as source.
                    if (itemClickParams != null) {
                        itemClickParams.addExt("clickType", "searchAction");
                        itemClickParams.addExt("actionSource",
                                item.getComponentType());
                        NativeAnalyticUtils.Companion.trackNativeAdClickEvent(
                                mNativeContext.getAnalyticsParams(), itemClickParams);
                    }
                    HashMap<String, Object> oneTrackParams = OneTrackAnalyticUtils.Companion
                            .createOneTrackParams(refInfo);
                    if (oneTrackParams != null) {
                        OneTrackAnalyticUtils.trackEvent("click", oneTrackParams);
                    }

                    String word = item.getWord();
                    // A null word is searched as an empty string, with "hotSuggestion" as the
                    // query source.
                    SearchQuery query = new SearchQuery(
                            word == null ? "" : word, "hotSuggestion");
                    query.addExtraParam("", item.getAds());
                    query.addExtraParam("", item.getCpt());
                    query.addExtraParam("hotSuggestionPackageName",
                            item.getPackageName());
                    ((SearchActivityPhone) context).search(query);
                }
            }
        }

        public void setData(List<HotWordsItemData> dataList) {
            setList(dataList);
        }

        @Override
        protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // Reuses a view pre-inflated by the activity's search preloader when one is available,
            // and inflates the item layout only as a fallback.
            if (mNativeContext.getUIContext().context() instanceof SearchActivityPhone) {
                SearchActivityPhone activityPhone =
                        (SearchActivityPhone) mNativeContext.getUIContext().context();
                view = activityPhone.getSearchViewPreloader()
                        .getPreInflatedView(R.layout.component_horizontal_hot_words_item);
            }
            BaseViewHolder holder = createBaseViewHolder(view != null ? view :
                    mLayoutInflater.inflate(R.layout.component_horizontal_hot_words_item, parent,
                            false));
            TextView word = holder.getView(R.id.word);
            word.setBackgroundResource(mWordViewBg);
            word.setTextColor(mTextColor);

            // Sets up the touch feedback on the main thread with scale 1, so pressing the chip
            // does not resize it.
            ThreadUtils.runOnMainThread(() -> {
                ITouchStyle touchStyle = miuix.animation.Folme.useAt(new View[] {}).touch();
                touchStyle.setScale(1f);
                touchStyle.handleTouchOf(word, new miuix.animation.base.AnimConfig[] {});
            });
            return holder;
        }

        @Override
        protected void convert(BaseViewHolder holder,
                HotWordsItemData item) {
            TextView word = holder.getView(R.id.word);
            TextView wordTag = holder.getView(R.id.word_tag);
            setupView(word, wordTag, item);

            // No bottom padding on the last line of each three-line page or on the last line
            // overall; e.g. linesNum 2 gives (2 + 1) % 3 == 0, so no padding, while linesNum 1
            // gets mItemVerticalPadding unless it is the last line.
            if ((item.getLinesNum() + 1) % 3 == 0 || mLastLineNum == item.getLinesNum()) {
                holder.itemView.setPadding(0, 0, 0, 0);
            } else {
                holder.itemView.setPadding(0, 0, 0, mItemVerticalPadding);
            }
        }

        private void setupView(TextView word, TextView wordTag, HotWordsItemData item) {
            // The chip takes the item's precomputed width, with half a size margin on each side,
            // so neighbouring chips sit one full size margin apart.
            FrameLayout.LayoutParams wordParams = (FrameLayout.LayoutParams) word.getLayoutParams();
            wordParams.width = item.getItemWidth();
            wordParams.leftMargin = HotWordsViewConfig.Companion.getSizeMarginHalf();
            wordParams.rightMargin = HotWordsViewConfig.Companion.getSizeMarginHalf();
            // Without a tag the text is centred and the tag view is hidden; holders are reused, so
            // both branches reset gravity, padding and visibility.
            if (TextUtils.isEmpty(item.getWordTag())) {
                word.setGravity(Gravity.CENTER);
                word.setPadding(0, mTextVerticalPadding, 0, mTextVerticalPadding);
                wordTag.setVisibility(View.GONE);
            } else {
                word.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                // Left padding leaves room for the tag width, the tag-to-text spacing and the
                // item's own padding, so the text starts after the tag.
                word.setPadding(item.getWordTagWidth() + HotWordsViewConfig
                        .Companion.getWordsTagHorizontalSpacing() + item.getPadding(),
                        mTextVerticalPadding, 0, mTextVerticalPadding);

                FrameLayout.LayoutParams tagParams = (FrameLayout.LayoutParams) wordTag
                        .getLayoutParams();
                tagParams.leftMargin = item.getPadding() + HotWordsViewConfig.Companion
                        .getSizeMarginHalf();
                wordTag.setText(item.getWordTag());
                String wordTagColor = item.getWordTagColor();
                if (!TextUtils.isEmpty(wordTagColor)) {
                    // mutate() gives this tag its own drawable state, so setting its colour does
                    // not change other tags that share the same background.
                    GradientDrawable gradientDrawable = (GradientDrawable) wordTag
                            .getBackground().mutate();
                    try {
                        wordTagColor = wordTagColor.trim();
                        // A missing '#' is added so plain hex strings still parse; strings that
                        // still fail to parse are caught, and the tag keeps its default colour.
                        if (!wordTagColor.startsWith("#")) {
                            wordTagColor = "#" + wordTagColor;
                        }
                        gradientDrawable.setColor(Color.parseColor(wordTagColor));
                    } catch (Exception e) {
                        ExceptionUtils.throwExceptionIfDebug(e);
                    }
                }
                wordTag.setVisibility(View.VISIBLE);
            }
            word.setText(item.getWord());
        }
    }
}
