/*
 * Declares a paired bind and unBind step for subclasses to implement.
 */
package com.belralin.playersdk.videoplayer.config;

public abstract class PlayerBinder {

    protected abstract void bind();

    protected abstract void unBind();
}
