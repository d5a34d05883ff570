/*
 * Shows a list of Attach file entries in its own dataList instead of ArrayAdapter's built-in
 * storage, and every add, remove, count and lookup override reads or writes that list. getView
 * reuses row views through a FileItemHolder kept in the view tag. setItemValue then fills the row,
 * showing a date header whenever a row's day differs from the row before it. configItemHolder
 * switches the row layout by the item's state. The resend/stop button carries its position and
 * icon id as view tags, and onClick reads them back to call OnFileItemBtnClickListener with either
 * an upload or a stop action.
 */
package com.sellelor.tasksdk.ui.task;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellelor.base.local.FileUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@NBSInstrumented
public class TaskFileListAdapter extends ArrayAdapter<Attach> implements View.OnClickListener {

    private final String TAG = TaskFileListAdapter.class.getSimpleName();

    /**
     * update() replaces this list with the caller's own list object, so later changes made through
     * the adapter also change that caller list.
     */
    private List<Attach> dataList;
    private Context context;
    private int itemResourceId;
    /**
     * Only changes the cloud label text: without permit, a no-permission suffix is appended to the
     * cloud label.
     */
    private boolean hasCloudPermit = false;
    /**
     * Only the three-argument constructor sets this; it decides whether the comment-count badge is
     * visible or INVISIBLE.
     */
    private boolean showComment = false;

    private OnFileItemBtnClickListener itemBtnListener;

    public interface OnFileItemBtnClickListener {
        void onUploadBtnClick(View btn, int position);
        void onStopBtnClick(View btn, int position);
    }

    public TaskFileListAdapter(Context context, int resourceId) {
        // Passes no list to the base class, so its internal storage stays empty and unused; every
        // accessor below is overridden to use dataList instead.
        super(context, 0);
        this.itemResourceId = resourceId;
        this.context = context;
        this.dataList = new ArrayList<>(0);
    }

    /**
     * 构造Adapter
     * @param context 上下文
     * @param resourceId item的layout资源id
     * @param showComment 是否显示评论数
     */
    public TaskFileListAdapter(Context context, int resourceId,boolean showComment){
        this(context,resourceId);
        this.showComment = showComment;
    }

    public void setHasCloudPermit(boolean hasCloudPermit) {
        this.hasCloudPermit = hasCloudPermit;
    }

    public List<Attach> getDataList() {
        return dataList;
    }

    @Override
    public void add(Attach object) {
        if (object == null) {
            LogUtil.w(TAG, "invalid params of object null");
            return;
        }

        // getPosition uses indexOf, so a match depends on Attach.equals; an equal item is replaced
        // in place, otherwise the new item goes to the front.
        int oldPos = getPosition(object);
        if (oldPos >= 0) {
            dataList.set(oldPos, object);
        } else {
            dataList.add(0, object);
        }

        // Attach must be Comparable for this sort; the final order comes from compareTo, not from
        // the insert position above. addAll and insert do not sort.
        Collections.sort(dataList);
        notifyDataSetChanged();
    }

    public void update(List<Attach> fileList) {
        if (fileList == null) {
            // A null list becomes an empty one, so getCount and getItem never work on a null list.
            fileList = new ArrayList<>(0);
        }

        dataList = fileList;
        notifyDataSetChanged();
    }

    @Override
    public void addAll(Collection<? extends Attach> collection) {
        // Appends at the end by using the current size as the insertion index.
        addAll(getCount(),collection);
    }

