/*
 * Reuses InvitationNodeFragment unchanged and adds one mutable static counter, joinUserCount,
 * starting at zero.
 */
package com.cydelix.tangmeeting.invitation;

import com.cydelix.tangmeeting.invitation.newnode.InvitationNodeFragment;

/**
 * 邀请的第一层：企业通讯录的根节点。joinUserCount为已入会人数，计入邀请上限。
 */
public class InvitationFragment extends InvitationNodeFragment {
    public static int joinUserCount = 0;
}
