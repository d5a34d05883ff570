/*
 * Search bar that switches between a tip row and an input row. Tapping the tip hides it, shows the
 * input and opens the keyboard. Cancel empties the input, swaps back to the tip and hides the
 * keyboard. Clear empties the input, hides itself and the keyboard, and reports empty text. Cancel
 * does nothing until setOnDismissListener attaches its handler, and the clear button tracks the
 * text only after setOnTextChangedListener attaches its watcher.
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
 * 公用搜索条
 */
public class CommonSearchBar extends RelativeLayout {
    private LinearLayout llTip;
    private TextView tvTip;
    private LinearLayout llSearch;
    private EditText etStr;
    private ImageView ivClear;
    private TextView tvCancel;
    /**
     * The constructor's context is kept for the keyboard show and hide helpers.
     */
    private Context context;


    private onTextChangedListener textChangedListener;
    private onDismissListener dismissListener;

    public CommonSearchBar(Context context) {
        this(context, null);
    }

    public CommonSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        View.inflate(context, R.layout.ts_common_search_bar, this);
        initView();
    }

    private void initView() {
        llTip = (LinearLayout) findViewById(R.id.ll_tip);
        tvTip = (TextView) findViewById(R.id.tv_tip);
        llSearch = (LinearLayout) findViewById(R.id.ll_search);
        etStr = (EditText) findViewById(R.id.et_str);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);

        // The keyboard is opened after the input row becomes visible, so it targets an etStr that
        // is on screen.
        llTip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                llTip.setVisibility(View.GONE);
                llSearch.setVisibility(View.VISIBLE);
                ViewUtil.showSoftInputPanel(context, etStr);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        ivClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                etStr.setText(null);
                ivClear.setVisibility(View.GONE);
                ViewUtil.hideSoftInputPanel(context, etStr);
                if (textChangedListener != null) {
                    // The reset is reported with all positions 0, using the listener in the field
                    // at click time.
                    textChangedListener.onTextChanged("", 0, 0, 0);
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * Each call adds another watcher without removing earlier ones. Because the final parameter
     * shadows the field, each watcher keeps calling the listener it was given.
     */
    public void setOnTextChangedListener(final onTextChangedListener textChangedListener) {
        this.textChangedListener = textChangedListener;
        etStr.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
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

    public void setOnDismissListener(final onDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        // setOnClickListener replaces the earlier handler, so only the latest dismiss listener is
        // called.
        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Emptying the text first fires any attached text watcher with empty input. So the
                // text listener hears the reset before onDismissListener runs.
                etStr.setText(null);
                llTip.setVisibility(View.VISIBLE);
                llSearch.setVisibility(View.GONE);
                ViewUtil.hideSoftInputPanel(context, etStr);
                if (dismissListener != null) {
                    dismissListener.onDismissListener();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    /**
     * 设置搜索提示
     * @param searchTip
     */
    public void setSearchTip(String searchTip) {
        // The same text serves as the tip row label and as the input hint, so both states show it.
        tvTip.setText(searchTip);
        etStr.setHint(searchTip);
    }

    public interface onTextChangedListener {
        void onTextChanged(CharSequence s, int start, int before, int count);
    }

    public interface onDismissListener {
        void onDismissListener();
    }
}
