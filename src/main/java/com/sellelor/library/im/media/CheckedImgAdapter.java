/*
 * Backs a horizontal selection bar: a list adapter over a caller-supplied list whose rows each
 * show an avatar image and a name. Rows always start with a default portrait, then the optional
 * OnItemShowListener fills in the image and text for each item. The add and remove methods change
 * the list and refresh the view.
 */
package com.sellelor.library.im.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.R;

import java.util.ArrayList;
import java.util.List;

public class CheckedImgAdapter<T> extends BaseAdapter {
    private static final int DEFAULT_IMAGE = 1;
    static class ViewHolder {
        public ImageView avatarIV;
        public TextView nameTV;
    }

    private static final String TAG = CheckedImgAdapter.class.getSimpleName();
    private Context ctx;
    private List<T> data = new ArrayList<>();

    /**
     * The list passed in is used directly, not copied, so changes made by the caller are seen here
     * once the adapter is refreshed.
     */
    public CheckedImgAdapter(Context ctx, List<T> data, OnItemShowListener<T> listener) {
        this.ctx = ctx;
        this.data = data;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public int size() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions return null instead of throwing, and getView passes that null on
        // to the listener.
        return (position >= 0 && position < data.size()) ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public List<T> getDataSet() {
        return data == null ? new ArrayList<T>(0) : data;
    }

    public void add(T t) {
        // Duplicates are detected with equals through contains, so an equal item is logged and
        // ignored.
        if (!data.contains(t)) {
            data.add(t);
            notifyDataSetChanged();
        } else {
            LogUtil.d(TAG, "add->item already exist: %s", t);
        }
    }

    /**
     * Replacing the list does not call notifyDataSetChanged; the caller must refresh the view.
     */
    public void setData(List<T> data) {
        this.data = data;
    }

    public boolean contains(Object obj) {
        return data.contains(obj);
    }

    public void removeAll() {
        data.clear();
        notifyDataSetChanged();
    }

    public T remove(int location) {
        T result = null;
        if (location >= 0 && location < data.size()) {
            result = data.remove(location);

            // A null element that was removed does not trigger a refresh, even though the list has
            // changed.
            if (result != null) {
                notifyDataSetChanged();
            }
        }

        return result;
    }

    public void remove(T t) {
        if (data.remove(t)) {
            notifyDataSetChanged();
        }
    }

    /**
     * After this call data and ctx are null, so the adapter must not be used again: getCount, add
     * and getView would throw.
     */
    public void clear() {
        data.clear();
        data = null;
        listener = null;
        ctx = null;
    }

    private OnItemShowListener<T> listener;

    public void setOnItemShowListener(OnItemShowListener<T> itemShowListener) {
        this.listener = itemShowListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        T t = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.im_common_select_bar_item, null);
            holder = new ViewHolder();
            holder.avatarIV = (ImageView) convertView.findViewById(R.id.choose_item_avatar);
            holder.nameTV = (TextView) convertView.findViewById(R.id.choose_item_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The default portrait is set before the listener runs, so a recycled row never keeps the
        // previous item's image when the listener sets none.
        holder.avatarIV.setImageResource(R.mipmap.im_contacter_card_default_portrait);
        if (listener != null) {
            listener.onItemShow(holder.avatarIV, holder.nameTV, t);
        }

        return convertView;
    }

    public interface OnItemShowListener<T> {
        void onItemShow(View view, TextView textView, T t);
    }

}
