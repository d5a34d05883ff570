/*
 * Shows count badges on TextViews, choosing the visibility, the background and the text from the
 * number.
 */
package com.sellelor.tasksdk.util;

import android.view.View;
import android.widget.TextView;

import com.sellelor.tasksdk.R;

public class NumUtil {
    private static final String TAG = NumUtil.class.getSimpleName();

    /**
     * A count of zero or less hides the view with INVISIBLE, so it keeps its layout space, unlike
     * the expire variants, which use GONE.
     */
    public static void setTotalNum(TextView numTV, int num) {
        if (num > 0) {
            String msgNumTxt = String.valueOf(num);

            numTV.setText(msgNumTxt);
            numTV.setVisibility(View.VISIBLE);
        } else {
            numTV.setVisibility(View.INVISIBLE);
        }
    }

    public static void setExpireNum(TextView numTV, int num) {
        if (num <= 0) {
            numTV.setVisibility(View.GONE);
        } else {
            int numBgResId;
            // One-digit counts get the narrow background and 10 or more get the wide one. For
            // example, 9 uses the one-digit background and 10 uses the two-digit background. The
            // full number is always shown.
            if (num >= 10) {
                numBgResId = R.mipmap.ts_task_large_num_two_bg;
            } else {
                numBgResId = R.mipmap.ts_task_large_num_one_bg;
            }

            numTV.setBackgroundResource(numBgResId);
            String msgNumTxt = String.valueOf(num);
            numTV.setText(msgNumTxt);
            numTV.setVisibility(View.VISIBLE);
        }
    }

    public static void setExpireNum2(TextView numTV, int num) {
        if (num <= 0) {
            numTV.setVisibility(View.GONE);
        } else {
            int numBgResId;
            if (num >= 10) {
                numBgResId = R.mipmap.ts_task_large_num_bg_2;
            } else {
                numBgResId = R.mipmap.ts_task_num_bg_2;
            }

            numTV.setBackgroundResource(numBgResId);
            // Counts above 99 are capped as text: 150 shows "99+" and 99 shows "99".
            String numStr = num > 99 ? "99+" : String.valueOf(num);
            numTV.setText(numStr);
            numTV.setVisibility(View.VISIBLE);
        }
    }

    public static int getBooleanInt(boolean bool) {
        return bool ? 1 : 0;
    }
}
