/*
 * Grid cell that shows one recommendation as an image, with the title as text only when
 * MarketUtils.isNeedLoadImage() is false. onFinishInflate looks up the child views, bind stores
 * the info, sets the text view and requests the grid image, and unbind cancels a pending image
 * load for the switcher. Subclasses reuse the protected fields.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.ImageLoadable;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.RecommendationInfo;
import com.xiaomi.appuniverse.util.MarketUtils;

public class RecommendGridBaseItem extends FrameLayout implements ImageLoadable {
    protected View mAnimView;
    protected ImageSwitcher mImageSwitcher;
    protected RecommendationInfo mRecommendationInfo;
    protected TextView mSaveModeText;

    public RecommendGridBaseItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null info is ignored, so the cell keeps its previous data and image. The child views come
     * from onFinishInflate, so bind must run after inflation.
     */
    public void bind(RecommendationInfo info) {
        if (info != null) {
            mRecommendationInfo = info;
            if (MarketUtils.isNeedLoadImage()) {
                mSaveModeText.setVisibility(GONE);
            } else {
                mSaveModeText.setVisibility(VISIBLE);
                mSaveModeText.setText(mRecommendationInfo.title);
            }
            loadImage();
        }
    }

    public RecommendationInfo getItemData() {
        return mRecommendationInfo;
    }

    /**
     * Loads from whatever info the last successful bind stored.
     */
    public void loadImage() {
        ImageUtils.loadRecommendGrid(mImageSwitcher, mRecommendationInfo);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mAnimView = findViewById(R.id.anim_view);
        mImageSwitcher = (ImageSwitcher) findViewById(R.id.image);
        mSaveModeText = (TextView) findViewById(R.id.text);
    }

    public void unbind() {
        ImageLoader.getImageLoader().cancelLoadingViewImage(mImageSwitcher);
    }
}
