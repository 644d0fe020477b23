/*
 * App row for a recommended app, built on BaseAppItem. rebind(RecommendAppInfo) unbinds the
 * previous app, stores the recommendation with its AppInfo and RefInfo, and hands off to
 * rebindCommon. The content hook fills in the name, a total download size and a shrunk icon, then
 * loads the icon. The status hook rebinds the download-button container. unbind detaches the
 * container, resets the icon and cancels its load before the base unbind, and click and exposure
 * tracking go to the stored recommendation.
 */
package com.xiaomi.appuniverse.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.ImageLoadable;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.Trace;
import com.xiaomi.appuniverse.widget.BaseAppItem;

import java.util.ArrayList;

public class RecommendVerticalAppItem extends BaseAppItem implements ImageLoadable {
    private static final String TAG = "RecommendAppItem";
    protected ActionContainer actionContainer;
    protected ImageSwitcher icon;
    protected RecommendAppInfo mRecommendAppInfo;
    protected TextView nameTv;
    protected TextView sizeTv;

    public RecommendVerticalAppItem(Context context) {
        super(context);
    }

    public RecommendVerticalAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecommendVerticalAppItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The placeholder is set before the pending load is cancelled, so the row shows the
     * placeholder rather than the previous app's icon.
     */
    protected void cancelLoadImage() {
        ImageLoader.getImageLoader().bindImagePlaceHolder(this.icon, R.drawable.place_holder_icon);
        ImageLoader.getImageLoader().cancelLoadingViewImage(this.icon);
    }

    /**
     * Adds the expansion size (only when positive) to the APK size. For apps that are not of the
     * normal type, it also adds the size of each dependency found by AppInfo.get that
     * canInstallOrUpdate. Example: APK 10 MB, no expansion and one installable 5 MB dependency
     * gives 15 MB. Dependencies that are unknown or cannot be installed add nothing.
     */
    protected long getOriginalSize(AppInfo app) {
        long sum;
        if (app.expansionSize > 0) {
            sum = app.expansionSize + app.getApkSize();
        } else {
            sum = app.getApkSize();
        }
        if (app.appType != AppInfo.APP_TYPE_NORMAL) {
            ArrayList<String> dependencies = app.dependencies;
            if (dependencies != null && dependencies.size() > 0) {
                for (String item : app.dependencies) {
                    AppInfo depend = AppInfo.get(item);
                    if (depend != null && depend.canInstallOrUpdate()) {
                        // The recursion applies the same rule to the dependency, so its own
                        // installable dependencies count too.
                        sum += getOriginalSize(depend);
                    }
                }
            }
        }
        return sum;
    }

    public void loadImage() {
        Trace.beginSection("loadImage");
        ImageUtils.loadAppIcon(this.icon, this.appInfo);
        Trace.endSection();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        this.icon = (ImageSwitcher) findViewById(R.id.icon);
        this.nameTv = (TextView) findViewById(R.id.related_name);
        this.sizeTv = (TextView) findViewById(R.id.related_size);
        this.actionContainer = (ActionContainer) findViewById(R.id.download_progress_btn);
    }

    /**
     * Tracking is skipped until a recommendation has been bound through rebind.
     */
    protected void onTrackClick() {
        if (this.mRecommendAppInfo != null) {
            this.mRecommendAppInfo.trackClick();
        }
    }

    protected void onTrackExposure() {
        if (this.mRecommendAppInfo != null) {
            this.mRecommendAppInfo.trackExposure();
        }
    }

    @SuppressLint({"DefaultLocale"})
    protected void onUpdateViewContent() {
        super.onUpdateViewContent();
        this.nameTv.setMaxLines(1);
        this.nameTv.setText(this.appInfo.displayName);
        // The size view is optional in the layout, while the name view and the icon are used
        // without a null check.
        if (this.sizeTv != null) {
            this.sizeTv.setText(TextUtils.getByteString(getOriginalSize(this.appInfo)));
        }
        // The cast requires the icon's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.icon.getLayoutParams();
        // Scales the icon to 80% of display_icon_size, truncated to an int: for example, 60 px
        // becomes 48 px.
        int iconSize = (int) (getResources().getDimension(R.dimen.display_icon_size) * 0.8d);
        lp.width = iconSize;
        lp.height = iconSize;
        this.icon.setLayoutParams(lp);
        loadImage();
    }

    protected void onUpdateViewStatus() {
        super.onUpdateViewStatus();
        // Layouts without a download button skip the rebind.
        if (this.actionContainer != null) {
            Trace.beginSection("ActionContainer.rebind");
            this.actionContainer.rebind(this.appInfo, this.refInfo);
            Trace.endSection();
        }
    }

    public void rebind(RecommendAppInfo appInfo) {
        // Unbinding first releases the old app's container and icon load before the fields point
        // to the new app.
        unbind();
        this.mRecommendAppInfo = appInfo;
        this.appInfo = appInfo.getAppInfo();
        this.refInfo = appInfo.getRefInfo();
        rebindCommon();
    }

    public void setActionButtonArrangeListener(View.OnClickListener listener) {
        if (this.actionContainer != null) {
            // Has no effect when the layout has no action container.
            this.actionContainer.getHelper().setAfterArrangeListener(listener);
        }
    }

    public void unbind() {
        if (this.actionContainer != null) {
            this.actionContainer.unbind();
        }
        cancelLoadImage();
        // The base unbind runs last, after this class has released its own views.
        super.unbind();
    }
}
