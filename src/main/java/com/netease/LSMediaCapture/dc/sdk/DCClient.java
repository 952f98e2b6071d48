/*
 * Keeps the registered product in a static field and logs it: with the package name on init, and
 * with each location on notifyGPSCollected.
 */
package com.netease.LSMediaCapture.dc.sdk;

import android.content.Context;

import com.netease.LSMediaCapture.dc.sdk.model.NIMLocation;
import com.netease.LSMediaCapture.dc.sdk.model.ProductInfo;
import com.netease.LSMediaCapture.lsLogUtil;

/**
 * Collects what the SDK learns about its use: the product that registered it and the last
 * location fixes, written to the log.
 */
public final class DCClient {
    private static final String TAG = "DCClient";
    /**
     * Shared by both methods and null until init, so any location logged earlier is logged against
     * null. Both methods lock the class.
     */
    private static ProductInfo product;

    public static synchronized void init(Context context, ProductInfo info) {
        product = info;
        lsLogUtil.instance().i(TAG, "init " + info + " package: " + context.getPackageName());
    }

    public static synchronized void notifyGPSCollected(NIMLocation fix) {
        lsLogUtil.instance().i(TAG, "gps collected for " + product + ": " + fix);
    }
}
