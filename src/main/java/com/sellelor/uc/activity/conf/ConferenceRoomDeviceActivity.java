/*
 * Lets the user pick one meeting room, and devices inside it, for a conference time slot. The room
 * list is fetched from the server by GetRoomDeviceStatus when the window attaches and on later
 * resumes, and is held in roomInfos. refreshList narrows it by the typed search key into
 * realRooms, and getRealFilterData then applies the capacity, device-type and bookable-status
 * popup filters and pushes the result to the list adapter. The current choice lives in
 * selectedRoom and in the label shown in roomEt, and the detail screen's result syncs device flags
 * back into realRooms. Pressing back runs saveMeetingRoom, which returns the room to the caller
 * or, for attendee updates, first posts it to the server.
 */
package com.sellelor.uc.activity.conf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.ConfFilterAdapter;
import com.sellelor.uc.adapter.ConfRoomListAdapter;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AnimationUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.base.widget.DeviceEditText;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.view.MaxListView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the header and filter bars itself, and receives delete callbacks from
 * MeetingResDialog through EmulateDelClick.
 */
@NBSInstrumented
public class ConferenceRoomDeviceActivity extends BaseActivity implements View.OnClickListener, MeetingResDialog.EmulateDelClick {
    private static String TAG = ConferenceRoomDeviceActivity.class.getSimpleName();
    private Context mContext;
    private ImageView backBtn;
    private Button saveBtn;
    private TextView titleTv;
    private ListView roomLv;
    private TextView noDataTv;
    private TextView capacityTv;
    private TextView deviceTypeTv;
    private TextView statusTv;
    private DeviceEditText roomEt;
    private ImageButton capacityIb;
    private ImageButton deviceIb;
    private ImageButton statusIb;
    private Button showAllBtn;
    private ConfRoomListAdapter roomListAdapter;
    /**
     * Full room list from the last successful fetch; it is replaced wholesale, so any per-device
     * flags set on the old objects are lost.
     */
    private List<ConferenceRoomInfo> roomInfos = new ArrayList<ConferenceRoomInfo>();
    /**
     * Rooms from roomInfos that match the current search key. It is the input to every filter
     * pass, and it is where detail results and saves look rooms up by id.
     */
    private List<ConferenceRoomInfo> realRooms = new ArrayList<ConferenceRoomInfo>();
    /**
     * The chosen room, or null when nothing is chosen. processExtras overwrites it with the
     * default room, and any user typing resets it to null.
     */
    private ConferenceRoomInfo selectedRoom = new ConferenceRoomInfo();
    private LinearLayout noDataLy;
    private LinearLayout capacityLy;
    private LinearLayout deviceTypeLy;
    private LinearLayout currentStatusLy;
    private final String devcieSpanTag = "@_UCDEVICETAG_@";
    /**
     * Only set from user typing; programmatic text changes leave it empty, so they never act as a
     * search.
     */
    private String searchKey = "";
    /**
     * True from initData until onAttachedToWindow. This stops the first onResume, which runs
     * before the window is attached, from starting a second fetch.
     */
    private boolean bFirstIn = false;
    /**
     * The most recently opened filter popup; each filter callback dismisses it through this field.
     */
    private PopupWindow mPopupWindow;
    /**
     * Passed to every server call. mHostId is only sent when room info is updated.
     */
    private int mShareUserId;
    private int mHostId;
    /**
     * Overlay shown under an open filter popup and hidden again when the popup is dismissed.
     */
    private View maskView;
    /**
     * Per-position 0/1 check flags copied from the device filter adapter. Index m lines up with
     * deviceFilters.get(m), and both are rebuilt each time the device popup opens.
     */
    private List<Integer> deviceCheckList = new ArrayList<Integer>();
    private List<Integer> statusCheckList = new ArrayList<Integer>();
    /**
     * 容量选择:其中0:不限制; 1:少于10; 2:[10-20]; 3:[21-50]; 4: 50以上
     */
    private int capacityIdx = 0;
    /**
     * 设备类型筛选中最后点击的位置，0 表示不限
     */
    private int deviceTypeIdx = 0;

    /**
     * 设备使用情况:其中0:不限 1:可预约 2: 不可预约
     */
    private int statusIdx = 1;
    private boolean bBackFromDetail = false;// 设备列表->设备详情->回退到设备列表(不用刷新)
    /**
     * False only inside setRoomEt, so the TextWatcher can tell code-set text from typing.
     */
    private boolean bUserInput = true;
    /**
     * Device filter labels: index 0 is no limit, 1 to 5 are the fixed types, and the rest are
     * extra type names. It is only read when deviceTypeIdx is non-zero, which first happens after
     * the device popup has built it.
     */
    private List<String> deviceFilters;
    /**
     * Time window and event sent to the busy/free and device queries and forwarded to the detail
     * screen.
     */
    private long startTime;
    private long endTime;
    private long eventId;
    /**
     * Read from the caller and only forwarded to the detail screen.
     */
    private boolean isGnet;
    /**
     * Room handed in by the caller to preselect. Its id also seeds the adapter's default
     * selection.
     */
    private ConferenceRoomInfo defaultRoom;
    private boolean bFromConfMsg = false;
    private boolean hasSearchInput = false; // 判断有没有搜索过，搜过，就不需要判定默认的行为了
    /**
     * Set once the user asks to see all rooms. From then on refreshList neither inserts the
     * show-all item nor takes its early no-free-room return.
     */
    private boolean hasSpread = false;
    /**
     * Chooses the save path: true posts the room to the server before returning, false returns it
     * directly.
     */
    private boolean isAttendeeUpdate;

