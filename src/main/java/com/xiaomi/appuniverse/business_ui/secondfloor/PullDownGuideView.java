/*
 * Tracks one pull through status. onStartPullDown sets pulling and shows the view.
 * onPositionChange stores the height and chooses between pulling and release-to-second-floor.
 * onEndPullDown may refresh, then returns to idle. Each change calls updateLayout, which makes the
 * view minHeight plus the pull height tall and picks a tip from the model by status and height.
 * setModel chooses the image and tip colour, and a null model becomes the default one. reset hides
 * the view.
 */
package com.xiaomi.appuniverse.business_ui.secondfloor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;

/**
 * Shown above the page while it is pulled down: the second-floor image with a tip. A short pull
 * refreshes the page; a pull past the second-floor line (status 2) lets the controller open it.
 */
public class PullDownGuideView extends FrameLayout {
    private static final String TAG = "PullDownGuideView";
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_PULLING = 1;
    public static final int STATUS_RELEASE_TO_SECOND_FLOOR = 2;

    /**
     * The three lines are in dp and are turned into pixels once in the constructor. At density 3
     * they are 180, 360 and 720 px.
     */
    private static final int REFRESH_LINE_DP = 60;
    private static final int SECOND_FLOOR_LINE_DP = 120;
    private static final int BOTTOM_LINE_DP = 240;

    private final ImageView imageView;
    private final TextView tipView;
    private final int refreshLine;
    private final int secondFloorLine;
    private final int bottomLine;
    private String pageTag;
    /**
     * Starts as the default and setModel never stores null, so model is never null.
     */
    private SupriseModel model = SupriseModel.sDefault;
    private SecondFloorPullDownView secondFloorPullDownView;
    private SecondFloorRefreshable refreshable;
    private int minHeight;
    private int pullHeight;
    private int status = STATUS_IDLE;

    public PullDownGuideView(Context context) {
        this(context, null);
    }

    public PullDownGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        refreshLine = Math.round(REFRESH_LINE_DP * density);
        secondFloorLine = Math.round(SECOND_FLOOR_LINE_DP * density);
        bottomLine = Math.round(BOTTOM_LINE_DP * density);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        tipView = new TextView(context);
        tipView.setGravity(Gravity.CENTER);
        LayoutParams tipParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        // Keeps the tip 16 dp above the bottom edge.
        tipParams.bottomMargin = Math.round(16 * density);
        addView(tipView, tipParams);
        setVisibility(View.GONE);
    }

    public void setPageTag(String pageTag) {
        this.pageTag = pageTag;
    }

    public void setModel(SupriseModel model) {
        this.model = model == null ? SupriseModel.sDefault : model;
        // A model with a surprise shows its resource image, others their empty image. Null bytes
        // clear the image.
        byte[] bytes = this.model.hasSuprise() ? this.model.getSfResourceImageBytes()
                : this.model.getEmptyImageBytes();
        Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        imageView.setImageBitmap(bitmap);
        String color = this.model.hasSuprise() ? this.model.getSfResourceActionTextColor()
                : this.model.getEmptyActionTextColor();
        // A missing or unparsable colour turns into white in parseColor.
        tipView.setTextColor(parseColor(color));
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setSecondFloorPullDownView(SecondFloorPullDownView secondFloorPullDownView) {
        this.secondFloorPullDownView = secondFloorPullDownView;
    }

    public void setRefreshable(SecondFloorRefreshable refreshable) {
        this.refreshable = refreshable;
    }

    public int getStatus() {
        return status;
    }

    /**
     * True once the pull has gone as far as it may.
     */
    public boolean reachedBottom() {
        // Only reports the state; nothing here limits how far pullHeight grows.
        return pullHeight >= bottomLine;
    }

    public void onStartPullDown() {
        Log.d(TAG, "onStartPullDown " + pageTag);
        status = STATUS_PULLING;
        // Each pull starts from zero, so the view begins at minHeight and the tip starts at its
        // first stage.
        pullHeight = 0;
        setVisibility(View.VISIBLE);
        updateLayout();
    }

    public void onPositionChange(boolean pullDown, int height) {
        // Position updates outside a pull, before start or after end, are dropped, so the view
        // does not grow again.
        if (status == STATUS_IDLE) {
            return;
        }
        // At density 3, a height of 400 px (≥ 360) gives release-to-second-floor when the model
        // has a surprise. Without a surprise the status stays pulling at any height.
        pullHeight = height;
        // Only a page with a surprise has a second floor to open.
        status = height >= secondFloorLine && model.hasSuprise()
                ? STATUS_RELEASE_TO_SECOND_FLOOR : STATUS_PULLING;
        updateLayout();
    }

    /**
     * A pull that stops short of the second floor but past the refresh line refreshes the page.
     */
    public void onEndPullDown() {
        // Only a pull that ended in pulling status can refresh. At density 3, a 200 px pull (≥ 180
        // but under 360) refreshes if refreshable exists and can refresh. A pull that ended in
        // release status does not refresh.
        if (status == STATUS_PULLING && pullHeight >= refreshLine
                && refreshable != null && refreshable.canRefresh()) {
            refreshable.refreshData();
        }
        // The view stays shown at its last height. Only reset hides it and zeroes the height.
        status = STATUS_IDLE;
    }

    public void reset() {
        status = STATUS_IDLE;
        pullHeight = 0;
        setVisibility(View.GONE);
    }

    private void updateLayout() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            // Grows by the raw pull height. For example, minHeight 100 and a pull of 200 give a
            // height of 300 px.
            layoutParams.height = minHeight + pullHeight;
            setLayoutParams(layoutParams);
        }
        tipView.setText(getTip());
        if (pullHeight == 0 && status == STATUS_IDLE) {
            setVisibility(View.GONE);
        }
    }

    private String getTip() {
        String tip;
        // With a surprise there are three tips: release, continue pulling past the refresh line,
        // and pull down below it. Without one there are two, split at the refresh line.
        if (model.hasSuprise()) {
            if (status == STATUS_RELEASE_TO_SECOND_FLOOR) {
                tip = model.getActionTipRelease();
            } else if (pullHeight >= refreshLine) {
                tip = model.getActionTipContinuePullDown();
            } else {
                tip = model.getActionTipPullDown();
            }
        } else {
            tip = pullHeight >= refreshLine ? model.getEmptyActionTipRelease()
                    : model.getEmptyActionTipPullDown();
        }
        // A null or empty tip from the model shows as empty text.
        return TextUtils.isEmpty(tip) ? "" : tip;
    }

    private static int parseColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "bad color " + color);
            }
        }
        return Color.WHITE;
    }
}
