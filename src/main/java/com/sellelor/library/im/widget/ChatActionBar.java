/*
 * Chat input footer: it inflates its layout, wires its buttons and text field, and switches
 * between typing, voice recording, the smiley panel and the media panel by toggling visibilities.
 * The host must call setBottomLayout, setMediaPanel, setSmileyPanel, setChatRecordPanel,
 * setFuncConfig and setMsgSender before the user interacts, because the click and touch paths use
 * those fields without checks. Typed text goes through msgWatcher, which swaps the send and voice
 * buttons, raises at-mention events and may pop up a dynamic emoji preview. The send button hands
 * trimmed text plus at-user ids to the OnMessageSendListener. Pressing delete on the space after a
 * known at-mention removes the whole mention, split across the key's down and up events.
 */
package com.sellelor.library.im.widget;

import android.content.Context;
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

import com.sellelor.base.emoji.EmojiIconEditText;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatFuncConfig;
import com.sellelor.library.im.data.DyEmojiData;
import com.sellelor.library.im.dyemoji.DynamicEmojiManager;
import com.sellelor.library.im.dyemoji.EmojiItem;
import com.sellelor.library.im.dyemoji.GifPopView;
import com.sellelor.library.im.listener.ChatPasteListener;
import com.sellelor.library.im.listener.IAtInputContainer;
import com.sellelor.library.im.listener.OnInputTextChangeListener;
import com.sellelor.library.im.listener.OnMessageSendListener;
import com.sellelor.library.im.util.MsgUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

@NBSInstrumented
public class ChatActionBar extends LinearLayout implements View.OnClickListener
{
    private static final String TAG = "ChatActionBar";

    private EmojiIconEditText chatMsgTV;

    private InputMethodManager imm;

    private Button mediaSwitchBtn;

    private Button voipSwitchBtn;

    private Button textSwitchBtn;

    private Button textSwitchLeftBtn;

    private Button textSwitchLeftLeftBtn;

    private Button smileyBtn;

    private Button sendMsgBtn;

    private Button yunkuBtn;

    private Context context;

    private ChatMediaPanel mediaPanel;

    private SmileyPanel smileyPanel;

    private View bottomLayout;

    private OnMessageSendListener msgSender;

    private OnInputTextChangeListener inputTextListener;

    private ChatPasteListener chatPasteListener;

    private ChatRecordPanel chatRecordPanel;

    private View chatTextArea;

    private ChatFuncConfig funcConfig;

    /**
     * Start of an at-mention that is to be deleted when the delete key comes up; -1 means none is
     * pending. checkBlank sets it on key down and every delete key up resets it to -1.
     */
    private int toDelKeyUpIndex = -1;

    /**
     * True while a draft that is exactly the at text is being restored, so the resulting text
     * change does not raise onAtCharInput; the next non-empty insertion clears it.
     */
    private boolean atDraftFlag = false;

    private boolean lastDraftFlag = false;

    private IAtInputContainer atContainer;

    public boolean avatarLongClick = false;

    //动态表情
    private boolean bActivityLoaded = false;
    /**
     * At most one preview popup is kept: a new emoji match dismisses the previous popup before
     * creating another.
     */
    private GifPopView gifPopView;
    /**
     * Anchor view for the emoji preview popup.
     */
    private LinearLayout rootChatLayout;

    /**
     * Gates the dynamic emoji popup in afterTextChanged; until this is set true, matching text
     * shows nothing.
     */
    public void setActivityLoadFlag(boolean flag){
        bActivityLoaded = flag;
    }

    public ChatActionBar(Context context)
    {
        this(context, null);
    }

