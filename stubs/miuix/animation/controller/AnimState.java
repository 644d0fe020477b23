// Stand-in for miuix.animation.controller.AnimState (MIUI Folme animation library): a named set of property values.
package miuix.animation.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import miuix.animation.property.FloatProperty;

public class AnimState {
    private final Object mTag;
    private final Map<FloatProperty, Float> mValues = new LinkedHashMap<>();

    public AnimState(Object tag) {
        mTag = tag;
    }

    public AnimState add(FloatProperty property, float value) {
        mValues.put(property, value);
        return this;
    }

    public AnimState add(FloatProperty property, int value) {
        return add(property, (float) value);
    }

    public Object getTag() {
        return mTag;
    }

    public Map<FloatProperty, Float> getValues() {
        return mValues;
    }
}
