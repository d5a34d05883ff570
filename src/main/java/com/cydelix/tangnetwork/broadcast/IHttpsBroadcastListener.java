/*
 * Declares the receiving end for parsed HTTPS results: each method takes one callback bean type
 * from the callbackBean package and is named after that bean. The beans shown here parse the
 * server response themselves in onGetResponseString and store either the extracted values or an
 * error code through initError, so a listener receives a bean whose fields are already set. An
 * implementer has to provide every method, even for results it ignores, because the interface
 * declares no default methods. Adding a bean type means adding a matching method here and in every
 * implementer.
 */
package com.cydelix.tangnetwork.broadcast;

import com.cydelix.tangnetwork.callbackBean.CbApplyNew;
import com.cydelix.tangnetwork.callbackBean.CbBoxAccountStatus;
import com.cydelix.tangnetwork.callbackBean.CbCancelReservConf;
import com.cydelix.tangnetwork.callbackBean.CbCheckUserInConference;
import com.cydelix.tangnetwork.callbackBean.CbConfLink;
import com.cydelix.tangnetwork.callbackBean.CbGetBoxVersion;
import com.cydelix.tangnetwork.callbackBean.CbGetConfCallstring;
import com.cydelix.tangnetwork.callbackBean.CbGetConfInviteeInfo;
import com.cydelix.tangnetwork.callbackBean.CbGetConfList;
import com.cydelix.tangnetwork.callbackBean.CbGetConfSummaryList;
import com.cydelix.tangnetwork.callbackBean.CbGetConferenceList;
import com.cydelix.tangnetwork.callbackBean.CbGetContactsList;
import com.cydelix.tangnetwork.callbackBean.CbGetEnterpriseContacts;
import com.cydelix.tangnetwork.callbackBean.CbGetInviteeInfo;
import com.cydelix.tangnetwork.callbackBean.CbGetMobileVersion;
import com.cydelix.tangnetwork.callbackBean.CbGetSearchContacts;
import com.cydelix.tangnetwork.callbackBean.CbGetSiteConfig;
import com.cydelix.tangnetwork.callbackBean.CbGetSpaceList;
import com.cydelix.tangnetwork.callbackBean.CbGetStartArrange;
import com.cydelix.tangnetwork.callbackBean.CbGetUploadAddressBook;
import com.cydelix.tangnetwork.callbackBean.CbGetUserIcon;
import com.cydelix.tangnetwork.callbackBean.CbGetUserInfo;
import com.cydelix.tangnetwork.callbackBean.CbLogin;
import com.cydelix.tangnetwork.callbackBean.CbLogout;
import com.cydelix.tangnetwork.callbackBean.CbMeetingInfo;
import com.cydelix.tangnetwork.callbackBean.CbModifyByPhone;
import com.cydelix.tangnetwork.callbackBean.CbModifyUserInfo;
import com.cydelix.tangnetwork.callbackBean.CbMonitorServer;
import com.cydelix.tangnetwork.callbackBean.CbPhoneCode;
import com.cydelix.tangnetwork.callbackBean.CbPhoneCodeNew;
import com.cydelix.tangnetwork.callbackBean.CbRemoteServerList;
import com.cydelix.tangnetwork.callbackBean.CbResetByEmail;
import com.cydelix.tangnetwork.callbackBean.CbResetByPhone;
import com.cydelix.tangnetwork.callbackBean.CbResetPassword;
import com.cydelix.tangnetwork.callbackBean.CbResetPasswordNew;
import com.cydelix.tangnetwork.callbackBean.CbResetRequestNew;
import com.cydelix.tangnetwork.callbackBean.CbSiteLogin;
import com.cydelix.tangnetwork.callbackBean.CbValidActiveCodeNew;
import com.cydelix.tangnetwork.callbackBean.CbVerifyCode;
import com.cydelix.tangnetwork.callbackBean.CbVerifyModifyPhoneCode;
import com.cydelix.tangnetwork.callbackBean.CbVerifyPhoneCode;
import com.cydelix.tangnetwork.callbackBean.CbVerifyPhoneCodeNew;
import com.cydelix.tangnetwork.callbackBean.CbVerifyResetPhoneCode;

/**
 * A listener should check the bean's error state before reading its data, because on a non-success
 * status the shown beans record an error and do not fill their data fields. Several beans carry
 * their request parameters alongside the result, which lets a listener tell which request a
 * callback answers: CbGetSpaceList keeps startNum and endNum, CbGetConfSummaryList keeps confId
 * and userId, and CbModifyUserInfo keeps its ModifyType, since one bean class covers avatar, name,
 * mobile, email and password changes.
 */
public interface IHttpsBroadcastListener {

    /*CbCancelReservConf*/
	void onCbCancelReservConf(CbCancelReservConf cb);

	/*CbMeetingInfo*/
	void onCbMeetingInfo(CbMeetingInfo cb);

