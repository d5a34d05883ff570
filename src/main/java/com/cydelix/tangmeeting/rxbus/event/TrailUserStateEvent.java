/*
 * Immutable trial-user event; AccountApplyActivity posts it sticky with true once an account
 * application succeeds.
 */
package com.cydelix.tangmeeting.rxbus.event;

/**
 * 当前为试用用户，applyed为true时已申请正式账号
 */
public class TrailUserStateEvent {
    private final boolean applyed;

    public TrailUserStateEvent(boolean applyed) {
        this.applyed = applyed;
    }

    public boolean isApplyed() {
        return applyed;
    }
}
