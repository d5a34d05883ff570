/*
 * One method that receives a tag and a message string.
 */
package com.velvovik.library;

/**
 * 日志输出监听，由宿主应用实现
 */
public interface ILog {
    void log(String tag, String msg);
}
