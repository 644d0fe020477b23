// Stand-in for the MIUI Folme animation library's visible style: show and hide set the targets' alpha at once.
package miuix.animation.controller;

import android.view.View;

import miuix.animation.IVisibleStyle;
import miuix.animation.base.AnimConfig;

public class FolmeVisible extends FolmeBase implements IVisibleStyle {
    private static final String SHOW = "show";
    private static final String HIDE = "hide";

    public FolmeVisible(View... views) {
        super(views);
    }

    private void applyAlpha(float alpha) {
        for (View view : targetViews()) {
            view.setAlpha(alpha);
        }
    }

    @Override
    public IVisibleStyle setShow() {
        applyAlpha(1f);
        return this;
    }

    @Override
    public IVisibleStyle setHide() {
        applyAlpha(0f);
        return this;
    }

    @Override
    public void show(AnimConfig... configs) {
        applyAlpha(1f);
        runListeners(SHOW, configs);
    }

    @Override
    public void hide(AnimConfig... configs) {
        applyAlpha(0f);
        runListeners(HIDE, configs);
    }
}