	/*CbConfLink*/
	void onCbConfLink(CbConfLink cb);

	/*CbGetMobileVersion*/
	void onCbGetMobileVersion(CbGetMobileVersion cb);

	/*CbGetStartArrange*/
	void onCbGetStartArrange(CbGetStartArrange cb);

	/*CbGetConfList*/
	void onCbGetConfList(CbGetConfList cb);
	
	/*CbValidActiveCodeNew*/
	void onCbValidActiveCodeNew(CbValidActiveCodeNew cb);
	
	/*CbResetPasswordNew*/
	void onCbResetPasswordNew(CbResetPasswordNew cb);
	
	/*CbApplyNew*/
	void onCbApplyNew(CbApplyNew cb);
	
    /*CbVerifyPhoneCodeNew*/
    void onCbVerifyPhoneCodeNew(CbVerifyPhoneCodeNew cb);
    
    /*CbPhoneCodeNew*/
    void onCbPhoneCodeNew(CbPhoneCodeNew cb);
	
	/*CbResetRequestNew*/
	void onCbResetRequestNew(CbResetRequestNew cb);
	
	/*CbLogin*/
	void onCbLogin(CbLogin cb);
	
	/*CbLogout*/
	void onCbLogout(CbLogout cb);
	
	/*CbGetSiteConfig*/
	void onCbGetSiteConfig(CbGetSiteConfig cb);
	
	/*CbGetUserInfo*/
	void onCbGetUserInfo(CbGetUserInfo cb);
	
	/*CbGetSpaceList*/
	void onCbGetSpaceList(CbGetSpaceList cb);
	
	/*CbMonitorServer*/
	void onCbMonitorServer(CbMonitorServer cb);
	
	/*CbGetConfCallstring*/
	void onCbGetConfCallstring(CbGetConfCallstring cb);

	/*CbRemoteServerList*/
	void onCbRemoteServerList(CbRemoteServerList cb);

	/*CbPhoneCode*/
	void onCbPhoneCode(CbPhoneCode cb);
	
	/*CbVerifyPhoneCode*/
	void onCbVerifyPhoneCode(CbVerifyPhoneCode cb);

	/*CbVerifyCode*/
	void onCbVerifyCode(CbVerifyCode cb);

	/*CbModifyUserInfo*/
	void onCbModifyUserInfo(CbModifyUserInfo cb);

	/*CbGetConferenceList*/
	void onCbGetConferenceList(CbGetConferenceList cb);

	/*CbBoxAccountStatus*/
	void onCbBoxAccountStatus(CbBoxAccountStatus cb);

	/*CbGetConfSummaryList*/
	void onCbGetConfSummaryList(CbGetConfSummaryList cb);

	/*CbVerifyResetPhoneCode*/
	void onCbVerifyResetPhoneCode(CbVerifyResetPhoneCode cb);

	/*CbResetByPhone*/
	void onCbResetByPhone(CbResetByPhone cb);

	/*CbResetByEmail*/
	void onCbResetByEmail(CbResetByEmail cb);

	/*CbResetPassword*/
	void onCbResetPassword(CbResetPassword cb);

	/*CbGetBoxVersion*/
	void onCbGetBoxVersion(CbGetBoxVersion cb);

	/*CbGetContactsList*/
	void onCbGetContactsList(CbGetContactsList cb);

	/*CbGetUserIcon*/
	void onCbGetUserIcon(CbGetUserIcon cb);

	/*CbVerifyModifyPhoneCode*/
	void onCbVerifyModifyPhoneCode(CbVerifyModifyPhoneCode cb);

	/*CbModifyByPhone*/
	void onCbModifyByPhone(CbModifyByPhone cb);

	/*CbGetSearchContacts*/
	void onCbGetSearchContacts(CbGetSearchContacts cb);

	/*CbGetUploadAddressBook*/
	void onCbGetUploadAddressBook(CbGetUploadAddressBook cb);

	/*CbGetEnterpriseContacts*/
	void onCbGetEnterpriseContacts(CbGetEnterpriseContacts cb);

	/*CbCheckUserInConference*/
	void onCbCheckUserInConference(CbCheckUserInConference cb);

	/**
	 * Takes CbGetInviteeInfo, a separate bean type from the CbGetConfInviteeInfo of the next
	 * method, so the two results reach a listener through different callbacks and need separate
	 * handling.
	 */
	void onCbGetInviteeInfo(CbGetInviteeInfo cb);

    /**
     * The CbGetConfInviteeInfo bean keeps the tmpConfId given to its constructor, so a listener
     * can match the attendee list to the temporary conference it asked about; the list is cleared
     * at the start of each parse and stays empty when the status is not a success.
     */
    void onCbGetConfInviteeInfo(CbGetConfInviteeInfo cb);
    /*CbSiteLogin*/
    void onCbSiteLogin(CbSiteLogin cb);

}
