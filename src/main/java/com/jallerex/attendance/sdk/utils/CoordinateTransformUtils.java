/*
 * Adds computed offsets to a longitude/latitude pair; points outside a fixed bounding box come
 * back unchanged. The offsets come from transformLat and transformLng, evaluated at coordinates
 * shifted by 105 and 35. They are then scaled into degrees using A, EE and the sine and cosine of
 * the latitude.
 */
package com.jallerex.attendance.sdk.utils;

import com.jallerex.attendance.sdk.bean.LngLat;

/**
 * GPS坐标(WGS84)转国测局坐标(GCJ02)
 */
public class CoordinateTransformUtils {
    private static final double PI = 3.1415926535897932384626;
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    public static LngLat wgs84togcj02(double lng, double lat) {
        if (outOfChina(lng, lat)) {
            return new LngLat(lng, lat);
        }
        // Both series take the offset from 105/35: input (105, 35) becomes (0, 0), where every
        // sine term is zero, so transformLat gives -100 and transformLng gives 300.
        double dlat = transformLat(lng - 105.0, lat - 35.0);
        double dlng = transformLng(lng - 105.0, lat - 35.0);
        double radlat = lat / 180.0 * PI;
        double magic = Math.sin(radlat);
        magic = 1 - EE * magic * magic;
        double sqrtmagic = Math.sqrt(magic);
        // Turns the raw series values into degree offsets, latitude scaled through magic*sqrtmagic
        // and longitude through cos(radlat).
        dlat = (dlat * 180.0) / ((A * (1 - EE)) / (magic * sqrtmagic) * PI);
        dlng = (dlng * 180.0) / (A / sqrtmagic * Math.cos(radlat) * PI);
        return new LngLat(lng + dlng, lat + dlat);
    }

    private static double transformLat(double lng, double lat) {
        double ret = -100.0 + 2.0 * lng + 3.0 * lat + 0.2 * lat * lat + 0.1 * lng * lat + 0.2 * Math.sqrt(Math.abs(lng));
        ret += (20.0 * Math.sin(6.0 * lng * PI) + 20.0 * Math.sin(2.0 * lng * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(lat * PI) + 40.0 * Math.sin(lat / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(lat / 12.0 * PI) + 320 * Math.sin(lat * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLng(double lng, double lat) {
        double ret = 300.0 + lng + 2.0 * lat + 0.1 * lng * lng + 0.1 * lng * lat + 0.1 * Math.sqrt(Math.abs(lng));
        ret += (20.0 * Math.sin(6.0 * lng * PI) + 20.0 * Math.sin(2.0 * lng * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(lng * PI) + 40.0 * Math.sin(lng / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(lng / 12.0 * PI) + 300.0 * Math.sin(lng / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }

    private static boolean outOfChina(double lng, double lat) {
        // A plain rectangle test in degrees; a point exactly on a bound counts as inside.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }
}
