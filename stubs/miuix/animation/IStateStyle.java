// Stand-in for miuix.animation.IStateStyle (MIUI Folme animation library): moves targets from one AnimState to another.
package miuix.animation;

import miuix.animation.base.AnimConfig;

public interface IStateStyle extends IStyle {
    IStateStyle fromTo(Object fromState, Object toState, AnimConfig... configs);
}
