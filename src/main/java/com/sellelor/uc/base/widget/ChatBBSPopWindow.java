/*
 * Shows a drop-down popup with a single entry that opens the broadcast list screen for a group
 * with feed type "bbs" and then dismisses itself. The constructor inflates the menu and builds the
 * popup, so show can be called right after construction.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatBroadCastListActivity;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class ChatBBSPopWindow implements View.OnClickListener {
	private Context context;
	private PopupWindow pop;
	private View bbsMenu;
	private int groupId;

	public ChatBBSPopWindow(Context context, int groupId) {
		this.context = context;
		this.groupId = groupId;

		initView();
	}

	private void initView() {
		View view = LayoutInflater.from(context).inflate(R.layout.chat_bbs_menu, null);
		bbsMenu = view.findViewById(R.id.chat_bbs_menu_bbs_tv);
		bbsMenu.setOnClickListener(this);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT; focusable and outside-touchable with a
		// background drawable let an outside tap or back dismiss the popup.
		pop = new PopupWindow(view, -1, -2);
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		pop.setBackgroundDrawable(new BitmapDrawable());
	}

	@Override
	public void onClick(View v) {
		// Instrumentation enter and exit calls bracket the handler and must stay paired on every
		// path.
		NBSActionInstrumentation.onClickEventEnter(v, this);
		int id = v.getId();
		if (id == R.id.chat_bbs_menu_bbs_tv) {
			Intent intent = new Intent(context, ChatBroadCastListActivity.class);
			intent.putExtra("group_id", groupId);
			intent.putExtra("extra_bbs_feed_type", "bbs");
			context.startActivity(intent);
			if (pop.isShowing()) {
				pop.dismiss();
			}
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	public void show(View view) {
		pop.showAsDropDown(view);
	}

}
