/*
 * Lazily creates one shared instance through a double-checked lock, and posts event batches as
 * JSON to the analytics server's batch feedback endpoint through HttpUtil, with no extra headers
 * or parameters.
 */
package com.sellelor.analytics.util.http;

public class HttpMethodUtil {
    static HttpMethodUtil httpMethodUtil;

    private HttpMethodUtil(){}

    public static HttpMethodUtil getInstance(){
        if (httpMethodUtil == null){
            synchronized (HttpMethodUtil.class){
                if (httpMethodUtil == null){
                    httpMethodUtil = new HttpMethodUtil();
                }
            }
        }
        return httpMethodUtil;
    }

    public void doPostEvent(String body, HttpUtil.HttpCallBack callback){
        String url = com.sellelor.analytics.qsanalytics.Constants.serverUrl + "/statis/batchfeedback";
        HttpUtil.doPost(url, body, null, null, callback);
    }
}
