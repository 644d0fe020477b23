/*
 * A single query that reports whether the implementer is currently active.
 */
package com.belralin.playersdk.videoplayer.listener;

public interface Lockable {

    boolean isActive();
}
