/*
 * Declares the platform's HTTP endpoints for Retrofit. Each method pairs a verb with a path
 * relative to the base URL of the Retrofit instance that creates the proxy, and returns an RxJava
 * Observable that sends the request when subscribed. Most replies are wrapped in BaseResponse so
 * BaseSubscriber can split them into success and failure. getVersion, access_token,
 * getUpdateVersionInfo and getSiteConfig return bare types that BaseSubscriber cannot observe.
 * @Body objects go through the converter, @Path values replace the braced segments, and @Query
 * values are appended to the URL.
 */
package com.cydelix.http.biz.api;

import com.cydelix.http.biz.req.ApplyAccountReq;
import com.cydelix.http.biz.req.ClusterStatusReq;
import com.cydelix.http.biz.req.ConfLinkToUCReq;
import com.cydelix.http.biz.req.ContactDeleteReq;
import com.cydelix.http.biz.req.ContactGetReq;
import com.cydelix.http.biz.req.ContactUploadReqNew;
import com.cydelix.http.biz.req.FeedbackMailVSecReq;
import com.cydelix.http.biz.req.FeedbackReq;
import com.cydelix.http.biz.req.FeedbackRequest;
import com.cydelix.http.biz.req.GetUserInfoReq;
import com.cydelix.http.biz.req.GetWxUserInfoReq;
import com.cydelix.http.biz.req.JoinConferenceReq;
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

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;

/**
 * 会议平台接口，deployment为部署后缀（yhy_p）
 */
public interface IServerApi {

    /**
     * Returns the LoginResp bean from the net.http.resp.bean package. resetPasswordNoUserId,
     * getUserInfo and wxVerificationCode return the same type.
     */
    @POST("user/login/loginAccount")
    Observable<BaseResponse<LoginResp>> login(@Body LoginReq req);

    /**
     * Uses a raw BaseResponse, so its result has no declared type and callers can rely only on
     * status and message.
     */
    @POST("conference/conference/joinConference")
    Observable<BaseResponse> joinConference(@Body JoinConferenceReq req);

    @POST("user/setting/userInfo")
    Observable<BaseResponse<StatusResp>> modifyUserInfo(@Body ModifyUserReq req);

    /**
     * The result is a JSON array, parsed into one ConfListResp per element.
     */
    @POST("conference/business/getTimelyconfList")
    Observable<BaseResponse<List<ConfListResp>>> getTimelyconfList(@Body UserIdReq req);

    /**
     * device and userId fill the two braced path segments. A null path value makes Retrofit throw,
     * while a null query value such as deployment just drops yhy_p from the URL.
     */
    @GET("account/mobile/getVersion/{device}/{userId}")
    Observable<VersionResp> getVersion(@Path("device") String device, @Path("userId") String userId, @Query("yhy_p") String deployment);

    /**
     * Sends a JSON body and the yhy_p query together, and gets a plain string back as the result.
     */
    @POST("conference/conference/getConfLinkToUC")
    Observable<BaseResponse<String>> getConfLinkToUC(@Body ConfLinkToUCReq req, @Query("yhy_p") String deployment);

    @GET("user/logout/logoutAccount/{userId}")
    Observable<BaseResponse<String>> logoutAccount(@Path("userId") String userId);

    /**
     * Shares SendPhoneCodeReq with sendRegistActiveCode below; only the path differs.
     */
    @POST("account/mobile/sendActiveCode")
    Observable<BaseResponse<String>> sendPhoneCode(@Body SendPhoneCodeReq req);

    @POST("account/mobile/sendRegistActiveCode")
    Observable<BaseResponse<String>> sendRegistActiveCode(@Body SendPhoneCodeReq req);

    /**
     * Takes the same request type as validActiveCode, but this path returns a RegisterVerifyResp
     * instead of a string.
     */
    @POST("account/mobile/validRegistActiveCodes")
    Observable<BaseResponse<RegisterVerifyResp>> registerValidActiveCode(@Body ReqVerfyResetPhoneCode req);

    /**
     * MeetingInfoReq's language is left out of the JSON unless setLanguage was called, since Gson
     * skips null fields by default.
     */
    @POST("conference/business/getMeetingInfo")
    Observable<BaseResponse<MeetingInfoResp>> getMeetingInfo(@Body MeetingInfoReq req);

