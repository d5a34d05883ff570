/*
 * Handles organization messages, acting only on employee-rights changes and returning every other
 * message unchanged. For a change, it reads the current user's stored superior and that superior's
 * own superior. If both the upper superior's id and name are present, it reassigns the changed
 * employee's leader to that upper superior. It then saves the employee's new name and department
 * and broadcasts a department update for that employee.
 */
package com.sellelor.uc.mq.msgprocessor;

import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.db.ContacterDAO;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.biz.contact.ContacterDetail;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.EmployeeRightsChangeContent;

public class OrganizationMsgProcessor extends AbsMessageProcessor {

    private static final String TAG = OrganizationMsgProcessor.class.getSimpleName();

    /**
     * 获取单例
     * @return 实例
     */
    public static OrganizationMsgProcessor getInstance() {
        return InstanceHolder.instance;
    }

    private OrganizationMsgProcessor() {
    }

    private static class InstanceHolder {
        private static final OrganizationMsgProcessor instance = new OrganizationMsgProcessor();
    }

    /**
     * 处理消息体
     * @param msg 消息对象
     */
    @Override
    protected Message processMsg(Message msg) {
        // A null message is logged and yields null.
        if (msg == null) {
            LogUtil.e(TAG, "Message is null");
            return null;
        }

        if (msg.content instanceof EmployeeRightsChangeContent) {
            return processEmployeeRightsChangedMsg(msg);
        }
        return msg;
    }

    /**
     * 处理成员经理变更消息
     */
    private Message processEmployeeRightsChangedMsg(Message msg) {
        EmployeeRightsChangeContent changeContent = (EmployeeRightsChangeContent) msg.content;
        ContacterDAO contacterDAO = AppFactory.getContacterDAO();

        // Zero and null mean no upper superior was found. If either lookup fails, these values
        // stay unchanged and the leader update is skipped.
        int oldTopleadId = 0;
        String oldTopLeadNme = null;

        int userid = MyApplication.getInstance().getAppUserId();
        ReturnMessage rm = contacterDAO.queryContacterDetail(userid);
        if(rm.isSuccessFul()) {
            ContacterDetail detail = (ContacterDetail) rm.body;
            int oldLeadId = detail.superiorID;
            ReturnMessage oldLeadRm = contacterDAO.queryContacterDetail(oldLeadId);
            if (oldLeadRm.isSuccessFul()) {
                ContacterDetail cDetail = (ContacterDetail) oldLeadRm.body;
                // Example: if current user 10 has superior 20, whose superior is 30, then 30 and
                // its name become the new leader of the changed employee.
                oldTopleadId = cDetail.superiorID;
                oldTopLeadNme = cDetail.superiorName;
            }
        }

        if (oldTopleadId != 0 && !TextUtils.isEmpty(oldTopLeadNme)) {
            contacterDAO.updateContacterLeader(oldTopleadId, oldTopLeadNme, changeContent.user_id);
        }
        // This runs whether or not the leader update happened.
        contacterDAO.saveOrUpdateContacter(changeContent.user_id, changeContent.user_name, changeContent.dept_id);

        BroadcastUtil.sendDeptUpdateBroadcast(changeContent.user_id);
        return msg;
    }

}
