/*
 * Serializable video in a broadcast-station task: source and thumbnail strings, duration,
 * description, creation time, and a location given as coordinates and address text.
 */
package com.sellelor.uc.biz.appcenter;

import java.io.Serializable;

/**
 * 广播站任务中的视频
 */
public class BBSVideo implements Serializable {

    private static final long serialVersionUID = 1520871327734405862L;

    public String uid;
    public String src;
    public String thumb;
    public int duration;
    public String description;
    public long createTime;
    public double latitude;
    public double longitude;
    public String address;
}