    @POST("contacts/contacts/getContactsList")
    Observable<BaseResponse<ContactsListData>> getContactsList(@Body ReqContactsList req, @Query("yhy_p") String deployment);

    @POST("account/mobile/validActiveCode")
    Observable<BaseResponse<String>> validActiveCode(@Body ReqVerfyResetPhoneCode req);

    /**
     * Returns only a string, whereas resetPasswordNoUserId returns a full LoginResp.
     */
    @POST("account/mobile/resetPassword")
    Observable<BaseResponse<String>> resetPassword(@Body ReqResetPwd req);

    @POST("account/mobile/resetPasswordNoUserId")
    Observable<BaseResponse<LoginResp>> resetPasswordNoUserId(@Body ReqResetPwdNoUserId req);

    @POST("account/mobile/sendResetRequest")
    Observable<BaseResponse<String>> sendResetRequest(@Body ReqReset req);

    /**
     * Example: orgId "12", userId "u1", a null conferenceId and deployment "p" give
     * contacts/organization/getNodeInfoById/12?user_id=u1&yhy_p=p, because null query values are
     * omitted.
     */
    @GET("contacts/organization/getNodeInfoById/{orgId}")
    Observable<BaseResponse<EnterpriseContactsData>> getNodeInfoById(@Path("orgId") String orgId, @Query("user_id") String userId,
                                                                     @Query("conference_id") String conferenceId, @Query("yhy_p") String deployment);

    /**
     * Retrofit URL-encodes keyword, so spaces and non-ASCII text can be passed as typed.
     */
    @GET("contacts/organization/searchContacts")
    Observable<BaseResponse<SearchContactsData>> searchContacts(@Query("user_id") String userId, @Query("keyword") String keyword,
                                                                @Query("conference_id") String conferenceId, @Query("yhy_p") String deployment);

    /**
     * Posts to contacts/contacts/import, which is a different path from uploadCotacts
     * (contacts/contacts/upload).
     */
    @POST("contacts/contacts/import")
    Observable<BaseResponse<String>> uploadAddressBook(@Body ReqUploadAddressBook req, @Query("yhy_p") String deployment);

    @GET("conference/conference/getConferenceBaseInfoById/{conferenceId}/{userId}")
    Observable<BaseResponse<ConferenceBaseInfoResp>> getConferenceBaseInfoById(@Path("conferenceId") String conferenceId, @Path("userId") String userId);

    @POST("account/account/getUserInfo")
    Observable<BaseResponse<LoginResp>> getUserInfo(@Body GetUserInfoReq req, @Query("yhy_p") String deployment);

    /**
     * The body fields are userId, name, mobile, email and company, all set by ApplyAccountReq's
     * constructor.
     */
    @POST("rs/web/applyAccount")
    Observable<BaseResponse<String>> applyAccount(@Body ApplyAccountReq req);

    /**
     * tempConfId goes in the path, while the conference id is sent as the conference_id query.
     */
    @GET("conference/business/getInviteeInfoMeeting/{tempConfId}")
    Observable<BaseResponse<InviteeInfoResp>> getInviteeInfoMeeting(@Path("tempConfId") String tempConfId, @Query("conference_id") String conferenceId);

    /**
     * Returns a bare WxLoginResp. Its four query names match WxLoginReq's field names, but this
     * method takes them as separate strings.
     */
    @GET("sns/oauth2/access_token")
    Observable<WxLoginResp> access_token(@Query("appid") String appid, @Query("secret") String secret,
                                         @Query("code") String code, @Query("grant_type") String grantType);

    @POST("account/wx/getWxUserInfo")
    Observable<BaseResponse<GetWxUserInfoResp>> getWxUserInfo(@Body GetWxUserInfoReq req);

    @POST("account/wx/sendRegistActiveCode")
    Observable<BaseResponse<WxLoginResistResp>> wxSendRegistActiveCode(@Body WxSendRegistActiveCodeReq req);

    /**
     * Like login, a successful code check yields a LoginResp.
     */
    @POST("account/wx/verificationCode")
    Observable<BaseResponse<LoginResp>> wxVerificationCode(@Body WxVerificationCodeReq req);

    /**
     * Binding returns WxBindingResp, while unbundling below returns only a string.
     */
    @POST("account/wx/binding")
    Observable<BaseResponse<WxBindingResp>> wxBinding(@Body WxBindingReq req);

