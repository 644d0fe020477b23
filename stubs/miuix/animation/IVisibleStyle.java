// Stand-in for miuix.animation.IVisibleStyle (MIUI Folme animation library): shows and hides targets by alpha.
package miuix.animation;

import miuix.animation.base.AnimConfig;

public interface IVisibleStyle extends IStyle {
    /** Puts the targets in the shown state at once, as the start of a later hide(). */
    IVisibleStyle setShow();

    /** Puts the targets in the hidden state at once, as the start of a later show(). */
    IVisibleStyle setHide();

    void show(AnimConfig... configs);

    void hide(AnimConfig... configs);
}
