/*
 * Coordinate system of a location, with getValue giving its number: 1 for WGS84.
 */
package com.netease.LSMediaCapture.dc.sdk.model;

/**
 * The coordinate system of a location fix.
 */
public enum NIMCoordinateType {
    WGS84(1);

    private final int value;

    NIMCoordinateType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
