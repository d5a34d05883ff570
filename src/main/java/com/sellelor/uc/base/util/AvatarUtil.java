/*
 * Puts avatar and icon images for contacts, apps, groups, projects, multi-person chats,
 * conferences, files and phone contacts onto Android views. Address-based calls first pass the
 * address through UCSDK.replaceFsUrl. A usable address goes to ImageUtil.displayImage with a
 * cached default bitmap, and an empty or invalid one shows a default drawable directly. Id-based
 * calls read ContacterMgr's cache and, on a miss or always, start an avatar task on
 * ThreadPool.AVATAR_THREAD_POOL. State is shared through ImageUtil's bitmap cache, keyed by the
 * DEFAULT_* strings, and through view tags (the plain tag, FinalBitmap's load-task key,
 * multichat_avatar_tag, group_avatar_tag). Conference messages store a compact
 * "canceled#gnet#startTime" string built by buildConfMsgAvatar and decoded by showConfMsgIcon.
 */
package com.sellelor.uc.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.contact.AppLogoTask;
import com.sellelor.uc.activity.contact.ContacterAvatarTask;
import com.sellelor.uc.activity.contact.ContacterTask;
import com.sellelor.uc.activity.contact.DiscussionAvatarTask;
import com.sellelor.uc.activity.contact.MultiChatAvatarTask;
import com.sellelor.uc.adapter.SessionMsgAdapter;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.MemberInfo;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.sdk.UCSDK;
import com.sellelor.uc.thrift.PresenceType;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import net.tsz.afinal.FinalBitmap;

/**
 * 统一处理头像问题
 */
@NBSInstrumented
public class AvatarUtil {

    public static final String TAG = "AvatarUtil";

    /**
     * This field and the other DEFAULT_* strings join a fixed prefix to a drawable resource id.
     * Here they serve only as keys into ImageUtil's bitmap cache, so each getDefault*Bitmap method
     * decodes its drawable once and reuses it.
     */
    public static String DEFAULT_AVATAR_URL = "http://com.sellelor.uc/file/" + R.drawable.im_contacter_card_default_portrait;

    // project默认图标
    public static String DEFAULT_PROJECT_AVATAR_URL = "http://com.sellelor.uc/file/" + R.drawable.group_project_default_icon;

    // 会议首页本地默认图标
    public static String DEFAULT_CLOUDGROUP_AVATAR_URL = "http://com.sellelor.uc/file/" + R.drawable.cloud_group_default_icon;

    // bbs主题默认图标
    public static String DEFAULT_BBS_ATTACH_AVATAR_URL = "http://com.sellelor.uc/file/" + R.drawable.albums_default_icon;

    // 默认Discussion图标
    public static String DEFAULT_GROUP_AVATAR_URL = "http://com.sellelor.uc/file/" + R.drawable.group_default_icon;

    /**
     * 设置联系人头像
     * 
     * @param avatarIV avatar view field
     * @param localAvatar local avatar
     * @param avatarUri 头像地址，为空时显示默认头像
     */
    public static void setContacterAvatar(final ImageView avatarIV, String localAvatar, String avatarUri) {
        // The address is resolved before the null check on the view; an empty result selects the
        // bundled default portrait instead of a network load.
        final String avatarFullUrl = UCSDK.replaceFsUrl(avatarUri);
        if (avatarIV == null) {
            LogUtil.w(TAG, "avatarIV is null");
            return;
        }

        // Resets the view's plain tag to 0 before display; the id-based overload below does the
        // same on its cached path.
        avatarIV.setTag(0);
        avatarIV.setVisibility(View.VISIBLE);
        // 有用户头像
        if (!TextUtils.isEmpty(avatarFullUrl)) {
            // The same cached default portrait is passed for both bitmap arguments, so
            // getDefaultBitmap decodes the resource at most once while it stays cached.
            ImageUtil.displayImage(avatarIV, avatarFullUrl, getDefaultBitmap(), getDefaultBitmap());
        } else {
            // On the no-address path the FinalBitmap load-task key is cleared before the static
            // resource is set, the same step every default path in this class takes.
            avatarIV.setTag(FinalBitmap.imageViewLoadAndDisplayTaskId, null);
            avatarIV.setImageResource(R.drawable.im_contacter_card_default_portrait);
        }
    }

