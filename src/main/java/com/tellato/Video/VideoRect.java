package com.tellato.Video;

/**
 * A video window in screen pixels: left, top, width and height. The float values are cut to
 * whole pixels.
 */
public class VideoRect {

    private int x;
    private int y;
    private int width;
    private int height;

    public VideoRect(float x, float y, float width, float height) {
        this.x = (int) x;
        this.y = (int) y;
        this.width = (int) width;
        this.height = (int) height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
