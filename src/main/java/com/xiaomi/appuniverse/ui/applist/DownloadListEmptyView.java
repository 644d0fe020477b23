/*
 * Shows the download list's empty state: an illustration, a message and a button that opens the
 * default jump target. onFinishInflate sets the day/night background and the button click, which
 * starts the default intent and reports a click for the current native fragment. onBindItem sizes
 * the view for TalkBack and elder mode and reports one exposure per EmptyDownloadModel. Both paths
 * cast the context to BaseActivity, so the view must live inside one.
 */
package com.xiaomi.appuniverse.ui.applist;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment;
import com.xiaomi.appuniverse.common.analytics.onetrack.UpdateTrackUtil;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.BaseFragment;
import com.xiaomi.appuniverse.ui.recyclerview.IItemModel;
import com.xiaomi.appuniverse.ui.recyclerview.IItemView;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;
import com.xiaomi.appuniverse.util.TalkBackUtil;

/**
 * 下载列表空页面处理
 */
public class DownloadListEmptyView extends RelativeLayout implements IItemView {

    private Button mHomeView;
    private TextView mTextView;

    public DownloadListEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindItem(IItemModel itemModel, int itemIndex) {
        findViewById(R.id.downloadEmpty);
        EmptyDownloadModel emptyDownloadModel = (EmptyDownloadModel) itemModel;
        ImageView image = (ImageView) findViewById(R.id.image);
        mTextView = (TextView) findViewById(R.id.text);
        mHomeView = (Button) findViewById(R.id.home);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Picks the dark-mode illustration or the normal one through DarkUtils on each bind.
        image.setImageResource(DarkUtils.adaptDarkRes(R.drawable.empty_download_list_graph,
                R.drawable.empty_download_list_graph_dark));
        // The height is 254dp, or 632dp when TalkBack is on, converted to pixels. Elder mode below
        // replaces either value with WRAP_CONTENT.
        layoutParams.height = ResourceUtils.dp2px(TalkBackUtil.INSTANCE.isTalkBackEnable() ? 632.0F : 254.0F);
        if (ElderChecker.INSTANCE.isElderMode()) {
            // In elder mode the message and button text grow to 24sp, and the height wraps its
            // content instead of staying fixed.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            mHomeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
        // The params object is changed in place, and the width always fills the parent whatever
        // the mode.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Throws ClassCastException if the context is not a BaseActivity.
        BaseFragment fragment = ((BaseActivity) getContext()).getCurrentFragment();
        // The exposure is reported only for a NativeBaseFragment and only once per model, since
        // repeatPV is set on the model before tracking.
        if (!emptyDownloadModel.repeatPV && fragment != null && fragment instanceof NativeBaseFragment) {
            emptyDownloadModel.repeatPV = true;
            UpdateTrackUtil.trackEmptyView((NativeBaseFragment) fragment, "expose");
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applied once at inflation, with DarkUtils choosing the day or night variant of the card
        // background.
        DarkUtils.adaptDarkBackground(this, R.drawable.card_item_bg_day_night);
        mHomeView = (Button) findViewById(R.id.home);
        // The fragment is read when the click happens, not at inflation, so the click is reported
        // for whichever fragment is current then. A fragment that is not native still navigates
        // but records no click.
        mHomeView.setOnClickListener(v -> {
            getContext().startActivity(MarketUtils.getDefaultJumpIntent());
            BaseFragment fragment = ((BaseActivity) getContext()).getCurrentFragment();
            if (fragment instanceof NativeBaseFragment) {
                UpdateTrackUtil.trackEmptyView((NativeBaseFragment) fragment, "click");
            }
        });
    }
}
