/*
 * Floating search bar for choosing list members, with an input that is always shown, a clear icon
 * and a cancel button. Text edits reach the caller only once setOnTextChangedListener installs a
 * watcher, which also switches the clear icon on and off. Cancel does nothing until
 * setOnDismissListener wires it. After that it empties the input, hides the keyboard and reports
 * onSearchDismiss, and leaves the bar's visibility to the caller. No code here calls onSearchShow.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

/**
 * 清单成员选择搜索条
 */
public class MemSearchFloatingBar extends RelativeLayout {
    private Context context;
    private LinearLayout llSearch;
    private EditText etStr;
    private ImageView ivClear;
    private TextView tvCancel;

    /**
     * Set only in setOnDismissListener, and read only by the cancel click.
     */
    private onSearchEventListener eventListener;
    private onTextChangedListener textChangedListener;

    public MemSearchFloatingBar(Context context) {
        this(context, null);
    }

    public MemSearchFloatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The layout is inflated into this view itself, so initView can then find its children.
        inflate(context,  R.layout.ts_common_member_search_floating_bar, this);
        initView();
    }

    private void initView() {
        llSearch = (LinearLayout) findViewById(R.id.search_lv);
        etStr = (EditText) findViewById(R.id.layer_search_et);
        ivClear = (ImageView) findViewById(R.id.common_search_clear_btn);
        tvCancel = (TextView) findViewById(R.id.layer_search_cancel);


        ivClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Emptying the text also fires any installed watcher. The call below then reports
                // an empty string with zero start, before and count.
                etStr.setText(null);
                ivClear.setVisibility(View.GONE);
                ViewUtil.hideSoftInputPanel(context, etStr);
                if(textChangedListener != null){
                    textChangedListener.onTextChanged("", 0, 0, 0);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Each call adds another watcher. The anonymous watcher uses the parameter, which shadows the
     * field, so it forwards to the listener from that particular call.
     */
    public void setOnTextChangedListener(final onTextChangedListener textChangedListener) {
        this.textChangedListener=textChangedListener;
        etStr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Null or zero-length text hides the clear icon, and any character shows it.
                if (TextUtils.isEmpty(s)) {
                    ivClear.setVisibility(View.GONE);
                } else {
                    ivClear.setVisibility(View.VISIBLE);
                }

                if (textChangedListener != null) {
                    textChangedListener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setOnDismissListener(onSearchEventListener dismissListener) {
        this.eventListener =dismissListener;
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Setting null text lets an installed watcher report the emptied input and hide
                // the clear icon before the dismiss callback runs.
                etStr.setText(null);
                ViewUtil.hideSoftInputPanel(context, etStr);
                if (eventListener != null) {
                    eventListener.onSearchDismiss();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Only the input hint is set, because this bar has no separate tip label.
     */
    public void setSearchTip(String tip) {
        etStr.setHint(tip);
    }

    public EditText getEditText() {
        return etStr;
    }

    public interface onTextChangedListener {
        void onTextChanged(CharSequence cs, int start, int before, int count);
    }

    public interface onSearchEventListener {
        void onSearchShow();

        void onSearchDismiss();
    }
}
