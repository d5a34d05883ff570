/*
 * Builds the search-history screen from an explicit intent and checks that clicking its cancel
 * control leaves the activity finishing.
 */
package com.sellelor.uc.activity.chat;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sellelor.uc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 聊天记录搜索占位页（树内无入口）：取消关闭本页。
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSearchHistoryActivityTest {

    @Test
    public void cancelClosesTheScreen() {
        ChatSearchHistoryActivity activity = Robolectric.buildActivity(ChatSearchHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatSearchHistoryActivity.class)).setup().get();
        activity.findViewById(R.id.layer_search_cancel).performClick();
        // isFinishing turns true once finish() has been called, which is what cancel is expected
        // to do.
        assertTrue(activity.isFinishing());
    }
}
