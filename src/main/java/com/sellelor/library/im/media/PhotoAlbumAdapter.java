/*
 * Lists photo albums with one fixed entry placed before the supplied albums. Each row's cover
 * thumbnail, name and item count are bound through a shared ThumbnailHelper. Position 0 maps to
 * the item set by setFirstItem and position n to albumsList index n-1. The count is therefore the
 * list size plus one, or zero when no list is held.
 */
package com.sellelor.library.im.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.library.im.R;

import java.util.List;

public class PhotoAlbumAdapter extends BaseAdapter{
	@SuppressWarnings("unused")
	private static final String TAG = "PhotoAlbumAdapter";
	
	private Context context;
	private List<AlbumsMediaInfo> albumsList;
	private AlbumsMediaInfo first;
	private boolean canShowImage = true;
	private ThumbnailHelper helper;
	public PhotoAlbumAdapter(Context context, List<AlbumsMediaInfo> list ,ThumbnailHelper helper) {
		this.context = context;
		this.albumsList = list; 
		this.helper = helper;
	}
	
	public void setData(List<AlbumsMediaInfo> list){
		this.albumsList = list;
		// Refreshes only after a first item exists, since getView reads first at position 0.
		if(first !=null){
			notifyDataSetChanged();
		}
	}
	
	public void setFirstItem(AlbumsMediaInfo f){
		first = f;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Adds one row for the fixed first entry; 4 albums give 5 rows.
		return albumsList == null? 0: albumsList.size()+1;
	}

	@Override
	public Object getItem(int position) {
		// Shifts by one past the first entry; position 3 returns albumsList.get(2).
		return position == 0? first:albumsList.get(position-1);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public boolean isCanShowImage() {
		return canShowImage;
	}

	public void setCanShowImage(boolean canLoadImage) {
		this.canShowImage = canLoadImage;
	}
	
	/**
	 * Empties the list in place, which is also the caller's list, and drops it so getCount returns
	 * 0. No change notification is sent here.
	 */
	public void clear(){
		if(albumsList!=null){
			recycle();
			albumsList.clear();
			albumsList = null;
		}
	}
	
	private void recycle(){
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.im_album_photo_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.albums_item_img);
			holder.mask = (ImageView)convertView.findViewById(R.id.albums_video_mask);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.count = (TextView)convertView.findViewById(R.id.count);
			convertView.setTag(holder);
		} else {
			holder= (ViewHolder)convertView.getTag();
		}
		
		AlbumsMediaInfo info = position == 0? first:albumsList.get(position-1);
		holder.image.setTag(info.data);
        holder.name.setText(info.albumsName);
		holder.count.setText(String.valueOf(info.count));
		// Cancels any load still pending for this reused image view, then loads the cover by media
		// id and path, falling back to the default icon.
		helper.setIcon(info.id,info.data, holder.image,R.mipmap.albums_default_icon);
		return convertView;
	}
	
	private class ViewHolder{
		ImageView image;
		ImageView mask;
		TextView name;
		TextView count;
	}
}
