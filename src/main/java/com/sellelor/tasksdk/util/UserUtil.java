/*
 * Static helpers for the task SDK's user layer: they build the client-info JSON used for
 * authorization, bind a member's avatar and display name to views, decide whether cached data may
 * serve an offline caller, filter and search member lists, and retry login from cached
 * credentials. Binding first looks the member up in CacheManager; on a miss it starts a
 * MemberLoadTask and applies the result only if the view's id tag still names the same member.
 * Every view-binding path stores the member id in the R.id.ts_item_id_tag tag before any
 * asynchronous work, and the load callbacks compare against that tag.
 */
package com.sellelor.tasksdk.util;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.User;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class UserUtil {
    private static final String TAG = UserUtil.class.getSimpleName();

    /**
     * Builds a JSON object with the OS SDK version, a fixed client type of 2, the device client id
     * and the app version name. If a put throws JSONException, the error is logged and the fields
     * already added are still serialized and returned.
     */
    public static String getAuthClientInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("os_version", String.valueOf(DeviceUtil.getSDKVersion()))//操作系统版本号
                    .put("client_type", 2)//客户端类型
                    .put("client_id", DeviceUtil.getClientID())//客户端id
                    .put("client_version", DeviceUtil.getClientVersionName(context));//客户端版本号
        } catch (JSONException e) {
            LogUtil.e(TAG, "getClientInfo->json exception: %s", e.getMessage());
        }
        // jsonObject is never null here, so serialization always goes through the instrumentation
        // helper's toString.
        return jsonObject instanceof JSONObject ? NBSJSONObjectInstrumentation.toString(jsonObject) : jsonObject.toString();
    }

    /**
     * 设置成员级别的显示（不显示me)
     */
    public static void setMemberName(TextView nameTV, long memberId) {
        // Passes false, so the current user's own entry shows their real user name rather than the
        // "me" string.
        setMemberName(nameTV, memberId, false);
    }

    /**
     * 设置成员级别的显示（显示me), 指定文本内容格式
     */
    public static void setMemberNameWithText(TextView nameTV, long memberId, int resID) {
        // Passes true, so the current user's own entry shows the "me" string inside the resID
        // format.
        setMemberNameWithText(nameTV, memberId, true, resID);
    }

    /**
     * 设置成员级别的显示（是否显示me)
     */
    public static void setMemberName(TextView nameTV, long memberId, boolean isMe) {
        setMemberInfo(null, nameTV, memberId, isMe);
    }

    /**
     * 设置成员级别的显示（是否显示me)
     */
    public static void setMemberNameWithText(TextView nameTV, long memberId, boolean isMe, int resID) {
        setMemberInfoWithText(null, nameTV, memberId, isMe, resID);
    }

    /**
     * 设置成员级别的头像和姓名展示
     *
     * @param specialMe true:显示特殊的~me; false:显示原始的用户名
     */
    public static void setMemberInfo(final ImageView avatarIV, final TextView nameTV, long memberId, final boolean specialMe) {
        // A cache hit binds synchronously; a miss falls through to an asynchronous load.
        Member member = CacheManager.instance().getMember(memberId);
        if (member != null) {//缓存找，性能优先
            if (nameTV != null) {
                // The tag is written on both branches so that a later async callback, possibly
                // from an earlier bind of the same view, can tell whether the view still belongs
                // to this member.
                nameTV.setTag(R.id.ts_item_id_tag, memberId);
            }
            if (avatarIV != null) {
                avatarIV.setTag(R.id.ts_item_id_tag, memberId);
            }
            setMemberInfo(avatarIV, nameTV, member, specialMe);
        } else {
            //更新关联的userId
            if (nameTV != null) {
                nameTV.setTag(R.id.ts_item_id_tag, memberId);
            }
            if (avatarIV != null) {
                avatarIV.setTag(R.id.ts_item_id_tag, memberId);
            }
            // The views and the flag are handed to the task and come back in params, in the order
            // avatar, name, specialMe.
            new MemberLoadTask(avatarIV, nameTV, specialMe) {
                @Override
                protected void onMemberLoad(boolean success, Member member, Object... params) {
                    ImageView avatarIV = (ImageView) params[0];
                    TextView nameTV = (TextView) params[1];
                    boolean specialMe = (Boolean) params[2];
                    Long tagId = null;
                    // The name view's tag is checked first; the avatar view's tag is used only
                    // when there is no name view.
                    if (nameTV != null) {//名字优先
                        tagId = (Long) nameTV.getTag(R.id.ts_item_id_tag);
                    } else {
                        tagId = (Long) avatarIV.getTag(R.id.ts_item_id_tag);
                    }
                    if (success) {
                        // Drops stale results: if a list row tagged 7 starts a load and is then
                        // rebound and tagged 9, the callback for member 7 sees tag 9 and only
                        // logs, so it does not overwrite the new binding.
                        if (tagId != null && tagId.longValue() == member.userId) {//回调id还是原来的id
                            UserUtil.setMemberInfo(avatarIV, nameTV, member, specialMe);
                        } else {
                            LogUtil.d(UserUtil.TAG, "onMemberLoad->memberId of %s not the original id %d", tagId, member.userId);
                        }
                    } else {
                        LogUtil.w(UserUtil.TAG, "onMemberLoad->load member[id = %s] failed", tagId);
                    }
                }
            }.loadMember(memberId);
        }
    }

    /**
     * 设置成员级别的头像和姓名展示
     *
     * @param specialMe true:显示特殊的~me; false:显示原始的用户名
     */
    public static void setMemberInfoWithText(final ImageView avatarIV, final TextView nameTV, long memberId, final boolean specialMe, final int resID) {
        Member member = CacheManager.instance().getMember(memberId);
        if (member != null) {//缓存找，性能优先
            if (nameTV != null) {
                nameTV.setTag(R.id.ts_item_id_tag, memberId);
            }
            if (avatarIV != null) {
                avatarIV.setTag(R.id.ts_item_id_tag, memberId);
            }
            setMemberInfoWithText(avatarIV, nameTV, member, specialMe, resID);
        } else {
            //更新关联的userId
            if (nameTV != null) {
                nameTV.setTag(R.id.ts_item_id_tag, memberId);
            }
            if (avatarIV != null) {
                avatarIV.setTag(R.id.ts_item_id_tag, memberId);
            }
            // Same flow as setMemberInfo, but the callback reads resID from the enclosing final
            // parameter rather than from params.
            new MemberLoadTask(avatarIV, nameTV, specialMe) {
                @Override
                protected void onMemberLoad(boolean success, Member member, Object... params) {
                    ImageView avatarIV = (ImageView) params[0];
                    TextView nameTV = (TextView) params[1];
                    boolean specialMe = (Boolean) params[2];
                    Long tagId = null;
                    if (nameTV != null) {//名字优先
                        tagId = (Long) nameTV.getTag(R.id.ts_item_id_tag);
                    } else {
                        tagId = (Long) avatarIV.getTag(R.id.ts_item_id_tag);
                    }
                    if (success) {
                        if (tagId != null && tagId.longValue() == member.userId) {//回调id还是原来的id
                            UserUtil.setMemberInfoWithText(avatarIV, nameTV, member, specialMe, resID);
                        } else {
                            LogUtil.d(UserUtil.TAG, "onMemberLoad->memberId of %s not the original id %d", tagId, member.userId);
                        }
                    } else {
                        LogUtil.w(UserUtil.TAG, "onMemberLoad->load member[id = %s] failed", tagId);
                    }
                }
            }.loadMember(memberId);
        }
    }

    /**
     * 设置成员级别的头像和姓名展示
     */
    public static void setMemberInfo(ImageView avatarIV, TextView nameTV, Member member, boolean specialMe) {
        if (avatarIV != null) {
            AvatarUtil.setAvatar(avatarIV, member.avatarUrl);
        }
        // "me" is used only when the caller asks for it and the member is the user id currently
        // held in CacheManager.
        boolean isSpecialShowMe = specialMe && (member.userId == CacheManager.instance().getUserId());
        if (nameTV != null) {
            // The localized "me" string is capitalized; otherwise the member's userName is shown
            // unchanged.
            nameTV.setText(isSpecialShowMe ? StrUtil.capitalize(nameTV.getContext().getString(R.string.ts_common_me)) : member.userName);
        }
    }

    /**
     * 设置成员级别的头像和姓名展示
     */
    public static void setMemberInfoWithText(ImageView avatarIV, TextView nameTV, Member member, boolean specialMe, int resID) {
        if (avatarIV != null) {
            AvatarUtil.setAvatar(avatarIV, member.avatarUrl);
        }
        boolean isSpecialShowMe = specialMe && (member.userId == CacheManager.instance().getUserId());
        if (nameTV != null) {
            String name = isSpecialShowMe ? StrUtil.capitalize(nameTV.getContext().getString(R.string.ts_common_me)) : member.userName;
            // The chosen name is the single format argument to the resID string, so a resource
            // such as "%1$s ..." receives "Me" or the user name.
            nameTV.setText(nameTV.getContext().getString(resID, name));
        }
    }

    /**
     * 客户端离线情况下，可否使用缓存数据
     */
    public static boolean canUseCacheIfOffline(long callerUserId) {
        // The cached id is the logged-in user as CacheManager currently knows it.
        long cacheUserId = CacheManager.instance().getUserId();
        LogUtil.d(TAG, "callerUserId: %d, cacheUserId: %d", callerUserId, cacheUserId);
        // True only when both ids are positive and equal and the user service's login error code
        // is not 15555. For example, caller 42 with cache 42 passes, while caller 42 with cache 0
        // or cache 43 fails.
        return callerUserId > 0L && cacheUserId > 0L
                && ServiceFactory.instance().getUserService().getLoginErrCode() != 15555
                && cacheUserId == callerUserId;
    }

    /**
     * 根据过滤条件筛选出需要的参与成员
     *
     * @param memberList 原始参与成员
     * @param subMemIds  过滤条件
     * @return 过滤后的参与成员
     */
    public static List<Member> subMemberList(List<Member> memberList, long[] subMemIds) {
        List<Member> list;
        // An empty member list or empty id filter yields a new empty list, never null.
        if (TxtUtil.isEmpty(memberList) || NumberUtil.isEmpty(subMemIds)) {
            list = new ArrayList<>(0);
        } else {
            list = new ArrayList<>(subMemIds.length);
            // The result keeps memberList's order, and each member is tested against the whole id
            // array.
            for (Member mem : memberList) {
                if (NumberUtil.contains(subMemIds, mem.userId)) {
                    list.add(mem);
                }
            }
        }
        return list;
    }

    public static Member getMember(List<Member> memberList, long memId) {
        Member member = null;
        // A non-positive id or an empty list is logged and gives null without scanning.
        if (TxtUtil.isEmpty(memberList) || memId <= 0L) {
            LogUtil.w(TAG, "invalid param of memberList: %s or memId: %d", memberList, memId);
        } else {
            boolean found = false;
            for (Member mem : memberList) {
                // Returns the first member whose userId matches; the found flag ends the loop
                // immediately after that match.
                if (mem.userId == memId) {
                    member = mem;
                    found = true;
                }
                if (found) {
                    break;
                }
            }
        }
        return member;
    }

    public static void retryLogin() {
        // Login can be retried only if the cached user still has its auth info.
        User user = CacheManager.instance().getUser();
        if (user != null && user.authInfo != null) {
            // The flag is set on the auth info before it is passed to login, so that login call
            // sees the attempt as manual.
            user.authInfo.isManualLogin = true;//标志为手动登录
            int callId = ServiceFactory.instance().getUserService().login(user.authInfo);
            LogUtil.i(TAG, "retry login callId: %d", callId);
        } else {
            LogUtil.e(TAG, "processSessionTimeout->not found user or authinfo from cache, user: %s", user);
            //通知账号错误到应用层
            ReturnData<User> returnData = new ReturnData<User>(13333);
            returnData.setTimestamp(1L);
            ServiceFactory.instance().getUserListener().onAuthorizeReturn(-1, returnData);
        }
    }
    public static long[] parseMemberIdsFromMembers(List<Member> memberList){
        long[] memberIds;
        // An empty list yields a zero-length array rather than null.
        if (TxtUtil.isEmpty(memberList)) {
            LogUtil.w(TAG, "invalid param of memberList empty");
            memberIds = new long[0];
        } else {
             memberIds = new long[memberList.size()];
            int i=0;
            // Ids are copied in list order, so members with ids 3 and 5 give [3, 5]; duplicates
            // are kept.
            for(Member member:memberList){
                memberIds[i++]=member.userId;
            }
        }
        return memberIds;
    }

}
