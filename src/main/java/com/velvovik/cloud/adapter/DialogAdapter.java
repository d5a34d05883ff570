/*
 * Shows the message dialog list, turning each DialogData into a row with a title, icon, last
 * message, time, unread count and sticky marker. The constructor and setList both sort the list
 * with DialogComparator, so sticky dialogs come first and the rest run newest first. The sort
 * works in place on the caller's list. getView recycles rows through a ViewHolder kept in the view
 * tag and hands icon loading to the ImageLoader singleton.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
 * 消息列表adapter
 *
 * */
public class DialogAdapter extends BaseAdapter{
	
	private LayoutInflater mLayoutInflater;
	private ArrayList<DialogData> mList;
	private Context mContext;

     /**
      * Taken from the YKHttpEngine singleton once, when the adapter is built.
      */
     private int mMemberId;
	
	public DialogAdapter(Context mContext, ArrayList<DialogData> mList){
		this.mLayoutInflater = LayoutInflater.from(mContext);
		this.mContext = mContext;
		this.mList = mList;
        sortList();
        mMemberId = YKHttpEngine.getInstance().getMemberId();
	}
	
	@Override
	public int getCount() {
		// Treats a null list as having no rows.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setList(ArrayList<DialogData> list){
		this.mList = list;
        // Re-sorts so a replaced list also keeps the sticky-then-newest order; this reorders the
        // passed list itself.
        sortList();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if( null == convertView){
			convertView = mLayoutInflater.inflate(R.layout.message_dialog_item, null);
			holder = new ViewHolder();
			holder.dialogTitle = (TextView ) convertView.findViewById(R.id.message_dialog_title_tv);
			holder.icon = ( ImageView ) convertView.findViewById(R.id.message_dialog_img_iv);
			holder.lastMsg = (TextView ) convertView.findViewById(R.id.message_dialog_last_message_tv);
			holder.dateline = (TextView ) convertView.findViewById(R.id.message_dialog_dateline_tv);
			holder.messageCount = (TextView ) convertView.findViewById(R.id.message_dialog_message_count_tv);
            holder.selectView = convertView.findViewById(R.id.message_dialog_sticky_select_view_rl);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		DialogData dialog = mList.get(position);
		holder.dialogTitle.setText(dialog.getName());
		holder.lastMsg.setText(dialog.getLastMessage());
		
		// A dateline of zero counts as no time and leaves the field blank; any other value is
		// formatted by Util for chat display.
		if(dialog.getDateline() == 0){
			holder.dateline.setText("");
		}else{
            holder.dateline.setText(Util.getChatTimeFormat(dialog.getDateline(), mContext));
		}
        ImageLoader.getInstance().loadImage(mContext, dialog, holder.icon);
        
        holder.messageCount.setText(dialog.getNewMessageCount()+"");
        // INVISIBLE rather than GONE keeps the badge's layout space when there are no new
        // messages.
        holder.messageCount.setVisibility(dialog.getNewMessageCount()==0? View.INVISIBLE : View.VISIBLE);

        // Any positive sticky value puts the marker view into its selected state, and zero or a
        // negative value clears it.
        holder.selectView.setSelected(dialog.getSticky() > 0);

		return convertView;
	}
	
	private static class ViewHolder {
		private TextView dialogTitle;
		private ImageView icon;
		private TextView lastMsg;
		private TextView dateline;
		private TextView messageCount;
        private View selectView;
	}
	
	public static class DialogComparator implements Comparator<Object>{

		/*
		 * 消息列表排序规则
		 * 1.置顶排在未置顶上方
		 * 2.其它按照最近消息时间排序
		 */
		@Override
		public int compare(Object lhs, Object rhs) {
			// Casts without checking, so every compared element must be a DialogData or a
			// ClassCastException follows.
			DialogData dialogLeft = (DialogData)lhs;
			DialogData dialogRight = (DialogData)rhs;

            // A higher sticky value sorts first, and ties are broken by a larger dateline. For
            // example, sticky 1 against 0 returns -1, so the sticky dialog leads. With equal
            // sticky values, a dateline of 200 against 100 returns -1, so the newer dialog leads.
            // Fully equal pairs return 0 and keep their order, because Collections.sort is stable.
            if(dialogLeft.getSticky() > dialogRight.getSticky()){
                return -1;
            }else if(dialogLeft.getSticky() < dialogRight.getSticky()) {
                return 1;
            }else{

                if(dialogLeft.getDateline() > dialogRight.getDateline()){
                    return -1;
                }else if(dialogLeft.getDateline() < dialogRight.getDateline()){
                    return 1;
                }else{
                    return 0;
                }
            }
		}
	}
	
	private void sortList(){
		Collections.sort(mList, new DialogComparator());
	}

}
