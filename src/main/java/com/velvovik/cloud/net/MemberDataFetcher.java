/*
 * Fetches member and group lists from the server through YKHttpEngine and stores them through
 * MemberDataManager. Most fetches check the response first: a null result, or a code other than
 * 200, throws GKException with the server's error code. This happens before anything is cleared,
 * so a failed request leaves stored data as it was. The library and group methods then clear the
 * stored set for that scope and rewrite it, which removes entries the server no longer returns.
 * Lists that can be long are read in pages of 500, with a 100 ms pause between requests, until a
 * page comes back shorter than 500.
 */
package com.velvovik.cloud.net;

import android.text.TextUtils;

import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.DialogMemberData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.GroupListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.data.RelativeGroupListData;
import com.velvovik.cloud.data.RelativeMemberListData;
import com.velvovik.cloud.exception.OauthException;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.exception.GKException;
import com.velvovik.library.util.DebugFlag;

import java.util.ArrayList;

public class MemberDataFetcher {
    private static final String TAG = "ContactMemberFetcher";

    private MemberDataFetcher() {
    }

    public static MemberDataFetcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    //联系人是按照库来分类的
    public void getMembersInLibrary(CompareMount mount) throws GKException {
        DebugFlag.logInfo(TAG, "getMembersInLibrary:" + mount.getMountId());

        // The request is keyed by the mount's org id, while storage below is keyed by ent id and
        // mount id.
        RelativeMemberListData memberListData = YKHttpEngine.getInstance().getMemberRelative(mount.getOrgId(), true, true);
        if (memberListData == null) {
            throw new GKException("getMembersInLibrary memberListData null");
        }

        if (memberListData.getCode() != 200) {
            throw new GKException("getMembersInLibrary errorcode:" + memberListData.getErrorCode());
        }

        // Clearing before saving makes the stored library list match the response exactly. Member
        // info and library membership are saved separately.
        MemberDataManager.getInstance().clearMemberInLibrary(mount.getEntId(), mount.getMountId());
        MemberDataManager.getInstance().saveMemberDataWithInfo(mount.getEntId(), memberListData.getList());
        MemberDataManager.getInstance().saveMemberInLibrary(mount.getEntId(), memberListData.getList());
    }

    public void getGroupsInLibrary(CompareMount mount) throws GKException {
        DebugFlag.logInfo(TAG, "getGroupsInLibrary:" + mount.getMountId());

        // Mounts without a positive ent id fetch and change nothing.
        if (mount.getEntId() > 0) {
            RelativeGroupListData groupListData = YKHttpEngine.getInstance().getGroupRelative(mount.getOrgId(), true);
            if (groupListData == null) {
                throw new GKException("getGroupsInLibrary RelativeGroupListData null");
            }

            if (groupListData.getCode() != 200) {
                throw new GKException("getGroupsInLibrary errorcode:" + groupListData.getErrorCode());
            }

            MemberDataManager.getInstance().clearGroupInLibrary(mount.getEntId(), mount.getMountId());
            MemberDataManager.getInstance().saveGroupsWithInfo(mount.getEntId(), groupListData.getList());
            MemberDataManager.getInstance().saveGroupInLibrary(mount.getEntId(), groupListData.getList());
        }
    }

