/*
 * Shows a list of documents, each row with a type icon, title and size, and a "more" button that
 * reports the row position to a listener. The adapter keeps its own list instead of ArrayAdapter's
 * storage, and every add, insert, remove and clear goes through the overridden
 * notifyDataSetChanged. That method also tells the listener whether to show its empty view,
 * comparing the item count with an optional maximum set by setMaxNum.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 文件Adapter
 * 
 */
public class BBSFileAdapter extends ArrayAdapter<DocumentInfo> {
    private final String TAG = BBSFileAdapter.class.getSimpleName();
    private Context context;
    private int maxNum;
    private boolean showMoreIcon = true;
    /**
     * Starts empty; update can replace it with the caller's list object, after which both refer to
     * the same list.
     */
    private List<DocumentInfo> list;
    private OnMoreMenuClickListener onMoreMenuClickListener;

    public BBSFileAdapter(Context context) {
        super(context, 0);
        this.context = context;
        list = new ArrayList<DocumentInfo>(0);
    }

    public List<DocumentInfo> getData() {
        return list;
    }

    public void add(DocumentInfo object) {
        if (object != null) {
            list.add(object);

            notifyDataSetChanged();
        }
    }

    public void update(List<DocumentInfo> dataSet) {
        // The caller's list is kept by reference and not copied, and null is turned into a new
        // empty list.
        list = (dataSet == null ? new ArrayList<DocumentInfo>(0) : dataSet);

        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends DocumentInfo> collection) {
        // Appends at the end by inserting at index getCount().
        addAll(getCount(), collection);
    }

    public void addAll(int index, Collection<? extends DocumentInfo> collection) {
        // Null or empty collections are ignored. An index above the size makes List.addAll throw.
        if (collection != null && collection.size() > 0) {
            list.addAll(index, collection);

            notifyDataSetChanged();
        }
    }

    public void clear() {
        list.clear();

        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Called on every data change. With maxNum 3, the listener gets true while there are 0 to
        // 2 items and false from 3 on. With maxNum 0 it always gets true. Without a listener
        // nothing is reported.
        if (onMoreMenuClickListener != null && maxNum != 0)
            onMoreMenuClickListener.showEmptyView(list.size() >= maxNum ? false : true);
        else if (onMoreMenuClickListener != null)
            onMoreMenuClickListener.showEmptyView(true);
    }

    public int getCount() {
        return list.size();
    }

    public DocumentInfo getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so they change whenever items are inserted or removed.
        return position;
    }

    public int getPosition(DocumentInfo item) {
        return list.indexOf(item);
    }

    public void insert(DocumentInfo object, int index) {
        // Negative indexes and null objects are ignored; an index above the size makes List.add
        // throw.
        if (index < 0 || object == null) {
            return;
        }

        list.add(index, object);

        notifyDataSetChanged();
    }

    public void remove(DocumentInfo object) {
        if (list.remove(object)) {
            notifyDataSetChanged();
        } else {
            LogUtil.i(TAG, "remove->not found doc object: %s", object);
        }
    }

    /**
     * 删除指定位置的文件
     * 
     * @param position 文件在列表中的位置索引
     */
    public void remove(int position) {
        if (position >= 0 && position < list.size()) {
            list.remove(position);

            notifyDataSetChanged();
        }
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.bbs_file_listview_item, null);
            vh = new ViewHolder();
            vh.avatarIV = (ImageView) convertView.findViewById(R.id.summary_document_iv);
            vh.titleTV = (TextView) convertView.findViewById(R.id.summary_item_title_tv);
            vh.sizeTV = (TextView) convertView.findViewById(R.id.summary_item_size_tv);
            vh.formatTV = (TextView) convertView.findViewById(R.id.summary_document_format_tv);
            vh.moreTV = (ImageView) convertView.findViewById(R.id.iv_more);
            // 文件格式标签使用DIN字体
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DIN Condensed Bold.ttf");
            vh.formatTV.setTypeface(typeface);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Visibility is reset on every bind because rows are recycled.
        vh.moreTV.setVisibility(showMoreIcon ? View.VISIBLE : View.GONE);
        // Hidden so a recycled row does not keep a previous label; the code-type branch leaves it
        // hidden, while setFileIcon receives it for other files.
        vh.formatTV.setVisibility(View.GONE);

        DocumentInfo summary = getItem(position);
        if (summary.isCodeType()) {
            vh.avatarIV.setBackgroundResource(R.drawable.file_type_code);
        } else {
            AvatarUtil.setFileIcon(vh.avatarIV, vh.formatTV, summary.title);
        }

        String summaryNameLabel;
        // The title goes through the formatted label resource only when a format is known;
        // otherwise the raw title is shown.
        if (!TextUtils.isEmpty(summary.format)) {
            summaryNameLabel = String.format(context.getString(R.string.chatoption_summary_name_label), summary.title);
        } else {
            summaryNameLabel = summary.title;
        }
        vh.titleTV.setText(summaryNameLabel);
        vh.sizeTV.setText(StringUtil.getFileLength(summary.size));

        // A new listener is attached on every bind, so a recycled view reports its current
        // position rather than the position it was inflated for.
        vh.moreTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // The instrumentation exit call is made on both return paths, so every enter call
                // is matched.
                if (onMoreMenuClickListener == null) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                onMoreMenuClickListener.onMenuClick(position);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        return convertView;
    }

    public static class ViewHolder {
        ImageView avatarIV;
        TextView titleTV;
        TextView formatTV;
        TextView sizeTV;
        ImageView moreTV;
    }

    public void setOnMoreMenuClickListener(OnMoreMenuClickListener onMoreMenuClickListener) {
        this.onMoreMenuClickListener = onMoreMenuClickListener;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public void setShowMoreIcon(boolean showMoreIcon) {
        // Refreshes the list so rows already shown pick up the new visibility.
        this.showMoreIcon = showMoreIcon;
        notifyDataSetChanged();
    }

    public interface OnMoreMenuClickListener {

        void onMenuClick(int position);

        /**
         * Receives true when items can still be added under maxNum (or when no maximum is set),
         * and false once the count reaches it.
         */
        void showEmptyView(boolean show);
    }
}
