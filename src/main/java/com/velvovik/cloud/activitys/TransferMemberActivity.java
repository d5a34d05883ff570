/*
 * Removes a member from an enterprise's contacts while naming another member as the transfer
 * target. The member to remove arrives in the launch intent. The replacement arrives later through
 * onNewIntent under the same "member_data" key, after the select row has opened
 * MemberSelectActivity. Confirming sends one delContactMember request carrying both member ids.
 * onReceivedData finishes the flow, updating the local member cache and closing with RESULT_OK
 * only when the reply code is 200.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.data.BaseData;
import com.velvovik.library.dialog.DialogHelper;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

@NBSInstrumented
public class TransferMemberActivity extends BaseActionBarActivity implements HttpEngine.DataListener, View.OnClickListener{

    private View mRl_selectBtn;
    private View mRl_okBtn;
    private TextView mTv_memberName; //转让后的新管理员name.
    private MemberData mTransferMemberData; //转让后的新管理员data.
    private MemberData mRemoveMemberData; //要移除的管理员Data
    /**
     * Kept so onDestroy can cancel the request if the screen closes before the reply arrives.
     */
    private AsyncTask mRemoveContactMemberTask;
    private int mEntId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_transfer_member);
        setTitle(R.string.yk_transfer_member_title);
        // The launch intent must carry "member_data"; the enterprise id used for the picker, the
        // request and the cache update all comes from this member.
        mRemoveMemberData = getIntent().getParcelableExtra("member_data");
        mEntId=mRemoveMemberData.getEntId();
        mRl_selectBtn = findViewById(R.id.transfer_member_select_rl);
        mRl_okBtn = findViewById(R.id.transfer_member_ok_rl);
        mTv_memberName = (TextView) findViewById(R.id.transfer_member_select_name_tv);
        mRl_selectBtn.setOnClickListener(this);
        mRl_okBtn.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mTransferMemberData = intent.getParcelableExtra("member_data");
        mTv_memberName.setText(mTransferMemberData.getName());
        super.onNewIntent(intent);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if (id == R.id.transfer_member_select_rl) {
            ArrayList<MemberData> existDatas = new ArrayList<>();
            // The member being removed is the only entry handed over as "member_in_dialog",
            // together with the enterprise id and check mode 15.
            existDatas.add(mRemoveMemberData);
            Intent intent = new Intent(this, MemberSelectActivity.class);
            intent.putExtra("ent_id", mEntId);
            intent.putExtra("member_in_dialog", existDatas);
            intent.putExtra("check_mode", 15);
            startActivity(intent);
        } else if (id == R.id.transfer_member_ok_rl) {
            // Confirming with no replacement chosen only shows a tip dialog; no request is sent.
            if (mTransferMemberData == null) {
                DialogHelper ss = DialogHelper.build(TransferMemberActivity.this).setMessage(R.string.yk_transfer_member_tip);
                ss.setOnPositiveListener(null);
                ss.create().show();
            }else {
                // The warning names the member being removed, and the request goes out only from
                // its positive button.
                DialogHelper cr = DialogHelper.build(TransferMemberActivity.this).setMessage(String.format(getString(R.string.yk_transfer_member_warn), mRemoveMemberData.getName()));
                cr.setOnNegativeListener(null);
                cr.setOnPositiveListener(new DialogHelper.DialogBtnListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface) {
                        UtilDialog.showDialogLoading(TransferMemberActivity.this, TransferMemberActivity.this.getString(R.string.tip_is_loading), mRemoveContactMemberTask);
                        // The removed member's id is sent as a string and the replacement's id as
                        // is; the reply reaches onReceivedData as API_ID_DEL_CONTACT_MEMBER.
                        mRemoveContactMemberTask = YKHttpEngine.getInstance().delContactMember(mEntId, mRemoveMemberData.getMemberId() + "", mTransferMemberData.getMemberId(), TransferMemberActivity.this);
                    }
                });
                cr.create().show();
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onReceivedData(int apiId, Object obj, int errorCode) {
        // The loading dialog is closed first on every outcome. ERROR_NETWORK_UNAVAILABLE is
        // reported as no network. For API_ID_DEL_CONTACT_MEMBER, only code 200 removes the member
        // from the local cache, returns RESULT_OK and closes the screen. A null reply counts as a
        // server connection failure.
        UtilDialog.dismissLoadingDialog(this);
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE){
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);

        }else if (apiId == YKHttpEngine.API_ID_DEL_CONTACT_MEMBER){
            if (obj != null){
                BaseData data = (BaseData) obj;
                if (data.getCode() == 200){
                    // The cache removal uses the same enterprise id that was sent with the
                    // request.
                    MemberDataManager.getInstance().delContactMember(mEntId, mRemoveMemberData);
                    setResult(RESULT_OK);
                    UtilDialog.showNormalToast(R.string.contact_del_successful_toast);
                    finish();
                }else {
                    UtilDialog.showNormalToast(data.getErrorMsg());
                }
            }else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending request when the screen is destroyed.
        if (mRemoveContactMemberTask!=null) mRemoveContactMemberTask.cancel(true);
    }
}
