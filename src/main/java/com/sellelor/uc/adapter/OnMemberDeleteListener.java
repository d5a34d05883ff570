package com.sellelor.uc.adapter;

/**
 * 成员列表中删除成员的监听
 */
public interface OnMemberDeleteListener {
    void deleteMember(int position);
}
