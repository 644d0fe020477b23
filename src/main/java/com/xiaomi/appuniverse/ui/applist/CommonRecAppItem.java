/*
 * Row view for one recommended app in the download queue list. onBindItem unwraps a RecommendApp,
 * gives the app info a fragment or activity context, and fills in its tracking position and extra
 * parameters. It then takes the resulting RefInfo, which feeds both the action button and the
 * detail page opened on click. View fields are set in onFinishInflate. extra and introWord may be
 * absent from the layout, so they are null-checked wherever used. Exposure is logged only once per
 * model, using the model's repeatPV flag.
 */
package com.xiaomi.appuniverse.ui.applist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RecommendAppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.EditableCommonAppItemHelper;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.ui.recyclerview.IItemView;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.MarketUtils;

public class CommonRecAppItem extends RelativeLayout implements IItemView, View.OnClickListener {
    protected ImageSwitcher icon;
    protected TextView name;
    protected ActionContainer actionContainer;
    protected TextView extra;
    protected TextView introWord;

    private RefInfo refInfo;
    private AppInfo appInfo;
    protected RecommendAppInfo recommendAppInfo;

    public CommonRecAppItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindItem(IItemModel model, int position) {

        ModelWrapper.RecommendApp recommendItem = (ModelWrapper.RecommendApp) model;
        recommendAppInfo = recommendItem.get();
        appInfo = recommendAppInfo.getAppInfo();
        // The cast requires the hosting context to be a BaseActivity.
        final BaseFragment fragment = ((BaseActivity) getContext()).getCurrentFragment();
        // A native fragment is preferred as the context. Otherwise, the activity itself must also
        // be a UIContext.
        if (fragment instanceof NativeBaseFragment) {
            recommendAppInfo.init((INativeFragmentContext) fragment);
        } else {
            recommendAppInfo.init((UIContext) getContext());
        }
        // The group index becomes the string position, and itemIndex serves as both the index and
        // the item position.
        recommendAppInfo
                .setRef("downloadqueue")
                .setPos(Integer.toString(recommendItem.groupIndex))
                .setIndex(recommendItem.itemIndex)
                .setCardPos(recommendItem.cardPos)
                .setItemPos(recommendItem.itemIndex)
                .addExtParam("downloadRecStyle", "vertical")
                .addExtParam("recPosition", recommendAppInfo.getParentRecPosition());
        // RefInfo is read after the setter chain and given the same downloadRecStyle extra. The
        // action button and the click handler both use it.
        refInfo = recommendAppInfo.getRefInfoV2();
        refInfo.addExtraParam("downloadRecStyle", "vertical");

        updateViewContent();

        // The flag lives on the model, so rebinding the same model after scrolling does not log
        // exposure again.
        if (!recommendItem.repeatPV) {
            recommendItem.repeatPV = true;
            recommendAppInfo.trackExposure();
        }
        setOnClickListener(this);
    }

    @SuppressLint("DefaultLocale")
    protected void updateViewContent() {
        name.setText(appInfo.displayName);
        ImageUtils.loadAppIcon(icon, appInfo);
        actionContainer.rebind(appInfo, refInfo);
        if (extra != null) {
            extra.setText(EditableCommonAppItemHelper.Companion.getExtraInfo(appInfo));
        }
        if (introWord != null) {
            introWord.setText(appInfo.introWord);
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the detail page with the same RefInfo the action button received, then tracks the
        // click.
        MarketUtils.startAppDetailActivity(getContext(), appInfo.appId, refInfo);
        recommendAppInfo.trackClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.setBackground(this.getContext().getDrawable(R.drawable.card_item_bg_day_night));
        icon = findViewById(R.id.icon);
        name = findViewById(R.id.name);
        actionContainer = findViewById(R.id.download_progress_btn);
        // The action button draws without its own background over the card background set above.
        actionContainer.getBaseViewConfig().setTransparentBg(true);
        extra = findViewById(R.id.extra);
        introWord = findViewById(R.id.intro_word);
        // Elder mode enlarges the name, hides the intro line, and swaps in larger button
        // dimensions and text. The cast assumes the button's layout params are RelativeLayout
        // params, so it can be centred vertically.
        if (ElderChecker.INSTANCE.isElderMode()) {
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            if (introWord != null) {
                introWord.setVisibility(View.GONE);
            }
            ViewGroup.LayoutParams layoutParams = actionContainer.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.old_mode_download_button_width);
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.old_mode_download_button_heidht);
            ((RelativeLayout.LayoutParams) layoutParams).addRule(CENTER_VERTICAL);
            actionContainer.setLayoutParams(layoutParams);
            actionContainer.getBaseViewConfig().setNormalTextSize(getResources().getDimension(R.dimen.old_mode_download_button_text_sise));
        }

    }
}
