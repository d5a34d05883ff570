/*
 * Puts avatar images into ImageViews. A non-empty URL is loaded through FinalBitmap, with a cached
 * per-resource default bitmap as placeholder and failure image; an empty URL shows the default
 * resource directly. The manifest and smart-manifest variants choose that default icon from the
 * object's type fields. The member variants first let TaskListenerAPI handle the view, then use
 * cached member data, and finally load the member asynchronously. A view tag makes a late result
 * skip a view that now shows another member.
 */
package com.sellelor.tasksdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.sellelor.afinal.FinalBitmap;
import com.sellelor.base.log.LogUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.api.TaskListenerAPI;
import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.entity.SmartManifest;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 头像工具类
 */
@NBSInstrumented
public class AvatarUtil {

    private static final String TAG = AvatarUtil.class.getSimpleName();

    /**
     * Prefix for synthetic memory-cache keys; each default resource is cached under this prefix
     * plus its id, so it is decoded once and then shared.
     */
    private static final String DEFAULT_BITMAP_URL = "http://com.sellelor.task/avatar/";

    /**
     * 设置个人头像，默认头像为（小人图标）
     * @param avatarIV 头像控件对应的ImageView
     * @param avatarUrl 当前对象头像的Url
     */
    public static void setAvatar(ImageView avatarIV, String avatarUrl) {
        setAvatar(avatarIV, avatarUrl, R.mipmap.ts_bitmap_default_avatar);
    }

    /**
     * 设置头像，带默认头像
     * @param avatarIV 头像控件对应的ImageView
     * @param avatarUrl 当前对象头像的Url
     * @param defaultAvatarResId 对象头像显示的默认图片(加载失败显示)
     */
    public static void setAvatar(ImageView avatarIV, String avatarUrl, int defaultAvatarResId) {

        if (!TextUtils.isEmpty(avatarUrl)) {
            // The same default bitmap serves as both the loading placeholder and the failure
            // image.
            Bitmap defaultBitmap = getDefaultBitmap(avatarIV.getContext(), defaultAvatarResId);
            avatarIV.setTag(R.id.ts_item_url_tag, avatarUrl);
            FinalBitmap.create(avatarIV.getContext()).display(
                    avatarIV, avatarUrl, defaultBitmap, defaultBitmap);
        } else {
            // With no URL, the loader is not involved and the resource is shown at once.
            avatarIV.setImageResource(defaultAvatarResId);
        }
    }

    /**
     * 设置清单头像
     * @param avatarIV 清单头像控件对应的ImageView
     * @param mf 清单
     * @param isColorful 是否为彩色头像
     */
    public static void setManifestAvatar(ImageView avatarIV, Manifest mf, boolean isColorful) {
        // mf must be non-null here because mf.mfAvatar is read, even though
        // getDefaultMfAvatarResId itself accepts null.
        int defaultAvatarResId = getDefaultMfAvatarResId(mf, isColorful);
        setAvatar(avatarIV, mf.mfAvatar, defaultAvatarResId);
    }

    /**
     * The checks run in order, and the first match wins: null, then mfType 2, then archived, then
     * relationType 1, then single versus multi-member. An archived manifest with mfType 2
     * therefore gets the assign icon, not the archived one.
     */
    public static int getDefaultMfAvatarResId(Manifest mf, boolean isColorful) {
        int defaultAvatarResId;
        if(mf == null) {
            defaultAvatarResId = R.mipmap.ts_mf_personal_icon;
        } else if(mf.mfType == 2) {
            defaultAvatarResId = isColorful ? R.mipmap.ts_mf_type_assign_icon
                    : R.mipmap.ts_mf_toassign_select_icon;
        } else if(mf.isArchived) {
            defaultAvatarResId = R.mipmap.ts_mf_archived_icon;
        } else if(mf.relationType == 1) {
            defaultAvatarResId = R.mipmap.ts_mf_conf_icon;
        } else if(mf.isSingle) {
            defaultAvatarResId = R.mipmap.ts_mf_personal_icon;
        } else {
            defaultAvatarResId = R.mipmap.ts_mf_multimem_icon;
        }

        return defaultAvatarResId;
    }

    /**
     * 设置SmartManifest头像
     * @param avatarIV SmartManifest对应的ImageView
     * @param smartMf 智能清单
     */
    public static void setSmartMfAvatar(ImageView avatarIV, SmartManifest smartMf) {
        // smartMf must be non-null.
        int defaultAvatarResId = getDefaultSmartMfAvatarResId(smartMf.isSystemDefault, smartMf.mfType);
        setAvatar(avatarIV, smartMf.mfAvatar, defaultAvatarResId);
    }