    public NBSTraceUnit _nbs_trace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.conference_room_devices_layout);
        roomEt = (DeviceEditText) findViewById(R.id.input_et);
        titleTv = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        saveBtn = (Button) findViewById(R.id.common_complete_btn);
        roomLv = (ListView) findViewById(R.id.conf_devices_listview);
        capacityLy = (LinearLayout) findViewById(R.id.capacity_select_layout);
        deviceTypeLy = (LinearLayout) findViewById(R.id.device_select_layout);
        currentStatusLy = (LinearLayout) findViewById(R.id.status_select_layout);
        capacityTv = (TextView) findViewById(R.id.filter_capacity_tv);
        deviceTypeTv = (TextView) findViewById(R.id.device_filter_tv);
        statusTv = (TextView) findViewById(R.id.status_filter_tv);
        noDataLy = (LinearLayout) findViewById(R.id.filter_no_data_ly);
        noDataTv = (TextView) findViewById(R.id.room_no_data_tip_tv);
        showAllBtn = (Button) findViewById(R.id.show_all_rooms_btn);
        capacityIb = (ImageButton) findViewById(R.id.capacity_more_ib);
        deviceIb = (ImageButton) findViewById(R.id.device_more_ib);
        statusIb = (ImageButton) findViewById(R.id.current_status_more_ib);
        maskView = findViewById(R.id.list_mask_view); // 列表下面的蒙版

        backBtn.setVisibility(View.VISIBLE);
        titleTv.setText(getString(R.string.uc_conference_devices_select_label));

        // processExtras must run before initListener, because the adapter is built there from
        // defaultRoom's id.
        processExtras();
        initListener();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Missing extras fall back to 0 for times, ids and event, and to true for isGnet. If the
     * intent carries no default room, selectedRoom becomes null.
     */
    private void processExtras() {
        if (getIntent() != null) {
            startTime = getIntent().getLongExtra("extra_conf_startTime", 0);
            endTime = getIntent().getLongExtra("extra_conf_endTime", 0);
            eventId = getIntent().getLongExtra("extra_event_id", 0);
            mShareUserId = getIntent().getIntExtra("extra_share_id", 0);
            mHostId = getIntent().getIntExtra("extra_conf_host_id", 0);
            isGnet = getIntent().getBooleanExtra("extra_gnet_check_status", true);
            bFromConfMsg = getIntent().getBooleanExtra("extra_room_from_conf_msg", false);
            defaultRoom = (ConferenceRoomInfo) getIntent().getSerializableExtra("extra_default_conf_rooms");
            isAttendeeUpdate = getIntent().getBooleanExtra("extra_attendee_update_room", false);
            selectedRoom = defaultRoom;
        }
    }

    /**
     * Shows the default room's label in the search box without searching. For a room with city X
     * and name A1 the label is "X—A1"; with an empty city it is just "A1".
     */
    private void initData() {
        bFirstIn = true;
        if (defaultRoom != null) {
            String content = "";
            if (!StringUtil.isEmpty(defaultRoom.roomCity)) {
                content = defaultRoom.roomCity + "—" + defaultRoom.roomName;
            } else {
                content = defaultRoom.roomName;
            }
            setRoomEt(content);
        }
    }

    /**
     * 完全显示开启的事件回调
     */
    @Override
    public void onAttachedToWindow() {
        new GetRoomDeviceStatus().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        bFirstIn = false;
    }

    /**
     * Wires click handlers, the search box watcher and the three adapter callbacks (check toggle,
     * item detail, show all).
     */
    private void initListener() {
        backBtn.setOnClickListener(this);
        capacityLy.setOnClickListener(this);
        deviceTypeLy.setOnClickListener(this);
        currentStatusLy.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        showAllBtn.setOnClickListener(this);

        roomEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reset first, so a code-set change (bUserInput false) leaves an empty key and
                // skips the rest.
                searchKey = "";
                if (bUserInput) {
                    searchKey = s.toString();
                    if (searchKey.length() > 0) { // 有输入搜索Key的操作，所以设置此标志位，说明用户有搜索行为，uc不要主动召会议室给用户了
                        hasSearchInput = true;
                    }
                    if (searchKey.equals("")) { // 搜索框被清空时，若没有其它筛选条件，则重置搜索标志位
                        // 0 is the adapter's value for no default room, the same value the adapter
                        // gets when the caller passes no room.
                        roomListAdapter.setDefaultSelect(0);
                        // These three values are the starting filter state: any capacity, any
                        // device, bookable only. With none changed and the box empty, the default
                        // busy/free behaviour in refreshList comes back.
                        if (capacityIdx == 0 && deviceTypeIdx == 0 && statusIdx == 1) { // 如果当前没有其它的操作行为了，这时候，searchInput就重置为false
                            hasSearchInput = false;
                        }
                    }
                    // Any keystroke re-filters and drops the current choice. saveMeetingRoom then
                    // sees text with a null selectedRoom and leaves without setting a result.
                    refreshList();
                    selectedRoom = null;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The adapter starts with the default room's id as its default selection, or 0 when there
        // is none.
        if (defaultRoom != null) {
            roomListAdapter = new ConfRoomListAdapter(mContext, defaultRoom.roomId);
        } else {
            roomListAdapter = new ConfRoomListAdapter(mContext, 0);
        }
        roomLv.setAdapter(roomListAdapter);
        roomListAdapter.setDeviceSelectInterface(new ConfRoomListAdapter.IDeviceSelectInterface() {
            @Override
            public void onClick(ConferenceRoomInfo info, int position) {

                // Busy rooms cannot be toggled at all; the tap is ignored before any flag changes.
                if (info != null && position >= 0) {
                    if (info.roomBFStatus == ConferenceRoomInfo.DEVICE_BF_STATUS_BUSY) { // 这里要屏蔽掉，不可预约的会议室
                        return;
                    }

                    // Flags parallel the adapter's positions: 1 is checked, 0 unchecked. Any other
                    // value only triggers the repaint below.
                    List<Integer> checkList = roomListAdapter.getCheckList();

                    // Unchecking clears both the label and the choice. Checking writes the room's
                    // label through setRoomEt, so the list is not re-searched by its own label,
                    // and then stores the room as selected and as the adapter's default.
                    if (checkList.get(position) == 1) {
                        checkList.set(position, 0);
                        setRoomEt(""); // 可以选中，再次点击消除所有的选中的会议室
                        selectedRoom = null;
                    } else if (checkList.get(position) == 0) {
                        checkList.set(position, 1);
                        String roomContent = "";
                        if (!StringUtil.isEmpty(info.roomCity)) {
                            roomContent = info.roomCity + "—" + info.roomName;
                        } else {
                            roomContent = info.roomName;
                        }
                        setRoomEt(roomContent);
                        selectedRoom = info;
                        roomListAdapter.checkPosition(position);

                        roomListAdapter.setDefaultSelect(selectedRoom.roomId);// 记录默认的选择会议室的值

                    }

                    roomListAdapter.notifyDataSetChanged();
                }
            }
        });
        roomListAdapter.setDeviceItemInterface(new ConfRoomListAdapter.IDeviceItemInterface() {
            @Override
            public void onItemClick(int pos) {
                // Ignores item taps that come within 1000 ms of the last accepted tap, so a double
                // tap opens the detail screen only once.
                if (!isFastClick(1000)) {
                    ConferenceRoomInfo roomInfo = (ConferenceRoomInfo) roomListAdapter.getItem(pos);
                    if (roomInfo != null) {

                        Intent intent = new Intent(mContext, ConfRoomDetailActivty.class);
                        Bundle bundle = new Bundle();
                        // Picks which copy of the room the detail screen gets. Other rooms send
                        // the fetched copy. The default room from the message module only lists
                        // its chosen devices, so the fetched copy is cleared and re-flagged by
                        // equipId. For example, default ids {7} against fetched {5,7,9} flags only
                        // 7. If either device list is empty, no screen opens. Otherwise the
                        // default room object itself is sent.
                        if (defaultRoom != null && defaultRoom.roomId == roomInfo.roomId) {
                            if (bFromConfMsg) { // 如果是从消息模块进来的，则传递的数据只有选中项，需要处理一下这种情况
                                if (VerifyUtil.isNullOrEmpty(defaultRoom.mDeviceInfoList) || VerifyUtil.isNullOrEmpty(roomInfo.mDeviceInfoList)) {
                                    return;
                                }
                                setAllDeviceUnselect(roomInfo);
                                for (int i = 0; i < defaultRoom.mDeviceInfoList.size(); ++i) {
                                    ConferenceRoomInfo.DeviceInfoBean d1 = defaultRoom.mDeviceInfoList.get(i);
                                    for (int j = 0; j < roomInfo.mDeviceInfoList.size(); ++j) {
                                        ConferenceRoomInfo.DeviceInfoBean d2 = roomInfo.mDeviceInfoList.get(j);
                                        if (d1 == null || d2 == null) {
                                            continue;
                                        }
                                        if (d1.equipId == d2.equipId) {
                                            d2.isSelected = true;
                                        }
                                    }
                                }
                                bundle.putSerializable("extra_conf_room", roomInfo);
                            } else {
                                bundle.putSerializable("extra_conf_room", defaultRoom);
                            }
                        } else {
                            bundle.putSerializable("extra_conf_room", roomInfo);
                        }

                        intent.putExtras(bundle);
                        intent.putExtra("extra_event_id", eventId);
                        intent.putExtra("extra_conf_startTime", startTime);
                        intent.putExtra("extra_conf_endTime", endTime);
                        intent.putExtra("extra_share_id", mShareUserId);
                        intent.putExtra("extra_gnet_check_status", isGnet);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Request code 27 is the one onActivityResult handles.
                        startActivityForResult(intent, 27);
                    }
                }
            }
        });
        roomListAdapter.setDeviceShowAllInterface(new ConfRoomListAdapter.IDeviceShowAllInterface() {
            @Override
            public void onClick() {
                spreadRoomList();

            }
        });
    }

    /**
     * Switches the status filter to "no limit" so busy rooms show too, rebuilds the list and
     * scrolls to its last row. The status label text is left as it was.
     */
    private void spreadRoomList() {
        hasSpread = true;
        statusIdx = 0;
        refreshList();
        roomLv.setSelection(roomListAdapter.getCount() - 1);
    }

    /**
     * Clears isSelected on every device of r and skips null entries. r and its device list must be
     * non-null.
     */
    public static void setAllDeviceUnselect(ConferenceRoomInfo r) {
        for (int i = 0; i < r.mDeviceInfoList.size(); ++i) {
            ConferenceRoomInfo.DeviceInfoBean item = r.mDeviceInfoList.get(i);
            if (item != null) {
                item.isSelected = false;
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        switch (requestCode) {
            case 27:
                /** 从会议室详情返回后，同步会议室内设备的选中状态 **/
                bBackFromDetail = data.getBooleanExtra("extra_from_detail_info", false);
                List<ConferenceRoomInfo.DeviceInfoBean> deviceSelectList = (List<ConferenceRoomInfo.DeviceInfoBean>) data.getSerializableExtra("extra_device_update_data");
                long roomId = data.getLongExtra("extra_res_room_id", 0);
                // If no room in realRooms has the returned id, this fresh placeholder is used
                // instead, so the update reaches no listed room.
                ConferenceRoomInfo targetRoom = new ConferenceRoomInfo();
                for (int i = 0; i < realRooms.size(); ++i) {
                    ConferenceRoomInfo roomInfo = realRooms.get(i);
                    if (roomInfo == null) {
                        continue;
                    }
                    if (roomId == roomInfo.roomId) {
                        targetRoom = roomInfo;
                        break;
                    }
                }

                if (VerifyUtil.isNullOrEmpty(targetRoom.mDeviceInfoList)) {
                    break;
                }

                if (VerifyUtil.isNullOrEmpty(deviceSelectList)) {
                    break;
                }

                // Copies isSelected by matching equipId. Devices missing from the returned list
                // keep their old flag.
                for (int i = 0; i < targetRoom.mDeviceInfoList.size(); ++i) {
                    ConferenceRoomInfo.DeviceInfoBean dOld = targetRoom.mDeviceInfoList.get(i);
                    for (int j = 0; j < deviceSelectList.size(); ++j) {
                        ConferenceRoomInfo.DeviceInfoBean dNew = deviceSelectList.get(j);
                        if (dOld == null || dNew == null) {
                            continue;
                        }
                        if (dOld.equipId == dNew.equipId) {
                            dOld.isSelected = dNew.isSelected;
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Sets text from code. The watcher still fires, but with bUserInput false it neither searches
     * nor clears selectedRoom.
     */
    private void setRoomEt(String content) {
        bUserInput = false;
        roomEt.setText(content);
        bUserInput = true;
    }

    /**
     * Collects the room object attached to each DeviceImageSpan in the search text, in the order
     * getSpans returns them. Spans without an object are skipped.
     */
    private List<ConferenceRoomInfo> getAllSelDevice() {
        List<ConferenceRoomInfo> sels = new ArrayList<>();
        DeviceImageSpan[] spans = roomEt.getText().getSpans(0, roomEt.getText().length(), DeviceImageSpan.class);
        for (DeviceImageSpan s : spans) {
            ConferenceRoomInfo r = (ConferenceRoomInfo) s.getObj();
            if (r != null) {
                sels.add(r);
            }
        }
        return sels;
    }

    private void addTagImageSpan(ConferenceRoomInfo info) {
    }

    /**
     * Runs the filter pass, which also updates the adapter and views, and then keeps the realRooms
     * entries whose roomId is in the filtered result. The rooms come back in search order, not in
     * the sorted order the filter produced.
     */
    private List<ConferenceRoomInfo> getInterSectionSearchFilterList() {
        List<ConferenceRoomInfo> unionRooms = new ArrayList<ConferenceRoomInfo>();
        List<ConferenceRoomInfo> filterRooms = getRealFilterData();

        for (int i = 0; i < realRooms.size(); ++i) {
            ConferenceRoomInfo room1 = realRooms.get(i);
            for (int j = 0; j < filterRooms.size(); ++j) {
                ConferenceRoomInfo room2 = filterRooms.get(j);
                if (room1 == null || room2 == null) {
                    continue;
                }
                if (room1.roomId == room2.roomId) {
                    unionRooms.add(room1);
                    break;
                }
            }
        }
        return unionRooms;
    }

    /**
     * Rebuilds realRooms from roomInfos using searchKey, runs the filters, and decides between
     * showing the list, the show-all item, or one of two no-data messages.
     */
    private void refreshList() {
        List<ConferenceRoomInfo> rooms = new ArrayList<ConferenceRoomInfo>();
        showAllBtn.setVisibility(View.GONE);
        // No fetched rooms at all: show the no-room message and stop.
        if (VerifyUtil.isNullOrEmpty(roomInfos)) {
            roomLv.setVisibility(View.GONE);
            noDataLy.setVisibility(View.VISIBLE);
            noDataTv.setText(getString(R.string.conf_room_no_room_data_tip));
        } else {
            for (ConferenceRoomInfo info : roomInfos) {
                // Invalid rooms are skipped whether or not a search is active.
                if (ConferenceRoomInfo.isRoomInValid(info)) {
                    continue;
                }
                boolean isSearchMode = false;
                // Matching is case-insensitive substring. Name or city is tried first, and both
                // must be non-null. Then any available device whose type name or device name
                // contains the key is tried. For example, key "proj" matches a room with an
                // available device of type "Projector". A room is added at most once.
                if (!StringUtil.isEmpty(searchKey)) {
                    String sKey = searchKey.toLowerCase();
                    isSearchMode = true;
                    if (info != null && info.roomName != null && info.roomCity != null) {
                        if (info.roomName.toLowerCase().contains(sKey) || info.roomCity.toLowerCase().contains(sKey)) {
                            rooms.add(info);
                            continue;
                        }
                    }
                    for (int i = 0; i < info.mDeviceInfoList.size(); ++i) {
                        ConferenceRoomInfo.DeviceInfoBean device = info.mDeviceInfoList.get(i);
                        if (device != null && device.equipName != null && device.equipTypeName != null) {
                            if (ConferenceRoomInfo.isDeviceUnavailable(device))
                                continue;
                            if (device.equipTypeName.toLowerCase().contains(sKey) || device.equipName.toLowerCase().contains(sKey)) {
                                rooms.add(info);
                                break;
                            }
                        }
                    }
                }
                if (!isSearchMode) {
                    rooms.add(info);
                }
            }
            // realRooms now holds only the search matches, which is the base for every filter pass
            // until the next refreshList.
            realRooms.clear();
            realRooms.addAll(rooms);
            List<ConferenceRoomInfo> interSectionData = getInterSectionSearchFilterList();
            // These counts use all fetched rooms, not the search matches. The block only applies
            // before the user has expanded the list or searched.
            if (!hasSpread && !hasSearchInput && ConferenceRoomInfo.getBusyRoomCount(roomInfos) > 0) {
                // showAllBtn is made visible here, after the filter pass, because
                // getRealFilterData hides it when it finds nothing. In this branch the adapter
                // keeps whatever the filter pass set.
                if (ConferenceRoomInfo.getFreeRoomCount(roomInfos) <= 0) { // 没有一个可用会议室
                    noDataLy.setVisibility(View.VISIBLE);
                    noDataTv.setText(getString(R.string.conf_room_no_proper_data_in_current_time));
                    showAllBtn.setVisibility(View.VISIBLE);
                    return;
                }
                // A placeholder item carrying ROOM_SHOW_ALL_FLAG is added and sorted with the
                // rooms by ConferenceRoomInfo's natural order, which decides where it appears.
                ConferenceRoomInfo customInfo = new ConferenceRoomInfo();
                customInfo.roomFlag = ConferenceRoomInfo.ROOM_SHOW_ALL_FLAG;
                interSectionData.add(customInfo);
                Collections.sort(interSectionData);// 有忙会议室时插入一个自定义项，用于显示全部会议室
            }

            // Replaces the data getRealFilterData set moments earlier. The size check below counts
            // the placeholder too.
            roomListAdapter.setData(interSectionData, false);
            if (interSectionData.size() <= 0) {
                roomLv.setVisibility(View.GONE);
                noDataLy.setVisibility(View.VISIBLE);
                noDataTv.setText(getString(R.string.conf_room_no_expectation_data));
            } else {
                roomLv.setVisibility(View.VISIBLE);
                noDataLy.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void delClickEvent(ConferenceRoomInfo selInfo) {
        List<ConferenceRoomInfo> selectedResList = getAllSelDevice();
        if (VerifyUtil.isNullOrEmpty(selectedResList) || selInfo == null) {
            LogUtil.e(TAG, "selected res is empty");
            return;
        }

        for (int i = 0; i < selectedResList.size(); ++i) {
            if (selInfo.roomId == selectedResList.get(i).roomId) {
                selectedResList.remove(i);
                break;
            }
        }

        roomEt.setText("");
        for (int i = 0; i < selectedResList.size(); ++i) {
            addTagImageSpan(selectedResList.get(i));
        }
    }

    @NBSInstrumented
    public class DeviceImageSpanClickListener implements android.view.View.OnClickListener {
        private ConferenceRoomInfo info;

        public DeviceImageSpanClickListener(ConferenceRoomInfo roomInfo) {
            info = roomInfo;
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            // 会议室忙闲状态
            new AsyncTask<Object, Integer, ReturnMessage>() {

                @Override
                protected ReturnMessage doInBackground(Object... params) {
                    List<Long> rooms = new ArrayList<Long>();
                    rooms.add(info.roomId);
                    return UCConfClient.getInstance().getConfBusyFree(mShareUserId, eventId, startTime, endTime, null, rooms, null);
                }

                @Override
                protected void onPostExecute(ReturnMessage rm) {
                    super.onPostExecute(rm);
                    if (rm != null && rm.isValid()) {
                        MeetingResDialog resAlertDialog = new MeetingResDialog(mContext, info);
                        resAlertDialog.setConfParams(eventId, startTime, endTime);
                        resAlertDialog.setDelListener(ConferenceRoomDeviceActivity.this);
                        resAlertDialog.show();
                    }
                }
            }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    /**
     * Opens a dropdown filter list below anchor, capped at 300 dp tall. It rotates the arrow icon
     * up, fades in the mask, and on dismiss rotates the arrow back and hides the mask. Each call
     * replaces mPopupWindow.
     */
    private void showFilterPopupWindow(View anchor, final View filterIv, int x, int y, ConfFilterAdapter filterAdapter) {
        LinearLayout listLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.conf_resource_filter_list, null);
        MaxListView lv = (MaxListView) listLayout.findViewById(R.id.conf_resource_filter_listview);

        AnimationUtil.startCommonSettingAnimation(mContext, filterIv, R.anim.share_iv_up);
        mPopupWindow = new PopupWindow(listLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AnimationUtil.startCommonSettingAnimation(mContext, filterIv, R.anim.share_iv_down);
                maskView.setVisibility(View.GONE);
            }
        });

        lv.setListViewHeight(DimenUtil.dp2px(300));
        lv.setAdapter(filterAdapter);
        Animation anim1 = AnimationUtil.loadAnimation(mContext, R.anim.fading_visibility_in);
        maskView.setVisibility(View.VISIBLE);
        maskView.startAnimation(anim1);

        // A background drawable together with outside-touchable and focusable lets taps outside
        // the list and the back key close the popup.
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(true); // 这个属性设置列表以外的地方可以点加关闭掉popwindow
        mPopupWindow.setFocusable(true);
        mPopupWindow.setContentView(listLayout);
        mPopupWindow.showAsDropDown(anchor, x, y);

    }

    /**
     * Three outcomes. Typed text with no chosen room leaves with no result set, so the caller sees
     * a cancel. The normal path returns RESULT_OK at once. The attendee path posts to the server
     * first and only finishes on success.
     */
    private void saveMeetingRoom() {
        Intent intent = new Intent();
        String roomEtStr = roomEt.getText().toString();
        if (!StringUtil.isEmpty(roomEtStr) && selectedRoom == null) {
            finish();
            return;
        }

        if (!isAttendeeUpdate) {
            // Swaps in the realRooms copy with the same id so device flags synced from the detail
            // screen are returned. Empty text returns RESULT_OK with no room extra, meaning no
            // room. With no id match, the existing selectedRoom is returned.
            if (!StringUtil.isEmpty(roomEtStr)) {
                for (int i = 0; i < realRooms.size(); ++i) {
                    ConferenceRoomInfo r = realRooms.get(i);
                    if (r == null || selectedRoom == null)
                        continue;

                    if (r.roomId == selectedRoom.roomId) {
                        selectedRoom = r;
                        break;
                    }
                }
                intent.putExtra("extra_conf_room", selectedRoom);
            }
            setResult(Activity.RESULT_OK, intent);
            hideInputMethodPanel();
            finish();
        } else {
            // Same id swap as the normal path, but it is done even when the box is empty.
            for (int i = 0; selectedRoom != null && i < realRooms.size(); ++i) {
                ConferenceRoomInfo r = realRooms.get(i);
                if (r != null && r.roomId == selectedRoom.roomId) {
                    selectedRoom = r;
                    break;
                }
            }
            new AsyncTask<Void, Void, ReturnMessage>() {

                @Override
                protected ReturnMessage doInBackground(Void... params) {
                    ReturnMessage rm;
                    // Builds a one-element array of roomId plus selected, available equipIds. For
                    // example, room 12 with device 3 selected, 4 unselected and 5 selected but
                    // unavailable gives [{"roomId":12,"equipIdList":[3]}]. With no room, an empty
                    // string is sent.
                    JSONArray roomArray = new JSONArray();
                    JSONArray deviceArray = new JSONArray();
                    ConferenceRoomInfo roomInfo = selectedRoom;
                    if (roomInfo != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("roomId", roomInfo.roomId);
                            for (int i = 0; i < roomInfo.mDeviceInfoList.size(); ++i) {
                                ConferenceRoomInfo.DeviceInfoBean deviceInfo = roomInfo.mDeviceInfoList.get(i);
                                if (deviceInfo != null && deviceInfo.isSelected) {
                                    if (ConferenceRoomInfo.isDeviceUnavailable(deviceInfo)) { // 不可预约设备主动放弃
                                        continue;
                                    }
                                    deviceArray.put(deviceInfo.equipId);
                                }
                            }
                            jsonObject.put("equipIdList", deviceArray);
                            roomArray.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        rm = UCConfClient.getInstance().updateRoomInfo(mShareUserId, mHostId, eventId, roomArray.toString());
                    } else {
                        rm = UCConfClient.getInstance().updateRoomInfo(mShareUserId, mHostId, eventId, "");
                    }
                    return rm;
                }

                @Override
                protected void onPostExecute(ReturnMessage rm) {
                    // A null reply does nothing, so the screen stays open. A failure shows the
                    // error through showErrorMsg. Only success sets the result and finishes.
                    if (rm != null) {
                        if (!rm.isSuccessFul()) {
                            showErrorMsg(rm.errorCode, rm.body);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("extra_conf_room", selectedRoom);
                            setResult(Activity.RESULT_OK, intent);
                            hideInputMethodPanel();
                            finish();
                        }
                    }

                }

            }.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.capacity_select_layout) {
            // The five labels sit at the indices capacityIdx uses in getRealFilterData.
            final ConfFilterAdapter capacityAdapter = new ConfFilterAdapter(mContext, false);
            final List<String> capacityFilters = new ArrayList<String>();
            capacityFilters.add(getString(R.string.conf_room_resource_no_limit));
            capacityFilters.add(getString(R.string.conf_room_resource_less_10));
            capacityFilters.add(getString(R.string.conf_room_resource_less_20_more_10));
            capacityFilters.add(getString(R.string.conf_room_resource_less_50_more_21));
            capacityFilters.add(getString(R.string.conf_room_resource_more_50));

            // Preselects the entry whose label equals the current bar text, and also 0 while
            // capacityIdx is 0. Both checks can add 0, so the list may hold it twice.
            String selectedTag = capacityTv.getText().toString();
            List<Integer> defaultCapacity = capacityAdapter.getDefaultSelected();
            for (int i = 0; i < capacityFilters.size(); ++i) {
                if (selectedTag.equals(capacityFilters.get(i))) {
                    defaultCapacity.add(i);
                }
            }
            if (capacityIdx == 0) {
                defaultCapacity.add(0);
            }

            capacityAdapter.setData(capacityFilters);
            capacityAdapter.setFilterSelection(new ConfFilterAdapter.IFilterSelection() {
                @Override
                public void onComplete(int positon) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    // Only re-filters realRooms. refreshList is not called, so the list shown has
                    // no show-all item.
                    capacityIdx = positon;
                    capacityTv.setText(capacityFilters.get(positon));
                    capacityTv.setTextColor(getResources().getColor(R.color.base_text_color_blue));
                    getRealFilterData();
                }
            });
            showFilterPopupWindow(capacityLy, capacityIb, 0, 0, capacityAdapter);
        } else if (id == R.id.device_select_layout) {
            // Label order decides which indices the filter pass reads as fixed type ids, so 0 to 5
            // must stay in this order.
            final ConfFilterAdapter deviceAdapter = new ConfFilterAdapter(mContext, true);
            deviceFilters = new ArrayList<String>();

            Set<String> otherDeviceSet = new HashSet<String>();
            // Extra labels come from available devices with equipTypeId 256. They pass through a
            // HashSet, so their order after index 5 is not fixed between openings.
            for (int i = 0; i < roomInfos.size(); ++i) {
                ConferenceRoomInfo roomInfo = roomInfos.get(i);
                if (roomInfo == null) {
                    continue;
                }

                for (int j = 0; j < roomInfo.mDeviceInfoList.size(); ++j) {
                    ConferenceRoomInfo.DeviceInfoBean device = roomInfo.mDeviceInfoList.get(j);
                    if (device == null) {
                        continue;
                    }
                    if (device.equipTypeId == 256) {
                        if (ConferenceRoomInfo.isDeviceUnavailable(device)) { // 都不可用的设备，不加入到筛选中
                            continue;
                        }
                        otherDeviceSet.add(device.equipTypeName);
                    }
                }
            }

            deviceFilters.add(getString(R.string.conf_room_resource_no_limit));
            deviceFilters.add(getString(R.string.conf_room_device_box_label));
            deviceFilters.add(getString(R.string.conf_room_device_hardware_label));
            deviceFilters.add(getString(R.string.conf_room_device_projector_label));
            deviceFilters.add(getString(R.string.conf_room_device_tv_touch_label));
            deviceFilters.add(getString(R.string.conf_room_device_phone_label));

            for (String deviceType : otherDeviceSet) {
                deviceFilters.add(deviceType);
            }

            List<Integer> defaultDeviceFileterList = deviceAdapter.getDefaultSelected();
            String deviceFilterLabel = deviceTypeTv.getText().toString();
            // Re-checks every label named in the bar text. For example, "A/B" checks the indices
            // whose labels are A and B. Unknown parts are ignored.
            String[] labels = deviceFilterLabel.split("/");
            for (int i = 0; i < labels.length; ++i) {
                for (int j = 0; j < deviceFilters.size(); ++j) {
                    if (labels[i].equals(deviceFilters.get(j))) {
                        defaultDeviceFileterList.add(j);
                        break;
                    }
                }
            }
            if (deviceTypeIdx == 0) {
                defaultDeviceFileterList.add(0);
            }

            deviceAdapter.setData(deviceFilters);

            deviceAdapter.setFilterSelection(new ConfFilterAdapter.IFilterSelection() {

                @Override
                public void onComplete(int position) {
                    // The adapter's flags are read on each tap; an empty list means the tap is
                    // ignored.
                    deviceCheckList = deviceAdapter.getCheckList();
                    if (VerifyUtil.isNullOrEmpty(deviceCheckList)) {
                        return;
                    }

                    deviceTypeIdx = position;
                    String filterStr = "";
                    // Tapping "no limit" while open unchecks everything else, checks 0 and closes
                    // the popup. Any other tap toggles that entry, unchecks 0 and leaves the popup
                    // open for more choices.
                    if (mPopupWindow != null && mPopupWindow.isShowing() && position == 0) {
                        for (int i = 1; i < deviceCheckList.size(); ++i) {
                            deviceCheckList.set(i, 0);
                        }
                        deviceCheckList.set(0, 1);
                        mPopupWindow.dismiss();
                        filterStr = getString(R.string.conf_room_resource_no_limit);
                    } else {
                        boolean filterFlag = false;
                        StringBuilder deviceFilterBuilder = new StringBuilder();
                        int checkStatus = deviceCheckList.get(position) == 1 ? 0 : 1;
                        deviceCheckList.set(position, checkStatus);
                        deviceCheckList.set(0, 0);
                        // Joins the checked labels with "/". For example, checks at 2 and 4 give
                        // "label2/label4/", and the trailing slash is cut below.
                        for (int i = 0; i < deviceCheckList.size(); ++i) {
                            if (deviceCheckList.get(i) == 1) {
                                filterFlag = true;
                                deviceFilterBuilder.append(deviceFilters.get(i)).append("/");
                            }
                        }

                        filterStr = deviceFilterBuilder.toString();
                        if (!StringUtil.isEmpty(filterStr) && filterStr.endsWith("/")) {
                            filterStr = filterStr.substring(0, filterStr.length() - 1);
                        }

                        // If the last tap left nothing checked, the filter reverts to "no limit"
                        // and 0 is re-checked.
                        if (filterFlag == false) {
                            deviceTypeIdx = 0;
                            filterStr = getString(R.string.conf_room_resource_no_limit);
                            deviceCheckList.set(0, 1);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                    deviceTypeTv.setText(filterStr);

                    deviceTypeTv.setTextColor(getResources().getColor(R.color.base_text_color_blue));
                    getRealFilterData();
                }
            });
            showFilterPopupWindow(deviceTypeLy, deviceIb, 0, 0, deviceAdapter);
        } else if (id == R.id.status_select_layout) {
            // The three labels sit at the statusIdx values used in getRealFilterData. statusIdx is
            // always preselected, even when the bar text already matched.
            final ConfFilterAdapter statusAdapter = new ConfFilterAdapter(mContext, false);
            List<String> statusFilters = new ArrayList<String>();
            statusFilters.add(getString(R.string.conf_room_resource_no_limit));
            statusFilters.add(getString(R.string.conf_room_resource_can_schedule));
            statusFilters.add(getString(R.string.conf_room_resource_can_not_schedule));
            String statusTag = statusTv.getText().toString();
            List<Integer> defaultStatusId = statusAdapter.getDefaultSelected();
            for (int i = 0; i < statusFilters.size(); ++i) {
                if (statusTag.equals(statusFilters.get(i))) {
                    defaultStatusId.add(i);
                }
            }
            defaultStatusId.add(statusIdx);

            statusCheckList = statusAdapter.getCheckList();
            final List<String> finalStatusFilter = statusFilters;
            statusAdapter.setData(finalStatusFilter);
            statusAdapter.setFilterSelection(new ConfFilterAdapter.IFilterSelection() {
                @Override
                public void onComplete(int positon) {
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    // As with capacity, this only re-runs the filter pass on realRooms.
                    statusIdx = positon;
                    statusTv.setText(finalStatusFilter.get(positon));
                    statusTv.setTextColor(getResources().getColor(R.color.base_text_color_blue));
                    getRealFilterData();
                }
            });
            showFilterPopupWindow(currentStatusLy, statusIb, 0, 0, statusAdapter);
        } else if (id == R.id.show_all_rooms_btn) {
            spreadRoomList();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Turns a failed room update into a prompt. Codes 4020 and 6000 expect body to be a
     * ConferenceRoomInfo; all other codes show a generic toast.
     */
    private void showErrorMsg(int errorCode, Object body) {
        String promptInfo = "";
        LogUtil.i(TAG, "errCode : " + errorCode);
        switch (errorCode) {
        case 4020:
            ConferenceRoomInfo r = null;
            r = (ConferenceRoomInfo) body;
            if (r == null || selectedRoom == null) {
                LogUtil.i(TAG, "check res failed");
                break;
            }
            // Same id means the whole room is unavailable. Otherwise body lists devices that are
            // unavailable.
            if (r.roomId == selectedRoom.roomId) {
                promptInfo = mContext.getString(R.string.uc_meeting_room_disable_err);
            } else {
                String invalidDevice = "";
                if (selectedRoom.mDeviceInfoList == null || r.mDeviceInfoList == null) {
                    break;
                }
                // Names every device of the chosen room, selected or not, whose equipId appears in
                // body. For example, ids {3,5} against body {5} names only device 5. Names are
                // joined with "/". A null list on either side breaks out with no prompt.
                for (int i = 0; i < selectedRoom.mDeviceInfoList.size(); ++i) {
                    ConferenceRoomInfo.DeviceInfoBean source = selectedRoom.mDeviceInfoList.get(i);
                    for (int j = 0; source != null && j < r.mDeviceInfoList.size(); ++j) {
                        ConferenceRoomInfo.DeviceInfoBean des = r.mDeviceInfoList.get(j);
                        if (des == null)
                            continue;
                        if (source.equipId == des.equipId) {
                            invalidDevice += source.equipName + "/";
                        }
                    }
                }
                if (invalidDevice.endsWith("/")) {
                    invalidDevice = invalidDevice.substring(0, invalidDevice.length() - 1);
                }
                promptInfo = String.format(mContext.getString(R.string.uc_meeting_device_disabled_err), invalidDevice);
            }
            PromptUtil.showAlertMessage(null, promptInfo, mContext, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            }, null, false);
            break;
        case 6000:
            ConferenceRoomInfo engageRoom = null;
            engageRoom = (ConferenceRoomInfo) body;
            if (engageRoom == null || selectedRoom == null) {
                LogUtil.i(TAG, "check res failed");
                break;
            }
            // The alert only appears when the engaged room is the chosen one; otherwise the error
            // is silent.
            if (selectedRoom.roomId == engageRoom.roomId) {
                promptInfo = getString(R.string.uc_meeting_room_engaged_err);
                PromptUtil.showAlertMessage(null, promptInfo, mContext, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                }, null, false);
            }
            break;
        default:
            promptInfo = getString(R.string.conf_room_update_failed_tip);
            PromptUtil.showToastMessage(promptInfo, false);
            break;

        }
    }

    /**
     * Three-stage pipeline on a copy of realRooms: capacity, then device type, then status. It
     * also sorts the result, gives it to the adapter and sets list visibility, and returns the
     * list.
     */
    private List<ConferenceRoomInfo> getRealFilterData() {
        List<ConferenceRoomInfo> capacityData = new ArrayList<ConferenceRoomInfo>();
        List<ConferenceRoomInfo> typeData = new ArrayList<ConferenceRoomInfo>();
        List<ConferenceRoomInfo> statusData = new ArrayList<ConferenceRoomInfo>();
        List<ConferenceRoomInfo> realRoomDatas = new ArrayList<ConferenceRoomInfo>();
        realRoomDatas.addAll(realRooms);
        LogUtil.d(TAG, "capacity filter index: " + capacityIdx);
        // Ranges: 1 is under 10, 2 is 10 to 20, 3 is 21 to 50, 4 is over 50. So 20 falls in 2 and
        // 21 in 3. An index outside 0 to 4 matches no case and leaves the list empty.
        switch (capacityIdx) {
        case 0: {
            capacityData.addAll(realRoomDatas);
            break;
        }
        case 1:
            for (int i = 0; i < realRoomDatas.size(); ++i) {
                ConferenceRoomInfo room = realRoomDatas.get(i);
                if (room != null) {
                    if (room.roomCapacity < 10) {
                        capacityData.add(room);
                    }
                }
            }
            break;
        case 2:
            for (int i = 0; i < realRoomDatas.size(); ++i) {
                ConferenceRoomInfo room = realRoomDatas.get(i);
                if (room != null) {
                    if (room.roomCapacity >= 10 && room.roomCapacity <= 20) {
                        capacityData.add(room);
                    }
                }
            }
            break;
        case 3:
            for (int i = 0; i < realRoomDatas.size(); ++i) {
                ConferenceRoomInfo room = realRoomDatas.get(i);
                if (room != null) {
                    if (room.roomCapacity >= 21 && room.roomCapacity <= 50) {
                        capacityData.add(room);
                    }
                }
            }
            break;
        case 4:
            for (int i = 0; i < realRoomDatas.size(); ++i) {
                ConferenceRoomInfo room = realRoomDatas.get(i);
                if (room != null) {
                    if (room.roomCapacity > 50) {
                        capacityData.add(room);
                    }
                }
            }
            break;

        }

        // Checked device types combine with OR. A room is kept if any available device matches any
        // checked type, and the set drops rooms matched by several types. Its order is lost, which
        // the sort at the end restores.
        if (deviceTypeIdx == 0) {
            typeData.addAll(capacityData);
        } else {
            Set<ConferenceRoomInfo> roomSet = new HashSet<ConferenceRoomInfo>();
            for (int m = 0; m < deviceCheckList.size(); ++m) {
                if (deviceCheckList.get(m) != 0) {
                    LogUtil.d(TAG, "device type filter: " + deviceFilters.get(m));
                    for (int i = 0; i < capacityData.size(); ++i) {
                        ConferenceRoomInfo room = capacityData.get(i);
                        for (int j = 0; room != null && j < room.mDeviceInfoList.size(); ++j) {
                            ConferenceRoomInfo.DeviceInfoBean device = room.mDeviceInfoList.get(j);
                            if (device == null || device.equipTypeName == null) {
                                continue;
                            }
                            if (ConferenceRoomInfo.isDeviceUnavailable(device))
                                continue;

                            // 前几项固定类型按类型 id 匹配，其余按类型名匹配
                            if (m <= 5 && m == device.equipTypeId || device.equipTypeName.equals(deviceFilters.get(m))) {
                                roomSet.add(room);
                                break;
                            }
                        }

                    }
                }
            }
            Iterator<ConferenceRoomInfo> it = roomSet.iterator();
            while (it.hasNext()) {
                typeData.add(it.next());
            }
        }
        LogUtil.d(TAG, "device use status index: " + statusIdx);
        // Status 0 keeps all rooms, 1 keeps DEVICE_BF_STATUS_FREE rooms and 2 keeps
        // DEVICE_BF_STATUS_BUSY rooms.
        switch (statusIdx) {
        case 0:
            statusData.addAll(typeData);
            break;
        case 1:
            for (int i = 0; i < typeData.size(); ++i) {
                ConferenceRoomInfo room = typeData.get(i);
                if (room != null) {
                    if (room.roomBFStatus == ConferenceRoomInfo.DEVICE_BF_STATUS_FREE) {
                        statusData.add(room);
                    }
                }
            }
            break;
        case 2:
            for (int i = 0; i < typeData.size(); ++i) {
                ConferenceRoomInfo room = typeData.get(i);
                if (room != null) {
                    if (room.roomBFStatus == ConferenceRoomInfo.DEVICE_BF_STATUS_BUSY) {
                        statusData.add(room);
                    }
                }
            }
            break;

        }

        // When nothing is left, only visibility changes and the adapter keeps its previous items.
        // The show-all button is hidden here, so refreshList must show it afterwards if needed.
        if (statusData.size() <= 0) {
            roomLv.setVisibility(View.GONE);
            noDataLy.setVisibility(View.VISIBLE);
            showAllBtn.setVisibility(View.GONE);
            noDataTv.setText(getString(R.string.conf_room_no_expectation_data));
        } else {
            roomLv.setVisibility(View.VISIBLE);
            noDataLy.setVisibility(View.GONE);
            Collections.sort(statusData);
            // Sorted by ConferenceRoomInfo's natural order before display.
            roomListAdapter.setData(statusData, true);
        }
        return statusData;
    }

    @Override
    public void onBackPressed() {
        saveMeetingRoom();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        if (!bFirstIn) {
            if (!bBackFromDetail) {
                new GetRoomDeviceStatus().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
            bBackFromDetail = false;
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /**
     * Shows a progress popup, fetches all rooms and devices for the time window, and on success
     * replaces roomInfos, caches the devices and resets realRooms before rebuilding the list. On
     * failure only the progress popup is dismissed.
     */
    public class GetRoomDeviceStatus extends AsyncTask<Void, Integer, ReturnMessage> {
        private PopupWindow pop;

        @Override
        protected void onPreExecute() {
            if (mContext != null) {
                pop = PromptUtil.showProgressMsg((Activity) mContext, getString(R.string.common_waiting_msg));
            }
        }

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            return UCConfClient.getInstance().getAllDevice(mShareUserId, startTime, endTime, eventId);
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            super.onPostExecute(rm);
            // The dismiss is skipped once the activity is gone.
            if (pop != null && !ViewUtil.isActivityDead(mContext)) {
                pop.dismiss();
            }
            if (rm != null && rm.body != null && rm.isSuccessFul()) {
                roomInfos = (List<ConferenceRoomInfo>) rm.body;
                ConferenceRoomInfo.setAllDevice(roomInfos); // 先把设备缓存起来
                realRooms.clear();
                realRooms.addAll(roomInfos);
                refreshList();
            }
        }

    }

    /**
     * Static, so it is shared by every instance and every caller of isFastClick.
     */
    private static long lastClickTime;

    /**
     * Returns true when less than diffTime ms have passed since the last accepted click, and only
     * accepted clicks update the time. With 1000 ms and taps at 0, 500 and 1000 ms, the 0 and 1000
     * taps are accepted and the 500 tap is rejected.
     */
    public static synchronized boolean isFastClick(int diffTime) {
        long time = System.currentTimeMillis();

        if (time - lastClickTime < diffTime) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lifecycle hook wrapped only by NBS instrumentation calls around the platform behaviour.
     */
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    /**
     * Tells the NBS state monitor the activity started before running the platform onStart.
     */
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    /**
     * Tells the NBS state monitor the activity stopped before running the platform onStop.
     */
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }

}
