/*
 * Shows a list of shared documents with an icon, title, uploader, comment count, creation time and
 * size for each. The rows live in summaryList rather than in ArrayAdapter's own storage, so every
 * add, insert, remove and clear method is overridden to change summaryList and then call
 * notifyDataSetChanged. Cloud permission is read once from the current user's config when the
 * adapter is built, and getView uses it to label cloud files.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.settings.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 摘要历史列表
 */
public class SummaryListAdapter extends ArrayAdapter<DocumentInfo> {
    private final String TAG = SummaryListAdapter.class.getSimpleName();
    /**
     * Stays true unless a user with a config is present and that config reports that cloud use is
     * not allowed.
     */
    private boolean hasCloudPermit = true;
    private int itemResourceId;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts empty and is never set to null, because update puts an empty list in place of null.
     */
    private List<DocumentInfo> summaryList;
    /**
     * When false, the comment count view is made INVISIBLE, so it still keeps its space in the
     * row.
     */
    private boolean showComment = true; // 是否显示评论数

    /**
     * 构造方法
     *
     * @param context      上下文
     * @param itemResourceId 列表项布局资源ID，Layout资源
     */
    public SummaryListAdapter(Context context, int itemResourceId) {
        // The 0 resource is not used, since getView inflates itemResourceId itself.
        super(context, 0);
        this.itemResourceId = itemResourceId;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.summaryList = new ArrayList<DocumentInfo>(0);
        UserInfo user = MyApplication.getInstance().getUserInfo();
        if (user != null && user.config != null && !user.config.canUseCloud()) {
            this.hasCloudPermit = false;
        }

    }

    /**
     * 构造方法
     *
     * @param context      上下文
     * @param itemResourceId 列表项布局资源ID，Layout资源
     * @param showComment    是否显示评论数
     */
    public SummaryListAdapter(Context context, int itemResourceId, boolean showComment) {
        this(context, itemResourceId);
        this.showComment = showComment;
    }

    /**
     * 获取列表数据源
     *
     * @return summaryList
     */
    public List<DocumentInfo> getSummaryList() {
        return this.summaryList;
    }

    @Override
    public void add(DocumentInfo object) {

        if (object != null) {
            summaryList.add(object);
            notifyDataSetChanged();
        }
    }

    public void update(List<DocumentInfo> list) {
        // The caller's list becomes the data itself, not a copy, so later changes made through
        // that list change the rows too.
        summaryList = (list == null ? new ArrayList<DocumentInfo>(0) : list);
        notifyDataSetChanged();
    }

    @Override
    public void addAll(Collection<? extends DocumentInfo> collection) {
        // Appends at the end by inserting at getCount; null or empty input does nothing.
        this.addAll(getCount(), collection);
    }

