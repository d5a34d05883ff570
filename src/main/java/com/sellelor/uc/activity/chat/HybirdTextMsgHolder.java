/*
 * Binds a chat message whose text body is a JSON array of text and image segments, building one
 * view per segment inside a content layout. createItemView inflates a send or a receive layout and
 * keeps its views; only the send layout has the resend button, the sending indicator and two
 * clock-hand images whose rotation shows a pending send. setItemValue switches between the
 * indicator and the resend button based on the message state. setItemListener wires long-press and
 * resend handling and then rebuilds the segments, because each segment view needs the listener.
 * handleSendStart and handleSendEnd update the same send-status views as a send progresses.
 */
package com.sellelor.uc.activity.chat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Gravity;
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
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.widget.CommonDateLineText;
import com.sellelor.uc.base.widget.EmojiTextView;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.thrift.TextContent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: HybirdTextMsgHolder
 * @Description: 客户端发送的含图片或表情的富文本类型消息holder
 */

@NBSInstrumented
public class HybirdTextMsgHolder extends MsgHolder.ChatViewHolder {
	private static final String TAG = "TextMsgHolder";

	// 发送进度相关控件
	public ImageView resendImg;
	/**
	 * These send-status fields, the hand images and their animations are set only for sent items;
	 * for received items they stay null.
	 */
	public FrameLayout sendingBar;

	public ImageView hourIV;
	public ImageView minuteIV;
	public Animation hourAnim;
	public Animation minuteAnim;

	private LinearLayout contentLayout;

	@Override
	public View createItemView(LayoutInflater inflater, Message msg, boolean isFromMe) {
		View view = null;
		if (isFromMe) {
			view = inflater.inflate(R.layout.chat_hybird_text_send_item, null);
			resendImg = (ImageView) view.findViewById(R.id.chat_resend_btn);
			sendingBar = (FrameLayout) view.findViewById(R.id.chat_msg_progress_bar);

			hourIV = (ImageView) view.findViewById(R.id.hour_hand_iv);
			minuteIV = (ImageView) view.findViewById(R.id.minute_hand_iv);
			initAnim();

		} else {
			view = inflater.inflate(R.layout.chat_hybird_text_receive_item, null);
		}

		findCommonViews(view);

		unreadsTV = (TextView) view.findViewById(R.id.chat_unread_tv);
		msgFromArea = view.findViewById(R.id.chat_from_area);
		fromNameTV = (TextView) view.findViewById(R.id.chat_from_name_tv);
		fromTimeTV = (TextView) view.findViewById(R.id.chat_from_time_tv);

		msgAvatarImg = (ImageView) view.findViewById(R.id.common_portrait_iv);
		contentLayout = (LinearLayout) view.findViewById(R.id.chat_msg_content_layout);
		msgTimeTV = (CommonDateLineText) view.findViewById(R.id.common_time_line_view);
		msgContentArea = view.findViewById(R.id.chat_msg_content_area);
		// Stores the holder on the view so code holding the row view can get this holder back.
		view.setTag(this);
		return view;
	}

	@Override
	public void setItemValue(Context context, Message msg, boolean isFromMe, Object... args) {

		super.setItemValue(context, msg, isFromMe, args);

		// Only a sent message in state 0 shows send status: isSending picks the rotating clock,
		// and otherwise the resend button shows. Other messages hide both, with null checks
		// because received items never created those views.
		if (isFromMe && msg.state == 0) {
			// 消息创建或者发送中状态时，显示发送进度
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
			if (resendImg != null) {
				resendImg.setVisibility(View.GONE);
			}

			if (sendingBar != null) {
				sendingBar.setVisibility(View.GONE);
				// stopAnim is called only under the sendingBar check, because hourIV and minuteIV
				// are set together with it.
				stopAnim();
			}
		}
	}

	/**
	 * Adds one child per array element, in order: type 0 holds Base64 text in "value", and type 1
	 * holds an object whose "thumbnail" is Base64 image data; other types are skipped.
	 */
	private void setTextValue(Message msg, Context context, final MsgEventListener listener, String keyWords) {
		TextContent content = (TextContent) msg.getChatContent();

		// Clears views left from a message previously bound to this holder before adding the new
		// segments.
		contentLayout.removeAllViews();
		if (content != null) {
			try {
				JSONArray jsonArray = NBSJSONArrayInstrumentation.init(content.getText());

				if (jsonArray != null) {
					JSONObject object;
					// Counts images only, so each image gets its index among images: for [text,
					// image, text, image] the two images get 0 and 1, passed on as
					// extra_custom_index.
					int imageCount = 0;
					for (int position = 0; position < jsonArray.length(); position++) {
						object = jsonArray.getJSONObject(position);
						int type = object.getInt("type");
						if (type == 0) { // 文本
							contentLayout
									.addView(createTextView(context, msg,
											new String(Base64.decode(object.getString("value"), Base64.DEFAULT)),
											msg.isFromMe(), listener));
						} else if (type == 1) { // 图片
							JSONObject imgObject = object.getJSONObject("value");
							String thumbnail = imgObject.getString("thumbnail");
							if (thumbnail != null) {
								contentLayout.addView(createImageView(imageCount++, msg, context, thumbnail, listener));
							}
						}
					}
				}

			} catch (Exception e) {
				// A malformed segment stops parsing at that point; views already added for earlier
				// segments stay in the layout.
				e.printStackTrace();
				LogUtil.e(TAG, "msg content is err:" + content.getText());
			}
		} else {
			LogUtil.e(TAG, "content is null");
		}
	}

