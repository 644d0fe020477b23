/*
 * An app row in a list that highlights on touch and sends OneTrack expose, click and download
 * events. rebind creates a fresh RefInfo and binds the app through the parent. It then clears the
 * cached params and attaches a newly built param map to that RefInfo, and the exposure and click
 * events build their params from it. Page refs come from initPageRefInfo and positions from
 * setCardPos and setItemPos; these must be set before rebind, or the map carries stale or default
 * values. Touch events swap the rounded background between a pressed color and the normal color.
 */
package com.xiaomi.appuniverse.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.base.NativeBaseFragment;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackParams;
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext;
import com.xiaomi.appuniverse.data.AppInfoBindable;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.ui.BaseActivity;
import com.xiaomi.appuniverse.ui.CommonAppItem;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.util.AnimUtils;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.ElderChecker;
import com.xiaomi.appuniverse.util.NonNullMap;

import java.util.HashMap;

import org.json.JSONObject;

public class SecondaryAppListItem extends CommonAppItem implements AppInfoBindable {

    /**
     * Can be absent from the layout; setUnreadHint checks for null.
     */
    protected ImageView hintDot;
    private TextView tvName;
    /**
     * The same instance serves as the background and is recolored on touch, so a color change
     * shows without calling setBackground again.
     */
    private GradientDrawable backgroundDrawable;

    //埋点
    private RefInfo pageRefInfo;
    /**
     * Filled by initPageParams from a UIContext; null until initPageRefInfo has run.
     */
    private String pageRef;
    private String sourcePackage;
    /**
     * Replaced on every rebind; exposure, click and download events all read it.
     */
    private RefInfo mRefInfo;
    /**
     * Rebuilt on each rebind, so card and item positions and page refs must be set
     * before the rebind.
     */
    private NonNullMap oneTrackParams;
    /**
     * Defaults to 0 until set.
     */
    private int cardPos;
    private int itemPos;

    public SecondaryAppListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecondaryAppListItem setCardPos(int cardPos) {
        this.cardPos = cardPos;
        return this;
    }

    public SecondaryAppListItem setItemPos(int pos) {
        itemPos = pos;
        return this;
    }

    /**
     * Built lazily and cached until rebind clears it. It starts from the app's own OneTrack params
     * and adds positions, card title, show type and launch info. Page fields are added only when
     * pageRefInfo and its local params exist. oneTrackSubRef receives the same getRef() value as
     * oneTrackRef. appInfo must be non-null here.
     */
    private NonNullMap getOneTrackParams() {
        if (oneTrackParams != null) {
            return oneTrackParams;
        }
        oneTrackParams = new NonNullMap<>(appInfo.getOneTrackParam());

        oneTrackParams.put("item_position", itemPos);
        oneTrackParams.put("card_title",
                getContext().getString(R.string.download_list_recent_install));
        oneTrackParams.put("card_position", cardPos);
        oneTrackParams.put("show_type", "unactiveAppListView");

        oneTrackParams.put("launch_ref", pageRef);
        oneTrackParams.put("launch_source_package", sourcePackage);
        if (pageRefInfo != null) {
            JSONObject pageOneTrackParams = pageRefInfo.getLocalOneTrackParams();
            if (pageOneTrackParams != null) {
                oneTrackParams.put("page_title",
                        pageOneTrackParams.optString("page_title"));
                oneTrackParams.put("from_ref",
                        pageOneTrackParams.optString("from_ref"));
                oneTrackParams.put("from_sub_ref",
                        pageOneTrackParams.optString("from_sub_ref"));
                oneTrackParams.put("exp_id", OneTrackParams.Companion.getExpId());
                oneTrackParams.put("crowd_id",
                        pageOneTrackParams.optString("crowd_id"));
                oneTrackParams.put("client_session_id",
                        OneTrackAnalyticUtils.getClientSessionId());
            }
            oneTrackParams.put("oneTrackRef", pageRefInfo.getRef());
            oneTrackParams.put("oneTrackSubRef", pageRefInfo.getRef());
            oneTrackParams.put("oneTrackRefs", pageRefInfo.getRefs());
        }
        return oneTrackParams;
    }

