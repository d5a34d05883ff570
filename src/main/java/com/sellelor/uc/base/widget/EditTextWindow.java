/*
 * Shows a full-screen popup that collects free text, a handwritten signature, or text followed by
 * a signature, and reports the outcome through EditTextListener. The step field decides what the
 * Done and Cancel taps do: 1 is the text step and 2 is the signature step. The constructor flags
 * are read once by initPopupWindow to lay out the panel and choose the starting step. A
 * TextWatcher keeps a halved, weighted character count that gates Done and the 128 limit.
 * Finishing the signature step saves the drawing to a temporary JPEG and uploads it, and the
 * upload callback's error code picks which listener method runs.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.FileTransferUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.UnsupportedEncodingException;

@NBSInstrumented
public class EditTextWindow implements View.OnClickListener {

    /**
     * onResult(content) is fired when no signature is needed, onResult(content, fid) after a
     * signature upload succeeds, onFail on upload error 1, and onCancel on a cancel tap that
     * closes the panel or on upload error 2.
     */
    public interface EditTextListener {

        public void onCancel();

        public void onFail();

        public void onResult(String content);

        public void onResult(String content, String fid);

    }

    /**
     * TAG
     */
    private static final String TAG = EditTextWindow.class.getSimpleName();

    /** context instance */
    private Context instance;

    /** 列表的显示位置 */
    private View stub;

    /** 列表的步骤 */
    int step = 1;

    /** 添加\编辑的面板 */
    private PopupWindow popupPanel;

    /** layout inflater */
    private LayoutInflater inflater;

    private EditTextListener listener;

    private int statusBarHeight;

    /** edit view */
    private View editLay;

    /** clearView */
    private View clearView;

    /** content view */
    private View contentView;

    /** editText fields */
    private EditText txtEdit;

    /** signature for signature feedback */
    private WordpadView signature;

    /** sign view for signature feedback */
    private View signView;

    /** count fields */
    private TextView txtCount;

    /** edit done label */
    private TextView editDone;

    /** edit cancel label */
    private TextView editCancel;
    
    /**
     * When true, Done is ignored at step 1 while currentCnt is zero, and the Done label turns grey
     * whenever the text is emptied.
     */
    private boolean isRequired = false;
    
    /**
     * Adds the signature step after the text, so Done reads "next" at step 1 instead of
     * "complete".
     */
    private boolean needSignature = false;
    
    /**
     * When false and needSignature is true, the panel opens directly at the signature step and the
     * text step is never shown.
     */
    private boolean needSuggestion = false;

    /**
     * Compared against the halved count, so 128 allows about 256 single-byte characters or 128
     * characters of three UTF-8 bytes.
     */
    private static final int max = 128;// 最大只允许输入128个字符

    /**
     * Latest halved count from the watcher; Done reads it to enforce isRequired, and it feeds the
     * counter label.
     */
    private int currentCnt;


    /**
     * Text-only mode with no signature; the panel is built here but only appears after
     * showPopupWindow(true).
     */
    public EditTextWindow(Context instance, View stub, int statusBarHeight, boolean required, EditTextListener listener) {
        this.instance = instance;
        this.inflater = LayoutInflater.from(this.instance);
        this.stub = stub;
        this.statusBarHeight = statusBarHeight;
        this.isRequired = required;
        this.listener = listener;

        needSignature = false;

        init();
    }

    /**
     * The suggestion, required and signature flags chosen here decide the starting step and the
     * labels in initPopupWindow.
     */
    public EditTextWindow(Context instance, View stub, int statusBarHeight, boolean isNeedSuggestion,boolean required, boolean needSignature,
                          EditTextListener listener) {
        this.instance = instance;
        this.inflater = LayoutInflater.from(this.instance);
        this.stub = stub;
        this.statusBarHeight = statusBarHeight;
        this.isRequired = required;
        this.listener = listener;
        this.needSignature = needSignature;
        this.needSuggestion = isNeedSuggestion;

        init();
    }

    private void init() {
        initPopupWindow();
    }

    private void initPopupWindow() {
        View panelView = this.inflater.inflate(R.layout.edit_text_layout,
                null);
        panelView.setDrawingCacheEnabled(false);


        // 初始化popupWindow
        popupPanel = new PopupWindow(panelView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // 设置popupWindow
        popupPanel.setFocusable(true);
        popupPanel.setOutsideTouchable(true);
        popupPanel.setBackgroundDrawable(new BitmapDrawable());
        // Dismissal by outside touch or back key notifies nobody; onCancel comes only from the
        // Cancel tap or the upload callback.
        popupPanel.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // The panel resizes when the keyboard opens, so the Done and Cancel labels are not hidden
        // behind it.
        popupPanel.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // set data for popupWindow
        editLay = panelView.findViewById(R.id.editPanel);
        editLay.setOnClickListener(this);

        txtEdit = (EditText) panelView.findViewById(R.id.editValue);
        txtEdit.addTextChangedListener(mInputTextWatcher);
        txtCount = (TextView) panelView.findViewById(R.id.editCount);
        editCancel = (TextView) panelView.findViewById(R.id.editCancel);
        editCancel.setOnClickListener(this);

        editDone = (TextView) panelView.findViewById(R.id.editDone);
        editDone.setOnClickListener(this);

        signView = panelView.findViewById(R.id.signView);
        signView.setVisibility(View.GONE);
        signature = (WordpadView) panelView.findViewById(R.id.signature_view);
        // Recolours Done only during step 2: grey while the pad is blank, which matches Done being
        // ignored then.
        signature.setListener(new WordpadView.IChange() {

            @Override
            public void onChanged() {
                if(step!=2) return;
                if (signature.isBlank()){
                    editDone.setTextColor(instance.getResources().getColor(R.color.base_text_hint_grey_color));
                } else{
                    editDone.setTextColor(instance.getResources().getColor(R.color.common_text_color));
                }
            }

        });
        clearView = panelView.findViewById(R.id.clearView);
        clearView.setOnClickListener(this);

        contentView = panelView.findViewById(R.id.content);

        // Text starts empty, so a required suggestion begins with a greyed Done label.
        if(needSuggestion&&isRequired) {
            editDone.setTextColor(instance.getResources().getColor(R.color.base_text_hint_grey_color));
        }

        if(!needSignature) {
            editDone.setText(instance.getText(R.string.common_complete_btn_title));
        }else {
            editDone.setText(instance.getText(R.string.common_next_btn_title));
        }

        if(!needSuggestion) {
            // Signature-only mode: shows the 540dp pad, hides the text field and advances to step
            // 2 before the panel is shown, so Cancel at step 2 closes the panel because
            // needSuggestion is false.
            if(needSignature) {
                signView.setVisibility(View.VISIBLE);
                txtEdit.setVisibility(View.GONE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
                lp.height = DimenUtil.dp2px(540);
                contentView.setLayoutParams(lp);
                editDone.setText(instance.getText(R.string.common_complete_btn_title));
                editCancel.setText(instance.getText(R.string.common_cancel_btn_title));
                txtCount.setText(instance.getText(R.string.common_signature_note_msg));
                step++;
            }
        }else {
            // The count label shows "0/128" only when the text step is used; otherwise it holds
            // the signature note.
            txtCount.setText(currentCnt + "/" + max);
        }
    }

    private TextWatcher mInputTextWatcher = new TextWatcher() {
        private String       temp;
        private int          selectionStart;
        private int          selectionEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the whole current text for afterTextChanged, which counts it instead of the
            // Editable.
            temp = s.toString();

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Example: "ab" counts 2 and halves to 1; "a" counts 1 and stays 1; two characters of
            // three UTF-8 bytes count 4 and halve to 2.
            currentCnt = getTxtCount(temp);

            if (currentCnt > 1) {
                currentCnt = currentCnt / 2;
            }

            if(currentCnt>0) {
                editDone.setTextColor(instance.getResources().getColor(R.color.common_text_color));
            }else if(currentCnt==0&&isRequired) {
                editDone.setTextColor(instance.getResources().getColor(R.color.base_text_hint_grey_color));
            }

            // The cursor position decides which character is removed when the limit is passed.
            selectionStart = txtEdit.getSelectionStart();
            selectionEnd = txtEdit.getSelectionEnd();

            // Deletes the character just before the cursor; both the delete and setText re-enter
            // this watcher, which recounts the shorter text before the cursor is moved to the end.
            if (selectionStart > 0 && selectionEnd > 0 && currentCnt > max) {
                Toast.makeText(instance, instance.getString(R.string.suggestion_edit_over_count), Toast.LENGTH_SHORT)
                        .show();

                s.delete(selectionStart - 1, selectionEnd);
                txtEdit.setText(s);
                txtEdit.setSelection(txtEdit.getText().length());
            }
            txtCount.setText(currentCnt + "/" + max);
        }
    };

    /**
     * Returns from the signature step to the text step: shrinks the content area to 230dp,
     * restores the counter, drops step to 1 and wipes the pad so a later return starts blank.
     */
    private void gotoSuggestion() {
        signView.setVisibility(View.GONE);
        txtEdit.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
        lp.height = DimenUtil.dp2px(230);
        contentView.setLayoutParams(lp);
        editDone.setText(instance.getText(R.string.common_next_btn_title));
        editCancel.setText(instance.getText(R.string.common_cancel_btn_title));
        txtCount.setText(currentCnt + "/" + max);
        editDone.setTextColor(instance.getResources().getColor(R.color.common_text_color));

        step--;
        signature.clearScreen();
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the id of the tapped view; taps on editPanel match none of the branches
        // and do nothing.
        int i = v.getId();
        if (i == R.id.editCancel) {
            if (step==1) {
                if (null != listener) {
                    listener.onCancel();
                }
                popupPanel.dismiss();
            } else if (step==2) {
                if(needSuggestion){//需要反馈意见时，若已有签名，提示用户是否返回意见编辑界面
                    // Asks first only when something is drawn; "yes" goes back to the text step
                    // and "no" keeps the signature.
                    if(!signature.isBlank()) {
                        PromptUtil.showCustomAlertMessage("", instance.getString(R.string.common_signature_cancel_note_msg),  instance.getString(R.string.common_yes_btn_title), instance.getString(R.string.common_no_btn_title), R.color.dialog_complete_btn_bule_color,  R.color.dialog_cancel_btn_color, instance, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                gotoSuggestion();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }, false);
                    }
                    else {
                        gotoSuggestion();
                    }
                }else{
                    // Without a text step there is nothing to go back to, so Cancel at step 2
                    // closes the panel.
                    if (null != listener) {
                        listener.onCancel();
                    }
                    popupPanel.dismiss();
                }

            }
        } else if (i == R.id.clearView) {
            signature.clearScreen();
        } else if (i == R.id.editDone) {
            if (step==1) {
                // Empty required text leaves the panel open with no message.
                if(isRequired&&currentCnt==0) return;

                // Moves to step 2: hides the keyboard, greys Done because the pad starts blank,
                // and relabels Cancel so it leads back to the text step.
                if(needSignature) {
                    editDone.setTextColor(instance.getResources().getColor(R.color.base_text_hint_grey_color));
                    InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtEdit.getWindowToken(), 0);

                    signView.setVisibility(View.VISIBLE);
                    txtEdit.setVisibility(View.GONE);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
                    lp.height = DimenUtil.dp2px(540);
                    contentView.setLayoutParams(lp);
                    editDone.setText(instance.getText(R.string.common_complete_btn_title));
                    editCancel.setText(instance.getText(R.string.common_last_btn_title));
                    txtCount.setText(instance.getText(R.string.common_signature_note_msg));
                    step++;
                }else {
                    // Text-only finish delivers the raw text; the halved count is used only for
                    // gating.
                    if (null != listener) {
                        listener.onResult(txtEdit.getText().toString());
                    }
                    popupPanel.dismiss();
                }
            } else if (step==2) {
                // A blank pad makes Done do nothing at step 2.
                if (!signature.isBlank()) {
                    // A random UUID name keeps each saved signature in its own file in the temp
                    // directory.
                    String signatureFilePath = Configuration.getTempDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".jpg";
                    signature.saveScreen(signatureFilePath);
                    // In signature-only mode the text field was never shown, so its contents are
                    // passed as they stand, usually empty.
                    String txt = txtEdit.getText().toString();
                    summitSignatureAndSendActionReq(signatureFilePath, txt);
                    // The panel closes at once; the result arrives later through the upload
                    // callback.
                    popupPanel.dismiss();
                }
            }
        }
    }

    public void showPopupWindow(boolean show) {
        // Shows the panel at the top-left of the stub's window when it is hidden; any other call,
        // including show=true while it is already showing, dismisses it.
        if (show && (null == popupPanel || !popupPanel.isShowing())) {
            // 判断弹窗显示的位置
            popupPanel.showAtLocation(stub, Gravity.NO_GRAVITY, 0, 0);
        } else {
            popupPanel.dismiss();
        }
    }

    /**
     * Weights each char by its UTF-8 length: three bytes count 2 and anything else counts 1, so
     * "a中" gives 3; empty or null input gives 0.
     */
    private int getTxtCount(String inputStr) {
        if (TextUtils.isEmpty(inputStr)) {
            return 0;
        }

        int orignLen = inputStr.length();
        int resultLen = 0;
        String tempStr = "";
        for (int i = 0; i < orignLen; i++) {
            tempStr = inputStr.substring(i, i + 1);
            try {
                if (tempStr.getBytes("utf-8").length == 3) {
                    resultLen += 2;
                } else {
                    resultLen += 1;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return resultLen;

    }

    private void summitSignatureAndSendActionReq(String signatureFilePath,
                                                 final String txt) {
        final String finalSignatureFilePath = signatureFilePath;
        // The upload runs through the shared FileTransferUtil instance, and its callback reaches
        // the listener after the popup has already closed.
        FileTransferUtil.getInstance().uploadCommonFile(finalSignatureFilePath,
                        instance, new FileTransferUtil.FileTransferCallBack() {
                            @Override
                            public void onResult(int errorCode, String fid) {
                                // 0: success, 1: failure, 2: cancelled
                                if (errorCode == 0) {
                                    listener.onResult(txt, fid);
                                } else if (errorCode == 1) {
                                    listener.onFail();
                                } else if (errorCode == 2) {
                                    listener.onCancel();
                                }
                            }
                        });
    }



}
