package com.xiaomi.appuniverse.ui;

/**
 * A container (a pager) that lets a child take over its drags in the given directions until the
 * child ends the interception.
 */
public interface ITouchInterceptor {

    /**
     * @return false when the container refuses, for example because it is dragging already.
     */
    boolean startIntercept(int direction);

    void endIntercept();
}
