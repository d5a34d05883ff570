/*
 * Gives the user list screen a fixed set of user ids supplied at construction, widened from int to
 * long on each query. A null array yields an empty result.
 */
package com.sellelor.uc.event.impl;

import com.sellelor.uc.activity.contact.UserListActivity;

/**
 * 给用户列表界面提供固定的用户ID
 */
public class GetUserId implements UserListActivity.IGetUseIdCallback {

    private static final long serialVersionUID = 6655813502197283901L;

    private final int[] userIds;

    public GetUserId(int[] userIds) {
        this.userIds = userIds;
    }

    @Override
    public long[] queryUserId() {
        if (userIds == null) {
            return new long[0];
        }
        // A new array is built on each call, so callers can change it without affecting the stored
        // ids.
        long[] ids = new long[userIds.length];
        for (int i = 0; i < userIds.length; i++) {
            ids[i] = userIds[i];
        }
        return ids;
    }
}
