/*
 * Declares a state-animation contract whose mutators return an IStateAnimator for chaining.
 * getController exposes the backing AnimController.
 */
package miuix.animation;

import miuix.animation.controller.AnimController;
import miuix.animation.base.AnimConfig;
import miuix.animation.property.FloatProperty;

public interface IStateAnimator extends IStyle {
    IStateAnimator setDelay(long delay);

    IStateAnimator setTo(Object state);

    /**
     * Takes two untyped objects plus optional configs. The varargs may be empty.
     */
    IStateAnimator setToWithConfig(Object obj, Object obj2, AnimConfig... animConfigArr);

    IStateAnimator setToWithOptions(Object state, AnimConfig... configs);

    IStateAnimator setFloatValue(FloatProperty property, float value);

    IStateAnimator setConfig(AnimConfig... configs);

    /**
     * Accepts zero or more properties and returns the duration as a long.
     */
    long getDuration(Object... properties);

    IStateAnimator cancelProperty(Object property);

    AnimController getController();

    /**
     * cancel and end both take varargs, so callers may pass no properties at all.
     */
    IStateAnimator cancel(Object... properties);

    IStateAnimator end(Object... properties);
}
