/*
 * Holds external contacts as text items, each followed by three spaces. Every completed item gets
 * a background span: light blue when it passes the email or phone check, pink when it does not,
 * and a darker blue for the last item when delete mode is on. Backspace goes through onDelKeyDown.
 * In delete mode it removes the whole last item. Otherwise, when the text ends with a separator,
 * the key is swallowed and only the listener is told. refreshSpans rebuilds all spans from the
 * current text and reports the item count. getAllExternalContactList parses the text again into
 * typed contacts.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;

import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.ExternalContact;

import java.util.ArrayList;
import java.util.List;

/**
 * 外部联系人输入框：以三个空格分隔的每一项显示为标签，最后一项可标记为待删除
 */
public class EmailEditTextImpl extends EmailEditText {

    /**
     * Items are split on these three spaces, so an item that contains three spaces itself would
     * split in two.
     */
    public static final String ITEM_SEPARATOR = "   ";

    // 外部联系人类型
    private static final byte TYPE_EMAIL = 2;
    private static final byte TYPE_PHONE = 3;

    private static final int SPAN_COLOR = 0xFFD6E6FA;
    private static final int DELETE_SPAN_COLOR = 0xFF8FB8EE;
    private static final int INVALID_SPAN_COLOR = 0xFFF5C6C6;

    /**
     * When true, the last completed item is shown as pending deletion and the next backspace
     * removes it.
     */
    private boolean lastSpanDeleteMode = false;

    public EmailEditTextImpl(Context context) {
        super(context);
    }

    public EmailEditTextImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmailEditTextImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean getLastSpanDeleteMode() {
        return lastSpanDeleteMode;
    }

    public void setLastSpanDeleteMode(boolean deleteMode) {
        this.lastSpanDeleteMode = deleteMode;
    }

    @Override
    protected boolean onDelKeyDown() {
        if (lastSpanDeleteMode) {
            // removeSpan clears the mode before refreshSpans runs, so the repaint shows no
            // delete-colored item.
            removeSpan();
            refreshSpans(true, true);
            return true;
        }
        String text = getText().toString();
        boolean endsWithItem = text.length() > ITEM_SEPARATOR.length() && text.endsWith(ITEM_SEPARATOR);
        // The listener is notified in both cases, before the result is returned.
        super.onDelKeyDown();
        return endsWithItem;
    }

    private static boolean isValidItem(String item) {
        return VerifyUtil.isEmailValid(item) || VerifyUtil.isTelephoneNumber(item);
    }

    /**
     * 重新标记各项，返回false表示存在格式不正确的项
     *
     * @param isDelete      是否由删除操作触发
     * @param isJustDeleted 是否刚删除了一项
     */
    public boolean refreshSpans(boolean isDelete, boolean isJustDeleted) {
        Editable editable = getText();
        // All old background spans are removed first, so each call rebuilds every span from the
        // current text.
        BackgroundColorSpan[] oldSpans = editable.getSpans(0, editable.length(), BackgroundColorSpan.class);
        for (BackgroundColorSpan span : oldSpans) {
            editable.removeSpan(span);
        }
        String text = editable.toString();
        boolean allValid = true;
        int count = 0;
        int start = 0;
        int lastStart = -1;
        int lastEnd = -1;
        // Each piece that ends with a separator is a completed item. The piece after the last
        // separator is still being typed, and it is validated but never spanned.
        while (start < text.length()) {
            int end = text.indexOf(ITEM_SEPARATOR, start);
            if (end < 0) {
                String tail = text.substring(start).trim();
                if (!isDelete && tail.length() > 0 && !isValidItem(tail)) {
                    allValid = false;
                }
                break;
            }
            String item = text.substring(start, end).trim();
            // Blank pieces from extra spaces are skipped and not counted.
            if (item.length() > 0) {
                boolean valid = isValidItem(item);
                allValid &= valid;
                // The span covers the raw range start..end, not the trimmed item. The separator
                // itself stays uncolored.
                editable.setSpan(new BackgroundColorSpan(valid ? SPAN_COLOR : INVALID_SPAN_COLOR), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastStart = start;
                lastEnd = end;
                count++;
            }
            start = end + ITEM_SEPARATOR.length();
        }
        // In delete mode the last completed item's valid or invalid color is replaced by the
        // darker delete color.
        if (lastSpanDeleteMode && lastStart >= 0) {
            for (BackgroundColorSpan span : editable.getSpans(lastStart, lastEnd, BackgroundColorSpan.class)) {
                editable.removeSpan(span);
            }
            editable.setSpan(new BackgroundColorSpan(DELETE_SPAN_COLOR), lastStart, lastEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setTextColor(Color.BLACK);
        if (externalsUpdateListener != null) {
            // The count covers only completed non-blank items and leaves out the unfinished piece.
            externalsUpdateListener.onAddCountUpdate(count);
        }
        return allValid;
    }

    /**
     * 待删除的一项恢复为普通显示
     */
    public void createNormalSpanFromDeleteSpan() {
        lastSpanDeleteMode = false;
        refreshSpans(false, false);
    }

    /**
     * 删除待删除的最后一项，返回是否删除了
     */
    public boolean removeSpan() {
        if (!lastSpanDeleteMode) {
            return false;
        }
        lastSpanDeleteMode = false;
        String text = getText().toString();
        String body = text.endsWith(ITEM_SEPARATOR) ? text.substring(0, text.length() - ITEM_SEPARATOR.length()) : text;
        int index = body.lastIndexOf(ITEM_SEPARATOR);
        String newText = index >= 0 ? body.substring(0, index + ITEM_SEPARATOR.length()) : "";
        setText(newText);
        // The cursor moves to the end of the shortened text.
        setSelection(newText.length());
        return true;
    }

    public void initExternalList(List<ExternalContact> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (ExternalContact contact : list) {
                if (contact != null && contact.getContent() != null) {
                    // Every contact is followed by a separator, so all of them show as completed
                    // items. Null entries and null contents are skipped.
                    sb.append(contact.getContent()).append(ITEM_SEPARATOR);
                }
            }
        }
        setText(sb.toString());
        setSelection(length());
        refreshSpans(false, false);
    }

    public List<ExternalContact> getAllExternalContactList() {
        List<ExternalContact> result = new ArrayList<ExternalContact>();
        // split takes a regex, which here is just three literal spaces. The unfinished piece is
        // included even without a separator. Items that are neither email nor phone are dropped
        // silently, and the rest are tagged with type 2 or 3.
        for (String item : getText().toString().split(ITEM_SEPARATOR)) {
            String value = item.trim();
            if (value.length() == 0) {
                continue;
            }
            if (VerifyUtil.isEmailValid(value)) {
                result.add(new ExternalContact(TYPE_EMAIL, value));
            } else if (VerifyUtil.isTelephoneNumber(value)) {
                result.add(new ExternalContact(TYPE_PHONE, value));
            }
        }
        return result;
    }
}
