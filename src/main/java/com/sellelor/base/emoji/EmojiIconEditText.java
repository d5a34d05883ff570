/*
 * EditText that runs emoji decoding over its whole text on every text change, using a configurable
 * icon size and alignment plus the current text size. Paste menu actions are first offered to an
 * optional paste listener, which can consume them. Delete key down and up events are reported to
 * an optional listener before normal dispatch. When an attribute set is given, size, alignment and
 * the system-default flag come from the EmojiIcon styled attributes.
 */
package com.sellelor.base.emoji;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sellelor.base.R;
import com.sellelor.base.log.LogUtil;

/**
 * An EditText that renders emoji icons in its text and reports paste and delete key events to listeners.
 */
public class EmojiIconEditText extends EditText {

    private OnPasteListener listener;
    private int mEmojiconSize;
    private int mEmojiconTextSize;
    private int mEmojiconAlignment;
    private boolean mUseSystemDefault = false;
    private OnDelKeyCodeListener onDelKeyCodeListener;

    public EmojiIconEditText(Context context) {
        super(context);
        // Without attributes, the icons take the text size, and mEmojiconAlignment keeps its int
        // default 0, which is DynamicDrawableSpan.ALIGN_BOTTOM, not the baseline default that init
        // uses.
        mEmojiconSize = (int) getTextSize();
        mEmojiconTextSize = (int) getTextSize();
    }

    public EmojiIconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public EmojiIconEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.EmojiIcon);
        // getDimension returns pixels as a float; the cast truncates it, so 20.7px becomes 20.
        mEmojiconSize = (int) a.getDimension(R.styleable.EmojiIcon_emojiIconSize, getTextSize());
        mEmojiconAlignment = a.getInt(R.styleable.EmojiIcon_emojiIconAlignment, DynamicDrawableSpan.ALIGN_BASELINE);
        mUseSystemDefault = a.getBoolean(R.styleable.EmojiIcon_emojiIconUseSystemDefault, false);
        // The TypedArray must be recycled only after every attribute has been read.
        a.recycle();
        mEmojiconTextSize = (int) getTextSize();
        // Handle the case where the text is already present when view is created
        setText(getText());
    }

    private static final int ID_PASTE = android.R.id.paste;

    @Override
    public boolean onTextContextMenuItem(int id) {
        LogUtil.d("ChatEditText", "onTextContextMenuItem->id = %d", id);
        // Without a listener, every paste goes straight to the default handling.
        if (id == ID_PASTE && listener != null) {
            ClipboardManager clip = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence pasteData = clip.getText();

            // When the listener returns false, the call falls through and the default paste still
            // inserts the text.
            if (pasteData != null && listener.onPasteEvent(pasteData)) {
                return true;
            }
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * 设置粘贴监听
     * 
     * @param listener
     */
    public void setOnPasteListener(OnPasteListener listener) {
        this.listener = listener;
    }

    /**
     * get OnPasteListener
     */
    public OnPasteListener getListener() {
        return listener;
    }

    /**
     * The whole text is decoded again on each change, not only the changed range from start to
     * lengthAfter.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // 动态更新表情
        updateText();
    }

    /**
     * 设置新的表情大小
     * 
     * @param pixels
     */
    public void setEmojiconSize(int pixels) {
        // Changing the size decodes the current text again at once, so existing icons pick up the
        // new size.
        mEmojiconSize = pixels;
        updateText();
    }

    /**
     * 更新表情
     */
    private void updateText() {
        // 动态加载表情资源
        EmojiParser.decodeEmoji(getContext(), getText(), mEmojiconSize, mEmojiconAlignment, mEmojiconTextSize, 0, -1);
    }

    public void setUseSystemDefault(boolean useSystemDefault) {
        mUseSystemDefault = useSystemDefault;
    }

    public interface OnPasteListener {

        /**
         * 粘贴事件回调，返回true表示已处理，不再执行默认粘贴
         */
        public boolean onPasteEvent(CharSequence text);
    }

    public void dealDelClick() {}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // 67 is KeyEvent.KEYCODE_DEL, the backspace key.
        if (event.getKeyCode() == 67) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && null != onDelKeyCodeListener) {
                onDelKeyCodeListener.onDelKeyDown(event);
            }

            if (event.ACTION_UP == event.getAction() && null != onDelKeyCodeListener) {
                onDelKeyCodeListener.onDelKeyUp(event);
            }
        }

        // The listeners cannot consume the event; it is always passed on, so the delete still
        // takes effect.
        return super.dispatchKeyEvent(event);
    }

    public void setOnDelKeyCodeListener(OnDelKeyCodeListener onDelKeyCodeListener) {
        this.onDelKeyCodeListener = onDelKeyCodeListener;
    }

    /**
     * Called from dispatchKeyEvent for the delete key only, once on press and once on release.
     */
    public interface OnDelKeyCodeListener {

        public void onDelKeyDown(KeyEvent onEvent);

        public void onDelKeyUp(KeyEvent keyEvent);
    }
}
