/*
 * Shows a banner for pending AtMessage entries: the first entry in a shared list sets an avatar
 * and a tip line, and the view is hidden when the list is empty. Tapping the tip passes that first
 * entry to the registered listener and then removes it, which brings up the next entry. Tapping
 * the delete icon notifies the listener and empties the list. Every change to the list goes
 * through updateShow, which keeps visibility and content in step with the list.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.CircleImageView;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.msgmgr.AtMessage;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

@NBSInstrumented
public class ChatRightTips extends RelativeLayout implements View.OnClickListener {
    private final String TAG = "ChatRightTips";

    private ImageView avatarImageView;
    private TextView tipsTextView;

    private View chatTipsLy;
    private Context context;
    private ClickTipsListener clickTipsListener;

    private ImageView deleteIV;

    /**
     * Starts empty so onClick can call isEmpty before any list is set; setAtMessageList replaces
     * it as a whole.
     */
    private List<AtMessage> atMessageList = new ArrayList<AtMessage>();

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

    /**
     * Inflates with this view as the attached root, so the findViewById calls below search the
     * inflated children; the avatar lookup is cast to CircleImageView, so the layout must supply
     * that type.
     */
    private void init() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.chat_right_tips, this, true);

        avatarImageView = (CircleImageView) findViewById(R.id.chat_tips_iv);
        tipsTextView = (TextView) findViewById(R.id.chat_tips_tv);
        chatTipsLy = findViewById(R.id.chat_tips_ly);

        tipsTextView.setOnClickListener(this);

        deleteIV = (ImageView) findViewById(R.id.chat_tips_delete);
        deleteIV.setOnClickListener(this);
    }

    /**
     * Keeps the caller's list itself, not a copy, so later removals here also change that list; a
     * null or empty list hides the view.
     */
    public void setAtMessageList(List<AtMessage> list) {
        atMessageList = list;
        updateShow();
    }

    /**
     * A null entry at the head is removed and the method calls itself again. For a list [null,
     * null, m], two calls drop the nulls and the third shows m; if only nulls remain, the list
     * ends empty and the view goes GONE.
     */
    private void updateShow() {
        if (VerifyUtil.isNullOrEmpty(atMessageList)) {
            setVisibility(GONE);

        } else {
            setVisibility(VISIBLE);
            AtMessage msg = atMessageList.get(0);
            if (msg != null) {
                Contacter contacter = msg.fromUserinfo;
                // The tip text is the resource string formatted with the sender's real name, and
                // the avatar is looked up by the sender id.
                setTips(msg.fromId, context.getString(R.string.msg_chat_somebody_AT, contacter.realName));

            } else {
                atMessageList.remove(0);
                LogUtil.w(TAG, "at msg is null");
                updateShow();
            }
        }
    }

    private void setTips(int userID, String text) {
        AvatarUtil.setContacterAvatar(avatarImageView, userID);
        tipsTextView.setText(text);
    }

    @Override
    public void onClick(View view) {
        // The enter and exit instrumentation hooks wrap the whole handler and must stay paired.
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int rid = view.getId();
        if (rid == R.id.chat_tips_tv) {
            if (!atMessageList.isEmpty()) {
                AtMessage atMessage = atMessageList.get(0);
                if (clickTipsListener != null) {
                    // The listener receives the message before it is removed, so the message still
                    // heads the list during the callback.
                    clickTipsListener.clickTips(atMessage);
                }
                removeAtMessage(atMessage);

            } else {
                LogUtil.w(TAG, "data size is 0");
            }
        } else if (rid == R.id.chat_tips_delete) {
            if (clickTipsListener != null) {
                // The listener is notified first; then the list is cleared and the view hides.
                clickTipsListener.deleteAll();
            }
            removeAll();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Removes by equality rather than by position, then refreshes; a message that is not in the
     * list leaves it unchanged but still re-renders.
     */
    public void removeAtMessage(AtMessage atMessage) {
        atMessageList.remove(atMessage);
        updateShow();
    }

    public void removeAll() {
        atMessageList.clear();
        updateShow();
    }

    public void setClickTipsListener(ClickTipsListener clickTipsListener) {
        this.clickTipsListener = clickTipsListener;
    }

    public interface ClickTipsListener {
        void clickTips(AtMessage atMessage);
        void deleteAll();
    }
}
