package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Member;

/**
 * 成员服务
 */
public interface IMemberService {

    int getMemberInfo(long memberId);

    int getMemberInfoLocal(long memberId);

    int getMembers(long[] memberIds);

    int checkAndCache(long[] memberIds, boolean isAsync);

    int loadAllMembers();

    int syncMembers();

    int addMemberTop(long memberId);

    int delMemberTop(long memberId);

    int loadContacters();

    int loadMemberTop(long[] memberIds);

    ReturnData<Member> getMemberInfoSync(long memberId);
}
