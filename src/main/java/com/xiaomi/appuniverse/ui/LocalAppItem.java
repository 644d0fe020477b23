/*
 * A list row showing one installed app: install date, time since last use, storage size, name and
 * icon. Child views are looked up in onFinishInflate and any of them may be absent, so each update
 * checks for null. rebind keeps the LocalAppInfo and listens for its size calculation, posting the
 * new size through a Handler; unbind, which also runs on detach, stops listening, and bind only
 * fills the views.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageSwitcher;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.image.LocalAppInfoIconLoader;
import com.xiaomi.appuniverse.data.AppUsageManager;
import com.xiaomi.appuniverse.model.AppUsageStat;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LocalAppItem extends RelativeLayout {

    public static final String TAG = "LocalAppItem";
    /**
     * 1024 * 1024 bytes, the divisor that getSizeString uses to turn byte counts into megabytes.
     */
    private static final long SIZE_M = 1024 * 1024;

    /**
     * Last formatted install date, yyyy-MM-dd in the default locale; it is left unchanged when a
     * stat has no install time.
     */
    protected String mDate;

    private Context mContext;
    private ImageSwitcher mIcon;
    private LocalAppInfo mLocalAppInfo;
    private TextView mInstallTime;
    private TextView mName;

    private TextView mSize;

    private TextView mLastUseTime;
    /**
     * Days since last use, as computed in updateViewForLocal: 0 when unknown, in the future or
     * today, 366 for a year or more, otherwise at least 1.
     */
    private int mAppDeltaDay;

    private Handler mMainHandler;

    /**
     * Does not touch the view directly; the text is set inside a Runnable posted to mMainHandler.
     */
    private LocalAppInfo.SizeCalculateFinishListener mOnSizeCalculateFinishListener = new LocalAppInfo.SizeCalculateFinishListener() {
        @Override
        public void onSizeCalculateFinish(final long totalSize) {
            if (mSize != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mSize.setText(mContext.getString(R.string.package_size, getSizeString(totalSize)));
                    }
                });
            }

        }
    };

    public LocalAppItem(Context context, AttributeSet attribute) {
        super(context, attribute);
        mContext = context;
        // A Handler built with no arguments binds to the looper of the thread that constructs this
        // view.
        mMainHandler = new Handler();
    }

    private void bindLocalIcon(String pkgName) {
        LocalAppInfoIconLoader.getInstance().loadIcon(pkgName, mIcon);
    }

    /**
     * Divides by SIZE_M and keeps two decimals in the default locale; for example 1,572,864 bytes
     * gives 1.5, shown as "1.50", and 0 gives "0.00".
     */
    public static String getSizeString(long byteSize) {
        double size = (double) byteSize / SIZE_M;
        return String.format("%.2f", size);
    }

    private void initResources(LocalAppInfo localAppInfo) {
        updateViewForLocal(localAppInfo);
    }

    private void updateViewForLocal(LocalAppInfo localAppInfo) {

        if (mInstallTime != null) {
            AppUsageStat appUsageStat = AppUsageManager.getUsageWithAdjust(localAppInfo.packageName);
            // A missing stat or an install time of 0 shows "--".
            if (appUsageStat == null || appUsageStat.getInstallTime() == 0) {
                mInstallTime.setText("--");
            } else {
                mDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(appUsageStat.getInstallTime()));
                mInstallTime.setText(mContext.getString(R.string.install_time, mDate));
            }
        }

        if (mLastUseTime != null) {
            AppUsageStat appUsageStat = AppUsageManager.getUsageWithAdjust(localAppInfo.packageName);
            // Having no launcher icon also counts as unknown, giving "--" and a delta of 0.
            if (appUsageStat == null || appUsageStat.getLastInteractTime() == 0
                    || !appUsageStat.hasLauncherIcon()) {
                mAppDeltaDay = 0;
                mLastUseTime.setText("--");
            } else {
                long delta = System.currentTimeMillis() - appUsageStat.getLastInteractTime();
                // A last-interaction time in the future (negative delta) is treated as unknown.
                if (delta < 0) {
                    mLastUseTime.setText("--");
                    mAppDeltaDay = 0;
                } else if (TimeUtils.isInToday(appUsageStat.getLastInteractTime())) {
                    // Within today, a last-used time of 0 selects the installed-today text instead
                    // of the used-today text.
                    if (appUsageStat.getLastUsedTime() == 0) {
                        mLastUseTime.setText(mContext.getString(R.string.install_time_today));
                    } else {
                        mLastUseTime.setText(mContext.getString(R.string.last_use_time_today));
                    }
                    mAppDeltaDay = 0;
                } else {
                    long oneYear = 1000L * 60 * 60 * 24 * 365; // 1 year
                    // The integer division exceeds 0 once delta reaches 365 days (31,536,000,000
                    // ms); 366 is then stored, above any count the other branch can give.
                    if (delta / oneYear > 0) {
                        mLastUseTime.setText(mContext.getString(R.string.last_use_time_over_one_year));
                        mAppDeltaDay = 366;
                    } else {
                        // Whole days, rounded down: 129,600,000 ms (36 h) gives 1, while a use
                        // yesterday less than 24 h ago gives 0, which is raised to 1 because it
                        // was not today.
                        mAppDeltaDay = (int) (delta / (1000 * 60 * 60 * 24)); // 1 day
                        mAppDeltaDay = mAppDeltaDay == 0 ? 1 : mAppDeltaDay;
                        String dayCount = getResources().getQuantityString(R.plurals.day, mAppDeltaDay, mAppDeltaDay);
                        mLastUseTime.setText(mContext.getString(R.string.last_use_time, dayCount));
                    }
                }
            }
        }

        long totalSize = localAppInfo.getTotalSize();
        if (mSize != null) {
            // A negative total means the size is still being calculated; the size listener
            // replaces this text later, but only if rebind registered it.
            if (totalSize < 0) {
                mSize.setText(mContext.getString(R.string.package_size_calculating));
            } else {
                mSize.setText(mContext.getString(R.string.package_size, getSizeString(totalSize)));
            }
        }

        if (mName != null) {
            mName.setText(localAppInfo.getDisplayName());
        }

        bindLocalIcon(localAppInfo.packageName);
    }

    /**
     * Fills the views only: unlike rebind, it neither stores localAppInfo nor listens for size
     * changes, so getLocalAppInfo keeps its earlier value.
     */
    public void bind(LocalAppInfo localAppInfo) {
        initResources(localAppInfo);
    }

    public int getAppDeltaDay() {
        return mAppDeltaDay;
    }

    public LocalAppInfo getLocalAppInfo() {
        return mLocalAppInfo;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unbind();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mIcon = (ImageSwitcher) findViewById(R.id.icon);
        mInstallTime = (TextView) findViewById(R.id.install_time);
        mName = (TextView) findViewById(R.id.name);
        mSize = (TextView) findViewById(R.id.size);
        mLastUseTime = (TextView) findViewById(R.id.last_use_time);
    }

    /**
     * Stores the item and registers the size listener before filling the views; unbind undoes the
     * registration for the stored item.
     */
    public void rebind(LocalAppInfo localAppInfo) {
        mLocalAppInfo = localAppInfo;
        mLocalAppInfo.addSizeCalculateListener(mOnSizeCalculateFinishListener);
        updateViewForLocal(localAppInfo);
    }

    public void unbind() {
        if (mLocalAppInfo != null) {
            mLocalAppInfo.removeSizeCalculateListener(mOnSizeCalculateFinishListener);
        }
    }
}
