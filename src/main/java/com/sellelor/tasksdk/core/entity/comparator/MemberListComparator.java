/*
 * Orders a member list with the member whose id is managerId first, then the member whose id is
 * myId, and then everyone else by namePinyin. Members with a null pinyin go last among the rest.
 */
package com.sellelor.tasksdk.core.entity.comparator;

import com.sellelor.tasksdk.core.entity.Member;

import java.util.Comparator;

/**
 * 联系人列表的排序规则
 */
public class MemberListComparator implements Comparator<Member> {
    private long managerId;
    private long myId;

    public MemberListComparator(long managerId, long myId) {
        this.managerId = managerId;
        this.myId = myId;
    }

    @Override
    public int compare(Member lhs, Member rhs) {
        int cmpRet;
        if (lhs.userId == managerId) {
            // Returns -1 whenever lhs is the manager, even if rhs is the manager as well.
            cmpRet = -1;
        } else if (lhs.userId == myId) {
            // The current user yields only to the manager.
            cmpRet = (rhs.userId == managerId) ? 1 : -1;
        } else if (rhs.userId == managerId || rhs.userId == myId) {
            cmpRet = 1;
        } else {
            // A null pinyin goes after a non-null one, and two nulls compare equal.
            if (lhs.namePinyin == null) {
                cmpRet = (rhs.namePinyin == null) ? 0 : 1;
            } else {
                cmpRet = (rhs.namePinyin == null) ? -1 : lhs.namePinyin.compareTo(rhs.namePinyin);
            }
        }
        return cmpRet;
    }
}
