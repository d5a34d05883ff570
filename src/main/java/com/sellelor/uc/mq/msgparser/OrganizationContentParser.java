/*
 * Translates organization notices between the generic Message and the Thrift UcMessageBody.
 * parseContent first checks that protocoltype is the organization type. It then picks the body
 * field that matches protocolid, stores it in msg.content, and records that field's Thrift id in
 * msg.contentFieldId so later code knows which struct the content holds. packContent goes the
 * other way, copying msg.content into a fresh body under the field for the same id. One shared
 * instance serves both directions and keeps no state between calls.
 */
package com.sellelor.uc.mq.msgparser;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.CompanyJoinContent;
import com.sellelor.uc.thrift.DeptParentChangeContent;
import com.sellelor.uc.thrift.DeptTransferContent;
import com.sellelor.uc.thrift.DeptUpdateContent;
import com.sellelor.uc.thrift.EmployeeEntryContent;
import com.sellelor.uc.thrift.EmployeeLeaveContent;
import com.sellelor.uc.thrift.EmployeeRightsChangeContent;
import com.sellelor.uc.thrift.OrganizeProtoMessageId;
import com.sellelor.uc.thrift.OrganizeProtoMessageType;
import com.sellelor.uc.thrift.PositionUpdateContent;
import com.sellelor.uc.thrift.UcMessageBody;

public class OrganizationContentParser implements IContentParser {
	private static final String TAG = OrganizationContentParser.class.getSimpleName();
	
	/**
	 * Holder idiom: the JVM builds the instance when getInstance first touches this class, and
	 * class initialization runs once even under concurrent calls.
	 */
	private static class InstanceHolder {
		public static final OrganizationContentParser instance = new OrganizationContentParser();
	}
	
	private OrganizationContentParser() {
	}
	
	public static OrganizationContentParser getInstance() {
		return InstanceHolder.instance;
	}	
	
	/**
	 * This method only ever clears msg.canSave and never sets it true, so a recognized id keeps
	 * whatever value the caller set; content may be null when the body lacks the matching field.
	 */
	@Override
	public void parseContent(Message msg, UcMessageBody body, byte[] rawData) {
		if(msg.protocoltype == OrganizeProtoMessageType.OrganizeType.getValue()) {
			if(msg.protocolid == OrganizeProtoMessageId.DeptUpdate.getValue()) {
				msg.content = body.deptUpdate;
				msg.contentFieldId = UcMessageBody._Fields.DEPT_UPDATE.getThriftFieldId();
			} else if(msg.protocolid == OrganizeProtoMessageId.DeptTransfer.getValue()) {
				msg.content = body.deptTransfer;
				msg.contentFieldId = UcMessageBody._Fields.DEPT_TRANSFER.getThriftFieldId();
			} else if(msg.protocolid == OrganizeProtoMessageId.PositionUpdate.getValue()) {
				msg.content = body.positionUpdate;
				msg.contentFieldId = UcMessageBody._Fields.POSITION_UPDATE.getThriftFieldId();
			} else if(msg.protocolid == OrganizeProtoMessageId.EmployeeEntry.getValue()) {
				msg.content = body.employeeEntry;
				msg.contentFieldId = UcMessageBody._Fields.EMPLOYEE_ENTRY.getThriftFieldId();
				// the current user's own entry notice is not stored
				if(body.employeeEntry != null
						&& body.employeeEntry.user_id == MyApplication.getInstance().getAppUserId()) {
					msg.canSave = false;
				}
			} else if(msg.protocolid == OrganizeProtoMessageId.EmployeeLeave.getValue()) {
				msg.content = body.employeeLeave;
				msg.contentFieldId = UcMessageBody._Fields.EMPLOYEE_LEAVE.getThriftFieldId();
				// the current user's own leave notice is not stored
				if(body.employeeLeave != null
						&& body.employeeLeave.user_id == MyApplication.getInstance().getAppUserId()) {
					msg.canSave = false;
				}
			} else if(msg.protocolid == OrganizeProtoMessageId.CompanyJoin.getValue()) {
				msg.content = body.companyJoin;
				msg.contentFieldId = UcMessageBody._Fields.COMPANY_JOIN.getThriftFieldId();
			} else if(msg.protocolid == OrganizeProtoMessageId.DeptParentChange.getValue()) {
				msg.content = body.deprtParentChange;
				msg.contentFieldId = UcMessageBody._Fields.DEPRT_PARENT_CHANGE.getThriftFieldId();
			} else if(msg.protocolid == OrganizeProtoMessageId.EmployeeRightsUpdate.getValue()) {
				msg.content = body.employeeRights;
				msg.contentFieldId = UcMessageBody._Fields.EMPLOYEE_RIGHTS.getThriftFieldId();
			} else if(msg.protocolid == OrganizeProtoMessageId.DeptDelete.getValue()) {
				msg.content = body.deptDelete;
				msg.contentFieldId = UcMessageBody._Fields.DEPT_DELETE.getThriftFieldId();
			} else if (msg.protocolid == OrganizeProtoMessageId.EmployeeEntryConfirm.getValue()) {
				// Confirm and reject share the entryConfirm field and its field id, so only
				// msg.protocolid tells the two apart afterwards; the dept and leave pairs below
				// follow the same pattern.
				msg.content = body.entryConfirm;
				msg.contentFieldId = UcMessageBody._Fields.ENTRY_CONFIRM.getThriftFieldId();
			} else if (msg.protocolid == OrganizeProtoMessageId.EmployeeEntryReject.getValue()) {
				msg.content = body.entryConfirm;
				msg.contentFieldId = UcMessageBody._Fields.ENTRY_CONFIRM.getThriftFieldId();
			}  else if (msg.protocolid == OrganizeProtoMessageId.DeptTransferConfirm.getValue()) {
				msg.content = body.deptConfirm;
				msg.contentFieldId = UcMessageBody._Fields.DEPT_CONFIRM.getThriftFieldId();
			} else if (msg.protocolid == OrganizeProtoMessageId.DeptTransferReject.getValue()) {
				msg.content = body.deptConfirm;
				msg.contentFieldId = UcMessageBody._Fields.DEPT_CONFIRM.getThriftFieldId();
			}  else if (msg.protocolid == OrganizeProtoMessageId.EmployeeLeaveConfirm.getValue()) {
				msg.content = body.leaveConfirm;
				msg.contentFieldId = UcMessageBody._Fields.LEAVE_CONFIRM.getThriftFieldId();
			} else if (msg.protocolid == OrganizeProtoMessageId.EmployeeLeaveReject.getValue()) {
				msg.content = body.leaveConfirm;
				msg.contentFieldId = UcMessageBody._Fields.LEAVE_CONFIRM.getThriftFieldId();
			} else {
				// An id this parser does not know within the organization type is logged and
				// marked not saveable, leaving content and contentFieldId as they were.
				LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
				msg.canSave = false;
			}
		} else {
			// A message of another protocol type that reaches this parser gets the same handling.
			LogUtil.w(TAG, "parseContent->Unknown msg type %s", msg);
			msg.canSave = false;
		}
	}

