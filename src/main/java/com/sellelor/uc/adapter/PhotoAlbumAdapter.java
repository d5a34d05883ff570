/*
 * Feeds a list view with album rows in which position 0 shows a separately set lead album and
 * every later position shows an entry of albumsList shifted by one. getView inflates
 * photo_album_item only when no recycled view is offered, and it keeps the child views in a
 * ViewHolder stored as the row's tag. It fills the name and count text and hands thumbnail loading
 * to the injected ThumbnailHelper.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.media.AlbumsMediaInfo;
import com.sellelor.uc.base.media.ThumbnailHelper;

import java.util.List;

/**
 * 本地图集适配器
 */
public class PhotoAlbumAdapter extends BaseAdapter {
    private static final String TAG = PhotoAlbumAdapter.class.getSimpleName();
    private boolean canShowImage = true;
    private List<AlbumsMediaInfo> albumsList;
    private Context context;
    private AlbumsMediaInfo first;
    private ThumbnailHelper helper = null;

    public PhotoAlbumAdapter(Context c, List<AlbumsMediaInfo> list, ThumbnailHelper thumbnailHelper) {
        context = c;
        albumsList = list;
        helper = thumbnailHelper;
    }

    /**
     * Replaces the list, but the view is refreshed only once a lead album exists; data set before
     * setFirstItem becomes visible through that call's notifyDataSetChanged.
     */
    public void setData(List<AlbumsMediaInfo> data) {
        this.albumsList = data;
        if (first != null) {
            notifyDataSetChanged();
        }
    }

    public void setFirstItem(AlbumsMediaInfo first) {
        this.first = first;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra slot holds the lead album: three albums give a count of 4, and a null list
        // gives 0, so the lead row appears only while a list is present.
        return albumsList == null ? 0 : (albumsList.size() + 1);
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return first;
        } else {
            // Shifted by one for the lead row: position 3 reads albumsList index 2.
            return albumsList.get(position - 1);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public boolean isCanShowImage() {
        return canShowImage;
    }

    public void setCanShowImage(boolean canShowImage) {
        this.canShowImage = canShowImage;
    }

    /**
     * Empties the list and drops the reference, so getCount then returns 0; no
     * notifyDataSetChanged is issued here.
     */
    public void clear() {
        if (albumsList != null) {
            recycle();
            this.albumsList.clear();
            albumsList = null;
        }
    }

    private void recycle() {}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.photo_album_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.albums_item_img);
            holder.mask = (ImageView)convertView.findViewById(R.id.albums_video_mask);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.count = (TextView)convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        AlbumsMediaInfo item = null;
        // Same position mapping as getItem, so position 0 binds the lead album.
        if (position == 0) {
            item = first;
        } else {
            item = albumsList.get(position - 1);
        }

        // The image view is tagged with the current item's data on every bind, so a recycled view
        // carries this row's value rather than the previous one's.
        holder.image.setTag(item.data);
        holder.name.setText(item.albumsName);
        holder.count.setText(String.valueOf(item.count));
        // Passes the item's id and data plus albums_default_icon to the helper, which sets the
        // image on holder.image.
        helper.setIcon(item.id, item.data, holder.image, R.drawable.albums_default_icon);
        return convertView;
    }

    private class ViewHolder {
        ImageView image;
        ImageView mask;
        TextView name;
        TextView count;
    }
}
