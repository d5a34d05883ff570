/*
 * Adds members to a library through server requests, opens private chats, and handles the server's
 * replies by updating local stores and moving to the next screen. Each addLibraryMember call
 * stores the context, enterprise, mount and navigation type in fields. It then starts the request
 * through YKHttpEngine with this object as listener, and onReceivedData reads those same fields
 * back. The fields are overwritten on every call, so one helper tracks one pending request at a
 * time.
 */
package com.velvovik.cloud.callhelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.FileListActivity;
import com.velvovik.cloud.activitys.LibMemberActivity;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMemberData;
import com.velvovik.cloud.data.MemberAndOutIdData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.RelativeMemberData;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.net.ChatDataBaseManager;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.data.Selectable;
import com.velvovik.library.util.UtilDialog;

import java.util.ArrayList;

/**
 * Acts as its own HTTP listener, so each reply arrives on the same instance that stored the
 * request's context.
 */
public class MemberSelectHelper implements HttpEngine.DataListener {

    /**
     * Values for mType that choose where a successful add navigates; any other value, including
     * the default 0, matches no case and leaves the current screen in place.
     */
    public static final int TYPE_ADD_MEMBER_IN_LIBRARY_SETTING = 1;
    public static final int TYPE_ADD_MEMBER_WHEN_CREATE_LIBRARY = 2;

    private AsyncTask mCreateTask;
    private AsyncTask mAddLibMembersTask;

    /**
     * Request context copied in by the public methods and read when the reply arrives; mMountId
     * picks the mount whose member count is refreshed.
     */
    private int mEntId;
    private int mMountId;
    private int mType;
    private Context mContext;

    /**
     * Sends the member ids as one string; this overload sets neither mType nor mMountId, so the
     * reply handler uses whatever a previous call left there, or 0 on a new helper.
     */
    public void addLibraryMember(Context context, int entId, int orgId, String member_ids, int perm) {
        mContext = context;
        mEntId = entId;
        UtilDialog.showDialogLoading(context, context.getString(R.string.lib_setting_dialog_loading), mAddLibMembersTask);
        mAddLibMembersTask = YKHttpEngine.getInstance().addLibraryMember(orgId, member_ids, perm, this);
    }

    public void addLibraryMember(Context context, int entId, int orgId, int mountId, ArrayList<MemberAndOutIdData> outIdDatas, int perm, int type) {
        mContext = context;
        mEntId = entId;
        mType = type;
        mMountId = mountId;

        // A null or empty list is rejected with a toast before any dialog or request starts, so no
        // reply follows.
        if (outIdDatas == null || outIdDatas.size() == 0){

            UtilDialog.showNormalToast("Error member data");
            return;
        }

        UtilDialog.showDialogLoading(context, context.getString(R.string.lib_setting_dialog_loading), mAddLibMembersTask);
        mAddLibMembersTask = YKHttpEngine.getInstance().addLibraryMember(orgId, outIdDatas, perm, this);
    }

    public void createDialog(Context context, ArrayList<Selectable> selectDatas, int entId, String title) {
        mContext = context;
        int memberId = YKHttpEngine.getInstance().getMemberId();
        createMultiDialog(context, memberId, selectDatas, entId, title);
    }

    public void createSingleDialog(Context context, MemberData memberData) {
        int memberId = YKHttpEngine.getInstance().getMemberId();
        createSingleDialog(context, memberId, memberData);
    }

