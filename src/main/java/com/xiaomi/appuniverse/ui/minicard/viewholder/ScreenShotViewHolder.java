/*
 * Shows a short intro text, up to three screenshots and a clickable hot area for a mini card.
 * inflateData gets the intro through the title slot and ignores the two tracking strings. The hot
 * area's click behavior is set separately through setHotAreaClickListener.
 */
package com.xiaomi.appuniverse.ui.minicard.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.Image;
import com.xiaomi.appuniverse.common.image.ImageLoader;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.ui.UIContext;

import java.util.List;

public class ScreenShotViewHolder extends DetailMiniCardViewHolder<String> {

    private final View mView;
    private TextView mAppShortIntro;
    private ImageView[] mScreenShots;
    private View mHotArea;

    public ScreenShotViewHolder(View itemView, UIContext context) {
        super(context);
        mView = itemView;

        mAppShortIntro = itemView.findViewById(R.id.tv_character);
        mHotArea = itemView.findViewById(R.id.hot_area);

        mScreenShots = new ImageView[3]; // 强制三个截图显示
        mScreenShots[0] = itemView.findViewById(R.id.iv_screenShot1);
        mScreenShots[1] = itemView.findViewById(R.id.iv_screenShot2);
        mScreenShots[2] = itemView.findViewById(R.id.iv_screenShot3);

    }

    @Override
    public void inflateData(String introWord, String trackPageRef, String satisLev, List<String> screenShots) {
        mAppShortIntro.setText(introWord);
        for (int i = 0; i < mScreenShots.length; i++) {
            // 只有多于一张截图时才显示
            if (1 < screenShots.size() && i < screenShots.size()) {
                mScreenShots[i].setVisibility(View.VISIBLE);
                Image image = ImageUtils.getFullScreenScreenshot(screenShots.get(i));
                // The card background drawable serves as both the loading placeholder and the
                // error image.
                ImageLoader.getImageLoader().loadImage(mScreenShots[i], image, R.drawable.minicard_background, R.drawable.minicard_background);
            } else {
                mScreenShots[i].setVisibility(View.GONE);
            }
        }
    }

    public void setHotAreaClickListener(View.OnClickListener listener) {
        mHotArea.setOnClickListener(listener);
    }
}
