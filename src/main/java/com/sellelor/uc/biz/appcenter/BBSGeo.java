/*
 * Serializable location attached to a broadcast-station task: an identifier, address text and
 * latitude/longitude coordinates.
 */
package com.sellelor.uc.biz.appcenter;

import java.io.Serializable;

/**
 * 广播站任务中的位置
 */
public class BBSGeo implements Serializable {

    private static final long serialVersionUID = -1190862093341617015L;

    public String uid;
    public String address;
    public double latitude;
    public double longitude;
}
