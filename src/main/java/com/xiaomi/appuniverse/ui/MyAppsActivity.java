/*
 * Hosts a three-tab pager for uninstall apps, download history and favorites, and ties the first
 * tab's edit mode to how the pager behaves. When an edit action mode starts, dragging between
 * pages is locked and that fragment's search view is disabled. Finishing the mode reverses both.
 * Selecting another page ends any open action mode. Tab count, labels and fragment classes all
 * come from TabState ordinals, so the enum order is the tab order.
 */
package com.xiaomi.appuniverse.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.ActionMode;

import androidx.viewpager.widget.OriginalViewPager;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.widget.Refreshable;

import miuix.viewpager.widget.ViewPager;

/**
 * My apps main page which can show uninstall apps, download history or favorited apps.
 */
public class MyAppsActivity extends BaseTopTabActivity {
  /**
   * True while no action mode is open. The page listener checks it together with mActionMode
   * before finishing a mode.
   */
  private boolean mActionModeFinished = true;
  private ActionMode mActionMode;
  private UninstallAppsFragment mUninstallAppsFragment;
  private ViewPager mViewPager;

  /**
   * Ordinals serve as tab indices for getTabText and getFragmentInfo, so reordering constants
   * reorders the tabs.
   */
  public enum TabState {
    UNINSTALL_APPS,
    DOWNLOAD_HISTORY,
    FAVORITE;

    /**
     * Matches by ordinal: 1 gives DOWNLOAD_HISTORY, and anything outside 0..2 throws, so the
     * default branches in getTabText and getFragmentInfo are never reached.
     */
    public static TabState fromInt(int state) {
      if (UNINSTALL_APPS.ordinal() == state) {
        return UNINSTALL_APPS;
      }
      if (DOWNLOAD_HISTORY.ordinal() == state) {
        return DOWNLOAD_HISTORY;
      }
      if (FAVORITE.ordinal() == state) {
        return FAVORITE;
      }
      throw new IllegalArgumentException("Invalid value for tab state: " + state);
    }
  }

  @Override
  public void onActionModeFinished(ActionMode mode) {
    this.mActionMode = null;
    this.mActionModeFinished = true;
    // Only edit action modes change pager and search state, and only when the uninstall fragment
    // was found in onCreate, mirroring onActionModeStarted.
    if (mode instanceof miuix.view.EditActionMode) {
      if (mUninstallAppsFragment != null) {
        mUninstallAppsFragment.disableSearchView(false);
        setViewPagerDraggable(true);
      }
    }
    super.onActionModeFinished(mode);
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {
    super.onActionModeStarted(mode);
    this.mActionMode = mode;
    this.mActionModeFinished = false;
    // Locks horizontal paging so the edit session stays on the uninstall tab while its search view
    // is disabled.
    if (mActionMode instanceof miuix.view.EditActionMode) {
      if (mUninstallAppsFragment != null) {
        setViewPagerDraggable(false);
        mUninstallAppsFragment.disableSearchView(true);
      }
    }
  }

  @SuppressLint("RestrictedApi")
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    // Looked up after super.onCreate by the UNINSTALL_APPS index; a null result is tolerated by
    // the action mode callbacks.
    this.mUninstallAppsFragment = (UninstallAppsFragment) this.mActionBar.getFragmentAt(TabState.UNINSTALL_APPS.ordinal());
    this.mViewPager = (ViewPager) getWindow().findViewById(R.id.view_pager);
    if (this.mViewPager != null) {
      this.mViewPager.setOnPageChangeListener(new OriginalViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
          // Switching pages while an action mode is open ends that mode, so it never outlives its
          // tab.
          if (MyAppsActivity.this.mActionMode != null && !MyAppsActivity.this.mActionModeFinished) {
            MyAppsActivity.this.mActionMode.finish();
          }
        }
      });
    }
  }

  @Override
  public int getTabCount() {
    return TabState.values().length;
  }

  @Override
  public String getTabText(int index) {
    TabState state = TabState.fromInt(index);
    switch (state) {
      case UNINSTALL_APPS:
        return getString(R.string.tab_local_apps);
      case DOWNLOAD_HISTORY:
        return getString(R.string.tab_download_history);
      case FAVORITE:
        return getString(R.string.tab_favorites);
      default:
        return null;
    }
  }

  @Override
  public FragmentInfo getFragmentInfo(int index) {
    TabState state = TabState.fromInt(index);
    switch (state) {
      case UNINSTALL_APPS:
        return new FragmentInfo(UninstallAppsFragment.class, null, true);
      case DOWNLOAD_HISTORY:
        return new FragmentInfo(DownloadHistoryRvFragment.class, null, false);
      case FAVORITE:
        return new FragmentInfo(FavoriteFragment.class, null, false);
      default:
        return null;
    }
  }

  @Override
  public void refreshData() {
    // Forwards only to a visible fragment that implements Refreshable; otherwise this does
    // nothing.
    Object currentFragment = getCurrentFragment();
    if (currentFragment instanceof Refreshable) {
      ((Refreshable) currentFragment).refreshData();
    }
  }

  public void setViewPagerDraggable(boolean draggable) {
    // Null when the layout has no view_pager; the call is then a no-op.
    if (this.mViewPager != null) {
      this.mViewPager.setDraggable(draggable);
    }
  }
}
