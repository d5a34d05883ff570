/*
 * Public entry point of the meeting SDK, made entirely of static methods over static fields. Those
 * fields hold process-wide settings: log directory, environment, language, minimize-button flag
 * and server domain. joinConference checks the request, stores a CmdLine in TangSdkApp, fills
 * LoginContext and CacheData, and then asks the server to join. On success it fetches meeting info
 * in the background, opens MeetingActivity and reports the conference id. uploadLogs zips the
 * feedback text together with the files in the log directory and posts them, reporting through the
 * same callback type.
 */
package com.cydelix.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.cydelix.CmdLine;
import com.cydelix.TangSdkApp;
import com.cydelix.http.biz.req.JoinConferenceReq;
import com.cydelix.http.biz.req.LogSubmitReq;
import com.cydelix.http.biz.req.MeetingInfoReq;
import com.cydelix.http.biz.resp.BaseResponse;
import com.cydelix.http.biz.resp.UploadlogResp;
import com.cydelix.http.subscriber.BaseSubscriber;
import com.cydelix.http.util.HttpMethods;
import com.cydelix.net.http.resp.bean.MeetingInfoResp;
import com.cydelix.tangmeeting.meeting.MeetingActivity;
import com.cydelix.tangmeeting.util.SharedUtil.SpfUtil;
import com.cydelix.tangmeeting.state.LoginContext;
import com.cydelix.tangnetwork.http.CacheData;
import com.tang.gnettangsdk.GNetTangSDKWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import rx.Subscriber;

/**
 * 会议SDK对外接口：环境、语言、日志目录、入会和上传日志
 */
public class TangInterface {
    /**
     * Returned by getSdkVersion and also stamped onto every log upload as the product version.
     */
    private static final String SDK_VERSION = "1.0.0";

    public enum Environment {
        ONLINE, OFFLINE
    }

    public enum Language {
        CHINESE, ENGLISH
    }

    public enum MeetingMinimze {
        YES, NO
    }

    /**
     * Empty means no log directory is set; zipLogs then packs only the feedback text.
     */
    private static String sLogPath = "";
    private static Environment sEnvironment = Environment.ONLINE;
    private static Language sLanguage = Language.CHINESE;
    private static MeetingMinimze sMinimze = MeetingMinimze.NO;
    /**
     * Stays empty until a joinConference call carries a non-empty UC domain.
     */
    private static String sServerDomain = "";

    public static void setLogPath(Context context, String logPath) {
        // Null is stored as empty. The directory, with any missing parents, is created only for a
        // non-empty path, and the mkdirs result is not checked.
        sLogPath = logPath != null ? logPath : "";
        if (!TextUtils.isEmpty(sLogPath)) {
            new File(sLogPath).mkdirs();
        }
    }

    public static String getLogPath() {
        return sLogPath;
    }

    public static void initEnvironment(Environment environment) {
        sEnvironment = environment;
    }

    public static Environment getEnvironment() {
        return sEnvironment;
    }

    public static void initLanguage(Context context, Language language) {
        sLanguage = language;
    }

    public static Language getLanguage() {
        return sLanguage;
    }

    public static void showMinimzeFucBtn(MeetingMinimze minimze) {
        sMinimze = minimze;
    }

    public static boolean isShowMinimze() {
        return sMinimze == MeetingMinimze.YES;
    }

