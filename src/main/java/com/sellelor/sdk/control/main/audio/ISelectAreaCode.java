/*
 * Receives the code and display name the user picked in the area-code list.
 */
package com.sellelor.sdk.control.main.audio;

/**
 * 选中国家/地区码
 */
public interface ISelectAreaCode {
    void selectAreaCode(String areaCode, String areaName);
}
