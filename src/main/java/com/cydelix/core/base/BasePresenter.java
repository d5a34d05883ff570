/*
 * A presenter that only records whether onDestroy has been called; isDestroyed reads that record.
 */
package com.cydelix.core.base;

public class BasePresenter implements IPresenter {
    private boolean destroyed;

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
    }
}
