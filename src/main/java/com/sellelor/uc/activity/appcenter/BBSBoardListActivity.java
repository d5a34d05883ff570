package com.sellelor.uc.activity.appcenter;

import com.sellelor.uc.activity.contact.IBroadActivity;

/**
 * 论坛会话的板块列表（从会话列表或论坛消息通知进入），与通讯录中的论坛板块列表相同
 */
public class BBSBoardListActivity extends IBroadActivity {
}
