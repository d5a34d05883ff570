/*
 * Lists meeting rooms for choosing one when creating a meeting, plus an expand row, and tracks
 * which room is checked. setData copies the rooms and builds checkedList, a list of 0/1 flags
 * parallel to the rooms, seeded from the default room ID. checkPosition later moves the single 1
 * to a new index. getView picks one of two layouts by roomFlag and reuses holders stored in the
 * view tag. It fills name, capacity, devices and the check icon from the room and checkedList, and
 * forwards clicks to three listener interfaces that the owner must set before rows are clicked.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.ConferenceRoomInfo;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * function: 创建会议选择会议室adapter
 * module:   会议
 */
public class ConfRoomListAdapter extends BaseAdapter {
    private static String TAG = ConfRoomListAdapter.class.getSimpleName();

    /** item类型为会议室*/
    private static final int ITEM_ROOM = 0;
    /** item类型为其他*/
    private static final int ITEM_SPREAD = 1;


    /**
     * Rooms shown by the list, in the order given to setData; index i here matches index i of
     * checkedList.
     */
    private List<ConferenceRoomInfo> roomList = new ArrayList<>();
    /**
     * Check flag per room, parallel to roomList: 1 means checked and 0 unchecked. getView reads it
     * by position, and setData and checkPosition keep its length equal to roomList's.
     */
    private List<Integer> checkedList = new ArrayList<>();
    private Context mContext;
    private boolean isSpread = false;
    /**
     * Holder for the row being bound in getView; it is reassigned on every call.
     */
    private ConfDeviceHolder viewHolder = null;
    /**
     * ID that setData compares with each room's roomId, through isDefaultChecked, to pre-check
     * rooms.
     */
    private long mSelectedDefault;
    private IDeviceSelectInterface mDeviceSelectInterface;
    private IDeviceItemInterface mDeviceItemInterface;
    private IDeviceShowAllInterface mDeviceShowAllInterface;


    /**
     * selectedMediaType is stored as the default ID used by setData to pre-check rooms.
     */
    public ConfRoomListAdapter(Context context, long selectedMediaType) {
        mContext = context;
        mSelectedDefault = selectedMediaType;
    }

