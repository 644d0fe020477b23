/*
 * Gives a list card a pressed-scale animation on imageLayout and, on release, may start a
 * transition. On release it clicks the view. If transitions are allowed, it hides the optional
 * info and shadow views and posts an event carrying rId on the event bus. The info and shadow
 * views come from the setters and may stay null.
 */
package com.xiaomi.appuniverse.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.xiaomi.appuniverse.util.DeviceUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.eventbus.EventBusWrapper;

import miuix.animation.ITouchStyle;
import miuix.animation.Folme;

public class TodayListTouchListener implements View.OnTouchListener {
    private View imageLayout;
    private View appInfoView;
    private View shadowView;
    private String rId;
    public TodayListTouchListener(View imageLayout,String rId) {
        this.imageLayout = imageLayout;
        this.rId = rId;
    }

    /**
     * A non-Activity context always allows the transition; an Activity allows it only when
     * DeviceUtils.isMiuiFreeformWindow returns false.
     */
    private boolean enableTransition(View view) {
        Context context = view.getContext();
        if (context instanceof Activity) {
            return !DeviceUtils.isMiuiFreeformWindow((Activity) context);
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each action builds a new Folme touch style with the same scale and tint before
                // running, so down, cancel and up all animate one consistent pressed state.
                ThreadUtils.runOnMainThread(() -> {
                    ITouchStyle style = Folme.useAt(imageLayout).touch();
                    style.setScale(0.98f);
                    style.setTint(0);
                    style.touchDown();
                });
                break;
            case MotionEvent.ACTION_CANCEL:
                ThreadUtils.runOnMainThread(() -> {
                    ITouchStyle style = Folme.useAt(imageLayout).touch();
                    style.setScale(0.98f);
                    style.setTint(0);
                    style.cancel();
                });
                break;
            case MotionEvent.ACTION_UP:
                ThreadUtils.runOnMainThread(() -> {
                    ITouchStyle style = Folme.useAt(imageLayout).touch();
                    style.setScale(0.98f);
                    style.setTint(0);
                    style.touchUp();
                });
                // The listener returns true for every event, so the normal click path never runs
                // and the click has to be fired here.
                v.performClick();
                if (enableTransition(v)) {
                    if (appInfoView != null) {
                        appInfoView.setVisibility(View.GONE);
                    }
                    if (shadowView != null) {
                        shadowView.setVisibility(View.INVISIBLE);
                    }
                    // The views are hidden before the event is posted, so they are already gone
                    // when subscribers get the model.
                    EventBusWrapper.post(new TodayAnimTouchUpModel(rId));
                }
                break;
        }
        return true;
    }

    public void setAppInfoView(View view) {
        this.appInfoView = view;
    }

    public void setShadowView(View view) {
        this.shadowView = view;
    }
}
