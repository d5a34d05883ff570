/*
 * Builds a two-option popup titled with a phone number. One option starts a new-contact flow with
 * the stored name and number; the other adds the number to an existing contact. Both go through
 * PhoneBookMgr and can be started for a result with the given request code. Picking either option
 * dismisses the popup and clears the menu and the stored strings, so each instance serves a single
 * choice and show() must be called before that choice.
 */
package com.sellelor.uc.activity.call;

import android.app.Activity;
import android.view.View;

import com.sellelor.uc.R;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.contact.PhoneBookMgr;

public class AddPhoneAddrMenu {
    private static final String TAG = "AddPhoneAddrMenu";
    private String phoneNumber, userName;
    private MsgPopupMenu popMenu;
    private boolean addForResult;
    private int requestCode;

    /**
     * Plain start with no result expected: addForResult is false and requestCode is 0.
     */
    public AddPhoneAddrMenu(Activity context, String phoneNumber, String userName) {
        this(context, phoneNumber, userName, false, 0);
    }

    public AddPhoneAddrMenu(Activity context, String phoneNumber, String userName, boolean addForResult, int requestCode) {
        this.phoneNumber = phoneNumber;
        this.userName = userName;
        this.addForResult = addForResult;
        this.requestCode = requestCode;
        init(context);
    }

    private void init(Activity context) {
        // The popup is built once here; the cancel entry is made visible so the user can leave
        // without choosing.
        popMenu = new MsgPopupMenu(context);
        popMenu.setTitle(phoneNumber);
        popMenu.setMenu1(context.getString(R.string.uc_call_phonecontact_create_title), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneBookMgr.getInstance();
                // The new-contact path passes the user name; the existing-contact path below
                // passes only the number.
                PhoneBookMgr.addContacterIntent(v.getContext(), userName, phoneNumber, addForResult, requestCode);
                // Runs after the intent call because recycle() nulls the name and number that the
                // call reads.
                recycle();
            }
        });
        popMenu.setMenu2(context.getString(R.string.uc_call_phonecontact_addexist_title), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneBookMgr.getInstance();
                PhoneBookMgr.addExistContacterIntent(v.getContext(), phoneNumber, addForResult, requestCode);
                recycle();
            }
        });
        popMenu.setCancelMenuVisibility(true);
    }

    public void show() {
        // Keeps a second show() from opening the same popup again.
        if (!popMenu.isShowing()) {
            popMenu.show();
        }
    }

    private void recycle() {
        if (popMenu != null) {
            popMenu.dismiss();
            popMenu = null;
        }

        userName = null;
        phoneNumber = null;
    }
}
