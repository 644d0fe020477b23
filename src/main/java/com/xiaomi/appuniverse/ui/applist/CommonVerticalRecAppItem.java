/*
 * Renders one recommended app as a list row. onFinishInflate looks up the icon, score, size, name
 * and action-button children once, and onBindItem fills them from a RecommendApp model each time
 * the row is bound. Binding also tags the model's reference data with the download-queue source
 * and the item's group, item and card positions. It wires the row click to the app detail page and
 * reports an exposure at most once per model.
 */
package com.xiaomi.appuniverse.ui.applist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.ui.recyclerview.IItemView;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.TextUtils;

public class CommonVerticalRecAppItem extends LinearLayout implements IItemView {
    private ImageSwitcher icon;
    private TextView score;
    private TextView size;
    private TextView name;
    private ActionContainer actionContainer;

    public CommonVerticalRecAppItem(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void onBindItem(IItemModel itemModel, int itemIndex) {
        // Any model that is not a RecommendApp makes this cast throw ClassCastException.
        ModelWrapper.RecommendApp recommendApp = (ModelWrapper.RecommendApp) itemModel;
        AppInfo appInfo = recommendApp.get().getAppInfo();
        RefInfo refInfoV2 = recommendApp.get().getRefInfoV2();
        // The style marker goes onto the same RefInfo that the action button and the detail page
        // receive below; the tracking chain gets the same key as an ext param.
        refInfoV2.addExtraParam("downloadRecStyle", "horizontal");
        // The context must be a UIContext or the cast fails. groupIndex is passed as a string
        // position, and itemIndex serves as both item position and index.
        recommendApp.get().init((UIContext) getContext())
                .setRef("downloadqueue")
                .setPos(Integer.toString(recommendApp.groupIndex))
                .setItemPos(recommendApp.itemIndex)
                .setCardPos(recommendApp.cardPos)
                .setIndex(recommendApp.itemIndex)
                .addExtParam("downloadRecStyle", "horizontal")
                .addExtParam("recPosition", recommendApp.get().getParentRecPosition());
        ImageUtils.loadAppIcon(icon, appInfo);
        // The leading space is part of the shown text, so a rating of 4.36 becomes " 4.4". Without
        // an explicit locale, String.format uses the default locale's decimal separator.
        String rate = String.format(" %.1f", appInfo.rating);
        String apkSize = TextUtils.getByteString(appInfo.getApkSize());
        // Shortens the unit suffixes, so if getByteString returns "12.5MB" the label shows
        // "12.5M"; each replace touches only its own suffix.
        apkSize = apkSize.replace("KB", "K");
        apkSize = apkSize.replace("MB", "M");
        apkSize = apkSize.replace("GB", "G");
        score.setText(rate);
        size.setText(apkSize);
        name.setText(appInfo.displayName);
        actionContainer.rebind(appInfo, refInfoV2);
        // Each bind installs a new listener in place of the old one, so a recycled row opens the
        // app of the model it was last bound to.
        setOnClickListener(v -> {
            MarketUtils.startAppDetailActivity(getContext(), appInfo.appId, refInfoV2);
            recommendApp.get().trackClick();
        });
        // repeatPV lives on the model, not the view, so rebinding the same model after scrolling
        // reports no second exposure, while a fresh model reports again.
        if (!recommendApp.repeatPV) {
            recommendApp.repeatPV = true;
            // 产生PV
            recommendApp.get().trackExposure();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = (ImageSwitcher) findViewById(R.id.icon);
        score = (TextView) findViewById(R.id.score);
        size = (TextView) findViewById(R.id.size);
        name = (TextView) findViewById(R.id.name);
        actionContainer = (ActionContainer) findViewById(R.id.button);
        // The button background is made transparent once at inflation, so binds need not repeat
        // it.
        actionContainer.getBaseViewConfig().setTransparentBg(true);

    }

}
