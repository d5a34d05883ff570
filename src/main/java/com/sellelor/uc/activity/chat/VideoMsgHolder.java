/*
 * Builds and updates the chat-list row for a video message. createItemView inflates either the
 * sent or the received layout and caches its child views in this holder. setItemValue then binds a
 * message to those views: it sets resend and progress visibility from the message's state and
 * sending flag, and shows the base64 thumbnail and the duration. setItemListener routes taps to a
 * MsgEventListener, and the handleSend methods update a sent row as an upload starts, progresses
 * and ends.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.SendingProgressView;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class VideoMsgHolder extends MsgHolder.ChatViewHolder {

	private static final String TAG = "VideoMsgHolder";
	private ImageView msgContentImg;
	private TextView durationTV;
	/**
	 * These five sent-only fields are assigned only when createItemView builds the sent layout, so
	 * they stay null for a received row.
	 */
	private ImageView resendImg;
	private SendingProgressView sendingBar;
	private ImageView cancelSendBtn;
	private ImageView playVideoImg;
	private View progressArea;

	public VideoMsgHolder() {
	}

	@Override
	public View createItemView(LayoutInflater layoutInflater, Message item, boolean isFromMe) {
		View holderView = null;

		if (isFromMe) {
			// Inflating with a null root means the layout root's own layout_ attributes are not
			// applied until a parent adds the view.
			holderView = layoutInflater.inflate(R.layout.chat_video_send_item, null);

			resendImg = (ImageView) holderView.findViewById(R.id.chat_resend_btn);
			sendingBar = (SendingProgressView) holderView.findViewById(R.id.chat_msg_progress_bar);
			progressArea = holderView.findViewById(R.id.chat_msg_progress_area);
			cancelSendBtn = (ImageView) holderView.findViewById(R.id.chat_msg_cancel_btn);
			playVideoImg = (ImageView) holderView.findViewById(R.id.chat_msg_play_btn);
		} else {
			holderView = layoutInflater.inflate(R.layout.chat_video_receive_item, null);
		}

		// The views common to both layouts are looked up next, whichever branch was taken.
		findCommonViews(holderView);

		msgFromArea = holderView.findViewById(R.id.chat_from_area);
		fromNameTV = (TextView) holderView.findViewById(R.id.chat_from_name_tv);
		fromTimeTV = (TextView) holderView.findViewById(R.id.chat_from_time_tv);
		msgAvatarImg = (ImageView) holderView.findViewById(R.id.common_portrait_iv);
		msgContentImg = (ImageView) holderView.findViewById(R.id.chat_msg_content_iv);
		msgTimeTV = (CommonDateLineText) holderView.findViewById(R.id.common_time_line_view);
		durationTV = (TextView) holderView.findViewById(R.id.chat_msg_length_tv);
		msgContentArea = holderView.findViewById(R.id.chat_msg_content_area);

		// The holder is stored as the view's tag so it can be fetched back from the view with
		// getTag.
		holderView.setTag(this);
		return holderView;
	}

	@Override
	public void setItemValue(Context context, final Message item, boolean isFromMe, Object... valueParams) {
		super.setItemValue(context, item, isFromMe, valueParams);

		boolean isSending = item.isSending();
		// Only an own message with state 0 shows either control, and exactly one of them. For
		// example, own, state 0 and not sending shows resend and hides progress, while sending
		// shows progress and hides resend.
		if (isFromMe && item.state == 0) {
			resendImg.setVisibility(isSending ? View.GONE : View.VISIBLE);
			progressArea.setVisibility(isSending ? View.VISIBLE : View.GONE);
		} else {
			// These null checks cover received rows, where the sent-only views were never
			// assigned.
			if (resendImg != null) {
				resendImg.setVisibility(View.GONE);
			}
			if (progressArea != null) {
				progressArea.setVisibility(View.GONE);
			}
		}
		// The bar, cancel and play views exist only in the sent layout.
		if (playVideoImg != null) {
			// The bar and cancel button show only during an own send; play shows otherwise. For
			// example, own, state 0 and sending shows bar and cancel and hides play.
			boolean showProgress = isFromMe && item.state == 0 && isSending;
			sendingBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
			cancelSendBtn.setVisibility(showProgress ? View.VISIBLE : View.GONE);
			playVideoImg.setVisibility(showProgress ? View.GONE : View.VISIBLE);
		}

		if (item.getChatContent() != null) {
			MediaContent msgContent = (MediaContent) item.getChatContent();
			// The thumbnail is decoded from the message's base64 data on every bind.
			Bitmap thumbBMP = ImageUtil.getThumbFromBase64Data(msgContent.media_thumb);
			// A null thumbnail clears the view's current image.
			msgContentImg.setImageBitmap(thumbBMP);
			durationTV.setText(DateUtil.getDurationTime(msgContent.media_duration, false));
		}
	}

	@Override
	public void setItemListener(final Message item, final MsgEventListener listener) {
		super.setItemListener(item, listener);

		// Each call makes new listeners that capture the current item, replacing any set by an
		// earlier bind.
		msgContentArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				listener.onMsgClick(v, item);
				NBSActionInstrumentation.onClickEventExit();
			}
		});
		msgContentArea.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				NBSActionInstrumentation.onLongClickEventEnter(v, this);
				listener.onMsgLongClick(item);
				NBSActionInstrumentation.onLongClickEventExit();
				// Returning true consumes the long press, so no ordinary click fires after it.
				return true;
			}
		});

		if (resendImg != null) {
			resendImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSActionInstrumentation.onClickEventEnter(v, this);
					listener.onResendClick(item);
					NBSActionInstrumentation.onClickEventExit();
				}
			});
		}

		if (cancelSendBtn != null) {
			cancelSendBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSActionInstrumentation.onClickEventEnter(v, this);
					listener.onCancelSendClick(item);
					NBSActionInstrumentation.onClickEventExit();
				}
			});
		}
	}

	@Override
	public void handleSendStart() {
		LogUtil.d(TAG, "handleSendStart->video");
		resendImg.setVisibility(View.GONE);
		progressArea.setVisibility(View.VISIBLE);
		sendingBar.setVisibility(View.VISIBLE);
		cancelSendBtn.setVisibility(View.VISIBLE);
		playVideoImg.setVisibility(View.GONE);
		// Progress restarts at 0 so a resend does not show the previous attempt's level.
		sendingBar.setProgress(0);
	}

	@Override
	public void handleSendEnd(int resultCode) {
		LogUtil.d(TAG, "handleSendEnd->video");
		progressArea.setVisibility(View.GONE);
		sendingBar.setVisibility(View.GONE);
		cancelSendBtn.setVisibility(View.GONE);
		playVideoImg.setVisibility(View.VISIBLE);
		// Result 0 hides resend; any other code leaves resend visible so the user can retry.
		if (resultCode == 0) {// 成功发送
			resendImg.setVisibility(View.GONE);
		} else {// 显示重发键
			resendImg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void handleSendProgress(int progress) {
		LogUtil.d(TAG, "handleSendProgress->video");
		// Clamps to 0..100, so 150 becomes 100 and -5 becomes 0; the clamped value is also what
		// super receives.
		progress = Math.min(Math.max(progress, 0), 100);
		sendingBar.setProgress(progress);
		super.handleSendProgress(progress);
	}

}
