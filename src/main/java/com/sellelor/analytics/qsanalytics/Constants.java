package com.sellelor.analytics.qsanalytics;

/**
 * 统计常量
 */
public class Constants {

    /** 应用的appKey，init时设置 */
    public static String appKey = "";

    /** 统计服务器地址，默认指向本机 */
    public static String serverUrl = "https://localhost";

    /** 缓存文件中记录之间的分隔符 */
    public static final String fileSep = "@_@";
}
