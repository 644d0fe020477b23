/*
 * A marker interface that adds no members beyond IStyle.
 */
package miuix.animation;

public interface IAnimStyle extends IStyle {
}
