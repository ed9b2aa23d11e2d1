package com.sollerio.shiningglitterlivewallpaper.wallpaper.model;

/**
 * A point of a mask, as fractions of the mask's width and height.
 */
public class PointSource {
    private final float x;
    private final float y;

    public PointSource(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