    /**
     * Works like the address-based contact variant, but falls back to msg_apply and does not reset
     * the plain tag.
     */
    public static void setAppAvatar(final ImageView avatarIV, String avatarUri) {
        final String avatarFullUrl = UCSDK.replaceFsUrl(avatarUri);
        if (avatarIV == null) {
            return;
        }

        avatarIV.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(avatarFullUrl)) {
            // This fallback bitmap is decoded from resources on every call with a non-empty
            // address and is not put into ImageUtil's cache, unlike the getDefault* bitmaps.
            Bitmap loadFailBitmap = NBSBitmapFactoryInstrumentation.decodeResource(MyApplication.getInstance().getResources(), R.drawable.msg_apply);

            ImageUtil.displayImage(avatarIV, avatarFullUrl, loadFailBitmap, loadFailBitmap);
        } else {
            avatarIV.setTag(FinalBitmap.imageViewLoadAndDisplayTaskId, null);
            avatarIV.setImageResource(R.drawable.msg_apply);
        }
    }

    /**
     * Shows a fixed drawable with no address lookup, after clearing the FinalBitmap load-task key
     * like the other default paths.
     */
    public static void setAvatar(ImageView avatarIV, int resID) {
        if (avatarIV == null) {
            return;
        }

        avatarIV.setVisibility(View.VISIBLE);
        avatarIV.setTag(FinalBitmap.imageViewLoadAndDisplayTaskId, null);
        avatarIV.setImageResource(resID);
    }

    /**
     * 设置缓存头像
     * 
     * @param avatarIV
     * @param avatarUri
     */
    public static void setCacheAvatar(ImageView avatarIV, String avatarUri) {
        // The view is dereferenced without a null check, so callers must pass a non-null view. The
        // cache is looked up with avatarUri itself as the key.
        avatarIV.setTag(FinalBitmap.imageViewLoadAndDisplayTaskId, null);
        Bitmap thumbBmp = ImageUtil.getBitmapFromCache(avatarUri, false);
        if (thumbBmp == null) {
            // On a cache miss a thumbnail is generated from avatarUri, shown, and then cached
            // under the same key, so the next call for that uri takes the else branch.
            thumbBmp = ImageUtil.generateImgThumb(avatarUri);
            avatarIV.setImageBitmap(thumbBmp);
            ImageUtil.addImageToCache(avatarUri, thumbBmp);
        } else {
            avatarIV.setImageBitmap(thumbBmp);
        }
    }

    /**
     * 获取联系人头像默认图像
     * 
     * @return
     */
    public static Bitmap getDefaultBitmap() {
        // Lazy decode-and-cache: the first call decodes the portrait and stores it under
        // DEFAULT_AVATAR_URL, and later calls get the cached bitmap while the cache still holds
        // it.
        Bitmap bmp = ImageUtil.getBitmapFromCache(DEFAULT_AVATAR_URL, false);
        if (bmp == null) {
            bmp = NBSBitmapFactoryInstrumentation.decodeResource(MyApplication.getInstance().getResources(),
                    R.drawable.im_contacter_card_default_portrait);

            ImageUtil.addImageToCache(DEFAULT_AVATAR_URL, bmp);
        }

        return bmp;
    }

    /**
     * 获取project默认头像
     * 
     * @return
     */
    public static Bitmap getDefaultProjectBitmap() {
        // Same lazy decode-and-cache pattern as getDefaultBitmap, keyed by
        // DEFAULT_PROJECT_AVATAR_URL. setProjectAvatar uses it as the placeholder.
        Bitmap bmp = ImageUtil.getBitmapFromCache(DEFAULT_PROJECT_AVATAR_URL, false);
        if (bmp == null) {
            bmp = NBSBitmapFactoryInstrumentation.decodeResource(MyApplication.getInstance().getResources(), R.drawable.group_project_default_icon);

            ImageUtil.addImageToCache(DEFAULT_PROJECT_AVATAR_URL, bmp);
        }

        return bmp;
    }

    /**
     * 获取BBS图片默认图像
     * 
     * @return
     */
    public static Bitmap getDefaultBBSImgBitmap() {
        Bitmap bmp = ImageUtil.getBitmapFromCache(DEFAULT_BBS_ATTACH_AVATAR_URL, false);
        if (bmp == null) {
            bmp = NBSBitmapFactoryInstrumentation.decodeResource(MyApplication.getInstance().getResources(), R.drawable.albums_default_icon);

            ImageUtil.addImageToCache(DEFAULT_BBS_ATTACH_AVATAR_URL, bmp);
        }

        return bmp;
    }

    /**
     * 获取群组默认图像
     * 
     * @return
     */
    public static Bitmap getDefaultGroupBitmap() {
        // Cached group placeholder, used by setGroupAvatar and by the single-image branch of the
        // address-based setMultiChatAvatar.
        Bitmap bmp = ImageUtil.getBitmapFromCache(DEFAULT_GROUP_AVATAR_URL, false);
        if (bmp == null) {
            bmp = NBSBitmapFactoryInstrumentation.decodeResource(MyApplication.getInstance().getResources(), R.drawable.group_default_icon);

            ImageUtil.addImageToCache(DEFAULT_GROUP_AVATAR_URL, bmp);
        }

        return bmp;
    }

    /**
     * 获取会议首页群组默认图像
     * 
     * @return
     */
    public static Bitmap getDefaultCloudGroupBitmap() {
        // Cached placeholder for setCloudGroupAvatar, stored under DEFAULT_CLOUDGROUP_AVATAR_URL.
        Bitmap bmp = ImageUtil.getBitmapFromCache(DEFAULT_CLOUDGROUP_AVATAR_URL, false);
        if (bmp == null) {
            bmp = NBSBitmapFactoryInstrumentation.decodeResource(MyApplication.getInstance().getResources(), R.drawable.cloud_group_default_icon);

            ImageUtil.addImageToCache(DEFAULT_CLOUDGROUP_AVATAR_URL, bmp);
        }

        return bmp;
    }

    /**
     * 创建一个新的默认等比例图片
     * 
     * @param src
     * @param desWidth
     * @return
     */
    public static Bitmap getScaledBitmap(Bitmap src, int desWidth) {
        // 原始大小
        int sourceWidth = src.getWidth();
        // 计算缩放比
        float sf = (float)desWidth / sourceWidth;
        // 新建立矩阵
        Matrix matrix = new Matrix();
        // One factor is applied to both axes, so the aspect ratio is kept. For example, a 200x100
        // source with desWidth 50 gives sf 0.25 and a 50x25 result.
        matrix.postScale(sf, sf);

        // 生成新图片(注意参数里是sourceWidth还是desWidth，要不然会与原图大小无区别)
        src = Bitmap.createBitmap(src, 0, 0, sourceWidth, src.getHeight(), matrix, true);
        // Returns the newly created bitmap; only the local reference is reassigned, and the
        // caller's source bitmap is left as it was.
        return src;
    }

    /**
     * 用userID设置头像
     * 
     * @param avatarIV
     * @param userID
     */
    public static void setContacterAvatar(ImageView avatarIV, int userID) {
        if (avatarIV == null) {
            return;
        }
        // A null name means ContacterMgr has no cached avatar for this user.
        String avatarName = ContacterMgr.getInstance().getAvatar(userID);
        // Only a cache miss with a positive id starts the background task. With userID 0 and no
        // cached name, the else branch runs with a null address and the default portrait is shown.
        if (avatarName == null && userID > 0) {
            ContacterAvatarTask cat = new ContacterAvatarTask(avatarIV, userID, null);
            cat.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
        } else {
            avatarIV.setTag(0);
            setContacterAvatar(avatarIV, null, avatarName);
        }
    }

    /**
     * 异步获取联系人并回调
     * 
     * @param item
     * @param userId
     * @param stateListener
     * @param executor
     */
    public static <T extends Tag> void setContacter(T item, int userId, OnAsyncTaskFinishListener<Contacter> stateListener,
            Executor executor) {
        // Unlike the other async helpers here, the caller chooses the executor. The item type is
        // bounded by Tag and is handed to the task along with the listener.
        ContacterTask<T> ct = new ContacterTask<T>(item, userId, stateListener);
        ct.executeOnExecutor(executor);
    }

    /**
     * 设置联系人头像
     * 
     * @param userId
     * @param listener
     */
    public static void setContacterAvatar(ImageView avatarIV, int userId, final OnTaskFinishListener<Contacter> listener) {
        // Always starts a task, with no null check on the view and no cache lookup, even when
        // ContacterMgr already holds the avatar.
        ContacterAvatarTask cat = new ContacterAvatarTask(avatarIV, userId, listener);
        cat.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
    }

    /**
     * 设置应用头像
     * 
     * @param avatarIV
     * @param appId
     * @param listener
     */
    public static void setAppAvatar(ImageView avatarIV, int appId, final OnTaskFinishListener<AppInfo> listener) {
        AppLogoTask alt = new AppLogoTask(avatarIV, appId, listener);
        alt.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
    }

    /**
     * 构造会议消息头像：是否取消#是否为gnet会议#开始时间
     * 
     * @param conf
     * @return
     */
    public static String buildConfMsgAvatar(Conference conf) {
        // Whether the conference counts as canceled is decided for the current app user only.
        boolean isCanceled = conf.isCanceled(MyApplication.getInstance().getAppUserId());
        StringBuilder avatar = new StringBuilder();
        // Builds "canceled#gnet#startTime" with 1 or 0 flags. For example, an active gnet
        // conference starting at 1500 gives "0#1#1500".
        avatar.append(isCanceled ? 1 : 0).append("#").append(conf.isGnetConf ? 1 : 0).append("#");
        avatar.append(conf.startTime);
        LogUtil.i(TAG, " conf init  avatar" + avatar);
        return avatar.toString();
    }

    /**
     * 解析会议消息头像并显示图标
     * 
     * @param confAvatar
     * @param iv
     * @param phoneIv
     * @param dateTv
     * @param titleTv
     */
    public static void showConfMsgIcon(String confAvatar, ImageView iv, ImageView phoneIv, TextView dateTv, TextView titleTv) {
        if (TextUtils.isEmpty(confAvatar)) {
            LogUtil.w(TAG, "conference avater is null");
            return;
        }
        // Expects the exact three-part format from buildConfMsgAvatar. Fewer than three parts, or
        // non-numeric parts, make the index access or the parse throw.
        String[] infos = confAvatar.split("#");
        boolean isGnetConf = Integer.parseInt(infos[1]) == 1 ? true : false;
        boolean isCanceled = Integer.parseInt(infos[0]) == 1 ? true : false;

        if (isCanceled) {
            iv.setImageResource(R.drawable.msg_conf_canceled_icon);
            phoneIv.setVisibility(View.GONE);
            // setFlags replaces the paint's whole flag set, so the canceled title gets only the
            // strike-through flag.
            titleTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            if (isGnetConf) {
                iv.setImageResource(R.drawable.msg_gnet_conf_icon);
                phoneIv.setVisibility(View.VISIBLE);
                // Passing 0 clears strike-through, but also every other paint flag, including
                // anti-aliasing.
                titleTv.getPaint().setFlags(0);
            } else {
                iv.setImageResource(R.drawable.msg_common_conf_icon);
                phoneIv.setVisibility(View.GONE);
                titleTv.getPaint().setFlags(0);
            }
        }
        // Anti-aliasing is re-enabled after the branches because every setFlags call above has
        // just cleared it.
        titleTv.getPaint().setAntiAlias(true);
        // The stored start time is in seconds and is multiplied by 1000 for milliseconds. For
        // example, "0#1#1500" is formatted from 1500000 ms.
        dateTv.setText(DateUtil.formatConfMsgTime(MyApplication.getInstance(), Long.parseLong(infos[2]) * 1000L));
    }

    /**
     * 设置默认的会议icon
     * 
     * @param sItem
     * @param sInfo
     */
    public static void setDefaultConfMsgAvatar(SessionMsgAdapter.SessionMsgItem sItem, SessionInfo sInfo) {
        // The fallback state reuses the canceled icon and hides the phone icon.
        sItem.confAvatarIV.setImageResource(R.drawable.msg_conf_canceled_icon);
        sItem.confPhoneIV.setVisibility(View.GONE);
        if (TextUtils.isEmpty(sInfo.sessionTitle)) {
            // The conference id is taken from the upper 32 bits of the value from
            // getConfIdFromMsg. For example, 0x0000000500000007 gives 5. It is shown only when the
            // session has no title.
            int confId = (int)(MessageHelper.getConfIdFromMsg(sInfo.lastMsg) >> 32);
            sItem.titleTV.setText(String.valueOf(confId));
        }
    }

    /**
     * 用userID设置联系人信息
     * 
     * @param avatarIV
     * @param nameTV
     * @param userID
     */
    public static void setContacterInfo(final ImageView avatarIV, final TextView nameTV, final int userID) {
        // A usable cache entry holds the avatar address at index 0 and the display name at index
        // 1.
        final String[] cacheArr = ContacterMgr.getInstance().getNameAndAvatar(userID);
        if (cacheArr == null || cacheArr.length < 2) {
            // The name view's tag records which user this request is for, so the async callback
            // can tell whether the view was reused meanwhile.
            nameTV.setTag(userID);// 缓存用户id到tag
            LogUtil.i(TAG, "setChatFromInfo->no cache found of userID = %d", userID);
            AvatarUtil.setContacterAvatar(avatarIV, userID, new OnTaskFinishListener<Contacter>() {
                @Override
                public void onFinish(Contacter result) {
                    // The result is applied only if the tag still holds this userID. A later call
                    // for another user overwrites the tag, and a cached hit resets it to 0, so a
                    // stale result is dropped.
                    if (result != null && Integer.valueOf(userID).equals(nameTV.getTag())) {
                        nameTV.setText(result.realName);
                    } else {
                        LogUtil.i(TAG, "setChatFromInfo->unexpected variable fNameTv = %s, result = %s", nameTV, result);
                    }
                }
            });
        } else {
            AvatarUtil.setContacterAvatar(avatarIV, null, cacheArr[0]);
            nameTV.setText(cacheArr[1]);
            // Resetting the tag to 0 makes any still-pending callback from an earlier miss on this
            // view ignore its result.
            nameTV.setTag(0);
        }
    }

    /**
     * 获取状态字符串表现
     * 
     * @param context
     * @param status
     * @return
     */
    public static String getStatusStr(Context context, PresenceType status) {
        String statusStr;
        // A null status throws here, because a switch on a null enum value fails in Java.
        switch (status) {
            case Online:
                statusStr = context.getString(R.string.common_userstatus_online);
                break;
            case Busy:
                statusStr = context.getString(R.string.common_userstatus_busy);
                break;
            case Away:
                statusStr = context.getString(R.string.common_userstatus_away);
                break;
            case Meeting:
                statusStr = context.getString(R.string.common_userstatus_meeting);
                break;
            case Offline:
                statusStr = context.getString(R.string.common_userstatus_offline);
                break;
            // The call state and both meeting-control states share the single "call" string.
            case Call:
            case Meeting_Ctrl:
            case Meeting_Phone:
                statusStr = context.getString(R.string.common_userstatus_call);
                break;
            // Any other presence value is shown as online and logged as unexpected.
            default:
                statusStr = context.getString(R.string.common_userstatus_online);
                LogUtil.w(TAG, "getStatusStr -> err userStatus :" + status);
                break;
        }
        return statusStr;
    }

    public static void setDefaultGroupAvatar(ImageView firstAvatarIV, ImageView aImageView, String idsStr, int roomId) {
        if (StringUtil.isEmpty(idsStr)) {
            return;
        }

        String[] ids = idsStr.split(",");

        if (ids != null) {
            int len = ids.length;
            // The list is sized from the id count but always filled with exactly two empty
            // strings, whatever ids contains.
            final List<String> idList = new ArrayList<String>(len);

            for (int i = 0; i < 2; ++i) {
                idList.add("");
            }

            // The group or room id goes under the same multichat_avatar_tag key that the other
            // setMultiChatAvatar overloads use.
            firstAvatarIV.setTag(R.id.multichat_avatar_tag, roomId);

            // The list is non-empty, so both views go through setContacterAvatar with an empty
            // address.
            setMultiChatAvatar(firstAvatarIV, aImageView, idList);
        }
    }

    /**
     * 设置多人群聊头像
     * 
     * @param ownerIV
     * @param firMemIV
     * @param singleIV
     * @param avatar
     * @param grpId
     */
    public static void setMultiChatAvatar(ImageView ownerIV, ImageView firMemIV, ImageView singleIV, String avatar, int grpId) {
        final String avatarFullUrl = UCSDK.replaceFsUrl(avatar);
        // An empty resolved address only logs, and all three views are left untouched.
        if (StringUtil.isEmpty(avatarFullUrl)) {
            LogUtil.w(TAG, "setMultiChatAvatar-> avatarUrl=%s", avatarFullUrl);
        } else if (avatarFullUrl.contains(",")) {
            ownerIV.setVisibility(View.VISIBLE);
            firMemIV.setVisibility(View.VISIBLE);
            singleIV.setVisibility(View.GONE);
            String[] userIds = avatarFullUrl.split(",");
            boolean isAllCacheAvailable = true;
            ContacterMgr cMgr = ContacterMgr.getInstance();
            final List<String> avatarList = new ArrayList<String>(userIds.length);
            // 从缓存中读取头像
            for (int i = 0; i < 2; ++i) {
                if (i < userIds.length) {
                    // Ids that do not parse to a positive number are skipped, so avatarList can
                    // end up with fewer than two entries.
                    int userID = StringUtil.parseStringToInt(userIds[i]);
                    if (userID > 0) {
                        String svc = cMgr.getAvatar(userID);
                        avatarList.add(svc);
                        // A null cache entry is still added, which shows the default portrait for
                        // that slot, and it marks the set as needing a background fetch.
                        if (svc == null) {
                            isAllCacheAvailable = false;
                        }
                    }
                }
            }
            // 显示缓存中的头像
            ownerIV.setTag(R.id.multichat_avatar_tag, grpId);
            // Cached avatars, or default portraits for missing ones, are shown at once, before any
            // fetch.
            setMultiChatAvatar(ownerIV, firMemIV, avatarList);
            // 如果有缓存，则不需要重新拉取
            if (!isAllCacheAvailable) {
                // The task gets the full comma string. If creating or starting it throws, the
                // exception is ignored and the cached images stay.
                try {
                    MultiChatAvatarTask mct = new MultiChatAvatarTask(ownerIV, firMemIV, avatarFullUrl);
                    mct.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
                } catch (Exception ex) {
                }
            }
        } else if (singleIV != null) {
            ownerIV.setVisibility(View.GONE);
            firMemIV.setVisibility(View.GONE);
            singleIV.setVisibility(View.VISIBLE);
            setAvatar(singleIV, avatarFullUrl, getDefaultGroupBitmap(), R.drawable.group_default_icon);
        }
    }

    /**
     * Unlike the contact variant, this accepts only strings that StringUtil.isValidNetUrl
     * approves; anything else shows the imgId drawable.
     */
    public static void setAvatar(ImageView imgAvatarIV, String imgUrl, Bitmap defImg, int imgId) {
        final String avatarFullUrl = UCSDK.replaceFsUrl(imgUrl);
        imgAvatarIV.setVisibility(View.VISIBLE);
        if (StringUtil.isValidNetUrl(avatarFullUrl)) {
            ImageUtil.displayImage(imgAvatarIV, avatarFullUrl, defImg, defImg);
        } else {
            imgAvatarIV.setTag(FinalBitmap.imageViewLoadAndDisplayTaskId, null);
            imgAvatarIV.setImageResource(imgId);
        }
    }

    /**
     * 设置群组头像
     * 
     * @param imgAvatarIV
     * @param imgUrl
     */
    public static void setGroupAvatar(ImageView imgAvatarIV, String imgUrl) {
        setAvatar(imgAvatarIV, imgUrl, getDefaultGroupBitmap(), R.drawable.group_default_icon);
    }

    /**
     * Project页面头像设置
     * 
     * @param imgAvatarIV
     * @param imgUrl
     */
    public static void setProjectAvatar(ImageView imgAvatarIV, String imgUrl) {
        setAvatar(imgAvatarIV, imgUrl, getDefaultProjectBitmap(), R.drawable.group_project_default_icon);
    }

    /**
     * 设置Project头像
     * 
     * @param imgAvatarIV
     * @param grpID
     * @param listener
     */
    public static void setProjectAvatar(ImageView imgAvatarIV, int grpID, final OnTaskFinishListener<Discussion> listener) {
        // The group id is stored under group_avatar_tag before the task starts, and the view is
        // made visible right away.
        imgAvatarIV.setTag(R.id.group_avatar_tag, grpID);
        imgAvatarIV.setVisibility(View.VISIBLE);
        DiscussionAvatarTask gat = new DiscussionAvatarTask(imgAvatarIV, grpID, listener);
        gat.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
    }

    /**
     * 设置云组头像
     * 
     * @param imgAvatarIV
     * @param imgUrl
     */
    public static void setCloudGroupAvatar(ImageView imgAvatarIV, String imgUrl) {
        setAvatar(imgAvatarIV, imgUrl, getDefaultCloudGroupBitmap(), R.drawable.cloud_group_default_icon);
    }

    /**
     * 获取新logo
     * 
     * @param aDiscussion
     * @return
     */
    public static String getNewLogoFromMembers(Discussion aDiscussion) {
        String avatarName = null;

        // Works only with a non-null discussion that has a non-empty member list and a
        // non-negative count; otherwise the result is null.
        if (aDiscussion != null && !VerifyUtil.isNullOrEmpty(aDiscussion.memberList) && aDiscussion.count >= 0) {
            List<MemberInfo> onlyExistMembers = new ArrayList<MemberInfo>(0);
            for (MemberInfo c1 : aDiscussion.memberList) {
                // Only members whose joinState is 0 take part in the logo.
                if (c1.joinState == 0) {
                    onlyExistMembers.add(c1);
                }
            }

            if (!VerifyUtil.isNullOrEmpty(onlyExistMembers)) {
                int mSize = onlyExistMembers.size();
                int firId = 0;
                int secId = 0;

                // With two or more members, the loop looks for a pair of positive ids and stops at
                // the first complete pair.
                if (mSize >= 2) {
                    for (int i = 0; i < mSize; ++i) {
                        MemberInfo m2 = onlyExistMembers.get(i);

                        // When the owner has quit, each member is paired with the next one. For
                        // example, members 8 and 9 give firId 8 and secId 9 on the first pass.
                        if (aDiscussion.isOwnerQuit) {
                            firId = m2.userID;

                            if (i < mSize - 1) {
                                m2 = onlyExistMembers.get(i + 1);
                                secId = m2.userID;
                            }
                        } else {
                            // When the owner is present, the owner is always first and the second
                            // is the first non-owner member. For example, with owner 5 and members
                            // 5, 8, 9, the result is "5,8" after two passes.
                            firId = aDiscussion.ownerId;

                            if (m2.userID != aDiscussion.ownerId) {
                                secId = m2.userID;
                            }
                        }

                        // Stops at the first pair of positive ids; otherwise the last values seen
                        // remain.
                        if (firId > 0 && secId > 0) {
                            break;
                        }
                    }

                    // A positive firId gives "first,second", or only the first id when no positive
                    // second was found.
                    if (firId > 0) {
                        avatarName = String.valueOf(secId > 0 ? (firId + "," + secId) : firId);
                    } else {
                        // When neither id is positive, the boxed null becomes the four-letter text
                        // "null", not a null reference.
                        avatarName = String.valueOf(secId > 0 ? secId : null);
                    }

                    LogUtil.i(TAG, "getNewLogoFromMembers -> name:%s,avatar:%s", aDiscussion.name, avatarName);
                } else {
                    // A single remaining member's id is the whole logo, with no owner logic
                    // applied.
                    MemberInfo m1 = onlyExistMembers.get(0);
                    avatarName = String.valueOf(m1.userID);
                }
            }
        }

        return avatarName;
    }

    /**
     * 设置多人群聊头像
     * 
     * @param ownerIV
     * @param firMemIV
     * @param singleIV
     * @param grpID
     * @param listener
     */
    public static void setMultiChatAvatar(ImageView ownerIV, ImageView firMemIV, ImageView singleIV, int grpID, OnTaskFinishListener<Discussion> listener) {
        // The group id is stored on the owner view before the task starts.
        ownerIV.setTag(R.id.multichat_avatar_tag, grpID);
        MultiChatAvatarTask mct = new MultiChatAvatarTask(ownerIV, firMemIV, singleIV, grpID, listener);
        mct.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
    }

    public static void setMultiChatAvatar(View groupAvatarArea, ImageView ownerIV, ImageView aImageView, ImageView singleIV, int grpID,
            OnTaskFinishListener<Discussion> listener) {
        // Same as the overload above, but also passes the surrounding avatar area to the task.
        ownerIV.setTag(R.id.multichat_avatar_tag, grpID);
        MultiChatAvatarTask mct = new MultiChatAvatarTask(groupAvatarArea, ownerIV, aImageView, singleIV, grpID, listener);
        mct.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
    }

    /**
     * 设置群聊头像
     * 
     * @param ownerIV
     * @param firMemIV
     * @param avatarList
     */
    public static void setMultiChatAvatar(ImageView ownerIV, ImageView firMemIV, final List<String> avatarList) {
        // Both member views are made visible whatever the list contains.
        ownerIV.setVisibility(View.VISIBLE);
        firMemIV.setVisibility(View.VISIBLE);

        // An empty or null list gives two default portraits, a one-entry list sets the owner view
        // and leaves the second view on the default, and two or more entries set both.
        if (VerifyUtil.isNullOrEmpty(avatarList)) {
            ownerIV.setImageBitmap(getDefaultBitmap());
            firMemIV.setImageBitmap(getDefaultBitmap());
        } else {
            setContacterAvatar(ownerIV, null, avatarList.get(0));
            if (avatarList.size() < 2) {
                firMemIV.setImageBitmap(getDefaultBitmap());
            } else {
                setContacterAvatar(firMemIV, null, avatarList.get(1));
            }
        }
    }

    /**
     * 从服务器下载头像文件
     * 
     * @param avatarUrl
     * @param key 为null时，返回随机文件名
     * @return 返回生成的文件名（不包括路径和扩展名）
     */
    public static String downloadAvatar(String avatarUrl, String key) {
        // An address that resolves to empty means there is nothing to download, so the result is
        // null.
        String url = UCSDK.replaceFsUrl(avatarUrl);
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String fileName;
        if (!TextUtils.isEmpty(key)) {
            // A non-empty key gives a stable MD5 name, so downloading again with the same key
            // targets the same file. Without a key, each call gets a new random name.
            fileName = UniqueKeyUtil.generateMD5(key);
        } else {
            fileName = UniqueKeyUtil.generateRandomUUID();
        }

        // The path is the portrait directory plus the name plus ".png", the same scheme that
        // isContacterLocalAvatarExist rebuilds.
        String path = Configuration.getPortraitDirectoryPath() + fileName + ".png";

        // 下载文件
        ReturnMessage rm = UCClient.getInstance().downloadFile(url, path);
        // On success only the bare name is returned; on failure the result is null.
        if (rm.isSuccessFul()) {
            return fileName;
        }

        return null;
    }

    /**
     * 本地头像是否存在
     * 
     * @param localAvatarName
     * @return
     */
    public static boolean isContacterLocalAvatarExist(String localAvatarName) {
        // Expects a name without directory or extension, as returned by downloadAvatar.
        String avatarPath = Configuration.getPortraitDirectoryPath() + localAvatarName + ".png";
        return FileUtil.fileExists(avatarPath);
    }

    /**
     * 根据文件后缀，设置不同的icon
     * 
     * @param fileIv
     * @param fileName
     */
    public static void setFileIcon(ImageView fileIv, String fileName) {
        // Passes a null suffix view, so only the icon changes.
        setFileIcon(fileIv, null, fileName);
    }

    /**
     * 根据文件后缀，设置不同的icon，必要时显示后缀名
     * 
     * @param fileIv 文件icon的imageview
     * @param fileSuffixTv 显示文件后缀名的textview
     * @param fileName 文件名
     */
    public static void setFileIcon(ImageView fileIv, TextView fileSuffixTv, String fileName) {
        String fileSuffix = "";
        if (!TextUtils.isEmpty(fileName)) {
            // The suffix is whatever follows the last dot. For example, "report.final.DOCX" gives
            // "DOCX", and a name with no dot keeps an empty suffix.
            int index = fileName.lastIndexOf('.');
            if (index >= 0) {
                fileSuffix = fileName.substring(index + 1);
            }
        }
        int resId = R.drawable.file_type_default;
        boolean isDefault = false;

        // Checks run in order: office suffixes win first, then the MediaType checks, which receive
        // the whole file name rather than the suffix, then FileUtil.isCode, then the single-suffix
        // cases.
        if ("DOC".equalsIgnoreCase(fileSuffix) || "DOCX".equalsIgnoreCase(fileSuffix) || "RTF".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_word;
        } else if ("XLS".equalsIgnoreCase(fileSuffix) || "XLSX".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_xls;
        } else if ("PPT".equalsIgnoreCase(fileSuffix) || "PPTX".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_ppt;
        } else if (MediaType.isImageFileType(fileName)) {
            resId = R.drawable.file_type_image;
            // Image, video, audio and unknown types set isDefault, so their suffix text is shown
            // beside the generic icon.
            isDefault = true;
        } else if (MediaType.isVideoFileType(fileName)) {
            resId = R.drawable.file_type_video;
            isDefault = true;
        } else if (MediaType.isAudioFileType(fileName)) {
            resId = R.drawable.file_type_audio;
            isDefault = true;
        } else if (FileUtil.isCode(MyApplication.getInstance(), fileSuffix)) {
            resId = R.drawable.file_type_code;
        } else if ("TXT".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_txt;
        } else if ("PDF".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_pdf;
        } else if ("DMG".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_dmg;
        } else if ("ISO".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_iso;
        } else if ("IPA".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_ipa;
        } else if ("APK".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_apk;
        } else if ("MD".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_markdown;
        } else if ("CDR".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_cdr;
        } else if ("GKNOTE".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_gknote;
        } else if ("AI".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_ai;
        } else if ("PSD".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_psd;
        } else {
            isDefault = true;
        }

        // The suffix view is shown for default-type files and hidden otherwise.
        if (fileSuffixTv != null && isDefault) {
            fileSuffixTv.setVisibility(View.VISIBLE);
            // Shows the suffix in upper case. For example, an image named "a.png" shows "PNG"
            // beside the image icon.
            fileSuffixTv.setText(fileSuffix.toUpperCase());
        } else if (fileSuffixTv != null) {
            fileSuffixTv.setVisibility(View.GONE);
        }
        fileIv.setImageResource(resId);
    }

    /**
     * 根据文件后缀，设置不同的icon
     * 
     * @param fileIv
     * @param fileName
     */
    public static void setFileSmallIcon(ImageView fileIv, String fileName) {
        // The suffix stays null when there is no dot; equalsIgnoreCase with a null argument
        // returns false, so such names fall through to the later checks.
        String fileSuffix = null;
        if (!TextUtils.isEmpty(fileName)) {
            int index = fileName.lastIndexOf('.');
            if (index >= 0) {
                fileSuffix = fileName.substring(index + 1);
            }
        }

        int resId = R.drawable.file_type_default_small;
        if ("DOC".equalsIgnoreCase(fileSuffix) || "DOCX".equalsIgnoreCase(fileSuffix) || "RTF".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_word_small;
        } else if ("XLS".equalsIgnoreCase(fileSuffix) || "XLSX".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_xls_small;
        } else if ("PPT".equalsIgnoreCase(fileSuffix) || "PPTX".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_ppt_small;
        } else if (MediaType.isImageFileType(fileName)) {
            resId = R.drawable.file_type_image_small;
        } else if (MediaType.isVideoFileType(fileName)) {
            resId = R.drawable.file_type_video_small;
        } else if ("TXT".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_txt_small;
        } else if ("PDF".equalsIgnoreCase(fileSuffix)) {
            resId = R.drawable.file_type_pdf_small;
        } else if (FileUtil.isCode(MyApplication.getInstance(), fileSuffix)) {
            resId = R.drawable.file_type_code_small;
        }

        // Sets the background rather than the image content, unlike setFileIcon, and shows no
        // suffix text.
        fileIv.setBackgroundResource(resId);
    }

    /**
     * 设置摘要
     * 
     * @param summaryIv
     * @param docType
     */
    public static void setSummaryAvatar(ImageView summaryIv, int docType) {
        int resId = R.drawable.summary_default;
        // Document type 2 maps to Word, 3 to spreadsheet and 4 to presentation; any other value
        // keeps the default summary image.
        switch (docType) {
            case 2:
                resId = R.drawable.summary_word;
                break;
            case 3:
                resId = R.drawable.summary_xls;
                break;
            case 4:
                resId = R.drawable.summary_ppt;
                break;
            default:
                break;
        }
        summaryIv.setBackgroundResource(resId);
    }

    public static int randomPortraitColor(String pinyin) {
        // The color array is read from resources on every call.
        final int[] PORTRAIT_COLOR = MyApplication.getInstance().getResources().getIntArray(R.array.head_portrait_color);
        int index = 0;
        if (!TextUtils.isEmpty(pinyin)) {
            char c = pinyin.charAt(pinyin.length() - 1);
            c = Character.toLowerCase(c);
            // The color index is the lowercased last character modulo the array length. For
            // example, "zhang" ends in 'g' (103), which gives index 7 with 8 colors; an empty
            // string uses index 0, and the same last letter always gives the same color.
            index = c % PORTRAIT_COLOR.length;
        }

        return PORTRAIT_COLOR[index];
    }

    public static String truncateHeadName(String displayname) {
        if (StringUtil.isEmpty(displayname)) {
            displayname = "";
        } else {
            int nameLength = displayname.length();
            // Names of three or more characters are cut to two. Text that StringUtil.isChinese
            // accepts keeps its last two characters, and other text keeps its first two, so
            // "Alice" gives "Al". Null or empty input gives "".
            if (nameLength > 2) {
                if (StringUtil.isChinese(displayname)) {
                    displayname = displayname.substring(nameLength - 2, nameLength);
                } else {
                    displayname = displayname.substring(0, 2);
                }
            }
        }

        return displayname;
    }

    public static void setPhoneContacterAvatar(ImageView avatarIv, TextView colorfulTv, PhoneContacter pcontacter) {
        if (pcontacter == null) {
            colorfulTv.setVisibility(View.GONE);
            avatarIv.setImageResource(R.drawable.im_contacter_default_portrait);
        } else {
            Bitmap phoneAvatar = pcontacter.getPhotoBmp();
            // With no photo, a colored block with up to two characters of the name is shown
            // instead of an image.
            if (phoneAvatar == null) {
                colorfulTv.setVisibility(View.VISIBLE);

                String truncateHeadName = truncateHeadName(pcontacter.getDisplayName());
                colorfulTv.setText(truncateHeadName);

                // The background color comes from the contact's pinyin, so a contact keeps the
                // same color across views.
                Drawable drawable = new ColorDrawable(randomPortraitColor(pcontacter.getPinyin()));
                avatarIv.setImageDrawable(drawable);
            } else {
                colorfulTv.setVisibility(View.GONE);
                avatarIv.setImageBitmap(pcontacter.getPhotoBmp());
            }

        }
    }

}
