/*
 * A frame layout that creates its own WebViewLazyLoadFragment at construction and can attach it to
 * a container through a fragment transaction. addFragment returns the same instance that
 * getFragment does.
 */
package com.xiaomi.appuniverse.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.xiaomi.appuniverse.ui.WebViewLazyLoadFragment;

public class WebViewFragmentLayout extends FrameLayout {
	protected WebViewLazyLoadFragment wrappedFragment;
	
	public WebViewFragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.wrappedFragment = new WebViewLazyLoadFragment();
	}
	
	public WebViewFragmentLayout(Context context) {
		super(context);
		this.wrappedFragment = new WebViewLazyLoadFragment();
	}
	
	public WebViewLazyLoadFragment addFragment(FragmentManager fm, final int containerId) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(containerId, wrappedFragment);
		// commit only schedules the transaction, so the fragment is not yet attached when this
		// method returns.
		ft.commit();
		return wrappedFragment;
	}

	public WebViewLazyLoadFragment getFragment() {
		return wrappedFragment;
	}
}
