// Stand-in for miuix.animation.property.FloatProperty (MIUI Folme animation library): a float property of a target.
package miuix.animation.property;

import android.util.Property;

public abstract class FloatProperty<T> extends Property<T, Float> {
    public FloatProperty(String name) {
        super(Float.class, name);
    }

    public abstract float getValue(T target);

    public abstract void setValue(T target, float value);

    @Override
    public Float get(T target) {
        return getValue(target);
    }

    @Override
    public void set(T target, Float value) {
        setValue(target, value);
    }
}
