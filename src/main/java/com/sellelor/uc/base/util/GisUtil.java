/*
 * Wraps the Baidu LocationClient for one context. The constructor registers MyLocationListener and
 * applies high-accuracy bd09ll options with address and POI data; start then begins locating and
 * notifies OnLocateActionListener. Each received fix is cached in mLocation and classified as
 * success or failure for the listener. getLocationByType and getLocationAddr read from that cache,
 * or from the separate GpsClient for wgs84. Static helpers open driving directions in the Baidu
 * Map app, offer to install it, and check whether a provider is enabled and location permission
 * holds.
 */
package com.sellelor.uc.base.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.OpenClientUtil;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;

import java.net.URISyntaxException;

public class GisUtil {

    private static final String TAG = GisUtil.class.getSimpleName();
    /**
     * Mode and coordinate type read only by initLocation, which runs once from the constructor, so
     * changing them later has no effect on the client. bd09ll means cached coordinates are in
     * Baidu's system.
     */
    private LocationClientOption.LocationMode tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
    private String tempcoor = "bd09ll";
    public LocationClient mLocationClient;
    public MyLocationListener mMyLocationListener;
    private GpsClient gpsClient;
    /**
     * Each callback site checks this for null. It may be set at any time, but onLocateStart fires
     * only if it is set before start.
     */
    public OnLocateActionListener mLocateListener;
    private Context context;
    /**
     * Latest fix delivered by the SDK, whatever its type, including error types; it is null until
     * the first callback.
     */
    private BDLocation mLocation;

