/*
 * Binds cursor rows of transfer records to list rows. Type 1 is a download and type 2 is a backup,
 * and each row shows an icon, the title and either a progress bar or a completion line. The delete
 * and reload buttons carry the row id in their tag, and onClick passes that id to NetManager to
 * delete the item or set it to reload. Click handling is bracketed by NBSActionInstrumentation
 * enter and exit calls on every return path.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class TransManagerAdapter extends ResourceCursorAdapter implements View.OnClickListener {

    /**
     * Used to format byte sizes and is passed to the NetManager calls.
     */
    private Context mContext;

    public TransManagerAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
        mContext = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView imageViewDelete = (ImageView) view.findViewById(R.id.download_delete);
        ImageView imageView = (ImageView) view.findViewById(R.id.download_reload);
        imageView.setClickable(false);
        imageViewDelete.setClickable(false);
        imageView.setOnClickListener(this);
        imageViewDelete.setOnClickListener(this);
        // Column 0 is stored as a Long so that onClick can cast the tag back to an id.
        imageViewDelete.setTag(cursor.getLong(0));
        imageView.setTag(cursor.getLong(0));

        // Values are read by column position, so this depends on the cursor's column order: 0 id,
        // 3 time, 5 state, 6 title, 8 current bytes, 9 total bytes, 13 type.
        int type = cursor.getInt(13);
        int state = cursor.getInt(5);
        String title = cursor.getString(6);
        long totalBytes = cursor.getLong(9);
        long currentBytes = cursor.getLong(8);
        // Column 3 is divided by 1000 before Util.formateTime formats it; for example 1500 becomes
        // 1.
        long time = cursor.getLong(3) / 1000;

        ImageView ivIcon = (ImageView) view.findViewById(R.id.download_icon);
        FrameLayout progressLayout = (FrameLayout) view.findViewById(R.id.download_progress_layout);
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.download_progress);
        TextView tvProgress = (TextView) view.findViewById(R.id.progress_text);
        TextView tvDate = (TextView) view.findViewById(R.id.complete_date);

        DebugFlag.logInfo(getClass().getSimpleName(), " id:" + cursor.getLong(0) + "type:" + type + " status:" + state);

        // Recycled views keep their old visibility, so the reload button is shown again on each
        // bind before the type and state hide it.
        imageView.setVisibility(View.VISIBLE);

        // state 4: finished, state 5: failed
        switch (type) {
            // There is no break here, so a download hides the reload button and then runs the same
            // state handling as a backup. Any other type skips the switch and leaves the icon
            // unchanged.
            case 1://下载
                imageView.setVisibility(View.INVISIBLE);
            case 2://备份
                // A finished or failed row swaps the progress area for the completion line. Only a
                // finished row hides the reload button, so a failed backup can still be reloaded.
                if (state == 4 || state == 5) {
                    if (state == 5) {
                        ivIcon.setImageResource(R.drawable.ic_fail);
                    } else {
                        ivIcon.setImageResource(R.drawable.ic_finish);
                        imageView.setVisibility(View.INVISIBLE);
                    }

                    progressLayout.setVisibility(View.GONE);
                    tvDate.setVisibility(View.VISIBLE);

                    // The line reads as the formatted time, " | ", then the total size.
                    tvDate.setText(Util.formateTime(time) + " | " + Util.formatFileSize(mContext, totalBytes));
                } else {
                    if (type == 2) {
                        ivIcon.setImageResource(R.drawable.ic_back);
                    } else {
                        ivIcon.setImageResource(R.drawable.ic_download);
                    }
                }

                break;
        }

        // A download or backup in any state other than 4 or 5 counts as in progress and shows the
        // progress area.
        if ((1 == type || 2 == type) && state != 4 && state != 5) {//正在备份下载中
            progressLayout.setVisibility(View.VISIBLE);
            tvDate.setVisibility(View.GONE);
            // A backup in state 2 shows an indeterminate bar with the compressing text in place of
            // byte counts.
            if (state == 2 && 2 == type) {
                progress.setIndeterminate(true);
                tvProgress.setText(R.string.tip_is_compressing);
            } else {
                StringBuilder sb = new StringBuilder();
                if (totalBytes > 0) {
                    // The multiplication is done in long before the division; for example, 512 of
                    // 2048 bytes gives 51200 / 2048 = 25%.
                    int progressInt = (int) (currentBytes * 100 / totalBytes);
                    sb.append(progressInt);
                    sb.append("%  ");
                    sb.append(Formatter.formatFileSize(mContext, currentBytes));
                    sb.append("/");
                    sb.append(Formatter.formatFileSize(mContext, totalBytes));
                    sb.append(" ");
                    progress.setIndeterminate(false);
                    progress.setProgress(progressInt);
                } else {
                    // When the total is unknown or zero, the bar is indeterminate and the progress
                    // text is left empty, which also avoids dividing by zero.
                    progress.setIndeterminate(true);
                }

                tvProgress.setText(sb.toString());
            }
        }

        TextView tvTitle = (TextView) view.findViewById(R.id.download_title);
        tvTitle.setText(title);
    }

    /**
     * State 6 gives "download_canceled", and every other state gives "download_error"; the result
     * is a plain string, not a resource.
     */
    public static String getErrorText(int state) {
        String stateText = "download_error";

        switch (state) {
            case 6:
                stateText = "download_canceled";
                break;
        }

        return stateText;
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        Object obj = view.getTag();
        // A button with no tag is ignored, and the exit call keeps the instrumentation paired.
        if (obj == null) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }

        // The tag holds the Long set in bindView, so it unboxes to the record id.
        long id = (Long) obj;
        int viewId = view.getId();
        // Which button was pressed is decided by its view id; any other id does nothing.
        if (viewId == R.id.download_delete) {
            NetManager.getInstance().deleteNetItem(mContext, id);
        } else if (viewId == R.id.download_reload) {
            NetManager.getInstance().setItemReload(mContext, id);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

}
