/*
 * Callback that receives each log line as a tag and a message.
 */
package com.sellelor.base.log;

/**
 * 日志监听器，配置后日志交给监听器处理
 */
public interface ILogListener {

    void log(String tag, String msg);
}
