package com.belralin.playersdk.videoplayer.util;

/**
 * Represents a function that can map one object to another type of object.
 */
public interface Mapper<T, R> {
    /**
     * Single abstract method, so a lambda can implement it.
     */
    R apply(T input);
}
