/*
 * Single-line input with a clear button. The clear button empties the text, hides itself and the
 * keyboard, then tells the current listener the text is now empty. The clear button follows the
 * text only once setOnTextChangedListener has attached its TextWatcher; before that, only
 * setIvClearVisible changes it.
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
import android.widget.RelativeLayout;

import com.sellelor.base.util.ViewUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

/**
 * 可复用的输入框
 */
public class CommonEditText extends RelativeLayout {
  private EditText textET;
  private ImageView clearBtn;
  private onTextChangedListener textChangedListener;

  public CommonEditText(Context context) {
    this(context, null);
  }

  public CommonEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    // View.inflate adds the layout's views under this layout, which initView then finds by id.
    View.inflate(context, R.layout.ts_singleline_edit_text, this);
    initView();
  }

  private void initView() {
    textET = (EditText) findViewById(R.id.ts_common_input_et);
    clearBtn = (ImageView) findViewById(R.id.ts_common_clear_btn);
    clearBtn.setOnClickListener(new OnClickListener() {
      public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        textET.setText(null);
        clearBtn.setVisibility(View.GONE);
        ViewUtil.hideSoftInputPanel(getContext(), textET);
        if (textChangedListener != null) {
          // The reset is reported as empty text with start, before and count all 0. This uses
          // whatever listener the field holds at click time.
          textChangedListener.onTextChanged("", 0, 0, 0);
        }
        NBSActionInstrumentation.onClickEventExit();
      }
    });
  }

  /**
   * Each call adds one more watcher and removes none. The watcher reads the final parameter, which
   * shadows the field, so every listener passed in so far keeps being notified.
   */
  public void setOnTextChangedListener(final onTextChangedListener textChangedListener) {
    this.textChangedListener = textChangedListener;
    textET.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Null or empty text hides the clear button; any other text shows it.
        if (TextUtils.isEmpty(s)) {
          clearBtn.setVisibility(View.GONE);
        } else {
          clearBtn.setVisibility(View.VISIBLE);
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

  public void setTextHint(String textHint) {
    this.textET.setHint(textHint);
  }

  public void setText(String text) {
    this.textET.setText(text);
  }

  /**
   * The int goes straight to EditText.setTextColor, which reads it as an ARGB color value.
   */
  public void setTextColor(int colorId) {
    this.textET.setTextColor(colorId);
  }

  public String getText() {
    return this.textET.getText().toString();
  }

  public EditText getEditText() {
    return this.textET;
  }

  public void setIvClearVisible(boolean flag) {
    this.clearBtn.setVisibility(flag ? View.VISIBLE : View.GONE);
  }

  public interface onTextChangedListener {
    void onTextChanged(CharSequence s, int start, int before, int count);
  }

}
