/*
 * Shows an app detail page as a card over the previous screen. onCreate applies a light or dark
 * translucent theme before the superclass call, and initView finds the content frame and starts a
 * 200 ms popup animation. When that animation ends, a preview fragment starts observing its basic
 * info. The orientation handler gives the card a fixed centered width in landscape and the full
 * usable width at the bottom in portrait. It checks when the widget is created and on each
 * configuration change. Only card-style detail types are shown here; other types open the
 * downgrade detail activity.
 */
package com.xiaomi.appuniverse.ui.detail;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.detail.AppDetailPreFragment;
import com.xiaomi.appuniverse.business_ui.detail.DetailAnimationUtil;
import com.xiaomi.appuniverse.business_ui.detail.DetailType;
import com.xiaomi.appuniverse.common.anotations.PageSettings;
import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppDetailV3;
import com.xiaomi.appuniverse.ui.orientation.OrientationHandler;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ResourceUtils;

@PageSettings(needCheckUpdate = false, pageTag = "detail", needShowSplash = false, needFinishAsTaskRoot = true)
public class AppDetailCardActivity extends BaseDetailActivity implements DetailAnimationUtil.AnimationCallback {

  public static final String TAG = "AppDetailActivity";

  /**
   * Both callbacks write to flContent, so they need initView to have run before onWidgetCreated or
   * onConfigurationChanged triggers them.
   */
  private final OrientationHandler mOrientationHandler = new OrientationHandler(this.getBaseContext()) {
    @Override
    public void handleOnLandscape() {
      FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams) flContent.getLayoutParams();
      flParams.width = ResourceUtils.dp2px(392.73F);
      flParams.gravity = Gravity.CENTER;
      flContent.setBackgroundResource(R.drawable.bg_detail_card_center);
    }

    @Override
    public void handleOnPortrait() {
      FrameLayout.LayoutParams flParams = (FrameLayout.LayoutParams) flContent.getLayoutParams();
      flParams.width = DeviceUtils.getUsableScreenWidth(AppDetailCardActivity.this);
      flParams.gravity = Gravity.BOTTOM;
      flContent.setBackgroundResource(R.drawable.bg_detail_card_bottom);
    }
  };


  private FrameLayout flContent;

  public Fragment getFragment() {
    return fragment;
  }

  @Override
  public void initView() {
    super.initView();
    flContent = findViewById(R.id.fl_content);
    // post runs the animation in a later pass of the UI thread's message loop, after the view is
    // attached.
    flContent.post(() -> DetailAnimationUtil.Companion.startPopupAnimation(flContent, 200L, AppDetailCardActivity.this, true));
  }

  @Override
  public void onAnimationEnd() {
    // Only an AppDetailPreFragment is told to observe its basic info, and only once the popup
    // animation has ended; other fragment types need nothing here.
    if (fragment instanceof AppDetailPreFragment) {
      ((AppDetailPreFragment)fragment).addBasicInfoDataObserver();
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mOrientationHandler.checkIfOrientationChanged(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The theme is chosen before super.onCreate so that it is in place when the window and views
    // are created.
    DarkUtils.adaptDarkTheme(this, R.style.Phone_Theme_NoTitle_Translucent, R.style.Phone_Theme_NoTitle_Dark_Translucent);
    super.onCreate(savedInstanceState);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
  }

  @Override
  public void onWidgetCreated() {
    mOrientationHandler.checkIfOrientationChanged(getResources().getConfiguration());
  }

  @Override
  public void showDetailFragment(DetailType type, AppDetailV3 detailBean) {
    // These seven card and bottom-sheet types are shown in this card; any other type goes to the
    // downgrade detail activity.
    if (type == DetailType.CARD_BOTTOM
        || type == DetailType.SIMPLIFIED_CARD_BOTTOM
        || type == DetailType.BOTTOM_WITH_SOURCE_FILE
        || type == DetailType.BOTTOM_WITH_SOURCE_FILE_BUTTON
        || type == DetailType.ONLY_SOURCE_FILE_DOWNLOAD
        || type == DetailType.BOTTOM_WITH_BINDING_ON_SHELF_DOWNLOAD
        || type == DetailType.BOTTOM_WITH_BINDING_OFF_SHELF_DOWNLOAD) {
      commitFragment(getSupportFragmentManager(), getDetailFragment(type, detailBean));
    } else {
      startDowngradeDetailActivity();
    }
  }

  @Override
  protected int getContentViewId() {
    return R.layout.activity_app_detail_card;
  }

  @Override
  public int getFragmentContentId() {
    return R.id.fl_content;
  }

  @Override
  public String getEntranceType() {
    return "miniCard";
  }

  @Override
  public boolean needBackDirectly() {
    return true;
  }
}
