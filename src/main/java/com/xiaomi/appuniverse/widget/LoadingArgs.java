/*
 * Holds the texts, images, flags and callbacks that LoadResultView reads to draw each load result.
 * newInstance fills the error texts, the retry text and the error images from resources, while the
 * success fields stay null until set. Images come in plain and immersive pairs, and the getters
 * pick one of each pair by the immersive flag. Some setters return the instance for chaining and
 * others return nothing.
 */
package com.xiaomi.appuniverse.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.view.AnimatedRotateDrawable;
import com.xiaomi.appuniverse.util.ActivityMonitor;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.UIUtils;

public class LoadingArgs {
    private String networkErrorText;
    private String serverErrorText;
    private Drawable networkErrorImg;
    private Drawable serverErrorImg;
    private Drawable immersiveNetworkErrorImg;
    private Drawable immersiveServerErrorImg;
    private String retryBtnText;
    /**
     * Null means LoadResultView shows no retry button and registers no auto-refresh.
     */
    private Refreshable refreshable = null;
    private String loadingText;
    private String successText;
    private String successBtnText;
    /**
     * Built for each instance when the object is created, before the constructor body runs.
     */
    private Drawable progressDrawable =
            new AnimatedRotateDrawable(UIUtils.getLoadingProgressDrawable()).asDrawable();
    private Drawable successImg;
    private boolean needSuccessBtn = false;
    /**
     * By default a result image is shown and a success button is not.
     */
    private boolean needResultImage = true;
    private boolean isImmersiveLoadingStyle = false;

    private LoadingArgs(Context context) {
        Resources resources = context.getResources();
        // Both default images are one Drawable object, so state set on it through either getter,
        // such as bounds or a colour filter, shows in both until a setter replaces one. The two
        // immersive images share one object in the same way.
        networkErrorImg = serverErrorImg = resources.getDrawable(R.drawable.native_network_error);
        networkErrorText = resources.getString(R.string.no_network);
        serverErrorText = resources.getString(R.string.loading_server_error);
        retryBtnText = resources.getString(R.string.loading_retry);
        immersiveServerErrorImg = resources.getDrawable(R.drawable.native_network_error_immersive);
        immersiveNetworkErrorImg = immersiveServerErrorImg;
    }

    public static LoadingArgs newInstance(Context context) {
        return new LoadingArgs(context);
    }

    /**
     * The default success action passes the search-activity intent from MarketUtils to
     * startSearchActivity on the activity from ActivityMonitor, and does nothing when that
     * activity is null.
     */
    private View.OnClickListener successBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = ActivityMonitor.getCurrentActivity();
            if (activity != null) {
                Intent intent = MarketUtils.getSearchActivityIntent();
                MarketUtils.startSearchActivity(activity, intent, false);
            }
        }
    };

    public String getLoadingText() {
        return loadingText;
    }

    public Drawable getNetworkErrorImg() {
        // The immersive images have no setters, so while the immersive style is on,
        // setNetworkErrorImg and setServerErrorImg don't change what is returned.
        return isImmersiveLoadingStyle ? immersiveNetworkErrorImg : networkErrorImg;
    }

    public String getNetworkErrorText() {
        return networkErrorText;
    }

    public Drawable getProgressDrawable() {
        return progressDrawable;
    }

    public Refreshable getRefreshable() {
        return refreshable;
    }

    public String getRetryBtnText() {
        return retryBtnText;
    }

    public Drawable getServerErrorImg() {
        return isImmersiveLoadingStyle ? immersiveServerErrorImg : serverErrorImg;
    }

    public String getServerErrorText() {
        return serverErrorText;
    }

    public View.OnClickListener getSuccessBtnListener() { //成功按钮的点击监听
        return successBtnListener;
    }

    public String getSuccessBtnText() { //成功后显示的按钮字符串
        return successBtnText;
    }

    public Drawable getSuccessImg() {
        return successImg;
    }

    public String getSuccessText() { //成功后显示的文字
        return successText;
    }

    public boolean isImmersiveLoadingStyle() {
        return isImmersiveLoadingStyle;
    }

    public boolean isNeedResultImage() {
        return needResultImage;
    }

    public boolean isNeedSuccessBtn() {
        return needSuccessBtn;
    }

    /**
     * Switches which image the two error-image getters return; LoadResultView reads them on its
     * next stopLoading.
     */
    public void setImmersiveLoadingStyle(boolean immersiveLoadingStyle) {
        isImmersiveLoadingStyle = immersiveLoadingStyle;
    }

    public void setLoadingText(String loadingText) {
        this.loadingText = loadingText;
    }

    public void setNeedResultImage(boolean needResultImage) {
        this.needResultImage = needResultImage;
    }

    public LoadingArgs setNeedSuccessBtn(boolean needSuccessBtn) {
        this.needSuccessBtn = needSuccessBtn;
        return this;
    }

    public LoadingArgs setNetworkErrorImg(Drawable networkErrorImg) {
        this.networkErrorImg = networkErrorImg;
        return this;
    }

    public LoadingArgs setRefreshable(Refreshable refreshable) {
        this.refreshable = refreshable;
        return this;
    }

    public void setServerErrorImg(Drawable serverErrorImg) {
        this.serverErrorImg = serverErrorImg;
    }

    /**
     * Replaces the default search action. Passing null makes LoadResultView hide the success
     * button.
     */
    public void setSuccessBtnListener(View.OnClickListener successBtnListener) {
        this.successBtnListener = successBtnListener;
    }

    /**
     * The success button appears only if this text is non-empty and setNeedSuccessBtn(true) has
     * also been called.
     */
    public LoadingArgs setSuccessBtnText(String successBtnText) {
        this.successBtnText = successBtnText;
        return this;
    }

    public LoadingArgs setSuccessImg(Drawable successImg) {
        this.successImg = successImg;
        return this;
    }

    public LoadingArgs setSuccessText(String successText) {
        this.successText = successText;
        return this;
    }
}
