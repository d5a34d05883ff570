// Stands in for the Baidu map controller (com.baidu.mapapi.map); it keeps what it is given and
// draws nothing.
package com.baidu.mapapi.map;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MapStatus mapStatus;
    private MyLocationData myLocationData;
    private MyLocationConfiguration myLocationConfiguration;

    public void setMapType(int type) {
        this.mapType = type;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update != null) {
            this.mapStatus = update.status;
        }
    }

    public void setMyLocationData(MyLocationData data) {
        this.myLocationData = data;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        this.myLocationConfiguration = configuration;
    }
}
