/*
 * Renders one update record as a row with icon, name, version and change log. An open button
 * appears when the package has a launch intent. rebind first clears the previous binding, then
 * builds a fresh RefInfo whose tracking params come from the item position and page context. Call
 * setItemPosition and setNativeFragment before rebind, because those params are captured at that
 * point. The exposure event fires once per binding, exposureDelay after the first child draw,
 * unless unbind cancels it first.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.UpdateDownloadRecord;
import com.xiaomi.appuniverse.service.AppActiveStatService;
import com.xiaomi.appuniverse.util.AnimUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.NonNullMap;
import com.xiaomi.appuniverse.util.ThreadUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class UpdateHistoryItem extends LinearLayout {

    private ImageSwitcher mIcon;
    private TextView mName;
    private TextView mVersion;
    private TextView mChangeLog;
    private ActionContainer actionContainer;
    private UpdateDownloadRecord mUpdateRecord;
    private INativeFragmentContext<BaseFragment> iNativeFragmentContext;
    private RefInfo refInfo;
    private RefInfo mPageRefInfo;

    private int mItemPos;

    /**
     * Reset by unbind so each new binding starts its own exposure timer on its first draw.
     */
    protected boolean everDrawn = false;
    protected boolean shouldTrackExposureAndClick = true;
    /**
     * Delay passed to ThreadUtils.runOnMainThreadDelayed before the exposure event fires.
     */
    protected long exposureDelay = 800L;
    protected boolean exposureTiming = false;

    public UpdateHistoryItem(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public UpdateHistoryItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public UpdateHistoryItem(Context context) {
        super(context);
    }

    /**
     * Reads mUpdateRecord, so it must run after the record is set. Page fields are added only when
     * setNativeFragment supplied page RefInfo, and then iNativeFragmentContext must be non-null
     * too.
     */
    private NonNullMap getOneTrackParams() {
        NonNullMap params = new NonNullMap(new HashMap());
        params.put("item_id", mUpdateRecord.appId);
        params.put("package_name", mUpdateRecord.packageName);
        params.put("item_position", mItemPos);
        params.put("card_title", getContext().getString(R.string.update_history_title));
        params.put("card_position", 0);
        params.put("item_type", "app");
        params.put("show_type", "upgradeHistory");
        params.put("item_name", mUpdateRecord.displayName);
        params.put("company", mUpdateRecord.developer);
        if (mPageRefInfo != null) {
            JSONObject pageParams = mPageRefInfo.getLocalOneTrackParams();
            if (pageParams != null) {
                params.put("page_title", pageParams.optString("page_title"));
                params.put("from_ref", pageParams.optString("from_ref"));
                params.put("from_sub_ref", pageParams.optString("from_sub_ref"));
                params.put("client_session_id", OneTrackAnalyticUtils.getClientSessionId());
            }
            params.put("oneTrackRef", mPageRefInfo.getRef());
            params.put("oneTrackSubRef", mPageRefInfo.getRef());
            params.put("oneTrackRefs", mPageRefInfo.getRefs());
            params.put("launch_ref", iNativeFragmentContext.getUIContext().getPageRef());
            params.put("launch_source_package", iNativeFragmentContext.getUIContext().getSourcePackage());
        }
        params.put("crowd_id", OneTrackParams.Companion.getCrowdId());
        params.put("exp_id", OneTrackParams.Companion.getExpId());
        return params;
    }

    private void trackExposure() {
        // Uses the RefInfo built in rebind, which already carries the params from
        // getOneTrackParams.
        OneTrackAnalyticUtils.trackEvent("expose", OneTrackAnalyticUtils.createOneTrackParams(refInfo));
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        DarkUtils.adaptDarkBackground(this, R.drawable.card_item_dark_bg);
        mIcon = findViewById(R.id.icon);
        mName = findViewById(R.id.name);
        mVersion = findViewById(R.id.version);
        mChangeLog = findViewById(R.id.update_log);
        actionContainer = findViewById(R.id.download_progress_btn);
        AnimUtils.animTouchBgDefault(this);
    }

    /**
     * Cancels any pending exposure for the old record, so a recycled row does not report the
     * previous app.
     */
    private void unbind() {
        mUpdateRecord = null;

        cancelExposureTiming();

        everDrawn = false;
    }

    protected void cancelExposureTiming() {
        if (!shouldTrackExposureAndClick) {
            return;
        }

        if (exposureTiming) {
            // Cancels the posted runnable only when one was scheduled.
            ThreadUtils.cancelRun(mExposureRunnable);
        }

        exposureTiming = false;
    }

    protected void startExposureTiming() {
        if (!shouldTrackExposureAndClick) {
            return;
        }

        exposureTiming = true;

        ThreadUtils.runOnMainThreadDelayed(mExposureRunnable, exposureDelay);
    }

    protected void onTrackExposure() {
        if (mUpdateRecord != null) {
            trackExposure();
        }
    }

    /**
     * Checks the flag again at run time. onTrackExposure also skips the event when the row was
     * unbound and mUpdateRecord is null.
     */
    protected Runnable mExposureRunnable = new Runnable() {
        @Override
        public void run() {
            if (shouldTrackExposureAndClick) {
                onTrackExposure();
            }
        }
    };

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Only the first child draw after a bind starts the timer. Later draws skip because
        // everDrawn stays true until unbind.
        if (!everDrawn) {
            startExposureTiming();
            everDrawn = true;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private void updateChangeLog(String changeLog) {
        // A null or empty change log shows the placeholder string instead of a blank line.
        if (TextUtils.isEmpty(changeLog)) {
            changeLog = getContext().getString(R.string.no_change_log);
        }

        mChangeLog.setText(changeLog);
    }

    public void setItemPosition(int position) {
        mItemPos = position;
    }

    public void setNativeFragment(INativeFragmentContext<BaseFragment> iNativeFragmentContext) {
        this.iNativeFragmentContext = iNativeFragmentContext;
        mPageRefInfo = iNativeFragmentContext.getPageRefInfo();
    }

    public void rebind(final UpdateDownloadRecord updateRecord, boolean disabled) {
        unbind();

        setEnabled(!disabled);

        mUpdateRecord = updateRecord;

        // A new RefInfo on each bind keeps params from a previous record from carrying over.
        refInfo = new RefInfo("upgradeHistory", 0);
        refInfo.addLocalOneTrackParams(getOneTrackParams());

        final Intent intent = LocalAppManager.getManager().getLaunchIntent(updateRecord.packageName);

        // When there is no launch intent the button is hidden and no click listener is set.
        if (intent != null) {
            actionContainer.setVisibility(View.VISIBLE);
            actionContainer.bindNoStateButton(3);

            actionContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position is read from the parent at click time, so it reflects the row's
                    // current index rather than mItemPos.
                    ViewGroup viewGroup = (ViewGroup) getParent();
                    int position = viewGroup.indexOfChild(UpdateHistoryItem.this);
                    refInfo.setRefPosition(position);
                    refInfo.addExtraParam("position", "updateHistoryItem");
                    AppActiveStatService.recordAppLaunch(updateRecord.packageName, refInfo);
                    OneTrackAnalyticUtils.trackDownload(AppInfo.getByPackageName(mUpdateRecord.packageName), "APP_INSTALL_OPEN", refInfo);
                    // A launch failure is logged and shown as a toast naming the app, instead of
                    // crashing the row.
                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        Log.e("UpdateHistoryItem",e.toString());
                        MarketApp.showToast(
                                getContext()
                                        .getString(R.string.launch_failed_text, updateRecord.displayName),
                                Toast.LENGTH_SHORT);
                    }
                }
            });
        } else {
            actionContainer.setVisibility(View.GONE);
        }

        ImageUtils.loadIcon(mIcon, updateRecord.icon);
        mName.setText(updateRecord.displayName);
        mVersion.setText(updateRecord.versionName);

        updateChangeLog(updateRecord.changeLog);
    }
}
