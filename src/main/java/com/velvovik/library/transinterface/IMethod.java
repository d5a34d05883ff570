/*
 * Single callback; IMethodManager forwards each action string to the registered implementation.
 */
package com.velvovik.library.transinterface;

import android.content.Context;

/**
 * 库内界面向嵌入层发出的动作（json 中的 act）
 */
public interface IMethod {
    void notify(String value, Context context);
}
