/*
 * Supplies one accessor for each of four style objects: state, visible, hover and touch.
 */
package miuix.animation;

public interface IStyleProvider {
    IStateAnimator getStateAnimator();

    IVisibleStyle getVisibleStyle();

    IHoverStyle getHoverStyle();

    ITouchStyle getTouchStyle();
}
