/*
 * Process-wide holder for one IMethod; setMethod replaces any earlier one, and notify does nothing
 * until one is set.
 */
package com.velvovik.library.transinterface;

import android.content.Context;

/**
 * 把库内界面的动作转给嵌入层注册的 IMethod
 */
public class IMethodManager {

    private static final IMethodManager INSTANCE = new IMethodManager();

    private IMethod mMethod;

    private IMethodManager() {
    }

    public static IMethodManager getInstance() {
        return INSTANCE;
    }

    public void setMethod(IMethod method) {
        // Passing null unregisters.
        mMethod = method;
    }

    public void notify(String value, Context context) {
        if (mMethod != null) {
            mMethod.notify(value, context);
        }
    }
}
