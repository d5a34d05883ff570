/*
 * Wraps the server endpoints declared in IServerApi as one-call methods. Each picks a Retrofit
 * instance from RetrofitUtil, builds the endpoint's Observable and hands it, with the caller's
 * Subscriber, to toSubscribe. toSubscribe runs the request on the RxJava io scheduler and delivers
 * results on the Android main thread, so subscribers may update UI directly. The class keeps no
 * request state of its own: its only field is the lazily created shared instance, and several
 * calls read the current deployment from LoginContext through getDeployment to add a suffix
 * argument. Request methods return the same HttpMethods so calls can be chained.
 */
package com.cydelix.http.util;

import com.cydelix.TangSdkApp;
import com.cydelix.http.biz.api.IServerApi;
import com.cydelix.http.biz.req.ApplyAccountReq;
import com.cydelix.http.biz.req.ClusterStatusReq;
import com.cydelix.http.biz.req.ConfLinkToUCReq;
import com.cydelix.http.biz.req.ContactDeleteReq;
import com.cydelix.http.biz.req.ContactGetReq;
import com.cydelix.http.biz.req.ContactUploadReqNew;
import com.cydelix.http.biz.req.FeedbackMailVSecReq;
import com.cydelix.http.biz.req.FeedbackReq;
import com.cydelix.http.biz.req.FeedbackRequest;
import com.cydelix.http.biz.req.GetUpdateVersionRequest;
import com.cydelix.http.biz.req.GetUserInfoReq;
import com.cydelix.http.biz.req.GetWxUserInfoReq;
import com.cydelix.http.biz.req.JoinConferenceReq;
import com.cydelix.http.biz.req.LogSubmitReq;
import com.cydelix.http.biz.req.LoginReq;
import com.cydelix.http.biz.req.MeetingInfoReq;
import com.cydelix.http.biz.req.ModifyUserReq;
import com.cydelix.http.biz.req.ReportAcceptReq;
import com.cydelix.http.biz.req.RollCallReq;
import com.cydelix.http.biz.req.SendPhoneCodeReq;
import com.cydelix.http.biz.req.ShortLinkReq;
import com.cydelix.http.biz.req.StopConferenceRequest;
import com.cydelix.http.biz.req.UserIdReq;
import com.cydelix.http.biz.req.WxBindingReq;
import com.cydelix.http.biz.req.WxLoginReq;
import com.cydelix.http.biz.req.WxSendRegistActiveCodeReq;
import com.cydelix.http.biz.req.WxUnbundlingReq;
import com.cydelix.http.biz.req.WxVerificationCodeReq;
import com.cydelix.http.biz.resp.AttendeeSignResp;
import com.cydelix.http.biz.resp.BaseResponse;
import com.cydelix.http.biz.resp.ClusterStatusResp;
import com.cydelix.http.biz.resp.ConfListResp;
import com.cydelix.http.biz.resp.ConferenceBaseInfoResp;
import com.cydelix.http.biz.resp.ContactDeleteResp;
import com.cydelix.http.biz.resp.ContactGetResp;
import com.cydelix.http.biz.resp.ContactListResp;
import com.cydelix.http.biz.resp.ContactUploadResp;
import com.cydelix.http.biz.resp.GetAllContactsResp;
import com.cydelix.http.biz.resp.GetInterfaceDomainResp;
import com.cydelix.http.biz.resp.GetWxUserInfoResp;
import com.cydelix.http.biz.resp.InviteeInfoResp;
import com.cydelix.http.biz.resp.ShortLinkResp;
import com.cydelix.http.biz.resp.StatusResp;
import com.cydelix.http.biz.resp.UploadlogResp;
import com.cydelix.http.biz.resp.VersionResp;
import com.cydelix.http.biz.resp.WxBindingResp;
import com.cydelix.http.biz.resp.WxLoginResistResp;
import com.cydelix.http.biz.resp.WxLoginResp;
import com.cydelix.net.http.req.ReqContactsList;
import com.cydelix.net.http.req.ReqReset;
import com.cydelix.net.http.req.ReqResetPwd;
import com.cydelix.net.http.req.ReqResetPwdNoUserId;
import com.cydelix.net.http.req.ReqUploadAddressBook;
import com.cydelix.net.http.req.ReqVerfyResetPhoneCode;
import com.cydelix.net.http.resp.bean.ContactsListData;
import com.cydelix.net.http.resp.bean.EnterpriseContactsData;
import com.cydelix.net.http.resp.bean.LoginResp;
import com.cydelix.net.http.resp.bean.MeetingInfoResp;
import com.cydelix.net.http.resp.bean.RegisterVerifyResp;
import com.cydelix.net.http.resp.bean.SearchContactsData;
import rx.android.schedulers.AndroidSchedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import com.cydelix.tangmeeting.state.LoginContext;
import com.cydelix.tangmeeting.util.SystemUtils;

