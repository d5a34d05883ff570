/*
 * Signs each outgoing request with two headers: a millisecond timestamp, and a lowercase hex MD5
 * token computed over the app key, a hyphen and that same timestamp. generateMD5 hashes the text,
 * and byteToHexString turns the 16 digest bytes into 32 hex characters.
 */
package com.sellelor.analytics.util.http.intercepter;

import android.text.TextUtils;

import com.sellelor.analytics.qsanalytics.Constants;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TokenInterceptor implements Interceptor  {
    /**
     * 添加token
     *
     * @param chain 拦截器链
     * @return 请求
     * @throws IOException
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        //get timestamp
        long timestamp=System.currentTimeMillis();
        // For a key "k" and timestamp 1000 the hashed text is "k-1000". The same timestamp value
        // goes into the header, so the receiver can hash identical input.
        String token = generateMD5(Constants.appKey+"-"+timestamp);
        //生成新的request
        Request request = chain.request();
        // addHeader appends rather than replaces, so a request that already carries token or
        // timestamp headers keeps its old values alongside these.
        Request authorised = request.newBuilder()
                .addHeader("token", token.toLowerCase())
                .addHeader("timestamp",String.valueOf(timestamp))
                .build();

        return chain.proceed(authorised);
    }

    /**
     * md5加密
     * @param str
     * @return
     */
    private String generateMD5(String str) {
        MessageDigest md5 ;
        String result =null;
        // Null or empty input yields null. The text built in intercept always contains the hyphen,
        // so it is never empty.
        if(!TextUtils.isEmpty(str)){
            byte[] bytes = str.getBytes();
            try {
                md5 = MessageDigest.getInstance("MD5");
                md5.update(bytes);
                result = byteToHexString(md5.digest());

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    private String byteToHexString(byte[] bytes) {
        char hexBytes[] = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };

        char[] chars = new char[32];
        int index = 0;
        // Assumes exactly 16 bytes, the MD5 digest length. Each byte becomes its high nibble then
        // its low nibble, so 0xA7 becomes "a7". The & 0xf mask keeps the nibble correct even
        // though the byte is sign-extended before the shift.
        for (int i = 0; i < 16; i++) {
            byte value = bytes[i];
            chars[index++] = hexBytes[(value >>> 4) & 0xf];
            chars[index++] = hexBytes[value & 0xf];
        }
        String s = new String(chars);
        return s ;
    }
    /**
     * 获取当前时间（yyyyMMddHHmmss）并追加5个随机大写字母
     *
     * @return 时间字符串加随机字母
     */
    private String getUrlCurrentTime(long times) {

        Date date = new Date(times);
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
        String str = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Each Math.random() * 26 truncates to an index from 0 to 25, so each of the five picks is
        // one of the 26 letters.
        return format1.format(date) + str.charAt((int) (Math.random() * 26)) + str.charAt((int) (Math.random() * 26)) + str.charAt((int) (Math.random() * 26))
                + str.charAt((int) (Math.random() * 26)) + str.charAt((int) (Math.random() * 26));
    }

}
