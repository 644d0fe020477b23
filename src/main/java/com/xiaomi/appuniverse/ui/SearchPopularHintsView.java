/*
 * Lays out popular hints as clickable chips that flow left to right and wrap onto new rows.
 * updateData inflates one chip per string, colours it from the text's hash and routes its clicks
 * to onSelect with type hotSuggestion. onMeasure computes each chip's position and stores it in
 * the child's LayoutParams. onLayout only applies those positions, offset by padding, so it
 * depends on onMeasure having run first. mGap spaces chips both across a row and between rows.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.DarkUtils;

import java.util.List;

public class SearchPopularHintsView extends ViewGroup {

    /**
     * Pixel spacing used between chips on a row and between rows; zero until setGap is called.
     */
    private int mGap;

    private SearchHintAdapterBase.OnHintActionListener mListener;

    private View.OnClickListener mOnHintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null && v instanceof TextView) {
                mListener.onSelect(((TextView)v).getText().toString(), "hotSuggestion");
            }
        }
    };

    public SearchPopularHintsView(Context context) {
        super(context);
    }

    public SearchPopularHintsView(Context context,
                                  AttributeSet attrs) {
        super(context, attrs);
    }

    private View createPopularHintItem(String text) {
        View item = LayoutInflater.from(
                getContext()).inflate(R.layout.search_popular_hint_item, null);
        TextView view = item.findViewById(R.id.text);
        view.setText(text);
        view.setBackgroundResource(getItemBackgroundResource(text));
        view.setOnClickListener(mOnHintClickListener);

        return item;
    }

    private int getItemBackgroundResource(String text) {
        int backgroundResource;

        if (!TextUtils.isEmpty(text)) {
            // Adding 5 before the second modulo keeps the index in 0..4 even for negative hash
            // codes; e.g. a hash of -7 gives (-2 + 5) % 5 = 3.
            int colorIndex = (text.hashCode() % 5 + 5) % 5;

            switch (colorIndex) {
                case 0:
                default:
                    backgroundResource = R.drawable.search_popular_hint_item_text_bg;
                    break;
                case 1:
                    backgroundResource = R.drawable.search_popular_hint_item_text_bg_1;
                    break;
                case 2:
                    backgroundResource = R.drawable.search_popular_hint_item_text_bg_2;
                    break;
                case 3:
                    backgroundResource = R.drawable.search_popular_hint_item_text_bg_3;
                    break;
                case 4:
                    backgroundResource = R.drawable.search_popular_hint_item_text_bg_4;
                    break;
            }
        } else {
            backgroundResource = R.drawable.search_popular_hint_item_text_bg;
        }

        // Both the chosen background and the base one go to DarkUtils.adaptDarkRes, which returns
        // the resource actually applied.
        return DarkUtils.adaptDarkRes(backgroundResource, R.drawable.search_popular_hint_item_text_bg);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // The cast holds because onMeasure replaced each child's params with this class's
            // before layout.
            LayoutParams p = (LayoutParams) child.getLayoutParams();
            child.layout(getPaddingLeft() + p.left,
                    getPaddingTop() + p.top,
                    getPaddingLeft() + p.right,
                    getPaddingTop() + p.bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        width -= getPaddingLeft() + getPaddingRight();

        // Zero specs are the unspecified mode, so each chip is measured at its natural size.
        measureChildren(0, 0);

        int t = 0;
        int x = 0;
        int y = 0;
        int height = 0;

        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            // A chip wider than the row is clamped to the row width, so it ends up alone on its
            // own row.
            int childWidth = Math.min(child.getMeasuredWidth(), width);
            int childHeight = child.getMeasuredHeight();
            // E.g. with width 300, gap 10 and chip widths 120, 150 and 80, the first two sit at x
            // 0 and 130 and x reaches 290; then 290 + 80 > 300 sends the third chip to x 0 of a
            // new row.
            if (x + childWidth > width) {
                // start a new row below the tallest child of the current one
                t += height + mGap;
                x = 0;
                height = 0;
            }

            // y tracks the lowest chip bottom so far, which becomes the content height.
            y = Math.max(y, t + childHeight);
            LayoutParams params =
                    LayoutParams.create(x, t, x + childWidth, t + childHeight);

            child.setLayoutParams(params);

            x += childWidth + mGap;

            height = Math.max(height, childHeight);
        }

        // The width always takes the spec size. The height is the content plus vertical padding;
        // e.g. two rows of 40-pixel chips with gap 10 give 90 plus padding.
        int measuredHeight = y + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measuredHeight);
    }

    public void setGap(int gap) {
        mGap = gap;
    }

    public void setHintActionListener(SearchHintAdapterBase.OnHintActionListener listener) {
        mListener = listener;
    }

    public void updateData(List<String> populars) {
        // A null or empty list keeps the chips already shown.
        if (populars == null || populars.isEmpty()) {
            return;
        }

        // Old chips are removed first, so repeated binds of a recycled view don't pile chips up.
        removeAllViews();
        for (String popular : populars) {
            View item = createPopularHintItem(popular);
            if (item != null) {
                addView(item);
            }
        }
    }

    /**
     * Carries the chip rectangle computed in onMeasure, relative to the padded content area.
     */
    private static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams() {
            super(MATCH_PARENT, MATCH_PARENT);
        }

        int left;
        int top;
        int right;
        int bottom;

        public static LayoutParams create(int left, int top, int right, int bottom) {
            LayoutParams params = new LayoutParams();
            params.left = left;
            params.top = top;
            params.right = right;
            params.bottom = bottom;
            return params;
        }
    }
}