    /**
     * 添加列表数据源
     *
     * @param index      插入列表位置
     * @param collection 列表数据源
     * @see java.util.ArrayList#addAll(int, Collection)
     */
    public void addAll(int index, Collection<? extends DocumentInfo> collection) {
        // index follows ArrayList.addAll rules, from 0 up to the current size.
        if (collection != null && collection.size() > 0) {
            summaryList.addAll(index, collection);
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAll(DocumentInfo... items) {
        if (items != null && items.length > 0) {
            // Elements are added one by one in array order, followed by a single redraw.
            for (DocumentInfo summary : items) {
                summaryList.add(summary);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        summaryList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return summaryList.size();
    }

    @Override
    public DocumentInfo getItem(int position) {
        return summaryList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPosition(DocumentInfo item) {
        return summaryList.indexOf(item);
    }

    @Override
    public void insert(DocumentInfo object, int index) {
        // A negative index or a null item is ignored.
        if (index >= 0 && object != null) {
            summaryList.add(index, object);
            notifyDataSetChanged();
        }
    }

    /**
     * Scans the list in order by document id and returns the first match, or null when there is
     * none.
     */
    public DocumentInfo getItemById(long contentId) {
        if (summaryList != null) {
            for (DocumentInfo info : summaryList) {
                if (info.id == contentId) {
                    return info;
                }
            }
        }

        return null;
    }

    @Override
    public void remove(DocumentInfo object) {
        // Removal uses equals; a missing object leaves the list unchanged and is only logged.
        if (summaryList.remove(object)) {
            notifyDataSetChanged();
        } else {
            LogUtil.i(TAG, "remove->not found doc object: %s", object);
        }
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final DocumentInfo summary = getItem(position);
        SummaryHolder itemHolder;
        if (convertView == null) {
            convertView = inflater.inflate(itemResourceId, null);

            itemHolder = new SummaryHolder();
            itemHolder.avatarIV = (ImageView) convertView.findViewById(R.id.summary_document_iv);
            itemHolder.titleTV = (TextView) convertView.findViewById(R.id.summary_item_title_tv);
            itemHolder.commentsTV = (TextView) convertView.findViewById(R.id.summary_item_comments_tv);
            itemHolder.sizeTV = (TextView) convertView.findViewById(R.id.summary_item_size_tv);
            itemHolder.fromTV = (TextView) convertView.findViewById(R.id.summary_item_from_tv);
            itemHolder.updateTimeTV = (TextView) convertView.findViewById(R.id.summary_item_update_time_tv);
            itemHolder.formatTV = (TextView) convertView.findViewById(R.id.summary_document_format_tv);
            itemHolder.cloud_file = (TextView) convertView.findViewById(R.id.cloud_file);
            // The font is loaded from assets only when a row is inflated, and it stays on that
            // row's format view when the row is reused.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/DIN Condensed Bold.ttf");
            itemHolder.formatTV.setTypeface(typeface);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (SummaryHolder) convertView.getTag();
        }
        // Hidden on every bind so a recycled row does not keep the previous file's format label;
        // for non-code files the view is then passed to setFileIcon.
        itemHolder.formatTV.setVisibility(View.GONE);
        if (summary.isCodeType()) {
            itemHolder.avatarIV.setBackgroundResource(R.drawable.file_type_code);
        } else {
            AvatarUtil.setFileIcon(itemHolder.avatarIV, itemHolder.formatTV, summary.title);
        }
        // Cloud files show the cloud label, with the no-permission text appended when
        // hasCloudPermit is false.
        if (summary.isCloudFileType()) {
            itemHolder.cloud_file.setVisibility(View.VISIBLE);
            if (this.hasCloudPermit)
                itemHolder.cloud_file.setText(context.getString(R.string.yunpan_title));
            else
                itemHolder.cloud_file.setText(context.getString(R.string.yunpan_title) + context.getString(R.string.has_no_yunpan_permit));
        } else {
            itemHolder.cloud_file.setVisibility(View.GONE);
        }

        // 设置文件名
        String summaryNameLabel;
        // When a format is present, the title is wrapped by the chatoption_summary_name_label
        // format string; otherwise the bare title is shown.
        if (!TextUtils.isEmpty(summary.format)) {
            summaryNameLabel = String.format(context.getString(R.string.chatoption_summary_name_label), summary.title);
        } else {
            summaryNameLabel = summary.title;
        }
        itemHolder.titleTV.setText(summaryNameLabel);

        // 设置上传者名字
        if (!TextUtils.isEmpty(summary.uploadUserName)) {
            itemHolder.fromTV.setText(summary.uploadUserName);
        } else {
            // Without a stored uploader name, the name is looked up by uploadUserId through
            // ContacterMgr.
            itemHolder.fromTV.setText(ContacterMgr.getInstance().getName(summary.uploadUserId, true));
        }

        // 设置评论数
        if (showComment) {
            itemHolder.commentsTV.setVisibility(View.VISIBLE);
            // Counts above 99 show 99+, e.g. 150 shows 99+ and 42 shows 42; zero or less shows no
            // text on the no-comments background.
            if (summary.commentsCount > 0) {
                itemHolder.commentsTV.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.comments_num));
                if (summary.commentsCount > 99) {
                    itemHolder.commentsTV.setText("99+");
                } else {
                    itemHolder.commentsTV.setText(String.valueOf(summary.commentsCount));
                }
            } else {
                itemHolder.commentsTV.setText("");
                itemHolder.commentsTV.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.no_comments_num));
            }
        } else {
            itemHolder.commentsTV.setVisibility(View.INVISIBLE);
        }

        // A createTime of ten digits or fewer is taken as seconds and scaled to milliseconds, e.g.
        // 1500000000 becomes 1500000000000; a 13-digit value is used as it is.
        long updateTime = ("" + summary.createTime).length() <= 10 ? summary.createTime * 1000L : summary.createTime; // 秒级时间转为毫秒时间
        itemHolder.updateTimeTV.setText(DateUtil.formatSummaryUpdateTime(context, updateTime));
        // 设置文件大小
        itemHolder.sizeTV.setText(StringUtil.getFileLength(summary.size));

        return convertView;
    }

    /**
     * 摘要历史列表项控件持有者
     */
    class SummaryHolder {
        /**
         * Views are found once per inflated row and reused through the row's tag.
         */
        ImageView avatarIV;
        TextView titleTV;
        TextView commentsTV;
        TextView sizeTV;
        TextView fromTV;
        TextView updateTimeTV;
        TextView formatTV;
        TextView cloud_file;
    }
}
