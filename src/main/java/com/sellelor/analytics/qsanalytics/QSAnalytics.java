/*
 * Collects analytics events and stores them as JSON in a cache log file, and uploads previously
 * stored events when init runs. init records the context and app key, sets up the path and info
 * managers, marks the instance ready and starts a history upload. onEvent(String, Map) merges the
 * caller's parameters into the current device info, wraps the result in a one-element JSONArray
 * and has saveEventS post a SaveInfo write task. postHistoryLog posts an UploadHistoryLog task,
 * which hands the cached records to onEvent(JSONArray). That method POSTs them and, on failure,
 * writes them back with the rewrite flag set. Every write and upload task goes to one static
 * Handler, so they run one at a time in post order.
 */
package com.sellelor.analytics.qsanalytics;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.sellelor.analytics.qsanalytics.info.InfoManager;
import com.sellelor.analytics.qsanalytics.offline.SaveInfo;
import com.sellelor.analytics.qsanalytics.offline.UploadHistoryLog;
import com.sellelor.analytics.util.http.HttpMethodUtil;
import com.sellelor.analytics.util.http.HttpUtil;
import com.sellelor.analytics.util.info.NetWorkUtil;
import com.sellelor.analytics.util.log.CommonUtil;
import com.sellelor.analytics.util.path.PathUtil;
import com.sellelor.analytics.util.sharepref.SharedPrefUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class QSAnalytics {
    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static QSAnalytics qsAnalytics;
    /**
     * Set only by init; onEvent(String, Map) and postHistoryLog log an error and do nothing while
     * it is false.
     */
    private boolean isInit = false;
    private Context context;
    private String appsecret;
    /**
     * Built in the static block on its own HandlerThread and shared by every caller, so posted
     * SaveInfo and UploadHistoryLog tasks run sequentially off the calling thread.
     */
    private static Handler handler;
    static {
        //创建一个HandlerThread并启动它
        HandlerThread mHandlerThread = new HandlerThread("UmsAgent");
        mHandlerThread.start();
        //使用HandlerThread的looper对象创建Handler
        handler = new Handler(mHandlerThread.getLooper());
    }

    private QSAnalytics() {
    }

    public static QSAnalytics getInstance() {
        if (qsAnalytics == null) {
            synchronized (QSAnalytics.class) {
                if (qsAnalytics == null) {
                    qsAnalytics = new QSAnalytics();
                }
            }
        }
        return qsAnalytics;
    }

    /**
     * A null or empty appkey leaves Constants.appKey at whatever value it already had; returns
     * this so calls can be chained.
     */
    public QSAnalytics init(Context context, String appkey) {
        this.context = context;

        if (!TextUtils.isEmpty(appkey)) {
            Constants.appKey = appkey;
        }
        PathUtil.getInstance().init(context);
        InfoManager.getInstance().init(context, "", "", null);
        // Must be set before postHistoryLog, which otherwise returns early and skips the upload of
        // cached events.
        isInit = true;
        postHistoryLog();
        return this;
    }

    public void setUserPortarit(JSONObject jsonObject) {

    }

    public void onEvent(String event,Map<String, String> eventParams) {
        if (!isInit) {
            Log.e("QsAnalyticsAgent","QsAnalytics 未初始化: ");
            return;
        }
        // The caller's parameters override device-info fields with the same key.
        Map<String, String> event_params=generalEvent(eventParams);

        JSONArray jsonArray=mapToJSONArry(event_params);
        saveEventS(jsonArray,false);
    }

    /**
     * Starts from the map InfoManager returns after refresh and copies each caller entry over it.
     * For example, info {"os":"android"} with params {"os":"x","page":"home"} yields
     * {"os":"x","page":"home"}. eventParams must be non-null, since its entries are iterated
     * directly.
     */
    private  Map<String,String> generalEvent(Map<String,String> eventParams)
    {
        Map<String,String> event_params=InfoManager.getInstance().refresh().getInfoToMap();
        for(Map.Entry<String ,String> entry:eventParams.entrySet())
        {
            event_params.put(entry.getKey(),entry.getValue());
        }
        return event_params;
    }

    JSONArray mapToJSONArry(Map map){
        JSONObject jsonObject=mapToJSONObject(map);
        JSONArray jsonArray = new JSONArray();
        jsonArray.put(jsonObject);
        return jsonArray;
    }

    /**
     * Failed sends are stored with the rewrite flag false, as new events are; the history path
     * passes true.
     */
    void postEvent(final JSONArray jsonArray)
    {
        Log.d("QsAnalyticsAgent", "发送实时数据------------------------: ");
        HttpMethodUtil.getInstance()
                .doPostEvent(!(jsonArray instanceof JSONArray) ? jsonArray
                                .toString() : NBSJSONArrayInstrumentation.toString((JSONArray) jsonArray), new HttpUtil.HttpCallBack() {
                    @Override
                    public void onSuccess() {
                        Log.d("QsAnalyticsAgent", "onSuccess: ");
                    }

                    @Override
                    public void onFail(String eMsg) {
                        Log.d("QsAnalyticsAgent", "onFailed: "+eMsg);
                        saveEventS(jsonArray,false);
                    }
                });
    }

    /**
     * The write happens later on the handler thread, not before this method returns. Without
     * WRITE_EXTERNAL_STORAGE the array is only logged as lost and is not kept anywhere.
     */
    void saveEventS(JSONArray jsonArray,boolean isReWrite)
    {
        Log.d("QsAnalyticsAgent", "写回日志----------------------------------: ");
        if (CommonUtil.checkPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            //初始化路径
            String  path=PathUtil.getInstance().init(context).getCachePath()+"log.txt";
            SharedPrefUtil sp=new SharedPrefUtil(context);
            // The "activityInfo" key is the same key UploadHistoryLog uses to pull records back
            // out of the file.
            SaveInfo saveInfo=new SaveInfo(jsonArray,"activityInfo",path,isReWrite,sp);
            handler.post(saveInfo);
        }else{
            Log.e("QsAnalyticsAgent","未获取到sd卡权限，离线无法开启");
        }
    }

    /**
     * Does nothing offline or without storage permission, so the cached file stays in place until
     * a later call.
     */
    public void  postHistoryLog()
    {
        if (!isInit) {
            Log.e("QsAnalyticsAgent","QsAnalytics 未初始化: ");
            return;
        }
        if (CommonUtil.checkPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String  path=PathUtil.getInstance().init(context).getCachePath()+"log.txt";
            //有网络就发送历史数据
            if (NetWorkUtil.isConnected(context))
            {
                UploadHistoryLog uploadHistoryLog=new UploadHistoryLog(context,path);
                handler.post(uploadHistoryLog);
            }else{
                Log.d("QsAnalyticsAgent", "无网络不上传数据: ");
            }
        }else{
            Log.e("QsAnalyticsAgent","未获取到sd卡权限，离线无法开启");
        }
    }

    /**
     * Entry point for the history upload; unlike the other onEvent it does not check isInit. On
     * failure the same array is saved back with the rewrite flag true.
     */
    public void onEvent(final  JSONArray jsonArray)
    {
        HttpMethodUtil.getInstance()
                .doPostEvent(!(jsonArray instanceof JSONArray) ? jsonArray
                        .toString() : NBSJSONArrayInstrumentation.toString((JSONArray) jsonArray), new HttpUtil.HttpCallBack() {
                    @Override
                    public void onSuccess() {
                        Log.d("QsAnalyticsAgent", "离线数据上传成功！！: ");
                    }

                    @Override
                    public void onFail(String eMsg) {
                       if (jsonArray !=null)
                       {
                           Log.d("QsAnalyticsAgent", "将日志继续返回 给文件保存: "+eMsg);
                           saveEventS(jsonArray,true);
                       }else{
                           Log.d("QsAnalyticsAgent", "数据错误: "+eMsg);
                       }
                    }
                });
    }


    /**
     * An empty list gives an empty array. If any map fails to convert, the whole result becomes
     * null and the rest of the list is skipped.
     */
    private JSONArray listToJSONArray(List<Map> list) {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        for (Map map : list) {
            jsonObject = mapToJSONObject(map);
            if (jsonObject == null) {
                jsonArray = null;
                break;
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    /**
     * On Android a null map value removes the key, so that key is absent from the object. Any
     * JSONException makes the whole result null rather than a partial object.
     */
    private JSONObject mapToJSONObject(Map<String, String> map) {
        JSONObject jsonObject = new JSONObject();

        try {
            for (String key : map.keySet()) {
                jsonObject.put(key,map.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }
}
