package com.ralrilio.userinterface.util;

/**
 * Width and height, e.g. of an advert banner (320 x 50).
 */
public class Size {

    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
