/*
 * Backs a list of image attachments for one BBSSubTask, where each row shows a main image, an
 * optional second image, an optional editable description, delete and re-upload controls and a
 * review overlay. When the task status is 9, -1 or -3, notifyDataSetChanged keeps an add-image
 * placeholder (fileType 2) as the last item while the real items number fewer than maxCount.
 * Clicks go to an OnAttachClickListener, except deleting an item whose uid contains "local", which
 * the adapter removes itself. Re-upload runs FSUploadTask, which finds the item again by uid,
 * updates it, refreshes the adapter and sends progress, success or failure broadcasts. Text typed
 * into a row's description is written back into that row's BBSImage.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.appcenter.BBSImage;
import com.sellelor.uc.biz.appcenter.BBSSubTask;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.view.ProImageView;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BBSImgAdapter extends BaseAdapter {
    private Context context;

    private List<BBSImage> list;

    /**
     * Shared placeholder item shown as the add-image button; fileType 2 marks it, and getView and
     * getImgList tell it apart by that value.
     */
    private BBSImage addAttach;

    private OnAttachClickListener onAttachClickListener;

    /**
     * Position of the row whose description field was last touched; -1 means none. getView uses it
     * to give focus back to that field after the list is redrawn.
     */
    private int touchedPosition = -1;

    /**
     * Task-level status copied from the BBSSubTask; it decides whether the placeholder is shown
     * and whether rows can be edited or show the delete icon.
     */
    private int status;

    private boolean showInfo;

    private int maxCount;


    public BBSImgAdapter(Context context, BBSSubTask task) {
        this.context = context;
        // An imgNum of 0 means no limit, so the placeholder is never dropped for reaching the cap.
        this.maxCount = (task.imgNum == 0) ? Integer.MAX_VALUE : task.imgNum;
        this.showInfo = task.isDesc;
        this.status = task.status;
        this.list = new ArrayList<BBSImage>();
        addAttach = new BBSImage();
        addAttach.fileType = 2;
    }


    @Override
    public int getCount() {
        // The count includes the placeholder when notifyDataSetChanged has appended it.
        return list.size();
    }


    @Override
    public BBSImage getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return (position >= 0 && position < getCount()) ? list.get(position) : null;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    public void add(BBSImage attach) {
        if (attach != null) {
            this.list.add(attach);
            notifyDataSetChanged();
        }
    }

    public void remove(BBSImage attach) {
        if (attach != null && list.contains(attach)) {
            list.remove(attach);
            notifyDataSetChanged();
        }
    }


    /**
     * Linear search that compares the given uid against each item's uid, so uid must not be null;
     * returns the first match or null.
     */
    public BBSImage getByUid(String uid) {
        BBSImage attachment;
        for (Iterator<BBSImage> iterator = list.iterator(); iterator.hasNext(); ) {
            attachment = iterator.next();
            if (uid.equals(attachment.uid)) {
                return attachment;
            }
        }
        return null;
    }


    /**
     * Returns the adapter's own list, placeholder included, so changes to it show in the list
     * without a copy.
     */
    public List<BBSImage> getDataSet() {
        return list;
    }


    /**
     * Copies the given items into the adapter's list instead of keeping the caller's list; a null
     * argument changes nothing.
     */
    public void setDataSet(List<BBSImage> list) {
        if (list != null) {
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }
    }


    public void setOnAttachClickListener(OnAttachClickListener onAttachClickListener) {
        this.onAttachClickListener = onAttachClickListener;
    }


    @Override
    public void notifyDataSetChanged() {
        // The placeholder is taken out and put back on every refresh so that it always ends up
        // last. Example: with maxCount 3 and two images, it is appended (3 rows); with three
        // images, it is not, since the size is checked after removal.
        if (status == 9 || status == -1 || status == -3) { // 添加附件
            if (list.contains(addAttach)) {
                list.remove(addAttach);
            }
            if (list.size() < maxCount) {
                list.add(addAttach);
            }
        }
        super.notifyDataSetChanged();
    }


    /**
     * Collects only real images (fileType 1), which leaves out the placeholder. With
     * containInvalid false, images whose fileUrl is still empty (not yet uploaded) are also
     * skipped.
     */
    public ArrayList<BBSImage> getImgList(boolean containInvalid) {
        ArrayList<BBSImage> images = new ArrayList<BBSImage>();
        for (BBSImage image : list) {
            if (image.fileType == 1 && (!TextUtils.isEmpty(image.fileUrl) || containInvalid)) {
                images.add(image);
            }
        }
        return images;
    }


    /**
     * Binds one row. Views are reused, so every visibility is reset first and then set again from
     * the item and the adapter status; steps later in the method override earlier ones.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.bbs_img_listview_item, null);
            holder = new ViewHolder();
            holder.ivImg = (ProImageView) convertView.findViewById(R.id.iv_img);
            holder.ivImg2 = (ProImageView) convertView.findViewById(R.id.iv_new_img);
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.ivIcon2 = (ImageView) convertView.findViewById(R.id.iv_icon2);
            holder.etInfo = (EditText) convertView.findViewById(R.id.et_info);
            holder.ivNoteBg = (ImageView) convertView.findViewById(R.id.iv_note_bg);
            holder.tvNote = (TextView) convertView.findViewById(R.id.tv_note);
            holder.tvNoteNum = (TextView) convertView.findViewById(R.id.tv_note_num);
            holder.llNote = (LinearLayout) convertView.findViewById(R.id.ll_note);
            holder.rootView = convertView.findViewById(R.id.rootView);
            holder.tvReUpload = (TextView) convertView.findViewById(R.id.tv_re_upload);
            holder.tvReUpload2 = (TextView) convertView.findViewById(R.id.tv_re_upload2);
            // Added once per inflated view. It records which position's field was touched and
            // returns false so that the EditText still handles the touch itself.
            holder.etInfo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    touchedPosition = (Integer) v.getTag(R.id.bbs_attach_tag);
                    return false;
                }
            });
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        final BBSImage attach = list.get(position);
        // Resets left over from the item this recycled row showed last time.
        holder.ivImg.setShowProgress(false);

        holder.ivImg2.setShowProgress(false);
        holder.ivImg2.setVisibility(View.GONE);
        holder.ivNoteBg.setVisibility(View.GONE);
        holder.llNote.setVisibility(View.GONE);
        holder.ivIcon2.setVisibility(View.GONE);
        holder.tvReUpload.setVisibility(View.GONE);
        holder.tvReUpload2.setVisibility(View.GONE);

        final ViewHolder finalHolder = holder;
        // A null tag means the view is new and has no text watcher yet; adding one on every bind
        // would stack watchers on recycled rows.
        boolean newRow = holder.etInfo.getTag() == null;
        // The tag is set before setText below, so the watcher triggered by setText writes into
        // this item and not into the one the row showed before.
        holder.etInfo.setTag(attach);
        if (newRow) {
            holder.etInfo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }


                @Override
                public void afterTextChanged(Editable s) {
                    // Reads the item from the tag at the moment of typing, so one watcher serves
                    // whichever item the recycled row currently shows. It also stores the trimmed
                    // text back into fileDesc when setText runs.
                    BBSImage tagAttach = (BBSImage) finalHolder.etInfo.getTag();
                    tagAttach.fileDesc = s.toString().trim();
                }
            });
        }
        holder.etInfo.setTag(R.id.bbs_attach_tag, Integer.valueOf(position));
        // Restores focus and puts the cursor at the end of the field that was being edited, since
        // a refresh would otherwise drop focus.
        if (touchedPosition == position) {
            holder.etInfo.requestFocus();
            holder.etInfo.setCursorVisible(true);
            holder.etInfo.setSelection(holder.etInfo.getText().length());
        }
        else {
            holder.etInfo.clearFocus();
        }

        boolean isEdit = true;
        // Editing is off when either the task status or the item's own status is 0 or 1.
        if (status == 0
                || status == 1
                || attach.status == 0
                || attach.status == 1) {
            isEdit = false;
        }
        holder.etInfo.setEnabled(isEdit);

        if (showInfo) {
            if (isEdit) {
                holder.etInfo.setHint(R.string.uc_bbs_task_img_desc_hint);
            }
            else {
                holder.etInfo.setHint(null);
            }
            holder.etInfo.setVisibility(View.VISIBLE);
            holder.etInfo.setText(attach.fileDesc);
            holder.etInfo.setMovementMethod(ScrollingMovementMethod.getInstance());
        }
        else {
            holder.etInfo.setVisibility(View.GONE);
        }

        // The delete icon is decided in three passes: item status, then task status, then upload
        // state. Example: task status 1 hides it, but an item in state 3 shows it again together
        // with the re-upload label.
        switch (attach.status) {
            case 0:
            case 1:
            case 2:
                holder.ivIcon.setVisibility(View.GONE);
                break;

            default:
                holder.ivIcon.setVisibility(View.VISIBLE);
                break;
        }

        switch (status) {
            case 0:
            case 1:
            case 2:
                holder.ivIcon.setVisibility(View.GONE);
                break;
        }

        // States 1 to 3 are set by reUpload and FSUploadTask (1 when re-upload starts, 2 on
        // success, 3 on failure). While in state 1 the upload percentage is drawn on the main
        // image.
        switch (attach.state) {
            case 1:
                holder.ivIcon.setVisibility(View.VISIBLE);
                holder.ivIcon.setImageResource(R.drawable.ibroad_img_delete);
                holder.ivImg.setProgress(attach.progress);
                break;

            case 2:
                holder.ivIcon.setVisibility(View.VISIBLE);
                holder.ivIcon.setImageResource(R.drawable.ibroad_img_delete);
                break;

            case 3:
                holder.ivIcon.setVisibility(View.VISIBLE);
                holder.ivIcon.setImageResource(R.drawable.ibroad_img_delete);
                holder.tvReUpload.setVisibility(View.VISIBLE);
                break;
        }
        // The second image's delete icon and re-upload label are only considered when a local
        // second file path exists.
        if (!TextUtils.isEmpty(attach.filePath2)) {
            switch (attach.state2) {
                case 1:
                    holder.ivIcon2.setVisibility(View.GONE);
                    break;

                case 2:
                    holder.ivIcon2.setVisibility(View.VISIBLE);
                    holder.ivIcon2.setImageResource(R.drawable.ibroad_img_delete);
                    break;

                case 3:
                    holder.ivIcon2.setVisibility(View.VISIBLE);
                    holder.ivIcon2.setImageResource(R.drawable.ibroad_img_delete);
                    holder.tvReUpload2.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // The placeholder row shows the add-image drawable and has no delete icon or description,
        // whatever the passes above decided.
        if (attach.fileType == 2) { // 添加附件按钮
            Glide.with(context).load(Integer.valueOf(R.drawable.icon_bbs_add_image)).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.ivImg);
            holder.ivIcon.setVisibility(View.GONE);
            holder.etInfo.setVisibility(View.GONE);
        }
        else {
            // Clears the recycled image at once so the previous item's picture is not shown while
            // Glide loads. The local filePath is used when set; otherwise the remote fileUrl is
            // loaded.
            holder.ivImg.setImageResource(R.drawable.albums_default_icon);
            if (TextUtils.isEmpty(attach.filePath)) {
                Glide.with(context).load(attach.fileUrl).placeholder(R.drawable.albums_default_icon).error(R.drawable.albums_default_icon).into(holder.ivImg);
            }
            else {
                Glide.with(context).load(attach.filePath).placeholder(R.drawable.albums_default_icon).error(R.drawable.albums_default_icon).into(holder.ivImg);
            }
            // 第二张批注图片
            if (!TextUtils.isEmpty(attach.filePath2) || !TextUtils.isEmpty(attach.fileUrl2)) {
                holder.ivImg2.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(attach.filePath2)) {
                    Glide.with(context).load(attach.fileUrl2).placeholder(R.drawable.albums_default_icon).error(R.drawable.albums_default_icon).into(holder.ivImg2);
                }
                else {
                    Glide.with(context).load(attach.filePath2).placeholder(R.drawable.albums_default_icon).error(R.drawable.albums_default_icon).into(holder.ivImg2);
                }
                // 刚生成批注图片时显示进度条
                if (attach.progress != 0 && attach.isTemp) {
                    holder.ivImg2.setProgress(attach.progress);
                }
                else {
                    holder.ivImg2.setShowProgress(false);
                }
            }

            // Item status 1 and 2 get a colored overlay and a note; the count of postilDots is
            // shown next to it only when it is above zero.
            switch (attach.status) {
                case 1:
                    holder.ivNoteBg.setVisibility(View.VISIBLE);
                    holder.ivNoteBg.setBackgroundColor(context.getResources().getColor(R.color.bbs_img_passed_bg));
                    holder.llNote.setVisibility(View.VISIBLE);
                    holder.tvNote.setText(context.getString(R.string.uc_bbs_task_pass));
                    int size = attach.postilDots.size();
                    if (size > 0) {
                        holder.tvNoteNum.setVisibility(View.VISIBLE);
                        holder.tvNoteNum.setText(" " + attach.postilDots.size());
                    }
                    else {
                        holder.tvNoteNum.setVisibility(View.GONE);
                    }
                    break;

                case 2:
                    holder.ivNoteBg.setVisibility(View.VISIBLE);
                    holder.ivNoteBg.setBackgroundColor(context.getResources().getColor(R.color.base_bg_red));
                    holder.llNote.setVisibility(View.VISIBLE);
                    holder.tvNoteNum.setVisibility(View.VISIBLE);
                    holder.tvNote.setText(context.getString(R.string.uc_bbs_task_not_pass));
                    // A status-2 item's description is also locked when the shared BBSTaskHelper
                    // says redo is not allowed or the task has expired.
                    if (!BBSTaskHelper.getInstance().isCanRedo() || BBSTaskHelper.getInstance().isExpired()) {
                        holder.etInfo.setEnabled(false);
                    }
                    size = attach.postilDots.size();
                    if (size > 0) {
                        holder.tvNoteNum.setVisibility(View.VISIBLE);
                        holder.tvNoteNum.setText(" " + attach.postilDots.size());
                    }
                    else {
                        holder.tvNoteNum.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        // Deleting always asks for confirmation first; the confirm callback then decides what to
        // do based on the item's state at that moment.
        holder.ivIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                PromptUtil.showAlertMessage(null, context.getString(R.string.bbs_task_attach_delete_tip),
                        context, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // State 0 items are always handed to the listener. Items in states
                                // 1 to 3 whose uid contains "local" are only removed from this
                                // adapter; others go to the listener. Other states do nothing.
                                switch (attach.state) {
                                    case 0:
                                        if (onAttachClickListener != null) {
                                            // The action is set before the callback so the
                                            // listener receives the item already marked for
                                            // deletion.
                                            attach.action = "delete";
                                            onAttachClickListener.onDelIconClick(attach);
                                        }
                                        break;

                                    case 1:
                                    case 2:
                                    case 3:
                                        // 本地添加的附件
                                        if (attach.uid.contains("local")) {
                                            remove(attach);
                                        }
                                        else {
                                            if (onAttachClickListener != null) {
                                                attach.action = "delete";
                                                onAttachClickListener.onDelIconClick(attach);
                                            }
                                        }
                                        break;
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, false);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // 重新上传按钮
        holder.tvReUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                reUpload(attach);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // 点击图片预览
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // The row's position is passed, not the item, so the listener resolves it against
                // the current data set, placeholder included.
                if (onAttachClickListener == null) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                onAttachClickListener.onImageClick(position, view);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // 第二张小图点击图片预览
        holder.ivIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                if (onAttachClickListener == null) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                onAttachClickListener.onIcon2Click(attach, view);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // 第二张小图重新上传按钮
        holder.tvReUpload2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The second image's re-upload label is routed to the same callback as its icon;
                // the adapter starts no upload for the second image itself.
                if (onAttachClickListener == null) {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                onAttachClickListener.onIcon2Click(attach, v);
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Records on the item whether each delete icon ended up visible after all the passes
        // above.
        attach.canDel1 = holder.ivIcon.getVisibility() == View.VISIBLE;
        attach.canDel2 = holder.ivIcon2.getVisibility() == View.VISIBLE;
        return convertView;
    }

    /* 重新上传图片 */
    public void reUpload(BBSImage attach) {
        attach.state = 1;
        FSUploadTask task = new FSUploadTask(attach.uid, attach.filePath, this);
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
    }


    /**
     * Callbacks for the row actions that the adapter does not handle itself; any of them may be
     * left out by not setting a listener.
     */
    public interface OnAttachClickListener {
        public void onDelIconClick(BBSImage attach);

        public void onImageClick(int position, View view);

        public void onIcon2Click(BBSImage attach, View view);
    }

    /**
     * Uploads one file in the background and reports to the UI thread through publishProgress:
     * values are (0, percent) while uploading and (1) on failure.
     */
    public static class FSUploadTask extends AsyncTask<Void, Object, ReturnMessage> {
        String fileId;
        String filePath;
        /**
         * The adapter whose item is updated; the item itself is not held but looked up by fileId
         * on each update.
         */
        BBSImgAdapter adapter;

        public FSUploadTask(String fileId, String filePath, BBSImgAdapter adapter) {
            this.fileId = fileId;
            this.filePath = filePath;
            this.adapter = adapter;
        }

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            // The callback may fire several times. On success, filePath is replaced by the
            // returned file id data, which onProgressUpdate later stores as the item's fileUrl.
            return FileTransportManager.instance().fsUpload(filePath, 0L, 8, new FileTransportFS.FSUploadCallBack() {
                @Override
                public void callBack(long clientTransId, String url, String filePath, int errCode, int percent, String fileid_data, String thumbNail) {
                    if (errCode == 0) {
                        FSUploadTask.this.filePath = fileid_data;
                        publishProgress(0, percent);
                    }
                    else {
                        publishProgress(1);
                    }
                }
            });
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            int type = (Integer) values[0];
            BBSImage entity = adapter.getByUid(fileId);
            // The item may have been deleted while uploading; then there is nothing to update, and
            // remove(null) returns without change because remove ignores null.
            if (entity == null) {
                adapter.remove(entity);
                return;
            }
            switch (type) {
                case 0: // 上传中
                    // Each step sends the progress broadcast first; only at 100 or more is the
                    // item finished and the success broadcast sent.
                    entity.progress = (Integer) values[1];
                    Intent progressIntent = new Intent("action_img_upload_ing");
                    progressIntent.putExtra("extra_attach_image", entity);
                    BroadcastUtil.sendBroadcast(progressIntent);
                    if (entity.progress >= 100) {
                        // Example: a callback with percent 100 leaves progress at 100, fileUrl set
                        // to the returned id, isTemp false and state 2, so the next bind shows the
                        // delete icon without the re-upload label.
                        entity.progress = 100;
                        entity.fileUrl = filePath;
                        entity.isTemp = false;
                        entity.state = 2;
                        // 上传成功
                        Intent intent = new Intent("action_img_upload_suc");
                        intent.putExtra("extra_attach_image", entity);
                        BroadcastUtil.sendBroadcast(intent);
                    }
                    adapter.notifyDataSetChanged();
                    break;

                case 1:
                    entity.isTemp = false;
                    // State 3 makes getView show the re-upload label; the adapter is refreshed
                    // before the failure broadcast is sent.
                    entity.state = 3;
                    adapter.notifyDataSetChanged();

                    Intent failIntent = new Intent("action_img_upload_fail");
                    failIntent.putExtra("extra_attach_image", entity);
                    BroadcastUtil.sendBroadcast(failIntent);
                    break;
            }
        }

    }


    /**
     * Caches the row's child views in the row's tag so getView finds them without searching again
     * each time the row is reused.
     */
    public static class ViewHolder {
        ProImageView ivImg;
        ProImageView ivImg2;
        ImageView ivIcon;
        ImageView ivIcon2;
        EditText etInfo;
        ImageView ivNoteBg;
        TextView tvNote;
        TextView tvNoteNum;
        LinearLayout llNote;
        View rootView;
        TextView tvReUpload;
        TextView tvReUpload2;
    }
}
