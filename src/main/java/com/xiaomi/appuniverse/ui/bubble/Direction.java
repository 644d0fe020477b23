/*
 * Bit flags for bubble directions: bit 0 is the axis (DOWN and UP vertical, RIGHT and LEFT
 * horizontal) and bit 1 is the sign along it.
 */
package com.xiaomi.appuniverse.ui.bubble;

public class Direction {
    public static final int DOWN = 0;
    public static final int RIGHT = 1;
    public static final int UP = 2;
    public static final int LEFT = 3;

    protected static final int DIRECTION_DEFAULT = DOWN;
    protected static final int DIRECTION_OTHER = UP;

    protected static final int MASK_AXIS = 1;
    protected static final int MASK_DIRECTION = 2;

    protected static final int AXIS_VERTICAL = 0;
    protected static final int AXIS_HORIZENTAL = 1;
}
