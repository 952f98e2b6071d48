/*
 * Immutable product description used in log lines.
 */
package com.netease.LSMediaCapture.dc.sdk.model;

public final class ProductInfo {
    private final String name;
    private final String channel;
    private final String version;

    public ProductInfo(String name, String channel, String version) {
        this.name = name;
        this.channel = channel;
        this.version = version;
    }

    @Override
    public String toString() {
        // Name a, version b and channel c give "a b (c)"; a null channel leaves just "a b".
        return name + " " + version + (channel != null ? " (" + channel + ")" : "");
    }
}
