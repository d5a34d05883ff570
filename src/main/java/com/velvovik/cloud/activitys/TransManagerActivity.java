/*
 * Lists transfer records from NetManager in one ListView, starting with downloads when the screen
 * opens. The download, upload and completed views each fetch a fresh cursor and register it with
 * the activity's cursor management. Each then either creates the single TransManagerAdapter or
 * swaps its cursor into it, so all three share one adapter and one empty-state TextView whose hint
 * changes per view. Tapping a row moves the adapter's cursor to that row and hands it to
 * openCurrentDownload, which reads fields by fixed column index. clearAll deletes all completed
 * records only after the user confirms.
 */
package com.velvovik.cloud.activitys;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.TransManagerAdapter;
import com.velvovik.cloud.net.NetManager;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.dialog.DialogHelper;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.File;

@NBSInstrumented
public class TransManagerActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener{

    final static String LOG_TAG = "TransManagerActivity";

    public static final String EXTRA_INTENT_TYPE = "intentType";
    public static final int INTENT_TYPE_DOWNLOAD = 0;
    public static final int INTENT_TYPE_UPLOAD = 1;
    public static final int INTENT_TYPE_INVALID = -1;

    private Menu mMenu;
    /**
     * Shared by the download, upload and completed views despite its name: created by whichever
     * view is shown first, then only given new cursors.
     */
    private TransManagerAdapter mDownloadAdapter;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yk_activity_trans_manager);
        setupView();
    }

    private void setupView(){
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);

        showDownload();
    }

    private void showDownload(){
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(R.string.tip_download_empty);

        // One TextView serves as the empty view for every list; only its hint text differs.
        mListView.setEmptyView(emptyView);

        Cursor cursor = NetManager.getInstance().getDownloadCursor(this);
        // Managed cursors follow the activity lifecycle, so this one is not closed here.
        startManagingCursor(cursor);

        if (mDownloadAdapter == null) {
            mDownloadAdapter = new TransManagerAdapter(this, R.layout.download_item, cursor);
            mListView.setAdapter(mDownloadAdapter);
        } else {
            // changeCursor closes the old cursor, so it is dropped from the managed set first;
            // otherwise the activity would keep tracking a closed cursor.
            stopManagingCursor(mDownloadAdapter.getCursor());
            mDownloadAdapter.changeCursor(cursor);
        }
    }

    private void showUpload(){
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(R.string.tip_upload_empty);

        mListView.setEmptyView(emptyView);

        Cursor cursor = NetManager.getInstance().getUploadCursor(this);
        startManagingCursor(cursor);

        if (mDownloadAdapter == null) {
            mDownloadAdapter = new TransManagerAdapter(this, R.layout.download_item, cursor);
            mListView.setAdapter(mDownloadAdapter);
        } else {
            stopManagingCursor(mDownloadAdapter.getCursor());
            mDownloadAdapter.changeCursor(cursor);
        }
    }

    private void showComplete(){
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(R.string.tip_complete_empty);

        mListView.setEmptyView(emptyView);

        Cursor cursor = NetManager.getInstance().getCompleteCursor(this);
        startManagingCursor(cursor);

        if (mDownloadAdapter == null) {
            mDownloadAdapter = new TransManagerAdapter(this, R.layout.download_item, cursor);
            mListView.setAdapter(mDownloadAdapter);
        } else {
            stopManagingCursor(mDownloadAdapter.getCursor());
            mDownloadAdapter.changeCursor(cursor);
        }
    }

    private void clearAll(){
        // Nothing is deleted unless the positive button is pressed.
        DialogHelper cr = DialogHelper.build(this).setTitle(R.string.app_name).setMessage(getString(R.string.tip_clear_all));
        cr.setOnPositiveListener(new DialogHelper.DialogBtnListener() {
            @Override
            public void onClick(DialogInterface dialogInterface) {
                NetManager.getInstance().deleteCompleteItemAll(TransManagerActivity.this);
            }
        });

        cr.create().show();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        // The adapter comes from the clicked view, so the cursor is whichever one the current view
        // last installed.
        TransManagerAdapter adapter = (TransManagerAdapter) adapterView.getAdapter();
        Cursor cursor = adapter.getCursor();
        // moveToPosition is false for a position outside the cursor, and then the tap does
        // nothing.
        if (cursor.moveToPosition(position)){
            openCurrentDownload(cursor);
        }
        NBSActionInstrumentation.onItemClickExit();
    }

    private void openCurrentDownload(Cursor cursor){
        // Only rows whose status column (index 5) equals 4 go further.
        int status = cursor.getInt(5);
        if (status != 4){
            return;
        }

        int type = cursor.getInt(13);
        // A type column (index 13) of 2 takes the path from column 1 and the MIME type from column
        // 4; any other type reads columns 7 and 6.
        if (type == 2){
            String filePath = cursor.getString(1);

            Uri uri = Uri.parse(filePath);

            String scheme = uri.getScheme();
            // A value without a scheme, such as a bare path "/data/a.txt", is treated as a local
            // file that must exist and becomes a file Uri; a value with a scheme keeps its parsed
            // Uri.
            if (scheme == null){
                File file = new File(filePath);
                if (!file.exists()){
                    return;
                }
                uri = Uri.fromFile(file);
            }

            String mimeType = cursor.getString(4);

        } else {

            String filePath = cursor.getString(7);
            String url = cursor.getString(6);
        }
    }

}
