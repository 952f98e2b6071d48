package com.netease.vcloud.video.effect;

/**
 * Stand-in of the video library (see the README): makes the renderer.
 */
public final class VideoEffectFactory {

    public static VideoEffect getVCloudEffect() {
        return new VideoEffect();
    }
}
