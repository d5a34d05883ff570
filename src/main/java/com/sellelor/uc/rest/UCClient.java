/*
 * Wraps the client's calls to its servers. Each public method takes plain Java arguments and turns
 * them into form or JSON parameters, either directly or through RequestPacker. It picks the
 * endpoint URL from Constants and sends the request through the shared UCConnection. It then maps
 * the reply into a ReturnMessage, whose errorCode comes from the server's "code" field and whose
 * body is filled by ResponseParser or inline parsing on success. Most methods report a null reply
 * as 173 and a JSON read failure as 174. A few methods also change shared state: the cluster
 * server URL in Constants during login redirects, the application cache and broadcasts, the server
 * time stamp, and the local discussion DAO.
 */
package com.sellelor.uc.rest;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.search.SearchScope;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.common.ServerSettings;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.XmlUtil;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.conf.AudioCallConference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterScope;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.biz.emojis.CustomEmojiItem;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.settings.AuthTokenInfo;
import com.sellelor.uc.biz.settings.HistoryAccount;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.settings.VersionInfo;
import com.sellelor.uc.thrift.PresenceType;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.james.mime4j.stream.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UCC通信接口类，负责与UCC服务器通信。
 */
@NBSInstrumented
public class UCClient {
    private static final String TAG = UCClient.class.getSimpleName();

    /**
     * Lazily created single instance; volatile so a thread that sees a non-null value also sees
     * the fully constructed fields.
     */
    private static volatile UCClient instance;

    /**
     * Shared connection helper that every request in this class is sent through; obtained once
     * from UCConnection.getInstance() in the constructor.
     */
    private UCConnection httpMgr = null;

    /**
     * Turns successful JSON replies into the domain objects placed in ReturnMessage.body; one
     * instance is owned by this client.
     */
    private ResponseParser respParser = null;

    /**
     * Builds the NameValuePair lists for endpoints whose parameters need more than a few lines;
     * several of its pack methods can return null, which callers check before sending.
     */
    private RequestPacker reqPacker = null;

    /**
     * Double-checked locking: the unsynchronized null test avoids taking the class lock on every
     * call once the instance exists, and the lock is only taken for the first creation.
     */
    public static UCClient getInstance() {
        if (null == instance) {
            synchronized (UCClient.class) {
                // Second check inside the lock: two threads can both pass the outer test, and only
                // the first one to enter must construct the client.
                if (null == instance) {
                    instance = new UCClient();
                }
            }
        }
        return instance;
    }

