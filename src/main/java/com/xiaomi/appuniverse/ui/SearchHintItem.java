/*
 * A single hint row that shows the text and a tip icon and turns clicks into listener calls. bind
 * must run once after inflation to find the child views and attach the click handler. rebind then
 * sets the text, the icon and an Integer tag, and the click handler reads that tag to choose
 * between selecting the hint and clearing history.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;

public class SearchHintItem extends LinearLayout {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_CLEAR = -1;

    private TextView mHint;
    private ImageView mTip;

    private SearchHintAdapterBase.OnHintActionListener mListener;

    private View.OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener == null) {
                return;
            }

            // rebind must have run before a click, since the tag it sets is unboxed here.
            int type = (Integer) v.getTag();

            switch (type) {

                case TYPE_ITEM:
                    mListener.onSelect(mHint.getText().toString(), "suggestion");
                    break;
                case TYPE_CLEAR:
                    mListener.onDelete();
                    break;
                default:
            }
        }
    };

    public SearchHintItem(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(SearchHintAdapterBase.OnHintActionListener listener) {
        mHint = findViewById(R.id.hint);
        mTip = findViewById(R.id.tip);
        mListener = listener;
        setOnClickListener(mOnClickListener);
    }

    public String getHint() {
        // Null until bind has found the text view.
        return mHint != null ? mHint.getText().toString() : null;
    }

    public void rebind(String hint, boolean isHistory, int position, int count) {
        mHint.setText(hint);
        setTag(TYPE_ITEM);
        // In history mode the last adapter position is the clear row; e.g. with six rows, position
        // 5 gets TYPE_CLEAR and the clear icon, while other rows get the history tip.
        if (isHistory && position == count -1) {
            setTag(TYPE_CLEAR);
            mTip.setVisibility(VISIBLE);
            mTip.setBackgroundResource(R.drawable.search_clear_tip);
        } else {
            mTip.setVisibility(VISIBLE);
            mTip.setBackgroundResource(isHistory ?
                    R.drawable.search_history_tip :
                    R.drawable.search_suggest_tip);
        }
    }
}
