/*
 * Holds the state of one conference join for the SDK. A single shared instance keeps the join
 * parameters, the login type, the user and conference ids, the download URL and the environment.
 * Static fields keep the source, the UC address, the box id flag and the connected box id.
 * QSRemoteControllerSDK empties this state with clearCache at the start of each join and then
 * fills it again. The getters that read the join parameters fall back to an empty string or zero
 * when none are stored. Results are turned into events posted on the default EventBus.
 */
package com.sellelor.sdk.control;

import com.sellelor.sdk.control.sdk.JoinConferenceInfoImpl;
import com.sellelor.sdk.control.util.SDKCoreEvents;

import de.greenrobot.event.EventBus;

public class LoginInfoData {
    //来源
    private static String from;
    //UC地址
    private static String ucDomain;
    /**
     * ===============是否是通过boxid加入会议===============
     */
    private static boolean isJoinConferenceWithBoxId = false;

    public static boolean isJoinConferenceWithBoxId() {
        return isJoinConferenceWithBoxId;
    }

    public static void setIsJoinConferenceWithBoxId(boolean isJoinConferenceWithBoxId) {
        LoginInfoData.isJoinConferenceWithBoxId = isJoinConferenceWithBoxId;
    }

    /**
     * ===============boxid===============
     */
    private static String mConnectedBoxID = null;
    /**
     * Created eagerly when the class loads; with the constructor private, getInstance always
     * returns this one object.
     */
    private static LoginInfoData instance = new LoginInfoData();
    /**
     * 标识登录页面状态
     */
    private long mEnterType = 0;
    /**
     * =========加入会议的参数==================================================
     */
    private JoinConferenceInfoImpl mConferenceReq;
    /**
     * Set to true by the free join and to false by the other two joins.
     */
    private boolean mFreeLogin = false;
    /**
     * ===========msg=======================================================
     */
    private String mControlDownloadUrl = null;
    /**
     * Kept apart from the conference id inside the join parameters; only setConfID changes it.
     */
    private long mConfID = 0;
    /**
     * 用户id
     */
    private long mUserId = 0;

    private String mEnvironment;

    public static String getFrom() {
        return from;
    }

    public static void setFrom(String from) {
        LoginInfoData.from = from;
    }

    public static String getUcDomain() {
        return ucDomain;
    }

    public static void setUcDomain(String ucDomain) {
        LoginInfoData.ucDomain = ucDomain;
    }

    private LoginInfoData() {

    }

    /**
     * Stores what clone() returns, not the caller's object. If the argument is null, or cloning
     * throws, the earlier parameters stay in place.
     */
    public void setJoinConferenceInfo(JoinConferenceInfoImpl joinConferenceInfo) {
        if (joinConferenceInfo != null) {
            try {
                mConferenceReq = (JoinConferenceInfoImpl) joinConferenceInfo.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
    }

    public static LoginInfoData getInstance() {
        return instance;
    }

    /**
     * 获取登录类型
     *
     * @return
     */
    public long getEnterType() {
        return mEnterType;
    }

    /**
     * 设置登录类型
     *
     * @param enterType
     */
    public void setEnterType(long enterType) {
        this.mEnterType = enterType;
    }

    /**
     * 设置免登录加入
     *
     * @param freeLogin
     */
    public void setFreeLogin(boolean freeLogin) {
        this.mFreeLogin = freeLogin;
    }

    /**
     * 是否是免登录加入
     *
     * @return
     */
    public boolean isFreeLogin() {
        return mFreeLogin;
    }

    /**
     * 获取Pcode
     *
     * @return
     */
    public String getPcode() {
        // Gives "" only while no join parameters were ever stored. After clearCache it reads from
        // the empty object that clearCache installs.
        return mConferenceReq != null ? mConferenceReq.getPcode() : "";
    }

    /**
     * 获取昵称
     *
     * @return
     */
    public String getNickName() {
        return mConferenceReq != null ? mConferenceReq.getName() : "";
    }

    /**
     * 设置与会者昵称
     *
     * @param nickName
     */
    public void setNickName(String nickName) {
        // Does nothing when no join parameters are stored, so a name set before any join is lost.
        if (mConferenceReq != null) {
            mConferenceReq.setName(nickName);
        }
    }

    /**
     * 设置用户id
     *
     * @param userId
     */
    public void setUserId(long userId) {
        // Values of zero or less are ignored. For example, setUserId(0) after setUserId(42) keeps
        // 42. Only clearCache puts the id back to 0.
        if (userId > 0) {
            this.mUserId = userId;
        }
    }

    /**
     * 获取用户id
     *
     * @return
     */
    public long getUserId() {
        return mUserId;
    }

    /**
     * 获取手机号
     *
     * @return
     */
    public String getMobile() {
        return mConferenceReq != null ? mConferenceReq.getMobile() : "";
    }

    /**
     * 获取会议id
     *
     * @return
     */
    public long getConferenceId() {
        // Reads the id carried in the join parameters, which can differ from getConfID's
        // separately stored value.
        return mConferenceReq != null ? mConferenceReq.getConferenceId() : 0;
    }

    /**
     * 获取会议id
     *
     * @return
     */
    public long getConfID() {
        return mConfID;
    }

    /**
     * 设置会议id
     *
     * @param confID
     */
    public void setConfID(long confID) {
        this.mConfID = confID;
    }

    public String getConnectedBoxID() {
        return mConnectedBoxID;
    }

    public void setConnectedBoxID(String connectedBoxID) {
        mConnectedBoxID = connectedBoxID;
    }

    public String getControlDownloadUrl() {
        return mControlDownloadUrl;
    }

    public void setControlDownloadUrl(String controlDownloadUrl) {
        mControlDownloadUrl = controlDownloadUrl;
    }

    public String getEnvironment() {
        return mEnvironment;
    }

    public void setEnvironment(String mEnvironment) {
        this.mEnvironment = mEnvironment;
    }

    public void leaveSDK(long resultCode) {
        // The event carries the result code. Subscribers of the default bus receive it, and if
        // there are none it is dropped.
        EventBus.getDefault().post(new SDKCoreEvents.LeaveCallBackEvent(resultCode));
    }

    public void uploadLocalLog(long resultCode) {
        EventBus.getDefault().post(new SDKCoreEvents.UploadLocalLogCallBackEvent(resultCode));
    }

    /**
     * 扫码加入会议失败回调
     *
     * @param result
     */
    public void joinConferenceWithBoxIdFailed(String result) {
        // Failures of the box-id join are reported only through this event, not through a return
        // value.
        EventBus.getDefault().post(new SDKCoreEvents.JoinConferenceWithBoxIdFailedBackEvent(result));
    }

    /**
     * 是否是免登录加入
     *
     * @return true:免登录加入
     */
    public boolean isFreeJoinConference() {
        // True when no positive user id is stored, for example after a free join, which does not
        // restore the id. It reads mUserId and not mFreeLogin.
        return !(LoginInfoData.getInstance().getUserId() > 0);
    }

    /**
     * 清除缓存
     */
    public void clearCache() {
        // Leaves mFreeLogin untouched. It also empties the static from and ucDomain; the join
        // calls put them back, with the user id, after calling this.
        mEnterType = 0;
        mConnectedBoxID = null;
        // Replaced with an object whose three fields are empty rather than with null, so the
        // getters return that object's values.
        mConferenceReq = new JoinConferenceInfoImpl("", "", "");
        mControlDownloadUrl = "";
        mConfID = 0;
        mUserId = 0;
        mEnvironment = "";
        from = "";
        ucDomain = "";
        isJoinConferenceWithBoxId = false;
    }
}
