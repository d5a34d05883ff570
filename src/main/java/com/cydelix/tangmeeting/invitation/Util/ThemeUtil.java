/*
 * Static helpers for invitation screens. They pick avatar colors, paint round avatar backgrounds,
 * enable the invite button from the shared ContactCollection, scroll a horizontal strip to its
 * end, and show the PSTN limit dialog through LimitCountContext.
 */
package com.cydelix.tangmeeting.invitation.Util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;
import com.cydelix.tangmeeting.state.LimitCountContext;

/**
 * 邀请界面的头像颜色和按钮状态
 */
public class ThemeUtil {
    private static final String[] AVATAR_COLORS = {"#4A90D9", "#43A047", "#FB8C00", "#8E24AA"};

    /**
     * 按名字选一个头像底色，同一名字总是同一个
     */
    public static String getRandomAvator(String name) {
        int hash = name != null ? name.hashCode() : 0;
        // Masking clears the sign bit, so negative hashes still give a valid index. A hash of -1
        // gives 2147483647 % 4 = 3, "#8E24AA", and a null name uses hash 0, "#4A90D9".
        return AVATAR_COLORS[(hash & 0x7fffffff) % AVATAR_COLORS.length];
    }

    /**
     * 圆形底色加名字首字；avatar不是颜色值时用第一种颜色
     */
    public static void setHeadImage(String avatar, TextView textView) {
        int color;
        try {
            // Color.parseColor throws on null or malformed input; catching Exception covers both
            // and falls back to the first color.
            color = Color.parseColor(avatar);
        } catch (Exception e) {
            color = Color.parseColor(AVATAR_COLORS[0]);
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        textView.setBackgroundDrawable(drawable);
    }

    /**
     * 有已选的人时才能邀请
     */
    public static void controlInvitation(TextView invitation) {
        // Enabled exactly when the shared selection list is non-empty, departments included.
        invitation.setEnabled(!ContactCollection.getInstance().getContacts().isEmpty());
    }

    public static void scrollToBottom(final HorizontalScrollView scroll, final View inner) {
        // Posted so it runs after layout, when the widths are measured. Content narrower than the
        // scroll view gives a negative offset, clamped to 0.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                int offset = inner.getMeasuredWidth() - scroll.getWidth();
                scroll.scrollTo(Math.max(offset, 0), 0);
            }
        });
    }

    public static void showAlertDialog(Activity activity) {
        LimitCountContext.getInstance().showMaxInvitePSTNDialog(activity);
    }
}
