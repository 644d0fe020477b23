/*
 * Shows an app's icon, name, developer, size, rating and category in a frame that stays hidden
 * until a non-null AppInfo is bound. Child views are found in onFinishInflate. rebind stores the
 * app, runs each updater and then makes the frame visible. Each updater skips its field when the
 * layout lacks that child, so a layout may include only some of them.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.data.AppInfoBindable;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ViewUtils;
import com.xiaomi.appuniverse.widget.CommonRatingBar;

public class AppInfoView extends FrameLayout implements
		AppInfoBindable {
	private ImageSwitcher mIconView;
	private TextView mNameView;
	private TextView mDeveloper;
	private TextView mSizeView;
	private CommonRatingBar mRatingView;
	private TextView mCateView;

	private AppInfo mAppInfo;

	public AppInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Hidden from the start, so an empty frame never shows before rebind supplies data.
		setVisibility(GONE);
	}

	private void updateIcon() {
		if (mIconView != null) {
			// ImageUtils picks the icon image from the app, and it is handed to the loader
			// together with a placeholder drawable.
			Image iconImage = ImageUtils.getDefaultIconInMarket(mAppInfo);
			ImageLoader.getImageLoader().loadImage(mIconView, iconImage, R.drawable.place_holder_icon);
		}
	}

	@Override
	public AppInfo getAppInfo() {
		return mAppInfo;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		mIconView = (ImageSwitcher) ViewUtils.getViewById(this, R.id.icon);
		mNameView = (TextView) ViewUtils.getViewById(this, R.id.name);
		mDeveloper = (TextView) ViewUtils.getViewById(this, R.id.developer);
		mSizeView = (TextView) ViewUtils.getViewById(this, R.id.size);
		mRatingView = (CommonRatingBar) ViewUtils.getViewById(this, R.id.ratingbar);
		mCateView = (TextView) ViewUtils.getViewById(this, R.id.category);
	}

	@Override
	public void rebind(AppInfo appinfo) {
		// A null app is ignored, and the previous app and visibility stay as they were.
		if (appinfo == null) {
			return;
		}

		mAppInfo = appinfo;
		updateIcon();
		updateTitle();
		updateDeveloper();
		updateSize();
		updateRating();
		updateCategory();

		setVisibility(VISIBLE);
	}

	@Override
	public void unbind() {
    }

	/**
	 * The public updaters read mAppInfo, so rebind must have stored an app before any of them is
	 * called.
	 */
	public void updateCategory() {
		if (mCateView != null) {
			mCateView.setText(mAppInfo.getDisplayCategoryName());
		}
	}

	public void updateDeveloper() {
		if (mDeveloper != null) {
			mDeveloper.setVisibility(VISIBLE);
			mDeveloper.setText(mAppInfo.developer);
		}
	}

	public void updateRating() {
		if (mRatingView != null) {
			// Touch is turned off on the rating bar, and the rating is cast to float before it is
			// set.
			mRatingView.setCanTouch(false);
			mRatingView.setRating((float) mAppInfo.rating);
		}
	}

	public void updateSize() {
		if (mSizeView != null) {
			mSizeView.setText(TextUtils.getByteString(mAppInfo.getApkSize()));
		}
	}

	public void updateTitle() {
		if (mNameView != null) {
			mNameView.setText(mAppInfo.displayName);
		}
	}
}
