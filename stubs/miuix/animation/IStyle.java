// Stand-in for miuix.animation.IStyle (MIUI Folme animation library): the base of every Folme style.
package miuix.animation;

public interface IStyle {
    /** Drops the styles' pending state and listeners for their targets. */
    void clean();

    /** Stops what is running and leaves the targets where they are. */
    void cancel();
}
