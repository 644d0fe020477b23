/*
 * Wraps one recommendation card and delays inflating it until initView is called. bindData stores
 * the app, ref and folder, and forwards them only once the inner card exists. initView inflates
 * the ViewStub on its first call, then binds if an app is stored and the folderId is positive. A
 * click on the container outside the card finishes the hosting Activity.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.market.sdk.AppstoreAppInfo;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.model.RefInfo;

public class DesktopRecommendDetailView extends FrameLayout {
    private DesktopRecommendAppDetailView mAppDetailView;
    private AppstoreAppInfo mAppInfo;
    private long mFolderId;
    private boolean mIsInited;
    private RefInfo mRefInfo;
    private ViewStub mStub;

    public DesktopRecommendDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
    }

    public void bindData(AppstoreAppInfo appInfo, RefInfo refInfo, long folderId) {
        mAppInfo = appInfo;
        mRefInfo = refInfo;
        mFolderId = folderId;
        if (mAppDetailView != null) {
            mAppDetailView.bindData(mAppInfo, mRefInfo, mFolderId);
        }
    }

    public void initView() {
        if (!mIsInited) {
            mIsInited = true;
            mAppDetailView = (DesktopRecommendAppDetailView) mStub.inflate();
        }
        // A folderId of 0 or less skips binding and leaves the inflated card empty.
        if (mAppDetailView != null && mAppInfo != null && mFolderId > 0) {
            mAppDetailView.bindData(mAppInfo, mRefInfo, mFolderId);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        mStub = (ViewStub) findViewById(R.id.root_stub);
    }

    /**
     * Asks the parent DesktopRecommendView to animate this item away; the parent must be that
     * type.
     */
    public void remove() {
        ((DesktopRecommendView) getParent()).removeItem(this);
    }
}
