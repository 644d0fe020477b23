/*
 * Renders one search suggestion: the word, with occurrences of the current search keyword tinted
 * in a separate colour, and an icon that is either a remote image or a bundled default. onBindData
 * stores the fragment context first because span building reads the keyword from its analytics
 * params and the icon URL may fall back to its thumbnail. The bound bean also serves as the item's
 * ref info for analytics.
 */
package com.xiaomi.appuniverse.business_ui.search.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.componentbeans.BaseNativeBean;
import com.xiaomi.appuniverse.common.component.componentbeans.ItemRefInfoInterface;
import com.xiaomi.appuniverse.common.component.componentbeans.SearchSugWords;
import com.xiaomi.appuniverse.common.component.itembinders.IBindable;
import com.xiaomi.appuniverse.common.component.itembinders.ISimpleAnalyticInterface;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.GlideUtil;
import com.xiaomi.appuniverse.util.TalkBackUtil;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.UriUtils;

/**
 * 搜索联想词item view
 */
public class SearchSugWordsItemView extends RelativeLayout implements IBindable, ISimpleAnalyticInterface {

    private TextView mWordView;
    private ImageView mIconView;

    private SearchSugWords mSugWords;

    private INativeFragmentContext<BaseFragment> mNativeContext;

    private String mParentThumbnail;

    public SearchSugWordsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindData(INativeFragmentContext<BaseFragment> baseFragment, BaseNativeBean baseNativeBean,
                           int position) {
        // Rebinding the same bean instance does nothing, so the spans and the icon are built once
        // per bean object.
        if (mSugWords == baseNativeBean) {
            return;
        }
        mNativeContext = baseFragment;
        mSugWords = (SearchSugWords) baseNativeBean;
        setSugWords(mSugWords);
        setSugIcon(mSugWords);
    }

    private Spannable getWordSpannable(SearchSugWords searchSugWords) {
        String words = searchSugWords.getWord();
        // An empty word yields null, which clears the TextView.
        if (TextUtils.isEmpty(words)) {
            return null;
        }
        int key_word_color = AppGlobals.getResources().getColor(DarkUtils.adaptDarkRes(R.color.color_999999, R.color.white_40_transparent));
        int common_word_color = AppGlobals.getResources().getColor(DarkUtils.adaptDarkRes(R.color.color_151515, R.color.color_B3B3B3));
        // The highlight key is the keyword analytics param; if it is empty, the loop is skipped
        // and the whole word gets the common colour from the tail span below.
        String finalKey = mNativeContext.getAnalyticsParams().get("keyword");
        String tmpWords = words;
        SpannableString spanString = new SpannableString(words);
        int curPosition = 0;
        if (!TextUtils.isEmpty(finalKey)) {
            int keyLength = finalKey.length();
            // index is measured in tmpWords, the text after the previous match, while curPosition
            // is the absolute offset in words where tmpWords starts. E.g. word abcab, key ab: the
            // first match at 0 is tinted [0,2) and curPosition becomes 2. tmpWords is then cab
            // with index 1, so [2,3) gets the common colour, [3,5) the key colour, and curPosition
            // becomes 5.
            int index = tmpWords.indexOf(finalKey);
            while (index != -1) {
                if (index == curPosition) {
                    ForegroundColorSpan foreKeySpan = new ForegroundColorSpan(key_word_color);
                    spanString.setSpan(foreKeySpan, curPosition, curPosition + keyLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    curPosition += keyLength;
                } else {
                    ForegroundColorSpan foreKeySpan = new ForegroundColorSpan(common_word_color);
                    spanString.setSpan(foreKeySpan, curPosition, curPosition + index, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    ForegroundColorSpan foreRemainSpan = new ForegroundColorSpan(key_word_color);
                    spanString.setSpan(foreRemainSpan, curPosition + index, curPosition + index
                            + keyLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    curPosition += (index + keyLength);
                }
                tmpWords = tmpWords.substring(index + finalKey.length());
                index = tmpWords.indexOf(finalKey);
            }
        }
        // Whatever follows the last match, or the whole word when nothing matched, gets the common
        // colour.
        if (curPosition < words.length()) {
            ForegroundColorSpan charSpan = new ForegroundColorSpan(common_word_color);
            spanString.setSpan(charSpan, curPosition, words.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spanString;
    }

    private void setSugIcon(SearchSugWords searchSugWords) {
        // With an icon value, the full URL is built once and cached on the bean through
        // setIconUrl; the base is mParentThumbnail, falling back to the fragment context's
        // thumbnail.
        if (!TextUtils.isEmpty(searchSugWords.getIcon())) {
            String iconUrl = searchSugWords.getIconUrl();
            if (TextUtils.isEmpty(iconUrl)) {
                String oriUrl = mParentThumbnail;
                if (TextUtils.isEmpty(oriUrl)) {
                    oriUrl = mNativeContext.getThumbnail();
                }
                iconUrl = UriUtils.getImageUrl(oriUrl, searchSugWords.getIcon(), -1, -1, 80);
                searchSugWords.setIconUrl(iconUrl);
            }
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mIconView.getLayoutParams();
            layoutParams.width = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dp_21_0909);
            layoutParams.height = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dp_20_3636);
            mIconView.setScaleType(ImageView.ScaleType.FIT_XY);
            // The bundled suggestion icon serves as both the placeholder and the error image.
            GlideUtil.load(getContext(), mIconView, iconUrl, R.drawable.icon_search_sug, R.drawable.icon_search_sug, false);
        } else {
            // Without an icon value, the smaller bundled icon is shown in its light or dark
            // variant.
            RelativeLayout.LayoutParams layoutParams = (LayoutParams) mIconView.getLayoutParams();
            layoutParams.width = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dp_13_09);
            layoutParams.height = AppGlobals.getResources().getDimensionPixelOffset(R.dimen.dp_13_81);
            mIconView.setScaleType(ImageView.ScaleType.FIT_XY);
            mIconView.setImageResource(DarkUtils.adaptDarkRes(R.drawable.icon_search_sug, R.drawable.icon_search_sug_dark));
        }
    }

    private void setSugWords(SearchSugWords searchSugWords) {
        mWordView.setText(getWordSpannable(searchSugWords));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mWordView = findViewById(R.id.sug_words);
        mIconView = findViewById(R.id.sug_icon);
        // Elder mode fixes the word at 24sp; with TalkBack on, both the word and the icon are
        // hidden.
        if (ElderChecker.INSTANCE.isElderMode()) {
            mWordView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
        if (TalkBackUtil.INSTANCE.isTalkBackEnable()) {
            mWordView.setVisibility(View.GONE);
            mIconView.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public ItemRefInfoInterface getItemRefInfoInterface() {
        // Null until the first bind.
        return mSugWords;
    }

    public void setParentThumbnail(String parentThumbnail) {
        // Only affects icon URLs not yet cached on a bean, so it must be set before that bean is
        // bound.
        mParentThumbnail = parentThumbnail;
    }

}
