package com.sellelor.uc.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.sellelor.uc.R;

/**
 * 底部弹出的选项菜单：标题、最多五个菜单项和取消按钮。
 * 菜单项的id为common_menu_btn1..5，点击事件交给调用者的监听
 */
public class MsgPopupMenu {

    private final Dialog dialog;
    private final TextView titleTV;
    private final Button[] menuBtns = new Button[5];
    private final Button cancelBtn;

    public MsgPopupMenu(Context context) {
        dialog = new Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        View contentView = LayoutInflater.from(context).inflate(R.layout.uc_msg_popup_menu, null);
        titleTV = (TextView) contentView.findViewById(R.id.uc_popup_menu_title);
        menuBtns[0] = (Button) contentView.findViewById(R.id.common_menu_btn1);
        menuBtns[1] = (Button) contentView.findViewById(R.id.common_menu_btn2);
        menuBtns[2] = (Button) contentView.findViewById(R.id.common_menu_btn3);
        menuBtns[3] = (Button) contentView.findViewById(R.id.common_menu_btn4);
        menuBtns[4] = (Button) contentView.findViewById(R.id.common_menu_btn5);
        cancelBtn = (Button) contentView.findViewById(R.id.common_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        dialog.setContentView(contentView);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setTitle(String title) {
        titleTV.setText(title);
        titleTV.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    public void setCancelMenuVisibility(boolean visible) {
        cancelBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setMenu(int index, String text, final View.OnClickListener listener, final boolean dismissOnClick) {
        Button btn = menuBtns[index];
        btn.setText(text);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnClick) {
                    dismiss();
                }
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void setMenu1(String text, View.OnClickListener listener) {
        setMenu(0, text, listener, false);
    }

    public void setMenu1(String text, View.OnClickListener listener, boolean dismissOnClick) {
        setMenu(0, text, listener, dismissOnClick);
    }

    public void setMenu2(String text, View.OnClickListener listener) {
        setMenu(1, text, listener, false);
    }

    public void setMenu2(String text, View.OnClickListener listener, boolean dismissOnClick) {
        setMenu(1, text, listener, dismissOnClick);
    }

    public void setMenu3(String text, View.OnClickListener listener) {
        setMenu(2, text, listener, false);
    }

    public void setMenu4(String text, View.OnClickListener listener) {
        setMenu(3, text, listener, false);
    }

    public void setMenu5(String text, View.OnClickListener listener) {
        setMenu(4, text, listener, false);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