    @POST("account/wx/unbundling")
    Observable<BaseResponse<String>> wxUnbundling(@Body WxUnbundlingReq req);

    /**
     * checkIn and getAttendeeSign take the same RollCallReq body but return different result
     * types.
     */
    @POST("conference/rollcall/checkIn")
    Observable<BaseResponse<String>> checkIn(@Body RollCallReq req);

    @POST("conference/rollcall/getAttendeeSign")
    Observable<BaseResponse<AttendeeSignResp>> getAttendeeSign(@Body RollCallReq req);

    /**
     * limit_count is a string query, so a numeric limit must be converted before the call.
     */
    @GET("contacts/organization/getAllContactsByOrgId/{orgId}")
    Observable<BaseResponse<GetAllContactsResp>> getAllContactsByOrgId(@Path("orgId") String orgId, @Query("limit_count") String limitCount,
                                                                       @Query("user_id") String userId);

    /**
     * Each named RequestBody becomes a form part under that name. The unnamed MultipartBody.Part
     * must carry its own name and filename, as Retrofit requires for that form.
     */
    @Multipart
    @POST("log/upload")
    Observable<BaseResponse<UploadlogResp>> uploadlog(@Part("userId") RequestBody userId, @Part("terminalType") RequestBody terminalType,
                                                      @Part("name") RequestBody name, @Part("email") RequestBody email,
                                                      @Part("phone") RequestBody phone, @Part("productVersion") RequestBody version,
                                                      @Part MultipartBody.Part file);

    /**
     * Overloaded with feedback(FeedbackRequest) below. Java picks the overload by argument type,
     * so FeedbackReq goes to feedback/mail and FeedbackRequest goes to statistic/feedback.
     */
    @POST("feedback/mail")
    Observable<BaseResponse<String>> feedback(@Body FeedbackReq req);

    @POST("contacts/contacts/delete")
    Observable<BaseResponse<ContactDeleteResp>> deleteServerContact(@Body ContactDeleteReq req);

    /**
     * Shares ContactGetReq with getContactFromServer but uses a different path, and returns
     * ContactGetResp instead of ContactListResp.
     */
    @POST("contacts/contacts/incrementalGet")
    Observable<BaseResponse<ContactGetResp>> incrementalGet(@Body ContactGetReq req);

    @POST("contacts/contacts/get")
    Observable<BaseResponse<ContactListResp>> getContactFromServer(@Body ContactGetReq req);

    @POST("contacts/contacts/upload")
    Observable<BaseResponse<ContactUploadResp>> uploadCotacts(@Body ContactUploadReqNew req);

    @POST("conference/invite/reportAccept")
    Observable<BaseResponse<String>> reportAccept(@Body ReportAcceptReq req);

    @POST("conference/shortLink/getConfData")
    Observable<BaseResponse<ShortLinkResp>> getShortLinkConfData(@Body ShortLinkReq req);

    @POST("feedback/mailVSec")
    Observable<BaseResponse<String>> feedbackMailVSec(@Body FeedbackMailVSecReq req);

    /**
     * The result is typed Object, so it holds whatever JSON structure the server sends.
     */
    @POST("conference/conference/stopConference")
    Observable<BaseResponse<Object>> stopConference(@Body StopConferenceRequest req);

    /**
     * Not wrapped in BaseResponse; every argument, timeout included, is sent as a string query.
     */
    @GET("upgrade/getUpdateVersionInfo")
    Observable<String> getUpdateVersionInfo(@Query("type") String type, @Query("appId") String appId,
                                            @Query("currentVersion") String currentVersion, @Query("timeout") String timeout);

    /**
     * fileName fills the path segment, and the reply is an untyped Object.
     */
    @GET("rs/web/getSiteConfig/{fileName}")
    Observable<Object> getSiteConfig(@Path("fileName") String fileName);

    @GET("rs/web/getInterfaceDomain")
    Observable<BaseResponse<GetInterfaceDomainResp>> getInterfaceDomain();

    @POST("statistic/feedback")
    Observable<BaseResponse<String>> feedback(@Body FeedbackRequest req);

    @POST("cluster/getClusterStatus")
    Observable<BaseResponse<ClusterStatusResp>> getClusterStatus(@Body ClusterStatusReq req);
}
