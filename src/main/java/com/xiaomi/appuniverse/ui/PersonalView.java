/*
 * Vertical menu view for the personal page. It inflates personal_view into itself, labels six rows
 * with titles and icons, and sends every row click through one listener that starts the matching
 * screen and then notifies an optional OnItemSelectedListener. It registers with
 * LocalAppController in onAttachedToWindow and unregisters in onDetachedFromWindow, and while
 * registered, update-list changes refresh a count badge on the update row.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.LocalAppInfo;

public class PersonalView extends LinearLayout {
    private View mUpdateAppsView;
    private View mDownloadListView;
    private View mLocalAppsView;
    private View mFavoriteView;
    private View mDownloadHistoryView;
    private View mSettingView;
    private View mManagementHeaderView;
    private View mOtherHeaderView;
    private View mMineHeaderView;

    private LocalAppManager mLocalAppManager;
    private Context mContext;
    private OnItemSelectedListener mOnItemSelectedListener;

    public PersonalView(Context context) {
        this(context, null);
    }

    /**
     * Inflation must happen before initResource, which looks up the inflated children. mListener
     * is a field initializer, and those run right after super(), so it is already set when
     * initResource attaches it.
     */
    public PersonalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.personal_view, this);
        initResource();
        mLocalAppManager = LocalAppManager.getManager();
    }

    private void showView(View view, boolean visibility) {
        view.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * Every row must contain title and icon views and every header must contain a header_title
     * view; if one is missing, the chained lookups here throw a NullPointerException.
     */
    public void initResource() {
        mUpdateAppsView = (View) findViewById(R.id.update_apps);
        mDownloadListView = (View) findViewById(R.id.download_list);
        mLocalAppsView = (View) findViewById(R.id.local_apps);
        mFavoriteView = (View) findViewById(R.id.favorites);
        mDownloadHistoryView = (View) findViewById(R.id.download_history);
        mSettingView = (View) findViewById(R.id.settings);

        mManagementHeaderView = (View) findViewById(R.id.management_header);
        mMineHeaderView = (View) findViewById(R.id.mine_header);
        mOtherHeaderView = (View) findViewById(R.id.other_header);

        TextView updateApps = (TextView) mUpdateAppsView.findViewById(com.youth.banner.R.id.title);
        updateApps.setText(R.string.app_update);

        TextView downloadList = (TextView) mDownloadListView.findViewById(com.youth.banner.R.id.title);
        downloadList.setText(R.string.menu_download_manager);

        TextView localApps = (TextView) mLocalAppsView.findViewById(com.youth.banner.R.id.title);
        localApps.setText(R.string.app_uninstall);

        TextView favorite = (TextView) mFavoriteView.findViewById(com.youth.banner.R.id.title);
        favorite.setText(R.string.my_favorites);

        TextView downloadHistory = (TextView) mDownloadHistoryView.findViewById(com.youth.banner.R.id.title);
        downloadHistory.setText(R.string.download_history);

        TextView setting = (TextView) mSettingView.findViewById(com.youth.banner.R.id.title);
        setting.setText(R.string.settings);
        
        ((TextView)mManagementHeaderView.findViewById(R.id.header_title)).setText(R.string.management);
        ((TextView)mMineHeaderView.findViewById(R.id.header_title)).setText(R.string.management_tag);
        ((TextView)mOtherHeaderView.findViewById(R.id.header_title)).setText(R.string.other);

        ((ImageView)(mUpdateAppsView.findViewById(R.id.icon))).setImageResource(R.drawable.icon_update);
        ((ImageView)(mDownloadListView.findViewById(R.id.icon))).setImageResource(R.drawable.icon_download_list);
        ((ImageView)(mLocalAppsView.findViewById(R.id.icon))).setImageResource(R.drawable.icon_uninstall);
        ((ImageView)(mDownloadHistoryView.findViewById(R.id.icon))).setImageResource(R.drawable.icon_download_history);
        ((ImageView)(mFavoriteView.findViewById(R.id.icon))).setImageResource(R.drawable.icon_favorite);
        ((ImageView)(mSettingView.findViewById(R.id.icon))).setImageResource(R.drawable.icon_setting);

        mUpdateAppsView.setOnClickListener(mListener);
        mDownloadListView.setOnClickListener(mListener);
        mLocalAppsView.setOnClickListener(mListener);
        mFavoriteView.setOnClickListener(mListener);
        mDownloadHistoryView.setOnClickListener(mListener);
        mSettingView.setOnClickListener(mListener);
    }

    /**
     * Picks the target by comparing the clicked view with the stored row fields by reference. The
     * download list row uses an implicit VIEW_DOWNLOADS intent that carries this app's package
     * name; the other rows open activities directly. The item-selected callback fires after the
     * activity is started, on every click.
     */
    private OnClickListener mListener = new OnClickListener() {
        public void onClick(View v) {
            Intent intent = null;
            if (v == mUpdateAppsView) {
                intent = new Intent(mContext, UpdateListActivity.class);
            } else if(v == mDownloadListView) {
                intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
                intent.putExtra("intent_extra_application_packagename", mContext.getPackageName());
            } else if(v == mLocalAppsView) {
                intent = new Intent(mContext, LocalAppsActivity.class);
            } else if(v == mFavoriteView) {
                intent = new Intent(mContext, FavoriteActivity.class);
            } else if (v == mDownloadHistoryView) {
                intent = new Intent(mContext, DownloadHistoryActivity.class);
                intent.putExtra("title", mContext.getString(R.string.mine_install_record_title));
            } else if (v == mSettingView) {
                intent = new Intent(mContext, MarketPreferenceActivity.class);
            }
            // A view that matches no row leaves intent null, so nothing is started, but the
            // callback below still fires.
            if (intent != null) {
                mContext.startActivity(intent);
            }
            if (mOnItemSelectedListener != null) {
                mOnItemSelectedListener.onItemItemSelected();
            }
        }
    };

    public interface OnItemSelectedListener {
        void onItemItemSelected();
    }

    /**
     * All four change callbacks recount the pending updates; onLocalInstalledLoaded is ignored.
     */
    private LocalAppManager.LocalAppInfoUpdateListener mUpdateListener = new LocalAppManager.LocalAppInfoUpdateListener() {
        public void onContentChanged() { onUpdateAppsChanged(); }
        public void onListChanged() { onUpdateAppsChanged(); }
        public void onContentChanged(LocalAppInfo appInfo) { onUpdateAppsChanged(); }
        public void onListChanged(LocalAppInfo appInfo) { onUpdateAppsChanged(); }
        public void onLocalInstalledLoaded() { }

        // The count is the size of LocalAppController's update list. A count of 3 shows "3" and
        // reveals the badge container; 0 hides the container and leaves the old text in place.
        private void onUpdateAppsChanged() {
            int updateCount = LocalAppController.getInstance().getUpdateApps().size();
            if (mUpdateAppsView != null) {
                TextView number = (TextView)mUpdateAppsView.findViewById(R.id.icon_number);
                View container = mUpdateAppsView.findViewById(R.id.icon_number_container);
                if (updateCount > 0) {
                    number.setText(String.valueOf(updateCount));
                    container.setVisibility(View.VISIBLE);
                } else {
                    container.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removeUpdateListener in onDetachedFromWindow, so badge updates are only
        // requested while the view is attached.
        LocalAppController.getInstance().addUpdateListener(mUpdateListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalAppController.getInstance().removeUpdateListener(mUpdateListener);
        super.onDetachedFromWindow();
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and null turns the
     * callback off.
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }
}