    /**
     * 获取默认的智能清单（本地预定义的）logo
     * @param isSystemDefault 是否系统默认的
     * @param mfType 智能清单类型
     */
    public static int getDefaultSmartMfAvatarResId(boolean isSystemDefault, int mfType) {
        int defaultAvatarResId;
        // Types 2 through 7 map to fixed icons. Any other value, such as 1 or 8, falls to the
        // custom-time icon.
        switch (mfType) {
            case 7:
                defaultAvatarResId = R.mipmap.ts_smartmf_type_attention_me_icon;
                break;
            case 6:
                defaultAvatarResId = R.mipmap.ts_smartmf_type_executor_me_icon;
                break;
            case 2:
                defaultAvatarResId = R.mipmap.ts_mf_assign_me_icon;
                break;
            case 3:
                defaultAvatarResId = R.mipmap.ts_mf_star_icon;
                break;
            case 5:
                defaultAvatarResId = R.mipmap.ts_mf_week_icon;
                break;
            case 4:
                defaultAvatarResId = R.mipmap.ts_mf_today_icon;
                break;
            default:
                defaultAvatarResId = R.mipmap.ts_mf_time_custom_icon;
                break;
        }

        return defaultAvatarResId;
    }

    /**
     * 读取或远程加载成员头像
     * @param avatarIV 成员头像控件对应的ImageView
     * @param memberId 成员的用户id
     */
    public static void setMemberAvatar(ImageView avatarIV, long memberId) {
        int defaultAvatarResId = R.mipmap.ts_bitmap_default_avatar;
        // The external listener gets the first chance; when it returns true, this method does
        // nothing more.
        boolean isHandled = TaskListenerAPI.instance().setUserAvatar(avatarIV, memberId, defaultAvatarResId);
        if(!isHandled) {
            Member member = CacheManager.instance().getMember(memberId);

            if(member != null) {
                // Tagging the view with the member id before showing the avatar keeps the tag
                // current, so a pending async load for an earlier member will find a mismatch.
                avatarIV.setTag(R.id.ts_item_id_tag, memberId);
                setAvatar(avatarIV, member.avatarUrl);
            } else {
                /**
                 * 可复用项加载任务
                 */
                MemberLoadTask loadTask = new MemberLoadTask(avatarIV) {
                    @Override
                    protected void onMemberLoad(boolean isSuccess, Member member, Object... args) {
                        // The view comes back as args[0], the value given to the MemberLoadTask
                        // constructor. The avatar is applied only if the view's id tag still
                        // equals the loaded user id. For example, if the view was tagged 42 when
                        // loading began and later retagged 57 during recycling, the result for 42
                        // is only logged.
                        ImageView imageView = (ImageView) args[0];
                        Long tagId = (Long)imageView.getTag(R.id.ts_item_id_tag);
                        // On failure nothing changes, so the default image set below stays.
                        if(isSuccess) {
                            if(tagId != null && tagId == member.userId) {
                                AvatarUtil.setAvatar(imageView, member.avatarUrl);
                            } else {
                                LogUtil.d(TAG, "onMemberLoad->memberId of %s not the original uid %d", tagId, member.userId);
                            }

                        }
                    }
                };
                // The tag and the default image are set right after the load starts; the callback
                // compares against this tag.
                loadTask.loadMember(memberId);

                avatarIV.setTag(R.id.ts_item_id_tag, memberId);
                // The default image shows until the load callback replaces it.
                avatarIV.setImageResource(defaultAvatarResId);
            }
        }
    }

    /**
     * 直接加载成员头像
     * @param avatarIV 成员头像控件对应的ImageView
     * @param member 成员
     */
    public static void setMemberAvatar(ImageView avatarIV, Member member) {
        int defaultAvatarResId = R.mipmap.ts_bitmap_default_avatar;

        // A null member shows the default image without consulting the external listener.
        if(member == null) {
            avatarIV.setImageResource(defaultAvatarResId);
        } else {
            boolean isHandled = TaskListenerAPI.instance().setUserAvatar(avatarIV, member.userId, defaultAvatarResId);
            if(!isHandled) {
                setAvatar(avatarIV, member.avatarUrl);
            }
        }
    }

    /**
     * Looks up the default bitmap in FinalBitmap's memory cache under a synthetic key. On a miss
     * it decodes the resource and stores it, so later calls with the same id reuse one Bitmap.
     */
    private static Bitmap getDefaultBitmap(Context context, int defaultAvatarResId) {
        String bitmapUrl = getDefaultBitmapUrl(defaultAvatarResId);
        Bitmap bitmap = FinalBitmap.create(context).getBitmapFromMemoryCache(bitmapUrl);
        if(bitmap == null) {
            bitmap = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(), defaultAvatarResId);
            FinalBitmap.create(context).addToMemoryCache(bitmapUrl, bitmap);
        }

        return bitmap;
    }

    private static String getDefaultBitmapUrl(int defaultAvatarResId) {
        // The key is the prefix followed by the resource id in decimal, so each default resource
        // gets its own cache entry.
        return DEFAULT_BITMAP_URL + defaultAvatarResId;
    }

}
