/*
 * Bit flags for bubble corners: bit 0 picks TOP or BOTTOM and bit 1 picks LEFT or RIGHT, so
 * LOWER_RIGHT is 1 | 2 = 3.
 */
package com.xiaomi.appuniverse.ui.bubble;

public class Corner {
    public static final int UPPER_LEFT = 0;
    public static final int LOWER_LEFT = 1;
    public static final int UPPER_RIGHT = 2;
    public static final int LOWER_RIGHT = 3;

    protected static final int MASK_VERTICAL = 1;
    protected static final int MASK_HORIZENTAL = 2;
    protected static final int TOP = 0;
    protected static final int BOTTOM = 1;
    protected static final int LEFT = 0;
    protected static final int RIGHT = 2;
}