    /**
     * The context must be an Activity, because it is cast and finished once the chat screen
     * starts.
     */
    private void createSingleDialog(Context context, int memberId, MemberData contactMemberData) {
        int dstMemberId = contactMemberData.getMemberId();

        DialogData dialogData = new DialogData();
        // Puts the smaller id first so both members derive the same dialog id: ids 7 and 3 give
        // "private:3&7" whichever side opens it, and equal ids give "private:7&7".
        dialogData.setId("private:" + (memberId > dstMemberId ? (dstMemberId + "&" + memberId) : (memberId + "&"
                + dstMemberId)));
        dialogData.setType("private");
        dialogData.setName(contactMemberData.getName());
        dialogData.setCreator("" + memberId);
        dialogData.setAvatar(contactMemberData.getAvatarUrl());

        Intent intent = new Intent(context, DialogMessageActivity.class);
        intent.putExtra("dialog_data", dialogData);
        intent.putExtra("ent_id", contactMemberData.getEntId());
        ArrayList<DialogMemberData> memberDatas = new ArrayList<>();

        DialogMemberData member_1 = new DialogMemberData();
        member_1.setName(contactMemberData.getName());
        member_1.setMemberId(contactMemberData.getMemberId());
        memberDatas.add(member_1);

        String name = YKHttpEngine.getInstance().getMemberName();
        DialogMemberData member_2 = new DialogMemberData();
        member_2.setName(name);
        member_2.setMemberId(memberId);
        memberDatas.add(member_2);

        intent.putExtra("member_datas", memberDatas);
        intent.putExtra("will_create_if_not_exist", true);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Every selected item must be a MemberData, otherwise the cast throws ClassCastException.
     */
    private void createMultiDialog(Context context, int memberId, ArrayList<Selectable> selectDatas, int entId, String title) {
        int member_id;
        UtilDialog.showDialogLoading(context, context.getString(R.string.tip_is_creating), mCreateTask);
        ArrayList<Integer> memberIds = new ArrayList<>();
        for (Selectable selectData : selectDatas) {
            MemberData memberData = (MemberData) selectData;
            member_id = memberData.getMemberId();
            memberIds.add(member_id);
        }
        // Appends the signed-in member only if not already selected, so that id is never
        // duplicated: selection [4,9] with own id 9 stays [4,9], and with own id 2 it becomes
        // [4,9,2].
        if (!memberIds.contains(memberId))
            memberIds.add(memberId);
    }

    public void closeRequest() {
        if (mAddLibMembersTask != null) {
            mAddLibMembersTask.cancel(true);
        }
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorCode) {
        // 关闭动画
        UtilDialog.dismissLoadingDialog(mContext);
        // ERROR_NETWORK_UNAVAILABLE is shown as the network being unavailable, and apiId is not
        // examined.
        if (errorCode == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_ADD_LIB_MEMBER) {
            if (data != null) {
                RelativeMemberListData relativeData = (RelativeMemberListData) data;
                // Only code 200 counts as success; any other code shows the server's message and
                // skips the local updates and navigation.
                if (relativeData.getCode() == 200) {
                    ArrayList<RelativeMemberData> relativeDataList = relativeData.getList();
                    // An empty result list skips the database work but still shows the success
                    // toast and navigates.
                    if (relativeDataList.size() > 0) {
                        // The old count is read before saving so it can be compared with the
                        // recount below.
                        CompareMount mount = MountDataBaseManager.getInstance().getMountByMountId(mMountId);
                        int oldMemberCount = mount.getMemberCount();

                        MemberDataManager.getInstance().saveMemberDataWithInfo(mount.getEntId(), relativeDataList); //确保成员数据在
                        MemberDataManager.getInstance().saveMemberInLibrary(mEntId, relativeDataList);
                        //获取库成员数并更新本地库数据信息
                        int memberCount = MemberDataManager.getInstance().getLibMemberCount(mEntId, mMountId);
                        // The count is recomputed from the stored library members after both saves
                        // and then written to the mount record.
                        MountDataBaseManager.getInstance().updateMountMemberCount(mMountId, memberCount);

                        // Notifies the file list only when the library goes from one member or
                        // fewer to several: old 1 and new 3 notifies, old 2 and new 3 does not.
                        if (oldMemberCount <= 1 && memberCount > 1) {
                            FileListActivity.notifyLibraryFileList(GKApplication.getInstance(), mount.getMountId());
                        }
                    }

                    UtilDialog.showNormalToast(R.string.contact_add_successful_toast);

                    Intent newIntent = new Intent();
                    switch (mType) {
                        case TYPE_ADD_MEMBER_IN_LIBRARY_SETTING:
                            newIntent.setClass(mContext, LibMemberActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an existing LibMemberActivity from
                            // the back stack, closing the activities above it and handing it the
                            // intent instead of creating a new one.
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            newIntent.putExtra("refresh_view", 0);
                            mContext.startActivity(newIntent);
                            break;
                        case TYPE_ADD_MEMBER_WHEN_CREATE_LIBRARY:
                            newIntent.setClass(mContext, FileListActivity.class);
                            newIntent.putExtra("mount_id", mMountId);
                            newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            mContext.startActivity(newIntent);
                            ((Activity) mContext).finish();
                            break;
                    }
                } else {
                    UtilDialog.showNormalToast(relativeData.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        } else if (apiId == YKHttpEngine.API_ID_CREATE_DIALOG) {
            if (data != null) {
                DialogData dialogData = (DialogData) data;
                if (dialogData.getCode() == 200) {
                    ArrayList<DialogData> dialogDatas = new ArrayList<>();
                    dialogDatas.add(dialogData);
                    ArrayList<DialogMemberData> memberDatas = dialogData.getMemberList();
                    // Each member's name is replaced with the locally stored name for that
                    // enterprise before the dialog is saved.
                    for (DialogMemberData memberData : memberDatas) {
                        int entId = dialogData.getEntId();
                        int memberId = memberData.getMemberId();
                        String name = MemberDataManager.getInstance().getMemberNameFromEnt(entId, memberId);
                        memberData.setName(name);
                    }
                    // The dialog is written to the chat database before its screen opens; mContext
                    // must be an Activity, because it is finished afterwards.
                    ChatDataBaseManager.getInstance().insertDialogs(dialogDatas);
                    Intent intent = new Intent(mContext, DialogMessageActivity.class);
                    intent.putExtra("dialog_data", dialogData);
                    mContext.startActivity(intent);
                    ((Activity) mContext).finish();
                } else {
                    UtilDialog.showNormalToast(dialogData.getErrorMsg());
                }
            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }
}
