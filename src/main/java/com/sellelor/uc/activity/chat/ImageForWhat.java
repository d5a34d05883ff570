/*
 * Base for what happens after images are picked: a subclass fixes its type code in the constructor
 * and implements onFinish, which receives the picked items, and being Serializable lets an
 * instance travel in an Intent or Bundle.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.util.List;

/**
 * 选取图片后的处理 .
 * <p>
 */
public abstract class ImageForWhat implements Serializable {
    private static final long serialVersionUID = 1L;

    protected boolean comboxFlag = true;
    protected int what;

    /**
     * Leaves what at 0 and comboxFlag true.
     */
    protected ImageForWhat() {

    }

    public ImageForWhat(int what) {
        this.what = what;
        // 类型为2时关闭comboxFlag
        if (what == 2) {
            comboxFlag = false;
        }
    }

    public boolean isComboxFlag() {
        return comboxFlag;
    }

    public abstract <T> void onFinish(Context context, Bundle oriBundle, List<T> loadList);
}
