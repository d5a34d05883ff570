/*
 * Declares the action strings of data-differential messages and gathers them in ALL_ACT_ARR, which
 * the static initializer fills once when the class loads. Any lookup against the list compares
 * exact text, case included, so a constant's string and its list entry must stay identical.
 */
package com.velvovik.cloud.data;

import java.util.ArrayList;

public class DataDifferentialData {
    /**
     * 用来记录处理数据差异类型字符串的成员表
     */
    public static final ArrayList<String> ALL_ACT_ARR;

    /**
     * Enterprise, member and role change actions.
     */
    public static final String ACT_MODIFY_MEMBER = "modify_member";
    public static final String ACT_MODIFY_ENT_MEMBER = "modify_ent_member";
    public static final String ACT_MODIFY_ENT = "modify_ent";
    public static final String ACT_JOIN_ENT = "join_ent";
    public static final String ACT_QUIT_ENT = "quit_ent";
    public static final String ACT_ADD_ENT_ROLE = "add_ent_role";
    public static final String ACT_MODIFY_ENT_ROLE = "modify_ent_role";
    public static final String ACT_MODIFY_ORG_ROLE = "modify_org_role";
    public static final String ACT_DEL_ENT_ROLE = "del_ent_role";
    public static final String ACT_MODIFY_ORG_GROUP_ROLE = "modify_org_group_role";

    /**
     * Group membership actions, for plain groups and for groups inside an organization.
     */
    public static final String ACT_JOIN_GROUP = "join_group";
    public static final String ACT_QUIT_GROUP = "quit_group";
    public static final String ACT_JOIN_ORG_GROUP = "join_org_group";
    public static final String ACT_QUIT_ORG_GROUP = "quit_org_group";

    /**
     * Organization change actions, including deletion and state changes.
     */
    public static final String ACT_MODIFY_ORG = "modify_org";
    public static final String ACT_JOIN_ORG = "join_org";
    public static final String ACT_QUIT_ORG = "quit_org";
    public static final String ACT_DEL_ORG = "del_org";
    public static final String ACT_MODIFY_ORG_STATE = "modify_org_state";

    public static final String ACT_FAVORITE = "favorite";
    public static final String ACT_QUIT_DIALOG = "quit_dialog";

    /**
     * Actions for member-enterprise changes and API-originated changes.
     */
    public static final String ACT_MODIFY_MEMBER_ENT = "modify_member_ent";
    public static final String ACT_API_ENT = "api_ent";
    public static final String ACT_API_MEMBER = "api_member";

    public static final String ACT_ORG_INVITE = "org_invite";
    public static final String ACT_MEMBER_UPGRADE = "member_upgrade";
    public static final String ACT_NOTIFY_ADMIN = "notify_admin";

    /**
     * Device and session actions, plus service, forum reply and tutorial notices.
     */
    public static final String ACT_OFFLINE = "offline";
    public static final String ACT_BIND_DEVICE = "bind_device";

    public static final String ACT_SERVICE_OVERDUE = "service_overdue";
    public static final String ACT_BBS_REPLY = "bbs_reply";
    public static final String ACT_TUTORIAL = "tutorial";
    public static final String ACT_LOGIN_OTHER_PLACE = "login_other_place";
    public static final String ACT_LOGIN_DIFF_IP = "login_diff_ip ";

    static {
        // Runs once at class load, before any outside read of ALL_ACT_ARR, so the list is fully
        // populated when first seen.
        ALL_ACT_ARR = new ArrayList<String>();

        ALL_ACT_ARR.add(ACT_MODIFY_MEMBER);
        ALL_ACT_ARR.add(ACT_MODIFY_ENT);
        ALL_ACT_ARR.add(ACT_JOIN_ENT);
        ALL_ACT_ARR.add(ACT_MODIFY_ENT_MEMBER);
        ALL_ACT_ARR.add(ACT_QUIT_ENT);
        ALL_ACT_ARR.add(ACT_ADD_ENT_ROLE);
        ALL_ACT_ARR.add(ACT_MODIFY_ENT_ROLE);
        ALL_ACT_ARR.add(ACT_DEL_ENT_ROLE);

        ALL_ACT_ARR.add(ACT_JOIN_GROUP);
        ALL_ACT_ARR.add(ACT_QUIT_GROUP);

        ALL_ACT_ARR.add(ACT_MODIFY_ORG);
        ALL_ACT_ARR.add(ACT_JOIN_ORG);
        ALL_ACT_ARR.add(ACT_QUIT_ORG);
        ALL_ACT_ARR.add(ACT_DEL_ORG);
        ALL_ACT_ARR.add(ACT_MODIFY_ORG_ROLE);
        ALL_ACT_ARR.add(ACT_MODIFY_ORG_STATE);
        ALL_ACT_ARR.add(ACT_JOIN_ORG_GROUP);
        ALL_ACT_ARR.add(ACT_QUIT_ORG_GROUP);
        ALL_ACT_ARR.add(ACT_MODIFY_ORG_GROUP_ROLE);

        ALL_ACT_ARR.add(ACT_MODIFY_MEMBER_ENT);

        ALL_ACT_ARR.add(ACT_API_ENT);
        ALL_ACT_ARR.add(ACT_ORG_INVITE);
        ALL_ACT_ARR.add(ACT_MEMBER_UPGRADE);
        ALL_ACT_ARR.add(ACT_NOTIFY_ADMIN);
        ALL_ACT_ARR.add(ACT_API_MEMBER);

        ALL_ACT_ARR.add(ACT_OFFLINE);
        ALL_ACT_ARR.add(ACT_FAVORITE);
        ALL_ACT_ARR.add(ACT_QUIT_DIALOG);

        ALL_ACT_ARR.add(ACT_BIND_DEVICE);
        ALL_ACT_ARR.add(ACT_SERVICE_OVERDUE);
        ALL_ACT_ARR.add(ACT_BBS_REPLY);
        ALL_ACT_ARR.add(ACT_TUTORIAL);
        ALL_ACT_ARR.add(ACT_LOGIN_OTHER_PLACE);
        ALL_ACT_ARR.add(ACT_LOGIN_DIFF_IP);

    }
}
