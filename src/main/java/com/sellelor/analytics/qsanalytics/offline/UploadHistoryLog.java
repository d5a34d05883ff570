/*
 * Loads cached events from the given file and passes them to QSAnalytics.onEvent(JSONArray) for
 * upload. It extends Thread, but QSAnalytics posts it to a Handler, so run executes on that
 * handler's thread. readDataToJSONArray returns null when there is no network. Otherwise it uses
 * OffLineFileUtil.getJSONdata, which consumes and deletes the file. The class also converts arrays
 * into lists of string maps and has static getJSONdata and readDataFromFile that behave like
 * OffLineFileUtil's and use its lock.
 */
package com.sellelor.analytics.qsanalytics.offline;

import android.content.Context;
import android.util.Log;

import com.sellelor.analytics.qsanalytics.Constants;
import com.sellelor.analytics.qsanalytics.QSAnalytics;
import com.sellelor.analytics.util.info.NetWorkUtil;
import com.sellelor.analytics.util.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class UploadHistoryLog extends Thread {

    /**
     * Used only for the connectivity check before the file is read.
     */
    public Context context;
    /**
     * Full path of the cache file, built by QSAnalytics as the cache directory plus "log.txt".
     */
    public String cachfile;

    public UploadHistoryLog(Context context,String cachfile)
    {
        this.context=context;
        this.cachfile=cachfile;
    }


    @Override
    public void run() {
        // Records are read back under "activityInfo", the key SaveInfo is given when writing.
        JSONArray jsonArray=readDataToJSONArray(cachfile,"activityInfo");
        // Null means offline. Empty means the file was missing, unreadable, locked or had no valid
        // records.
        if (jsonArray==null || jsonArray.length() ==0)
        {
            Log.d("QsAnalyticsAgent", "run: 未检测到离线数据");
        }else{
            // From here the array is owned by the upload call; if that fails, the array is written
            // back to the file.
            QSAnalytics.getInstance().onEvent(jsonArray);
        }
    }

    private JSONArray readDataToJSONArray(String cachfile,String type)
    {
        JSONArray jsonArray;
        // Checked before reading so an offline run leaves the file on disk instead of deleting it.
        if (!NetWorkUtil.isConnected(context))
        {
            jsonArray=null;
        }else{
            JSONObject jsonObject=new JSONObject();
            jsonArray=new JSONArray();

            jsonArray=OffLineFileUtil.getJSONdata(cachfile,type);
        }
        return jsonArray;
    }

    /**
     * Returns null when offline, otherwise one string map per cached record.
     */
    private List readDataToList(String cachfile,String type)
    {
        JSONArray jsonArray=readDataToJSONArray(cachfile,"activityInfo");
        if(jsonArray == null)
        {
            return null;
        }else{
            return JSONArrayToList(jsonArray);
        }
    }


    /**
     * Any JSONException makes the whole result null instead of a partial list.
     */
    private List<Map<String,String>> JSONArrayToList(JSONArray jsonArray){
        List<Map<String,String>> list ;
        try{
            list = new ArrayList<Map<String, String>>();
            for(int i=0;i<jsonArray.length();i++)
            {
                JSONObject jsonObject= (JSONObject) jsonArray.get(i);
                Map<String,String> map=JSONObjectToMap(jsonObject);
                list.add(map);
            }
        }catch (JSONException e)
        {
            e.printStackTrace();
            list = null;
        }

        return list;
    }

    /**
     * getString turns each value into text, so a number 3 becomes "3" and a nested object becomes
     * its JSON text.
     */
    private Map<String,String> JSONObjectToMap(JSONObject jsonObject)
            throws JSONException
    {
        Map<String,String> map = new HashMap<String, String>();
        Iterator iterator=jsonObject.keys();
        while(iterator.hasNext())
        {
            String key=iterator.next().toString();
            String value=jsonObject.getString(key);
            map.put(key,value);
        }
        return map;
    }




    /**
     * 从缓存文件取数据
     */
    public static JSONArray getJSONdata(String cachfile, String key) {
        // Works like OffLineFileUtil.getJSONdata: the file text is split on Constants.fileSep and
        // the object under key is taken from each non-empty record, skipping any that fail.
        JSONArray jsonarr = new JSONArray();
        String data = readDataFromFile(cachfile);
        if (data.length() > 0) {
            String dataarr[] = data.split(Constants.fileSep);
            for (String datastr : dataarr) {
                if (!datastr.equals("")) {
                    try {
                        JSONObject obj = NBSJSONObjectInstrumentation.init(datastr).getJSONObject(key);
                        jsonarr.put(obj);
                    } catch (Exception e) {
                        LogUtil.e("QsAnalyticsAgent", e);
                    }
                }
            }
        }
        return jsonarr;
    }

    /**
     * Uses OffLineFileUtil's lock, so this and OffLineFileUtil.readDataFromFile cannot take it
     * while a writer holds it.
     */
    public static String readDataFromFile(String fileName) {
        StringBuffer dataBuffer = new StringBuffer();
        File fileclientdata = new File(fileName);
        if (fileclientdata.exists()) {
            FileInputStream in = null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ReentrantReadWriteLock rwl = OffLineFileUtil.getRwl();
            // Non-blocking: when the lock is held, it returns an empty string and the file stays.
            if (rwl.readLock().tryLock()) {
                try {
                    in = new FileInputStream(fileclientdata);
                    byte[] buffer = new byte[2048];
                    int readByte;
                    while ((readByte = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, readByte);
                    }
                } catch (Exception e) {
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    dataBuffer.append(bytes.toString());
                    rwl.readLock().unlock();
                    // The file is deleted after every locked read, even when the read failed part
                    // way.
                    fileclientdata.delete();
                }
            }
        }
        return dataBuffer.toString();
    }
}
