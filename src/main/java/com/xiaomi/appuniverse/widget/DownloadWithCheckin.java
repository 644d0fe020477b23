/*
 * Row holding a download view and a check-in view that is inflated from a stub only when first
 * needed. show decides which of the two appear and then sets the end padding to match. The other
 * methods pass settings straight to the download view. onFinishInflate must run first, because
 * later calls use the views it looks up without null checks.
 */
package com.xiaomi.appuniverse.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AccountLogoutMsg;
import com.xiaomi.appuniverse.ui.NewCheckInView;

public class DownloadWithCheckin extends LinearLayout {

    private static final String TAG = "DownloadWithCheckin";
    private MainDownloadView downloadView;
    private NewCheckInView checkin;
    private ViewStub checkInViewStub;
    /**
     * These start as download shown and check-in hidden, so a first show(true, false) keeps the
     * padding from the layout.
     */
    private boolean mShowDownload = true;
    private boolean mShowCheckin = false;


    public DownloadWithCheckin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    private void initPadding(boolean showDownload, boolean showCheckin) {
        // The end padding depends only on the check-in flag. For example, show(true, true) applies
        // dp_21_81, and a later show(true, false) returns to download_view_padding_end.
        if (showDownload != mShowDownload || showCheckin != mShowCheckin) {
            mShowDownload = showDownload;
            mShowCheckin = showCheckin;
            setPadding(getPaddingLeft(), getPaddingTop(),
                    getResources().getDimensionPixelOffset(mShowCheckin ? R.dimen.dp_21_81 : R.dimen.download_view_padding_end),
                    getPaddingBottom());
        }
    }



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        checkInViewStub =  findViewById(R.id.checkin_view_stub);
        downloadView = findViewById(R.id.download_view);
    }

    public void initView(String pageFrom) {
        downloadView.initView(pageFrom);
    }

    public void setDownloadIconAlpha(float alpha) {
        downloadView.setAlpha(alpha);
    }

    public void setDownloadIconColor(int color) {
        downloadView.setDownloadIconColor(color);
    }

    public void setCheckInViewVisibleToUser(boolean isVisibleToUser, String tabTag) {
        if (checkin == null) {
            // Inflated even when hiding, so after this call a check-in view always exists.
            checkin = (NewCheckInView) checkInViewStub.inflate();
        }
        checkin.setVisibleToUser(isVisibleToUser);
        if (isVisibleToUser) {
            checkin.setTabTag(tabTag);
        }
    }

    /**
     * 沉浸式模式下设置downloadView的进度条颜色
     * @param immersiveMode
     */
    public void setImmersiveProgressColor(boolean immersiveMode) {
        downloadView.setDownloadProgressColor(immersiveMode);
    }

    public void show(boolean showDownload, boolean showCheckin) {
        if (showDownload) {
            downloadView.setVisibility(View.VISIBLE);
        } else {
            downloadView.setVisibility(View.GONE);
        }
        if (checkin == null) {
            // With no check-in view yet, hiding needs no action and the stub stays uninflated.
            if (showCheckin) {
                checkin = (NewCheckInView) checkInViewStub.inflate();
                checkin.onShow(new AccountLogoutMsg());
            }
        } else {
            if (showCheckin) {
                checkin.onShow(new AccountLogoutMsg());
            } else {
                checkin.onHide();
            }
        }

        // 为了针对checkin view与download不同padding,根据checkin的显示与否,重设padding
        initPadding(showDownload, showCheckin);
    }

    public void resetDownloadIconUi() {
        downloadView.resetDownloadIconUi();
    }
}