    /**
     * XML constructor: inflates the footer into this view, then finds the children and attaches
     * listeners. init must run first because initListener uses the buttons it finds.
     */
    public ChatActionBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.im_chat_footer, this, true);
        init();
        initListener();
    }

    public ChatActionBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private void init()
    {
        rootChatLayout = (LinearLayout)findViewById(R.id.chat_bar_area);

        mediaSwitchBtn = (Button)findViewById(R.id.chat_media_btn);
        voipSwitchBtn = (Button)findViewById(R.id.chat_voip_btn);
        yunkuBtn = (Button)findViewById(R.id.chat_yunku_btn);
        textSwitchBtn = (Button)findViewById(R.id.chat_keyboard_btn);
        textSwitchLeftBtn = (Button)findViewById(R.id.chat_keyboard_btn_left);
        textSwitchLeftLeftBtn = (Button)findViewById(R.id.chat_keyboard_btn_left_left);
        sendMsgBtn = (Button)findViewById(R.id.common_send_btn);
        smileyBtn = (Button)findViewById(R.id.chat_smiley_btn);
        chatTextArea = findViewById(R.id.chat_text_area);
        chatMsgTV = (EmojiIconEditText)findViewById(R.id.chat_text_tv);

    }

    /**
     * Shows or hides the voice button. The keyboard button follows only when the config allows it,
     * so funcConfig must already be set.
     */
    public void setvoipSwitchBtnVisible(int visible){
        voipSwitchBtn.setVisibility(visible);
        if(funcConfig.textSwitchVisible){
            textSwitchBtn.setVisibility(visible);
        }
    }

    public void initListener()
    {
        sendMsgBtn.setOnClickListener(this);
        mediaSwitchBtn.setOnClickListener(this);
        voipSwitchBtn.setOnClickListener(this);
        textSwitchBtn.setOnClickListener(this);
        textSwitchLeftBtn.setOnClickListener(this);
        textSwitchLeftLeftBtn.setOnClickListener(this);
        yunkuBtn.setOnClickListener(this);
        smileyBtn.setOnClickListener(this);

        // Created while msgSender is still unset, so setMsgSender later forwards the sender to
        // this listener.
        chatPasteListener = new ChatPasteListener(chatMsgTV, msgSender);
        chatMsgTV.setOnPasteListener(chatPasteListener);
        chatMsgTV.addTextChangedListener(msgWatcher);
        // Touching the field closes any open bottom panel, restores the default button row and
        // recomputes the send and voice buttons. Returning false lets the field still handle the
        // touch for focus and cursor placement.
        chatMsgTV.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                hideBottomLayout();
                resetBtn();
                updateVoipSwitchView();
                textSwitchBtn.setVisibility(View.GONE);
                textSwitchLeftBtn.setVisibility(View.GONE);
                if (funcConfig.smileyAvailable)
                {
                    smileyBtn.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        chatMsgTV.setOnDelKeyCodeListener(new EmojiIconEditText.OnDelKeyCodeListener()
        {
            @Override
            public void onDelKeyDown(KeyEvent keyEvent)
            {
                // Delete key down only records whether the cursor sits just after a space that
                // ends a known mention; the removal waits for key up.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL)
                {
                    checkBlank();
                }
            }

            @Override
            public void onDelKeyUp(KeyEvent keyEvent)
            {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL)
                {
                    // Removes text from the mention start up to wherever the cursor is at key up,
                    // then puts the cursor at that start. Example: for "hi @Tom " with the cursor
                    // at 8, checkBlank stores 3, and the range from 3 to the key-up cursor is
                    // deleted.
                    if (toDelKeyUpIndex >= 0)
                    {
                        int lastIndex = chatMsgTV.getSelectionStart();
                        chatMsgTV.getText().delete(toDelKeyUpIndex, lastIndex);
                        chatMsgTV.setSelection(toDelKeyUpIndex);
                    }
                    // Reset on every delete key up, whether or not anything was deleted, so an
                    // index is used only by the key up that follows the key down which set it.
                    toDelKeyUpIndex = -1;
                }
            }
        });
    }

    public ChatMediaPanel getMediaPanel()
    {
        return mediaPanel;
    }

    public void setMediaPanel(ChatMediaPanel mediaPanel)
    {
        this.mediaPanel = mediaPanel;
    }

    public SmileyPanel getSmileyPanel()
    {
        return smileyPanel;
    }

    public void setSmileyPanel(SmileyPanel smileyPanel)
    {
        this.smileyPanel = smileyPanel;
        // The smiley panel is given the text field so it can write chosen smileys into it.
        this.smileyPanel.setChatMsgTV(chatMsgTV);
    }

    public View getBottomLayout()
    {
        return bottomLayout;
    }

    public void setBottomLayout(View bottomLayout)
    {
        this.bottomLayout = bottomLayout;
    }

    public void setInputTextListener(OnInputTextChangeListener inputTextListener)
    {
        this.inputTextListener = inputTextListener;
    }

    public void setMsgSender(OnMessageSendListener sender)
    {
        this.msgSender = sender;
        chatPasteListener.setMsgSendListener(msgSender);
    }

    public void setFuncConfig(ChatFuncConfig funcConfig)
    {
        // A null config is ignored and the previous one, if any, is kept. A non-null one at once
        // updates the visibility of the smiley, keyboard and voice buttons.
        if (null != funcConfig)
        {
            this.funcConfig = funcConfig;
            updateFuncVisible();
        }
    }

    public void setAtContainer(IAtInputContainer container)
    {
        this.atContainer = container;
    }

    private void updateFuncVisible(){
        smileyBtn.setVisibility(funcConfig.smileyAvailable ? View.VISIBLE : View.GONE);
        textSwitchBtn.setVisibility(funcConfig.textSwitchVisible ? View.VISIBLE : View.GONE);
        boolean voiceSwitch = funcConfig.voiceAvailable;
        voipSwitchBtn.setVisibility(voiceSwitch ? View.VISIBLE : View.GONE);
    }


    private boolean canShowYunkuBtn(){
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // The instrumentation enter and exit calls bracket the whole dispatch, so a new branch
        // must not return before onClickEventExit.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        LogUtil.d(TAG,"onClick->v.id = %d",v.getId());
        int id = v.getId();
        if (id == R.id.common_send_btn)
        {
            onSendBtnClick();
        }
        else if (id == R.id.chat_text_tv)
        {
            hideBottomLayout();
            if (funcConfig.smileyAvailable)
            {
                smileyBtn.setVisibility(View.VISIBLE);
            }
            textSwitchBtn.setVisibility(View.GONE);
            textSwitchLeftBtn.setVisibility(View.GONE);
        }
        else if (id == R.id.chat_keyboard_btn)
        {
            // Keyboard button shown in voice mode: returns to the text field, raises the soft
            // keyboard and recomputes the send and voice buttons.
            showChatTextArea();
            showInputMethodPanel();
            updateVoipSwitchView();
        }
        else if (id == R.id.chat_keyboard_btn_left)
        {
            // The left keyboard button replaces the smiley button while the smiley panel is open;
            // tapping it returns to typing and brings the smiley button back.
            showChatTextArea();
            showInputMethodPanel();
            if (funcConfig.smileyAvailable)
            {
                smileyBtn.setVisibility(View.VISIBLE);
            }
        }
        else if (id == R.id.chat_keyboard_btn_left_left)
        {
            // The left-left keyboard button replaces the media button while the media panel is
            // open; tapping it returns to typing and brings the media button back.
            showChatTextArea();
            showInputMethodPanel();
            mediaSwitchBtn.setVisibility(View.VISIBLE);
        }
        else if (id == R.id.chat_voip_btn)
        {
            onVoipBtnClick();
        }
        else if (id == R.id.chat_media_btn)
        {
            showMediaPanel();
        }
        else if (id == R.id.chat_smiley_btn)
        {
            showSmileyPanel();
        }
        else if (id == R.id.chat_yunku_btn)
        {
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Switches to voice recording: shows the record panel, replaces the voice button with the
     * keyboard button when the config allows, hides the send button whatever text is typed, and
     * closes the soft keyboard.
     */
    private void onVoipBtnClick()
    {
        chatTextArea.setVisibility(View.VISIBLE);
        showRecordStartLayout();
        voipSwitchBtn.setVisibility(View.GONE);
        if(funcConfig.textSwitchVisible){
            textSwitchBtn.setVisibility(View.VISIBLE);
        }
        textSwitchLeftBtn.setVisibility(View.GONE);
        textSwitchLeftLeftBtn.setVisibility(GONE);
        if (funcConfig.smileyAvailable)
        {
            smileyBtn.setVisibility(View.VISIBLE);
        }
        mediaSwitchBtn.setVisibility(View.VISIBLE);
        sendMsgBtn.setVisibility(View.GONE);
        hideInputMethodPanel();
    }

    private void onSendBtnClick()
    {
        String inputText = chatMsgTV.getText().toString();
        // Whitespace-only text is not sent, and the field keeps it.
        if (TextUtils.isEmpty(inputText.trim()))
        {
            LogUtil.d(TAG, "onSendBtnClick->empty text can't send");
            return;
        }
        // The raw text goes through MsgUtil.interceptText with TEXT_MAX_LENGTH and is trimmed
        // afterwards, then special letters are replaced; the empty check above saw only the raw
        // field text.
        String text = MsgUtil.interceptText(inputText, funcConfig.TEXT_MAX_LENGTH).trim();
        text = TxtUtil.replaceSpecialLetter(text);

        // At-user ids come from the container if one is set; otherwise null is passed along with
        // the text.
        long[] atUsers = null;
        if (atContainer != null)
        {
            atUsers = atContainer.getAtUsers();
        }
        msgSender.onTextSend(MsgUtil.genTextData(text, atUsers));
        // Clearing the field fires msgWatcher, which hides send and shows the voice button again;
        // the draft and the mention state are cleared after that.
        chatMsgTV.setText("");
        if (this.inputTextListener != null)
        {
            this.inputTextListener.onClearLastDraft();
        }
        if (atContainer != null)
        {
            atContainer.clear();
        }
    }

    /**
     * Opens the bottom area with only the record panel visible, after closing the soft keyboard
     * and the other two panels.
     */
    private void showRecordStartLayout()
    {
        hideInputMethodPanel();
        bottomLayout.setVisibility(View.VISIBLE);
        chatRecordPanel.setVisibility(View.VISIBLE);
        mediaPanel.setVisibility(View.GONE);
        smileyPanel.hidden();
        updateSmileyBtnBg();
    }

    /**
     * The InputMethodManager is fetched once and cached; hiding uses this view's window token,
     * which the whole window shares.
     */
    public void hideInputMethodPanel()
    {
        if (imm == null)
        {
            imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    public void showInputMethodPanel()
    {
        if (imm == null)
        {
            imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Focus and showSoftInput are posted to the field's queue, so they run after the current
        // handler's visibility changes, when the field is shown and can take focus.
        chatMsgTV.post(new Runnable()
        {
            @Override
            public void run()
            {
                chatMsgTV.requestFocus();
                imm.showSoftInput(chatMsgTV, 0);
            }
        });

    }

    /**
     * Closes the bottom area and the media and smiley panels; the record panel is left as it is.
     */
    private void hideBottomLayout()
    {
        bottomLayout.setVisibility(View.GONE);
        mediaPanel.setVisibility(View.GONE);
        smileyPanel.hidden();
        updateSmileyBtnBg();
    }

    /**
     * Exactly one of the two left keyboard buttons is shown: the left one for voice, the left-left
     * one otherwise.
     */
    public void showSwitchLeftBtn(boolean isVoice)
    {
        textSwitchLeftBtn.setVisibility(isVoice ? View.VISIBLE : View.GONE);
        textSwitchLeftLeftBtn.setVisibility(isVoice?View.GONE:View.VISIBLE);
    }

    /**
     * Returns to plain typing: hides the record panel if one is set, all three keyboard buttons,
     * the smiley panel and the bottom area. It does not touch the soft keyboard.
     */
    public void showChatTextArea()
    {
        if (chatRecordPanel != null)
        {
            chatRecordPanel.setVisibility(View.GONE);
        }
        chatTextArea.setVisibility(View.VISIBLE);
        textSwitchBtn.setVisibility(View.GONE);
        textSwitchLeftBtn.setVisibility(View.GONE);
        textSwitchLeftLeftBtn.setVisibility(View.GONE);
        if (funcConfig.smileyAvailable)
        {
            smileyBtn.setVisibility(View.VISIBLE);
        }
        smileyPanel.hidden();
        bottomLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the default button row: all keyboard buttons hidden, and the smiley and media
     * buttons shown where the config allows; a missing config leaves those two buttons as they
     * are.
     */
    public void resetBtn()
    {
        textSwitchBtn.setVisibility(View.GONE);
        textSwitchLeftBtn.setVisibility(View.GONE);
        textSwitchLeftLeftBtn.setVisibility(View.GONE);
        if (funcConfig != null && funcConfig.smileyAvailable)
        {
            smileyBtn.setVisibility(View.VISIBLE);
        }
        if (funcConfig != null && funcConfig.mediaPanelVisible)
        {
            mediaSwitchBtn.setVisibility(View.VISIBLE);
        }
        updateVoipSwitchView();
    }

    /**
     * Opens the smiley panel in the bottom area and swaps the smiley button for the left keyboard
     * button, which the left-keyboard click branch reverses.
     */
    private void showSmileyPanel()
    {
        hideInputMethodPanel();
        bottomLayout.setVisibility(View.VISIBLE);
        smileyPanel.show();
        mediaPanel.setVisibility(View.GONE);
        chatRecordPanel.setVisibility(View.GONE);
        chatTextArea.setVisibility(View.VISIBLE);
        updateVoipSwitchView();
        textSwitchBtn.setVisibility(View.GONE);
        textSwitchLeftBtn.setVisibility(View.VISIBLE);
        textSwitchLeftLeftBtn.setVisibility(View.GONE);
        smileyBtn.setVisibility(View.GONE);
        if (funcConfig.mediaPanelVisible)
        {
            mediaSwitchBtn.setVisibility(View.VISIBLE);
        }
        updateSmileyBtnBg();
    }

    private void updateSmileyBtnBg()
    {
    }

    /**
     * Opens the media panel and swaps the media button for the left-left keyboard button, which
     * the left-left click branch reverses.
     */
    private void showMediaPanel()
    {
        hideInputMethodPanel();
        bottomLayout.setVisibility(View.VISIBLE);
        mediaPanel.setVisibility(View.VISIBLE);
        if (chatRecordPanel != null)
        {
            chatRecordPanel.setVisibility(View.GONE);
        }
        smileyPanel.hidden();
        textSwitchBtn.setVisibility(View.GONE);
        textSwitchLeftBtn.setVisibility(View.GONE);
        textSwitchLeftLeftBtn.setVisibility(View.VISIBLE);
        if (funcConfig.smileyAvailable)
        {
            smileyBtn.setVisibility(View.VISIBLE);
        }
        mediaSwitchBtn.setVisibility(View.GONE);
        updateSmileyBtnBg();
        updateVoipSwitchView();
    }

    private TextWatcher msgWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (s != null)
            {
                // Only the newly inserted slice is inspected, so typing the at text anywhere in
                // the field counts. A deletion inserts nothing and gives an empty slice.
                String key = s.subSequence(start, start + count).toString();
                if (TxtUtil.isEmpty(key))
                {
                    return;
                }
                // Compared case-insensitively with the configured at text; while a draft equal to
                // it is being restored, atDraftFlag suppresses the callback once.
                if (!atDraftFlag && key.equalsIgnoreCase(funcConfig.TEXT_AT_CHAR))
                {
                    inputTextListener.onAtCharInput();
                }
                // Any non-empty insertion clears the draft flag, so only the restoring setText is
                // suppressed.
                atDraftFlag = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Runs on every change, including setText from code, so the send and voice buttons
            // follow the current text.
            updateVoipSwitchView();
            // The whole field text, not just the change, is looked up as an emoji description.
            final EmojiItem emojiItem = DynamicEmojiManager.getInstance().searchByDes(context,s.toString());
            if (bActivityLoaded && emojiItem != null) {
                if (gifPopView != null) {
                    gifPopView.dismiss();
                }
                gifPopView = new GifPopView(context);
                gifPopView.createPopWindow(emojiItem.path);
                gifPopView.showPopView(rootChatLayout, 0, 10, 5);
                gifPopView.setDyEmojiListener(new GifPopView.EmojiEventListener() {
                    @Override
                    public void emojiPopClick() {
                        // Tapping the preview sends the matched emoji's package id and index in
                        // place of the text, then clears the field.
                        DyEmojiData data = new DyEmojiData();
                        data.type = 0;//0代表动态表情
                        data.packageId = emojiItem.packageID;
                        data.emIndex = emojiItem.emIndex;
                        msgSender.onEmojiSend(data);
                        chatMsgTV.setText("");
                    }
                });
            }

        }
    };

    /**
     * Non-empty trimmed text shows send and hides the voice, keyboard and yunku buttons; empty
     * text hides send and shows the voice button only if the config allows voice.
     */
    private void updateVoipSwitchView()
    {
        String editText = chatMsgTV.getEditableText().toString();
        if (TextUtils.isEmpty(editText.trim()))
        {
            sendMsgBtn.setVisibility(View.GONE);
            if(funcConfig.voiceAvailable){
                voipSwitchBtn.setVisibility(View.VISIBLE);
            }

            if(canShowYunkuBtn()){
                yunkuBtn.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            sendMsgBtn.setVisibility(View.VISIBLE);
            voipSwitchBtn.setVisibility(View.GONE);
            textSwitchBtn.setVisibility(View.GONE);
            yunkuBtn.setVisibility(View.GONE);
        }
    }

    public void setChatRecordPanel(ChatRecordPanel chatRecordPanel)
    {
        this.chatRecordPanel = chatRecordPanel;
    }

    public EmojiIconEditText getChatMsgTV()
    {
        return chatMsgTV;
    }


    private void checkBlank()
    {
        String inputText = chatMsgTV.getText().toString();
        int cursorIndex = chatMsgTV.getSelectionStart();
        if (cursorIndex > 1)
        {
            if (inputText.charAt(cursorIndex - 1) == ' ')
            {
                String subText = inputText.substring(0, cursorIndex - 1);
                // If no at text comes before, atIndex is -1 and the name is taken from the start;
                // a match then stores -1, which key up treats as nothing to delete.
                int atIndex = subText.lastIndexOf(funcConfig.TEXT_AT_CHAR);
                String contentName = inputText.substring(atIndex + 1, cursorIndex - 1);
                if (atContainer != null)
                {
                    Object contentUser = atContainer.getExistAtUser(contentName);
                    if (contentUser != null)
                    {
                        toDelKeyUpIndex = atIndex;
                    }
                }
            }
        }
    }

    /**
     * Empty drafts are ignored and leave the field unchanged. A draft equal to the at text sets
     * atDraftFlag so that restoring it does not raise onAtCharInput.
     */
    public void setChatMsgTVText(String lastDraft, List<Integer> draftAtUserList)
    {
        if (!TxtUtil.isEmpty(lastDraft))
        {
            if ((lastDraft.equals(funcConfig.TEXT_AT_CHAR)))
            {
                atDraftFlag = true;
            }
            else
            {
                atDraftFlag = false;
            }
            lastDraftFlag = true;
            chatMsgTV.setText(lastDraft);
        }
    }

    /**
     * Toggles the view with id fl from the inflated layout.
     */
    public void setLeftButton(int visible){
        findViewById(R.id.fl).setVisibility(visible);
    }
}
