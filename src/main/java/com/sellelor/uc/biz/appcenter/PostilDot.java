/*
 * Serializable annotation point on an image, placed by relative top and left offsets and carrying
 * its text.
 */
package com.sellelor.uc.biz.appcenter;

import java.io.Serializable;

/**
 * 图片批注点（相对位置）
 */
public class PostilDot implements Serializable {

    private static final long serialVersionUID = -3951280377611468830L;

    public double top;
    public double left;
    public String text;
}
