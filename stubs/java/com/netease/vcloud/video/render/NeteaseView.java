package com.netease.vcloud.video.render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in of the video library's preview view (see the README): a View that keeps the last I420
 * frame drawn into it and counts the draws; it renders nothing itself.
 */
public class NeteaseView extends View {
    private byte[] lastFrame;
    private int frameWidth;
    private int frameHeight;
    private int drawCount;

    public NeteaseView(Context context) {
        super(context);
    }

    public NeteaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The size of the frames to come. */
    public synchronized void init(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    public synchronized void unInit() {
        lastFrame = null;
    }

    public synchronized void draw(byte[] data, int width, int height) {
        lastFrame = data.clone();
        frameWidth = width;
        frameHeight = height;
        drawCount++;
        postInvalidate();
    }

    public synchronized byte[] getLastFrame() {
        return lastFrame;
    }

    public synchronized int getFrameWidth() {
        return frameWidth;
    }

    public synchronized int getFrameHeight() {
        return frameHeight;
    }

    public synchronized int getDrawCount() {
        return drawCount;
    }
}