    /**
     * Pages are gathered in memory and stored only after the last page, so an exception partway
     * through leaves stored data untouched. Example: 1230 members take requests at start 0, 500
     * and 1000; the third returns 230, which is under 500, so all 1230 are stored and returned.
     * Exactly 1000 members need a third, empty request to end the loop.
     */
    public ArrayList<MemberData> getMembersInGroup(int groupId, int entId) throws GKException {
        int start = 0;
        ArrayList<MemberData> groupMembers = new ArrayList<>();
        while (true) {
            MemberListData data = YKHttpEngine.getInstance().getMemberFromGroup(entId, groupId, start, 0, "", 0);
            if (data == null) {
                throw new GKException("getRootGroupMembers MemberListData null");
            }

            if (data.getCode() != 200) {
                throw new GKException("getRootGroupMembers errorcode:" + data.getErrorCode());
            }

            groupMembers.addAll(data.getList());

            if (data.getList().size() < 500) {
                MemberDataManager.getInstance().clearMemberDataInGroup(entId, groupId);
                MemberDataManager.getInstance().saveMemberData(entId, groupMembers);
                MemberDataManager.getInstance().saveMemberInGroup(entId, groupMembers, groupId);
                break;
            }

            start += 500;

            try {
                // Pause between page requests. An interrupt keeps the flag set and stops paging.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new GKException("getRootGroupMembers interrupted");
            }
        }
        return groupMembers;
    }

    /**
     * Reads a single page only. When the response holds 500 or more groups, nothing is stored and
     * null is returned, so callers must handle null.
     */
    public ArrayList<GroupData> getGroupInGroup(int groupId, int entId) throws GKException {
        GroupListData data = YKHttpEngine.getInstance().getGroupFromGroup(entId, groupId);
        if (data == null) {
            throw new GKException("getRootGroupMembers MemberListData null");
        }

        if (data.getCode() != 200) {
            throw new GKException("getRootGroupMembers errorcode:" + data.getErrorCode());
        }

        if (data.getList().size() < 500) {
            MemberDataManager.getInstance().clearGroupData(entId, groupId);
            MemberDataManager.getInstance().saveGroups(entId, data.getList());
            return data.getList();
        }

        return null;
    }

    /**
     * Saves the common contacts without clearing anything first.
     */
    public void getCommonMembers() throws GKException {
        MemberListData data = YKHttpEngine.getInstance().getCommonMembersList(true);
        if (data == null) {
            throw new GKException("getCommonMembers commonContact null");
        }

        if (data.getCode() != 200) {
            throw new GKException("getCommonMembers errorcode:" + data.getErrorCode());
        }

        MemberDataManager.getInstance().saveCommonContact(data.getList());
    }

    /**
     * An empty list returns before any request. Unlike the other fetches, a null or non-200
     * response ends the loop quietly instead of throwing, and an interrupted pause is printed
     * while paging continues.
     */
    public void getDialogMembersByIds(String dialogId, int entId, ArrayList<DialogMemberData> memberList) throws OauthException {
        int start = 0;
        String memberIdsStr = "";

        if (memberList.size() == 0) {
            return;
        }

        // Ids are joined with commas: members 3 and 7 give ",3,7", and substring(1) below drops
        // the leading comma to make "3,7".
        for (DialogMemberData dialogMemberData : memberList) {
            memberIdsStr += ("," + dialogMemberData.getMemberId());
        }
        if (TextUtils.isEmpty(memberIdsStr)) {
            return;
        }

        memberIdsStr = memberIdsStr.substring(1);

        ArrayList<MemberData> memberDatas = new ArrayList<>();

        while (true) {
            MemberListData data = YKHttpEngine.getInstance().getEntMembersByIds(entId, start, memberIdsStr);
            if (data == null || data.getCode() != 200) {
                break;
            }
            memberDatas.addAll(data.getList());
            if (data.getList().size() < 500) {
                break;
            }

            start += 500;

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void getMemberNameFromNet(String dialogId, int memberId) {
        YKHttpEngine.getInstance().getMemberInfo(0, memberId, new HttpEngine.DataListener() {
            @Override
            public void onReceivedData(int apiId, Object object, int errorId) {
                // A network failure or a missing object ends the callback without any action.
                if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE || object == null) {
                    return;
                }

                MemberData member = (MemberData) object;
                if (member.getCode() == 200) {
                }

            }

        });
    }

    private static class SingletonHolder {
        private static final MemberDataFetcher INSTANCE = new MemberDataFetcher();
    }
}