	@Override
	public void setItemListener(final Message msg, final MsgEventListener listener) {
		super.setItemListener(msg, listener);

		// One listener serves both the bubble area and the content layout, and consumes the long
		// press by returning true.
		View.OnLongClickListener longCliListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				NBSActionInstrumentation.onLongClickEventEnter(v, this);
				listener.onMsgLongClick(msg);
				NBSActionInstrumentation.onLongClickEventExit();
				return true;
			}
		};
		msgContentArea.setOnLongClickListener(longCliListener);
		contentLayout.setOnLongClickListener(longCliListener);

		// Content is built here rather than in setItemValue because the segment views need the
		// listener for clicks and long presses.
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

	@Override
	public void handleSendStart() {
		LogUtil.d(TAG, "handleSendStart->text");
		sendingBar.setVisibility(View.VISIBLE);
		startAnim();
		resendImg.setVisibility(View.GONE);
	}

	@Override
	public void handleSendEnd(int errorCode) {
		LogUtil.d(TAG, "handleSendEnd->text");
		sendingBar.setVisibility(View.GONE);
		stopAnim();
		// Error code 0 means the send succeeded, so the resend button stays hidden; any other code
		// shows it.
		if (errorCode == 0) {
			resendImg.setVisibility(View.GONE);
		} else {
			resendImg.setVisibility(View.VISIBLE);
		}
	}

	private void initAnim() {
		// Both hands rotate at a constant rate because they share one LinearInterpolator.
		hourAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.hour_anim);
		minuteAnim = AnimationUtils.loadAnimation(MyApplication.getInstance(), R.anim.minute_anim);
		LinearInterpolator linearInterpolator = new LinearInterpolator();
		hourAnim.setInterpolator(linearInterpolator);
		minuteAnim.setInterpolator(linearInterpolator);

	}

	private void startAnim() {
		// The animations exist only after initAnim, which runs for sent items alone.
		if (hourAnim != null && minuteAnim != null) {
			hourIV.startAnimation(hourAnim);
			minuteIV.startAnimation(minuteAnim);
		}
	}

	private void stopAnim() {
		hourIV.clearAnimation();
		minuteIV.clearAnimation();
	}

	/**
	 * Builds one image segment showing the decoded thumbnail, or a default icon when decoding
	 * gives null, with a 5dp bottom margin. A click notifies the listener and opens
	 * ViewImageActivity with the message and this image's position.
	 */
	private ImageView createImageView(final int position, final Message msg, final Context context,
			final String thumbnail, final MsgEventListener listener) {

		ImageView imgView = new ImageView(context);
		Bitmap bm = ImageUtil.getThumbFromBase64Data(thumbnail);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, 0, DeviceUtil.dip2px(context, 5));
		imgView.setLayoutParams(params);
		if (bm != null) {
			imgView.setImageBitmap(bm);
			imgView.setAlpha(0xfe);
		} else {
			imgView.setImageResource(R.drawable.albums_default_icon);
		}

		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NBSActionInstrumentation.onClickEventEnter(view, this);
				listener.onMsgClick(view, msg);

				Intent i = new Intent(context, ViewImageActivity.class);
				i.putExtra("extra_message", msg);
				i.putExtra("extra_custom_index", position);
				i.putExtra("extra_clip_Msg_Flag", false);
				i.putExtra("extra_is_from_hybirdtext", true);
				context.startActivity(i);
				NBSActionInstrumentation.onClickEventExit();
			}
		});

		imgView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				NBSActionInstrumentation.onLongClickEventEnter(view, this);
				listener.onMsgLongClick(msg);
				NBSActionInstrumentation.onLongClickEventExit();
				// Returning true consumes the long press, so no click runs on release.
				return true;
			}
		});

		return imgView;
	}

	/**
	 * Builds one text segment with 3dp side padding, at most 200dp wide and at least 40dp high,
	 * and makes emails, map addresses, phone numbers and web URLs clickable.
	 */
	private TextView createTextView(Context context, final Message msg, String text, boolean isSender,
			final MsgEventListener listener) {
		// 设置内容
		EmojiTextView mTxtContent = new EmojiTextView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		mTxtContent.setLayoutParams(params);

		mTxtContent.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		mTxtContent.setPadding((int) DeviceUtil.convertDipToPx(3), 0, (int) DeviceUtil.convertDipToPx(3), 0);

		mTxtContent.setMaxWidth((int) DeviceUtil.convertDipToPx(200));
		mTxtContent.setMinHeight((int) DeviceUtil.convertDipToPx(40));

		if (isSender) {
			mTxtContent.setTextColor(context.getResources().getColor(R.color.chat_from_textcolor));
		} else {
			mTxtContent.setTextColor(context.getResources().getColor(R.color.chat_from_textcolor));
		}
		MsgHolder.setContentForPlainText(context, mTxtContent, text);
		mTxtContent.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS
				| Linkify.WEB_URLS);
		// The click listener only records the instrumentation enter and exit.
		mTxtContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NBSActionInstrumentation.onClickEventEnter(view, this);
				NBSActionInstrumentation.onClickEventExit();
			}
		});
		mTxtContent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				NBSActionInstrumentation.onLongClickEventEnter(view, this);
				listener.onMsgLongClick(msg);
				NBSActionInstrumentation.onLongClickEventExit();
				// Unlike the image and bubble long presses, this returns false, so the long press
				// is left unconsumed after the listener is notified.
				return false;
			}
		});

		return mTxtContent;
	}

}
