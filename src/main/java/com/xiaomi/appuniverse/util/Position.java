package com.xiaomi.appuniverse.util;

/**
 * Where a view sits in its window, in pixels: its top-left corner and its size.
 */
public class Position {
    public int x;
    public int y;
    public int width;
    public int height;

    public Position(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
