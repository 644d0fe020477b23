package com.belralin.playersdk.videoplayer.listener;

/**
 * Empty defaults. The three view-id click methods are not part of ControlListener, so the
 * dispatcher never calls them.
 */
public class ControlListenerAdapter implements ControlListener {

    @Override
    public void onBackClick(final boolean isLandScape, final long totalTime) {

    }

    @Override
    public void onChangeScreenClick() {

    }

    public void onNetTipClick(int viewId) {
    }

    public void onCompleteClick(int viewId) {
    }

    public void onErrorClick(int viewId) {
    }

}
