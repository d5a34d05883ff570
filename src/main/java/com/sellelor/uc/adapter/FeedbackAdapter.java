/*
 * Feeds a grid or list of feedback attachments that ends with an "add picture" cell while fewer
 * than maxCount real attachments exist. The placeholder is one FeedAttach with fileType 2, removed
 * and appended again on every notifyDataSetChanged, so it stays last and appears at most once;
 * with maxCount 3, two attachments give three cells and three attachments give no add cell. Clicks
 * are passed to OnAttachClickListener, and the adapter never adds or removes attachments on its
 * own.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.biz.settings.FeedAttach;

import java.util.ArrayList;
import java.util.List;

public class FeedbackAdapter extends BaseAdapter {

    private Context context;
    private int maxCount;
    private List<FeedAttach> list;
    /**
     * fileType 2 marks the add cell, and any attachment with that type is drawn as one.
     */
    private FeedAttach addAttach;
    private OnAttachClickListener onAttachClickListener;

    public FeedbackAdapter(Context context, int maxCount) {
        this.context = context;
        this.maxCount = maxCount;
        this.list = new ArrayList<FeedAttach>();
        this.addAttach = new FeedAttach();
        addAttach.fileType = 2;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public FeedAttach getItem(int position) {
        // Returns null instead of throwing for an out-of-range position; the placeholder position
        // returns the placeholder itself.
        return position >= 0 && position < getCount() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setDataSet(List<FeedAttach> dataSet) {
        // A null argument keeps the current items; otherwise the elements are copied into the
        // adapter's own list.
        if (dataSet != null) {
            list.clear();
            list.addAll(dataSet);
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (list.contains(addAttach)) {
            list.remove(addAttach);
        }
        // The size is checked after removing the placeholder, so only real attachments count
        // against maxCount.
        if (list.size() < maxCount) {
            list.add(addAttach);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.feedback_attach_item, null);
            vh = new ViewHolder();
            vh.ivImg = (ImageView) convertView.findViewById(R.id.iv_img);
            vh.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            vh.tvNote = (TextView) convertView.findViewById(R.id.tv_note);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Each listener captures this row's attachment, so a recycled view always acts on the item
        // it is showing now.
        final FeedAttach attach = list.get(position);
        if (attach.fileType == 2) {
            vh.ivImg.setImageResource(R.drawable.uc_feedback_add_pic);
            vh.ivIcon.setVisibility(View.GONE);
            vh.tvNote.setVisibility(View.VISIBLE);
            vh.ivImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onAttachClickListener != null) {
                        onAttachClickListener.addImage();
                    }
                }
            });
        } else {
            // Real attachments show a cached image preview; tapping the image asks for a preview,
            // and tapping the icon asks to delete.
            AvatarUtil.setCacheAvatar(vh.ivImg, attach.filePath);
            vh.ivIcon.setVisibility(View.VISIBLE);
            vh.tvNote.setVisibility(View.GONE);
            vh.ivImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onAttachClickListener != null) {
                        onAttachClickListener.previewImage(attach);
                    }
                }
            });
            vh.ivIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (onAttachClickListener != null) {
                        onAttachClickListener.delImage(attach);
                    }
                }
            });
        }
        return convertView;
    }

    public static class ViewHolder {

        ImageView ivImg;

        ImageView ivIcon;

        TextView tvNote;

    }

    public void setOnAttachClickListener(OnAttachClickListener onAttachClickListener) {
        this.onAttachClickListener = onAttachClickListener;
    }

    /**
     * Callbacks for the three actions; after add or delete, the caller must pass the new list to
     * setDataSet to update the cells.
     */
    public interface OnAttachClickListener {

        void addImage();

        void previewImage(FeedAttach attach);

        void delImage(FeedAttach attach);

    }

}
