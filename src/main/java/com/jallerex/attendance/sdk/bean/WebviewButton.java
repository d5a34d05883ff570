/*
 * Holds one title-bar button with its text, icon, action and target; no setter or constructor in
 * this class sets the fields, so they are read only through getters. menus nests more
 * WebviewButton items of the same shape.
 */
package com.jallerex.attendance.sdk.bean;

import java.util.List;

/**
 * H5设置的标题栏右侧按钮(setOptionButtons)
 */
public class WebviewButton {
    /**
     * 按钮文字
     */
    private String name;
    /**
     * 按钮图标地址
     */
    private String icon;
    /**
     * 点击动作:web_view、refresh、callback
     */
    private String actionType;
    /**
     * web_view时打开的地址
     */
    private String url;
    /**
     * callback时回传给H5的标识
     */
    private String key;
    /**
     * 下拉菜单
     */
    private List<WebviewButton> menus;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getActionType() {
        return actionType;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    /**
     * Null unless something sets the field, as with every field here, so callers should check
     * before iterating.
     */
    public List<WebviewButton> getMenus() {
        return menus;
    }
}
