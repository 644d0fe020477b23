// Stand-in for the MIUI Folme animation library's state style: a fromTo run lands on the target state at once.
package miuix.animation.controller;

import android.view.View;

import java.util.Map;

import miuix.animation.IStateStyle;
import miuix.animation.base.AnimConfig;
import miuix.animation.property.FloatProperty;

public class FolmeState extends FolmeBase implements IStateStyle {
    public FolmeState(View... views) {
        super(views);
    }

    @Override
    @SuppressWarnings("unchecked")
    public IStateStyle fromTo(Object fromState, Object toState, AnimConfig... configs) {
        if (!(toState instanceof AnimState)) {
            return this;
        }
        AnimState to = (AnimState) toState;
        for (View view : targetViews()) {
            for (Map.Entry<FloatProperty, Float> entry : to.getValues().entrySet()) {
                entry.getKey().setValue(view, entry.getValue());
            }
        }
        runListeners(to.getTag(), configs);
        return this;
    }
}
