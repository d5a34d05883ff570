/*
 * Binds a text chat message to a list row, inflating a sent or received layout and filling it from
 * an APITextContent, a plain TextContent, or a MIME TextContent that is parsed into a
 * ChatCustomView. createItemView must run first, because it looks up the views that setItemValue,
 * setItemListener and the send callbacks reuse. Sent rows also get a resend icon and a two-hand
 * clock animation that shows while a send is in progress. setItemListener wires long-click,
 * link-opening click and resend actions, then calls setTextValue to render the content.
 * handleSendStart and handleSendEnd toggle the sending indicator as a send proceeds.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ExpressionUtil;
import com.sellelor.uc.base.util.MimeMsgUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.EmojiTextView;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.List;
import java.util.Locale;

public class TextMsgHolder extends MsgHolder.ChatViewHolder {
	private static final String TAG = "TextMsgHolder";
	/**
	 * Used by the plain text paths; it is hidden when MIME content is rendered as a ChatCustomView
	 * instead.
	 */
	public EmojiTextView msgContentTV;
	public ImageView resendImg;
	public FrameLayout sendingBar;
	/**
	 * Clock hands spun by hourAnim and minuteAnim as the sending indicator; these, resendImg and
	 * sendingBar are assigned only for the sent layout and stay null in received rows.
	 */
	public ImageView hourIV, minuteIV;
	public Animation hourAnim, minuteAnim;

	@Override
	public View createItemView(LayoutInflater inflater, Message msg, boolean fromMe) {
		View itemView;
		if (fromMe) {
			itemView = inflater.inflate(R.layout.chat_text_send_item, null);
			resendImg = (ImageView) itemView.findViewById(R.id.chat_resend_btn);
			sendingBar = (FrameLayout) itemView.findViewById(R.id.chat_msg_progress_bar);
			hourIV = (ImageView) itemView.findViewById(R.id.hour_hand_iv);
			minuteIV = (ImageView) itemView.findViewById(R.id.minute_hand_iv);
			initAnim();
		} else {
			itemView = inflater.inflate(R.layout.chat_text_receive_item, null);
		}
		findCommonViews(itemView);
		unreadsTV = (TextView) itemView.findViewById(R.id.chat_unread_tv);
		msgFromArea = itemView.findViewById(R.id.chat_from_area);
		fromNameTV = (TextView) itemView.findViewById(R.id.chat_from_name_tv);
		fromTimeTV = (TextView) itemView.findViewById(R.id.chat_from_time_tv);
		msgAvatarImg = (ImageView) itemView.findViewById(R.id.common_portrait_iv);

		msgContentTV = (EmojiTextView) itemView.findViewById(R.id.chat_msg_content_tv);
		msgTimeTV = (CommonDateLineText) itemView.findViewById(R.id.common_time_line_view);
		msgContentArea = itemView.findViewById(R.id.chat_msg_content_area);

		// Caps the bubble width at screen width minus 120dp, but only when the stored width is
		// known and above 400px; e.g. on a 1080px screen where 120dp converts to 360px the maximum
		// is 720px. Otherwise the layout's own width rule applies.
		Integer screenWidth = MyApplication.getInstance().getGlobalParams().getAsInteger("global_screen_widthpx");
		if (screenWidth != null && screenWidth > 400) {
			int maxwidth = screenWidth - (int) DeviceUtil.convertDipToPx(120);
			msgContentTV.setMaxWidth(maxwidth);
		}
		// Stores the holder on the view so code holding the recycled row can get this holder back
		// through getTag.
		itemView.setTag(this);
		return itemView;
	}

	@Override
	public void setItemValue(Context context, Message msg, boolean fromMe, Object... param) {
		// The base class fills the common fields first; this method adds only the row's send
		// status.
		super.setItemValue(context, msg, fromMe, param);
		// state 0: message created, not yet confirmed as sent
		if (fromMe && msg.state == 0) {
			// A state-0 message that is still sending shows the spinning clock; one that is no
			// longer sending is treated as failed and offers the resend icon.
			if (msg.isSending()) {
				startAnim();
				sendingBar.setVisibility(View.VISIBLE);
				resendImg.setVisibility(View.GONE);
			} else {
				stopAnim();
				resendImg.setVisibility(View.VISIBLE);
				sendingBar.setVisibility(View.GONE);
			}
		} else {
			// Received rows never assign these views, hence the null checks; stopAnim sits inside
			// the sendingBar check because the clock hands exist only alongside it.
			if (resendImg != null) {
				resendImg.setVisibility(View.GONE);
			}
			if (sendingBar != null) {
				sendingBar.setVisibility(View.GONE);
				stopAnim();
			}
		}
	}

	/**
	 * Renders the message body; the keyword is passed through to the plain-text renderer, and
	 * auto-response text (auto_resp 1) uses the variant that also receives the sender side.
	 */
	private void setTextValue(final Message msg, Context context, final MsgEventListener listener, final String keyword) {
		if (!(msg.getChatContent() != null)) {
			msgContentTV.setText("");
			return;
		}

		boolean fromMe = msg.from.userID == MyApplication.getInstance().getAppUserId();

		final LinearLayout contentArea = (LinearLayout) msgContentArea;
		// The holder is reused across messages, so any children beyond the first two, such as a
		// ChatCustomView appended below by an earlier bind, are removed before rendering.
		if (contentArea.getChildCount() > 2) {
			contentArea.removeViews(2, contentArea.getChildCount() - 2);
		}

		// APITextContent is checked on msg.content and returns early, so only the other case
		// reaches the TextContent cast below.
		if (msg.content != null && msg.content instanceof APITextContent) {
			APITextContent apitxt = (APITextContent) msg.content;
			msgContentTV.setVisibility(View.VISIBLE);
			MsgHolder.setContentForPlainText(context, msgContentTV, apitxt.content);
			return;
		}

		TextContent content = (TextContent) msg.getChatContent();
		if (content.getType() == TextContentType.PlainText.getValue()) {
			msgContentTV.setVisibility(View.VISIBLE);
			if (content.getAuto_resp() == 1) {
				MsgHolder.setContentForPlainText(context, msgContentTV, content.text, keyword, true, msg.isFromMe());
			} else {
				MsgHolder.setContentForPlainText(context, msgContentTV, content.text, keyword);
			}
		} else {
			// Non-plain types are parsed as MIME; a parse failure is logged and shows empty text
			// instead of a partial view.
			List<Object> contentList;
			try {
				contentList = MimeMsgUtil.parseMimeContent(content.text);
			} catch (Exception e) {
				LogUtil.e(TAG, "setItemValue->parse mime content exception", e);
				msgContentTV.setVisibility(View.VISIBLE);
				msgContentTV.setText("");
				return;
			}

			// The text view is hidden and a ChatCustomView built from the parsed parts is
			// appended; its click and long-click go to the same listener, so the row behaves like
			// a text bubble.
			msgContentTV.setVisibility(View.GONE);
			ChatCustomView customView = new ChatCustomView(context, fromMe);
			customView.setListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSActionInstrumentation.onClickEventEnter(v, this);
					listener.onMsgClick(v, msg);
					NBSActionInstrumentation.onClickEventExit();
				}
			});

			customView.setLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					NBSActionInstrumentation.onLongClickEventEnter(v, this);
					listener.onMsgLongClick(msg);
					NBSActionInstrumentation.onLongClickEventExit();
					return true;
				}
			});
			customView.initData(contentList);

			contentArea.addView(customView);
		}
	}

	@Override
	public void setItemListener(Message msg, MsgEventListener listener) {
		super.setItemListener(msg, listener);
		// APITextContent is wrapped in a new TextContent that holds only its text, so the click
		// handler below reads both kinds through getText.
		TextContent content;
		if (msg.content != null && msg.content instanceof APITextContent) {
			APITextContent apiTextContent = (APITextContent) msg.content;
			content = new TextContent();
			content.setText(apiTextContent.content);
		} else {
			content = (TextContent) msg.getChatContent();
		}

		// One long-click handler is shared by the area and the text view; returning true consumes
		// the event so no click follows it.
		View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				NBSActionInstrumentation.onLongClickEventEnter(v, this);
				listener.onMsgLongClick(msg);
				NBSActionInstrumentation.onLongClickEventExit();
				return true;
			}
		};
		msgContentArea.setOnLongClickListener(longClickListener);
		msgContentTV.setOnLongClickListener(longClickListener);

		final TextContent textContent = content;
		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				// This is null when the message had no chat content, and the click then does
				// nothing.
				if (textContent == null) {
					NBSActionInstrumentation.onClickEventExit();
					return;
				}

				String content = null;
				String temp = textContent.getText().toLowerCase(Locale.getDefault());
				if (!temp.startsWith("http") && !temp.startsWith("https")) {
					content = "http://" + textContent.getText();
				} else {
					content = textContent.getText();
				}

				String url = MessageHelper.filterHtmlTags(content);
				SpannableString span = ExpressionUtil.stringToExpression(msgContentArea.getContext(), url, false);
				if (span != null) {
					if (VerifyUtil.isLinkText(span.toString())) {
						temp = span.toString();
						Uri uri = Uri.parse(temp);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						msgContentArea.getContext().startActivity(intent);
					}
				}
				NBSActionInstrumentation.onClickEventExit();
			}
		};

		msgContentArea.setOnClickListener(clickListener);
		msgContentTV.setOnClickListener(clickListener);

		// Content is rendered after the bubble listeners are set; for a MIME row, this is where
		// its ChatCustomView gets its own listeners.
		setTextValue(msg, msgContentArea.getContext(), listener, msg.keyWord);

		if (resendImg != null) {
			resendImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSActionInstrumentation.onClickEventEnter(v, this);
					listener.onResendClick(msg);
					NBSActionInstrumentation.onClickEventExit();
				}
			});
		}
	}

	/**
	 * Dereferences sendingBar and resendImg without checks, so it must only be called on holders
	 * built for a sent message.
	 */
	@Override
	public void handleSendStart() {
		LogUtil.d(TAG, "handleSendStart->text");
		sendingBar.setVisibility(View.VISIBLE);
		startAnim();
		resendImg.setVisibility(View.GONE);
	}

	@Override
	public void handleSendEnd(int sendResult) {
		LogUtil.d(TAG, "handleSendEnd->text");
		sendingBar.setVisibility(View.GONE);
		stopAnim();
		// A result of 0 hides the resend icon; any other value shows it so the user can retry.
		if (sendResult == 0) {
			resendImg.setVisibility(View.GONE);
		} else {
			resendImg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads both rotations once per sent holder; the linear interpolator keeps the hands turning
	 * at a steady rate rather than easing.
	 */
	private void initAnim() {
		hourAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.hour_anim);
		minuteAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.minute_anim);
		LinearInterpolator lin = new LinearInterpolator();
		hourAnim.setInterpolator(lin);
		minuteAnim.setInterpolator(lin);
	}

	private void startAnim() {
		// The animations exist only after initAnim, so received-layout holders skip this.
		if (hourAnim != null && minuteAnim != null) {
			hourIV.startAnimation(hourAnim);
			minuteIV.startAnimation(minuteAnim);
		}
	}

	/**
	 * There is no null check because this is reached only from branches where the sent layout, and
	 * therefore the hands, exist.
	 */
	private void stopAnim() {
		hourIV.clearAnimation();
		minuteIV.clearAnimation();
	}
}
