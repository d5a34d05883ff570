/*
 * Picks local files and queues them for upload into a library folder, with no layout of its own.
 * onCreate opens the system content picker with multiple selection and a MIME filter taken from
 * uploadType. onActivityResult collects the chosen Uris and registers each one through
 * FileDataBaseManager on a background thread. The activity then toasts the count, tells any open
 * list for the mount to refresh, and finishes.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.velvovik.cloud.R;
import com.velvovik.cloud.net.FileDataBaseManager;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;

import java.util.ArrayList;

/**
 * 选择本地文件上传到库的 path 下（mount_id、path；uploadType 1 图片、2 视频、3 音乐、4 文档、其他为所有文件）
 */
public class FileUploadActivity extends BaseActionBarActivity {

    private static final int REQUEST_PICK = 1;

    private int mMountId;
    private String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.upload);
        mMountId = getIntent().getIntExtra("mount_id", 0);
        mPath = getIntent().getStringExtra("path");
        // A missing path becomes "", and that empty string is what preUploadFile receives as the
        // target folder.
        if (mPath == null) {
            mPath = "";
        }
        // The picker opens only on first creation, so recreating the activity while the picker is
        // showing does not launch a second one.
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setType(getMimeType(getIntent().getIntExtra("uploadType", 0)));
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_file)), REQUEST_PICK);
        }
    }

    private static String getMimeType(int uploadType) {
        switch (uploadType) {
            case 1:
                return "image/*";
            case 2:
                return "video/*";
            case 3:
                return "audio/*";
            case 4:
                return "application/*";
            default:
                return "*/*";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, an unknown request code or no result data ends the activity without
        // queuing anything.
        if (requestCode != REQUEST_PICK || resultCode != Activity.RESULT_OK || data == null) {
            finish();
            return;
        }
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        // A multi-select result arrives as ClipData, while a single pick may come only through
        // getData. If both are absent, the list stays empty and the toast reports 0.
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        UtilDialog.showDialogLoading(this, getString(R.string.tip_is_preparing_for_uploading), null);
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                int count = 0;
                for (Uri uri : uris) {
                    // Only Uris for which preUploadFile returns true are counted. For example, 5
                    // picked with 2 rejected gives a count of 3.
                    if (FileDataBaseManager.getInstance().preUploadFile(FileUploadActivity.this, uri, mMountId, mPath,
                            false, Util.getUnixDateline(), "")) {
                        count++;
                    }
                }
                // This runs once after every Uri has been registered, even when none succeeded.
                FileDataBaseManager.getInstance().addUploadingFiles();
                return count;
            }

            @Override
            protected void onPostExecute(Integer count) {
                UtilDialog.dismissLoadingDialog(FileUploadActivity.this);
                UtilDialog.showNormalToast(String.format(getString(R.string.tip_upload_selected_file_list), count));
                // A refresh broadcast goes out for the same mount, so an open file list for that
                // mount can refresh.
                FileListActivity.notifyLibraryFileList(FileUploadActivity.this, mMountId);
                finish();
            }
        }.execute();
    }
}
