// Stand-in for miuix.animation.IFolme (MIUI Folme animation library): the styles Folme offers for a set of views.
package miuix.animation;

public interface IFolme {
    IStateStyle state();

    IVisibleStyle visible();

    ITouchStyle touch();
}
