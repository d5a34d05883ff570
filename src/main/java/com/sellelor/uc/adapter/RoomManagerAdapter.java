/*
 * Lists room records in a list view, where each row shows the initiator's name and avatar, a
 * new-message marker, a content line, an optional underlined status label and a formatted time.
 * Records come from setDataList. The setter does not notify the view, so the caller must call
 * notifyDataSetChanged. getView reuses a cached ViewHolder and chooses the content text and the
 * status label from the record's type, opType and approvalStatus. The timestamp is converted from
 * seconds to milliseconds before formatting.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.conf.RoomRecord;

import java.util.List;

public class RoomManagerAdapter extends BaseAdapter {
    private static final String TAG = RoomManagerAdapter.class.getSimpleName();

    private Context context;
    private List<RoomRecord> dataList;

    public RoomManagerAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached to a list before setDataList
        // is called.
        return this.dataList != null ? this.dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The layout is inflated without attaching it to the parent; the list view adds the
            // returned row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.room_manager_item, null, false);

            holder = new ViewHolder();
            holder.titleTV = (TextView)convertView.findViewById(R.id.bbs_board_item_title_tv);
            holder.contentTV = (TextView)convertView.findViewById(R.id.bbs_board_item_content_tv);
            holder.avatarIV = (ImageView)convertView.findViewById(R.id.common_portrait_iv);
            holder.unreadCountTV = (ImageView)convertView.findViewById(R.id.new_msg);
            holder.timeTV = (TextView)convertView.findViewById(R.id.bbs_board_item_time_tv);
            holder.status = (TextView)convertView.findViewById(R.id.status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        RoomRecord room = dataList.get(position);
        holder.titleTV.setText(room.initiateName);
        AvatarUtil.setContacterAvatar(holder.avatarIV, room.initiateUserId);
        // Only status 0 shows the new-message marker; any other value hides it, and both cases are
        // set so a recycled row never keeps the old state.
        holder.unreadCountTV.setVisibility(room.status == 0 ? View.VISIBLE : View.GONE);
        // setFlags replaces every paint flag with underline alone, which also clears
        // anti-aliasing, so the next line turns it back on. Resetting both on each bind also
        // undoes the flags cleared by the approvalStatus 3 branch on a recycled view.
        holder.status.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        holder.status.getPaint().setAntiAlias(true);

        // Cleared first so that rows whose type or opType set no content, such as type 1 with an
        // opType other than 1, do not show a recycled row's text.
        holder.contentTV.setText("");
        //type:  1-申请，2-成员变更通知
        if (room.type == 1) {
            // 1-申请使用
            if (room.opType == 1) {
                holder.contentTV.setText(context.getString(R.string.uc_room_aply_content, room.roomName));
                // Made visible explicitly because a recycled view may have been hidden by an
                // earlier row.
                holder.status.setVisibility(View.VISIBLE);
                // approvalStatus values 0 to 3 each pick a label string and a color; 3 also sets
                // the paint flags to 0 to drop the underline, and any other value hides the label.
                if (room.approvalStatus == 0) {
                    holder.status.setText(context.getString(R.string.uc_room_aply_status_approve));
                    holder.status.setTextColor(context.getResources().getColor(R.color.base_text_color_blue));
                } else if (room.approvalStatus == 1) {
                    holder.status.setText(context.getString(R.string.uc_room_aply_status_reject));
                    holder.status.setTextColor(context.getResources().getColor(R.color.grape_fruit));
                } else if (room.approvalStatus == 2) {
                    holder.status.setText(context.getString(R.string.uc_room_aply_status_accept));
                    holder.status.setTextColor(context.getResources().getColor(R.color.base_text_color_blue));
                } else if (room.approvalStatus == 3) {
                    holder.status.setText(context.getString(R.string.uc_room_aply_status_cancle));
                    holder.status.setTextColor(context.getResources().getColor(R.color.base_text_color_grey));
                    holder.status.getPaint().setFlags(0);
                } else {
                    holder.status.setVisibility(View.GONE);
                }
            } else {
                holder.status.setVisibility(View.GONE);
            }
        } else if (room.type == 2) {
            // 新增管理员
            if (room.opType == 1) {
                // An empty string fills the format argument of the resource string.
                holder.contentTV.setText(context.getString(R.string.uc_room_admin_point, ""));
                holder.status.setVisibility(View.GONE);
            } else if (room.opType == 2) {
                holder.contentTV.setText(context.getString(R.string.uc_room_admin_cancle, ""));
                holder.status.setVisibility(View.GONE);
            } else {
                holder.status.setVisibility(View.GONE);
            }
        }

        // The cast applies before the multiplication, so seconds become milliseconds in long
        // arithmetic: 1,700,000,000 seconds times 1000 would exceed the int range.
        holder.timeTV.setText(DateUtil.formatMsgTime(context, (long)room.timestamp * 1000));
        return convertView;
    }

    /**
     * Returns the adapter's own list reference, not a copy.
     */
    public List<RoomRecord> getDataList() {
        return dataList;
    }

    /**
     * Stores the list without refreshing; call notifyDataSetChanged afterwards for the view to
     * show it.
     */
    public void setDataList(List<RoomRecord> dataList) {
        this.dataList = dataList;
    }

    private class ViewHolder {
        public TextView titleTV;
        public TextView contentTV;
        public TextView status;
        public ImageView avatarIV;
        public ImageView unreadCountTV;
        public TextView timeTV;

    }
}
