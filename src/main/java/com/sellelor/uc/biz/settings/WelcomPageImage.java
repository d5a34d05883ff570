/*
 * Serializable description of a launch-screen image: its URL, width and height.
 */
package com.sellelor.uc.biz.settings;

import java.io.Serializable;

/**
 * 启动页图片
 */
public class WelcomPageImage implements Serializable {

    private static final long serialVersionUID = -5014326497618092316L;

    public String url;
    public int width;
    public int height;
}