    public void addAll(int index, Collection<? extends Attach> collection) {
        if (collection != null && collection.size() > 0) {
            // The index must be between 0 and size, otherwise List.addAll throws
            // IndexOutOfBoundsException; an empty or null collection does nothing and sends no
            // notify.
            dataList.addAll(index,collection);
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAll(Attach... items) {
        // Unlike add(Attach), this neither checks for duplicates nor skips nulls nor sorts.
        if (items != null && items.length > 0) {
            for (Attach summary : items) {
                dataList.add(summary);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Attach getItem(int position) {
        // Out-of-range positions give null instead of throwing; setItemValue relies on this when
        // it asks for position - 1 on the first row.
        if (position < 0 || position >= getCount()) {
            return null;
        }

        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever items are inserted or removed.
        return position;
    }

    @Override
    public int getPosition(Attach item) {
        return dataList.indexOf(item);
    }

    @Override
    public void insert(Attach object, int index) {
        // Only a negative index is rejected here; an index larger than the size still makes
        // List.add throw.
        if (index < 0 || object == null) {
            return;
        }
        dataList.add(index, object);
        notifyDataSetChanged();
    }


    /**
     *
     * 方法功能: 根据ID，获取项目<br>
     */
    public Attach getItemById (String fileId) {
        // Linear scan on uid; items whose uid is null never match because fileId.equals(null) is
        // false.
        if (null != dataList && !TxtUtil.isEmpty(fileId)) {
            for (Attach t : dataList) {
                if (fileId.equals(t.uid)) {
                    return t;
                }
            }
        }
        return null;
    }

    @Override
    public void remove(Attach object) {
        // Removal also matches by Attach.equals; when nothing is removed, the miss is logged and
        // no notify is sent.
        if (dataList.remove(object)) {
            notifyDataSetChanged();
        } else {
            LogUtil.i(TAG, "remove->not found doc object: %s", object);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItemHolder itemHolder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflating with a null parent drops the root's layout params from the item XML.
            convertView = inflater.inflate(itemResourceId, null);
            itemHolder = createItemHolder(convertView);
            convertView.setTag(itemHolder);
        } else {
            // Recycled rows keep the last row's visibilities and texts, so setItemValue and
            // configItemHolder must set every field that varies.
            itemHolder = (FileItemHolder) convertView.getTag();
        }

        setItemValue(itemHolder, position);
        // Runs on every bind so the button's position tag follows the row's current position.
        setItemListener(itemHolder, position);

        return convertView;
    }

    /**
     *  方法功能: 赋值<br>
     */
    private void setItemValue(FileItemHolder itemHolder, int position) {

        Attach attachTemp = (Attach) getItem(position);

        FileUtil.setFileIcon(itemHolder.avatarIV, itemHolder.formatTV, attachTemp.fileName);

        itemHolder.titleTV.setText(attachTemp.fileName);

        // 临时文件处于完成状态时，按上传失败处理
        if (attachTemp.isTemp && attachTemp.state == 0) {
            // Writes back into the Attach held in dataList, so the item keeps the failed state
            // after this bind.
            attachTemp.state = 2;
        }
        itemHolder.uploadBar.setProgress(attachTemp.progress);

        showCloudLabelView(itemHolder, attachTemp);

        // A stored owner name wins; otherwise the name is looked up from fileOwner through
        // UserUtil.
        if (!TextUtils.isEmpty(attachTemp.fileOwnerName)) {
            itemHolder.fromTV.setText(attachTemp.fileOwnerName);
        } else {
            UserUtil.setMemberName(itemHolder.fromTV,attachTemp.fileOwner,true);
        }
        showCommentsView(itemHolder.commentsNumTV,attachTemp.commentsCount);//显示评论数量

        itemHolder.timeTV.setText(DateUtil.formatMsgTime(context, attachTemp.createTime));
        itemHolder.sizeTV.setText(TxtUtil.getFileLength(attachTemp.fileSize));
        itemHolder.dateTV.setText(DateUtil.formatMonthDay(context, attachTemp.createTime));

        // Example: three items created on the same day then one on the next day; row 0 gets null
        // here and shows the header, rows 1 and 2 hide it, and row 3 shows it again.
        Attach previous = getItem(position - 1); // 前一条item
        if (null == previous) {
            itemHolder.headSplitArea.setVisibility(View.VISIBLE);
        } else {
            if (!DateUtil.isSameDay(previous.createTime, attachTemp.createTime)) {
                itemHolder.headSplitArea.setVisibility(View.VISIBLE);
            } else {
                itemHolder.headSplitArea.setVisibility(View.GONE);
            }
        }
        configItemHolder(itemHolder, attachTemp);
    }

    /**
     * @功能描述 评论数量样式显示
     */
    private void showCommentsView(TextView commentsTV, int commentsCount) {
        if (!showComment){
            // INVISIBLE instead of GONE keeps the badge's space in the layout.
            commentsTV.setVisibility(View.INVISIBLE);
            return;
        }else{
            commentsTV.setVisibility(View.VISIBLE);
        }

        // Example: 150 shows "99+", 42 shows "42", and 0 clears the text and switches to the
        // no-comments background.
        if (commentsCount>0){//存在评论
            commentsTV.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.ts_file_comments_num_bg));
            if (commentsCount>99){
                commentsTV.setText("99+");
            }else{
                commentsTV.setText(String.valueOf(commentsCount));
            }
        }else{//不存在评论
            commentsTV.setText("");
            commentsTV.setBackgroundDrawable(context.getResources().getDrawable(R.mipmap.ts_file_no_comments_bg));
        }
    }

    /***
     * @功能描述 云文件标签显示
     */
    private void showCloudLabelView(FileItemHolder itemHolder, Attach attach) {
        if (attach.isCloudFile()) {
            itemHolder.cloudLabelTV.setVisibility(View.VISIBLE);
            if (hasCloudPermit) {
                itemHolder.cloudLabelTV.setText(context.getString(R.string.ts_common_cloud));
            } else {
                itemHolder.cloudLabelTV.setText(context.getString(R.string.ts_common_cloud) + context.getString(R.string.ts_cloud_no_permission_label));
            }
        } else {
            itemHolder.cloudLabelTV.setVisibility(View.GONE);
        }
    }


    /**
    *方法功能: 获取item 的holder
    */
    private FileItemHolder createItemHolder(View view) {
        FileItemHolder itemHolder = new FileItemHolder();

        itemHolder.avatarIV = (ImageView) view.findViewById(R.id.ts_common_item_avatar_iv);
        itemHolder.titleTV = (TextView) view.findViewById(R.id.ts_common_item_title_tv);
        itemHolder.commentsNumTV = (TextView) view.findViewById(R.id.ts_common_item_num_tv);
        itemHolder.sizeTV = (TextView) view.findViewById(R.id.ts_common_item_size_tv);
        itemHolder.fromTV = (TextView) view.findViewById(R.id.ts_common_item_from_tv);
        itemHolder.timeTV = (TextView) view.findViewById(R.id.ts_common_item_time_tv);
        itemHolder.formatTV = (TextView) view.findViewById(R.id.ts_file_item_format_tv);
        itemHolder.cloudLabelTV = (TextView) view.findViewById(R.id.ts_cloud_file_label_tv);

        itemHolder.subArea = view.findViewById(R.id.ts_common_item_sub_area);
        itemHolder.headSplitArea = view.findViewById(R.id.swipe_item_head);

        itemHolder.progressArea = view.findViewById(R.id.ts_common_item_progress_area);
        itemHolder.dateTV = (TextView) view.findViewById(R.id.ts_common_item_date_tv);
        itemHolder.uploadBar = (ProgressBar) view.findViewById(R.id.ts_common_progress_view);
        itemHolder.reUploadBtn = (ImageView) view.findViewById(R.id.ts_common_item_resend_btn);
        itemHolder.errorTV = (TextView) view.findViewById(R.id.ts_common_item_error_tv);

        // The font is loaded from assets once for each newly inflated row; recycled rows keep the
        // typeface already set.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/DIN Condensed Bold.ttf");
        itemHolder.formatTV.setTypeface(tf);
        return itemHolder;
    }


    /**
     * @方法功能: 内部缓存类
     */
    class FileItemHolder {
        ImageView avatarIV;//文件类型图标
        TextView titleTV;//文件名
        TextView sizeTV;//文件大小
        TextView fromTV;
        TextView timeTV;//格式化后的时间
        TextView formatTV;//文件扩展名
        TextView cloudLabelTV;//云文件标签

        View subArea; //时间、文件来源、来源visibility设置
        View headSplitArea;//时间特显示切换时候使用
        TextView commentsNumTV;//评论数量

        View progressArea; // 子布局
        TextView dateTV; //item子布局的日期
        ProgressBar uploadBar;
        ImageView reUploadBtn;
        TextView errorTV;
    }

    /**
     *
     * 方法功能: 配置项<br>
     */
    private void configItemHolder(FileItemHolder itemHolder, Attach attachTemp) {
        // A state other than 0, 1 or 2 leaves the row's visibilities as they were from its last
        // bind.
        switch (attachTemp.state) {
            case 0:
                itemHolder.subArea.setVisibility(View.VISIBLE);
                // State 0 hides the whole progress area, so errorTV and uploadBar are left
                // untouched here.
                itemHolder.commentsNumTV.setVisibility(showComment ? View.VISIBLE : View.INVISIBLE);
                itemHolder.progressArea.setVisibility(View.GONE);
                itemHolder.reUploadBtn.setVisibility(View.GONE);
                break;
            case 1:
                itemHolder.subArea.setVisibility(View.GONE);
                itemHolder.commentsNumTV.setVisibility(View.GONE);//正在上传时，隐藏评论数
                itemHolder.progressArea.setVisibility(View.VISIBLE);
                itemHolder.uploadBar.setVisibility(View.VISIBLE);
                itemHolder.errorTV.setVisibility(View.GONE);
                itemHolder.reUploadBtn.setVisibility(View.VISIBLE);
                itemHolder.reUploadBtn.setImageResource(R.mipmap.ts_task_detail_upload_stop);
                // The icon resource id doubles as the action marker that onClick compares against
                // to choose stop or re-upload.
                itemHolder.reUploadBtn.setTag(R.id.ts_item_type_tag, R.mipmap.ts_task_detail_upload_stop);
                break;
            case 2:
                itemHolder.subArea.setVisibility(View.GONE);
                itemHolder.progressArea.setVisibility(View.VISIBLE);
                itemHolder.uploadBar.setVisibility(View.GONE);
                itemHolder.errorTV.setVisibility(View.VISIBLE);
                itemHolder.commentsNumTV.setVisibility(View.GONE);//上传出错时，隐藏评论数
                itemHolder.reUploadBtn.setVisibility(View.VISIBLE);
                itemHolder.reUploadBtn.setImageResource(R.mipmap.ts_task_detail_upload_redo);
                // The same button becomes re-upload in the error state and is told apart from stop
                // only by this tag.
                itemHolder.reUploadBtn.setTag(R.id.ts_item_type_tag, R.mipmap.ts_task_detail_upload_redo);
                break;
        }
    }

    /**
     *
     * 方法功能: 配置项的item的监听器<br>
     */
    private void setItemListener(FileItemHolder itemHolder, int position) {
        itemHolder.reUploadBtn.setTag(R.id.ts_item_position_tag, position);
        itemHolder.reUploadBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int viewId = view.getId();
        // With no listener set, the click is logged and dropped; every return path calls
        // onClickEventExit to close the Enter call above.
        if (itemBtnListener == null) {
            LogUtil.w(TAG, "invalid item btn click listener null, viewId = %d", view.getId());
            NBSActionInstrumentation.onClickEventExit();
            return;
        }

        if (viewId == R.id.ts_common_item_resend_btn) {
            Object positionTag = view.getTag(R.id.ts_item_position_tag);
            Object typeTag = view.getTag(R.id.ts_item_type_tag);
            // Missing or non-Integer tags are logged and ignored, so no callback fires for them.
            if (!(positionTag instanceof Integer) || !(typeTag instanceof Integer)) {
                LogUtil.w(TAG, "invalid positionTag %s or typeTag %s", positionTag, typeTag);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }

            int itemType = (Integer) typeTag;
            int position = (Integer) positionTag;
            if (itemType == R.mipmap.ts_task_detail_upload_redo) { // 重新上传
                itemBtnListener.onUploadBtnClick(view, position);
            }
            else if (itemType == R.mipmap.ts_task_detail_upload_stop) { // 终止上传
                itemBtnListener.onStopBtnClick(view, position);
            }
            else {
                LogUtil.w(TAG, "unknown item type tag: %d", typeTag);
            }
        }

        NBSActionInstrumentation.onClickEventExit();
    }

    public OnFileItemBtnClickListener getItemBtnListener() {
        return itemBtnListener;
    }

    public void setItemBtnListener(OnFileItemBtnClickListener itemBtnListener) {
        this.itemBtnListener = itemBtnListener;
    }
}
