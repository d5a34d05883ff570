/*
 * Shows a map of the user's current position, taken from a GisUtil locator, and returns that
 * position to the caller. onCreate starts the locator, creates an empty result Bundle, then looks
 * up views and attaches listeners. When GisUtil reports success in onLocateOK, or the user taps
 * the location icon, initCenterPoint centres the map, shows the address and writes address,
 * latitude and longitude into the shared bundle. Confirm returns that bundle with RESULT_OK only
 * after latitude has been stored, while back and cancel simply finish. onDestroy releases the map
 * view and stops the locator.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.GisUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * 地理位置任务定位页面
 *
 */
@NBSInstrumented
public class BBSGeoTaskLocActivity extends BaseActivity implements View.OnClickListener, GisUtil.OnLocateActionListener {
    private static final String TAG = BBSGeoTaskLocActivity.class.getSimpleName();
    //Title
    private ImageView backBtn;
    private ImageView rightBtn;
    private TextView titleTV;

    private MapView mapView;
    private ImageView ivLoc;
    private TextView tvAddr;
    private Button btnCancel;
    private Button btnConfirm;

    private GisUtil gisUtil;
    private BaiduMap baiduMap;
    /**
     * Result extras written by initCenterPoint under the keys "address", "latitude" and
     * "longitude"; confirm treats the "latitude" key as proof that a fix was stored.
     */
    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_geo_task_loc);
        LogUtil.i(TAG, "onCreate");

        //初始化定位对象
        gisUtil = new GisUtil(this);
        // Locating starts before initListener registers this activity as the listener; the latest
        // fix can still be read at any time through gisUtil.getLocation() when the location icon
        // is tapped.
        gisUtil.start();

        // Starts empty. Confirming before any fix is ignored until a fix has been stored.
        bundle = new Bundle();

        // initView must run before initListener because the listeners attach to the views it looks
        // up; its initMap call also sets baiduMap, which initCenterPoint needs.
        initView();
        initListener();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void initView() {
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        rightBtn = (ImageView) findViewById(R.id.common_option_btn);
        titleTV = (TextView) findViewById(R.id.common_title_tv);

        backBtn.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so the unused option button still takes its space in the
        // title bar.
        rightBtn.setVisibility(View.INVISIBLE);
        backBtn.setImageResource(R.drawable.head_cancel_black_btn);
        titleTV.setText(R.string.uc_bbs_get_location);

        mapView = (MapView) findViewById(R.id.map_view);
        ivLoc = (ImageView) findViewById(R.id.iv_loc);
        tvAddr = (TextView) findViewById(R.id.tv_addr);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnConfirm = (Button) findViewById(R.id.btn_confirm);

        initMap();
    }

    private void initListener() {
        backBtn.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        ivLoc.setOnClickListener(this);
        gisUtil.setLocateListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        // Back and cancel finish without calling setResult, so the caller gets Android's default
        // RESULT_CANCELED and no extras.
        if (id == R.id.common_back_btn) {
            finish();
        } else if (id == R.id.btn_cancel) {
            finish();
        } else if (id == R.id.btn_confirm) {
            // Without a stored fix the tap does nothing and the page stays open; once
            // initCenterPoint has run with a non-null location, the tap returns all three values.
            if (bundle.containsKey("latitude")) {
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else if (id == R.id.iv_loc) {
            initCenterPoint();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void initMap() {
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // The my-location layer must be enabled here for the MyLocationData set in initCenterPoint
        // to be drawn.
        baiduMap.setMyLocationEnabled(true);
    }

    /**
     * Reads the locator's latest location and does nothing when it is null; each call overwrites
     * the three bundle values, so confirm returns the most recent fix.
     */
    private void initCenterPoint() {
        BDLocation location = gisUtil.getLocation();
        if (location != null) {
            LatLng cenpt = new LatLng(location.getLatitude(), location.getLongitude());
            // 定义地图状态
            MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(18).build();
            // 定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            // 改变地图状态
            baiduMap.setMapStatus(mMapStatusUpdate);

            // Accuracy comes from the fix's radius, but the direction is a fixed value rather than
            // read from the fix.
            MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
            baiduMap.setMyLocationData(locData);
            // NORMAL mode keeps the map from following the marker, true enables direction display
            // and null keeps the default marker icon.
            MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
            baiduMap.setMyLocationConfigeration(config);

            tvAddr.setText(getString(R.string.uc_bbs_current_loc_address, gisUtil.getLocationAddr()));
            bundle.putString("address", gisUtil.getLocationAddr());
            bundle.putDouble("latitude", location.getLatitude());
            bundle.putDouble("longitude", location.getLongitude());
        }
    }

    @Override
    public void onLocateStart() {
        LogUtil.i(TAG, "onLocateStart");
    }

    @Override
    public void onLocateOK(BDLocation location) {
        LogUtil.i(TAG, "onLocateOK, start to init centerPoint");
        // The location passed in is not used; initCenterPoint reads the location again from
        // gisUtil.
        initCenterPoint();
    }

    @Override
    public void onLocateFail() {
        LogUtil.e(TAG, "onLocateFail");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
        // Null checks cover a destroy that happens before onCreate finished assigning these
        // fields.
        if (mapView != null) {
            mapView.onDestroy();
        }

        if (gisUtil != null) {
            gisUtil.stop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports the key to the instrumentation agent, then returns the default handling's result
        // unchanged.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        // The stop is reported to the agent before the base class handles onStop, matching the
        // start report in onStart.
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

    public NBSTraceUnit _nbs_trace;
}
