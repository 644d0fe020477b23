/*
 * AppCompatImageView with no added behaviour; its three constructors pass their arguments to the
 * parent, so it can be built in code or inflated from XML.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MarketImageView extends AppCompatImageView {
    public MarketImageView(Context context) {
        super(context);
    }

    public MarketImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarketImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
