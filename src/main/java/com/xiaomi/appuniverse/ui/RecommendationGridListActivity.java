/*
 * Screen listing the apps of one recommendation subject. handleIntent reads subjectId, returning
 * false when it is empty, plus optional install-all, extra-id, description and category extras.
 * onCreate then finds the RecommendationGridListFragment in the container and passes it the
 * subject, extra id and description flag. A new intent re-applies those fields and restarts the
 * fragment's loader. With install-all enabled, a menu action asks the fragment to install
 * everything.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.widget.Refreshable;

public class RecommendationGridListActivity extends BaseActivity implements ICategoryPage {
    public static final String TAG = "RecommendationGridListActivity";
    protected String mCategoryId;
    /**
     * Assigned in onCreate. initContainer, onNewIntent and onOptionsItemSelected assume the layout
     * holds a RecommendationGridListFragment at R.id.container.
     */
    protected RecommendationGridListFragment mContainer;
    protected String mExtraId;
    protected boolean mInstallAll;
    protected boolean mNeedDesc;
    protected String mSubjectId;

    private void initContainer() {
        this.mContainer.setSubjectId(this.mSubjectId);
        this.mContainer.setExtraId(this.mExtraId);
        this.mContainer.setNeedDesc(this.mNeedDesc);
    }

    public String getCategoryId() {
        // A null or empty category id is reported as "-1".
        return !TextUtils.isEmpty(this.mCategoryId) ? this.mCategoryId : "-1";
    }

    protected int getContentViewId() {
        return R.layout.recommend_list_container;
    }

    /**
     * Defaults when an extra is absent: installAll is false and needDesc is true. extraId and
     * categoryId may stay null.
     */
    protected boolean handleIntent(boolean savingInstanceState) {
        super.handleIntent(savingInstanceState);
        Intent intent = getIntent();
        this.mSubjectId = intent.getStringExtra("subjectId");
        if (TextUtils.isEmpty(this.mSubjectId)) {
            return false;
        }
        this.mInstallAll = intent.getBooleanExtra("installAll", false);
        this.mExtraId = intent.getStringExtra("extraId");
        this.mNeedDesc = intent.getBooleanExtra("needDesc", true);
        this.mCategoryId = intent.getStringExtra("categoryId");
        return true;
    }

    /**
     * The fragment is looked up only after super.onCreate, which is where the content view is
     * expected to be set.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mContainer = (RecommendationGridListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        initContainer();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        if (this.mInstallAll) {
            // The item id is the string resource id, and onOptionsItemSelected matches on it.
            menu.add(0, R.string.menu_install_all, 0, R.string.menu_install_all).setIcon(R.drawable.ic_menu_install_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initContainer();
        // The loader restarts after initContainer, so the reload sees the settings just pushed.
        this.mContainer.restartLoader();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the item id and the install-all flag must match; any other item falls through to
        // the base handling.
        if (R.string.menu_install_all != item.getItemId() || !this.mInstallAll) {
            return super.onOptionsItemSelected(item);
        }
        this.mContainer.installAll();
        return true;
    }

    public void refreshData() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The call is forwarded only when the fragment implements Refreshable; otherwise nothing
        // happens.
        if (fragment instanceof Refreshable) {
            ((Refreshable) fragment).refreshData();
        }
    }

    public void startHotCollectionActivity() {
        Intent intent = new Intent(AppGlobals.getContext(), HotCollectionActivity.class);
        // Activities above an existing instance are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent, MarketUtils.getMiuiActivityOptions());
    }

    protected boolean needTrackPageStart() {
        return true;
    }
}
