/*
 * Static helpers that keep chat discussion groups in step with cloud library groups. They delegate
 * add, delete and create to DiscussionMgr and log each outcome. createDiscussionByMountInfo is the
 * entry point for a mount description JSON: it reads the mount ID, url and name, builds the member
 * list with parseMemberList, and calls createGroup. createGroup appends the current user before
 * asking DiscussionMgr to create the discussion. Results come back as ReturnMessage codes: 101 for
 * empty input, 102 for any exception and -1 for too few members.
 */
package com.sellelor.uc.biz.yunku;

import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云群组服务类
 */
@NBSInstrumented
public class CloudGroupUtil
{
    private static final String TAG = "CloudGroupUtil";

    /**
     * The private constructor keeps this helper from being instantiated.
     */
    private CloudGroupUtil()
    {

    }

    /**
     * 添加YUNKU群的群成员
     * 
     * @param discussionId
     * @param selectedContacters
     */
    public static void addMemberToGroup(int discussionId, List<Contacter> selectedContacters)
    {
        // The result is only logged and not returned, so callers cannot see whether the add
        // succeeded.
        ReturnMessage result = DiscussionMgr.getInstance().addMember(discussionId, selectedContacters);
        if(result.isSuccessFul())
        {
            LogUtil.i(TAG, "addMemberToGroup->success, add member count: %d", selectedContacters.size());
        }
        else
        {
            LogUtil.e(TAG, "addMemberToGroup->failure, errorCode: %d", result.errorCode);
        }
    }

    /**
     * 从YUNKU群中删除群成员
     * 
     * @param discussionId
     * @param selectedContacters
     */
    public static void delMemberFromGroup(int discussionId, List<Contacter> selectedContacters)
    {
        //计算要删除成员的ID数组
        List<Integer> userIds = new ArrayList<Integer>(selectedContacters.size());
        // deleteMember takes user IDs rather than Contacter objects, so the IDs are collected
        // first.
        for (Contacter contacter : selectedContacters)
        {
            userIds.add(contacter.userID);
        }

        ReturnMessage result = DiscussionMgr.getInstance().deleteMember(discussionId, userIds, 0);
        if(result.isSuccessFul())
        {
            LogUtil.i(TAG, "delMemberFromGroup->success, del member count: %d", selectedContacters.size());
        }
        else
        {
            LogUtil.e(TAG, "delMemberFromGroup->failure, errorCode: %d", result.errorCode);
        }
    }

    public static ReturnMessage createGroup(String groupName, List<Contacter> selectedContacters, int mountId,
        String iconUrl)
    {
        // The current user is appended to the caller's list, which changes it in place; the list
        // must be non-null and modifiable. mountId and iconUrl tie the new discussion to the cloud
        // library.
        UserInfo user = MyApplication.getInstance().getUserInfo();

        selectedContacters.add(user);

        ReturnMessage result = DiscussionMgr.getInstance().createDiscussion(selectedContacters, groupName,
                1, 3, iconUrl, mountId, false);
        if(result.isSuccessFul())
        {
            LogUtil.i(TAG, "createGroup->success");
        }
        else
        {
            LogUtil.e(TAG, "createGroup->failure, errorCode: %d", result.errorCode);
        }
        return result;
    }

    /**
     * 解析成员列表
     * 
     * @param memberArray
     * @return
     */
    public static List<Contacter> parseMemberList(JSONArray memberArray)
    {
        // Returns null, not an empty list, for a null or empty array. Each entry needs an int
        // member_id and a member_name. An entry missing either one throws, is logged and skipped,
        // so three entries with one lacking member_name give a list of two. A "permissions" value
        // of ent_org, in any case, sets isAdmin to 1.
        List<Contacter> contactList = null;
        if (memberArray != null && memberArray.length() > 0)
        {
            int length = memberArray.length();
            contactList = new ArrayList<Contacter>(length);
            for (int i = 0; i < length; i++)
            {
                try
                {
                    JSONObject jsonObject = memberArray.getJSONObject(i);
                    Contacter user = new Contacter();
                    user.userID = jsonObject.getInt("member_id");
                    user.realName = jsonObject.getString("member_name");
                    
                    String permission = jsonObject.optString("permissions");
                    if ("ent_org".equalsIgnoreCase(permission))
                    {
                        user.isAdmin = 1;
                    }
                    else
                    {
                        user.isAdmin = 0;
                    }
                    contactList.add(user);
                }
                catch (JSONException e)
                {
                    LogUtil.e(TAG, "parseMemberList->exception: %s", e.getMessage());
                    continue;
                }
            }
        }
        else
        {
            LogUtil.i(TAG, "parseMemberList->invalid param of array null or empty: %s", memberArray);
        }
        return contactList;
    }

    /**
     * 解析mount_info并创建对应的讨论组
     * 
     * @param mountInfo
     * @return
     */
    public static ReturnMessage createDiscussionByMountInfo(String mountInfo)
    {
        ReturnMessage message = null;

        // Empty input returns code 101 without attempting to parse.
        if (TextUtils.isEmpty(mountInfo))
        {
            LogUtil.w(TAG, "parseMountInfoToDiscussion->invalid param null");
            message = new ReturnMessage(101);
            return message;
        }
        try
        {
            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(mountInfo);
            Discussion discussion = new Discussion();

            int mountId = jsonObject.optInt("mount_id");
            String url = jsonObject.optString("url");
            String name = jsonObject.optString("mount_name");
            List<Contacter> list = parseMemberList(jsonObject.optJSONArray("list"));

            //参与者数量
            int count = 0;
            // An explicit "count" wins over the parsed list size; for example, count 5 with a
            // one-member list still creates the group. The count must be above 1, otherwise the
            // result is -1.
            if (jsonObject.has("count"))
            {
                count = jsonObject.optInt("count");
            }
            else if (list != null)
            {
                count = list.size();
            }

            if (count > 1)
            {
                message = CloudGroupUtil.createGroup(name, list, mountId, url);
            }
            else
            {
                LogUtil.w(TAG, "parseMountInfoToDiscussion->invalid member count:%d", count);
                message = new ReturnMessage(-1);
            }
        }
        catch (Exception e)
        {
            LogUtil.e(TAG, "parseMountInfoToDiscussion->exception: %s", e.getMessage());
            message = new ReturnMessage(102);
        }

        return message;
    }

}
