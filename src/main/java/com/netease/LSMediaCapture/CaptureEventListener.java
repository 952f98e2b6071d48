/*
 * Lets capture settings report a camera without flash support to their owner.
 */
package com.netease.LSMediaCapture;

/**
 * Camera events that the capture settings run into.
 */
interface CaptureEventListener {
    void onFlashNotSupported();
}
