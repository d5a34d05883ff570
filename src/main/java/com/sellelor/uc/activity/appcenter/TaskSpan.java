/*
 * Builds inline ImageSpans that show the upload, download or playback state of images, videos,
 * files and audio inside text. Each factory inflates a layout, fills its views for the given state
 * code, renders the view into a BitmapDrawable through ViewUtil.convertViewToDrawable, sets bounds
 * and wraps it with the state code and a payload. Upload and playback codes are positive and
 * download codes are negative. getSpannableString attaches a span over a tag string. onClick
 * forwards a span's code and payload to one static listener that all spans share.
 */
package com.sellelor.uc.activity.appcenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.view.ProImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <ul>
 * <li>说明:</li>
 * <pre>
 *     任务管理spannable, 包括图片 {@link #getImageSpan(Context, int, Object, int)}
 *                          视频 {@link #getVideoSpan(Context, int, MediaContent, int)}
 *                          文件 {@link #getFileSpan(Context, String)}
 *                          语音 {@link #getAudioSpan(Context, int, String, String, int)}
 * </pre>
 */
@NBSInstrumented
public class TaskSpan extends ImageSpan {

	/**
	 * 图片上传中
	 */
	public static final int IMAGE_UP_ING = 1;
	/**
	 * 图片上传失败
	 */
	public static final int IMAGE_UP_FAIL = 2;
	/**
	 * 图片上传成功
	 */
	public static final int IMAGE_UP_SUC = 3;
	
	/**
	 * 视频文件上传中
	 */
	public static final int VIDEO_UP_ING = 4;

	/**
	 * 视频文件上传失败
	 */
	public static final int VIDEO_UP_FAIL = 5;
	
	/**
	 * 视频文件上传成功
	 */
	public static final int VIDEO_UP_SUC = 6;

	/**
	 * 音频文件上传中
	 */
	public static final int AUDIO_UP_LOADING = 7;
	
	/**
	 * 音频文件上传失败
	 */
	public static final int AUDIO_UP_FAIL = 8;
	
	/**
	 * 音频文件上传成功
	 */
	public static final int AUDIO_UP_SUC = 9;

	/**
	 * 文件上传成功
	 */
	public static final int FILE_UP_SUC = 10;

	/**
	 * 音频文件未播放
	 */
	public static final int AUDIO_PLAY_NONE = 11;
	
	/**
	 * 音频文件播放中
	 */
	public static final int AUDIO_PLAY_ING = 12;
	
	/**
	 * 图片下载中
	 */
	public static final int IMAGE_DN_ING = -1;

	/**
	 * 图片下载失败
	 */
	public static final int IMAGE_DN_FAIL = -2;
	
	/**
	 * 图片下载成功
	 */
	public static final int IMAGE_DN_SUC = -3;

	/**
	 * 视频下载中
	 */
	public static final int VIDEO_DN_ING = -4;
	
	/**
	 * 视频下载失败
	 */
	public static final int VIDEO_DN_FAIL = -5;
	
	/**   
	 * 视频下载成功
	 */
	public static final int VIDEO_DN_SUC = -6;
	
	
	/**
	 * Width in dp subtracted from the screen width by the image, video and audio spans; for
	 * example, a 1080px screen at density 3 loses 165px and leaves 915px.
	 */
	public static final int LENGTH = 55;

	/**
	 * State code passed to the factory; file spans always carry FILE_UP_SUC.
	 */
	public int type;

	/**
	 * Payload handed back on click: an image path or Bitmap for images, the MediaContent for
	 * videos, the raw tagged string for files and audio, and whatever the caller passed for
	 * downloads.
	 */
	public Object obj;

	/**
	 * Static, so all spans report to the listener set most recently.
	 */
	public static OnTaskSpanClickListener onTaskSpanClickListener;

	/**
	 * get download span
	 */
	public static TaskSpan getDownloadSpan(Context context, int type, Object obj) {
		// Only IMAGE_DN_FAIL and IMAGE_DN_ING change the views; any other code renders the layout
		// as inflated.
		View view = View.inflate(context, R.layout.bbs_dn_tag, null);

		ImageView ivTip = (ImageView) view.findViewById(R.id.iv_tip);
		TextView tvTip = (TextView) view.findViewById(R.id.tv_tip);

		switch (type) {
			case IMAGE_DN_FAIL:
				ivTip.setImageResource(R.drawable.bbs_img_load_failed);
				String fail = context.getString(R.string.bbs_img_download_fail);
				String try_ = context.getString(R.string.uc_common_please_retry);
				// The retry hint is appended in red through an HTML font tag, so the string must
				// go through Html.fromHtml.
				String s = fail + "<font color = \"#f96868\">"+ try_ + "</font>";
				tvTip.setText(Html.fromHtml(s));
				break;

			case IMAGE_DN_ING:
				ivTip.setImageResource(R.drawable.loading_01);
				tvTip.setText(R.string.bbs_loading);
				break;
		}

		// Bounds equal the rendered view's intrinsic size, so the span takes the view's natural
		// size.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) ViewUtil.convertViewToDrawable(view);
		bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());
		return new TaskSpan(bitmapDrawable, type, obj);
	}
	
	/**
	 * get image span
	 */
	public static TaskSpan getImageSpan(Context context, int type, Object obj, int progress) {
		// Stays null for codes no case handles.
		TaskSpan taskSpan = null;
		View view;

		switch (type) {
			case IMAGE_UP_ING:
				view = View.inflate(context, R.layout.bbs_image_tag, null);
				ProImageView ivThumb = (ProImageView) view.findViewById(R.id.iv_thumb);
				String imgPath = (String) obj;
				// 获取缩略图
				ivThumb.setImageBitmap(ImageUtil.getImgThumb(imgPath, 2073600));
				// ProImageView draws the upload progress over the thumbnail.
				ivThumb.setProgress(progress);
				break;

			case IMAGE_UP_FAIL:
				view = View.inflate(context, R.layout.bbs_image_tag, null);
				ProImageView ivThumb1 = (ProImageView) view.findViewById(R.id.iv_thumb);
				TextView tvTip = (TextView)view.findViewById(R.id.tv_tip);
				String imgPath1 = (String) obj;
				ivThumb1.setImageBitmap(ImageUtil.getImgThumb(imgPath1, 2073600));
				tvTip.setVisibility(View.VISIBLE);
				tvTip.setTextColor(context.getResources().getColor(R.color.grape_fruit));
				tvTip.setText(R.string.bbs_img_upload_fail);
				break;

			case IMAGE_UP_SUC:
				// A success span is built only when obj is a Bitmap; otherwise control falls
				// through to default and returns null.
				if (obj instanceof Bitmap) {
					Bitmap bitmap = (Bitmap) obj;
					BitmapDrawable drawable = new BitmapDrawable(bitmap);
					drawable.setTargetDensity(MyApplication.getInstance().getResources().getDisplayMetrics());
					// Height-to-width ratio: a 400x300 bitmap gives 0.75, so a 915px target width
					// yields a height of 686px.
					float ratio = (float)drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();

					// 宽度为屏幕宽度减去LENGTH dp, 高度按图片宽高比计算
					int screenWidth = DeviceUtil.getScreenWidth((Activity) context) - DeviceUtil.dip2px(context, LENGTH);
					drawable.setBounds(0, 0, screenWidth, (int)(ratio*screenWidth));

					return  new TaskSpan(drawable, type, obj);
				}

			// Also reached by fall-through from IMAGE_UP_SUC when obj is not a Bitmap.
			default:
				return taskSpan;
		}

		// Reached only from the two upload cases, which both assign view.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) ViewUtil.convertViewToDrawable(view);
		bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(),
						bitmapDrawable.getIntrinsicHeight());

		return new TaskSpan(bitmapDrawable, type, obj);
	}

	/**
	 * get video span
	 */
	public static TaskSpan getVideoSpan(Context context, int type, MediaContent mediaContent, int progress) {
		View view = View.inflate(context, R.layout.bbs_video_tag, null);
		ImageView ivThumb = (ImageView) view.findViewById(R.id.iv_thumb);
		ImageView ivPlay = (ImageView) view.findViewById(R.id.iv_play);
		ImageView ivEmpty = (ImageView) view.findViewById(R.id.iv_empty);
		TextView tvTip = (TextView) view.findViewById(R.id.tv_tip);
		TaskSpan taskSpan = null;

		// With a null mediaContent, nothing is rendered and null is returned.
		if (mediaContent != null) {
			// 获取视频base64文件缩略图
			Bitmap bitmap = ImageUtil.getThumbFromBase64Data(mediaContent.media_thumb);
			// If no thumbnail decodes, ivThumb keeps the image set in the layout.
			if (bitmap != null) 
			{
				ivThumb.setImageBitmap(bitmap);
			}

			switch (type) {
				case VIDEO_UP_ING:
					tvTip.setVisibility(View.VISIBLE);
					tvTip.setTextColor(context.getResources().getColor(R.color.white));
					// progress is a percentage: for a 10,000,000-byte file at 25, 2,500,000 is
					// shown against the total.
					if (progress > 0) {
						float percent = progress / 100f;
						double result = mediaContent.media_filesize * percent;
						long downloadedSize = (long) result;
						String downSize = StringUtil.getFileLength(downloadedSize, 2) + "/" + StringUtil.getFileLength(mediaContent.media_filesize, 2);
						tvTip.setText(context.getString(R.string.bbs_uploading_with_progress, downSize));
					} else {
						tvTip.setText(R.string.bbs_uploading);
					}
					break;

				case VIDEO_UP_FAIL:
					tvTip.setVisibility(View.VISIBLE);
					tvTip.setTextColor(context.getResources().getColor(R.color.grape_fruit));
					tvTip.setText(R.string.bbs_video_upload_fail);
					break;

				// Success hides the empty placeholder and shows the play icon.
				case VIDEO_UP_SUC:
					ivEmpty.setVisibility(View.GONE);
					ivPlay.setVisibility(View.VISIBLE);
					break;
				
				// Any other code, including the download codes, yields null.
				default:
					return null;
			}

			BitmapDrawable bitmapDrawable = (BitmapDrawable) ViewUtil.convertViewToDrawable(view);
			bitmapDrawable.setTargetDensity(MyApplication.getInstance().getResources()
							.getDisplayMetrics());

			// 宽度为屏幕宽度减去LENGTH dp
			int screenWidth = DeviceUtil.getScreenWidth((Activity) context) - DeviceUtil.dip2px(context, LENGTH);
			// Height is 0.6 of the width, so 915px wide gives 549px tall.
			bitmapDrawable.setBounds(0, 0, screenWidth, (int)(screenWidth * 0.6f));
			taskSpan = new TaskSpan(bitmapDrawable, type, mediaContent);
		} 

		return taskSpan;
	}

	/**
	 * get file span
	 */
	public static TaskSpan getFileSpan(Context context, String json) {
		View view = View.inflate(context, R.layout.bbs_file_listview_item, null);

		ImageView avatarIV = (ImageView) view.findViewById(R.id.summary_document_iv);
		TextView titleTV = (TextView) view.findViewById(R.id.summary_item_title_tv);
		TextView sizeTV = (TextView) view.findViewById(R.id.summary_item_size_tv);
		TextView formatTV = (TextView) view.findViewById(R.id.summary_document_format_tv);
		ImageView moreTV = (ImageView) view.findViewById(R.id.iv_more);
		LinearLayout llContainer = (LinearLayout) view.findViewById(R.id.ll_container);

		//set file item parent layout
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llContainer.getLayoutParams();
		layoutParams.topMargin = DeviceUtil.dip2px(context, 15);
		llContainer.setLayoutParams(layoutParams);
		llContainer.setBackgroundResource(R.drawable.common_white_corner_6dp_bg);

		//set file format tv font type face
		Typeface f = Typeface.createFromAsset(context.getAssets(), "fonts/DIN Condensed Bold.ttf");
		formatTV.setTypeface(f);

		try {
			// The text after the first "<bbs.media>" marker is parsed as JSON with a "data"
			// object. Only JSONException is caught; on that error the views keep their layout
			// defaults but the span is still built.
			String[] split = json.split("<bbs.media>");
			JSONObject obj = NBSJSONObjectInstrumentation.init(split[1]);
			JSONObject data = obj.optJSONObject("data");
			String fileName = data.optString("file_name");
			long size = data.optLong("size");

			moreTV.setVisibility(View.GONE);
			AvatarUtil.setFileIcon(avatarIV, formatTV, fileName);
			titleTV.setText(fileName);
			sizeTV.setText(StringUtil.getFileLength(size));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		BitmapDrawable bitmapDrawable = (BitmapDrawable) ViewUtil.convertViewToDrawable(view);
		bitmapDrawable.setBounds(0, 0, bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight());

		// The code is fixed to FILE_UP_SUC, and the whole tagged string is kept as the payload.
		return new TaskSpan(bitmapDrawable, FILE_UP_SUC, json);
	}

	/**
	 * get audio span
	 */
	public static TaskSpan getAudioSpan(Context context, int type, String json, String audioTime, int progress) {
		View view = View.inflate(context, R.layout.bbs_audio_bar_tag, null);
		LinearLayout llBg = (LinearLayout) view.findViewById(R.id.ll_bg);
		ImageView icPlay = (ImageView) view.findViewById(R.id.iv_play);
		ImageView icStop = (ImageView) view.findViewById(R.id.iv_stop);
		TextView tvTime = (TextView) view.findViewById(R.id.tv_time);
		ProgressBar proBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		// AUDIO_PLAY_NONE shows the stored duration with zero progress; AUDIO_PLAY_ING shows the
		// caller's progress and time text. Any other code renders the layout unchanged.
		switch (type) {
			case AUDIO_PLAY_NONE:
				try {
					String[] split = json.split("<bbs.media>");
					JSONObject obj = NBSJSONObjectInstrumentation.init(split[1]);
					JSONObject data = obj.optJSONObject("data");
					int duration = data.optInt("duration");

					tvTime.setTextSize(15);
					// duration is divided by 1000 before formatting, so 65000 becomes 65.
					tvTime.setText(DateUtil.getDurationTime(duration / 1000, false));
					proBar.setProgress(0);
					icPlay.setVisibility(View.VISIBLE);
					icStop.setVisibility(View.GONE);
					llBg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.grey_bg_50dp_corner_no_border));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case AUDIO_PLAY_ING:
				proBar.setProgress(progress);
				icPlay.setVisibility(View.GONE);
				icStop.setVisibility(View.VISIBLE);
				llBg.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blue_bg_50dp_corner_no_border));
				tvTime.setTextSize(12);
				tvTime.setText(audioTime);
				break;
		}

		BitmapDrawable bitmapDrawable = (BitmapDrawable) ViewUtil.convertViewToDrawable(view);
		bitmapDrawable.setTargetDensity(MyApplication.getInstance().getResources().getDisplayMetrics());

		// 宽度为屏幕宽度减去LENGTH dp
		int screenWidth = DeviceUtil.getScreenWidth((Activity) context) - DeviceUtil.dip2px(context, LENGTH);
		// Height is 0.26666668 of the width, so 915px wide gives 243px tall.
		bitmapDrawable.setBounds(0, 0, screenWidth, (int)(screenWidth * 0.26666668f));

		return new TaskSpan(bitmapDrawable, type, json);
	}

	/**
	 * get download result type
	 */
	public static int getDownloadResultType(int curType, boolean result) {
		// Any curType other than the two in-progress download codes returns 0, which matches no
		// constant.
		int type = 0;

		if (curType == IMAGE_DN_ING) {
			type = result ? IMAGE_DN_SUC : IMAGE_DN_FAIL;
		} else if (curType == VIDEO_DN_ING) {
			type = result ? VIDEO_DN_SUC : VIDEO_DN_FAIL;
		}
		return type;
	}

	/**
	 * get span string
	 */
	public static SpannableString getSpannableString(TaskSpan span, String tag) {
		SpannableString spannableString = new SpannableString(tag);
		// The span covers the whole tag, so the drawable replaces that text. EXCLUSIVE_EXCLUSIVE
		// keeps text typed at either edge outside the span.
		spannableString.setSpan(span, 0, tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	/**
	 * Private, so spans come only from the factories, which set type and obj together.
	 */
	private TaskSpan(Drawable b, int type, Object obj) {
		super(b);
		this.type = type;
		this.obj = obj;
	}

	/**
	 * ImageSpan does not call this method itself, so the host view must call it on a tap. It does
	 * nothing when no listener is set.
	 */
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		if (onTaskSpanClickListener != null) {
			onTaskSpanClickListener.onTaskSpanClick(type, obj);
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	/**
	 * Replaces the listener for every span at once.
	 */
	public static void setOnTaskSpanClickListener(OnTaskSpanClickListener onTaskSpanClickListener) {
		TaskSpan.onTaskSpanClickListener = onTaskSpanClickListener;
	}

	/**
	 * Receives the clicked span's state code and payload.
	 */
	public interface OnTaskSpanClickListener {
		void onTaskSpanClick(int type, Object obj);
	}
}
