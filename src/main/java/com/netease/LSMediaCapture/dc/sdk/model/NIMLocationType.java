/*
 * Source of a location, with getValue giving its number: 1 for Google.
 */
package com.netease.LSMediaCapture.dc.sdk.model;

/**
 * Which service gave a location fix.
 */
public enum NIMLocationType {
    Google(1);

    private final int value;

    NIMLocationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
