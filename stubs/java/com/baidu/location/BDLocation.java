// Stands in for the Baidu location SDK's location fix (com.baidu.location).
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

public class BDLocation {

    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private double latitude;
    private double longitude;
    private float radius;
    private float speed;
    private int locType = TypeCriteriaException;
    private String addrStr;
    private Address address;
    private String locationDescribe;
    private List<Poi> poiList = new ArrayList<Poi>();

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddrStr(String addrStr) {
        this.addrStr = addrStr;
        // Builds the address from the whole text alone; the SDK's Address also carries separate
        // parts such as province, city and street, which this stub lacks.
        this.address = addrStr == null ? null : new Address(addrStr);
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public void setLocationDescribe(String locationDescribe) {
        this.locationDescribe = locationDescribe;
    }

    public List<Poi> getPoiList() {
        return poiList;
    }
}
