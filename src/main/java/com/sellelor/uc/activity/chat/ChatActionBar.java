/*
 * Bottom input bar of a chat screen that inflates the chat footer, turns typed text, recordings
 * and dynamic emoji into outgoing messages and keeps track of @-mentions. Typed text passes
 * through a TextWatcher that switches between the send button and the voice/yunku buttons, opens a
 * contact picker when "@" is typed in group or conference chats, and pops up a matching dynamic
 * emoji. Mentioned contacts live in a map keyed by user ID; at send time the map is checked
 * against the text, and deleting the space after a mention removes the whole mention. The host
 * must set the panels, bottom layout and session, then call initListener, before setIsBigGroupChat
 * or attachKeyBoardSwitchworkAround, because those read the fields set earlier.
 */
package com.sellelor.uc.activity.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.contact.ContacterListTask;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromAtUser;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ExpressionUtil;
import com.sellelor.uc.base.util.KPSwitchConflictUtil;
import com.sellelor.uc.base.util.KeyboardUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.util.VoiceUtil;
import com.sellelor.uc.base.widget.EmojiIconEditText;
import com.sellelor.uc.base.widget.KPSwitchPanelFrameLayout;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.emojis.DynamicEmojiManager;
import com.sellelor.uc.biz.emojis.EmojiItem;
import com.sellelor.uc.biz.emojis.GifPopView;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@NBSInstrumented
public class ChatActionBar extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "ChatActionBar";
    // bottom bar
    private Button mediaSwitchBtn;
    private Button voipSwitchBtn;
    private Button smileyBtn, textSwitchBtn, textSwitchLeftBtn, textSwitchLeftLeftBtn;
    private Button yunkuBtn;
    private RecordButton recordBtn;
    private SmileyPanel smileyPanel;
    private ChatRecordPanel chatRecordPanel;
    private GifPopView gifPopView;

    private View chatTextArea;
    private EmojiIconEditText chatMsgEt;     // chat message text area
    private LinearLayout rootChatLayout;

    /**
     * 点击发送按钮
     */
    private Button sendMsgBtn;
    private OnMessageSendListener msgSender;
    private ChatMediaPanel mediaPanel;
    private ChatPasteListener chatPasteListener;
    private Context context;
    private InputMethodManager imm;
    /**
     * Set to true whenever setChatMsgTVText puts a non-empty draft into the input box.
     */
    boolean lastDraftFlag = false;      // 草稿标志
    private Map<Integer, Contacter> atContacterMap = new HashMap<Integer, Contacter>();
    private ClearLastDraftListener clearLastDraftListener;
    private Discussion discussion = null;
    private ChatRoomSession chatSession;
    private int toDelKeyUpIndex = -1;      //记录删除某一@用户时的位置
    /**
     * True only while a draft that is exactly "@" is being set, so that the resulting text change
     * does not open the contact picker.
     */
    private boolean atDraftFlag = false;
    public boolean avatarLongClick = false;
    private boolean isBigGroupChat;        //是否为大群聊天
    /**
     * Gates the dynamic emoji popup in afterTextChanged, so text set before the host reports it
     * has loaded shows no popup.
     */
    private boolean bActivityLoaded = false; // 是否加载完成标志
    /**
     * Remembers whether the voice button may come back when the input box empties; big group chats
     * and showVoiceBtn(false) turn it off.
     */
    private boolean showVoice = true;

    private View bottomLayout;

    /**
     * Called when the record button finishes. A valid voice file is sent through the listener. If
     * no media info can be read, a disk-full toast is shown only when the root path has no space
     * left; otherwise the recording is dropped without a message.
     */
    private RecordButton.OnFinishedRecordListenerOld recordListener = new RecordButton.OnFinishedRecordListenerOld() {
        public void onFinishedRecord(String audioPath) {
            LogUtil.d(TAG, "onFinishRecord->%s", audioPath);
            MediaContent mediaContent = VoiceUtil.getMediaInfoOfVoice(audioPath);
			if (mediaContent != null) {
                msgSender.onVoiceSend(mediaContent);
			} else if (!DeviceUtil.isPathHasSpace(Configuration.getRootPath())) {
                int SDCARDNO = R.string.common_disk_full_msg;
                String strPromt = getContext().getString(SDCARDNO);
                PromptUtil.showToastMessage(strPromt, getContext(), false);
			}
        }
    };
    
    public ChatActionBar(Context context) {
        this(context, null);
    }

    /**
     * The only constructor that inflates R.layout.chat_footer and looks up the child views. The
     * single-argument constructor reaches it with null attributes.
     */
    public ChatActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.chat_footer, this, true);
        init();
    }

    public ChatActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setClearLastDraftListener(ClearLastDraftListener clearLastDraftListener) {
        this.clearLastDraftListener = clearLastDraftListener;
    }

    private void init() {
        rootChatLayout = (LinearLayout) findViewById(R.id.chat_bar_area);
        mediaSwitchBtn = (Button) findViewById(R.id.chat_media_btn);
        voipSwitchBtn = (Button) findViewById(R.id.chat_voip_btn);
        yunkuBtn = (Button) findViewById(R.id.chat_yunku_btn);
        textSwitchBtn = (Button) findViewById(R.id.chat_keyboard_btn);
        textSwitchLeftBtn = (Button) findViewById(R.id.chat_keyboard_btn_left);
        textSwitchLeftLeftBtn =  (Button) findViewById(R.id.chat_keyboard_btn_left_left);
        sendMsgBtn = (Button) findViewById(R.id.common_send_btn);
        recordBtn = (RecordButton) findViewById(R.id.chat_record_btn);
        smileyBtn = (Button) findViewById(R.id.chat_smiley_btn);
        chatTextArea = (View) findViewById(R.id.chat_text_area);
        chatMsgEt = (EmojiIconEditText) findViewById(R.id.chat_text_tv);
    }

    /**
     * Wires the send and yunku clicks, the record callback, paste handling, the text watcher and
     * delete-key handling. It must run before setIsBigGroupChat, which uses the paste listener
     * created here.
     */
    public void initListener(OnMessageSendListener msgSender) {
        this.msgSender = msgSender;
        sendMsgBtn.setOnClickListener(this);
        yunkuBtn.setOnClickListener(this);
        recordBtn.setOnFinishedRecordListener(recordListener);

        chatMsgEt.setOnPasteListener(chatPasteListener = new ChatPasteListener(chatMsgEt, msgSender));
        chatMsgEt.addTextChangedListener(msgWatcher);

		   // 触摸输入框时更新发送/录音按钮的显示状态
        chatMsgEt.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                 updateVoipSwitchView();
                 // Returning false lets the EditText still handle the touch itself, such as
                 // focusing and placing the cursor, after the button state is refreshed.
                 return false;
             }
         });

        // Stops all voice playback when the record button asks for it, so a playing voice message
        // does not overlap a new recording.
        recordBtn.setOnStopPreVoicePlayerListener(new OnStopPreVoicePlayerListener() {
            @Override
            public void onStopPreVoice() {
                VoicePlayer.stopAll();
            }
        });

        chatMsgEt.setOnDelKeyCodeListener(new EmojiIconEditText.OnDelKeyCodeListener() {

            @Override
            public void onDelKeyDown(KeyEvent event) {
                // On key-down, checks whether the cursor sits just after a mention's trailing
                // space and records where that mention starts.
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {   
                    checkBlank();
                }
            }

            @Override
            public void onDelKeyUp(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    // Runs after the key-down check. If a mention was recorded, the text from its
                    // "@" up to the current cursor is deleted and the cursor is moved back to
                    // where the "@" was.
                    if (toDelKeyUpIndex >= 0) {
                        int index = chatMsgEt.getSelectionStart();
                        chatMsgEt.getText().delete(toDelKeyUpIndex, index);
                        chatMsgEt.setSelection(toDelKeyUpIndex);
                    }
                    // The index is reset after every delete, so a pending mention removal applies
                    // to one key press only.
                    toDelKeyUpIndex = -1;
                }
            }
        });
    }
    
    /**
     * 解决与键盘的冲突问题
     */
    public void attachKeyBoardSwitchworkAround() {
        // Needs context to be an Activity and bottomLayout to be a KPSwitchPanelFrameLayout that
        // has already been set through setBottomLayout. The keyboard listener here only logs
        // visibility changes.
        KeyboardUtil.attach((Activity) context, ((KPSwitchPanelFrameLayout) bottomLayout),
                new KeyboardUtil.OnKeyboardShowingListener() {
                    @Override
                    public void onKeyboardShowing(boolean isShowing) {
                        LogUtil.d(TAG, String.format("Keyboard is %s", isShowing ? "showing" : "hiding"));
                    }
                });
        // Pairs each panel with the button that toggles it and the button's default drawable, the
        // same three drawables that resetDefaultIcon restores. Opening a panel takes focus from
        // the input box, and going back to the keyboard gives it focus again. The media, smiley
        // and record panels must be set before this call.
        KPSwitchConflictUtil.attach(bottomLayout, chatMsgEt,
                new KPSwitchConflictUtil.SwitchClickListener() {
                    @Override
                    public void onClickSwitch(boolean switchToPanel) {
                        if (switchToPanel) {
                            chatMsgEt.clearFocus();
                        } else {
                            chatMsgEt.requestFocus();
                        }
                    }
                },
                new KPSwitchConflictUtil.SubPanelAndTrigger(mediaPanel, mediaSwitchBtn, null, R.drawable.type_select_btn),
                new KPSwitchConflictUtil.SubPanelAndTrigger(smileyPanel, smileyBtn, new KPSwitchConflictUtil.TriggerViewListener() {
                    @Override
                    public void onAfterTriggerClick() {
                        LogUtil.d(TAG, "after smileBtn click");
                        smileyPanel.show();
                    }
                }, R.drawable.chatting_setmode_smiley_btn),
                new KPSwitchConflictUtil.SubPanelAndTrigger(chatRecordPanel, voipSwitchBtn, null, R.drawable.chatting_setmode_voice_btn)
        );
    }

    public void setActivityLoadFlag(boolean bLoaded) {
        this.bActivityLoaded = bLoaded;
    }

    public ChatMediaPanel getMediaPanel() {
        return mediaPanel;
    }

    public void setMediaPanel(ChatMediaPanel mediaPanel) {
        this.mediaPanel = mediaPanel;
    }

    public SmileyPanel getSmileyPanel() {
        return smileyPanel;
    }

    public void setSmileyPanel(SmileyPanel smileyPanel) {
        this.smileyPanel = smileyPanel;
        // The smiley panel writes chosen smileys straight into this bar's input box.
        this.smileyPanel.setChatMsgTV(chatMsgEt);
    }
    
    public View getBottomLayout() {
        return bottomLayout;
    }

    public void setBottomLayout(View bottomLayout) {
        this.bottomLayout = bottomLayout;
    }

    public void setChatRecordPanel(ChatRecordPanel chatRecordPanel) {
        this.chatRecordPanel = chatRecordPanel;
    }

    public void setChatSession(ChatRoomSession chatSession) {
        this.chatSession = chatSession;
    }

    public EmojiIconEditText getChatMsgEt() {
        return chatMsgEt;
    }

    public void resetDefaultIcon() {
        mediaSwitchBtn.setBackgroundResource(R.drawable.type_select_btn);
        smileyBtn.setBackgroundResource(R.drawable.chatting_setmode_smiley_btn);
        voipSwitchBtn.setBackgroundResource(R.drawable.chatting_setmode_voice_btn);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key-up. While the bottom panel is visible, it hides the panel and
        // keyboard and consumes the event, so the Activity only gets Back once the panel is gone.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                KPSwitchConflictUtil.hidePanelAndKeyboard(bottomLayout);
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 是否为大群聊天，设置大群聊天不支持语音功能
     *
     * @param isBigGroupChat
     */
    public void setIsBigGroupChat(boolean isBigGroupChat) {
        // Big group chats lose voice and media for good, because showVoice stays false for later
        // text changes. The yunku button is shown only when the session allows cloud files, so
        // setChatSession must come first.
        this.isBigGroupChat = isBigGroupChat;
        if (isBigGroupChat) {
            showVoice = false;
            mediaSwitchBtn.setVisibility(View.GONE);
            voipSwitchBtn.setVisibility(View.GONE);
            if (canShowYunkuBtn()) {
                yunkuBtn.setVisibility(View.VISIBLE);
            } else {
                yunkuBtn.setVisibility(View.GONE);
			}

        }
        // Image pasting is turned off in big group chats and allowed otherwise; chatPasteListener
        // exists only after initListener.
        chatPasteListener.setCanImagePaste(!isBigGroupChat);
    }

    /**
     * True only for big group chats whose session permits cloud file selection. It dereferences
     * chatSession, so that session must already be set.
     */
    private boolean canShowYunkuBtn(){
        return isBigGroupChat && chatSession.canSelectCloudFile();
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        LogUtil.d(TAG, "onClick->v.id = %d", v.getId());
        int viewId = v.getId();
        switch (viewId) {
            // Input that is blank after trimming is ignored and stays in the box.
            case R.id.common_send_btn: {
                String text = chatMsgEt.getText().toString();
                if (TextUtils.isEmpty(text.trim())) {
                    break;
                }
                // Text longer than 7000 characters is cut before trimming. For example, 7500 typed
                // characters send only the first 7000, trimmed and with special letters replaced.
                final int MAX_NUM_TEXT = 7000;
                if (text.length() > MAX_NUM_TEXT) {
                    text = text.substring(0, MAX_NUM_TEXT);
                }
                String msgContent = ExpressionUtil.replaceSpecialLetter(text.trim());
                // Sessions of the apply type send API text with no mention list. All other
                // sessions send plain text together with the mentioned JIDs, which may be null.
                if (null != this.chatSession && this.chatSession.conversationType == Constants.SESSION_TYPE_APPLY) {
                    APITextContent apiTxtCt = new APITextContent(msgContent);
                    msgSender.onApiTextSend(apiTxtCt);
                } else {
                    TextContent textContent = new TextContent((byte) TextContentType.PlainText.getValue(), msgContent);
                    // createAtUserList reads the input box, so it has to run before the box is
                    // cleared below; otherwise every mention would be dropped.
                    msgSender.onTextSend(textContent, createAtUserList());
                }
                // send message after clear message text
                chatMsgEt.setText("");

                // avoid draft check after send message
                if (clearLastDraftListener != null) {
                    clearLastDraftListener.clearLastDraft();
                }
                // The mention map is cleared only after the message is built, so the next message
                // starts with no mentions.
                clear();
                break;
            }
            case R.id.chat_yunku_btn: {
                CloudFileManager.getInstance().selectFile((Activity) getContext());
                break;
            }
            default:
                break;
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private List<JID> createAtUserList() {
        List<JID> groupAtUsers = null;
        if (!VerifyUtil.isNullOrEmpty(atContacterMap)) {
            String inputString = chatMsgEt.getText().toString();
            List<String> atUsers = StringUtil.regexAtUserStringList(inputString);
            if (!VerifyUtil.isNullOrEmpty(atUsers)) {
                groupAtUsers = new ArrayList<JID>();
                Contacter temp = null;
                Iterator<Map.Entry<Integer, Contacter>> iter = atContacterMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Integer, Contacter> entry = iter.next();
                    temp = entry.getValue();
                    // A plain substring test: "@Ann" also matches inside "@Anna".
                    if (inputString.contains("@" + temp.realName)) {
                        JID jid = new JID(temp.userID, temp.siteID, 0);
                        groupAtUsers.add(jid);
                    } else {
                        iter.remove();
                    }
                }
            }
        }
        return groupAtUsers;
    }

    /****
     * 是否显示表情btn
     *
     * @param bool
     */
    public void showSmileyBtn(boolean bool) {
        smileyBtn.setVisibility(bool ? View.VISIBLE : View.GONE);
    }

    /****
     * 是否显示录音btn
     *
     * @param bool
     */
    public void showVoiceBtn(boolean bool) {
        // Also updates showVoice, so updateVoipSwitchView respects the choice when the input box
        // empties.
        voipSwitchBtn.setVisibility(bool ? View.VISIBLE : View.GONE);
        showVoice = bool;
    }

    /****
     * 是否显示媒体面板btn
     *
     * @param isShow
     */
    public void showMediaPanel(boolean isShow) {
        mediaSwitchBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);

    }

    /**
     * 输入框发生变化，调整切换按钮样式
     */
    private void updateVoipSwitchView() {
        // Called on every text change and on touch. An empty or whitespace-only box shows the
        // voice and yunku buttons where allowed and hides send; any other text shows send and
        // hides both.
        String content = chatMsgEt.getEditableText().toString();

        if (TextUtils.isEmpty(content.trim())) {
            sendMsgBtn.setVisibility(View.GONE);
            if (showVoice) {
                voipSwitchBtn.setVisibility(View.VISIBLE);
            }
            if (canShowYunkuBtn()) {
                yunkuBtn.setVisibility(View.VISIBLE);
            }

        } else {
            sendMsgBtn.setVisibility(View.VISIBLE);
            voipSwitchBtn.setVisibility(View.GONE);
                yunkuBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 跳转至选择好友列表activity
     */
    private void showSelectContacterUI() {
        // The picker gets the current discussion and the session's target ID as the group. The
        // hosting Activity receives the result under request code 7.
        Intent intent = new Intent(getContext(), SelectContacterActivity.class);
        SelectFromAtUser selectFrom = new SelectFromAtUser(discussion, null);
        intent.putExtra("extra_select_from", selectFrom);
        Bundle bundle = new Bundle();
        bundle.putInt("extra_group_id", chatSession.getToId());
        intent.putExtras(bundle);
        ((Activity) getContext()).startActivityForResult(intent, 7);
    }

    /**
     * 添加选择用户id至列表
     *
     * @param atUserIds
     */
    public void addAtUserList(List<Integer> atUserIds) {
        // Loads the contacts for the given IDs on the common thread pool and adds them to the
        // mention map when done. A failed or empty result leaves the map as it was, and a repeated
        // user ID replaces the earlier entry.
        OnTaskFinishListener listener = new OnTaskFinishListener<ReturnMessage>() {
            @Override
            public void onFinish(ReturnMessage result) {
                if (result != null && result.isSuccessFul() && result.body != null) {
                    List<Contacter> contacters = (List<Contacter>) result.body;
                    for (Contacter contacter : contacters) {
                        atContacterMap.put(contacter.userID, contacter);
                    }
                }
            }
        };
        new ContacterListTask(atUserIds, listener).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * 讨论组聊天界面，长按头像，@联系人
     *
     * @param atString
     */
    public void addAtUserList(Contacter contacter, String atString) {
        // A contact without a real name inserts nothing but still resets the long-click flag and
        // shows the keyboard.
        if (contacter != null) {
            if (!VerifyUtil.isNull(contacter.realName)) {
                // If the user is already mentioned, it returns at once: no second insertion, no
                // flag reset and no keyboard.
                if (atContacterMap.containsKey(contacter.userID)) {
                    return;
                }
                atContacterMap.put(contacter.userID, contacter);
                int index = chatMsgEt.getSelectionStart();
                // For example, atString "@" and realName "Ann" insert "@Ann " at the cursor.
                // checkBlank relies on the trailing space to delete the mention as a whole.
                String insertAtName = atString + contacter.realName + " ";
                chatMsgEt.getText().insert(index, insertAtName);
            }
            avatarLongClick = false;
            KeyboardUtil.showKeyboard(chatMsgEt);
        }
    }

    /**
     * 根据名称获取已@的联系人
     *
     * @return
     */
    private Contacter getExistContacter(String existName) {
        // Linear scan of the mention map; returns the first contact whose real name equals the
        // given name exactly, or null.
        Contacter contacter = null;
        Contacter temp = null;
        Iterator<Map.Entry<Integer, Contacter>> iter = atContacterMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Contacter> entry = iter.next();
            temp = entry.getValue();
            if (!VerifyUtil.isNull(temp.realName) && temp.realName.equals(existName)) {
                contacter = temp;
                break;
            }
        }
        return contacter;
    }

    /**
     * 检测光标前是否为已@用户名后的空格，是则记录该@的起始位置以便整体删除
     */
    private void checkBlank() {
        String inputString = chatMsgEt.getText().toString();
        int index = chatMsgEt.getSelectionStart();
        // Only runs when the cursor is past index 1 and the character before it is a space.
        if (index > 1 && inputString.charAt(index - 1) == ' ') {
            // Example: text "hi @Ann " with the cursor at 8; the space is at 7, the last "@"
            // before it is at 3, and the name read is "Ann". If no "@" exists, startIndex is -1,
            // so the whole prefix is looked up and no removal can be recorded.
            int startIndex = inputString.substring(0, index - 1).lastIndexOf("@");
            String existName = inputString.substring(startIndex + 1, index - 1);
            Contacter contacter = getExistContacter(existName);
            if (contacter != null) {
                // Recorded only when the name belongs to a mentioned contact, so an ordinary word
                // followed by a space is deleted one character at a time.
                toDelKeyUpIndex = startIndex;
            }
        }
    }

    /**
     * 获取当前@{userId, userId, ...}
     *
     * @return
     */
    public String getCurrentAtUserString() {
        // Returns the mentioned user IDs joined with commas, including a trailing comma, such as
        // "12,34,". Returns null when there are none, and prunes the map the same way sending
        // does.
        String atContacterIds = null;
        if (!VerifyUtil.isNullOrEmpty(atContacterMap)) {
            List<JID> atContacterList = createAtUserList();
            if (!VerifyUtil.isNullOrEmpty(atContacterList)) {
                StringBuffer sb = new StringBuffer();
                for (JID jid : atContacterList) {
                    if (jid != null) {
                        sb.append(jid.userID).append(",");
                    }
                }
                atContacterIds = sb.toString();
            }
        }
        return atContacterIds;
    }


    private TextWatcher msgWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Mention handling applies only to group and conference chats, and it reads
            // chatSession, so setChatSession must run before any text changes.
            if (chatSession.isGroupChat() || chatSession.isConfChat()) {
                if (s != null) {
                    // Takes only the newly inserted characters, so the picker opens only when a
                    // single "@" is typed or pasted by itself, not when a longer text containing
                    // "@" is inserted.
                    String key = s.subSequence(start, start + count).toString();
                    if (!VerifyUtil.isNull(key)) {
                        // The draft flag is checked and then cleared on any non-empty insertion,
                        // so it suppresses at most one picker launch.
                        if (!atDraftFlag && key.equalsIgnoreCase("@")) {
                            showSelectContacterUI();
                        }
					        /**
                             * clean flag, when the @ string come from draft,and then this onTextChanged method not need,so make the judge and clean it
                             */
                        atDraftFlag = false;
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateVoipSwitchView();
            // Searches for a dynamic emoji matching the whole input text, not just the last word.
            final EmojiItem emojiItem = DynamicEmojiManager.getInstance().searchByDes(context, s.toString());
            if (bActivityLoaded && emojiItem != null) {
                if (gifPopView != null)
                    gifPopView.dismiss();
                // Any popup already showing is dismissed first, so at most one preview is shown;
                // each change that matches builds a new one.
                gifPopView = new GifPopView(context);
                gifPopView.createPopWindow(emojiItem.path);
                gifPopView.showPopView(rootChatLayout, 0, 10, 5);

                gifPopView.setDyEmojiListener(new GifPopView.EmojiEventListener() {
                    @Override
                    public void emojiPopClick() {
                        EmojiContent mediaContent = new EmojiContent();
                        // Tapping the preview sends the emoji by package ID and index, setting the
                        // matching "is set" flags, then empties the input box instead of sending
                        // the text.
                        mediaContent.setType((byte) 0);
                        mediaContent.setPackageId(emojiItem.packageID);
                        mediaContent.setPackageIdIsSet(true);
                        mediaContent.setEmIndex(emojiItem.emIndex);
                        mediaContent.setEmIndexIsSet(true);
                        msgSender.onEmojiSend(mediaContent);
                        chatMsgEt.setText("");
                    }
                });
            }
        }

    };

    /****
     * 清除@{userId, userId, ...}
     */
    public void clear() {
        if (atContacterMap != null) {
            atContacterMap.clear();
        }
    }

    /**
     * 设置草稿
     *
     * @param msgDraft draft
     * @param idList   idList
     */
    public void setChatMsgTVText(String msgDraft, List<Integer> idList) {
        if (!VerifyUtil.isNull(msgDraft)) {
            // Setting the text fires onTextChanged, so a draft of exactly "@" is flagged first to
            // keep the contact picker from opening. A null or empty draft changes nothing.
            atDraftFlag = msgDraft.equals("@");
            lastDraftFlag = true;
            chatMsgEt.setText(msgDraft);
            if (!VerifyUtil.isNullOrEmpty(idList)) {
                // The draft's mentioned contacts are reloaded asynchronously, so the mention map
                // is filled some time after the text appears.
                addAtUserList(idList);
            }
        }
    }

    public void setLeftButton(int visibility){
        // Shows or hides the view with ID fl using the View visibility constant passed in.
        findViewById(R.id.fl).setVisibility(visibility);
    }
}
