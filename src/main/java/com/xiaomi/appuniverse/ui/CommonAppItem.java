/*
 * Displays one app as a card row: icon, name, a category or download-count line, size, intro text,
 * rating and an action button. onFinishInflate looks up the child views once, and every one except
 * icon and name is null-checked, so a layout may leave them out. rebind(RecommendAppInfo) first
 * unbinds the previous content, which cancels the icon load and the action container, then stores
 * the new app and ref info and calls the inherited rebindCommon. The overridden hooks
 * onUpdateViewContent and onUpdateViewStatus fill the views and rebind the action button. The two
 * list-style flags are read while content is filled, so they must be set before binding.
 */
package com.xiaomi.appuniverse.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.ImageLoadable;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.Trace;
import com.xiaomi.appuniverse.widget.BaseAppItem;
import com.xiaomi.appuniverse.widget.CommonRatingBar;
import com.xiaomi.appuniverse.widget.SizeView;

public class CommonAppItem extends BaseAppItem implements ImageLoadable {

    private static final String TAG = "CommonAppItem";

    protected ImageSwitcher icon;
    protected TextView name;
    protected TextView category;
    protected SizeView size;
    protected TextView introWord;
    protected CommonRatingBar ratingBar;
    protected TextView ratingText;
    protected ActionContainer actionContainer;
    protected View line;

    /**
     * Set only by rebind(RecommendAppInfo); when a row is bound another way this may be null, and
     * the click and exposure hooks then skip tracking.
     */
    protected RecommendAppInfo mRecommendAppInfo;

    /**
     * Both flags default to false and are read only in onUpdateViewContent.
     */
    private boolean isHorizontalList;
    private boolean isRecommendList;

    public CommonAppItem(Context context) {
        super(context);
    }

    public CommonAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonAppItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The placeholder is bound before the load is cancelled, so a reused row does not keep showing
     * the previous app's icon while the next one loads.
     */
    protected void cancelLoadImage() {
        ImageLoader.getImageLoader().bindImagePlaceHolder(icon, R.drawable.place_holder_icon);
        ImageLoader.getImageLoader().cancelLoadingViewImage(icon);
    }

    @Override
    public void loadImage() {
        Trace.beginSection("loadImage");
        ImageUtils.loadAppIcon(icon, appInfo);
        Trace.endSection();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Replaces any background the layout XML set with the day/night card background.
        setBackground(getContext().getDrawable(R.drawable.card_item_bg_day_night));

        icon = (ImageSwitcher) findViewById(R.id.icon);
        name = (TextView) findViewById(R.id.name);
        actionContainer = (ActionContainer) findViewById(R.id.download_progress_btn);
        if (actionContainer != null) {
            actionContainer.getBaseViewConfig().setTransparentBg(true);
        }
        category = (TextView) findViewById(R.id.category);
        size = (SizeView) findViewById(R.id.size);
        introWord = (TextView) findViewById(R.id.intro_word);
        ratingBar = (CommonRatingBar) findViewById(R.id.ratingbar);
        ratingText = (TextView) findViewById(R.id.rating_text);
        line = findViewById(R.id.line);
    }

    @Override
    protected void onTrackClick() {
        if (mRecommendAppInfo != null) {
            mRecommendAppInfo.trackClick();
        }
    }

    @Override
    protected void onTrackExposure() {
        if (mRecommendAppInfo != null) {
            mRecommendAppInfo.trackExposure();
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onUpdateViewContent() {
        super.onUpdateViewContent();

        // Horizontal lists limit the name to one line; vertical rows keep whatever line limit the
        // view already has.
        if (isHorizontalList) {
            name.setMaxLines(1);
            name.setText(appInfo.displayName);
        } else {
            name.setText(appInfo.displayName);
        }

        if (category != null) {
            // Recommend lists show a download count instead of the category. Example: 250,000,000
            // is above 100,000,000 and is formatted with argument 2; 500 shows "<1000"; 5,000, and
            // exactly 100,000,000, fall to the last branch with argument 1.
            if (isRecommendList) {
                long downloadCount = appInfo.downloadCount;
                if (downloadCount > 100000000) {
                    String downloadCountString = TextUtils.getDownloadNumberStringV2(downloadCount, 2);
                    category.setText(getContext().getString(R.string.app_detail_download_count, downloadCountString));
                } else if (downloadCount < 1000) {
                    category.setText(getContext().getString(R.string.app_detail_download_count, "<1000"));
                } else {
                    String downloadCountString = TextUtils.getDownloadNumberStringV2(downloadCount, 1);
                    category.setText(getContext().getString(R.string.app_detail_download_count, downloadCountString));
                }
            } else {
                category.setText(appInfo.getDisplayCategoryName());
                // An empty or null category name hides the view rather than leaving a blank gap.
                category.setVisibility(android.text.TextUtils.isEmpty(appInfo.getDisplayCategoryName()) ? GONE : VISIBLE);
            }
        }
        if (size != null) {
            size.updateSize(appInfo);
        }
        if (introWord != null) {
            introWord.setText(appInfo.introWord);
        }
        if (ratingBar != null) {
            ratingBar.setRating((float)appInfo.rating);
        }
        if (ratingText != null) {
            // Rounds to one decimal in the default locale, e.g. 3.96 becomes "4.0"; some locales
            // print a comma as the separator.
            ratingText.setText(String.format("%.1f", appInfo.rating));
        }
        // The icon load starts last, after all text fields of this update are set.
        loadImage();
    }

    @Override
    protected void onUpdateViewStatus() {
        super.onUpdateViewStatus();
        if (actionContainer != null) {
            Trace.beginSection("ActionContainer.rebind");
            // refInfo is the value stored by the latest rebind.
            actionContainer.rebind(appInfo, refInfo);
            Trace.endSection();
        }
    }

    public void rebind(RecommendAppInfo recommendAppInfo) {
        // Unbinding first stops the old icon load and action container before the fields are
        // overwritten.
        unbind();
        mRecommendAppInfo = recommendAppInfo;
        this.appInfo = recommendAppInfo.getAppInfo();
        this.refInfo = recommendAppInfo.getRefInfo();
        rebindCommon();
        // Applied after rebindCommon on every rebind in dark mode; outside dark mode the
        // container's background is left as it is.
        if (Client.isEnableDarkMode()) {
            if (actionContainer != null) {
                actionContainer.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    public void setActionButtonArrangeListener(View.OnClickListener listener) {
        if (this.actionContainer != null) {
            // The listener goes to the action container's helper; rows whose layout has no action
            // button ignore it.
            this.actionContainer.getHelper().setAfterArrangeListener(listener);
        }
    }

    public void setIsHorizontalList(boolean isHorizontalList) {
        this.isHorizontalList = isHorizontalList;
    }

    public void setIsRecommendList(boolean isRecommendList) {
        this.isRecommendList = isRecommendList;
    }

    @Override
    public void unbind() {
        if (actionContainer != null) {
            actionContainer.unbind();
        }
        cancelLoadImage();
        super.unbind();
    }

}
