/*
 * A tip row showing an image and a text line, inflated from a layout into this FrameLayout. The
 * constructor finds the image, tip and divider views, disables the view and enlarges the divider
 * margins for large font scales; setImageRes and setTip then update the two content views.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.ResourceUtils;

public class SearchTipView extends FrameLayout {

    private ImageView mImageView;
    private TextView mTipTextView;
    private View divider;

    public SearchTipView(Context context) {
        this(context, null);
    }

    public SearchTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.search_tip_view, this, true);
        mImageView = (ImageView) findViewById(R.id.image);
        mTipTextView = (TextView) findViewById(R.id.tip);
        divider = findViewById(R.id.divider);
        setEnabled(false);
        fitBigTextSize();
    }

    /**
     * At a font scale of 1.3 or more, sets both the top and bottom divider margins to 12dp. The
     * cast requires the divider's parent to be a LinearLayout.
     */
    private void fitBigTextSize() {
        if (getResources().getConfiguration().fontScale >= 1.3f) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
            layoutParams.bottomMargin = ResourceUtils.dp2px(12);
            layoutParams.topMargin = ResourceUtils.dp2px(12);
        }
    }

    public void setImageRes(int resId) {
        mImageView.setImageResource(resId);
    }

    public void setTip(CharSequence tip) {
        mTipTextView.setText(tip);
    }
}