import java.util.List;

public class HttpMethods {

    /**
     * Shared instance handed out by getInstance; stays null until the first call there.
     */
    private static HttpMethods singleton;

    /**
     * Private so that callers obtain the object through getInstance.
     */
    private HttpMethods() {
    }

    /**
     * Creates the instance while holding a lock on the class object when the field is still null,
     * then returns the field; callers reach every request method through it.
     */
    public static HttpMethods getInstance() {
        if (null == singleton) {
            synchronized (HttpMethods.class) {
                singleton = new HttpMethods();
            }
        }
        return singleton;
    }

    /**
     * Login goes through the force-upgrade Retrofit variant, as do joinConference and getUserInfo;
     * the other calls here use other RetrofitUtil factories. Nothing is sent until toSubscribe
     * subscribes, because the Observable from the Retrofit proxy is cold.
     */
    public HttpMethods doLogin(LoginReq loginReq, Subscriber<BaseResponse<LoginResp>> subscriber) {
        // RetrofitUtil is asked for a Retrofit on every call rather than once per singleton.
        Retrofit retrofit = RetrofitUtil.initForceUpgradeRetrofit();
        Observable<BaseResponse<LoginResp>> observable = retrofit.create(IServerApi.class).login(loginReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * The response type is a raw BaseResponse, so the subscriber gets no typed payload.
     */
    public HttpMethods joinConference(JoinConferenceReq joinConferenceReq, Subscriber<BaseResponse> subscriber) {
        Retrofit retrofit = RetrofitUtil.initForceUpgradeRetrofit();
        Observable<BaseResponse> observable = retrofit.create(IServerApi.class).joinConference(joinConferenceReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods modifyUserInfo(ModifyUserReq modifyUserReq, Subscriber<BaseResponse<StatusResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<StatusResp>> observable = retrofit.create(IServerApi.class).modifyUserInfo(modifyUserReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods getTimelyconfList(UserIdReq userIdReq, Subscriber<BaseResponse<List<ConfListResp>>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<List<ConfListResp>>> observable = retrofit.create(IServerApi.class).getTimelyconfList(userIdReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * The endpoint takes the device before the user id, so these two arguments are passed in the
     * reverse of this method's parameter order, followed by the deployment suffix. The subscriber
     * receives VersionResp directly, not wrapped in BaseResponse.
     */
    public HttpMethods checkVersion(String userId, String device, Subscriber<VersionResp> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<VersionResp> observable = retrofit.create(IServerApi.class).getVersion(device, userId, getDeployment());

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Adds the deployment suffix from getDeployment as a second argument next to the request body.
     */
    public HttpMethods getConfLinkToUC(ConfLinkToUCReq req, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).getConfLinkToUC(req, getDeployment());

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods logoutAccount(String userId, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).logoutAccount(userId);

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods sendPhoneCode(SendPhoneCodeReq sendPhoneCodeReq, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).sendPhoneCode(sendPhoneCodeReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Takes the same request type and returns the same response type as sendPhoneCode; the two
     * differ only in the endpoint they call.
     */
    public HttpMethods sendRegistActiveCode(SendPhoneCodeReq sendPhoneCodeReq, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).sendRegistActiveCode(sendPhoneCodeReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * validActiveCode below takes the same request class, but this endpoint answers with a
     * RegisterVerifyResp payload instead of a string.
     */
    public HttpMethods registerValidActiveCode(ReqVerfyResetPhoneCode verificationCodeReq, Subscriber<BaseResponse<RegisterVerifyResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<RegisterVerifyResp>> observable = retrofit.create(IServerApi.class).registerValidActiveCode(verificationCodeReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods getMeetingInfo(MeetingInfoReq req, Subscriber<BaseResponse<MeetingInfoResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        String language;
        // The language comes from the locale check on the app context: a Chinese system gets
        // "Zh-cn", and any other gets "En-us".
        if (SystemUtils.isZh(TangSdkApp.getAppContext())) {
            language = "Zh-cn";
        } else {
            language = "En-us";
        }
        // Writes the language into the caller's request object before it is sent. The caller's req
        // is therefore changed by this call, and any language it already held is overwritten.
        req.setLanguage(language);
        Observable<BaseResponse<MeetingInfoResp>> observable = retrofit.create(IServerApi.class).getMeetingInfo(req);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Like getConfLinkToUC, sends the deployment suffix alongside the request body.
     */
    public HttpMethods getContactsList(ReqContactsList req, Subscriber<BaseResponse<ContactsListData>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<ContactsListData>> observable = retrofit.create(IServerApi.class).getContactsList(req, getDeployment());

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods validActiveCode(ReqVerfyResetPhoneCode req, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).validActiveCode(req);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Needs a request that carries a user id. resetPasswordWithOutUserId covers the case without
     * one, and it answers with a LoginResp instead of a string.
     */
    public HttpMethods resetPassword(ReqResetPwd req, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).resetPassword(req);

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods resetPasswordWithOutUserId(ReqResetPwdNoUserId req, Subscriber<BaseResponse<LoginResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<LoginResp>> observable = retrofit.create(IServerApi.class).resetPasswordNoUserId(req);

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods sendResetRequest(ReqReset req, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).sendResetRequest(req);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * The three identifiers are sent as separate arguments, with the deployment suffix appended
     * last; searchContacts follows the same pattern, with a keyword in place of the org id.
     */
    public HttpMethods getNodeInfoById(String orgId, String userId, String conferenceId, Subscriber<BaseResponse<EnterpriseContactsData>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<EnterpriseContactsData>> observable = retrofit.create(IServerApi.class).
                getNodeInfoById(orgId, userId, conferenceId, getDeployment());

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods searchContacts(String userId, String keyword, String conferenceId, Subscriber<BaseResponse<SearchContactsData>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<SearchContactsData>> observable = retrofit.create(IServerApi.class).
                searchContacts(userId, keyword, conferenceId, getDeployment());

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * The address book request is sent together with the deployment suffix.
     */
    public HttpMethods uploadAddressBook(ReqUploadAddressBook req, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).uploadAddressBook(req, getDeployment());

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Unlike the id-based contact lookups above, this one passes no deployment suffix.
     */
    public HttpMethods getConferenceBaseInfoById(String conferenceId, String userId, Subscriber<BaseResponse<ConferenceBaseInfoResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<ConferenceBaseInfoResp>> observable = retrofit.create(IServerApi.class).
                getConferenceBaseInfoById(conferenceId, userId);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Uses the force-upgrade Retrofit variant like doLogin and also adds the deployment suffix.
     * The result is the same LoginResp type that login returns.
     */
    public HttpMethods getUserInfo(GetUserInfoReq getUserInfoReq, Subscriber<BaseResponse<LoginResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initForceUpgradeRetrofit();
        Observable<BaseResponse<LoginResp>> observable = retrofit.create(IServerApi.class).getUserInfo(getUserInfoReq, getDeployment());

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods applyAccount(ApplyAccountReq applyAccountReq, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).applyAccount(applyAccountReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * tempConfId and conferenceId are passed through unchanged, in that order.
     */
    public HttpMethods getInviteeInfoMeeting(String tempConfId, String conferenceId, Subscriber<BaseResponse<InviteeInfoResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<InviteeInfoResp>> observable = retrofit.create(IServerApi.class).getInviteeInfoMeeting(tempConfId, conferenceId);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Unpacks four fields of the request into separate endpoint arguments, in the order appid,
     * secret, code, grant type, instead of sending the request object. The subscriber gets
     * WxLoginResp directly, without the BaseResponse wrapper used by most other calls.
     */
    public HttpMethods accessToken(final WxLoginReq wxLoginReq, Subscriber<WxLoginResp> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<WxLoginResp> observable = retrofit.create(IServerApi.class).access_token(wxLoginReq.getAppid(), wxLoginReq.getSecret(),
                wxLoginReq.getCode(), wxLoginReq.getGrant_type());

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods getWxUserInfo(GetWxUserInfoReq getWxUserInfoReq, Subscriber<BaseResponse<GetWxUserInfoResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<GetWxUserInfoResp>> observable = retrofit.create(IServerApi.class).getWxUserInfo(getWxUserInfoReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * The payload type here is WxLoginResistResp, not the LoginResp that wxVerificationCode
     * returns.
     */
    public HttpMethods wxSendRegistActiveCode(WxSendRegistActiveCodeReq registActiveCodeReq, Subscriber<BaseResponse<WxLoginResistResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<WxLoginResistResp>> observable = retrofit.create(IServerApi.class).wxSendRegistActiveCode(registActiveCodeReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Answers with a LoginResp, the same payload type as doLogin and getUserInfo.
     */
    public HttpMethods wxVerificationCode(WxVerificationCodeReq wxVerificationCodeReq, Subscriber<BaseResponse<LoginResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<LoginResp>> observable = retrofit.create(IServerApi.class).wxVerificationCode((wxVerificationCodeReq));

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods wxBinding(WxBindingReq wxBindingReq, Subscriber<BaseResponse<WxBindingResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<WxBindingResp>> observable = retrofit.create(IServerApi.class).wxBinding(wxBindingReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods wxUnbundling(WxUnbundlingReq wxUnbundlingReq, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).wxUnbundling(wxUnbundlingReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods checkIn(RollCallReq rollCallReq, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).checkIn(rollCallReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Shares RollCallReq with checkIn; checkIn answers only with a string, while this call returns
     * an AttendeeSignResp.
     */
    public HttpMethods getAttendeeSign(RollCallReq rollCallReq, Subscriber<BaseResponse<AttendeeSignResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<AttendeeSignResp>> observable = retrofit.create(IServerApi.class).getAttendeeSign(rollCallReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * limitCount travels as a String and is passed on as given, with no parsing or range check
     * here.
     */
    public HttpMethods getAllContactsByOrgId(String orgId, String limitCount, String userId, Subscriber<BaseResponse<GetAllContactsResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<GetAllContactsResp>> observable = retrofit.create(IServerApi.class).getAllContactsByOrgId(orgId, limitCount, userId);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Sends a multipart form to the meeting-service Retrofit instance: six text parts and an
     * optional file part.
     */
    public HttpMethods uploadlog(LogSubmitReq logSubmitReq, Subscriber<BaseResponse<UploadlogResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initMeetingServiceRetrofit();
        // Each text field is wrapped in its own RequestBody typed multipart/form-data, so the
        // endpoint can send it as a separate form part.
        RequestBody userId = RequestBody.create(MediaType.parse("multipart/form-data"), logSubmitReq.getUserId());
        // The terminal type is the fixed value "2", not a field of the request.
        RequestBody termionType = RequestBody.create(MediaType.parse("multipart/form-data"), "2");
        RequestBody name = RequestBody.create(MediaType.parse("multipart/form-data"), logSubmitReq.getName());
        RequestBody email = RequestBody.create(MediaType.parse("multipart/form-data"), logSubmitReq.getEmail());
        RequestBody phone = RequestBody.create(MediaType.parse("multipart/form-data"), logSubmitReq.getPhone());
        RequestBody version = RequestBody.create(MediaType.parse("multipart/form-data"), logSubmitReq.getProductVersion());

        // Stays null when the request carries no zip file, and the endpoint is then called with a
        // null file part.
        MultipartBody.Part body = null;
        if (null != logSubmitReq.getZipFile()) {
            // The file is typed application/zip and placed in the form under the name logfile with
            // its own file name. For example, a file logs.zip is sent as the logfile part with
            // filename logs.zip.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/zip"), logSubmitReq.getZipFile());
            body = MultipartBody.Part.createFormData("logfile", logSubmitReq.getZipFile().getName(), requestBody);
        }

        // The argument order must match the endpoint's parameters: user id, terminal type, name,
        // email, phone, version, file.
        Observable<BaseResponse<UploadlogResp>> observable = retrofit.create(IServerApi.class).uploadlog(userId, termionType, name, email, phone, version, body);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Overloaded with the FeedbackRequest version near the end, and the argument's static type
     * picks which one runs. This FeedbackReq form goes to the meeting-service Retrofit instance,
     * while the other uses the statistic instance.
     */
    public HttpMethods feedback(FeedbackReq req, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initMeetingServiceRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).feedback(req);
        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods deleteServerContact(ContactDeleteReq contactDeleteReq, Subscriber<BaseResponse<ContactDeleteResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<ContactDeleteResp>> observable = retrofit.create(IServerApi.class).deleteServerContact(contactDeleteReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Takes the same ContactGetReq as getContactFromServer but calls a different endpoint: this
     * one returns ContactGetResp, and the next returns ContactListResp.
     */
    public HttpMethods incrementalGet(ContactGetReq contactGetReq, Subscriber<BaseResponse<ContactGetResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<ContactGetResp>> observable = retrofit.create(IServerApi.class).incrementalGet(contactGetReq);

        toSubscribe(observable, subscriber);
        return this;
    }


    public HttpMethods getContactFromServer(ContactGetReq contactGetReq, Subscriber<BaseResponse<ContactListResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<ContactListResp>> observable = retrofit.create(IServerApi.class).getContactFromServer(contactGetReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Calls the endpoint spelled uploadCotacts on IServerApi.
     */
    public HttpMethods uploadContacts(ContactUploadReqNew contactUploadReq, Subscriber<BaseResponse<ContactUploadResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<ContactUploadResp>> observable = retrofit.create(IServerApi.class).uploadCotacts(contactUploadReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods reportAccept(ReportAcceptReq reportAcceptReq, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).reportAccept(reportAcceptReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Goes to the meeting-service Retrofit instance, as do uploadlog, the FeedbackReq feedback,
     * feedbackMailVSec and getClusterStatus.
     */
    public HttpMethods getShortLinkConfData(ShortLinkReq shortLinkReq, Subscriber<BaseResponse<ShortLinkResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initMeetingServiceRetrofit();
        Observable<BaseResponse<ShortLinkResp>> observable = retrofit.create(IServerApi.class).getShortLinkConfData(shortLinkReq);

        toSubscribe(observable, subscriber);
        return this;
    }

    public HttpMethods feedbackMailVSec(FeedbackMailVSecReq req, Subscriber<BaseResponse<String>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initMeetingServiceRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).feedbackMailVSec(req);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * The payload is typed Object, so the subscriber gets no typed result from this call.
     */
    public HttpMethods stopConference(StopConferenceRequest req, Subscriber<BaseResponse<Object>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<Object>> observable = retrofit.create(IServerApi.class).stopConference(req);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Uses the meetnow Retrofit instance. It sends two fixed arguments, "e" first and "60000"
     * last, around the app id and current version taken from the request. The subscriber receives
     * a String rather than a BaseResponse.
     */
    public HttpMethods getUpdateVersionInfo(GetUpdateVersionRequest req, Subscriber<String> subscriber) {
        Retrofit retrofit = RetrofitUtil.initMeetnowRetrofit();
        Observable<String> observable = retrofit.create(IServerApi.class).getUpdateVersionInfo("e",req.getAppId(),req.getCurrentVersion(),"60000");

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * fileName is the endpoint's only argument, and the result is typed Object.
     */
    public HttpMethods getSiteConfig(String fileName, Subscriber<Object> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<Object> observable = retrofit.create(IServerApi.class).getSiteConfig(fileName);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Takes no request data; the subscriber is the only input.
     */
    public HttpMethods getInterfaceDomain(Subscriber<BaseResponse<GetInterfaceDomainResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initRetrofit();
        Observable<BaseResponse<GetInterfaceDomainResp>> observable = retrofit.create(IServerApi.class).getInterfaceDomain();

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Same name as the FeedbackReq overload above, but this version sends a FeedbackRequest
     * through the statistic Retrofit instance.
     */
    public HttpMethods feedback(FeedbackRequest req,Subscriber<BaseResponse<String>> subscriber){
        Retrofit retrofit = RetrofitUtil.initStatisticRetrofit();
        Observable<BaseResponse<String>> observable = retrofit.create(IServerApi.class).feedback(req);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Cluster status is read from the meeting-service Retrofit instance.
     */
    public HttpMethods getClusterStatus(ClusterStatusReq req, Subscriber<BaseResponse<ClusterStatusResp>> subscriber) {
        Retrofit retrofit = RetrofitUtil.initMeetingServiceRetrofit();
        Observable<BaseResponse<ClusterStatusResp>> observable = retrofit.create(IServerApi.class).getClusterStatus(req);

        toSubscribe(observable, subscriber);
        return this;
    }

    /**
     * Shared tail of every request method. subscribeOn(io) runs the HTTP call off the main thread,
     * unsubscribeOn(io) moves cancellation work onto the io scheduler, and observeOn(mainThread)
     * delivers onNext, onError and onCompleted on the Android main thread. The Subscription
     * returned by subscribe is not kept, so callers cancel through the Subscriber they passed in.
     */
    private <T> void toSubscribe(Observable<T> o, Subscriber<T> s) {
        o.subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s);
    }

    /**
     * Cancels a request started here when given the same Subscriber that was passed to it; because
     * of unsubscribeOn in toSubscribe, the upstream cancellation runs on the io scheduler.
     */
    public <T> void unSubscribe(Subscriber<T> subscriber) {
        subscriber.unsubscribe();
    }

    /**
     * Reads the deployment index from the LoginContext singleton on every call, so the suffix
     * follows any change made there between requests.
     */
    public String getDeployment() {
        final int currentDeployment = LoginContext.getInstance().getDeployment();
        return getDeployment(currentDeployment);
    }

    // Maps the deployment index to its suffix; indexes past the table use the last entry.
    private String getDeployment(int deployment) {
        // The table is rebuilt on each call, and its order fixes which index maps to which suffix.
        String[] deploymentTable = new String[]{
                "", "a", "b", "c", "d", "e"
        };
        // Only the upper end is clamped. With six entries, deployment 3 returns "c", while
        // deployment 9 is past the end, becomes index 5 and returns "e".
        int index = deployment >= deploymentTable.length ? deploymentTable.length - 1 : deployment;
        return deploymentTable[index];
    }
}
