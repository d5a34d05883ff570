/*
 * Callback interfaces for inbox rule create, delete, update and fetch results, each given the
 * request id and a ReturnData; IInboxRuleEvent joins the four.
 */
package com.sellelor.tasksdk.core.event;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.InboxRule;

import java.util.List;

public class InboxRuleEvent {

    public interface IInboxRuleEvent extends IInboxRuleCreateEvent,IInboxRuleDeleteEvent,IInboxRuleUpdateEvent,IInboxRuleGetEvent{}

    public interface IInboxRuleCreateEvent{
        void onInboxRuleCreate(int requestId, ReturnData<InboxRule> returnData);
    }

    public interface IInboxRuleDeleteEvent{
        /**
         * Delete delivers a String, while create and update deliver the full InboxRule.
         */
        void onInboxRuleDelete(int requestId, ReturnData<String> returnData);
    }

    public interface IInboxRuleUpdateEvent{
        void onInboxRuleUpdate(int requestId, ReturnData<InboxRule> returnData);
    }

    public interface IInboxRuleGetEvent{
        void onInboxRuleGet(int requestId, ReturnData<List<InboxRule>> listReturnData);
    }
}
