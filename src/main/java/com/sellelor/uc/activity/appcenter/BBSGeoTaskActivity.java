/*
 * Lets a user attach a map location to a board sub-task: the saved or newly picked point is drawn
 * on a display-only map and submitted as JSON. Data loading waits for the location permission
 * request; after it, initTaskData shows subTask.geo, or tempGeo when redoing. Tapping the locate
 * row opens BBSGeoTaskLocActivity, and its result fills tempGeo and marks the task modified.
 * executeTask packs tempGeo with BBSTaskHelper.packGeoParam and runs DataLoadTask, and
 * handleResult stores the location parsed from the server's reply in subTask.geo.
 */
package com.sellelor.uc.activity.appcenter;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.BBSGeo;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
@NBSInstrumented
public class BBSGeoTaskActivity extends BBSBaseActivity {

    public NBSTraceUnit _nbs_trace;
    private MapView mapView;
    private BaiduMap baiduMap;
    private RelativeLayout icLocate;
    private TextView tvAddr;
    private TextView tvTip;
    private FrameLayout mapContainer;

    /**
     * Location picked in this session. It stays null until the picker returns and is the value
     * packed on submit.
     */
    private BBSGeo tempGeo;

    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_geo_task);
        TAG = BBSGeoTaskActivity.class.getSimpleName();
        LogUtil.i(TAG, "onCreate");
        initView();
        initListener();

        // initData and initTaskData run only inside the permission callback, after the request
        // resolves. They run whether or not the permission was granted, since the flag is not
        // checked.
        new RxPermissions(BBSGeoTaskActivity.this).request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe(new Consumer<Boolean>() {

                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            initData();
                            initTaskData();
                        }
                    });

        NBSAppInstrumentation.activityCreateEndIns();
    }

    protected void initView() {
        super.initView();
        mapView = (MapView) findViewById(R.id.map_view);
        // initMap needs mapView, so it follows the lookup; it sets baiduMap, which every
        // initCenterPoint call uses.
        initMap();
        icLocate = (RelativeLayout) findViewById(R.id.rl_loc);
        tvAddr = (TextView) findViewById(R.id.tv_addr);
        tvTip = (TextView) findViewById(R.id.tv_tip);
        mapContainer = (FrameLayout) findViewById(R.id.fl_map);
    }

    protected void initListener() {
        super.initListener();
        icLocate.setOnClickListener(this);
    }
    

    protected void initTaskData() {
        // When redoing, only tempGeo is shown, so a redo starts without a map until a location is
        // picked. Otherwise the saved subTask.geo is shown.
        if (isRedoing) {
            if (tempGeo == null) {
                mapContainer.setVisibility(View.GONE);
                tvTip.setText(R.string.uc_bbs_get_location);

            } else {
                mapContainer.setVisibility(View.VISIBLE);
                double latitude = tempGeo.latitude;
                double longitude = tempGeo.longitude;
                initCenterPoint(latitude, longitude);
                tvAddr.setText(tempGeo.address);
                tvTip.setText(R.string.uc_bbs_get_location_again);
            }
        } else {
            if (subTask.geo == null) {
                mapContainer.setVisibility(View.GONE);
                tvTip.setText(R.string.uc_bbs_get_location);
            } else {
                mapContainer.setVisibility(View.VISIBLE);
                double latitude = subTask.geo.latitude;
                double longitude = subTask.geo.longitude;
                initCenterPoint(latitude, longitude);
                tvAddr.setText(subTask.geo.address);
                tvTip.setText(R.string.uc_bbs_get_location_again);
            }
        }
        // The locate row is shown for redo and editable tasks and hidden for a modifiable task
        // that is neither editable nor a preview. In every other case it is shown but disabled.
        if (isRedoing) {
            icLocate.setVisibility(View.VISIBLE);
        } else if (canEdit) {
            icLocate.setVisibility(View.VISIBLE);
        } else if (!isPreviewTask && subTask.canModify) {
            icLocate.setVisibility(View.GONE);
        } else {
            icLocate.setVisibility(View.VISIBLE);
            icLocate.setEnabled(false);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that are not OK or carry no data are ignored, so cancelling the picker keeps the
        // previous location.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
            // 17 matches the request code used in onClick. The picker returns address, latitude
            // and longitude in its extras.
            case 17:
                // Marked modified so executeTask commits. tempGeo is created once and overwritten
                // by each later pick.
                isModified = true;
                if (tempGeo == null) {
                    tempGeo = new BBSGeo();
                }
                Bundle bundle = data.getExtras();
                tempGeo.address = bundle.getString("address");
                tempGeo.latitude = bundle.getDouble("latitude");
                tempGeo.longitude = bundle.getDouble("longitude");
                initCenterPoint(tempGeo.latitude, tempGeo.longitude);
                mapContainer.setVisibility(View.VISIBLE);
                tvAddr.setText(tempGeo.address);
                tvTip.setText(R.string.uc_bbs_get_location_again);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.rl_loc:
                Intent intent = new Intent(instance, BBSGeoTaskLocActivity.class);
                startActivityForResult(intent, 17);
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void initMap() {
        mapView.showZoomControls(false);
        // Zoom controls are hidden and the view is disabled, so the map only displays. The
        // location layer is turned on so the point set in initCenterPoint is drawn.
        mapView.setEnabled(false);
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // 开启定位图层
        baiduMap.setMyLocationEnabled(true);
    }

    /**
     * Centres the map on the point at zoom level 18 and places the location marker there with a
     * fixed accuracy of 40 and direction of 100. It uses NORMAL mode with the direction flag on
     * and a null custom icon.
     */
    private void initCenterPoint(double latitude, double longitude) {
        // 定义地图状态
        LatLng cenpt = new LatLng(latitude, longitude);
        MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(18).build();
        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        baiduMap.setMapStatus(mMapStatusUpdate);

        int accuracy = 40;
        float direction = 100;

        MyLocationData locData = new MyLocationData.Builder().accuracy(accuracy).direction(direction).latitude(latitude)
                .longitude(longitude).build();
        // 设置定位数据
        baiduMap.setMyLocationData(locData);

        MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true,
                null);
        baiduMap.setMyLocationConfigeration(config);
    }

    @Override
    protected void executeTask(int btnId) {
        // While a submit is running, the call is dropped without handing off.
        if (isSubmiting) {
            return;
        }
        boolean isNeedCommit;
        // Only a picked location triggers a commit. When redoing, isModified alone decides;
        // otherwise editing must also be allowed. With nothing to send, the helper gets the button
        // at once.
        if (isRedoing) {
            isNeedCommit = isModified;
        } else {
            if (canEdit && isModified)
                isNeedCommit = true;
            else
                isNeedCommit = false;
        }
        if (!isNeedCommit) {
            BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
            return;
        }

        // Copies the saved location's uid onto tempGeo so the submitted location carries the
        // existing id.
        if(subTask.geo != null){
            tempGeo.uid = subTask.geo.uid;
        }
        JSONArray geoJson = BBSTaskHelper.packGeoParam(tempGeo);

        new DataLoadTask(btnId).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, geoJson);
    }

    /**
     * On success, subTask.geo is replaced by the location parsed from the response before handing
     * off to handleIntent. On failure the error code goes to ErrorHandler, and the screen closes
     * only when btnId is 0.
     */
    protected void handleResult(ReturnMessage rm, int btnId) {
        if (rm.isSuccessFul()) {
            BBSTaskHelper.getInstance().notifyRefreshWebView();
            JSONObject json = (JSONObject) rm.body;
            LogUtil.i(TAG, "handleResult-> success, json = ", !(json instanceof JSONObject) ? json.toString() :
                    NBSJSONObjectInstrumentation.toString(json));
            BBSGeo geo = BBSTaskHelper.parseGeoResp(json);
            subTask.geo = geo;

            BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
            LogUtil.i(TAG, "handleResult -> submit task success");
        } else {
            LogUtil.e(TAG, "handleResult -> failure, invalid resultCode= %d", rm.errorCode);
            ErrorHandler.handleBBSTaskErrorCode(instance, rm.errorCode, null);
            if (btnId == 0) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map view gets its destroy callback after the activity's own, and only if the layout
        // lookup set it.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * This and the lifecycle overrides below only wrap the superclass call with performance
     * tracing hooks.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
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
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

}