    public GisUtil(Context context) {
        this.context = context;
        // The SDK client is given the application context, while the context passed in is kept in
        // the field for other uses.
        mLocationClient = new LocationClient(context.getApplicationContext());
        gpsClient = new GpsClient(context);//GPS定位
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);    //注册监听函数
        initLocation();
    }

    public BDLocation getLocation() {
        return mLocation;
    }

    public void setLocateListener(OnLocateActionListener mLocateListener) {
        this.mLocateListener = mLocateListener;
    }

    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(tempMode);//设置定位模式，高精度，低功耗，仅设备
        option.setCoorType(tempcoor);//设置返回的定位结果坐标系
        option.setIsNeedAddress(true);//设置是否需要地址信息
        option.setAddrType("all");//返回的定位结果包含地址信息
        option.setIsNeedLocationDescribe(true);//设置是否需要地址描述
        option.setOpenGps(true);//设置是否使用gps
        option.setLocationNotify(true);//设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(true);//设置是否在stop的时候杀死定位SDK的进程
        option.setEnableSimulateGps(false);//设置是否需要过滤GPS仿真结果
        option.setIsNeedLocationPoiList(true);
        mLocationClient.setLocOption(option);
    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Cached before classification, so getLocation and getLocationAddr can return a fix
            // whose type is an error.
            mLocation = location;

            LogUtil.i(TAG, "onReceiveLocation -> error code = " + location.getLocType());
            // GPS, network and offline fixes count as success, and server, network and criteria
            // errors as failure. Any other type is cached but reported to neither callback.
            if (location.getLocType() == BDLocation.TypeGpsLocation
                    || location.getLocType() == BDLocation.TypeNetWorkLocation
                    || location.getLocType() == BDLocation.TypeOffLineLocation) {

                if (mLocateListener != null) {
                    mLocateListener.onLocateOK(location);
                }
            } else if ((location.getLocType() == BDLocation.TypeServerError
                    || location.getLocType() == BDLocation.TypeNetWorkException
                    || location.getLocType() == BDLocation.TypeCriteriaException) && mLocateListener != null) {
                mLocateListener.onLocateFail();
            }

        }
    }

    public void start() {
        mLocationClient.start();
        if (mLocateListener != null) {
            mLocateListener.onLocateStart();
        }
    }

    public boolean isStarted() {
        return mLocationClient.isStarted();
    }

    public void requestLocation() {
        mLocationClient.requestLocation();
    }

    /**
     * 停止定位服务
     */
    public void stop() {
        // Stops the SDK client and closes the GPS client; the listener gets no stop notification.
        mLocationClient.stop();
        if (gpsClient != null) {
            gpsClient.close();
        }
    }

    /**
     * An empty type or "wgs84" returns the raw GpsClient location. Any other type copies latitude,
     * longitude, speed and radius (as accuracy) from the cached Baidu fix into a Location with an
     * empty provider. With no cached fix, that branch returns a fresh Location at 0,0.
     */
    public Location getLocationByType(String type) {

        Location loc = new Location("");
        if (StringUtil.isEmpty(type) || type.equals("wgs84")) {
            if (gpsClient != null) {
                loc = gpsClient.getLocation();
            }

        } else {
            BDLocation bdLoc = getLocation();
            if (bdLoc != null) {
                loc.setLatitude(bdLoc.getLatitude());
                loc.setLongitude(bdLoc.getLongitude());
                loc.setSpeed(bdLoc.getSpeed());
                loc.setAccuracy(bdLoc.getRadius());
            }
        }
        return loc;
    }

    /**
     * Prefers the first POI's name. With no POIs it uses the location description, falling back to
     * the address string only when the description is null and an address object exists. It
     * returns an empty string when nothing is cached, and null when the description and address
     * are both null.
     */
    public String getLocationAddr() {
        String address = "";
        BDLocation location = this.getLocation();
        if (location != null) {
            if (VerifyUtil.isNullOrEmpty(location.getPoiList())) {
                address = location.getLocationDescribe();
                LogUtil.i(TAG, "current addr: getLocationDescribe = " + address);
                if (address == null) {
                    if (location.getAddress() != null) {
                        address = location.getAddrStr();
                    }
                    LogUtil.i(TAG, "current addr: getAddrStr() = " + address);
                }
            } else {
                Poi p = location.getPoiList().get(0);
                address = p.getName();
                LogUtil.i(TAG, "current addr2: " + address);
            }
        }
        return address;
    }

    public interface OnLocateActionListener {

        /** 定位开始 */
        public void onLocateStart();

        /** 定位成功 */
        public void onLocateOK(BDLocation location);

        /** 定位失败 */
        public void onLocateFail();
    }

    /**
     * Confirming asks the SDK helper to fetch the latest Baidu Map app; cancelling only dismisses
     * the dialog.
     */
    public static void showDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.uc_baidu_app_uninstall));
        builder.setTitle(context.getString(R.string.common_prompt_dialog_title));
        builder.setPositiveButton(context.getString(R.string.common_confirm_btn_title),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        OpenClientUtil.getLatestBaiduMapApp(context);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.common_cancel_btn_title),
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 判断是否安装百度地图
     *
     * @param context
     * @return 是否安装
     */
    private static boolean isBaiduMapInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.baidu.BaiduMap", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Builds an intent URI for driving directions with an empty origin, naming the destination
     * address in bd09ll. For example, 39.9,116.4 with an empty name gives
     * destination=latlng:39.9,116.4|name:. Values are appended without encoding.
     */
    private static String getBaiduMapUri(String address, double latitude, double longitude) {
        StringBuilder stringBuilder = new StringBuilder(
                "intent://map/direction?origin=");

        String coordType = "bd09ll";
        stringBuilder.append("&destination=")
            .append("latlng:" + latitude + "," + longitude)
            .append("|name:" + address)
            .append("&mode=driving")                    // 交通方式
            .append("&coord_type=" + coordType)
            .append("#Intent;")
            .append("scheme=bdapp;package=com.baidu.BaiduMap;end");
        return stringBuilder.toString();
    }

    /**
     * 打开百度地图客户端
     *
     * @param context
     * @param start   起点
     * @param end     终点
     */
    public static void launchBaiduMap(final Context context, LatLng start, LatLng end) {
        // When the app is installed, the URI is built from end alone, so start is not used.
        // Otherwise the SDK route planner gets both points, and the install dialog appears if it
        // throws.
        if (GisUtil.isBaiduMapInstalled(context)) {
            try {
                Intent intent = Intent.parseUri(GisUtil.getBaiduMapUri("", end.latitude,
                        end.longitude), 0);
                context.startActivity(intent);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            try {
                RouteParaOption para = new RouteParaOption()
                        .startPoint(start)
                        .endPoint(end);
                BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, context);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "openBaiduMapDrivingRoute error : " + e.getMessage());
                showDialog(context);
            }
        }
    }

    /**
     * Needs at least one of the GPS or network providers enabled, then returns
     * UCPermission.checkLocation as the final answer.
     */
    public static boolean isLocationServiceOpen() {
        LocationManager locationManager = (LocationManager) MyApplication.getInstance()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps && !network) {
            return false;
        }
        return UCPermission.checkLocation();
    }

    public interface ILocationListener {
        /**
         * 跟踪用户定位
         *
         * @param location
         */
        public void onLocationChanged(Location location);
    }

}
