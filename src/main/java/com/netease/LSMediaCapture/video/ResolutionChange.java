package com.netease.LSMediaCapture.video;

/**
 * The resolution-change parameters that lsMediaNative.InitChangeRes takes; nothing sets any yet.
 */
public final class ResolutionChange {
}
