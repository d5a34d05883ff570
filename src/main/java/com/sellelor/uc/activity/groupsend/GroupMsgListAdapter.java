/*
 * Adapter behind a list of sent group-broadcast messages, one row per Message in the list given to
 * setData. getView inflates one shared row layout and caches its subviews in a ViewHolder stored
 * as the view's tag. It classifies the message with getItemViewType and shows only the matching
 * content area. Hybrid text, cloud-file and document rows are rebuilt into the hybrid LinearLayout
 * on every bind. Each row also shows a date and time taken from seq, a recipient count that opens
 * a user list, and a resend button that opens GroupMsgEditActivity with the recipient ids.
 */
package com.sellelor.uc.activity.groupsend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.chat.ChatRecordMsgView;
import com.sellelor.uc.activity.chat.MsgEventListener;
import com.sellelor.uc.activity.chat.ViewImageActivity;
import com.sellelor.uc.activity.chat.VoiceMsgHolder;
import com.sellelor.uc.activity.contact.UserListActivity;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.widget.EmojiTextView;
import com.sellelor.uc.base.widget.RoundedImageView;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.event.impl.GetUserId;
import com.sellelor.uc.thrift.AppId;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.CommentCreateContent;
import com.sellelor.uc.thrift.DocumentContent;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class GroupMsgListAdapter extends BaseAdapter{
	
	private final String TAG = "GroupMsgListAdapter";
	
	private Context context;
	private LayoutInflater inflate;
	private List<Message> data;
	/**
	 * Renders only the clock part of msg.seq; getView puts DateUtil's date text in front of it, so
	 * seq is treated as epoch milliseconds.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("HH:mm");
	
	//不同的消息类型
	public final int TYPE_NONE = 0;
	/**
	 * getItemViewType returns these codes and getView switches on them; TYPE_NONE (0) falls to the
	 * default branch, which returns an empty View.
	 */
	public final int TYPE_TEXT = 1;
	public final int TYPE_HYBRIDTEXT = 2;
	public final int TYPE_IMG = 3;
	public final int TYPE_VOICE = 4;
	public final int TYPE_CLOUDFILE = 5;
	public final int TYPE_DOCUMENT = 6;
	
	// whether the current user may use the cloud drive
	private boolean hasPermit = true;
	
	/**
	 * The cloud permission is read once here. If the user or its config is null, hasPermit keeps
	 * its true default, and later config changes are not seen by this adapter.
	 */
	public GroupMsgListAdapter(Context context) {
		this.context = context;
		this.inflate = LayoutInflater.from(context);
		
		UserInfo user = MyApplication.getInstance().getUserInfo();
		if (null != user && null != user.config) {
			hasPermit = user.config.canUseCloud();
		}
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows, so the adapter can be attached before setData is
		// called.
		return null != data ? data.size() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Only messages whose appid equals AppBroadcastAssist get a non-zero type; every other
		// message renders as an empty view. For example, a TextContent whose type is HybridText
		// yields 2, and any other TextContent yields 1.
		int type = TYPE_NONE;
		Message msg = getItem(position);
		if (msg.appid == AppId.AppBroadcastAssist.getValue()) {
			Object chatContent = msg.getChatContent();
			if (chatContent instanceof TextContent) {
				TextContent textContent = (TextContent) chatContent;
				if (textContent.getType() == TextContentType.HybridText
				        .getValue()) {
					type = TYPE_HYBRIDTEXT;
				} else {
					type = TYPE_TEXT;
				}
			} else if (chatContent instanceof MediaContent) {
				MediaContent mediaContent = (MediaContent) chatContent;
				// Only audio and image media get a type; video and meeting-record media stay
				// TYPE_NONE, as do emoji messages.
				if (mediaContent.getMedia_type() == ChatMediaType.MediaTypeAudio) {
					type = TYPE_VOICE;
				} else if (mediaContent.getMedia_type() == ChatMediaType.MediaTypeImage) {
					type = TYPE_IMG;
				} else if (mediaContent.getMedia_type() == ChatMediaType.MediaTypeVideo) {
					//还未把视频支持加上
				} else if (mediaContent.getMedia_type() == ChatMediaType.MediaTypeMeetingRecord) {
					//此类型是会议录音类型，暂时没有支持
				}
			} else if (chatContent instanceof EmojiContent) {
				//表情消息不单独处理
			} else if (msg.content instanceof DocumentContent) {
				// The document and cloud-file branches test msg.content rather than
				// getChatContent(). A CloudFileContent also needs isCloudFileMsg() to be true, or
				// it stays TYPE_NONE.
				type = TYPE_DOCUMENT;
			} else if(msg.content instanceof CommentCreateContent){
				//comment is not support
			} else if(msg.content instanceof CloudFileContent && msg.isCloudFileMsg()){
				type = TYPE_CLOUDFILE;
			}
		}
		
		return type;
	}

	@Override
	public Message getItem(int position) {
		// Reads the list directly, so setData must have supplied a list and position must be in
		// range.
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// seq serves both as the row id and as the timestamp shown in getView.
		return data.get(position).seq;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Message msg = getItem(position);
		ViewHolder holder = null;
		
		// A recycled view without a ViewHolder tag, such as the bare View returned by the default
		// branch, is inflated again instead of being cast.
		if(null == convertView || null == convertView.getTag()){
			holder = new ViewHolder();
			convertView = inflate.inflate(R.layout.uc_group_msg_list_item_txt, null);
			holder.count = (TextView) convertView.findViewById(R.id.contacter_count);
			holder.time = (TextView) convertView.findViewById(R.id.time_tv);
			holder.content = (EmojiTextView) convertView.findViewById(R.id.group_send_msg_content);
			holder.sendTV = (TextView) convertView.findViewById(R.id.send_one_more);
			holder.imageView = (RoundedImageView) convertView.findViewById(R.id.group_send_msg_img);
			holder.voiceLayout = (LinearLayout) convertView.findViewById(R.id.group_send_msg_voice);
			holder.hybirdLayout = (LinearLayout) convertView.findViewById(R.id.group_send_msg_hybird_layout);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		int type = getItemViewType(position);
		if(null != holder){
			
			// setCompoundDrawables draws nothing unless the drawable has bounds, so the arrow is
			// given an explicit 20 by 35 pixel box before it is attached.
			Drawable right = context.getResources().getDrawable(R.drawable.arrow);
			right.setBounds(0, 0, 20, 35);
			holder.count.setCompoundDrawables(null, null, right, null);
			// The result is DateUtil's date text, two spaces, then HH:mm.
			holder.time.setText(DateUtil.formatToDate(context, msg.seq) + "  " + format.format(new Date(msg.seq)));
			if(null != msg.groupAtUsers){
				holder.count.setText(context.getString(R.string.uc_group_msg_edit_contacter_list_title, msg.groupAtUsers.size()));
				holder.count.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSActionInstrumentation.onClickEventEnter(v, this);
						// The ids keep the iteration order of groupAtUsers, and the array length
						// equals the list size; they reach UserListActivity wrapped in a
						// GetUserId.
						int[] ids = new int[msg.groupAtUsers.size()];
						int i = 0;
						for (JID atId : msg.groupAtUsers) {
							ids[i++] = atId.userID;
						}
						Intent contacter = new Intent(context, UserListActivity.class);
						contacter.putExtra("extra_title", context.getString(R.string.contact_title));
						contacter.putExtra("extra_getuserids_callback",
				                new GetUserId(ids));
						context.startActivity(contacter);
						NBSActionInstrumentation.onClickEventExit();
					}
				});
			} else {
				// Clearing the text and listener stops a recycled row from showing or opening the
				// previous message's recipients.
				holder.count.setText("");
				holder.count.setOnClickListener(null);
			}
			// The listener is created anew on each bind. When groupAtUsers is null, a click does
			// nothing except the instrumentation enter and exit calls.
			holder.sendTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NBSActionInstrumentation.onClickEventEnter(v, this);
					if(null != msg.groupAtUsers){
						Intent editIntent = new Intent(context, GroupMsgEditActivity.class);
						int[] atIds = new int[msg.groupAtUsers.size()];
						int i = 0;
						for(JID id:msg.groupAtUsers){
							atIds[i++] = id.userID;
						}
						// Only the recipient ids are passed to the edit screen; the message
						// content is not put in the intent.
						editIntent.putExtra("extra_contacter_ids", atIds);
						context.startActivity(editIntent);
					}
					NBSActionInstrumentation.onClickEventExit();
				}
			});
			
			// Every case sets the visibility of all four content areas, so a recycled row shows
			// only the current message type.
			switch (type) {
			case TYPE_TEXT:
				holder.content.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.GONE);
				holder.voiceLayout.setVisibility(View.GONE);
				holder.hybirdLayout.setVisibility(View.GONE);
				// TYPE_TEXT guarantees the chat content is a TextContent; the cast reads
				// msg.content.
				MsgHolder.setContentForPlainText(context, holder.content, ((TextContent) msg.content).getText(), null);
				break;
			case TYPE_HYBRIDTEXT:
				holder.content.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.GONE);
				holder.voiceLayout.setVisibility(View.GONE);
				holder.hybirdLayout.setVisibility(View.VISIBLE);
				// The hybrid layout is filled by adding child views, so it must be emptied first
				// or a recycled row would keep the previous message's children.
				holder.hybirdLayout.removeAllViews();
				setHybirdTextValue(context, msg, holder.hybirdLayout);
				break;
				
			case TYPE_CLOUDFILE:
				holder.content.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.GONE);
				holder.voiceLayout.setVisibility(View.GONE);
				holder.hybirdLayout.setVisibility(View.VISIBLE);
				holder.hybirdLayout.removeAllViews();
				createCloudFileView(context, msg, holder.hybirdLayout);
				break;
			case TYPE_VOICE: {
				holder.content.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.GONE);
				holder.hybirdLayout.setVisibility(View.GONE);
				holder.voiceLayout.setVisibility(View.VISIBLE);
				if (null != msg.getChatContent()) {
					MediaContent mediaContent = ((MediaContent) msg.getChatContent());
					// The voice bubble's length is set from media_duration; without chat content
					// the bubble keeps whatever length it had before.
					VoiceMsgHolder.setContentBgLength(holder.voiceLayout,
							mediaContent.media_duration);
				}
				// The first child of the voice layout is expected to be a ChatRecordMsgView; if
				// there is no child, the message is not bound for playback.
				ChatRecordMsgView subView = (ChatRecordMsgView) holder.voiceLayout.getChildAt(0);
				if (null != subView) {
					// 群发消息由当前用户发出，播放时使用当前用户id
					msg.from.userID = MyApplication.getInstance().getAppUserId();
					subView.setMsg(msg);
				}
				break;
			}
			case TYPE_IMG: {
				holder.content.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.VISIBLE);
				holder.voiceLayout.setVisibility(View.GONE);
				holder.hybirdLayout.setVisibility(View.GONE);
				MediaContent mediaContent = (MediaContent) msg.content;

				Bitmap thum = null;
				// An empty thumbnail string uses the default album icon; a thumbnail that fails to
				// decode to a bitmap also falls back to it below.
				if (StringUtil.isEmpty(mediaContent.media_thumb)) {
					thum = NBSBitmapFactoryInstrumentation.decodeResource(context.getResources(),
							R.drawable.albums_default_icon);
				} else {
					thum = ImageUtil.getThumbFromBase64Data(mediaContent.media_thumb);
				}

				if (null != thum) {
					holder.imageView.setImageBitmap(thum);
				} else {
					holder.imageView.setImageResource(R.drawable.albums_default_icon);
				}
				break;
			}
			case TYPE_DOCUMENT:
				holder.content.setVisibility(View.GONE);
				holder.imageView.setVisibility(View.GONE);
				holder.voiceLayout.setVisibility(View.GONE);
				holder.hybirdLayout.setVisibility(View.VISIBLE);
				holder.hybirdLayout.removeAllViews();
				createDocumentView(context, msg, holder.hybirdLayout);
				break;
			default:
				// The replacement View has no tag, so the check at the top of getView re-inflates
				// the full layout when this view is recycled.
				convertView = new View(context);
				break;
			}
			
		}
		
		return convertView;
	}

	/**
	 * The text is a JSON array of {type, value} elements. Type 0 holds Base64 text, decoded and
	 * turned into a String with the platform charset. Type 1 holds an object whose thumbnail field
	 * is Base64 image data. Other types are skipped. Any parse error stops the loop, keeps the
	 * views already added, and logs the raw text.
	 */
	private void setHybirdTextValue(final Context context, final Message msg,LinearLayout hybirdLayout){
		TextContent btextContent = ((TextContent) msg.getChatContent());
		
		hybirdLayout.removeAllViews();
		if (null != btextContent) {
			try {
				JSONArray jsonArray = NBSJSONArrayInstrumentation.init(btextContent.getText());
				if (null != jsonArray) {
					int imgIndex = 0;
					for (int index = 0; index < jsonArray.length(); index++) {
						JSONObject elemObj = jsonArray.getJSONObject(index);
						int type = elemObj.getInt("type");
						if (0 == type) {
							byte[] decode = Base64.decode(elemObj.getString("value"), Base64.DEFAULT);
							TextView cTextView = createTextView(context,
									msg, new String(decode), msg.isFromMe(), null);
							hybirdLayout.addView(cTextView);
						} else if (1 == type) {
							JSONObject imgJson = elemObj.getJSONObject("value");
							String imgLocalUrl = imgJson.getString("thumbnail");
							if (null != imgLocalUrl) {
								// Only image elements advance the counter. In [text, image, text,
								// image] the images get indices 0 and 1, which match their
								// positions among the message's images when the viewer opens.
								final int imgIndexRecord = imgIndex++;
								ImageView imageView = createImageView(imgIndexRecord,
										msg, context, imgLocalUrl, null);
								hybirdLayout.addView(imageView);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.e(TAG, "msg content is err:" + btextContent.getText());
			}
		} else {
			LogUtil.e(TAG, "content is null");
		}
	}
	
	/**
	 * thumbLocalUrl is decoded as Base64 thumbnail data; if it cannot be decoded, the default
	 * album icon is shown.
	 */
	private ImageView createImageView(final int imgIndex, final Message msgInfo,
			final Context context, final String thumbLocalUrl,
			  final MsgEventListener msgListener) {
		ImageView imageIV = new ImageView(context);
		
		Bitmap bitmap = ImageUtil.getThumbFromBase64Data(thumbLocalUrl);

		LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// A 5dp bottom margin separates the stacked hybrid elements.
		imgLayoutParams.setMargins(0, 0, 0, DeviceUtil.dip2px(context, 5));
		
		imageIV.setLayoutParams(imgLayoutParams);
		if (null != bitmap) {
			imageIV.setImageBitmap(bitmap);
		} else {
			imageIV.setImageResource(R.drawable.albums_default_icon);
		}
		imageIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSActionInstrumentation.onClickEventEnter(v, this);
				// Before the viewer starts, the adapter's whole message list goes into the
				// application cache under extra_view_medialist; the tapped message and image index
				// travel as intent extras.
				MyApplication.getInstance().pushToCache(
						"extra_view_medialist", getData());
				Intent viewImgIntent = new Intent(context, ViewImageActivity.class);
				viewImgIntent.putExtra("extra_message", msgInfo);
				viewImgIntent.putExtra("extra_custom_index", imgIndex);
				// 非删剪消息
				viewImgIntent.putExtra("extra_clip_Msg_Flag", false);
				viewImgIntent.putExtra("extra_is_from_hybirdtext", true);
				context.startActivity(viewImgIntent);
				NBSActionInstrumentation.onClickEventExit();
			}
		});

		return imageIV;
	}

	
	/**
	 * Builds one text element of a hybrid message: left and vertically centered, 3dp side padding,
	 * at most 200dp wide, at least 40dp high, in the incoming-chat text color.
	 */
	private TextView createTextView(final Context context,
			  final Message msgInfo,
			String text, boolean self, MsgEventListener msgListener) {
		EmojiTextView contentTV = new EmojiTextView(context);

		LinearLayout.LayoutParams lytParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT);
		contentTV.setLayoutParams(lytParam);
		contentTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		contentTV.setPadding((int) DeviceUtil.convertDipToPx(3), 0,
				(int) DeviceUtil.convertDipToPx(3), 0);
		contentTV.setMaxWidth((int) DeviceUtil.convertDipToPx(200));
		contentTV.setMinHeight((int) DeviceUtil.convertDipToPx(40));
		int forePro = R.color.chat_from_textcolor;
		contentTV.setTextColor(context.getResources().getColor(forePro));

		MsgHolder.setContentForPlainText(context, contentTV, text);
		// Web URLs, email addresses, map addresses and phone numbers in the text become tappable
		// links.
		contentTV.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES
				| Linkify.MAP_ADDRESSES | Linkify.PHONE_NUMBERS);
		return contentTV;
	}
	
	/**
	 * The layout is inflated with attachToRoot true, so the returned view is contentLayout itself.
	 * The caller has just emptied it, so the lookups below find the new item's views.
	 */
	private void createCloudFileView(Context context, Message msgInfo,
			LinearLayout contentLayout) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.uc_cloud_file_content_item, contentLayout, true);
		ImageView fileIcon = (ImageView) view.findViewById(R.id.chat_file_icon);
		TextView fileNameTV = (TextView) view.findViewById(R.id.chat_file_name_tv);
		TextView fileSizeTV = (TextView) view.findViewById(R.id.chat_file_size_tv);
		TextView share_tv = (TextView) view.findViewById(R.id.chat_cloud_file);

		CloudFileContent fileContent = (CloudFileContent) msgInfo.getChatContent();
		// A directory gets the folder icon and a hidden size; a file gets an icon chosen from its
		// name.
		if (CloudFileUtil.isDirMsg(fileContent)) {
			fileIcon.setImageResource(R.drawable.file_type_dir);
			fileSizeTV.setVisibility(View.GONE);
		} else {
			AvatarUtil.setFileIcon(fileIcon, fileContent.fileName);
			fileSizeTV.setVisibility(View.VISIBLE);
		}

		fileNameTV.setText(fileContent.fileName);
		// The size text is set even for directories, where it stays hidden.
		fileSizeTV.setText(StringUtil.getFileLength(fileContent.size, 2));
		
		// 网盘权限区分
		if(hasPermit){
			share_tv.setText(context.getString(R.string.yunpan_title));
		}else{
			share_tv.setText(context.getString(R.string.yunpan_title) + context.getString(R.string.has_no_yunpan_permit)); 
		}
	}
	
	/**
	 * Stores the caller's list reference; rows change only after notifyDataSetChanged, which this
	 * method does not call.
	 */
	public void setData(List<Message> data) {
		this.data = data;
	}
	
	/**
	 * Returns the same list that createImageView pushes to the cache for the image viewer.
	 */
	public List<Message> getData(){
		return data;
	}
	
	/**
	 * Holds the subviews found once per inflation, so rebinding a recycled row skips findViewById.
	 */
	class ViewHolder{
		TextView count;
		TextView time;
		EmojiTextView content;
		TextView sendTV;
		RoundedImageView imageView;
		LinearLayout hybirdLayout;
		LinearLayout voiceLayout;
	}
	
	/**
	 * Reuses the cloud-file layout and hides its divider and bottom row, so no cloud-drive label
	 * appears. The size is always shown, and the icon is chosen from doc_name.
	 */
	private void createDocumentView(Context context, Message msg,
			LinearLayout contentLayout) {
		View view = LayoutInflater.from(context).inflate(R.layout.uc_cloud_file_content_item, contentLayout, true);
		ImageView fileIcon = (ImageView) view.findViewById(R.id.chat_file_icon);
		TextView fileNameTV = (TextView) view.findViewById(R.id.chat_file_name_tv);
		TextView fileSizeTV = (TextView) view.findViewById(R.id.chat_file_size_tv);
		View divider = view.findViewById(R.id.line);
		View bottom = view.findViewById(R.id.bottom);
		
		divider.setVisibility(View.GONE);
		bottom.setVisibility(View.GONE);
		
		DocumentContent fileContent = (DocumentContent) msg.getChatContent();
		AvatarUtil.setFileIcon(fileIcon, fileContent.doc_name);
		fileNameTV.setText(fileContent.doc_name);
		fileSizeTV.setText(StringUtil.getFileLength(fileContent.size, 2));
	}
	
}