	/**
	 * Packing covers only the first eight ids that parseContent handles, from dept update through
	 * employee rights. Each cast throws ClassCastException if msg.content is not the matching
	 * struct, while a null content is assigned as null. An unlisted organization id returns null,
	 * but a non-organization protocoltype skips the whole block and returns the empty new body.
	 */
	@Override
	public UcMessageBody packContent(Message msg) {
		UcMessageBody body = new UcMessageBody();
		if(msg.protocoltype == OrganizeProtoMessageType.OrganizeType.getValue()) {
			if(msg.protocolid == OrganizeProtoMessageId.DeptUpdate.getValue()) {
				body.deptUpdate = (DeptUpdateContent) msg.content;
				// The field is assigned directly rather than through its setter, so the isSet call
				// is made explicitly afterwards.
				body.setDeptUpdateIsSet(true);
			} else if(msg.protocolid == OrganizeProtoMessageId.DeptTransfer.getValue()) {
				body.deptTransfer = (DeptTransferContent) msg.content;
				body.setDeptTransferIsSet(true);
			} else if(msg.protocolid == OrganizeProtoMessageId.PositionUpdate.getValue()) {
				body.positionUpdate = (PositionUpdateContent) msg.content;
				body.setPositionUpdateIsSet(true);
			} else if(msg.protocolid == OrganizeProtoMessageId.EmployeeEntry.getValue()) {
				body.employeeEntry = (EmployeeEntryContent) msg.content;
				body.setEmployeeEntryIsSet(true);
			} else if(msg.protocolid == OrganizeProtoMessageId.EmployeeLeave.getValue()) {
				body.employeeLeave = (EmployeeLeaveContent) msg.content;
				body.setEmployeeLeaveIsSet(true);
			} else if(msg.protocolid == OrganizeProtoMessageId.CompanyJoin.getValue()) {
				body.companyJoin = (CompanyJoinContent) msg.content;
				body.setCompanyJoinIsSet(true);
			} else if(msg.protocolid== OrganizeProtoMessageId.DeptParentChange.getValue()) {
				body.deprtParentChange = (DeptParentChangeContent) msg.content;
				body.setDeprtParentChangeIsSet(true);
			} else if(msg.protocolid== OrganizeProtoMessageId.EmployeeRightsUpdate.getValue()) {
				body.employeeRights = (EmployeeRightsChangeContent) msg.content;
				body.setEmployeeRightsIsSet(true);
			} else {
				LogUtil.w(TAG, "packContent->Unknown msg type %s", msg);
				body = null;
			}
		}	
		return body;
	}

}
