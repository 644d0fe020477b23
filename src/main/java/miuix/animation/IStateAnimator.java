package miuix.animation;

import miuix.animation.controller.AnimController;
import miuix.animation.base.AnimConfig;
import miuix.animation.property.FloatProperty;

public interface IStateAnimator extends IStyle {
    IStateAnimator setDelay(long j);

    IStateAnimator setTo(Object obj);

    IStateAnimator setToWithConfig(Object obj, Object obj2, AnimConfig... animConfigArr);

    IStateAnimator setToWithOptions(Object obj, AnimConfig... animConfigArr);

    IStateAnimator setFloatValue(FloatProperty floatProperty, float f);

    IStateAnimator setConfig(AnimConfig... animConfigArr);

    long getDuration(Object... objArr);

    IStateAnimator cancelProperty(Object obj);

    AnimController getController();

    IStateAnimator cancel(Object... objArr);

    IStateAnimator end(Object... objArr);
}
