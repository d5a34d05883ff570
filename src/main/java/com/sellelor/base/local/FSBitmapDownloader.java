/*
 * Downloads a file over HTTP into memory and writes it to disk, returning 0 on success and 1 on
 * any failure. getFromHttp checks the HTTP status, then a result header from the file service,
 * then the declared size against mMaxFileSize, before reading the body. HTTP errors and service
 * errors go to the two handlers, and a service error reporting a moved URL fetches again from the
 * new address.
 */
package com.sellelor.base.local;

import android.text.TextUtils;
import android.util.Log;

import com.sellelor.afinal.bitmap.download.SimpleDownloader;
import com.sellelor.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

@NBSInstrumented
public class FSBitmapDownloader extends SimpleDownloader implements FSDownloader {
	
	private static final String TAG = "FSBitmapDownloader";

	@Override
	public int download(String urlString, String saveFileName) {
		byte[] data = getFromHttp(urlString);
		// Stays 1 when nothing was downloaded, so a null byte array and a failed save look the
		// same to the caller.
		int ret = 1;
		if(data != null) {
			boolean bSaveSuc = FileUtil.saveFile(data, saveFileName);
			LogUtil.i(TAG, "download->saveResult: %b", bSaveSuc);
			if(bSaveSuc) {
				ret = 0;
			}else {
				ret = 1;
			}
		}
		return ret;
	}
	
    @Override
    protected byte[] getFromHttp(String urlString) {
        byte[] byteArray = null;
        
        if(TextUtils.isEmpty(urlString)){
            Log.e(TAG, "getFromHttp->Invalid param of urlString:" + urlString);
            return byteArray;
        }

        URL url;
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        FlushedInputStream in = null;
        int responseCode = 0;
        try {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
            responseCode = urlConnection.getResponseCode();

            // Any status other than 200, including other 2xx codes, is treated as an error and
            // yields null.
            if (responseCode != 200) {
                return handleHttpErrorCode(urlString, urlConnection, responseCode);
            }

            // 文件服务通过响应头返回处理结果
            int result = urlConnection.getHeaderFieldInt("X-Tang-Result",
                    0);
            if (result != 0) {
                return handleFSErrorCode(urlString, urlConnection);
            }

            int fileSize = urlConnection.getContentLength();
            // getContentLength returns -1 when the length is unknown, so such responses skip this
            // limit and are read in full.
            if (fileSize > mMaxFileSize) {
                updateHttpTriedTimes(
                        urlString,
                        3,
                        false
                        );
                return byteArray;
            }

            in = new FlushedInputStream(new BufferedInputStream(urlConnection.getInputStream(),
                    8192));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            // Reads one byte at a time into memory, so the whole body is held before it is saved.
            while ((b = in.read()) != -1) {
                baos.write(b);
            }
            byteArray = baos.toByteArray();
        } catch (final IOException e) {
            // An exception after the connection exists is routed through handleHttpErrorCode with
            // a freshly read status, so a 404 that surfaces as an IOException is still recorded.
            // If the status cannot be read either, null is returned.
            if(urlConnection != null){
                try{
                    responseCode = urlConnection.getResponseCode();
                }catch(IOException e1){
                    Log.e(TAG, "GetResponseCode Error - " + urlString + " : " + e);
                    Log.e(TAG, "Error in downloadBitmap - " + urlString + " : " + e);
                    return byteArray;
                }
                return handleHttpErrorCode(urlString, urlConnection, responseCode);
            }
            Log.e(TAG, "Error in downloadBitmap - " + urlString + " : " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return byteArray;
    }

	/**
	 * Always returns null. Only a 404 additionally calls updateHttpTriedTimes with 3 and false, as
	 * the oversize check does.
	 */
	private byte[] handleHttpErrorCode(String urlString, HttpURLConnection urlConnection, int responseCode) {
		LogUtil.i(TAG, "handleHttpErrorCode->download bitmap error, code = " + responseCode + ", urlString = " + urlString);
		byte[] byteArray = null;
		if (responseCode == 404) {
		    updateHttpTriedTimes(
		            urlString,
		            3,
		            false
		            );
		}
		return byteArray;
	}

	private byte[] handleFSErrorCode(String urlString, HttpURLConnection conn) {
		byte[] byteArray = null;
		
		int errorCode = conn.getHeaderFieldInt("X-Tang-Error-Code",
                0);
        LogUtil.i(TAG, "handleFSErrorCode->errorCode = %d", errorCode);

        // 错误码18表示地址已变更，使用响应头中的新地址重新下载
        if (errorCode == 18) {
            String newUrl = conn.getHeaderField("X-Tang-New-URL");
            LogUtil.i(TAG, "handleFSErrorCode->newUrl = %s", newUrl);
            // The retry goes through getFromHttp again, including its status, header and size
            // checks.
            if (newUrl != null) {
                byteArray = getFromHttp(newUrl);
            }else{
            	LogUtil.w(TAG, "handleFSErrorCode->newUrl is null");
            }
        }
        // Any other error code, or 18 without a new URL, returns null.
        return byteArray;
	}
}
