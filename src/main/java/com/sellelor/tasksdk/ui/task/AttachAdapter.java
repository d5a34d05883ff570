/*
 * Shows a task's attachments as list rows, sorted by creation time, each with an upload state that
 * the row's action icon can stop or retry. Every change to the list goes through the overridden
 * notifyDataSetChanged, which sorts the list again before the view refreshes. getView chooses the
 * row layout from the attachment's state and stores the current action's icon resource in the
 * action icon's tag. Tapping the icon either cancels the upload through FileTransportManager or
 * starts a new one. The upload callbacks find the attachment again by uid and update its progress,
 * state and URLs in place. On success they also save it through the attach service.
 */
package com.sellelor.tasksdk.ui.task;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellelor.base.file.FileTransportManager;
import com.sellelor.base.file.UploadCallBack;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.MediaType;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Attach;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.UserUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AttachAdapter extends BaseAdapter {
    private final static String TAG = AttachAdapter.class.getSimpleName();
    private Context context;
    /**
     * The same instance is returned by getDataSet, so outside code sees the live list, including
     * its order.
     */
    private List<Attach> list;

    public AttachAdapter(Context context) {
        this.context = context;
        list = new ArrayList<>();
    }

    /**
     * Caches the child views of an inflated row in the row's tag, so a recycled row is bound
     * without new lookups.
     */
    public static class ViewHolder {
        TextView tvName;
        TextView tvFormat;
        TextView tvTime;
        ImageView ivImg;
        TextView tvImgName;
        TextView tvImgSize;
        ProgressBar pbLoad;
        ImageView ivLoad;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Attach getItem(int position) {
        // A position out of range gives null rather than an exception.
        if (position >= 0 && position < getCount()) {
            return list.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each mutator in this adapter calls this override, so the list is sorted again before every
     * redraw.
     */
    @Override
    public void notifyDataSetChanged() {
        Collections.sort(list, new Comparator<Attach>() {
            @Override
            public int compare(Attach lhs, Attach rhs) {
                // Oldest first: create times 300, 100 and 200 end up as 100, 200, 300.
                // Collections.sort is stable, so equal times keep their insertion order.
                return lhs.createTime > rhs.createTime ? 1 : (lhs.createTime < rhs.createTime ? -1 : 0);
            }
        });
        super.notifyDataSetChanged();
    }

    /**
     * A null attachment is ignored and the view is not refreshed.
     */
    public void add(Attach attach) {
        if (attach != null) {
            list.add(attach);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the first element equal to the argument by equals; nothing happens if no element
     * matches.
     */
    public void remove(Attach attach) {
        if (attach != null && list.contains(attach)) {
            list.remove(attach);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the first attachment with this uid, or null; uid must be non-null because equals is
     * called on it. The upload callbacks use this lookup.
     */
    public Attach queryByUid(String uid) {
        Attach attach = null;
        for (Attach temp : list) {
            if (uid.equals(temp.uid)) {
                attach = temp;
                break;
            }
        }
        return attach;
    }

    /**
     * Removes only the first match, then stops iterating; iterator.remove keeps the loop valid
     * while the list shrinks.
     */
    public void deleteByUid(String uid) {
        Iterator<Attach> iterator = list.iterator();
        while (iterator.hasNext()) {
            Attach attach = iterator.next();
            if (uid.equals(attach.uid)) {
                iterator.remove();
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Replaces all contents; a null list is logged and leaves the current contents and view
     * untouched.
     */
    public void setDataSet(List<Attach> dataSet) {
        if (dataSet == null) {
            LogUtil.e(TAG, "setDataSet->Invalid dataSet null");
            return;
        }
        list.clear();
        list.addAll(dataSet);
        LogUtil.i(TAG, "setDataSet->size: %d", dataSet.size());
        notifyDataSetChanged();
    }

    /**
     * Changes made through this reference bypass sorting until the next notifyDataSetChanged.
     */
    public List<Attach> getDataSet() {
        return list;
    }

    /**
     * Collects attachments whose fileType is 0 and whose file name MediaType treats as an image,
     * in the current sorted order, as a new list.
     */
    public List<Attach> getFsImgList() {
        List<Attach> attachList = new ArrayList<>();
        for (Attach attach : list) {
            if (attach.fileType == 0 && MediaType.isImageFileType(attach.fileName)) {
                attachList.add(attach);
            }
        }
        return attachList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.ts_task_detail_attach_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvFormat = (TextView) convertView.findViewById(R.id.tv_format);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.ivImg = (ImageView) convertView.findViewById(R.id.iv_img);
            viewHolder.tvImgName = (TextView) convertView.findViewById(R.id.tv_img_name);
            viewHolder.tvImgSize = (TextView) convertView.findViewById(R.id.tv_img_size);
            viewHolder.pbLoad = (ProgressBar) convertView.findViewById(R.id.pb_load);
            viewHolder.ivLoad = (ImageView) convertView.findViewById(R.id.iv_load);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Captured as final so the click listener created below acts on this row's attachment.
        final Attach attach = list.get(position);
        UserUtil.setMemberName(viewHolder.tvName, attach.fileOwner, true);
        viewHolder.tvFormat.setVisibility(View.GONE);
        // The thumbnail URL is stored in the image's tag just before it is compared, so the check
        // below passes whenever a thumbnail is present.
        viewHolder.ivImg.setTag(attach.fileThumb);
        // An attachment with a thumbnail shows the image cropped to fill, with a fallback image
        // resource; one without shows an icon chosen from its file name.
        if (!TextUtils.isEmpty(attach.fileThumb)) {
            viewHolder.ivImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (viewHolder.ivImg.getTag().equals(attach.fileThumb)) {
                AvatarUtil.setAvatar(viewHolder.ivImg, attach.fileThumb, R.drawable.file_type_image);
            }
        } else {
            viewHolder.ivImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            FileUtil.setFileIcon(viewHolder.ivImg, viewHolder.tvFormat, attach.fileName);
        }
        // Loads the font from the app assets on each bind and applies it to the format label.
        Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/DIN Condensed Bold.ttf");
        viewHolder.tvFormat.setTypeface(iconFont);
        viewHolder.tvTime.setText(DateUtil.parseLongTimeToString(context, attach.createTime));
        viewHolder.tvImgName.setText(attach.fileName);
        viewHolder.tvImgSize.setText(TxtUtil.getFileLength(attach.fileSize, 2));
        // The size color is reset to dark blue on every bind, because state 2 below turns it red
        // and a recycled row would keep that color.
        viewHolder.tvImgSize.setTextColor(context.getResources().getColor(R.color.base_bg_dark_blue));
        viewHolder.pbLoad.setProgress(attach.progress);
        // a temporary attachment in the normal state is shown as stopped
        if (attach.isTemp && attach.state == 0) {
            // This write changes the entity itself, so the attachment stays in the stopped state
            // after this bind.
            attach.state = 2;
        }
        switch (attach.state) {
        case 0: // normal
            viewHolder.tvImgSize.setVisibility(View.VISIBLE);
            viewHolder.pbLoad.setVisibility(View.INVISIBLE);
            viewHolder.ivLoad.setVisibility(View.INVISIBLE);
            break;
        case 1: // uploading
            viewHolder.tvImgSize.setVisibility(View.INVISIBLE);
            viewHolder.pbLoad.setVisibility(View.VISIBLE);
            viewHolder.ivLoad.setVisibility(View.VISIBLE);
            viewHolder.ivLoad.setImageResource(R.mipmap.ts_task_detail_upload_stop);
            // The icon's resource id is kept in the tag, because the click handler reads it back
            // to decide between cancel and retry.
            viewHolder.ivLoad.setTag(R.mipmap.ts_task_detail_upload_stop);
            break;
        case 2: // stopped or failed
            viewHolder.tvImgSize.setVisibility(View.VISIBLE);
            viewHolder.pbLoad.setVisibility(View.INVISIBLE);
            viewHolder.ivLoad.setVisibility(View.VISIBLE);
            viewHolder.ivLoad.setImageResource(R.mipmap.ts_task_detail_upload_redo);
            viewHolder.ivLoad.setTag(R.mipmap.ts_task_detail_upload_redo);
            viewHolder.tvImgSize.setText(R.string.ts_task_detail_upload_failure);
            viewHolder.tvImgSize.setTextColor(context.getResources().getColor(R.color.red));
            break;
        }
        // A new listener is set on each bind, so a recycled row acts on its current attachment and
        // not the previous one.
        viewHolder.ivLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // Only attachments with fileType 0 respond to a tap; for any other type, the tap
                // does nothing.
                if (attach.fileType == 0) {
                    int resId = (Integer) viewHolder.ivLoad.getTag();
                    if (resId == R.mipmap.ts_task_detail_upload_stop) {
                        // Cancels the upload for this uid, then marks the attachment stopped, so
                        // the next redraw shows the retry icon.
                        FileTransportManager.instance().cancelFSUpload(attach.uid);
                        attach.state = 2;
                        notifyDataSetChanged();
                    } else if (resId == R.mipmap.ts_task_detail_upload_redo) {
                        reUploadFsAttach(attach);
                    }
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        return convertView;
    }

    /**
     * Starts a new upload of fileUrl under the attachment's uid; results come back only through
     * the callback below.
     */
    private void reUploadFsAttach(final Attach attach) {
        FileTransportManager.instance().fsUpload(attach.fileUrl, attach.uid, new UploadCallBack() {
            @Override
            public void onResultCallBack(Object localKey, String localSavePath, int resultCode, String downloadURL, String cvtDownloadURL,
                                                                String fid) {
                LogUtil.d(TAG, "onResultCallBack -> " + localKey + "," + localSavePath + "," + resultCode + "," +
                                                                downloadURL + "," + cvtDownloadURL + "," + fid);
                // The callback's own local key, cast to String, finds the attachment again; if it
                // has been removed meanwhile, the result is dropped.
                Attach attach = queryByUid((String) localKey);
                if (attach != null) {
                    // Any non-zero result code counts as failure and shows the row as stopped with
                    // the failure text; zero counts as success.
                    if (resultCode != 0) {
                        attach.state = 2;
                        notifyDataSetChanged();
                        LogUtil.d(TAG, "onResultCallBack -> error, result code = " + resultCode);
                    } else {
                        // On success the returned URLs replace the local ones, and the attachment
                        // stops being temporary. It is saved through the attach service before the
                        // redraw.
                        attach.progress = 100;
                        attach.fileUrl = downloadURL;
                        attach.fileThumb = cvtDownloadURL;
                        attach.isTemp = false;
                        attach.state = 0;
                        ServiceFactory.instance().getAttachService().updateAttach(attach);
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onPercentCallBack(Object localKey, int percent) {
                LogUtil.d(TAG, "onPercentCallBack -> percent = %d", percent);
                // Every progress report also sets state 1, so the row shows the progress bar and
                // the stop icon while the upload runs.
                Attach attach = queryByUid((String) localKey);
                if (attach != null) {
                    attach.progress = percent;
                    attach.state = 1;
                    notifyDataSetChanged();
                }
            }
        });
    }
}
