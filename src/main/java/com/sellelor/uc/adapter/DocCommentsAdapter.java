package com.sellelor.uc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.biz.msgmgr.FileComments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 文档评论列表：最新的评论在最前，分页加载的更早评论追加在后面
 */
public class DocCommentsAdapter extends ArrayAdapter<FileComments> {

    private int resource;
    private LayoutInflater inflater;
    private List<FileComments> comments = new ArrayList<FileComments>();

    public DocCommentsAdapter(Context context, int resource) {
        super(context, resource);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    /**
     * 收到或发出一条新评论，放在最前，已有的同一条评论不重复添加
     */
    public void addNewCmt(FileComments comment) {
        if (comment == null || indexOf(comment.commentId) >= 0) {
            return;
        }
        comments.add(0, comment);
        notifyDataSetChanged();
    }

    @Override
    public void addAll(Collection<? extends FileComments> collection) {
        if (collection == null) {
            return;
        }
        for (FileComments comment : collection) {
            if (comment != null && indexOf(comment.commentId) < 0) {
                comments.add(comment);
            }
        }
        notifyDataSetChanged();
    }

    private int indexOf(long commentId) {
        for (int i = 0; i < comments.size(); i++) {
            if (comments.get(i).commentId == commentId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public FileComments getItem(int position) {
        return comments.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.avatarIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
            holder.nameTV = (TextView) convertView.findViewById(R.id.file_comment_name_tv);
            holder.timeTV = (TextView) convertView.findViewById(R.id.file_comment_time_tv);
            holder.contentTV = (TextView) convertView.findViewById(R.id.file_comment_content_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileComments comment = getItem(position);
        AvatarUtil.setContacterAvatar(holder.avatarIV, comment.userId);
        holder.nameTV.setText(comment.userName);
        // 秒级时间转为毫秒时间
        long time = ("" + comment.time).length() <= 10 ? comment.time * 1000L : comment.time;
        holder.timeTV.setText(DateUtil.formatCommonMsgTime(getContext(), time));
        holder.contentTV.setText(comment.content);
        return convertView;
    }

    private static class ViewHolder {
        ImageView avatarIV;
        TextView nameTV;
        TextView timeTV;
        TextView contentTV;
    }
}
