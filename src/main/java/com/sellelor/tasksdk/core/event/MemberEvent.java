/*
 * Callback interfaces for member and contacter list loads, member sync and the MemTop add, delete
 * and load calls; IMemberEvent merges all six.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.Member;

import java.util.List;
import java.util.Map;

public class MemberEvent {

    public interface IMemberEvent extends IMemberLoadEvent, IAllMembersLoadEvent, ISyncMemberEvent, IMemberListLoadEvent, IContacterListLoadEvent, IMemTopEvent {}

    public interface IMemberLoadEvent {
        void onMemberInfoLoad(int errCode, ReturnData<Member> returnData);
    }

    public interface IAllMembersLoadEvent {
        /**
         * One interface bundles the full member load with the member request load, and both
         * deliver a Member list.
         */
        void onAllMembersLoad(int errCode, ReturnData<List<Member>> returnData);
        void onMemberRequestLoad(int errCode, ReturnData<List<Member>> returnData);
    }

    public interface ISyncMemberEvent {
        /**
         * Sync delivers an Integer rather than member data.
         */
        void onMembersSync(int errCode, ReturnData<Integer> returnData);
    }

    public interface IMemberListLoadEvent {
        void onMemberListLoad(int errCode, ReturnData<List<Member>> returnData);
    }

    public interface IContacterListLoadEvent {
        void onContacterListLoad(int errCode, ReturnData<List<Member>> returnData);
    }

    /**
     * MemTop add and delete each deliver a Long, and the load delivers a map from Long to Boolean.
     */
    public interface IMemTopEvent {
        void onMemTopAdd(int requestId, ReturnData<Long> returnData);
        void onMemTopDel(int requestId, ReturnData<Long> returnData);
        void onMemTopLoad(int requestId, ReturnData<Map<Long,Boolean>> returnData);
    }

}
