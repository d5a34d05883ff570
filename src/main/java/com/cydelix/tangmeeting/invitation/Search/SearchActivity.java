package com.cydelix.tangmeeting.invitation.Search;

import com.cydelix.tangmeeting.invitation.newsearch.InvitationSearchActivity;

/**
 * 多选邀请的搜索，与新版邀请使用同一搜索界面
 */
public class SearchActivity extends InvitationSearchActivity {
}
