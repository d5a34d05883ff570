/*
 * Immutable pair of doubles, longitude and lantitude, set once in the constructor and read through
 * getters; there are no setters.
 */
package com.jallerex.attendance.sdk.bean;

/**
 * 经纬度
 */
public class LngLat {
    private double longitude;
    private double lantitude;

    public LngLat(double longitude, double lantitude) {
        this.longitude = longitude;
        this.lantitude = lantitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLantitude() {
        return lantitude;
    }
}
