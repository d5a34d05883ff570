/*
 * Serializable meeting place, either a company room (type 0) or an outside location (type 1), with
 * address, coordinates, update time and usage count; isOutsideType tests for type 1.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;

/**
 * 会议地点（公司会议室或外部地点）
 */
public class ConfAddress implements Serializable {

    private static final long serialVersionUID = -3700625862346286180L;

    public static final int TYPE_IN_COMPANY = 0;
    public static final int TYPE_OUTSIDE = 1;

    public long id;
    public int type;
    public String name;
    public String address;
    public double latitude;
    public double longitude;
    public long updTime;
    public int usedCount;

    public boolean isOutsideType() {
        return type == TYPE_OUTSIDE;
    }
}
