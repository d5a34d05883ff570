/*
 * Fills in a session row once the object behind that session has loaded. onFinish dispatches on
 * the runtime type of the result to a handler for a contact, a discussion group, a conference or
 * an app. Each handler first writes the title and avatar into the SessionInfo, and only then
 * touches the row's views if the row still shows the same chat session ID. List rows are recycled,
 * so by the time a load finishes a row may already belong to another session.
 */
package com.sellelor.uc.activity.msgmgr;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.adapter.SessionMsgAdapter;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.settings.AppInfo;

/**
 * 会话加载监听器。用于监听特定对象加载后设置显示的相关信息
 */
public class SessionLoadListener<T> implements OnTaskFinishListener<T> {
    private static final String TAG = "SessionLoadListener";

    private SessionInfo sInfo;
    private SessionMsgAdapter.SessionMsgItem sItem;

    public SessionLoadListener(SessionMsgAdapter.SessionMsgItem sItem, SessionInfo sInfo) {
        this.sInfo = sInfo;
        this.sItem = sItem;
    }

    @Override
    public void onFinish(T t) {
        if (t instanceof Contacter) {
            onContacterLoad((Contacter) t);
        } else if (t instanceof  Discussion) {
            onDiscussionLoad((Discussion)t);
        } else if (t instanceof  Conference) {
            onConferenceLoad((Conference)t);
        } else if (t instanceof AppInfo) {
            onAppInfoLoad((AppInfo)t);
        } else {
            // Any other type, including null, is only logged, because null fails every instanceof
            // test above.
            LogUtil.w(TAG, "onFinish->invalid result type: %s", t);
        }
    }

    private void onContacterLoad(Contacter result) {
        // For the current user's own contact, the title comes from the R.string.you resource
        // instead of the real name.
        if (MyApplication.getInstance().getAppUserId() == result.userID) {
            sInfo.sessionTitle = MyApplication.getInstance().getString(R.string.you);
        } else {
            sInfo.sessionTitle = result.realName;
        }

        // The avatar is only stored in the session info here; this handler updates only the title
        // view.
        sInfo.avatarUri = result.avatarUrl;
        // 如果此时view被重用，则不再显示该标题
        if (sInfo.getChatSessionID() == sItem.chatSessionID) {
            sItem.titleTV.setText(sInfo.sessionTitle);
        }
    }

    private void onAppInfoLoad(AppInfo result) {
        // 论坛会话重命名
        if (result.appId == 10488557) {
            sInfo.sessionTitle = MyApplication.getInstance().getString(R.string.uc_session_bbs_title);
        } else {
            sInfo.sessionTitle = result.name;
        }

        sInfo.avatarUri = result.logoUrl;
        if (sInfo.getChatSessionID() == sItem.chatSessionID) {
            //区别应用关闭和删除
            if ("0".equals(result.status)) {
                // For a closed app, the title becomes the app_close_msg text followed by the last
                // message title. endIndex is the prefix length, so only that prefix is grayed:
                // with a 4-character prefix, the span covers characters 0 to 4.
                String content = MyApplication.getInstance().getText(R.string.app_close_msg) + sInfo.getLastMsgTitle();
                int endIndex = MyApplication.getInstance().getText(R.string.app_close_msg).length();
                SpannableStringBuilder ss = new SpannableStringBuilder(content);
                ss.clearSpans();
                ss.setSpan(new ForegroundColorSpan(Color.GRAY), 0, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sItem.titleTV.setText(ss);
            } else {
                sItem.titleTV.setText(sInfo.sessionTitle);
            }
        }
    }

    private void onDiscussionLoad(Discussion result) {
        sInfo.sessionTitle = result.name;
        sInfo.avatarUri = result.avatarUrl;
        if (sInfo.getChatSessionID() == sItem.chatSessionID) {
            // This is the only handler that checks for a missing title view before writing to it.
            if (sItem.titleTV != null) {
                sItem.titleTV.setText(sInfo.sessionTitle);
            }
        }
    }

    private void onConferenceLoad(Conference result) {
        // A null conference is ignored, leaving the session info unchanged.
        if (result == null) {
            return;
        }

        sInfo.sessionTitle = result.confName;
        sInfo.avatarUri = AvatarUtil.buildConfMsgAvatar(result);
        // 如果此时view被重用，则不再显示该头像和标题
        if (sItem.chatSessionID == sInfo.getChatSessionID() && (sItem.titleTV.getTag() == sInfo ||
                sItem.titleTV.getTag() == null)) {
            // As well as matching the session ID, the title view's tag must be this SessionInfo or
            // unset before the title and conference icons are updated.
            sItem.titleTV.setText(sInfo.sessionTitle);

            // 修改临时会议的图标
            AvatarUtil.showConfMsgIcon(sInfo.avatarUri, sItem.confAvatarIV,
                    sItem.confPhoneIV, sItem.confStartDateTV, sItem.titleTV);
        }
    }
}
