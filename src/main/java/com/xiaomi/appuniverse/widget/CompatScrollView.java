/*
 * A ScrollView that passes each scroll-position change, after the base class has handled it, to
 * one optional listener, along with itself and the new and old offsets.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CompatScrollView extends ScrollView {

	private OnScrollChangedListener mScrollChangeListener;

	public CompatScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A later call replaces the earlier listener, and null turns the forwarding off.
	 */
	public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangeListener) {
		this.mScrollChangeListener = onScrollChangeListener;
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(mScrollChangeListener != null) {
			mScrollChangeListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}

}
