/*
 * An immutable location record whose toString renders every field in one fixed format.
 */
package com.netease.LSMediaCapture.dc.sdk.model;

import java.util.Locale;

/**
 * One location fix: its source (NIMLocationType) and coordinate system (NIMCoordinateType)
 * values, position, accuracy in metres and time in ms.
 */
public final class NIMLocation {
    private final int type;
    private final int coordinateType;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float accuracy;
    private final long time;

    public NIMLocation(int type, int coordinateType, double latitude, double longitude, double altitude, float accuracy, long time) {
        this.type = type;
        this.coordinateType = coordinateType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.time = time;
    }

    @Override
    public String toString() {
        // Locale.US keeps the dot as decimal separator. Latitude 1.5 prints as 1.500000, and
        // altitude and accuracy get one decimal, so accuracy 3 prints as +-3.0 m.
        return String.format(Locale.US, "type %d coordinates %d: %.6f, %.6f, %.1f m, +-%.1f m at %d",
                type, coordinateType, latitude, longitude, altitude, accuracy, time);
    }
}
