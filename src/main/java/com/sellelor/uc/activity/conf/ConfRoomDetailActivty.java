/*
 * Shows one conference room's details from a ConferenceRoomInfo passed in the launching Intent.
 * The details are a device list, labels for devices, capacity, city, address and managers, up to
 * three preview images, and who holds the room when it is busy. onCreate binds the views and reads
 * the extras, then initData fills every view from that one object. Manager names and room holders
 * are fetched on ThreadPool.COMMON_THREAD_POOL, and setNames turns each result into clickable
 * names. mImageLogoUrls feeds both the Glide previews and the full-screen viewer, and the back
 * action returns the adapter's device data and the room id as the activity result.
 */
package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.ViewImageActivity;
import com.sellelor.uc.adapter.DeviceListAdapter;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.view.MaxListView;
import com.sellelor.uc.view.NoLineClickableSpan;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@NBSInstrumented
public class ConfRoomDetailActivty extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ConfRoomDetailActivty";

	public NBSTraceUnit _nbs_trace;

	private Context mContext;

	private ImageView backIv; // 返回按钮

	private TextView titleTv; // 标题

	private LinearLayout deviceListLy; // 参会设备列表布局

	private MaxListView deviceListLv; // 参会设备列表

	private ImageView roomPic1; // 会议室图标1

	private ImageView roomPic2; // 会议室图标2

	private ImageView roomPic3; // 会议室图标3

	private LinearLayout roomPicLy; // 会议室图片展示控件

	private LinearLayout deviceLabelLy; // 设备标签控件

	private LinearLayout capacityLabelLy; // 参会人数标签

	private LinearLayout cityLabelLy; // 所在城市标签

	private LinearLayout locationLabelLy; // 地址标签

	private LinearLayout managerLabelLy; // 管理人标签

	private LinearLayout scheduleLy; // 已被预定标签

	private TextView confRoomDeviceTv; // 设备名称

	private TextView confRoomCapacityTv; // 容纳人数值

	private TextView confRoomInCityTv; // 所在城市值

	private TextView confRoomInLocationTv; // 所在位置详细地址

	private TextView confRoomManageTv; // 管理员名称

	private TextView confRoomSchedulePeopleTv; // 需要忙闲查询接口：被预定人员显示

	private TextView picCountTv; // 照片数量显示

	private ConferenceRoomInfo mRoomInfo; // 会议室信息

	/**
	 * Ordered image sources: the room's brief image first when present, then each available
	 * device's image. Slots 0 to 2 back roomPic1 to roomPic3, and setDefaultPicUrl may overwrite a
	 * slot or append a local file path. showImageActivity passes the whole list, so entries past
	 * the third can also be viewed.
	 */
	private List<String> mImageLogoUrls = new ArrayList<String>();

	private DeviceListAdapter mDeviceListAdapter;

	/**
	 * The booking window and event id come from the extras and default to 0. They are forwarded
	 * unchanged to getConfBusyFree.
	 */
	private long mStartTime;

	private long mEndTime;

	private long mEventId;

	private boolean isEditMode = false;

	private boolean isGnet; // 是否是gnet会议室

	/**
	 * Read by the inner QueryScheduleUserTask as the first argument of getConfBusyFree. It is 0
	 * when the extra is missing.
	 */
	private int mShareUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NBSTraceEngine.startTracing(getClass().getName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conf_room_detail_layout);
		// initView must run before initListener, which sets a listener on backIv. processExtras
		// must run before initData, which does nothing when mRoomInfo is null.
		mContext = this;
		initView();
		initListener();
		processExtras();
		initData();
		NBSAppInstrumentation.activityCreateEndIns();
	}

	private void initView() {
		backIv = (ImageView) findViewById(R.id.common_back_btn);
		titleTv = (TextView) findViewById(R.id.common_title_tv);

		backIv.setVisibility(View.VISIBLE);
		deviceListLy = (LinearLayout) findViewById(R.id.conf_select_device_layout);
		deviceListLv = (MaxListView) findViewById(R.id.device_list_lv);
		roomPic1 = (ImageView) findViewById(R.id.room_pic_1);
		roomPic2 = (ImageView) findViewById(R.id.room_pic_2);
		roomPic3 = (ImageView) findViewById(R.id.room_pic_3);
		roomPicLy = (LinearLayout) findViewById(R.id.room_pic_showing_ly);
		deviceLabelLy = (LinearLayout) findViewById(R.id.device_label_list_layout);
		capacityLabelLy = (LinearLayout) findViewById(R.id.capacity_num_layout);
		cityLabelLy = (LinearLayout) findViewById(R.id.room_city_layout);
		locationLabelLy = (LinearLayout) findViewById(R.id.room_location_layout);
		managerLabelLy = (LinearLayout) findViewById(R.id.room_manager_layout);
		scheduleLy = (LinearLayout) findViewById(R.id.conf_room_scheduled_layout);
		confRoomDeviceTv = (TextView) findViewById(R.id.conf_room_device_tv);
		confRoomCapacityTv = (TextView) findViewById(R.id.conf_room_capacity_tv);
		confRoomInCityTv = (TextView) findViewById(R.id.conf_room_in_city_tv);
		confRoomInLocationTv = (TextView) findViewById(R.id.conf_room_in_location_tv);
		confRoomManageTv = (TextView) findViewById(R.id.conf_room_manage_tv);
		confRoomSchedulePeopleTv = (TextView) findViewById(R.id.conf_room_schedule_people_tv);
		picCountTv = (TextView) findViewById(R.id.room_res_pic_count_tv);
	}

	private void initListener() {
		backIv.setOnClickListener(this);
	}

	private void processExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			// Every extra except the room has a default. A missing room extra leaves mRoomInfo
			// null, so initData skips all view filling. isGnet defaults to true and the numeric
			// extras to 0.
			mRoomInfo = (ConferenceRoomInfo) intent.getSerializableExtra("extra_conf_room");
			mEventId = intent.getLongExtra("extra_event_id", 0);
			mStartTime = intent.getLongExtra("extra_conf_startTime", 0);
			mEndTime = intent.getLongExtra("extra_conf_endTime", 0);
			isGnet = intent.getBooleanExtra("extra_gnet_check_status", true);
			mShareUserId = intent.getIntExtra("extra_share_id", 0);
		}
	}

	private void initData() {
		if (mRoomInfo != null) {
			// 初始化设备列表数据
			deviceListLv.setListViewHeight(DimenUtil.dp2px(180));
			mDeviceListAdapter = new DeviceListAdapter(this,isGnet);
			deviceListLv.setAdapter(mDeviceListAdapter);
			// The device list is hidden when there are no devices, when roomBFStatus is
			// DEVICE_BF_STATUS_BUSY, or when every device is unavailable. Sorting needs the
			// device beans to be mutually comparable.
			if (mRoomInfo.mDeviceInfoList.size() > 0 && mRoomInfo.roomBFStatus != ConferenceRoomInfo.DEVICE_BF_STATUS_BUSY && !isAllDeviceInvalid(mRoomInfo)) {
				Collections.sort(mRoomInfo.mDeviceInfoList);
				mDeviceListAdapter.setData(mRoomInfo.mDeviceInfoList);
			} else {
				deviceListLy.setVisibility(View.GONE);
			}
			mDeviceListAdapter.notifyDataSetChanged();

			// 设置页面标题
			titleTv.setText(mRoomInfo.roomName);

			// 设置设备标签
			List<String> deviceNames = new ArrayList<String>();
			// Collects the names of available devices that have a non-empty equipName and joins
			// them with '、'. For example, three named devices where the second is unavailable give
			// 'first、third'. The label layout is made visible only when the joined string is
			// non-empty.
			for (int i=0; i < mRoomInfo.mDeviceInfoList.size(); i++) {
			    ConferenceRoomInfo.DeviceInfoBean infoBean = mRoomInfo.mDeviceInfoList.get(i);
				if (!StringUtil.isEmpty(infoBean.equipName) && !ConferenceRoomInfo.isDeviceUnavailable(infoBean)) {
					deviceNames.add(infoBean.equipName);
				}
			}
			String deviceListStr = StringUtil.parseListToStr(deviceNames, "、");
			if (!StringUtil.isEmpty(deviceListStr)) {
				deviceLabelLy.setVisibility(View.VISIBLE);
				confRoomDeviceTv.setText(deviceListStr);
			}

			// 设置容纳人数标签
			if (mRoomInfo.roomCapacity > 0) {
				capacityLabelLy.setVisibility(View.VISIBLE);
				confRoomCapacityTv.setText(String.format(getString(R.string.uc_meeting_res_people_capacity_num), mRoomInfo.roomCapacity));
				if (mRoomInfo.roomCapacity >= 1000) {
					confRoomCapacityTv.setText(getString(R.string.conf_room_max_capacity_text));
				}
			}

			// 设置城市标签
			if (!StringUtil.isEmpty(mRoomInfo.roomCity)) {
				cityLabelLy.setVisibility(View.VISIBLE);
				confRoomInCityTv.setText(mRoomInfo.roomCity);
			}

			// 设置地址标签
			if (!StringUtil.isEmpty(mRoomInfo.roomLocation)) {
				locationLabelLy.setVisibility(View.VISIBLE);
				String locationStr = mRoomInfo.roomLocation;
				// A floor of 0 adds no suffix. For example, location 'Tower B' with floor 5
				// becomes 'Tower B ' plus the floor string formatted with '5'.
				if (mRoomInfo.roomFloor != 0) {
					locationStr = mRoomInfo.roomLocation + " " + String.format(getString(R.string.conf_room_location_floor_txt), String.valueOf(mRoomInfo.roomFloor));
				}
				confRoomInLocationTv.setText(locationStr);
			}

			// 设置管理员标签
			List<Integer> managerIds = new ArrayList<Integer>();
			// The label is shown as soon as the list is non-empty, even if every entry is null and
			// managerIds stays empty. Null entries are skipped. The lookup's result is cast to
			// List<Contacter> and written into confRoomManageTv by setNames.
			if (mRoomInfo.mManagerInfoList != null && mRoomInfo.mManagerInfoList.size() > 0) {
				managerLabelLy.setVisibility(View.VISIBLE);
				for (int i=0; i < mRoomInfo.mManagerInfoList.size(); i++) {
					ConferenceRoomInfo.ManagerInfoBean managerInfo = mRoomInfo.mManagerInfoList.get(i);
					if (managerInfo != null) {
						managerIds.add(managerInfo.mangerId);
					}
				}
				new QueryUserNameByIdsTask(new OnTaskFinishListener() {
					@Override
					public void onFinish(Object result) {
						setNames(confRoomManageTv, (List<Contacter>) result);
					}
				}).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, managerIds);
			}

			// 设备忙闲状态查询接口：会议室查询当前时间是否被预定
			List<Long> roomIdList = new ArrayList<Long>();
			roomIdList.add(mRoomInfo.roomId);
			// The busy/free lookup runs only when roomBFStatus is DEVICE_BF_STATUS_BUSY. The same
			// status also hides the device list above.
			if (mRoomInfo.roomBFStatus == ConferenceRoomInfo.DEVICE_BF_STATUS_BUSY) {
				// The execute arguments must stay in this order. doInBackground casts params[0] to
				// the room id list and params[1] to params[3] to eventId, startTime and endTime,
				// unboxing each autoboxed long.
				new QueryScheduleUserTask(new OnTaskFinishListener() {
					@Override
					public void onFinish(Object result) {
						// Each Long host id becomes an int by parsing its decimal string, so an id
						// outside the int range throws NumberFormatException on the main thread.
						// The booked-by label becomes visible only for a non-empty set, but the
						// name lookup starts either way.
						List<Integer> scheduleList = new ArrayList<Integer>();
						Set<Long> hosters = (Set<Long>)result;
						Iterator<Long> iterator = hosters.iterator();
						while (iterator.hasNext()) {
							Long hostId = (Long) iterator.next();
							scheduleList.add(Integer.parseInt(hostId+""));
						}
						if (scheduleList.size() > 0) {
							scheduleLy.setVisibility(View.VISIBLE);
						}

						// 根据Id获取被预定人员名称
						new QueryUserNameByIdsTask(new OnTaskFinishListener() {
							@Override
							public void onFinish(Object result) {
								setNames(confRoomSchedulePeopleTv, (List<Contacter>) result);
							}
						}).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, scheduleList);
					}
				}).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, roomIdList, mEventId, mStartTime, mEndTime);
			}

			// 设置会议室图标
			if (!StringUtil.isEmpty(mRoomInfo.roomBriefUrl)) {
				mImageLogoUrls.add(mRoomInfo.roomBriefUrl);
			}
			for (int i=0; i < mRoomInfo.mDeviceInfoList.size(); i++){
				ConferenceRoomInfo.DeviceInfoBean deviceInfo = mRoomInfo.mDeviceInfoList.get(i);
				if (!StringUtil.isEmpty(deviceInfo.equipBriefUrl) && !ConferenceRoomInfo.isDeviceUnavailable(deviceInfo)) {
					mImageLogoUrls.add(deviceInfo.equipBriefUrl);
				}
			}

			// Each slot is read with get(i), so a list shorter than three throws
			// IndexOutOfBoundsException at the first missing index. The catch logs it, and loads
			// already started continue. For example, with two URLs, roomPic1 and roomPic2 load,
			// then get(2) throws and the count step is skipped; that step only matters above three
			// images anyway.
			if (!VerifyUtil.isNullOrEmpty(mImageLogoUrls)) {
				try {
					if (!StringUtil.isEmpty(mImageLogoUrls.get(0))) {

						roomPic1.setOnClickListener(this);
						Glide.with(this).load(mImageLogoUrls.get(0))
								.error(R.drawable.uc_conf_room_default_pic).into(new GlideDrawableImageViewTarget(roomPic1) {
							// On failure Glide shows the error drawable. setDefaultPicUrl then
							// points this slot's entry at a local copy of that drawable, so the
							// full-screen viewer shows the same picture.
							@Override
							public void onLoadFailed(Exception e, Drawable errorDrawable) {
								super.onLoadFailed(e, errorDrawable);
								setDefaultPicUrl(0);
								LogUtil.e(TAG, "image1 load failed: " + e);
							}
						});
					}
					if (!StringUtil.isEmpty(mImageLogoUrls.get(1))) {

						roomPic2.setOnClickListener(this);
						Glide.with(this).load(mImageLogoUrls.get(1))
								.error(R.drawable.uc_conf_room_default_pic).into(new GlideDrawableImageViewTarget(roomPic2) {

							@Override
							public void onLoadFailed(Exception e, Drawable errorDrawable) {
								super.onLoadFailed(e, errorDrawable);
								setDefaultPicUrl(1);
								LogUtil.e(TAG, "image2 load failed: " + e);
							}
						});
					}
					if (!StringUtil.isEmpty(mImageLogoUrls.get(2))) {

						roomPic3.setOnClickListener(this);
						Glide.with(this).load(mImageLogoUrls.get(2))
								.error(R.drawable.uc_conf_room_default_pic).into(new GlideDrawableImageViewTarget(roomPic3) {

							@Override
							public void onLoadFailed(Exception e, Drawable errorDrawable) {
								super.onLoadFailed(e, errorDrawable);
								setDefaultPicUrl(2);
								LogUtil.e(TAG, "image3 load failed: " + e);
							}
						});
					}
					// With five URLs, only three previews show, and the label is the format string
					// filled with '5'.
					if (mImageLogoUrls.size() > 3) {
						picCountTv.setText(String.format(getString(R.string.conf_room_res_count_text), String.valueOf(mImageLogoUrls.size())));
						picCountTv.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					LogUtil.e(TAG, "get image url invalid: " + e.getMessage());
				}
			} else {
				// With no URLs at all, slot 0 still opens the viewer. setDefaultPicUrl(0) appends
				// the local default path to the empty list, giving the viewer one image.
				roomPic1.setOnClickListener(this);
				setDefaultPicUrl(0);
				Glide.with(this).load(R.drawable.uc_conf_room_default_pic).into(roomPic1);
			}
		}
	}

	/**
	 * Writes the bundled default picture to room_default.png in the user image directory, skipping
	 * the write when the file already exists. It then records that path at position. An existing
	 * slot is replaced, while a position at or past the list end appends instead, so
	 * setDefaultPicUrl(2) on a one-entry list adds at index 1. Failures inside the try are logged
	 * and leave the list unchanged.
	 */
	private void setDefaultPicUrl(int position) {
		BitmapDrawable drawable = (BitmapDrawable)getResources().getDrawable(R.drawable.uc_conf_room_default_pic);
		String localPath = Configuration.getUserImageDirectoryPath() + "room_default.png";
		File bmpFile = new File(localPath);
		if (drawable != null) {
			try {
				Bitmap bitmap = drawable.getBitmap();
				if (!bmpFile.exists()) {
					ImageUtil.saveImgFile(bitmap, localPath);
				}
				if (mImageLogoUrls.size() >0 && mImageLogoUrls.size() > position) {
					mImageLogoUrls.set(position, localPath);
				} else {
					mImageLogoUrls.add(localPath);
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "saveImage failed: " + e);
			}
		}
	}

	/**
	 * 判断设备是否全不可用
	 */
	private boolean isAllDeviceInvalid(ConferenceRoomInfo room) {
		// Returns true for a null room, an empty device list, or a list where every entry is null
		// or unavailable. It returns false at the first available device. initData checks the list
		// size first, so only the all-unavailable case matters there.
		boolean allInvalid = true;
		if (room != null) {
			for (int i=0; i < room.mDeviceInfoList.size(); i++) {
				ConferenceRoomInfo.DeviceInfoBean device = room.mDeviceInfoList.get(i);
				if (device != null && !ConferenceRoomInfo.isDeviceUnavailable(device)) {
					allInvalid = false;
					return allInvalid;
				}
			}
		}
		return allInvalid;
	}

	/**
	 * Records one name's span for setNames: x is its start offset, y its exclusive end offset in
	 * the joined text, and id the user id opened on click.
	 */
	class User {

		int x;

		int y;

		int id;

	}

	/**
	 * Joins the realName values with '、' and records each name's span without its separator. Names
	 * of lengths 2 and 4 give text of length 7: the first span is [0,2), index moves to 3, and the
	 * second span is [3,7). A null or empty list leaves the TextView untouched.
	 */
	private void setNames(TextView tv, List<Contacter> user) {
		if (user != null) {
			StringBuilder sb = new StringBuilder();
			int size = user.size();
			if (size > 0) {
				List<User> data = new ArrayList<User>(size);
				int index = 0;
				for (int i = 0; i < size; i++) {
					int separatorLength;
					if (i < size - 1) {
						sb.append(user.get(i).realName).append("、");
						separatorLength = 1;
					} else {
						sb.append(user.get(i).realName);
						separatorLength = 0;
					}
					User p = new User();
					p.x = index;
					p.y = sb.length() - separatorLength;
					p.id = user.get(i).userID;
					index = sb.length();
					data.add(p);
				}

				final SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());

				int color1 = getResources().getColor(R.color.base_text_color_blue);
				for (final User userItem : data) {
					// Each span gets a click handler that opens that user's contact card, plus a
					// blue foreground. LinkMovementMethod, set below, is what lets the TextView
					// pass taps to clickable spans.
					ssb.setSpan(new NoLineClickableSpan() {
						@Override
						public void onClick(View view) {
							NBSActionInstrumentation.onClickEventEnter(view, this);
							IntentUtil.showContacterCard(ConfRoomDetailActivty.this, userItem.id, 0);
							NBSActionInstrumentation.onClickEventExit();
						}

					}, userItem.x, userItem.y, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					ssb.setSpan(new ForegroundColorSpan(color1), userItem.x, userItem.y, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setText(ssb);
			}
		}
	}

	/**
	 * Asks the conference service which users hold the given rooms in the window. It hands the set
	 * of distinct host ids to the listener on the main thread.
	 */
	public class QueryScheduleUserTask extends AsyncTask<Object, Void, ReturnMessage> {

		private OnTaskFinishListener mListener;

		public QueryScheduleUserTask(OnTaskFinishListener listener) {
			mListener = listener;
		}

		@Override
		protected ReturnMessage doInBackground(Object... params) {
			List<Long> rooms = (List<Long>)params[0];
			long eventId = (long)params[1];
			long startTime = (long)params[2];
			long endTime = (long)params[3];
			UCConfClient confClient = UCConfClient.getInstance();
			return confClient.getConfBusyFree(mShareUserId, eventId, startTime, endTime, null, rooms, null);
		}

		@Override
		protected void onPostExecute(ReturnMessage rm) {
			// The listener runs only for a valid reply whose body has a non-null 'room' map;
			// otherwise nothing happens. The body maps room ids to lists of bookings, each a map
			// holding 'hostId'. The HashSet drops repeats when one user holds several bookings.
			if (rm != null && rm.isValid()) {
				HashMap<String, Object> occupyMap = (HashMap<String, Object>) rm.body;
				Set<Long> hostIds = new HashSet<Long>();
				HashMap<Long, List<Map<String, Long>>> roomMap = (HashMap<Long, List<Map<String, Long>>>)occupyMap.get("room");
				if (roomMap != null) {
					Iterator<List<Map<String, Long>>> iterator = roomMap.values().iterator();
					while (iterator.hasNext()) {
						List<Map<String, Long>> valueList = (List<Map<String, Long>>) iterator.next();
						for (int i=0; i < valueList.size(); i++) {
							long id = valueList.get(i).get("hostId");
							hostIds.add(id);
							LogUtil.i(TAG, "room hostId: " + id);
						}
					}
					if (mListener != null) {
						mListener.onFinish(hostIds);
						// Cleared after one call, so the callback fires at most once per task.
						mListener = null;
					}
				}
			}
		}
	}

	/* 点击系统返回键 */
	@Override
	public void onBackPressed(){
		// Returns to the caller with RESULT_OK, the adapter's current device data and the room id.
		// The same path runs for the system back key and the title back button.
		Intent intent = new Intent();
		intent.putExtra("extra_from_detail_info", true);
		intent.putExtra("extra_device_update_data", (Serializable) mDeviceListAdapter.getDeviceData());
		intent.putExtra("extra_res_room_id", mRoomInfo.roomId);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		// The picture views map to viewer start indexes 0 to 2. Their listeners are set only on
		// slots that got a URL, or on slot 0 for the default picture.
		int id = v.getId();
		if (id == R.id.common_back_btn) {
			onBackPressed();
		} else if (id == R.id.room_pic_1) {
			showImageActivity(0);
		} else if (id == R.id.room_pic_2) {
			showImageActivity(1);
		} else if (id == R.id.room_pic_3) {
			showImageActivity(2);
		}
		NBSActionInstrumentation.onClickEventExit();
	}

	/**
	 * 显示图片详情
	 * @param picIdx 点击图片位置
	 */
	private void showImageActivity(int picIdx) {
		// Every entry becomes an image MediaContent, including entries past the third preview and
		// local default paths. The viewer therefore pages through all of them, starting at picIdx.
		ArrayList<MediaContent> mediaContents = new ArrayList<MediaContent>();
		for (int i = 0; i < mImageLogoUrls.size(); i++) {
            MediaContent content = new MediaContent();
            content.media_down_url = mImageLogoUrls.get(i);
            content.media_type = ChatMediaType.MediaTypeImage;
            mediaContents.add(content);
		}

		Intent intent = new Intent(mContext, ViewImageActivity.class);
		intent.putExtra("extra_is_show_title", true);
		intent.putExtra("extra_current_index", picIdx);
		intent.putExtra("extra_clip_Msg_Flag", false);
		intent.putExtra("extra_need_data", false);
		intent.putExtra("extra_media_content_list", mediaContents);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This override and the lifecycle overrides below only wrap the super call with the NBS
		// agent's begin and end markers. They add no page behaviour of their own.
		NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestart() {
		NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
		super.onRestart();
		NBSAppInstrumentation.activityRestartEndIns();
	}

	@Override
	protected void onResume() {
		NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
		super.onResume();
		NBSAppInstrumentation.activityResumeEndIns();
	}

	@Override
	protected void onStart() {
		NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
		super.onStart();
		NBSAppInstrumentation.activityStartEndIns();
	}

	@Override
	protected void onStop() {
		NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
		super.onStop();
	}
}
