// Stand-in for miuix.animation.AnimTarget (MIUI Folme animation library): the object an animation drives.
package miuix.animation;

import java.lang.ref.WeakReference;

public class AnimTarget<T> {
    private final WeakReference<T> mTarget;

    public AnimTarget(T target) {
        mTarget = new WeakReference<>(target);
    }

    public T getTargetObject() {
        return mTarget.get();
    }
}
