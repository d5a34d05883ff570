/*
 * Carries a conference trip reminder: origin and destination coordinates with their descriptions,
 * plus a duration.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;

/**
 * 会议行程提醒
 */
public class TripRemindInfo implements Serializable {

    private static final long serialVersionUID = 5576254813326937781L;

    public double originLat;
    public double originLng;
    public String originDesc;
    public double destLat;
    public double destLng;
    public String destDesc;
    public long duration;
}
