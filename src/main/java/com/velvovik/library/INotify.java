/*
 * Two hooks take a type and a JSON string; the second returns a reply string.
 */
package com.velvovik.library;

/**
 * 向宿主应用通知库、成员、文件的变化，由宿主应用实现
 */
public interface INotify {

    void notify(String type, String jsonString);

    String notifyWithResponse(String type, String jsonString);
}