    /**
     * 入会时传入的服务器域名
     */
    public static String getServerDomain() {
        return sServerDomain;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getGnetTangVersion() {
        return GNetTangSDKWrapper.getGNetTangService().getGNetTangVersion();
    }

    /**
     * 向会议服务器请求入会，结果在主线程回调
     */
    public static void joinConference(Context context, ConferenceReq req, final TangCallback<String> callback) {
        // A missing request, user id or conference id fails at once with code -1 and no network
        // call. In that case the callback runs on the caller's thread.
        if (req == null || TextUtils.isEmpty(req.getUserId()) || TextUtils.isEmpty(req.getConferenceId())) {
            if (callback != null) {
                callback.onCallback(new BaseResp<String>(false, -1, "", null));
            }
            return;
        }
        // Only a non-empty domain replaces the stored one, so a join without a domain keeps the
        // domain from an earlier join.
        if (!TextUtils.isEmpty(req.getUcDomain())) {
            sServerDomain = req.getUcDomain();
        }
        // The CmdLine stored in TangSdkApp becomes shared session state. ChatPresenter reads its
        // cid and userId, and the success path below may overwrite its conference id and host id.
        final CmdLine cmdLine = new CmdLine(req);
        TangSdkApp.setmCmdLine(cmdLine);
        if (TangSdkApp.getAppContext() != null) {
            // Drops meeting info saved by an earlier join; loadMeetingInfo saves new info only
            // after this join succeeds.
            SpfUtil.getInstance(TangSdkApp.getAppContext()).setMeetingInfoData(null);
        }
        LoginContext.getInstance().setMeetingUserId(req.getUserId());
        LoginContext.getInstance().setSelfName(req.getUserName());
        LoginContext.getInstance().setEmail(req.getEmail());
        // A null from value or domain becomes an empty string in CacheData.
        CacheData.m_clFrom = req.getFrom() != null ? req.getFrom() : "";
        CacheData.m_clUCDomain = req.getUcDomain() != null ? req.getUcDomain() : "";
        try {
            // A numeric id such as "12345" is stored as 12345. A non-numeric one such as "abc"
            // falls back to 0, while the request still sends the original string.
            CacheData.m_lConferenceID = Long.parseLong(req.getConferenceId());
        } catch (NumberFormatException e) {
            CacheData.m_lConferenceID = 0;
        }

        JoinConferenceReq joinReq = new JoinConferenceReq(req.getConferenceId(), req.getUserId(), req.getUserName(),
                req.getConfPwd(), req.getEmail(), req.getFrom());
        // Completion carries no result, so only onError and onNext report to the callback.
        HttpMethods.getInstance().joinConference(joinReq, new Subscriber<BaseResponse>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (callback != null) {
                    // A null throwable gives an empty message; the code on this path is always -1.
                    callback.onCallback(new BaseResp<String>(false, -1, e != null ? e.getMessage() : "", null));
                }
            }

            @Override
            public void onNext(BaseResponse response) {
                if (response != null && response.isSuccess()) {
                    Object result = response.getResult();
                    // When the result is a map, tempConferenceId and hostId, if present, replace
                    // the CmdLine's conference id and host id as strings; for example, a numeric
                    // 678 becomes "678". Absent keys keep the values built from the request.
                    if (result instanceof Map) {
                        Object tempConferenceId = ((Map) result).get("tempConferenceId");
                        Object hostId = ((Map) result).get("hostId");
                        if (tempConferenceId != null) {
                            cmdLine.setConfId(String.valueOf(tempConferenceId));
                        }
                        if (hostId != null) {
                            cmdLine.setHuid(String.valueOf(hostId));
                        }
                    }
                    // Meeting info is requested without waiting for it, so MeetingActivity can
                    // start before that info is saved.
                    loadMeetingInfo(cmdLine);
                    MeetingActivity.start(context, cmdLine.getConfId());
                    if (callback != null) {
                        // Success reports code 0 with the possibly replaced conference id as data,
                        // the same id MeetingActivity received.
                        callback.onCallback(new BaseResp<String>(true, 0, "", cmdLine.getConfId()));
                    }
                } else if (callback != null) {
                    // A null response reports -1 with an empty message; otherwise the server's
                    // status and message are passed through.
                    callback.onCallback(new BaseResp<String>(false, response != null ? response.getStatus() : -1,
                            response != null ? response.getMessage() : "", null));
                }
            }
        });
    }

    /**
     * 入会后取会议信息并保存，会议信息和意见反馈界面使用
     */
    private static void loadMeetingInfo(CmdLine cmdLine) {
        // Uses the CmdLine's cid and userId. A failure is ignored, so the saved meeting info stays
        // empty after the clear in joinConference.
        HttpMethods.getInstance().getMeetingInfo(new MeetingInfoReq(cmdLine.getCid(), cmdLine.getUserId()),
                new BaseSubscriber<MeetingInfoResp>() {
                    @Override
                    public void onSuccess(MeetingInfoResp meetingInfoResp) {
                        if (meetingInfoResp != null && TangSdkApp.getAppContext() != null) {
                            SpfUtil.getInstance(TangSdkApp.getAppContext()).setMeetingInfoData(meetingInfoResp);
                        }
                    }

                    @Override
                    public void onFailed(int code, String errorMsg, Object data) {
                    }
                });
    }

    /**
     * 把日志目录和反馈内容打成zip上传
     */
    public static void uploadLogs(LogSubmitReq req, String content, final TangCallback<String> callback) {
        // Every upload carries SDK_VERSION as the product version, whatever the caller set before.
        req.setProductVersion(SDK_VERSION);
        File zipFile = zipLogs(content);
        // zipLogs returns null either when there is no app context or when writing fails. With a
        // context present, a null zip ends the call with code -1. With no context, this check is
        // skipped and the upload goes ahead without a zip file.
        if (zipFile != null) {
            req.setZipFile(zipFile);
        } else if (TangSdkApp.getAppContext() != null) {
            if (callback != null) {
                callback.onCallback(new BaseResp<String>(false, -1, "", null));
            }
            return;
        }
        HttpMethods.getInstance().uploadlog(req, new BaseSubscriber<UploadlogResp>() {
            @Override
            public void onSuccess(UploadlogResp uploadlogResp) {
                if (callback != null) {
                    callback.onCallback(new BaseResp<String>(true, 0, "", null));
                }
            }

            @Override
            public void onFailed(int code, String errorMsg, Object data) {
                if (callback != null) {
                    // Passes the code and message from the subscriber's failure straight through.
                    callback.onCallback(new BaseResp<String>(false, code, errorMsg, null));
                }
            }
        });
    }

    private static File zipLogs(String content) {
        Context context = TangSdkApp.getAppContext();
        if (context == null) {
            return null;
        }
        // The name in the cache directory is fixed, so each call overwrites the previous archive.
        File zipFile = new File(context.getCacheDir(), "gnet_logs.zip");
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            // The feedback text is always the first entry, UTF-8 encoded; null content gives an
            // empty entry.
            out.putNextEntry(new ZipEntry("feedback.txt"));
            out.write((content != null ? content : "").getBytes("UTF-8"));
            out.closeEntry();
            // listFiles gives null when the path is not a directory or cannot be listed. The log
            // files are then skipped, but the zip with the feedback entry is still returned.
            File[] logs = TextUtils.isEmpty(sLogPath) ? null : new File(sLogPath).listFiles();
            if (logs != null) {
                byte[] buffer = new byte[8192];
                for (File log : logs) {
                    // Only regular files directly under the log directory are added;
                    // subdirectories are skipped, not walked.
                    if (!log.isFile()) {
                        continue;
                    }
                    out.putNextEntry(new ZipEntry(log.getName()));
                    InputStream in = new FileInputStream(log);
                    try {
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                    } finally {
                        // Each log's stream is closed even when copying it fails.
                        in.close();
                    }
                    out.closeEntry();
                }
            }
            return zipFile;
        } catch (IOException e) {
            // Any I/O failure, including one in a single log file, discards the whole result and
            // yields null.
            return null;
        } finally {
            if (out != null) {
                try {
                    // Closing writes the zip's central directory. A failure here is ignored, and
                    // the file is still returned.
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
