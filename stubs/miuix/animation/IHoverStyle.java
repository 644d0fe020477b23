// Stand-in for miuix.animation.IHoverStyle (MIUI Folme animation library): the hover style, which the code only names.
package miuix.animation;

public interface IHoverStyle extends IStyle {
}
