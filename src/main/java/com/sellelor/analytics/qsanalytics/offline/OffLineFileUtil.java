/*
 * Reads the offline cache file in one pass and turns its records into a JSONArray. A static
 * read-write lock, exposed through getRwl, is shared with UploadHistoryLog's reader.
 * readDataFromFile reads the whole file under a non-blocking read lock and then deletes it, so a
 * record is returned once at most. getJSONdata splits that text on Constants.fileSep and keeps the
 * object found under the given key in each record.
 */
package com.sellelor.analytics.qsanalytics.offline;

import com.sellelor.analytics.qsanalytics.Constants;
import com.sellelor.analytics.util.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class OffLineFileUtil {

    /**
     * One lock for the whole process; readers reach it through getRwl.
     */
    private static ReentrantReadWriteLock rwl=new ReentrantReadWriteLock();

    public static ReentrantReadWriteLock getRwl() {
        return rwl;
    }

    /**
     * 从缓存文件取数据
     */
    public static JSONArray getJSONdata(String cachfile,String key){
        JSONArray jsonarr=new JSONArray();
        // Reading also deletes the file, so a second call returns an empty array until new records
        // are written.
        String data=readDataFromFile(cachfile);
        if(data.length()>0){
            String dataarr[]=data.split(Constants.fileSep);
            for(String datastr:dataarr){
                if(!datastr.equals("")){
                    try {
                        // A record that is not valid JSON or lacks the key is logged and skipped;
                        // the other records are still returned.
                        JSONObject obj=NBSJSONObjectInstrumentation.init(datastr).getJSONObject(key);
                        jsonarr.put(obj);
                    } catch (Exception e) {
                       LogUtil.e("QsAnalyticsAgent",e);
                    }
                }
            }
        }
        return jsonarr;
    }

    public static void clear(){
    }

    public static String readDataFromFile(String fileName){
        StringBuffer dataBuffer = new StringBuffer();
        File fileclientdata=new File(fileName);
        if(fileclientdata.exists()){

            FileInputStream in=null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ReentrantReadWriteLock rwl=getRwl();
            // If the lock cannot be taken at once, for example while it is held for writing, this
            // returns an empty string and leaves the file untouched.
            if(rwl.readLock().tryLock())
            {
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
                        } catch (IOException e)
                        {}
                    }
                    // Keeps whatever bytes were read before any error, decoded with the platform
                    // default charset.
                    dataBuffer.append(bytes.toString());
                    rwl.readLock().unlock();
                    // Runs after the lock is released and even if the read failed, so the file is
                    // gone either way.
                    fileclientdata.delete();
                }
            }
        }
        return dataBuffer.toString();
    }
}
