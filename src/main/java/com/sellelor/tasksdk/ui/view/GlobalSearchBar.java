/*
 * Builds a search bar from a back icon, a text field, a clear icon and a cancel label. Typing, the
 * keyboard search action and the clear icon all report through a single onTextChangedListener. The
 * back icon and the cancel label hide the soft keyboard and report through onDismissListener.
 * Cancel and back clicks are wired only once setOnDismissListener is called, and the clear icon
 * tracks the text only after setOnTextChangedListener adds its watcher. When isEditEnable is true,
 * the field is disabled and the clear icon and cancel label ignore clicks, while the back icon
 * still reacts.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class GlobalSearchBar extends RelativeLayout {

    private Context context;
    private ImageView ivBack;
    private EditText etStr;
    private ImageView ivClear;
    private TextView tvCancel;
    /**
     * Inverted sense: true means editing is switched off. Read by the clear and cancel click
     * handlers.
     */
    private boolean isEditEnable = false;

    public GlobalSearchBar(Context context) {
        this(context, null);
    }

    public GlobalSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.ts_global_search_bar, this);
        initView();
    }

    private void initView() {
        etStr = (EditText) findViewById(R.id.et_str);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);

        ivClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Ignored while editing is disabled.
                if (!isEditEnable) {
                    // Clearing the text also fires any watcher added by setOnTextChangedListener,
                    // which hides the icon and notifies its listener; the explicit call below
                    // sends an empty string with zero offsets as well.
                    etStr.setText(null);
                    ivClear.setVisibility(GONE);
                    if (textChangedListener != null) {
                        textChangedListener.onTextChanged("", 0, 0, 0);
                    }
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        etStr.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed, sending the whole current text to
                // the listener. Returning false for other actions leaves them to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (textChangedListener != null) {
                        textChangedListener.onTextChanged(v.getText().toString(), 0, 0, 0);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private onTextChangedListener textChangedListener;

    public void setOnTextChangedListener(final onTextChangedListener listener) {
        this.textChangedListener = listener;
        // Each call adds another TextWatcher to the field. Watchers from earlier calls stay
        // registered, while textChangedListener holds only the latest listener.
        etStr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon shows whenever the field has text and hides when it becomes
                // empty.
                if (TextUtils.isEmpty(s)) {
                    ivClear.setVisibility(GONE);
                } else {
                    ivClear.setVisibility(VISIBLE);
                }


                // The watcher forwards to the listener captured for this call, passing the raw
                // TextWatcher offsets unchanged.
                if (listener != null) {
                    listener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private onDismissListener dismissListener;

    public void setOnDismissListener(final onDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        // Cancel is wired only here, so before this call tapping it does nothing.
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The keyboard is hidden before the listener runs; both are skipped while editing
                // is disabled.
                if (!isEditEnable) {
                    ViewUtil.hideSoftInputPanel(context, etStr);
                    if (dismissListener != null) {
                        dismissListener.onDismissListener();
                    }
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Back reacts even while editing is disabled.
                ViewUtil.hideSoftInputPanel(context, etStr);
                if (dismissListener != null) {
                    dismissListener.onDismissListener();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

    }

    /**
     * 设置默认搜索提示
     */
    public void setSearchTip(String key) {
        etStr.setHint(key);
    }

    public void setSearchText(String key) {
        etStr.setText(key);
    }

    /**
     * 返回图标是否可见
     */
    public void setBackIconVisible(boolean isVisible) {
        ivBack.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public EditText getEditText() {
        return etStr;
    }

    /**
     * 清除按钮是否可见
     */
    public void setIvClearVisible(boolean isVisible) {
        ivClear.setVisibility(isVisible ? VISIBLE : GONE);
    }

    /**
     * @param isEditEnable true 时禁用输入框并忽略清除、取消点击；false 时恢复可编辑
     */
    public void setEditEnable(boolean isEditEnable) {
        // Each branch sets the flag, the cancel colour, the clear icon and the field's enabled
        // state. Re-enabling always shows the clear icon, even over an empty field, until the
        // watcher next runs.
        if (isEditEnable) {
            this.isEditEnable = true;
            tvCancel.setTextColor(context.getResources().getColor(R.color.ts_common_input_hint_color));
            ivClear.setVisibility(GONE);
            etStr.setEnabled(false);
        } else {
            this.isEditEnable = false;
            tvCancel.setTextColor(context.getResources().getColor(R.color.white));
            ivClear.setVisibility(VISIBLE);
            etStr.setEnabled(true);
        }
    }

    public interface onTextChangedListener {
        void onTextChanged(CharSequence s, int start, int before, int count);
    }

    public interface onDismissListener {
        void onDismissListener();
    }
}
