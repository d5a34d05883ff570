/*
 * Loads a discussion group from the server in the background and turns its member list into
 * UserEntity objects for a listener. doInBackground fetches the discussion and, only if that
 * succeeds, its contacter list, keeping the discussion in a field. onPostExecute then converts the
 * list on the UI thread and passes both to the listener.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.tang.gnettangsdkui.entity.UserEntity;
import com.tang.gnettangsdkui.entity.UserType;

import java.util.ArrayList;

/**
 * @ClassName: GetDiscussionInfoTask
 * @Description: 从服务端获取讨论组信息
 */

public class GetDiscussionInfoTask extends AsyncTask<Object, Void, ReturnMessage> {
	private static String TAG = "GetDiscussionInfoTask";
	/**
	 * The application context is used for toasts and strings, so the task holds no activity.
	 */
	private Context context = MyApplication.getInstance();
	private int groupId;
	private int mountId;
	private Discussion discussion;
	private OnAsyncTaskFinishListener<Discussion> listener;

	public GetDiscussionInfoTask(OnAsyncTaskFinishListener<Discussion> listener) {
		this.listener = listener;
	}

	@Override
	protected ReturnMessage doInBackground(Object... params) {
		// Callers must pass the group ID and the mount ID as Integer at positions 0 and 1; any
		// other type fails the cast.
		groupId = (Integer) params[0];
		mountId = (Integer) params[1];

		ReturnMessage contacterRet = null;

		ReturnMessage rm = DiscussionMgr.getInstance().getDiscussionFromServer(groupId, mountId);
		if (rm != null && rm.body != null && rm.isSuccessFul()) {
			discussion = (Discussion) rm.body;
			contacterRet = DiscussionMgr.getInstance().getDiscussionContacterList(groupId);
		} else {
			LogUtil.e(TAG, "getDiscussionFromServer is null, groupId: " + groupId);
		}

		// Null when the discussion fetch fails; onPostExecute treats that like a failed member
		// fetch and only logs it.
		return contacterRet;
	}

	@Override
	protected void onPostExecute(ReturnMessage contacterRet) {
		super.onPostExecute(contacterRet);
		if ((contacterRet != null) && (contacterRet.body != null) && (contacterRet.isSuccessFul())) {
			// 170 / 173: server operation failures
			if (contacterRet.errorCode == 170
					|| contacterRet.errorCode == 173) {
				PromptUtil.showToastMessage(context.getString(R.string.common_network_error_msg), context, false);
			} else {
				@SuppressWarnings("unchecked")
				ArrayList<Contacter> contacters = (ArrayList<Contacter>) contacterRet.body;
				ArrayList<UserEntity> users = new ArrayList<>();
				for (int i = 0; i < contacters.size(); i++) {
					Contacter user = contacters.get(i);
					if (user != null) {
						UserEntity userEntity = null;
						// The discussion owner becomes the Originator and every other member a
						// Recipient; null entries are skipped, so users can be shorter than
						// contacters.
						if (user.userID == discussion.ownerId) {
							userEntity = user.createUserEntity(UserType.Originator);
						} else {
							userEntity = user.createUserEntity(UserType.Recipient);
						}
						users.add(userEntity);

					}
				}
				if (listener != null && discussion != null && users != null) {
					listener.onFinish(discussion, users);
				}
			}
		} else {
			LogUtil.e(TAG, "onPostExecute->contacter is null");
		}
	}
}
