/*
 * A recommendation tile in an accordion strip that shows the image for one RecommendationInfo and
 * opens it on click. onFinishInflate caches the child views, bind stores the info and starts the
 * image load, setType picks one of two click behaviours, and unbind cancels a pending image load.
 * bind and setType rely on the views found in onFinishInflate. The click listeners read
 * mRecommendationInfo, so bind must run before any click.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.RecommendationInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.util.MarketUtils;

public class AccordionItem extends FrameLayout {
    protected ImageSwitcher mImageSwitcher;
    protected View mMaskView;
    protected RecommendationInfo mRecommendationInfo;
    protected TextView mSaveModeText;
    /**
     * Indexed by type - 1 in setType: type 1 falls back to the app detail page and type 2 to a
     * recommendation grid list. Each first tries a web page for the info and falls back only when
     * that call returns false.
     */
    private OnClickListener[] mClickListeners = new OnClickListener[]{
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MarketUtils.startCommonWebActivity(getContext(), mRecommendationInfo)) {
                        MarketUtils.startAppDetailActivity(getContext(), mRecommendationInfo.itemId,
                            new RefInfo("subject/-1", -1L));
                    }
                }
            },
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MarketUtils.startCommonWebActivity(getContext(), mRecommendationInfo)) {
                        RecommendationInfo adapterInfo = mRecommendationInfo;
                        String subjectId = adapterInfo.itemId;
                        String categoryId = adapterInfo.categoryId;
                        String title = adapterInfo.title;
                        Intent intent = new Intent(getContext(), RecommendationGridListActivity.class);
                        intent.putExtra("subjectId", subjectId);
                        intent.putExtra("categoryId", categoryId);
                        intent.putExtra("title", title);
                        getContext().startActivity(intent);
                    }
                }
            }
    };

    public AccordionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(RecommendationInfo info) {
        if (info != null) {
            mRecommendationInfo = info;
            // When images are not loaded, the title text stands in for the picture; otherwise the
            // text is hidden. A null info leaves the previous binding in place.
            if (MarketUtils.isNeedLoadImage()) {
                mSaveModeText.setVisibility(GONE);
            } else {
                mSaveModeText.setVisibility(VISIBLE);
                mSaveModeText.setText(mRecommendationInfo.title);
            }
            ImageUtils.loadRecommendAccordion(mImageSwitcher, mRecommendationInfo);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageSwitcher = (ImageSwitcher) findViewById(R.id.image);
        mMaskView = findViewById(R.id.mask);
        mSaveModeText = (TextView) findViewById(R.id.text);
    }

    /**
     * Only 1 and 2 are valid. Any other value throws ArrayIndexOutOfBoundsException, for example 0
     * maps to index -1.
     */
    public void setType(int type) {
        setOnClickListener(mClickListeners[type - 1]);
    }

    public void showMask(boolean showed) {
        mMaskView.setVisibility(showed ? VISIBLE : GONE);
    }

    public void unbind() {
        ImageLoader.getImageLoader().cancelLoadingViewImage(mImageSwitcher);
    }
}