    /**
     * A null list leaves the current data untouched. Otherwise both lists are rebuilt. Rooms are
     * copied until the first null entry, so for [A, null, B] only A is kept. Each copied room then
     * gets flag 0, or 1 when its roomId equals mSelectedDefault.
     */
    public void setData(List<ConferenceRoomInfo> roomlist, boolean isSpread) {
        if (roomlist != null) {
            roomList.clear();
            checkedList.clear();

            for (int i = 0; i < roomlist.size(); i++) {
                ConferenceRoomInfo room = roomlist.get(i);
                if (room == null) {
                    break;
                }
                roomList.add(room);
            }

            for (int i = 0; i < roomList.size(); i++) {
                checkedList.add(i, 0);
                if(isDefaultChecked(roomList.get(i).roomId)){
                    checkedList.set(i, 1);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Only stores the new default ID; flags are recomputed from it at the next setData call.
     */
    public void setDefaultSelect(long selectedMediaType) {
        mSelectedDefault = selectedMediaType;
    }

    /**
     * The argument is a room ID, not a list index.
     */
    private boolean isDefaultChecked(long position) {
        return mSelectedDefault == position;
    }

    /**
     * Returns the live flag list, not a copy, so callers see later changes and their edits change
     * what getView draws.
     */
    public List<Integer> getCheckList() {
        return checkedList;
    }

    /**
     * Sets index position to 1 and every other index to 0, so at most one room stays checked. With
     * 3 rooms, checkPosition(1) gives [0, 1, 0], and an index outside 0..2 gives [0, 0, 0].
     */
    public void checkPosition(int position) {
        for (int index = 0; index < checkedList.size(); index++) {
            if(index == position){
                checkedList.set(index, 1);
            }else{
                checkedList.set(index, 0);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Get view type count
     * @return view type count
     */
    @Override
    public int getViewTypeCount() {
        // With two types, ListView only hands back a recycled view of the same type, so the holder
        // in its tag carries the matching widgets.
        return 2;
    }

    /**
     * Get item view type
     * @param position position of item
     * @return item view type
     */
    @Override
    public int getItemViewType(int position) {
        ConferenceRoomInfo roomItem = (ConferenceRoomInfo)getItem(position);
        return getItemViewType(roomItem);
    }

    /**
     * roomFlag 1 marks the expand row; any other value is a normal room.
     */
    private int getItemViewType(ConferenceRoomInfo room){
        int itemViewType = ITEM_ROOM;
        if(room.roomFlag == 1){
            itemViewType = ITEM_SPREAD;
        }
        return itemViewType;
    }

    /**
     * Get total data count
     * @return total data count
     */
    @Override
    public int getCount() {
        return roomList.size();
    }

    /**
     * Get item at specified position
     * @param position position of the item
     * @return item if exists, otherwise null
     */
    @Override
    public Object getItem(int position) {
        return position >= 0 && position < getCount() ? roomList.get(position) : null;
    }

    /**
     * Get ID of item at specified position
     * @param position position of the item
     * @return the position itself
     */
    @Override
    public long getItemId(int position) {
        // The ID is just the index, so it changes when the list is reset.
        return position;
    }

    /**
     * Get item view to display according to its position
     * @param position position of item
     * @param convertView convert view
     * @param parent parent view group
     * @return item view in different layout due to different item type
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ConferenceRoomInfo roomBean = (ConferenceRoomInfo) getItem(position);
        int type = getItemViewType(roomBean);

        // A recycled view already carries its holder in its tag; only new views are inflated and
        // have their widgets looked up.
        if (convertView != null) {
            viewHolder = (ConfDeviceHolder)convertView.getTag();
        } else {
            viewHolder = new ConfDeviceHolder();
            if (type == ITEM_ROOM) {
                // Inflated with no parent, so the root layout params from the XML are not applied.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.conf_room_status_list_item, null);
                viewHolder.itemLayout = (RelativeLayout)convertView.findViewById(R.id.room_guide_item_layout);
                viewHolder.resStatusIb = (CheckBox) convertView.findViewById(R.id.select_status_cb);
                viewHolder.resNameTv = (TextView) convertView.findViewById(R.id.conf_room_name_tv);
                viewHolder.capacityTv = (TextView) convertView.findViewById(R.id.capacity_tv);
                viewHolder.equipInfoTv = (TextView) convertView.findViewById(R.id.conf_room_device_detail_tv);
                viewHolder.detailInfoIv = (ImageView) convertView.findViewById(R.id.conf_room_detail_iv);
                convertView.setTag(viewHolder);
            } else if (type == ITEM_SPREAD) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.conf_room_spread_item_layout, null);
                viewHolder.showAllIcon = (ImageButton) convertView.findViewById(R.id.show_all_ib);
                convertView.setTag(viewHolder);
            }
        }

        if (type == ITEM_ROOM) {
            if (roomBean == null) {
                return null;
            }

            //忙闲状态
            if(roomBean.roomBFStatus == 1 ){
                // roomBFStatus 1 draws the selected-style icon whatever checkedList says; only the
                // background is set in this branch.
                viewHolder.resStatusIb.setBackgroundResource(R.drawable.uc_circle_selected_icon);
            } else {
                // Flags are read by position. A value other than 0 or 1, or a position past the
                // flag list, leaves the icon unchanged.
                if(!VerifyUtil.isNullOrEmpty(checkedList) && position < checkedList.size()) {
                    switch (checkedList.get(position)) {
                        // 0 未选中 1 选中
                        case 0:
                            viewHolder.resStatusIb.setBackgroundResource(R.drawable.uc_circle_unselect_icon);
                            viewHolder.resStatusIb.setChecked(false);
                            break;
                        case 1:
                            viewHolder.resStatusIb.setBackgroundResource(R.drawable.uc_circle_select_icon);
                            viewHolder.resStatusIb.setChecked(true);
                            break;
                    }
                }
            }

            //会议室名称
            String realRoomName ;
            if(!StringUtil.isEmpty(roomBean.roomCity)) {
                // A non-empty city is prefixed with an em dash: city X and room R3 show as X—R3.
                realRoomName = roomBean.roomCity + "—" + roomBean.roomName;
            } else {
                realRoomName = roomBean.roomName;
            }
            viewHolder.resNameTv.setText(realRoomName);

            //会议室允许参加人数
            if(roomBean.roomCapacity >= 0) {
                // A capacity of 0 or more shows the formatted count; a negative capacity hides the
                // field.
                viewHolder.capacityTv.setVisibility(View.VISIBLE);
                String peopleNumStr = String.format(mContext.getString(R.string.uc_meeting_res_people_capacity_num), roomBean.roomCapacity);
                viewHolder.capacityTv.setText(peopleNumStr);
                // At 1000 or more, the count text is replaced by the max-capacity label. So 1200
                // shows that label, while 8 shows the formatted count of 8.
                if (roomBean.roomCapacity >= 1000) { // 最大支持1000人
                    viewHolder.capacityTv.setText(mContext.getString(R.string.conf_room_max_capacity_text));
                }
            } else {
                viewHolder.capacityTv.setVisibility(View.GONE);
            }

            //设置设备，只显示有名称且可用的设备
            List<String> devices = new ArrayList<>();
            // Sorts the room's own device list in place by the entries' natural order, so the text
            // lists devices in that order.
            Collections.sort(roomBean.mDeviceInfoList);
            for (int i = 0; i < roomBean.mDeviceInfoList.size(); i++) {
                ConferenceRoomInfo.DeviceInfoBean infoBean = roomBean.mDeviceInfoList.get(i);
                // Devices with an empty name or reported unavailable are left out.
                if (!StringUtil.isEmpty(infoBean.equipName) && !ConferenceRoomInfo.isDeviceUnavailable(infoBean)) {
                    devices.add(infoBean.equipName);
                }
            }
            // Names are joined with "、"; an empty result shows the no-device label instead of the
            // formatted list.
            String deviceListStr = StringUtil.parseListToStr(devices, "、");

            if(StringUtil.isEmpty(deviceListStr)) {
                viewHolder.equipInfoTv.setText(R.string.conf_room_no_device_label);
            } else {
                deviceListStr = String.format(mContext.getString(R.string.conf_room_device_list_label), deviceListStr);
                viewHolder.equipInfoTv.setText(deviceListStr);
            }

            // Listeners are set on every bind, so they capture this row's room and position and
            // replace those from the view's previous use.
            viewHolder.resStatusIb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // The selection decision is left to the listener; this handler does not change
                    // checkedList.
                    mDeviceSelectInterface.onClick(roomBean, position);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });

            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    mDeviceItemInterface.onItemClick(position);
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        } else if (type == ITEM_SPREAD) {
            // The whole expand row forwards clicks to the show-all listener.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    if (viewHolder.showAllIcon != null) {
                    }
                    mDeviceShowAllInterface.onClick();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
        return convertView;
    }

    /***
     * View Holder
     */
    private static class ConfDeviceHolder {
        /**
         * Widgets for the room layout; for the expand layout only showAllIcon is set and the rest
         * stay null.
         */
        private RelativeLayout itemLayout;
        private CheckBox resStatusIb;
        private TextView resNameTv;
        private TextView capacityTv;
        private TextView equipInfoTv;
        private ImageView detailInfoIv;
        private ImageButton showAllIcon;
    }

    public void setDeviceSelectInterface(IDeviceSelectInterface deviceSelectInterface) {
        mDeviceSelectInterface = deviceSelectInterface;
    }

    public void setDeviceItemInterface(IDeviceItemInterface deviceItemInterface) {
        mDeviceItemInterface = deviceItemInterface;
    }

    public void setDeviceShowAllInterface(IDeviceShowAllInterface deviceShowAllInterface) {
        mDeviceShowAllInterface = deviceShowAllInterface;
    }

    /**
     * Called when a room row's check box is tapped, with that room and its position.
     */
    public interface IDeviceSelectInterface {
        void onClick(ConferenceRoomInfo roomBean, int position);
    }

    /**
     * Called when the rest of a room row is tapped, with its position.
     */
    public interface IDeviceItemInterface {
        void onItemClick(int position);
    }

    public interface IDeviceShowAllInterface {
        void onClick();
    }
}
