/*
 * A generic contract that maps a value of type T to an AnimTarget.
 */
package miuix.animation;

public interface ITargetConverter<T> {
    AnimTarget transform(T target);
}