    /**
     * Protected rather than private, so subclasses can still be created; getInstance() is the
     * normal way to obtain the client.
     */
    protected UCClient() {
        this.httpMgr = UCConnection.getInstance();
        this.respParser = new ResponseParser();
        this.reqPacker = new RequestPacker();
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // user management
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * 检测新版本
     * 
     * @param currentVersion 当前版本
     * @param lang 语言
     * @param app_id 应用id
     * @return
     */
    public ReturnMessage requestCheckVersion(String currentVersion, String lang, String app_id) {
        // Asks the upgrade server whether a newer build exists. Unlike most methods here, it reads
        // the raw HTTP connection and parses a text or XML body instead of a JSON "code" field.
        // errorCode is 0 both when no update is needed (body stays null) and when a VersionInfo is
        // returned in body.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        reqParams.add(new NameValuePair("a", app_id));
        // The s and sk query values are fixed constants, sent unchanged on every check.
        String sParam = String.valueOf(50000);
        reqParams.add(new NameValuePair("s", sParam));
        String skParam = String.valueOf(1);
        reqParams.add(new NameValuePair("sk", skParam));
        reqParams.add(new NameValuePair("v", currentVersion));

        // A site id of 0 from the application is treated as unset, and the site id from
        // Constants.getUrlInfo() is used instead when that info exists; if both are missing, "0"
        // is sent.
        int curSiteId = MyApplication.getInstance().getCurSiteId();
        if (curSiteId == 0 && null != Constants.getUrlInfo()) {
            curSiteId = Constants.getUrlInfo().siteId;
        }
        String siteIdParam = String.valueOf(curSiteId);
        reqParams.add(new NameValuePair("siteId", siteIdParam));

        // lang is optional: null or empty strings are left out of the query instead of being sent
        // as an empty value.
        if (!TextUtils.isEmpty(lang)) {
            reqParams.add(new NameValuePair("lang", lang));
        }

        String requestUrl = Constants.getUpgradeVersionUrl();
        UCRequest request = new UCFormRequest(requestUrl, reqParams, "GET");

        HttpURLConnection conn = null;
        try {
            // The raw connection is requested so the status code and body can be read directly; it
            // must be disconnected in the finally block whatever the outcome.
            conn = this.httpMgr.sendRequestForConnection(request, true);
            if (null != conn) {
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The body is read with the connection's content encoding, so a compressed
                    // reply is decoded before being turned into a UTF-8 string.
                    byte[] bs = UCConnection.readInputStream(conn.getInputStream(), conn.getContentEncoding());
                    String content = new String(bs, "UTF-8");
                    LogUtil.i(TAG, "requestCheckVersion->content = %s", content);

                    // A reply that starts with the "needupdate=false" prefix means no update:
                    // success with an empty body, and XML parsing is skipped.
                    if (content.startsWith("needupdate=false")) {
                        rm.errorCode = 0;
                    } else {
                        try {
                            // Any other reply is treated as XML; if XmlUtil cannot parse it, the
                            // result is 173, not 174, because this path does not use the JSON
                            // error code.
                            VersionInfo vInfo = XmlUtil.parseUpgradeVersion(content);

                            rm.errorCode = 0;
                            rm.body = vInfo;
                            LogUtil.i(TAG, "requestCheckVersion->vInfo = %s", vInfo);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "requestCheckVersion->exception: %s", e.getMessage());
                            rm.errorCode = 173;
                        }
                    }
                } else {
                    // Any HTTP status other than 200 ends as 178; the body is not read in that
                    // case.
                    LogUtil.i(TAG, "requestCheckVersion->invalid http code %d", responseCode);
                    rm.errorCode = 178;
                }
            } else {
                LogUtil.e(TAG, "requestCheckVersion->response is null!");
                rm.errorCode = 173;
            }
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "requestCheckVersion->exception", e);
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        return rm;
    }

    /**
     * 请求升级
     * 
     * @param filePath 安装包路径
     * @param version 版本号
     * @return 
     */
    public ReturnMessage requestUpgrade(String filePath, String version) {
        // Asks the upgrade pack server where the install package for a given path and version is
        // stored. The answer comes from a response header, not from the body, and is returned as a
        // String in body.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        // Path and version are joined with a colon into one f value, e.g. filePath "pkg" and
        // version "2" are sent as "pkg:2".
        reqParams.add(new NameValuePair("f", filePath + ":" + version));
        String requestUrl = Constants.getUpgradePackInfoUrl();

        HttpURLConnection conn = null;
        try {
            UCRequest request = new UCFormRequest(requestUrl, reqParams, "POST");
            conn = this.httpMgr.sendRequestForConnection(request, true);
            if (null != conn) {
                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The location is taken from a custom response header; an HTTP 200 without
                    // this header, or with it empty, is still reported as 173.
                    String xTangFilePath = conn.getHeaderField("X-Tang-File-Path");
                    LogUtil.i(TAG, "requestUpgrade->xTangFilePath = %s", xTangFilePath);
                    if (!TextUtils.isEmpty(xTangFilePath)) {
                        rm.errorCode = 0;
                        rm.body = xTangFilePath;
                    } else {
                        rm.errorCode = 173;
                    }
                } else {
                    LogUtil.i(TAG, "requestUpgrade->invalid http code %d", responseCode);
                    rm.errorCode = 178;
                }
            } else {
                LogUtil.e(TAG, "requestUpgrade->response is null!");
                rm.errorCode = 173;
            }
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "requestUpgrade->exception", e);
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        return rm;
    }

    /**
     * 忘记密码
     * 
     * @param userAccount 用户账号
     * @return
     */
    public ReturnMessage forgotPassword(String userAccount, int verifyType) {
        // Starts the forgotten-password flow by asking the auth server which contact channels an
        // account has. On code 0 with a non-empty data array, body is an Object[2] holding the
        // mobile number at index 0 and the email at index 1.
        JSONObject jsonObj = null;
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        // client_type is read from the global parameters here, while verifyCaptcha and
        // requestForgetPwdModify send a fixed 2.
        reqParams.add(new NameValuePair("client_type", String.valueOf(MyApplication.getInstance()
                .getGlobalParams().getAsInteger("global_client_type"))));
        reqParams.add(new NameValuePair("user_account", userAccount));
        reqParams.add(new NameValuePair("verify_type", String.valueOf(verifyType)));

        String requestUrl = Constants.getNginxServerUrl("/auth/accountVerify", true);

        UCRequest request = new UCFormRequest(requestUrl, reqParams, "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    // Only the first element of the data array is used; an absent or empty array
                    // leaves body null even though errorCode is 0.
                    JSONArray array = jsonObj.optJSONArray("data");
                    if (array != null && array.length() > 0) {
                        JSONObject data = array.optJSONObject(0);
                        // Either slot stays null when the server omits that field, so callers must
                        // check each entry separately.
                        Object[] accountInfo = new Object[2];
                        if (data != null) {
                            if (data.has("mobile")) {
                                accountInfo[0] = data.optString("mobile");
                            }
                            if (data.has("email")) {
                                accountInfo[1] = data.optString("email");
                            }
                            rm.body = accountInfo;
                        }
                    }
                }
            } catch (JSONException e) {
                // getInt("code") throws when the code is missing or not a number; the partial
                // result is then discarded and 174 is returned.
                rm.errorCode = 174;
                LogUtil.e(TAG, "forgotPassword->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "forgotPassword->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 验证验证码
     * 
     * @param userAccount 用户工号
     * @param captcha 验证码
     * @return
     */
    public ReturnMessage verifyCaptcha(String userAccount, String captcha, boolean resend, int verifyType) {
        // Checks the code sent to the user's phone during the forgotten-password flow. Only the
        // server's code is returned, with no body.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        reqParams.add(new NameValuePair("mobile_code", captcha));
        reqParams.add(new NameValuePair("user_account", userAccount));
        // Sends a fixed client type of 2 instead of the global client-type setting used by
        // forgotPassword.
        reqParams.add(new NameValuePair("client_type", String.valueOf(2)));
        // The boolean is sent as "1" or "0", since form parameters carry only strings.
        reqParams.add(new NameValuePair("resend", String.valueOf(resend ? 1 : 0)));
        reqParams.add(new NameValuePair("verify_type", String.valueOf(verifyType)));

        String requestUrl = Constants.getNginxServerUrl("/auth/codeVerify", true);
        UCRequest request = new UCFormRequest(requestUrl, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "forgotPassword->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "forgotPassword->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 修改登录密码
     * 
     * @param userAccount 用户账户（手机/邮箱/工号）
     * @param newPwd 新密码
     * @param pwdAgain 确认密码
     * @param captcha 手机验证码
     * @return
     */
    public ReturnMessage requestForgetPwdModify(String userAccount, String newPwd, String pwdAgain, String captcha) {
        // Sets a new password after the phone code has been checked. Both password fields are sent
        // exactly as given: they do not go through encryptUcPassword, and the server is left to
        // compare them.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        reqParams.add(new NameValuePair("new_password", newPwd));
        reqParams.add(new NameValuePair("confirm_password", pwdAgain));
        reqParams.add(new NameValuePair("user_account", userAccount));
        reqParams.add(new NameValuePair("client_type", String.valueOf(2)));
        reqParams.add(new NameValuePair("mobile_code", captcha));

        String requestUrl = Constants.getNginxServerUrl("/auth/forgetPassword", true);
        UCRequest request = new UCFormRequest(requestUrl, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "modifyInitialPassword->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "modifyInitialPassword->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 密码加密
     * 
     * @param userAccount 用户名
     * @param password 密码
     * @return 加密后的密码
     */
    public String encryptUcPassword(String userAccount, String password) {
        // Encrypts the password with a key derived from the account name, so the same account and
        // password always give the same output. Returns null on any failure; callers then send the
        // plain password with the encrypted flag set to false.
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The SHA-256 digest of the account bytes is always 32 bytes, so the AES key is 256
            // bits whatever the account length; the bytes use the platform's default charset.
            byte[] keycodes = md.digest(userAccount.getBytes());

            // ECB mode needs no IV, so the server can decrypt with only the account name; PKCS7
            // padding fills the last 16-byte block.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keycodes, "AES"));
            // The password is encoded as UTF-8 before encryption; Base64.DEFAULT inserts line
            // breaks into longer output and ends it with a newline, and those characters become
            // part of the returned string.
            byte[] data = Base64.encode(cipher.doFinal(password.getBytes("utf-8")), Base64.DEFAULT);
            result = new String(data);
        } catch (Exception e) {
            // The exception is only logged; result is still null at this point, which tells
            // callers to fall back to the plain password.
            LogUtil.e(TAG, "encryptUcPassword->error.", e);
        }
        return result;
    }

    /**
     * 用户登录UC服务器
     * 
     * @param userAccount 用户名
     * @param password 密码
     * @param notify 是否短信通告
     * @param deviceName 手机型号
     * @param siteUrl 站点域名
     * @return
     */
    public ReturnMessage loginUC(String userAccount, String password, int notify, String deviceName, String siteUrl) {
        // Logs the user in to the cluster server. It follows at most one redirect: codes 301 and
        // 302 carry a new cluster URL, which is stored in Constants and retried once. On success
        // body is the parsed login result, and for code 10152 body holds what
        // parseUpgradeURLResponse returns.
        List<NameValuePair> reqParams = null;
        JSONObject jsonObj;
        boolean bEncrpted = true;
        // A null from encryption means the plain password is sent and bEncrpted tells the server
        // not to decrypt it.
        String encrptedPassword = encryptUcPassword(userAccount, password);
        if (encrptedPassword == null) {
            encrptedPassword = password;
            bEncrpted = false;
        }

        ReturnMessage rm = new ReturnMessage();
        // The same parameter list is reused for the redirected retry, so the encrypted password
        // and flags do not change between the two attempts.
        reqParams = reqPacker.packLoginRequestParam(userAccount, encrptedPassword, notify, deviceName, siteUrl,
                bEncrpted);
        // The first attempt builds the URL from the account name, while the retry below builds it
        // only from the cluster URL just stored.
        String loginURL = Constants.getUccServerUrl(userAccount, "/user/login", true);
        UCRequest request = new UCFormRequest(loginURL, reqParams, "POST");
        // A null reply on the first attempt returns 173 at once, before any cluster URL has been
        // changed.
        jsonObj = this.httpMgr.sendCommonRequest(request);
        if (jsonObj == null) {
            LogUtil.e(TAG, "loginUC->response of jsonObj is null!");
            rm.errorCode = 173;
            return rm;
        }

        try {
            rm.errorCode = jsonObj.getInt("code");
            if (rm.isSuccessFul()) {
                rm.body = respParser.parseLoginResponse(jsonObj);
            } else if (rm.errorCode == 302 || rm.errorCode == 301) {
                String forwardUrl = jsonObj.getString("uc_cluster_url");
                if (forwardUrl != null) {
                    // The forward URL is cut down to scheme and host before being stored, so a
                    // path in the server's value cannot end up in later request URLs.
                    String serverUrl = Constants.correctURLNotContainPath(forwardUrl);
                    // The current cluster URL is saved first so it can be put back if the
                    // redirected login does not succeed.
                    String oldServerUrl = Constants.getClusterServerUrl();

                    // 设置clusterUrl
                    Constants.setClusterServerUrl(serverUrl);
                    // Constants.setClusterServerUrl must run before this line, because the URL
                    // here is built from the cluster URL just set.
                    loginURL = Constants.getUccServerUrl("/user/login", false);
                    UCRequest request1 = new UCFormRequest(loginURL, reqParams, "POST");
                    jsonObj = this.httpMgr.sendCommonRequest(request1);
                    if (jsonObj == null) {
                        LogUtil.e(TAG, "loginUC->forward response of jsonObj is null!");
                        // A null reply from the redirected server puts the old cluster URL back
                        // before returning, so later requests do not go to the unreachable
                        // cluster.
                        Constants.setClusterServerUrl(oldServerUrl);
                        rm.errorCode = 173;
                        return rm;
                    }
                    rm.errorCode = jsonObj.getInt("code");
                    // On success the new cluster URL stays set in Constants, and every later
                    // request from this client goes to it.
                    if (rm.isSuccessFul()) {
                        rm.body = respParser.parseLoginResponse(jsonObj);
                    } else {
                        LogUtil.i(TAG, "loginUC->forward login failure,restore old serverUrl: %s", oldServerUrl);
                        // 这个跳转路由失败，还原到以前的老路由
                        Constants.setClusterServerUrl(oldServerUrl);
                    }
                } else {
                    LogUtil.w(TAG, "loginUC->forward url is null");
                    // 178 is returned when the redirect reply has no usable URL.
                    rm.errorCode = 178;
                }
            } else if (rm.errorCode == 10152) {
                rm.body = respParser.parseUpgradeURLResponse(jsonObj);
            }
        } catch (JSONException e) {
            LogUtil.d(TAG, "loginUC->exception.", e);
            // A missing or non-numeric code in either reply, or a parser that throws
            // JSONException, gives 174 whichever attempt was running.
            rm.errorCode = 174;
        }

        return rm;
    }

    /**
     * 完善用户信息
     * 
     * @param data 用户自定义标签数据
     * @return
     */
    public ReturnMessage completeUserInfo(Collection<CustomTag> data) {
        // Sends the user's custom tags to the tag update endpoint; only the server code is
        // returned.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = reqPacker.packCompleteInfoParam(data);
        String loginURL = Constants.getUccServerUrl("/user/tagUpdate", true);
        UCRequest request = new UCFormRequest(loginURL, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                LogUtil.d(TAG, "loginUC->exception.", e);
                rm.errorCode = 174;
            }
        } else {
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 确认手机号码
     * 
     * @param countryCode 国家码
     * @param phoneNumber 电话号码
     * @return
     */
    public ReturnMessage confirmPhoneNumber(String countryCode, String phoneNumber) {
        // Saves a confirmed phone number on the user profile. The profile email is sent with it,
        // falling back to the account name when no detail record has been loaded.
        ReturnMessage rm = new ReturnMessage();

        final UserInfo user = MyApplication.getInstance().getUserInfo();
        String email = null;
        // getUserInfo() must return a logged-in user here; only its detail part is checked for
        // null.
        if (user.detail != null) {
            email = user.detail.email;
        } else {
            email = user.userAccount;
        }
        // Country code and number are joined with no separator, e.g. "86" and "1234" are sent as
        // "861234".
        List<NameValuePair> reqParams = reqPacker.packUpdUserInfoParam(email, (countryCode + phoneNumber));
        String requestUrl = Constants.getUccServerUrl("/user/update", true);
        UCRequest request = new UCFormRequest(requestUrl, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "forgotPassword->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "forgotPassword->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 用户登出
     * 
     * @param userID 用户Id
     * @param rabbitMQAccount RabbitMQ Mq账号
     * @return
     */
    public ReturnMessage loginout(int userID, String rabbitMQAccount) {
        // Tells the cluster server that the user with this id is logging out; only user_id is put
        // in the request.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        reqParams.add(new NameValuePair("user_id", String.valueOf(userID)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/user/logout", true), reqParams,
                "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "loginout->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "loginout->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 获取设置信息
     * 
     * @return
     */
    public ReturnMessage requestSettingsMap() {
        // Fetches the user's settings with a GET carrying no parameters; on success body is the
        // object returned by parseSettingInfoResponse.
        ReturnMessage rm = new ReturnMessage();
        String requestURL = Constants.getUccServerUrl("/user/setting", true);
        UCRequest request = new UCFormRequest(requestURL, null, "GET");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (jsonObj != null) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseSettingInfoResponse(jsonObj);
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestSettingsMap ----> json exception! ", e);
            }
        } else {
            LogUtil.e(TAG, "requestSettingsMap->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    //会议相关设置
    public ReturnMessage requestConfSettingsMap() {
        // Same flow as requestSettingsMap but for the meeting settings endpoint, with
        // parseConfSettingInfoResponse building the body.
        ReturnMessage rm = new ReturnMessage();
        String requestURL = Constants.getUccServerUrl("/user/confsetting", true);
        UCRequest request = new UCFormRequest(requestURL, null, "GET");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (jsonObj != null) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if(rm.isSuccessFul()) {
                    rm.body = respParser.parseConfSettingInfoResponse(jsonObj);
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestConfSettingsMap ----> json exception! ", e);
            }
        } else {
            LogUtil.e(TAG, "requestConfSettingsMap->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 更新头像
     * 
     * @param avatarUrl 头像URL
     * @return 
     */
    public ReturnMessage updateHeadPortrait(String avatarUrl) {
        // Stores a new avatar URL on the user profile through the shared /user/update endpoint;
        // the URL itself is produced elsewhere before this call.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = reqPacker.packUpdAvatarParam(avatarUrl);
        String requestUrl = Constants.getUccServerUrl("/user/update", true);

        UCRequest request = new UCFormRequest(requestUrl, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateHeadPortrait->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updateHeadPortrait->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 更新个性签名
     * 
     * @param pSignConttent 个性签名内容
     * @return 
     */
    public ReturnMessage updatePersonSign(String pSignConttent) {
        // Updates the personal signature through the generic key/value user update packer, with
        // the key fixed to personal_sign.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = reqPacker.packUserUpdateParam("personal_sign",
                pSignConttent);
        String requestUrl = Constants.getUccServerUrl("/user/update", true);

        UCRequest request = new UCFormRequest(requestUrl, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updatePersonSign->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updatePersonSign->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 修改密码
     * 
     * @param oldPwd 旧密码
     * @param newPwd 新密码
     * @param pwdAgain 确认密码
     * @return 
     */
    public ReturnMessage modifyPassword(String oldPwd, String newPwd, String pwdAgain) {
        // Changes the password of the logged-in user. All three values are sent as given, without
        // encryptUcPassword.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        reqParams.add(new NameValuePair("old_password", oldPwd));
        reqParams.add(new NameValuePair("new_password", newPwd));
        reqParams.add(new NameValuePair("confirm_password", pwdAgain));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/user/resetPassword", true), reqParams,
                "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateUserState->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updateUserState->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 更新呼叫转移状态
     * 
     * @param open 开关
     * @return 
     */
    public ReturnMessage updateCallForwardState(boolean open) {
        // Switches call forwarding on or off through the shared settings update endpoint, sending
        // is_open as "1" or "0".
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = reqPacker.packUpdSettingRequestParam("is_open", open ? "1" : "0");
        String UpdCallURL = Constants.getUccServerUrl("/user/settingUpdate", true);

        UCRequest request = new UCFormRequest(UpdCallURL, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateCallForwardState->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updateCallForwardState->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * Sets the access_type setting; the int is sent as its decimal string through the same
     * settings packer as call forwarding.
     */
    public ReturnMessage updateAccessType(int type) {
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = reqPacker.packUpdSettingRequestParam("access_type", String.valueOf(type));
        String url = Constants.getUccServerUrl("/user/settingUpdate", true);
        UCRequest request = new UCFormRequest(url, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateAccessType->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updateAccessType->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 更新自动回复状态
     * 
     * @param open 开关
     * @param msg 自动回复消息内容
     * @return 
     */
    public ReturnMessage updateAutoReply(int open, String msg) {
        // Turns automatic replies on or off and sets their text; open is passed to the packer as
        // an int, not as a boolean.
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = reqPacker.packUpdSettingAutoReplyRequestParam(open, msg);
        String url = Constants.getUccServerUrl("/user/settingUpdate", true);
        UCRequest request = new UCFormRequest(url, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateAutoReply->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updateAutoReply->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 更新登陆通知信息
     * 
     * @param isLoginNotify 开关
     * @return 
     */
    public ReturnMessage updateLoginNotify(boolean isLoginNotify) {
        // Updates the login notification switch, using a packer made for this one setting.
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = reqPacker.packUpdSettingLoginNotifyRequestParam(isLoginNotify);
        String url = Constants.getUccServerUrl("/user/settingUpdate", true);
        UCRequest request = new UCFormRequest(url, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateLoginNotify->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updateLoginNotify->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }
    
    /**
     * 更新PC登陆通知信息
     *
     * @return
     */
    public ReturnMessage updatePCNotify(boolean isLoginNotify) {
        // Updates the PC login notification switch; the parameter name repeats that of
        // updateLoginNotify, but a different packer builds the request.
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = reqPacker.packUpdSettingPCNotifyRequestParam(isLoginNotify);
        String url = Constants.getUccServerUrl("/user/settingUpdate", true);
        UCRequest request = new UCFormRequest(url, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updatePCNotify->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updatePCNotify->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    // 获取用户设备登陆在线状态
    public ReturnMessage getLoginMiscData() {
        // Fetches miscellaneous login data and, when it holds device online state, stores the PC
        // and Mac states in the application cache and announces the change with a broadcast.
        // errorCode is the only value returned; no body is set.
        ReturnMessage rm = new ReturnMessage();
        //build url
        String url = Constants.getUccServerUrl("/user/miscdata", true);
        //send request
        UCRequest request = new UCFormRequest(url, null, "GET");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    // data is optional, so a success without it changes nothing; once data is
                    // present, device_online_status is required and its absence gives 174.
                    JSONObject data = jsonObj.optJSONObject("data");
                    if(data != null) {
                        JSONObject status = data.getJSONObject("device_online_status");
                        if(status != null) {
                            // optInt gives 0 when a platform's status is missing, so 0 is cached
                            // for that platform.
                            int pcStatus = status.optInt("pc_status");
                            int macStatus = status.optInt("mac_status");

                            // Both values are cached before the broadcast is sent, so anything
                            // reacting to the broadcast that reads the cache sees the new values.
                            MyApplication.getInstance().pushToCache("pc_status", pcStatus);
                            MyApplication.getInstance().pushToCache("mac_status", macStatus);

                            Intent intent = new Intent("com.sellelor.uc.action.pc_status_notify");
                            BroadcastUtil.sendBroadcast(intent);
                        }
                    }
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "getLoginMiscData->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "getLoginMiscData->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    public ReturnMessage updateConfAlertTime(int time) {
        // Sets the meeting reminder interval through the settings update endpoint, wrapped in a
        // nested conf object.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        JSONObject json = new JSONObject();
        try {
            // For time 15 the data parameter becomes {"conf":{"alert_interval_time":15}}.
            JSONObject childjson = new JSONObject();
            childjson.put("alert_interval_time", time);

            json.put("conf", childjson);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If building the JSON failed, an empty object "{}" would still be sent, since the
        // exception is only printed.
        reqParams.add(new NameValuePair("data", json.toString()));
        String url = Constants.getUccServerUrl("/user/settingUpdate", true);
        UCRequest request = new UCFormRequest(url, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateConfAlertTime->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updateConfAlertTime->response of jsonObj is null!");
            rm.errorCode = 173;
        }

        return rm;
    }

    /**更新会议相关设置
     * @param category
     * @param code
     * @return
     */
    public ReturnMessage updateConfSetting(String category, int code) {
        // Updates one meeting setting; the category string becomes the key and the code the value,
        // e.g. ("x", 1) sends data {"x":1}.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        JSONObject json = new JSONObject();
        try {
            json.put(category, code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        reqParams.add(new NameValuePair("data", json.toString()));
        String url = Constants.getUccServerUrl("/user/confsettingupdate", true);
        UCRequest request = new UCFormRequest(url, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateConfSetting->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updateConfSetting->response of jsonObj is null!");
            rm.errorCode = 173;
        }

        return rm;
    }

    /**
     * 更新用户信息
     * 
     * @param email 用户邮箱
     * @param info 新设置的手机号码
     * @return 
     */
    public ReturnMessage updateUserInfo(String email, String info) {
        // Sends an email and a new value to the user update endpoint, packed by
        // packUpdUserInfoParam as confirmPhoneNumber does.
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = reqPacker.packUpdUserInfoParam(email, info);
        String UpdUserInfoURL = Constants.getUccServerUrl("/user/update", true);
        UCRequest request = new UCFormRequest(UpdUserInfoURL, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.d(TAG, "updateUserInfo->json exception ", e);
            }
        } else {
            LogUtil.e(TAG, "updateUserInfo-->response of  json is null!!!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 更新呼叫转移号码
     * 
     * @param key 关键字
     * @param value 关键字对应的值
     * @return 
     */
    public ReturnMessage updateCallForwardNumber(String key, String value) {
        // Writes any key/value pair to the settings update endpoint, so the caller decides which
        // call forwarding field is set.
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = reqPacker.packUpdSettingRequestParam(key, value);
        // The packed parameters are logged at debug level before sending, including the value
        // given by the caller.
        LogUtil.d(TAG, "reqParams =%s", reqParams.toString());
        String UpdCallURL = Constants.getUccServerUrl("/user/settingUpdate", true);
        UCRequest request = new UCFormRequest(UpdCallURL, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateCallForwardState->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updateCallForwardState->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    public ReturnMessage updateAllowConfPartInviteState(boolean allow) {
        // Sets whether meeting participants may invite others, using a packer that takes the
        // boolean directly.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = reqPacker.packUpdCallRequestParam(allow);
        String UpdCallURL = Constants.getUccServerUrl("/user/settingUpdate", true);
        UCRequest request = new UCFormRequest(UpdCallURL, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateCallForwardState->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "updateCallForwardState->response of jsonObj is null!");
            rm.errorCode = 173;
        }

        return rm;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // msg management
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * 拉取最近会话列表，该接口用于向服务器拉取服务器上存储的最近会话列表信息
     * @param page 当前页码
     * @param count 每页条数
     * @param startTime 从startTime之后拉取会话消息
     * @param endTime 结束时间，大于0时才传给服务器
     * @param lastContacterSyncTime 最近一次的联系人同步时间
     * @param lastGroupSyncTime 最近一次的讨论组同步时间
     * @return
     */
    public ReturnMessage requestSessionMsgSessions(int page, int count, long startTime, long endTime,
            long lastContacterSyncTime, long lastGroupSyncTime, int top) {
        // Pulls the recent session list from the server. On success body is the parsed list,
        // errorMessage holds the server's msg text, and a positive server time stamp is pushed to
        // the application. Non-success codes are passed through ErrorHandler.mergeNetError before
        // being returned.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        reqParams.add(new NameValuePair("count", String.valueOf(count)));
        reqParams.add(new NameValuePair("start_time", String.valueOf(startTime)));
        // end_time is sent only when positive, so 0 means no upper bound on the time range.
        if (endTime > 0) {
            reqParams.add(new NameValuePair("end_time", String.valueOf(endTime)));
        }
        reqParams.add(new NameValuePair("last_contact_time", String.valueOf(lastContacterSyncTime)));
        reqParams.add(new NameValuePair("last_group_time", String.valueOf(lastGroupSyncTime)));
        reqParams.add(new NameValuePair("top", String.valueOf(top)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/sessions", true), reqParams,
                "GET");

        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseSessionListResponse(jsonObj);
                    rm.errorMessage = jsonObj.optString("msg");

                    // A missing or non-positive time stamp leaves the application's server time
                    // unchanged.
                    long tm = jsonObj.optLong("timestamp", 0);
                    if (tm > 0) {
                        MyApplication.getInstance().setServerTimeStamp(tm);
                    }
                } else {
                    // 获取网络层的错误码
                    LogUtil.e(TAG, "requestSessionMsgList->error status code = %d", rm.errorCode);
                    // The raw server code is logged first, then replaced by the merged code, so
                    // the log shows what the server sent.
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (Exception e) {
                // The catch takes any exception, including ones thrown inside
                // parseSessionListResponse or setServerTimeStamp, and reports them all as 174.
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestSessionMsgList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestSessionMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 按seq拉取消息列表，该接口用于向uc服务器拉取对应的消息列表
     * 
     * @param seq 消息seq
     * @param from_user_id 会话目标id
     * @param session_type 会话类型
     * @return
     */
    public ReturnMessage requestMessagesBySeq(long seq, long from_user_id, long session_type) {
        // Pulls the message with one sequence number from a session. The seq is sent as a
        // one-element JSON array and also handed to the parser.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(2);

        // For seq 42 the data parameter is "[42]"; the endpoint takes a list, although this method
        // only ever sends one.
        JSONArray array = new JSONArray();
        array.put(seq);

        reqParams.add(new NameValuePair("data", array.toString()));
        reqParams.add(new NameValuePair("to_user_id", "" + from_user_id));
        reqParams.add(new NameValuePair("type", "" + session_type));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/contentbyseq", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    // The parser receives the requested seq as well as the reply, unlike the other
                    // message list calls.
                    rm.body = respParser.parseMsgListResponse(jsonObj, seq);
                    rm.errorMessage = jsonObj.optString("msg");
                } else {
                    // 获取网络层的错误码
                    LogUtil.e(TAG, "requestMessagesBySeq->error status code = %d", rm.errorCode);
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMessagesBySeq->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMessagesBySeq->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 拉取离线消息，该接口用于向服务器拉取离线的消息
     * 
     * @param pageNum 当前页码
     * @param pageCount 每页条数
     * @param startTime 从startTime之后拉取会话消息
     * @param endTime 结束时间，大于0时才传给服务器
     * @return
     */
    public ReturnMessage requestOfflineMsg(int pageNum, int pageCount, long startTime, long endTime) {
        // Pulls offline messages in a time window. Parsing goes through the same message list
        // parser as requestMsgListById, and failures are merged through ErrorHandler.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(5);
        reqParams.add(new NameValuePair("count", String.valueOf(pageCount)));
        // status is always sent as 0.
        reqParams.add(new NameValuePair("status", String.valueOf(0)));
        reqParams.add(new NameValuePair("start_time", String.valueOf(startTime)));
        if (endTime > 0) {
            reqParams.add(new NameValuePair("end_time", String.valueOf(endTime)));
        }

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/offline", true), reqParams,
                "GET");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseMsgListResponse(jsonObj);
                } else {
                    // 获取网络层的错误码
                    LogUtil.e(TAG, "requestOfflineMsg->error status code = %d", rm.errorCode);
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestOfflineMsg->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestOfflineMsg->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 处理声音/视频邀请消息，该接口用于向服务器反馈接受邀请消息(声音邀请消息接口)
     * 
     * @param msgID 消息ID
     * @param handleState 处理方式
     * @return
     */
    public ReturnMessage handleApplyMsg(String msgID, int handleState) {
        return null;
    }

    /**
     * 请求讨论组信息
     * 
     * @param grpID 讨论组Id
     * @param mountId 节点Id
     * @return
     */
    public ReturnMessage requestDiscussionInfo(int grpID, int mountId) {
        // Fetches one discussion group's details; on code 0 body is what
        // parseDiscussionInfoResponse returns.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(4);
        reqParams.add(new NameValuePair("group_id", String.valueOf(grpID)));
        // mount_id is added only when positive, so 0 or a negative value leaves it out of the
        // query.
        if (mountId > 0) {
            reqParams.add(new NameValuePair("mount_id", String.valueOf(mountId)));
        }

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/info", true), reqParams,
                "GET");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = respParser.parseDiscussionInfoResponse(jsonObj);
                } else {
                    // 获取网络层的错误码
                    LogUtil.e(TAG, "requestMsgList->error status code = %d", rm.errorCode);
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 设置讨论组的显示范围
     * 
     * @param grpID
     * @param display_scope
     * @return
     */
    public ReturnMessage setGroupDisplayScope(int grpID, int display_scope) {
        // Sets a discussion group's display scope on the server; no local data is changed here.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(2);
        reqParams.add(new NameValuePair("group_id", String.valueOf(grpID)));
        reqParams.add(new NameValuePair("display_scope", String.valueOf(display_scope)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/setScope", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 转移讨论组的管理权限
     * 
     * @param group_id
     * @param transfereeId
     * @param type
     * @return
     */
    public ReturnMessage transferGroup(int group_id, int transfereeId, int type) {
        // Hands a discussion group over to another user; transfereeId is sent as transferee, and
        // type is passed through unchanged.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(3);
        reqParams.add(new NameValuePair("group_id", String.valueOf(group_id)));
        reqParams.add(new NameValuePair("transferee", String.valueOf(transfereeId)));
        reqParams.add(new NameValuePair("type", String.valueOf(type)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/transfer", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 设置讨论组的邀请状态
     * 
     * @param group_id
     * @param invate_status
     * @return
     */
    public ReturnMessage setGroupInviteStatus(int group_id, int invate_status) {
        // Sets who may invite members to a discussion group and, once the server accepts, writes
        // the same status to the local discussion DAO.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(2);
        reqParams.add(new NameValuePair("group_id", String.valueOf(group_id)));
        // The value is sent under the server's field name onlyAdminInvite, whatever the caller
        // calls it.
        reqParams.add(new NameValuePair("onlyAdminInvite", String.valueOf(invate_status)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/invitestatus", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    // The local row is updated only after a success code, so a rejected request
                    // leaves local data unchanged; an exception from the DAO also ends as 174.
                    AppFactory.getDiscussionDAO().updateGroupInviteStatus(group_id, invate_status);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 设置讨论组的水印设置
     * 
     * @param group_id
     * @param status
     * @return
     */
    public ReturnMessage setWatermark(int group_id, int status) {
        // Sets the watermark flag of a discussion group, then updates the local DAO once the
        // server reports success.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(2);
        reqParams.add(new NameValuePair("group_id", String.valueOf(group_id)));
        reqParams.add(new NameValuePair("watermark", String.valueOf(status)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/watermark", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    AppFactory.getDiscussionDAO().updateWatermark(group_id, status);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 查询是否为关注的联系人
     * 
     * @param userId 联系人ID
     * @return
     */
    public ReturnMessage isMyStarContacter(int userId) {
        // Asks whether a user is one of the current user's starred contacts; on success body comes
        // from parseRelaCheckResponse.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);
        reqParams.add(new NameValuePair("contact_id", String.valueOf(userId)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/contact/relaCheck", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseRelaCheckResponse(jsonObj);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 置顶讨论
     * 
     * @param [grpID 讨论组Id，istop 是否置顶]
     * @return
     */
    public ReturnMessage requestSetDiscussionTop(int grpID, int is_top) {
        // Pins or unpins a discussion group; is_top is sent as given, and failures are merged
        // through ErrorHandler.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(5);
        reqParams.add(new NameValuePair("group_id", String.valueOf(grpID)));
        reqParams.add(new NameValuePair("is_top", String.valueOf(is_top)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/setTop", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (!rm.isSuccessFul()) {
                    // 获取网络层的错误码
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 讨论组消息免打扰
     * 
     * @param [grpID 讨论组Id，type 类型]
     * @return
     */
    public ReturnMessage requestSetDiscussionNotDisturb(int grpID, int type) {
        // Sets the do-not-disturb type for a discussion group; only the resulting code is
        // returned.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(5);
        reqParams.add(new NameValuePair("group_id", String.valueOf(grpID)));
        reqParams.add(new NameValuePair("type", String.valueOf(type)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/nodisturb", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (!rm.isSuccessFul()) {
                    // 获取网络层的错误码
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 不再管理的讨论组
     * 
     * @param grpID 讨论组Id
     * @return
     */
    public ReturnMessage unBindDiscussion(int grpID) {
        // Removes the current user's management binding to a discussion group; the request carries
        // only group_id.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(4);
        reqParams.add(new NameValuePair("group_id", String.valueOf(grpID)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/unbind", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (!rm.isSuccessFul()) {
                    // 获取网络层的错误码
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 修改讨论组LOGO
     * 
     * @param groupId 讨论组Id
     * @param avatarUrl 头像URL
     * @return 0表示成功，其余表示失败
     */
    public ReturnMessage requestUpdateGroupLogo(int groupId, String avatarUrl) {

        // Sends a new logo URL for a discussion group. Unlike the other methods, it has no null
        // check and no 173/174 codes: any failure, including a null reply making getInt throw, is
        // reported as 10450.
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(5);
        reqParams.add(new NameValuePair("group_id", String.valueOf(groupId)));
        reqParams.add(new NameValuePair("logo_url", avatarUrl));

        String serverUrl = Constants.getUccServerUrl("/group/logoUpdate", true);
        UCFormRequest request = new UCFormRequest(serverUrl, reqParams, "POST");
        JSONObject json = this.httpMgr.sendCommonRequest(request);

        ReturnMessage rm = new ReturnMessage();

        try {
            rm.errorCode = json.getInt("code");
        } catch (Exception e) {
            LogUtil.e(TAG, "requestUpdateGroupLogo->exception: %s", e.getMessage());
            rm.errorCode = 10450;
        }

        return rm;
    }

    /**
     * 根据用户ID获取消息列表
     * 
     * @param fromUserId 消息发送方ID(0-全部(除fromUserId、toUserId)，其他-特定用户)
     * @param toUserId 消息接收方ID
     * @param type 消息类型
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param page 页码
     * @param count 每页数量
     * @return
     */
    public ReturnMessage requestMsgListById(int fromUserId, int toUserId, int type, long startTime, long endTime,
            int page, int count) {
        // Delegates with reserve 0, so callers without a reserve value get the same request as the
        // full overload.
        return requestMsgListById(fromUserId, toUserId, type, startTime, endTime, page, count, 0);
    }

    /**
     * 根据用户ID获取消息列表
     * 
     * @param fromUserId 消息发送方ID(0-全部(除fromUserId、toUserId)，其他-特定用户)
     * @param toUserId 消息接收方ID
     * @param type 消息类型
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param page 页码
     * @param count 每页数量
     * @param reserve
     * @return
     */
    public ReturnMessage requestMsgListById(int fromUserId, int toUserId, int type, long startTime, long endTime,
            int page, int count, int reserve) {
        // Fetches messages between two users or within a session for a time range and page;
        // RequestPacker decides which fields are sent.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = reqPacker.packRequestMsgListByIdParam(fromUserId, toUserId, type, startTime,
                endTime, page, count, reserve);
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/contentbyid", true), reqParams,
                "GET");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseMsgListResponse(jsonObj);
                } else {
                    // 获取网络层的错误码
                    LogUtil.e(TAG, "requestMsgListById->error status code = %d", rm.errorCode);
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgListById->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgListById->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 按seq获取消息未读人数
     * 
     * @param session_type 会话类型
     * @param toUserId 会话目标Id
     * @param seqs 消息seq列表
     * @return 
     */
    public ReturnMessage requestMsgUnreadCount(int session_type, long toUserId, long[] seqs) {
        // Asks how many users have not read each listed message. seqs may be null, which sends an
        // empty array "[]".
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(3);
        reqParams.add(new NameValuePair("type", String.valueOf(session_type)));
        reqParams.add(new NameValuePair("to_user_id", String.valueOf(toUserId)));

        JSONArray data = new JSONArray();
        try {
            // For seqs {3, 5} the data parameter is "[3,5]"; order is kept as given.
            if (seqs != null) {
                for (int i = 0; i < seqs.length; i++) {
                    data.put(seqs[i]);
                }
            }
            reqParams.add(new NameValuePair("data", data.toString()));
        } catch (Exception e) {
            LogUtil.e(TAG, "requestMsgUnreadCount->packMSeqs->exception", e);
            rm.errorCode = 174;
            return rm;
        }

        // Sent as POST, so a long seq list travels in the body rather than the URL.
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/unreadusercount", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseUnreadCountsResponse(jsonObj);
                } else {
                    // 获取网络层的错误码
                    LogUtil.e(TAG, "requestMsgUnreadCount->error status code = %d", rm.errorCode);
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgUnreadCount->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgUnreadCount->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 按seq获取消息未读用户列表
     * 
     * @param session_type 会话类型
     * @param toUserId 会话目标Id
     * @param seqs 消息seq列表
     * @return 
     */
    public ReturnMessage requestMsgUnreadUsers(int session_type, long toUserId, long[] seqs) {
        // Same request shape as requestMsgUnreadCount, but asks for the unread user lists, parsed
        // by parseUnreadUsersResponse.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(3);
        reqParams.add(new NameValuePair("type", String.valueOf(session_type)));
        reqParams.add(new NameValuePair("to_user_id", String.valueOf(toUserId)));

        JSONArray data = new JSONArray();
        try {
            if (seqs != null) {
                for (int i = 0; i < seqs.length; i++) {
                    data.put(seqs[i]);
                }
            }
            reqParams.add(new NameValuePair("data", data.toString()));
        } catch (Exception e) {
            LogUtil.e(TAG, "requestMsgUnreadUsers->packMSeqs->exception", e);
            rm.errorCode = 174;
            return rm;
        }

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/unreaduserlist", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseUnreadUsersResponse(jsonObj);
                } else {
                    // 获取网络层的错误码
                    LogUtil.e(TAG, "requestMsgUnreadUsers->error status code = %d", rm.errorCode);
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMsgUnreadUsers->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMsgUnreadUsers->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // discussion/group management
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * 创建讨论组
     * 
     * @param memberList 成员列表
     * @param groupName 讨论组名称
     * @param nameFlag 是否hide
     * @param isDisplay 是否显示
     * @param avatar 讨论组头像
     * @param mountId 讨论组节点Id
     * @param isBigGroup 是否大群
     * @param tag_data 标签数据
     * @return
     */
    public ReturnMessage requestCreateDiscussion(List<Contacter> memberList, String groupName, int nameFlag,
            int isDisplay, String avatar, int mountId, boolean isBigGroup, String tag_data) {
        // Creates a discussion group. A null from the packer means the inputs could not be packed;
        // 176 is then returned without any network call.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = reqPacker.packCreateGroupParam(groupName, memberList, nameFlag, isDisplay,
                avatar, mountId, isBigGroup, tag_data);
        if (reqParams == null) {
            rm.errorCode = 176;
        } else {
            UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/create", true), reqParams,
                    "POST");
            jsonObj = this.httpMgr.sendCommonRequest(request);
            if (null != jsonObj) {
                try {
                    rm.errorCode = jsonObj.getInt("code");
                    if (rm.errorCode == 0) {
                        rm.body = respParser.parseCreateGroupResponse(jsonObj);
                    }
                } catch (JSONException e) {
                    rm.errorCode = 174;
                    LogUtil.e(TAG, "requestCreateDiscussion->json exception", e);
                }
            } else {
                LogUtil.e(TAG, "requestCreateDiscussion->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        }
        return rm;
    }

    /**
     * 邀请成员加入到讨论组
     * 
     * @param grpID 讨论组Id
     * @param memberList 成员列表
     * @return
     */
    public ReturnMessage requestAddMembersToDiscussion(int grpID, List<Contacter> memberList) {
        // Invites contacts into an existing discussion group; on success body is the parsed group
        // update.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = reqPacker.packGroupMemberAddParam(grpID, memberList);
        if (reqParams == null) {
            rm.errorCode = 176;
        } else {
            UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/addMember", true), reqParams,
                    "POST");
            jsonObj = this.httpMgr.sendCommonRequest(request);

            if (null != jsonObj) {
                try {
                    // Code 10410 is returned unmerged so callers can test for it directly; every
                    // other failure code is passed through ErrorHandler.mergeNetError.
                    rm.errorCode = jsonObj.getInt("code");
                    if (rm.isSuccessFul()) {
                        rm.body = respParser.parseGroupUpdateResponse(jsonObj);
                    } else if (rm.errorCode != 10410) {
                        // 获取网络层的错误码
                        rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                    }
                } catch (JSONException e) {
                    rm.errorCode = 174;
                    LogUtil.e(TAG, "requestAddMember->json exception", e);
                }
            } else {
                LogUtil.e(TAG, "requestAddMember->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        }
        return rm;
    }

    /**
     * 从讨论组删除成员
     * 
     * @param groupId 讨论组Id
     * @param deleteMemberList 删除成员列表
     * @param shareUserId 分享成员Id
     * @return
     */
    public ReturnMessage requestDeleteMembersFromDiscussion(int groupId, List<Integer> deleteMemberList,
            int shareUserId) {
        // Removes members from a discussion group; shareUserId is handed to the packer with the id
        // list, and 176 is returned when the packer gives null.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = reqPacker.packDeleteMembersParam(groupId, deleteMemberList, shareUserId);
        if (reqParams == null) {
            rm.errorCode = 176;
        } else {
            UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/kick", true), reqParams,
                    "POST");
            jsonObj = this.httpMgr.sendCommonRequest(request);

            if (null != jsonObj) {
                try {
                    rm.errorCode = jsonObj.getInt("code");
                    if (!rm.isSuccessFul()) {
                        // 获取网络层的错误码
                        rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                    }
                } catch (JSONException e) {
                    rm.errorCode = 174;
                    LogUtil.e(TAG, "requestAddMember->json exception", e);
                }
            } else {
                LogUtil.e(TAG, "requestAddMember->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        }
        return rm;
    }

    /**
     * 更新讨论组名称
     * 
     * @param grpID 讨论组Id
     * @param grpName 讨论组名称
     * @return
     */
    public ReturnMessage updateDiscussionName(int grpID, String grpName) {
        // Renames a discussion group; on success body is the parsed group update, and failure
        // codes are not merged.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = reqPacker.packGroupNameUpdateParam(grpID, grpName);
        if (reqParams == null) {
            rm.errorCode = 176;
        } else {
            UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/nameUpdate", true), reqParams,
                    "POST");
            jsonObj = this.httpMgr.sendCommonRequest(request);

            if (null != jsonObj) {
                try {
                    rm.errorCode = jsonObj.getInt("code");
                    if (rm.isSuccessFul()) {
                        rm.body = respParser.parseGroupUpdateResponse(jsonObj);
                    }
                } catch (JSONException e) {
                    rm.errorCode = 174;
                    LogUtil.e(TAG, "updateDiscussionName->json exception", e);
                }
            } else {
                LogUtil.e(TAG, "updateDiscussionName->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        }
        return rm;
    }

    /**
     * 获取讨论组列表
     * 
     * @param page 页码
     * @param count 每页数量
     * @param sortBy 排序的字段
     * @param direction 顺序
     * @return
     */
    public ReturnMessage requestDiscussionList(int page, int count, String sortBy, String direction) {
        // Fetches a page of the user's discussion groups, sending only the paging and sorting
        // fields that are set.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        // page 0 is sent because the test is >= 0, whereas count must be above 0 to be sent.
        if (page >= 0) {
            reqParams.add(new NameValuePair("page", String.valueOf(page)));
        }
        if (count > 0) {
            reqParams.add(new NameValuePair("count", String.valueOf(count)));
        }
        if (!TextUtils.isEmpty(sortBy)) {
            reqParams.add(new NameValuePair("sort_by", String.valueOf(sortBy)));
        }
        if (!TextUtils.isEmpty(direction)) {
            reqParams.add(new NameValuePair("direction", direction));
        }

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/list", true), reqParams,
                "GET");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = respParser.parseDiscussionListResponse(jsonObj);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestUserInfo->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestUserInfo->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 获取应用列表
     * 
     * @return
     */
    public ReturnMessage requestAppList() {
        // Fetches the application list from the extension API server with a JSON POST that carries
        // no body object.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        // UCJSONRequest is used here instead of a form request, and the URL comes from
        // getExtApiServerUrl rather than the cluster server.
        UCRequest request = new UCJSONRequest(Constants.getExtApiServerUrl("/app/list", true), null, "POST");

        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = respParser.parseAppListResponse(jsonObj);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestAppList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestAppList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 获取皮肤列表
     * 
     * @return
     */
    public ReturnMessage requestSkin() {
        // Fetches customer skin data from the extension API server; on code 0 body is the parsed
        // skin list.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        UCRequest request = new UCJSONRequest(Constants.getExtApiServerUrl("/skin/getcustomerinfo", true), null,
                "POST");

        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = respParser.parseSkinListResponse(jsonObj);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestAppList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestAppList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 获取应用信息
     * 
     * @param appId 应用ID
     * @return
     */
    public ReturnMessage requestAppInfo(int appId) {
        // Fetches one application's details, sending {"appId": n} as the JSON body.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        JSONObject obj = new JSONObject();
        try {
            obj.put("appId", appId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        UCRequest request = new UCJSONRequest(Constants.getExtApiServerUrl("/app/get", true), obj, "POST");

        jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = respParser.parseAppInfoResponse(jsonObj);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestAppList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestAppList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }
    
    /**
     * 获取多个应用信息
     * 
     * @param userId 用户ID
     * @param sessionId 会话ID
     * @param appIds 应用ID数组
     * @return
     */
    public ReturnMessage requestAppsInfo(int userId, String sessionId, int[] appIds) {
        // Fetches details for several applications at once, sending the user id, session id and id
        // list in one JSON body.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        JSONArray array = new JSONArray();
        // The ids are copied in order, e.g. {7, 9} becomes "appIds":[7,9].
        for (int appId : appIds) {
            array.put(appId);
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", userId);
            obj.put("sessionId", sessionId);
            obj.put("appIds", array);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        UCRequest request = new UCJSONRequest(Constants.getExtApiServerUrl("/app/batchget", true), obj, "POST");

        jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = respParser.parseAppsInfoResponse(jsonObj);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestAppsInfo->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestAppsInfo->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 反馈通话记录
     * 
     * @param url
     * @param postData
     * @param record
     * @return
     */
    public ReturnMessage requestJSPbxCallRecord(String url, String postData, CallRecord record) {
        // Posts a finished call record to a caller-supplied URL. The record is wrapped as callInfo
        // next to customData, which is the caller's string sent unchanged.
        ReturnMessage rm = new ReturnMessage();

        JSONObject obj = new JSONObject();
        try {
            JSONObject callObj = new JSONObject();
            callObj.put("userName", MyApplication.getInstance().getUserInfo().realName);
            callObj.put("phoneNumber", record.phoneNumber);
            // duration is divided by 1000 before sending, so a record holding 65000 is reported as
            // 65.
            callObj.put("duration", record.duration / 1000);
            callObj.put("callUUID", record.callUUID);
            callObj.put("createTime", record.timestamp);
            callObj.put("callResult", record.callResult);
            obj.put("callInfo", callObj);
            obj.put("customData", postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UCRequest request = new UCJSONRequest(url, obj, "POST");
        // Sent through sendAPICommonRequest instead of sendCommonRequest, because the URL is an
        // arbitrary external endpoint rather than one of the client's servers.
        JSONObject jsonObj = this.httpMgr.sendAPICommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    LogUtil.d(TAG, "post pbx record succ");
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestJSPbxCallRecord->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestJSPbxCallRecord->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 获取扫一扫配置
     * 
     * @param userId 用户ID
     * @param sessionId 会话ID
     * @param siteId 站点ID
     * @return
     */
    public ReturnMessage requestScanConfig(int userId, String sessionId, int siteId) {
        // Fetches the scan configuration for a site; user and session ids travel in the JSON body
        // next to siteId.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", userId);
            obj.put("sessionId", sessionId);
            obj.put("siteId", siteId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        UCRequest request = new UCJSONRequest(Constants.getExtApiServerUrl("/sweep/get", true), obj, "POST");

        jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = respParser.parseScanConfigResponse(jsonObj);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestScanConfig->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestScanConfig->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 请求应用访问票据
     * 
     * @param userId 用户ID
     * @param sessionId 会话ID
     * @param appId 应用ID
     * @param siteId 站点ID
     * @return
     */
    public ReturnMessage requestAppTicket(int userId, String sessionId, int appId, int siteId) {
        // Requests an application access ticket for a site and app; on code 0 body comes from
        // parseAppTicketResponse.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", userId);
            obj.put("sessionId", sessionId);
            // siteId and appId are nested under data, beside the user and session ids at the top
            // level; build is always "no".
            JSONObject data = new JSONObject();
            data.put("siteId", siteId);
            data.put("appId", appId);
            data.put("build", "no");
            obj.put("data", data);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        UCRequest request = new UCJSONRequest(Constants.getExtApiServerUrl("/ticket/getticket", true), obj, "POST");

        jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = respParser.parseAppTicketResponse(jsonObj);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestScanConfig->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestScanConfig->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 请求应用未读提醒数量
     *
     * @param url
     * @return
     */
    public ReturnMessage requestAppEventCnt(String url) {
        // Posts with no body to a caller-supplied URL and, on code 0, returns the whole reply JSON
        // as body for the caller to read.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        UCRequest request = new UCJSONRequest(url, null, "POST");

        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = jsonObj;
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestAppList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestAppList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 分页拉取讨论组列表
     * 
     * @param page 页码
     * @param count 每页条数
     * @param lastRequestTime 最近一次拉取同步时间
     * @return
     */
    public ReturnMessage requestSyncDiscussionList(int page, int count, long lastRequestTime) {
        // Pulls a page of all discussion groups changed since the last sync. The server time stamp
        // comes back in errorMessage so the caller can store it for the next sync.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        // page 0 and above is sent; count and last_group_time are left out unless positive, so a
        // last time of 0 asks for everything.
        if (page >= 0) {
            reqParams.add(new NameValuePair("page", String.valueOf(page)));
        }
        if (count > 0) {
            reqParams.add(new NameValuePair("count", String.valueOf(count)));
        }
        if (lastRequestTime > 0) {
            reqParams.add(new NameValuePair("last_group_time", String.valueOf(lastRequestTime)));
        }

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/all", true), reqParams,
                "GET");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    // errorMessage carries the time stamp only on success; it is taken as a string
                    // with optString, so an absent value becomes "".
                    rm.body = respParser.parseDiscussionListResponse(jsonObj);
                    // 时间戳承载，进行标记处理
                    rm.errorMessage = jsonObj.optString("timestamp");
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestUserInfo->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestUserInfo->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * Asks the server to change the status of messages in one session, given by session type and
     * target id; only the code is returned.
     */
    public ReturnMessage requestUpdateMsgState(int type, long toUserID) {
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
        reqParams.add(new NameValuePair("type", String.valueOf(type)));
        reqParams.add(new NameValuePair("to_user_id", String.valueOf(toUserID)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/statuschangebyid", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestUserInfo->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestUserInfo->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // document management
    // ////////////////////////////////////////////////////////////////////////////////
    /**
     * 发送共享文件
     * 
     * @param groupId 讨论组Id
     * @param operation 操作类型
     * @param document 文件信息
     * @param sendMsgFlag 发送消息标记
     * @return
     */
    public ReturnMessage requestSendDocument(int groupId, int operation, DocumentInfo document, int sendMsgFlag) {
        // Shares a document into a discussion group. Packing happens inside the try, so a
        // JSONException from packing or parsing gives 174 and any other exception 173.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj;
        String url = Constants.getUccServerUrl("/group/meetingSave", true);
        try {
            List<NameValuePair> params = reqPacker.packDocumentSendParams(groupId, operation, document, sendMsgFlag);
            UCRequest request = new UCFormRequest(url, params, "POST");

            jsonObj = this.httpMgr.sendCommonRequest(request);
            if (null != jsonObj) {
                // optInt reads a missing code as 0 instead of throwing, which the success check
                // then sees like any other code.
                rm.errorCode = jsonObj.optInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseSendDocumentResponse(jsonObj);
                } else {
                    LogUtil.e(TAG, "requestSendDocument->send failure, erroCode %d", rm.errorCode);
                }
            } else {
                LogUtil.e(TAG, "requestSendDocument->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        } catch (JSONException e) {
            // JSONException is caught before the general Exception, so JSON problems keep their
            // own code.
            rm.errorCode = 174;
            LogUtil.e(TAG, "requestSendDocument->json exception", e);
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "requestSendDocument->exception", e);
        }
        return rm;
    }

    /**
     * 获取会议纪要列表
     * 
     * @param grpID 讨论组Id
     * @param page 页码
     * @param count 每页数量
     * @return
     */
    public ReturnMessage requestMeetingSummaryList(int grpID, int page, int count) {
        // Fetches one page of meeting summaries for a discussion group; page and count are sent as
        // given, with no range checks.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(6);
        reqParams.add(new NameValuePair("group_id", String.valueOf(grpID)));
        reqParams.add(new NameValuePair("page", String.valueOf(page)));
        reqParams.add(new NameValuePair("count", String.valueOf(count)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/meeting", true), reqParams,
                "GET");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseSummaryListResponse(jsonObj);
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestMeetingSummaryList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestMeetingSummaryList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 获取评论列表
     * 
     * @param fileId 文件Id
     * @param startTime 起始时间
     * @param endTime 结束时间
     * @param count 每页数量
     * @return
     */
    public ReturnMessage requestCommentsList(long fileId, long startTime, long endTime, int count) {
        // Fetches comments on a file within a time range; both bounds are always sent, including
        // 0.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(0);

        reqParams.add(new NameValuePair("file_id", String.valueOf(fileId)));
        reqParams.add(new NameValuePair("start_time", String.valueOf(startTime)));
        reqParams.add(new NameValuePair("end_time", String.valueOf(endTime)));
        reqParams.add(new NameValuePair("count", String.valueOf(count)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/comments/list", true), reqParams,
                "GET");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseCommentsListResponse(jsonObj);
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestCommentsList->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestCommentsList->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 获取文件详情
     * 
     * @param fileId 文件Id
     * @param mountId 节点Id
     * @param fileHash 文件hash
     * @param groupId 讨论组Id
     * @return
     */
    public ReturnMessage requestDocumentInfo(long fileId, int mountId, String fileHash, int groupId) {
        // Fetches a shared file's details; RequestPacker decides which of the id, mount, hash and
        // group values are sent.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = reqPacker.packFileInfoParams(fileId, mountId, fileHash, groupId);
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/fileInfo", true), reqParams,
                "GET");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseDocumentInfoResponse(jsonObj);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestDocumentInfo->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestDocumentInfo->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 删除讨论组共享的文件
     * 
     * @param groupId 讨论组Id
     * @param fileId 文件Id
     * @return
     */
    public ReturnMessage requestDelDocument(int groupId, long fileId) {
        // Deletes a shared file from a discussion group; only the server code is returned.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(5);

        reqParams.add(new NameValuePair("file_id", String.valueOf(fileId)));
        reqParams.add(new NameValuePair("group_id", String.valueOf(groupId)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/fileDel", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestDocumentInfo->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestDocumentInfo->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 提交评论
     * 
     * @param grpId 讨论组Id
     * @param fileId 文件Id
     * @param fileType 文件类型
     * @param content 评论内容
     * @param title 标题
     * @return
     */
    public ReturnMessage requestCommentsSubmit(int grpId, long fileId, int fileType, String content, String title) {
        // Submits a comment on a file; on success body comes from parseCommentsSubmitResponse.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = reqPacker.packSubmitCommentParam(grpId, fileId, fileType, content, title);
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/comments/submit", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseCommentsSubmitResponse(jsonObj);
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestCommentsSubmit->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestCommentsSubmit->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 发送文件的P2P
     * 
     * @param to_user_id 对方id
     * @param op_type 操作类型
     * @param document 文件
     * @return ReturnMessage
     */
    public ReturnMessage requestSendDocumentP2P(final int to_user_id, final int op_type, final DocumentInfo document) {
        // Sends a document in a one-to-one chat; only the code is returned, and non-zero codes are
        // logged.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj;
        String url = Constants.getUccServerUrl("/p2p/file/save", true);
        try {
            List<NameValuePair> params = reqPacker.packDocumentSendParamsP2P(to_user_id, op_type, document);
            UCRequest request = new UCFormRequest(url, params, "POST");

            jsonObj = this.httpMgr.sendCommonRequest(request);
            if (null != jsonObj) {
                rm.errorCode = jsonObj.optInt("code");
                if (!rm.isSuccessFul()) {
                    LogUtil.e(TAG, "requestSendDocumentP2P->send failure, erroCode %d", rm.errorCode);
                }
            } else {
                LogUtil.e(TAG, "requestSendDocumentP2P->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        } catch (JSONException e) {
            rm.errorCode = 174;
            LogUtil.e(TAG, "requestSendDocumentP2P->json exception", e);
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "requestSendDocumentP2P->exception", e);
        }
        return rm;
    }

    /**
     * 获取文件的P2P列表
     * 
     * @param to_user_id 对方id
     * @param page 翻页
     * @param pageSize page size
     * @return ReturnMessage
     */
    public ReturnMessage getDocumentListP2P(final int to_user_id, int page, int pageSize) {
        // Fetches one page of files shared with another user; on success body comes from
        // parseDocumentListP2PResponse.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj;
        String url = Constants.getUccServerUrl("/p2p/file/list", true);
        try {
            List<NameValuePair> reqParams = new ArrayList<NameValuePair>(3);
            reqParams.add(new NameValuePair("to_user_id", String.valueOf(to_user_id)));
            reqParams.add(new NameValuePair("page", String.valueOf(page)));
            reqParams.add(new NameValuePair("count", String.valueOf(pageSize)));

            UCRequest request = new UCFormRequest(url, reqParams, "GET");

            jsonObj = this.httpMgr.sendCommonRequest(request);
            if (null != jsonObj) {
                rm.errorCode = jsonObj.optInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseDocumentListP2PResponse(jsonObj);
                } else {
                    LogUtil.e(TAG, "getDocumentListP2P->send failure, erroCode %d", rm.errorCode);
                }
            } else {
                LogUtil.e(TAG, "getDocumentListP2P->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        } catch (JSONException e) {
            rm.errorCode = 174;
            LogUtil.e(TAG, "getDocumentListP2P->json exception", e);
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "getDocumentListP2P->exception", e);
        }
        return rm;
    }

    /**
     * 删除P2P文件
     * 
     * @param content_id 文件内容id
     * @return ReturnMessage
     */
    public ReturnMessage deleteDocumentP2P(long content_id) {
        // Deletes a one-to-one shared file; every exception, JSON or not, is reported as 173 here.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj;
        String url = Constants.getUccServerUrl("/p2p/file/delete", true);
        try {
            List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);
            reqParams.add(new NameValuePair("content_id", String.valueOf(content_id)));

            UCRequest request = new UCFormRequest(url, reqParams, "POST");

            jsonObj = this.httpMgr.sendCommonRequest(request);
            if (null != jsonObj) {
                rm.errorCode = jsonObj.optInt("code");
                if (!rm.isSuccessFul()) {
                    LogUtil.e(TAG, "getDocumentListP2P->send failure, erroCode %d", rm.errorCode);
                }
            } else {
                LogUtil.e(TAG, "getDocumentListP2P->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "getDocumentListP2P->exception", e);
        }
        return rm;
    }

    /**
     * 查询指定的文件详情
     * 
     * @param content_id 文件ID
     * @return ReturnMessage
     */
    public ReturnMessage queryDocumentInfoP2P(long content_id) {
        // Queries one shared file by content id; only errorCode is filled, from optInt, so a reply
        // without a code counts as 0.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj;
        String url = Constants.getUccServerUrl("/p2p/file/info", true);
        try {
            List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);
            reqParams.add(new NameValuePair("content_id", String.valueOf(content_id)));

            UCRequest request = new UCFormRequest(url, reqParams, "GET");

            jsonObj = this.httpMgr.sendCommonRequest(request);
            if (null != jsonObj) {
                rm.errorCode = jsonObj.optInt("code");
                if (!rm.isSuccessFul()) {
                    return rm;
                }
            } else {
                LogUtil.e(TAG, "getDocumentListP2P->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "getDocumentListP2P->exception", e);
        }
        return rm;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // instant conf management
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * 退出讨论组
     * 
     * @param grpID 讨论组Id
     * @return
     */
    public ReturnMessage quitDiscussion(int grpID) {
        // Leaves a discussion group; only the server code is returned.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(4);
        reqParams.add(new NameValuePair("group_id", String.valueOf(grpID)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/quit", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "quitDiscussion->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "quitDiscussion->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 结束讨论组
     * 
     * @param grpID 讨论组Id
     * @return
     */
    public ReturnMessage endDiscussion(int grpID) {
        // Ends a discussion group through the end endpoint; the request and reply handling match
        // quitDiscussion.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(4);
        reqParams.add(new NameValuePair("group_id", String.valueOf(grpID)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/end", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "quitDiscussion->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "quitDiscussion->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 设置会议提醒
     * 
     * @param grpID 讨论组Id
     * @param rule 0新建/取消，1创建者没加入时提示
     * @param remindtime 提醒的时间
     * @param type 0代表短信提醒，1代表邮件提醒，2代表短信和邮件提醒
     * @return
     */
    public ReturnMessage setDiscussionRemind(int grpID, int rule, String remindtime, int type) {
        // Sets a meeting reminder; remindtime is a string passed through unchanged, so its format
        // is up to the caller.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(0);
        reqParams.add(new NameValuePair("group_id", String.valueOf(grpID)));
        reqParams.add(new NameValuePair("rule", String.valueOf(rule)));
        reqParams.add(new NameValuePair("remindtime", remindtime));
        reqParams.add(new NameValuePair("type", String.valueOf(type)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/group/remind", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "setDiscussionRemind->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "setDiscussionRemind->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 反馈即时会议邀请消息
     * 
     * @param msgID 消息ID
     * @param handleState 反馈状态
     * @return ReturnMessage
     */
    public ReturnMessage feedbackInstantConfInvitation(String msgID, int handleState) {
        return null;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // contacter
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * 搜索联系人
     * 
     * @param keyword 关键字
     * @param scope 范围
     * @param page 起始画面
     * @param count 画面数量
     * @return ReturnMessage
     */
    public ReturnMessage searchContacters(String keyword, ContacterScope scope, int page, int count) {
        // Searches contacts by keyword. An empty or null keyword returns 101 without a request,
        // and no search scope is sent: null goes to both the packer and the parser.
        if (TextUtils.isEmpty(keyword)) {
            LogUtil.d(TAG, "searchContacters->param of keyword is null");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = reqPacker.packSearchParam(keyword, null, page, count);

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/contact/search", true), reqParams,
                "GET");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    // getJSONArray requires data on success; a success reply without it gives 174
                    // instead of an empty result.
                    JSONArray array = jsonObj.getJSONArray("data");
                    rm.body = respParser.parseSearchContactersResponse(array, null);
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, "searchContacters->json exception", e);
                rm.errorCode = 174;
            }
        } else {
            LogUtil.w(TAG, "searchContacters->jsonObj is null");
            rm.errorCode = 173;
        }

        return rm;
    }

    /**
     * 搜索信息
     * 
     * @param keyword 关键字
     * @param scope 范围
     * @param page 起始画面
     * @param count 画面数量
     * @return ReturnMessage
     */
    public ReturnMessage requestSearch(String keyword, SearchScope scope, int page, int count) {
        // General search within a scope; an empty keyword is rejected with 101 before any request
        // is built.
        if (TextUtils.isEmpty(keyword)) {
            LogUtil.d(TAG, "requestSearch->param of keyword is null");
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = reqPacker.packSearchParam(keyword, scope, page, count);

        String url = Constants.getUccServerUrl("/search/list", true);
        UCRequest request = new UCFormRequest(url, reqParams, "GET");

        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseSearchResponse(jsonObj);
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, "requestSearch->json exception", e);
                rm.errorCode = 174;
            }
        } else {
            LogUtil.w(TAG, "requestSearch->jsonObj is null");
            rm.errorCode = 173;
        }

        return rm;
    }

    /**
     * 搜索信息
     * 
     * @param keyword 关键字
     * @param scope 范围
     * @param page 起始画面
     * @param count 画面数量
     * @return ReturnMessage
     */
    public ReturnMessage requestSearch(String keyword, SearchScope scope, int page, int count, int to_user_id,
            int group_type) {
        // Same search, narrowed to one session by to_user_id and group_type; an empty keyword
        // returns 101 without logging.
        if (TextUtils.isEmpty(keyword)) {
            return new ReturnMessage(101);
        }

        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = reqPacker.packSearchParam(keyword, scope, page, count, to_user_id, group_type);

        String url = Constants.getUccServerUrl("/search/list", true);
        UCRequest request = new UCFormRequest(url, reqParams, "GET");

        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseSearchResponse(jsonObj);
                }
            } catch (JSONException e) {
                LogUtil.e(TAG, "requestSearch->json exception", e);
                rm.errorCode = 174;
            }
        } else {
            LogUtil.w(TAG, "requestSearch->jsonObj is null");
            rm.errorCode = 173;
        }

        return rm;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // URL look up management.
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * 根据账号到指定的站点服务器查找UC服务器地址
     * 
     * @param siteUrl 站点URL
     * @param userAccount 账号，手机号码或者邮箱或者工号之一
     * @param password 密码
     * @return ReturnMessage.body=HistoryAccount
     */
    public ReturnMessage requestLookupClusterUrl(String userAccount, String password, String siteUrl) {
        // Asks the auth server which cluster serves an account and builds a HistoryAccount from
        // the first entry of the reply. The password is never sent; it is only copied into the
        // returned account.
        ReturnMessage rm = new ReturnMessage();

        JSONObject jsonObj = null;
        String url = Constants.getNginxServerUrl("/auth/lookUp", true);

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(5);
        reqParams.add(new NameValuePair("user_account", userAccount));
        // site_url is optional and left out when empty, letting the server choose the site from
        // the account alone.
        if (!TextUtils.isEmpty(siteUrl)) {
            reqParams.add(new NameValuePair("site_url", siteUrl));
        }
        try {
            UCRequest request = new UCFormRequest(url, reqParams, "POST");
            jsonObj = this.httpMgr.sendCommonRequest(request);

            if (null != jsonObj) {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    HistoryAccount account = new HistoryAccount();
                    account.userAccount = userAccount;
                    account.password = password;
                    // Only the first element of data is read; an empty array throws and gives 174.
                    JSONObject item = jsonObj.getJSONArray("data").getJSONObject(0);
                    account.customCode = item.optString("customer_code");

                    // uc_cluster_url and site_id are required and throw when missing, while the
                    // other fields fall back to empty strings.
                    String serverUrl = item.getString("uc_cluster_url");

                    // 统一修正服务器返回的url，不带路径
                    account.serverUrl = Constants.correctURLNotContainPath(serverUrl);

                    // 设置备用ip
                    account.serverIP = item.optString("ip");
                    account.siteId = item.getInt("site_id");
                    // site_url defaults to "" rather than null, so the stored account never holds
                    // a null site URL from this path.
                    account.siteUrl = item.optString("site_url", "");
                    rm.body = account;
                }
            } else {
                LogUtil.e(TAG, "lookup->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        } catch (JSONException e) {
            rm.errorCode = 174;
            LogUtil.e(TAG, "lookup->json exception", e);
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "lookup->exception", e);
        }
        return rm;
    }

    /**
     * Resolves one or more host names through the IP lookup service; on code 0 body is the reply's
     * data array, or null when it is absent.
     */
    public ReturnMessage requestIP(String... domains) {
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(1);

        // The names are sent as one JSON array string, e.g. two names a and b become
        // dnl=["a","b"].
        JSONArray domainArray = new JSONArray();
        for (String domain : domains) {
            domainArray.put(domain);
        }

        reqParams.add(new NameValuePair("dnl", domainArray.toString()));

        // The URL is built by hand from the lookup host over plain http, and sent through
        // sendAPICommonRequest.
        UCRequest request = new UCFormRequest("http://" + ServerSettings.getIpLookupHost() + "/d", reqParams, "GET");
        JSONObject json = this.httpMgr.sendAPICommonRequest(request);

        if (null != json) {
            try {
                rm.errorCode = json.getInt("code");
                if (rm.errorCode == 0) {
                    rm.body = json.optJSONArray("data");
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestIP->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestIP->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // File download/upload management
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * 下载文件到手机本地
     * 
     * @param downUrl 下载地址url
     * @param localSavePath 本地保存路径
     * @return 成功返回成功，同时body为文件本地存储路径
     */
    public ReturnMessage downloadFile(String downUrl, String localSavePath) {
        // Delegates with a null listener, so no progress is reported.
        return downloadFile(downUrl, localSavePath, null);
    }

    /**
     * 下载文件到手机本地
     * 
     * @param downUrl 下载地址url
     * @param localSavePath 本地保存路径
     * @return 成功返回成功，同时body为文件本地存储路径
     */
    public ReturnMessage downloadFile(String downUrl, String localSavePath, OnTaskFinishListener<Float> listener) {
        // Downloads a URL to a local path through UCConnection and returns that path in body once
        // a code has been read.
        ReturnMessage rm = new ReturnMessage();

        // Either argument null or empty gives 101, and no file or network work is done.
        if (TextUtils.isEmpty(downUrl) || TextUtils.isEmpty(localSavePath)) {
            rm.errorCode = 101;
        } else {
            File localFile = new File(localSavePath);
            // The parent directory must already exist; the method does not create it and returns
            // 104 instead.
            if (!localFile.getParentFile().exists()) {
                rm.errorCode = 104;
            } else {
                // The listener, if any, is handed to UCConnection, which reports progress as Float
                // values.
                JSONObject jsonObj = httpMgr.downloadFile(downUrl, localSavePath, listener);
                if (null != jsonObj) {
                    try {
                        rm.errorCode = jsonObj.getInt("code");
                        // body is set to the path as soon as a code is read, even if that code is
                        // not 0, so callers must check errorCode before using the file.
                        rm.body = localSavePath;
                    } catch (JSONException e) {
                        rm.errorCode = 174;
                        LogUtil.e(TAG, "downloadFile->json exception", e);
                    }
                } else {
                    LogUtil.e(TAG, "downloadFile->response of jsonObj is null!");
                    rm.errorCode = 173;
                }
            }
        }

        return rm;
    }

    /**
     * 删除公有云上的文件
     * 
     * @param appId 应用ID
     * @param userId 用户ID
     * @param key 文件请求Key
     * @param fid 文件ID
     * @return
     */
    public ReturnMessage requestDeleteFSFile(int appId, long userId, String key, String fid) {
        // Deletes a file from the file server. The result comes from response headers: a result
        // header of 0 means success, otherwise the error-code header becomes errorCode.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = reqPacker.packFsDelParams(appId, userId, key, fid);
        // getFSServerUrl targets the file server, not the cluster server used by most methods.
        UCRequest request = new UCFormRequest(Constants.getFSServerUrl("/hddel", false), reqParams, "POST");

        HttpURLConnection conn = null;
        try {
            // 从返回头部中获取删除结果
            conn = this.httpMgr.sendRequestForConnection(request, true);
            // A null connection makes this line throw; the catch below turns that into 173.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // A missing result header reads as the default 0, so an HTTP 200 without it is
                // reported as success.
                int xTangResult = conn.getHeaderFieldInt("X-Tang-Result", 0);
                // 0表示成功，其余表示失败
                if (xTangResult == 0) {
                    rm.errorCode = 0;
                    LogUtil.i(TAG, "requestDeleteFSFile->del file success, a = %d, u = %d, k = %s, fid = %s",
                            Integer.valueOf(appId), Long.valueOf(userId), key, fid);
                } else {
                    // A missing error-code header gives 0, so a failed result with no code still
                    // returns errorCode 0.
                    int xTangErrorCode = conn.getHeaderFieldInt("X-Tang-Error-Code", 0);

                    rm.errorCode = xTangErrorCode;
                    LogUtil.i(TAG, "requestDeleteFSFile->del file failure, errorcode = %d, a = %d, u = %d, k = %s, fid = %s",
                            Integer.valueOf(xTangErrorCode), Integer.valueOf(appId), Long.valueOf(userId), key, fid);
                }
            } else {
                LogUtil.w(TAG, "requestDeleteFSFile->http response error, responseCode = %d, a = %d, u = %d, k = %s, fid = %s",
                        Integer.valueOf(responseCode), Integer.valueOf(appId), Long.valueOf(userId), key, fid);

                // Non-200 statuses are mapped to 178 and the headers are not read.
                rm.errorCode = 178;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "requestDeleteFSFile->exception, a = %d, u = %d, k = %s, fid = %s, msg = %s",
                    Integer.valueOf(appId), Long.valueOf(userId), key, fid, e.getMessage());
            rm.errorCode = 173;
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        return rm;
    }

    /**
     * 订阅组织联系人状态
     * 
     * @param orgID
     * @return
     */
    public ReturnMessage statusSubscribe(int orgID) {
        // Subscribes to presence updates for an organization's contacts; failure codes are merged
        // through ErrorHandler.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(4);
        reqParams.add(new NameValuePair("org_id", String.valueOf(orgID)));
        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/org/statusSubscribe", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (!rm.isSuccessFul()) {
                    // 获取网络层的错误码
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "statusSubscribe->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "statusSubscribe->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 取消订阅组织联系人状态
     * 
     * @param orgID 组织Id
     * @return 
     */
    public ReturnMessage abortStatusSubscribe(int orgID) {
        // Cancels the organization presence subscription made by statusSubscribe, with the same
        // parameter and error handling.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(4);
        reqParams.add(new NameValuePair("org_id", String.valueOf(orgID)));

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/org/statusUnsubscribe", true), reqParams,
                "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (!rm.isSuccessFul()) {
                    // 获取网络层的错误码
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "abortStatusSubscribe->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "abortStatusSubscribe->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;

    }

    /**
     * 查询用户状态
     * 
     * @param getusers
     * @param subusers
     * @param unsubusers
     * @param unsuball
     * @return
     */
    public ReturnMessage queryUserstatus(int[] getusers, int[] subusers, int[] unsubusers, boolean unsuball) {
        // Queries presence and changes presence subscriptions in one call. On success body is a
        // list of UserStatus in the order of the reply's data array.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>(4);
        JSONArray array;
        // Each user array is sent only when non-null and non-empty, e.g. getusers {4, 8} becomes
        // getusers=[4,8]; empty arrays leave the field out entirely.
        if (getusers != null && getusers.length > 0) {
            array = new JSONArray();
            for (int i : getusers) {
                array.put(i);
            }
            reqParams.add(new NameValuePair("getusers", array.toString()));
        }
        if (subusers != null && subusers.length > 0) {
            array = new JSONArray();
            for (int i : subusers) {
                array.put(i);
            }
            reqParams.add(new NameValuePair("subusers", array.toString()));
        }
        if (unsubusers != null && unsubusers.length > 0) {
            array = new JSONArray();
            for (int i : unsubusers) {
                array.put(i);
            }
            reqParams.add(new NameValuePair("unsubusers", array.toString()));
        }
        // unsuball is sent only when true, as the string "true"; false is left out rather than
        // sent.
        if (unsuball) {
            reqParams.add(new NameValuePair("unsuball", unsuball + ""));
        }
        // The URL is built by adding a fixed presence path to the current cluster server URL, so
        // it follows any change made during login.
        UCRequest request = new UCFormRequest(Constants.getClusterServerUrl()
                + "/presenceserver/presenceapi/presence/status", reqParams, "POST");
        jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (!rm.isSuccessFul()) {
                    // 获取网络层的错误码
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                } else {
                    // On success data is required; each entry needs user_id and status, and a
                    // missing one gives 174 for the whole result.
                    JSONArray array1 = jsonObj.getJSONArray("data");
                    List<UserStatusManager.UserStatus> data = new ArrayList<UserStatusManager.UserStatus>(
                            array1.length());
                    for (int i = 0; i < array1.length(); i++) {
                        JSONObject obj = array1.getJSONObject(i);
                        // The numeric status is converted with PresenceType.findByValue.
                        final UserStatusManager.UserStatus status = new UserStatusManager.UserStatus(
                                obj.getInt("user_id"), PresenceType.findByValue(obj.getInt("status")));
                        data.add(status);
                    }
                    rm.body = data;
                    jsonObj.optString("request_id");
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "queryUserstatus->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "queryUserstatus->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 上传日志
     * 
     * @param downUrl 下载链接
     * @param desc 描述
     * @param phone 手机号
     * @return 
     */
    public ReturnMessage uploadLog(String downUrl, String desc, String phone) {
        // Reports an uploaded log file to the server; 176 is returned without a request when the
        // packer gives null.
        ReturnMessage rm = new ReturnMessage();
        JSONObject jsonObj = null;
        List<NameValuePair> reqParams = reqPacker.packUploadLogParam(downUrl, desc, phone);
        if (reqParams == null) {
            rm.errorCode = 176;
        } else {
            UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/common/logUpload", true), reqParams,
                    "POST");
            jsonObj = this.httpMgr.sendCommonRequest(request);

            if (null != jsonObj) {
                try {
                    rm.errorCode = jsonObj.getInt("code");
                    if (!rm.isSuccessFul()) {
                        // 获取网络层的错误码
                        rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                    }
                } catch (JSONException e) {
                    rm.errorCode = 174;
                    LogUtil.e(TAG, "uploadLog->json exception", e);
                }
            } else {
                LogUtil.e(TAG, "uploadLog->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        }
        return rm;
    }
    
    /**
     * Sends an empty POST to the heartbeat endpoint; only the server code matters.
     */
    public ReturnMessage sendHeartbeat() {
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = new ArrayList<NameValuePair>();

        UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/heartbeat", true), reqParams,
                "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "loginout->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "sendHeartbeat->response of jsonObj is null!");
            rm.errorCode = 173;
        }

        return rm;      
    }

    /**
     * 查询OA消息状态
     * 
     * @param sessionId 会话ID
     * @param userId 用户Id
     * @param jsonArray 查询数据
     * @return
     */
    public ReturnMessage requestOaMsgStatus(final String sessionId, int userId, final JSONArray jsonArray) {
        // Queries the status of OA messages. When the packer gives null, 101 is returned without a
        // request. A null reply makes getInt throw a NullPointerException, which the general catch
        // reports as 173.
        ReturnMessage rm;
        JSONObject jsonObj;
        List<NameValuePair> reqParams = reqPacker.packReqOaMsgStatusParam(sessionId, userId, jsonArray);
        if (reqParams == null) {
            LogUtil.w(TAG, "requesOaMsgStatus->invalid params of conversations null");
            rm = new ReturnMessage(101);
        } else {
            rm = new ReturnMessage();
            // false is passed for the URL flag here, unlike most endpoints in this class, which
            // pass true.
            UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/oastatusbyid", false), reqParams,
                    "POST");
            jsonObj = this.httpMgr.sendCommonRequest(request);
            try {
                // There is no separate null check on the reply; the catch blocks cover a missing
                // reply.
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseOaStaListResponse(jsonObj);
                } else {
                    LogUtil.e(TAG, "requesOaMsgStatus->error status code = %d", rm.errorCode);
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requesOaMsgStatus->json exception", e);
            } catch (Exception e) {
                rm.errorCode = 173;
                LogUtil.e(TAG, "requesOaMsgStatus->exception", e);
            }
        }
        return rm;
    }

    /**
     * 根据app_id更新消息状态
     * 
     * @param sessionId
     * @param userId
     * @param jsonArray
     * @return
     */
    public ReturnMessage updateOaMsgStatus(final String sessionId, int userId, final JSONArray jsonArray) {
        // Updates OA message statuses by app id; the flow and the error codes match
        // requestOaMsgStatus, and both use parseOaStaListResponse for the body.
        ReturnMessage rm;
        JSONObject jsonObj;
        List<NameValuePair> reqParams = reqPacker.packUpdateOaMsgStatusParam(sessionId, userId, jsonArray);
        if (reqParams == null) {
            LogUtil.w(TAG, "updateOaMsgStatus->invalid params of conversations null");
            rm = new ReturnMessage(101);
        } else {
            rm = new ReturnMessage();
            UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/message/oastatuschangebyappid", false),
                    reqParams, "POST");
            jsonObj = this.httpMgr.sendCommonRequest(request);
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseOaStaListResponse(jsonObj);
                } else {
                    LogUtil.e(TAG, "updateOaMsgStatus->error status code = %d", rm.errorCode);
                    rm.errorCode = ErrorHandler.mergeNetError(rm.errorCode);
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "updateOaMsgStatus->json exception", e);
            } catch (Exception e) {
                rm.errorCode = 173;
                LogUtil.e(TAG, "updateOaMsgStatus->exception", e);
            }
        }
        return rm;
    }

    /**
     * 获取授权token
     * 
     * @param userAccount 用户账号
     * @param password 用户密码
     * @param grantType token类型
     * @param siteId 站点ID
     * @return 返回码
     */
    public ReturnMessage requestGetToken(String userAccount, String password, String grantType, int siteId) {
        // Requests an authorization token. For grant type "password" the password is encrypted the
        // same way as in loginUC; for "token" it is sent as given with the encrypted flag false. A
        // success reply the parser cannot turn into a token gives -1.
        ReturnMessage rm = new ReturnMessage();
        List<NameValuePair> reqParams = null;

        // Any other grant type leaves reqParams null, and the request is still sent with no
        // parameters.
        if ("password".equals(grantType)) {
            boolean bEncrpted = true;
            String encrptedPassword = encryptUcPassword(userAccount, password);
            if (encrptedPassword == null) {
                encrptedPassword = password;
                bEncrpted = false;
            }
            reqParams = reqPacker.packGetTokenParam(userAccount, encrptedPassword, grantType, siteId, bEncrpted);
        } else if ("token".equals(grantType)) {
            // In token mode the second argument carries an existing token, so it must not go
            // through encryptUcPassword.
            reqParams = reqPacker.packGetTokenParam(userAccount, password, grantType, siteId, false);
        }

        String requestUrl = Constants.getUccServerUrl("/user/authorize", true);
        UCRequest request = new UCFormRequest(requestUrl, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);

        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    // A success code with no usable token is turned into -1, so callers never
                    // receive code 0 with a null body here.
                    AuthTokenInfo result = respParser.parseGetTokenResponse(jsonObj);
                    if (result != null) {
                        rm.body = result;
                    } else {
                        rm.errorCode = -1;
                        LogUtil.w(TAG, "requestGetToken->Invalid token null");
                    }
                } else {
                    LogUtil.w(TAG, "requestGetToken->invalid response Code: %d", rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestGetToken->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestGetToken->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 刷新授权token
     * 
     * @param refreshToken 刷新码
     * @param grantType token类型
     * @return 返回码
     */
    public ReturnMessage requestRefreshToken(String refreshToken, String grantType) {
        // Exchanges a refresh token for a new token; like requestGetToken, a parser result of null
        // after success becomes -1.
        ReturnMessage rm = new ReturnMessage();

        List<NameValuePair> reqParams = reqPacker.packRefreshTokenParam(refreshToken, grantType);

        String requestUrl = Constants.getUccServerUrl("/user/token", true);
        UCRequest request = new UCFormRequest(requestUrl, reqParams, "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    AuthTokenInfo result = respParser.parseRefreshTokenResponse(jsonObj);
                    if (result != null) {
                        rm.body = result;
                    } else {
                        rm.errorCode = -1;
                        LogUtil.w(TAG, "requestRefreshToken->Invalid token null");
                    }
                } else {
                    LogUtil.w(TAG, "requestRefreshToken->invalid response Code: %d", rm.errorCode);
                }
            } catch (Exception e) {
                rm.errorCode = 174;
                LogUtil.e(TAG, "requestRefreshToken->json exception", e);
            }
        } else {
            LogUtil.e(TAG, "requestRefreshToken->response of jsonObj is null!");
            rm.errorCode = 173;
        }
        return rm;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // 呼叫相关接口请求
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * 聊天框，A向B发起视频电话
     * 
     * @param conf 视频会议模型
     * @return 结果
     */
    public ReturnMessage requestChangeCallType(AudioCallConference conf) {
        // Asks the call server to change a one-to-one call to video; the request JSON comes from
        // the conference object, and on success body is that same object.
        String url = Constants.getUniformUrl("/call/changeCallType", false);
        JSONObject json = conf.changeCallTypeJson();
        ReturnMessage rm = new ReturnMessage();
        try {
            UCRequest request = new UCJSONRequest(url, json, "POST");
            JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);

            if (null != jsonObj) {
                rm.errorCode = jsonObj.optInt("code");
                if (rm.isSuccessFul()) {
                    // The result is not kept, but getJSONObject throws when data is missing, so a
                    // success reply without a data object ends as 174.
                    jsonObj.getJSONObject("data");
                    rm.body = conf;
                } else {
                    LogUtil.e(TAG, "requestChangeCallType back valus-->" + jsonObj);
                }
            } else {
                LogUtil.e(TAG, "requestChangeCallType->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        } catch (JSONException e) {
            rm.errorCode = 174;
            LogUtil.e(TAG, "requestChangeCallType->json exception", e);
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "requestChangeCallType->exception", e);
        }
        return rm;
    }

    /**
     * 查询用户通话状态
     * 
     * @param conf
     * @param userList
     * @return
     */
    public ReturnMessage requestUserCallStatus(AudioCallConference conf, int[] userList) {
        // Queries the call status of the given users within a conference; the conference builds
        // the JSON, and on success body comes from parseUserCallStatusResponse.
        String url = Constants.getUniformUrl("/call/getUserCallStatus", false);
        JSONObject json = conf.queryUserCallStatusJson(userList);
        ReturnMessage rm = new ReturnMessage();
        try {
            UCRequest request = new UCJSONRequest(url, json, "POST");
            JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);

            if (null != jsonObj) {
                rm.errorCode = jsonObj.optInt("code");
                if (rm.isSuccessFul()) {
                    rm.body = respParser.parseUserCallStatusResponse(jsonObj);
                } else {
                    LogUtil.e(TAG, "requestUserCallStatus back valus-->" + jsonObj);
                }
            } else {
                LogUtil.e(TAG, "requestUserCallStatus->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        } catch (JSONException e) {
            rm.errorCode = 174;
            LogUtil.e(TAG, "requestUserCallStatus->json exception", e);
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "requestUserCallStatus->exception", e);
        }
        return rm;
    }

    /**
     * Checks the conference's tempConferenceId with the call server; on success body is the data
     * integer, boxed.
     */
    public ReturnMessage requestCheckConfIsInvalid(AudioCallConference conf) {
        String url = Constants.getUniformUrl("/call/checkConferenceId", false);
        JSONObject jsonObject = conf.checkConferenceIDJson(conf.tempConferenceId);
        ReturnMessage rm = new ReturnMessage();
        try {
            UCRequest request = new UCJSONRequest(url, jsonObject, "POST");
            JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);

            if (null != jsonObj) {
                rm.errorCode = jsonObj.optInt("code");
                if (rm.isSuccessFul()) {
                    // data must be an integer; a missing or non-numeric value gives 174.
                    int data = jsonObj.getInt("data");
                    rm.body = Integer.valueOf(data);
                } else {
                    LogUtil.e(TAG, "requestCheckConfisInvalid valus-->" + jsonObj);
                }
            } else {
                LogUtil.e(TAG, "requestCheckConfisInvalid->response of jsonObj is null!");
                rm.errorCode = 173;
            }
        } catch (JSONException e) {
            rm.errorCode = 174;
            LogUtil.e(TAG, "requestCheckConfisInvalid->json exception", e);
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "requestCheckConfisInvalid->exception", e);
        }
        return rm;
    }

    /**
     * Fetches the last audio call invitation with a target. The throws clause is never used,
     * because both JSON and other exceptions are caught inside.
     */
    public ReturnMessage requestGetLastCallInvite(final int targetId) throws JSONException {
        ReturnMessage rm = new ReturnMessage();
        final String url = Constants.getUccServerUrl("/message/lastaudioinvite", true);
        final List<NameValuePair> reqParams = reqPacker.packGetLastCallParam(targetId);
        try {
            final UCRequest request = new UCFormRequest(url, reqParams, "POST");
            final JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
            if (null != jsonObj) {
                rm.errorCode = jsonObj.getInt("code");
                // The body is parsed whatever the code is, so callers get a parsed body even on
                // failure and must check errorCode first.
                rm.body = respParser.parseLastInviteCallResponse(jsonObj);
            } else {
                LogUtil.e(TAG, "GetLastAudioParam response of jsonObj is null!");
                rm.errorCode = 173;
            }
        } catch (JSONException e) {
            rm.errorCode = 174;
            LogUtil.e(TAG, "GetLastAudioParam json exception", e);
        } catch (Exception e) {
            rm.errorCode = 173;
            LogUtil.e(TAG, "GetLastAudioParam exception", e);
        }
        return rm;
    }

    /**
     * 音频会议相关接口请求
     * 
     * @param type 请求操作类型
     * @param conf 成功后回调的rm.body为conf对象
     * @return 执行结果
     */
    public ReturnMessage requestAudioCallConf(AudioCallConference.AudioCallRequestType type, AudioCallConference conf) {
        // Creates, joins or leaves an audio call conference, depending on type. A null conf gives
        // 101, and a type with no case, or a conf that builds no JSON, gives 102 without a
        // request. On success the reply updates conf in place and conf is returned as body.
        ReturnMessage rm = new ReturnMessage();
        if (conf == null) {
            rm.errorCode = 101;
        } else {
            String url = "";
            JSONObject json = null;
            // Each case pairs an endpoint with the matching JSON builder on the conference; a type
            // added to the enum without a case here reaches the 102 path.
            switch (type) {
                case CREATE:
                    url = Constants.getUniformUrl("/call/createCallConference", false);
                    json = conf.getCreateConfJson();
                    break;
                case JOIN:
                    url = Constants.getUniformUrl("/call/joinCallConference", false);
                    json = conf.getJoinConfJson();
                    break;
                case QUIT:
                    url = Constants.getUniformUrl("/call/leaveCallConference", false);
                    json = conf.getQuitConfJson();
                    break;
                default:
                    break;
            }

            if (json == null) {
                rm.errorCode = 102;
            } else {
                try {
                    UCRequest request = new UCJSONRequest(url, json, "POST");
                    JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
                    if (null != jsonObj) {
                        rm.errorCode = jsonObj.optInt("code");
                        if (rm.errorCode == 0) {
                            JSONObject data = jsonObj.getJSONObject("data");
                            // Each field falls back to its current value, so a reply that leaves
                            // out a field, e.g. token, keeps the conference's old value.
                            conf.tempConferenceId = data.optInt("tempConferenceId", conf.tempConferenceId);
                            conf.tempUserId = data.optInt("tempUserId", conf.tempUserId);
                            conf.reserveCode = data.optString("reserveCode", conf.reserveCode);
                            conf.token = data.optString("token", conf.token);
                            // body holds the same conf object the caller passed in, not a copy, so
                            // the caller's reference already has the new values.
                            rm.body = conf;
                        } else {
                            LogUtil.e(TAG, "requestCreateConf back valus-->" + jsonObj);
                        }
                    } else {
                        LogUtil.e(TAG, "requestCreateConf->response of jsonObj is null!");
                        rm.errorCode = 173;
                    }
                } catch (JSONException e) {
                    rm.errorCode = 174;
                    LogUtil.e(TAG, "requestCreateConf->json exception, data invalid: " + e.getMessage());
                } catch (Exception e) {
                    rm.errorCode = 173;
                    LogUtil.e(TAG, "requestCreateConf->exception", e);
                }
            }
        }
        return rm;
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // CUSTOM EXPRESSION OPERATION
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * 
     * @param name
     * @param desc
     * @param url
     * @param thumbnail
     * @param type
     * @return
     */
    public ReturnMessage saveExpression(String name, String desc, String url, String thumbnail, int type) {
        // Saves a custom expression with its name, description, image URL, thumbnail URL and type;
        // only the code is returned.
        ReturnMessage rm = new ReturnMessage();
        final List<NameValuePair> reqParams = new ArrayList<NameValuePair>(5);
        reqParams.add(new NameValuePair("name", name));
        reqParams.add(new NameValuePair("desc", desc));
        reqParams.add(new NameValuePair("url", url));
        reqParams.add(new NameValuePair("thumbnail", thumbnail));
        reqParams.add(new NameValuePair("type", "" + type));
        final UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/expression/save", true), reqParams,
                "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                rm.isSuccessFul();
            } catch (JSONException e) {
                rm.errorCode = 174;
            }
        } else {
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 
     * @param timestamp
     * @param type
     * @return
     */
    public ReturnMessage getExpressionList(long timestamp, int type) {
        // Fetches custom expressions changed since a time stamp. On success body is a list of
        // CustomEmojiItem when data has entries, and other holds the server time stamp.
        ReturnMessage rm = new ReturnMessage();
        final List<NameValuePair> reqParams = new ArrayList<NameValuePair>(5);
        reqParams.add(new NameValuePair("timestamp", "" + timestamp));
        reqParams.add(new NameValuePair("type", "" + type));
        final UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/expression/list", true), reqParams,
                "GET");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
                if (rm.isSuccessFul()) {
                    // getJSONArray requires data on success; without it the call ends as 174.
                    JSONArray data = jsonObj.getJSONArray("data");
                    int size = data.length();
                    if (data != null && size > 0) {
                        List<CustomEmojiItem> list = new ArrayList<CustomEmojiItem>(size);
                        JSONObject obj;
                        CustomEmojiItem item;
                        for (int i = 0; i < size; ++i) {
                            obj = data.getJSONObject(i);
                            item = new CustomEmojiItem();
                            item.userId = obj.optInt("user_id");
                            // index is the only required field; every other field falls back to 0
                            // or "" when absent.
                            item.index = obj.getInt("index");
                            item.name = obj.optString("name");
                            item.describe = obj.optString("describe");
                            item.url = obj.optString("url");
                            item.thumbnail = obj.optString("thumbnail");
                            item.type = obj.optInt("type");
                            item.status = obj.optInt("status");
                            item.created = obj.optLong("created");
                            item.modified = obj.optLong("modified");
                            list.add(item);
                        }
                        rm.body = list;
                    }
                    // The time stamp is stored even when no items were returned, so the caller can
                    // still move its sync point forward.
                    rm.other = jsonObj.optLong("timestamp");
                }
            } catch (JSONException e) {
                rm.errorCode = 174;
            }
        } else {
            rm.errorCode = 173;
        }
        return rm;
    }

    /**
     * 
     * @param data
     * @return
     */
    public ReturnMessage deleteExpression(String data) {
        // Deletes custom expressions; data is sent unchanged, so its format is built by the
        // caller.
        ReturnMessage rm = new ReturnMessage();
        final List<NameValuePair> reqParams = new ArrayList<NameValuePair>(5);
        reqParams.add(new NameValuePair("data", data));
        final UCRequest request = new UCFormRequest(Constants.getUccServerUrl("/expression/delete", true), reqParams,
                "POST");
        JSONObject jsonObj = this.httpMgr.sendCommonRequest(request);
        if (null != jsonObj) {
            try {
                rm.errorCode = jsonObj.getInt("code");
            } catch (JSONException e) {
                rm.errorCode = 174;
            }
        } else {
            rm.errorCode = 173;
        }
        return rm;
    }
}
