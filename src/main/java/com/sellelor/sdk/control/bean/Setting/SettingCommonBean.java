/*
 * Plain settings row: an id compared against the selection, and the title shown for it.
 */
package com.sellelor.sdk.control.bean.Setting;

/**
 * 设置页列表项
 */
public class SettingCommonBean {
    public int id;
    public String title;
}
