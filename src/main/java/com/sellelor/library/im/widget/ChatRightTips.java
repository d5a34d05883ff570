/*
 * Shows a banner for the first pending @-mention in atList, with the sender's avatar and a
 * formatted tip. A tap passes that mention to ClickTipsListener, removes it, and then shows the
 * next one or hides the banner when none are left. Avatar loading is delegated to
 * OnUserShowListener. The click handler is wrapped in NBSActionInstrumentation enter and exit
 * calls.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.CircleImageView;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.AtData;
import com.sellelor.library.im.listener.OnUserShowListener;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class ChatRightTips extends RelativeLayout implements View.OnClickListener {
    private static final String TAG = ChatRightTips.class.getSimpleName();
    private Context context;

    /**
     * Queue of pending mentions; only index 0 is ever displayed.
     */
    private List<AtData> atList = new ArrayList<>();
    private ImageView avatarIV;
    private TextView tipsTV;
    private View chatTipsLy;

    private ClickTipsListener clickTipsListener;
    private OnUserShowListener userShowListener;

    public ChatRightTips(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ChatRightTips(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ChatRightTips(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater.from(context).inflate(R.layout.im_chat_right_tips, this, true);
        avatarIV = (CircleImageView) findViewById(R.id.chat_tips_iv);
        tipsTV = (TextView) findViewById(R.id.chat_tips_tv);
        chatTipsLy = findViewById(R.id.chat_tips_ly);
        chatTipsLy.setOnClickListener(this);
    }

    public void addAtList(List<AtData> atDataList) {
        if (this.atList == null) {
            this.atList = new ArrayList<>();
        }
        this.atList.addAll(atDataList);
        updateShow();
    }

    public void setAtList(List<AtData> atList) {
        if (this.atList == null) {
            this.atList = new ArrayList<>();
        }
        // Keeps the caller's list itself, so removals made on a tap change that list too.
        this.atList = atList;
        updateShow();
    }

    private void updateShow() {
        if (TxtUtil.isEmpty(atList)) {
            setVisibility(GONE);
        } else {
            AtData atData = atList.get(0);
            // A null head is dropped without redrawing, so visibility stays as it was until the
            // next update.
            if (atData == null) {
                atList.remove(0);
            } else {
                setTips(atData.fromId, context.getString(R.string.msg_chat_somebody_AT, atData.fromName));
                setVisibility(VISIBLE);
            }
        }
    }

    private void setTips(long userID, String tips) {

        if (userShowListener != null) {
            // Loads the avatar into avatarIV by user id; with no listener set, only a warning is
            // logged and the avatar is left unchanged.
            userShowListener.onUserInfoShow(avatarIV, null, userID);
        } else {
            LogUtil.w(TAG, "unexpected user show listener null");
        }
        tipsTV.setText(tips);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // Each return path calls onClickEventExit to pair with the enter call above.
        if (atList.isEmpty()) {
            LogUtil.w(TAG, "invalid atList empty");
            NBSActionInstrumentation.onClickEventExit();
            return;
        }
        AtData atData = atList.get(0);
        if (clickTipsListener != null) {
            clickTipsListener.clickTips(atData);
        }
        removeAtMessage(atData);
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * List.remove(Object) removes the first element equal to atData, using AtData.equals, and then
     * shows the next mention.
     */
    public void removeAtMessage(AtData atData) {
        atList.remove(atData);
        updateShow();
    }

    public void setClickTipsListener(ClickTipsListener clickTipsListener) {
        this.clickTipsListener = clickTipsListener;
    }

    public interface ClickTipsListener {
        void clickTips(AtData atData);
    }

    public OnUserShowListener getUserShowListener() {
        return userShowListener;
    }

    public void setUserShowListener(OnUserShowListener userShowListener) {
        this.userShowListener = userShowListener;
        // Redraws so that a mention already shown gets its avatar once a listener is present.
        updateShow();
    }

}
