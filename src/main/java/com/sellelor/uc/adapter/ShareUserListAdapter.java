/*
 * Shows one row per contact in a list of whose conferences can be viewed: row 0 always reads as
 * the user's own conferences, and every other row puts the contact's realName into the
 * whos_conferences string.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.contact.Contacter;

import java.util.List;

public class ShareUserListAdapter extends BaseAdapter {
	private List<Contacter> mContacters;
	private Context mContext;

	public ShareUserListAdapter(Context context, List<Contacter> contacters) {
		this.mContacters = contacters;
		this.mContext = context;
	}

	/**
	 * Keeps the given list itself and redraws; getCount then reads that list's size.
	 */
	public void update(List<Contacter> contacters) {
		this.mContacters = contacters;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mContacters.size();
	}

	@Override
	public Object getItem(int position) {
		return mContacters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row ID is the contact's userID, not the position.
		return mContacters.get(position).userID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewCache cache = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.conf_share_user_list_item, null);

			cache = new ViewCache();
			cache.textView = (TextView) convertView.findViewById(R.id.share_user_TV);

			convertView.setTag(cache);
		}

		Contacter item = mContacters.get(position);

		String dispalyName;
		if (position == 0) {// 第一个，自己的会议
			dispalyName = mContext.getString(R.string.my_conferences);
		} else {
			dispalyName = String.format(mContext.getString(R.string.whos_conferences), item.realName);
		}

		// The holder is read back from the tag for both new and recycled views, so the text is set
		// the same way in both cases.
		cache = (ViewCache) convertView.getTag();
		cache.textView.setText(dispalyName);

		return convertView;
	}

	private class ViewCache {
		public TextView textView;
	}
}
