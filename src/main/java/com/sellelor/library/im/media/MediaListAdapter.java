/*
 * Binds a list of MediaInfo items to cells inflated from a caller-supplied layout. Each cell shows
 * a cached or loading thumbnail, plus duration and size for videos, and a check box with a mask
 * when the IMediaSelectedListener reports the item as selected. The list lives in this adapter's
 * own field rather than in ArrayAdapter's storage, so getCount, getItem and getPosition all read
 * that field. setDataSet replaces the list and refreshes; clear empties and drops it, so the count
 * falls to zero.
 */
package com.sellelor.library.im.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.base.local.LocalBitmapLoader;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;

import java.util.List;

public class MediaListAdapter extends ArrayAdapter<MediaInfo>{
	private static final String TAG = MediaListAdapter.class.getSimpleName();
	private Context context;
	private int resourceId;
	private List<MediaInfo> mediaList;
	private boolean checkBoxVisible;
	private boolean canShowImage = true;
	/**
	 * Holds -100 until setDataSet stores the album id that came with the list.
	 */
	private int bucketId = -100;
    private ThumbnailHelper helper;
	private IMediaSelectedListener selectListener;

	public MediaListAdapter(Context context, int resource, ThumbnailHelper helper,IMediaSelectedListener selectListener){
		// Passes 0 as the superclass layout because getView inflates resourceId itself and never
		// defers to ArrayAdapter's getView.
		super(context,0);
		this.context = context;
		this.resourceId = resource;
		this.checkBoxVisible = true;
        this.helper = helper;
		this.selectListener=selectListener;
	}

	public boolean isCanShowImage() {
		return canShowImage;
    }
    		
	public void setCanShowImage(boolean canLoadImage) {
		this.canShowImage = canLoadImage;
    }

	public void setCheckBoxVisible(boolean checkBoxVisible){
		this.checkBoxVisible = checkBoxVisible;
	}
	
	@Override
	public int getCount() {
		// A list that was never set, or was dropped by clear, counts as zero rows.
		return mediaList!=null?mediaList.size():0;
	}

	@Override
	public MediaInfo getItem(int index) {
		// Out-of-range indexes give null instead of throwing; with 5 items, index 5 or -1 returns
		// null.
		return index>=0 && index < getCount()? mediaList.get(index):null;
	}

	@Override
	public int getPosition(MediaInfo item) {
		// Returns -1 when there is no list, the same value indexOf gives for a missing item.
		return mediaList!=null? mediaList.indexOf(item):-1;
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids are not stable across setDataSet calls.
		return index;
	}
	
	public void setDataSet(List<MediaInfo> albumsList,int bucketId){
		// Keeps the caller's list object itself, so a later clear() empties that same list.
		this.mediaList = albumsList;
		this.bucketId= bucketId;
		notifyDataSetChanged();
	}
	
	public List<MediaInfo> getDataSet(){
		return mediaList;
	}
	
	@Override
	public void clear(){
		if(mediaList!=null){
			recycle();
			// Empties the list in place before dropping the reference, which also empties the list
			// the caller handed to setDataSet.
			mediaList.clear();
			mediaList = null;
		}
		// Lets ArrayAdapter run its own clear and change notification on its (empty) internal
		// storage.
		super.clear();
	}

	private void recycle(){
		
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		MediaInfo media = getItem(index);
		AlbumsItem itemHolder;
		// A new cell gets its child views looked up once and stored as the tag; recycled cells
		// reuse that holder.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(resourceId,null);
			itemHolder = new AlbumsItem();
			itemHolder.contentIV = (ImageView)convertView.findViewById(R.id.albums_media_thumb);
			itemHolder.videoInfoLy=(RelativeLayout) convertView.findViewById(R.id.video_info_panel_layout);
			itemHolder.timeDurationTv=(TextView) convertView.findViewById(R.id.video_time_duration_tv);
			itemHolder.sizeInfoTv=(TextView) convertView.findViewById(R.id.video_size_tv);
			itemHolder.selectBox = (CheckBox)convertView.findViewById(R.id.albums_media_box);
			itemHolder.selectedMask=convertView.findViewById(R.id.albums_selected_mask);
			convertView.setTag(itemHolder);
		}else{
			itemHolder = (AlbumsItem)convertView.getTag();
		}

		// media type 3 is video
		final int visibility=media.mediaType==3?View.VISIBLE:View.GONE;
		// Both the video panel and the size label follow the same visibility, so non-video cells
		// hide any text left from an earlier video bound to a recycled cell.
		itemHolder.videoInfoLy.setVisibility(visibility);
		itemHolder.sizeInfoTv.setVisibility(visibility);
		if(media.data != null){
			final String mediaPath= media.data;
			if(media.mediaType==3){
				itemHolder.timeDurationTv.setText(DateUtil.getDurationTime(media.duration,false));
				itemHolder.sizeInfoTv.setText(TxtUtil.getFileLength(media.size));
			}

			if (mediaPath!=null) {
				// On a cache hit the bitmap is set at once and the view is tagged with the path.
				// On a miss the placeholder is shown first, so a recycled cell never keeps the
				// previous item's image while LocalBitmapLoader works.
				Bitmap bit = LocalBitmapLoader.getBitmapFromCache(mediaPath);
				if(bit != null){
					itemHolder.contentIV.setImageBitmap(bit);
					itemHolder.contentIV.setTag(media.data);
				} else {
					itemHolder.contentIV.setImageResource(R.mipmap.albums_default_icon);
					LocalBitmapLoader.setBitmap(getContext(), mediaPath,itemHolder.contentIV, R.mipmap.albums_default_icon);
				}
			}
		}else{
			// Without a data path the placeholder replaces whatever image a recycled cell still
			// held.
			itemHolder.contentIV.setImageResource(R.mipmap.albums_default_icon);
		} 
		
		// Selection state is asked of the listener on every bind, so the adapter holds none
		// itself. selectListener must be non-null while check boxes are visible, which is the
		// default set in the constructor.
		if(checkBoxVisible){
			if(selectListener.isItemSelected(media)){
				itemHolder.selectBox.setChecked(true);
				itemHolder.selectBox.setVisibility(View.VISIBLE);
				itemHolder.selectedMask.setVisibility(View.VISIBLE);
			}else{
				itemHolder.selectBox.setVisibility(View.GONE);
				itemHolder.selectedMask.setVisibility(View.GONE);
			}
		} else {
			itemHolder.selectBox.setVisibility(View.GONE);
			itemHolder.selectedMask.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	class AlbumsItem{
		private ImageView contentIV;
		private RelativeLayout videoInfoLy;
		private TextView timeDurationTv;
		private TextView sizeInfoTv;
		private CheckBox selectBox;
		private View selectedMask;
	}

	/**
	 * 相册选中状态监听
	 */
	public interface IMediaSelectedListener{
		/**
		 * Called for each bound cell while check boxes are visible; returning true shows the
		 * checked box and the selection mask.
		 */
		boolean isItemSelected(MediaInfo media);
	}
}
