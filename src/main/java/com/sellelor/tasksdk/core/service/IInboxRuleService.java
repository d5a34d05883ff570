package com.sellelor.tasksdk.core.service;

import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.entity.InboxRule;
import java.util.List;

/**
 * 收件规则服务
 */
public interface IInboxRuleService {

    int createInboxRule(InboxRule inboxRule);

    int deleteInboxRule(String inboxRuleId);

    int updateInboxRule(InboxRule inboxRule);

    int getInboxRuleList();

    ReturnData<List<InboxRule>> getInboxRuleListSync();
}