    /**
     * A null UIContext leaves the previous sourcePackage and pageRef unchanged.
     */
    private void initPageParams(UIContext uiContext) {
        if (uiContext != null) {
            sourcePackage = uiContext.getSourcePackage();
            pageRef = uiContext.getPageRef();
        }
    }


    @Override
    public AppInfo getAppInfo() {
        return this.appInfo;
    }

    /**
     * Requires the context to be a BaseActivity. If the current fragment is a NativeBaseFragment,
     * it is cast to INativeFragmentContext and supplies both the RefInfo and the UIContext.
     * Otherwise the activity itself is cast to UIContext, and pageRefInfo keeps any earlier value.
     */
    public void initPageRefInfo() {
        if (((BaseActivity) getContext()).getCurrentFragment() instanceof NativeBaseFragment) {
            INativeFragmentContext fragment =
                    (INativeFragmentContext) ((BaseActivity) getContext()).getCurrentFragment();
            pageRefInfo = fragment.getPageRefInfo();
            initPageParams(fragment.getUIContext());
        } else {
            initPageParams((UIContext) getContext());
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        hintDot = findViewById(R.id.hint_dot);
        tvName = findViewById(R.id.name);
        backgroundDrawable = (GradientDrawable) getContext().getDrawable(R.drawable.native_radius_background);
        backgroundDrawable.setColor(DarkUtils.getBackgroundColorAdaptDark());
        setBackground(backgroundDrawable);
        // In elder mode the name is fixed at 24sp.
        if (ElderChecker.INSTANCE.isElderMode()) {
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN sets the pressed color; UP and CANCEL restore the normal color; other actions such
        // as MOVE leave the color as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                backgroundDrawable.setColor(AnimUtils.getTouchColorIgnoreForceDark());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                backgroundDrawable.setColor(DarkUtils.getBackgroundColorAdaptDark());
                break;
            default:
                break;
        }
        // The parent's handling still runs, so click handling is unaffected by the color change.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onTrackExposure() {
        // Fires when appInfo is null or not yet flagged, then sets repeatPV so later exposures of
        // the same AppInfo object are skipped. With a null appInfo nothing is flagged, so the
        // event fires every time.
        if (appInfo == null || !appInfo.repeatPV) {
            OneTrackAnalyticUtils.trackEvent("expose",
                    OneTrackAnalyticUtils.createOneTrackParams(mRefInfo));
            if (appInfo != null && !appInfo.repeatPV) {
                appInfo.repeatPV = true;
            }
        }
    }

    @Override
    public void unbind() {
        //extensible
    }

    @Override
    public void rebind(AppInfo targetAppInfo) {
        // Each bind gets its own RefInfo, so refs from a previous app are not carried into the new
        // one.
        mRefInfo = new RefInfo("unactiveAppListView", -1L);
        super.rebind(targetAppInfo, mRefInfo);
        // Cleared after super.rebind, so the map is rebuilt from the new appInfo and the current
        // positions and page refs.
        oneTrackParams = null;
        mRefInfo.addLocalOneTrackParams(getOneTrackParams());
    }

    public void setUnreadHint(boolean unread) {
        if (hintDot == null) {
            return;
        }
        hintDot.setVisibility(unread ? VISIBLE : INVISIBLE);
    }

    /**
     * Sends two events in order: a click with click_area "none_button", then a download event
     * "APP_INSTALL_OPEN", both using the current mRefInfo.
     */
    public void trackClick() {
        HashMap<String, Object> params = OneTrackAnalyticUtils.createOneTrackParams(mRefInfo);
        params.put("click_area", "none_button");
        OneTrackAnalyticUtils.trackEvent("click", params);

        OneTrackAnalyticUtils
                .trackDownload(appInfo, "APP_INSTALL_OPEN", mRefInfo);
    }



}
