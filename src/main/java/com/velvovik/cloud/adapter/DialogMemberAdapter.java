/*
 * Lists dialog members as rows in the contact_item layout, each showing an avatar, a name and an
 * email. Rows are recycled through a ViewHolder kept in the view tag, and the ImageLoader
 * singleton fetches each avatar from its MemberData.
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
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.net.ImageLoader;

import java.util.ArrayList;

public class DialogMemberAdapter extends BaseAdapter{
	
	private LayoutInflater mInflater;
	/**
	 * Kept by reference from the constructor or setList; getCount and getView read it directly, so
	 * it must be non-null.
	 */
	private ArrayList<MemberData> mMemberDatas;
	private Context mContext;

	public DialogMemberAdapter(Context mContext,ArrayList<MemberData> mMemberDatas){
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(mContext);
		this.mMemberDatas = mMemberDatas;
	}
	
	public void setList(ArrayList<MemberData> list){
		this.mMemberDatas = list;
	}

	
	@Override
	public int getCount() {
		return mMemberDatas.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so row data is reached only inside getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DialogMemberAdapter.ViewHolder viewHolder;
		// A fresh row caches its avatar, name and desc views in a new holder, and a recycled row
		// reuses the holder stored in its tag.
		if( null == convertView ){
			convertView = mInflater.inflate(R.layout.contact_item, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView)convertView.findViewById(R.id.iv_child_item_icon);
			viewHolder.name = (TextView)convertView.findViewById(R.id.tv_child_item_title);
			viewHolder.desc = (TextView)convertView.findViewById(R.id.tv_child_item_count);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (DialogMemberAdapter.ViewHolder) convertView.getTag();
		}
		MemberData member = mMemberDatas.get(position);

		// arrow is never looked up in the layout, so it may be null
		if(viewHolder.arrow != null){
			viewHolder.arrow.setVisibility(View.GONE);
		}
		
		viewHolder.name.setText(member.getName());
		// The desc view, whose id in this layout names a count field, is filled with the member's
		// email.
		viewHolder.desc.setText(member.getEmail());
		ImageLoader.getInstance().loadImage(mContext, member, viewHolder.avatar);
		return convertView;
	}
	
	
	public static class ViewHolder{
		/**
		 * Holds the child views of one row so they are looked up only when the row is inflated.
		 */
		public ImageView avatar,arrow;
		public TextView name,desc;
	}

}
