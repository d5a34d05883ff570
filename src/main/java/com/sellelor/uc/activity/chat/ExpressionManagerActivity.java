/*
 * Manages the user's custom emoji set. It shows the emojis in a grid, lets the user select several
 * and delete them on the server, and adds new ones from a camera photo or from media delivered in
 * a new intent. Background work runs as AsyncTasks on a shared pool and reports back on the UI
 * thread, which owns the data list, the selection list and the views. An add goes camera result,
 * compression, file upload, server add call, server sync. A delete goes server delete, then server
 * sync. Any successful add or delete sets a flag that makes finish return RESULT_OK to the caller.
 */
package com.sellelor.uc.activity.chat;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.task.AddExpressionTask;
import com.sellelor.uc.activity.groupsend.ImageForGroupSend;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.biz.emojis.CustomEmojiItem;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * 表情管理
 */
@NBSInstrumented
public class ExpressionManagerActivity extends BaseActivity implements View.OnClickListener {
    public NBSTraceUnit _nbs_trace;
    private final String TAG = "ExpressionManagerActivity";
    /**
     * Screen width in pixels, read once in onCreate; the adapter gives each cell a height of a
     * quarter of it.
     */
    private int width;
    private TextView editTV;
    private GridView gridview;
    /**
     * Emoji list shown by the grid. It is null until the first load finishes; in that state the
     * adapter reports zero items and edit mode cannot start. Only initData assigns it, always
     * replacing the whole list.
     */
    private List<CustomEmojiItem> data;
    private RelativeLayout addRL;
    private ExpressionAdapter adapter;
    private RelativeLayout editRL;
    private TextView selectAllTV;
    private TextView deleteTV;
    /**
     * Items picked in edit mode, checked with List.contains, so a match depends on CustomEmojiItem
     * equality. Cleared when edit mode is cancelled or a delete succeeds.
     */
    private List<CustomEmojiItem> selectedList = new ArrayList<CustomEmojiItem>(2);
    
    /**
     * Full path of the empty file handed to the camera app, kept so that onActivityResult for
     * request code 2 can find the photo.
     */
    private String curShootFileName;
    
    /**
     * Set after a successful add or delete; finish turns it into RESULT_OK.
     */
    private boolean hasEdit;
    
  
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Tracing starts before super.onCreate and is closed by the create-end call at the bottom,
    	// so the two stay paired around all setup.
    	NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uc_expression_manager);
        // Read before findViews so the adapter already has it when the grid first lays out its
        // cells.
        width = this.getResources().getDisplayMetrics().widthPixels;
        findViews();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    /**
     * Binds the title bar, the add bar, the edit bar and the grid, and sends every button click to
     * onClick. It ends by starting the first emoji load.
     */
    private void findViews()
    {
        TextView titleTV = (TextView)findViewById(R.id.common_title_tv);
        titleTV.setText(getString(R.string.uc_expression_manager_title));
        
        ImageView backBtn = (ImageView)findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        
        editTV = (TextView)findViewById(R.id.common_option_tv);
        editTV.setText(getString(R.string.uc_common_edit));
        editTV.setVisibility(View.VISIBLE);
        editTV.setOnClickListener(this);
        
        addRL = (RelativeLayout)findViewById(R.id.add_rl);
        addRL.setOnClickListener(this);
        
        editRL = (RelativeLayout)findViewById(R.id.edit_rl);
        
        selectAllTV = (TextView)findViewById(R.id.select_all_tv);
        selectAllTV.setOnClickListener(this);
        
        deleteTV = (TextView)findViewById(R.id.delete_tv);
        deleteTV.setOnClickListener(this);
        
        gridview = (GridView)findViewById(R.id.gridview);
        adapter = new ExpressionAdapter();
        gridview.setAdapter(adapter);
        // A tap only toggles selection; while the edit bar is hidden (browse mode) taps are
        // ignored.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                if (editRL.getVisibility() != View.VISIBLE)
                {
                    // The exit hook has to run before every return so that each enter hook is
                    // matched.
                    NBSActionInstrumentation.onItemClickExit();
                    return;
                }
                
                // A second tap on a selected item deselects it. Delete stays enabled only while at
                // least one item is selected.
                if (selectedList.contains(adapter.getItem(position)))
                {
                    selectedList.remove(adapter.getItem(position));
                    adapter.notifyDataSetChanged();
                    deleteTV.setEnabled(selectedList.isEmpty() ? false : true);
                }
                else
                {
                    selectedList.add(adapter.getItem(position));
                    adapter.notifyDataSetChanged();
                    deleteTV.setEnabled(selectedList.isEmpty() ? false : true);
                }
                // Refreshes the select-all dimming; selecting the last unselected of 6 items makes
                // 6 of 6 and dims the button.
                updateSelectAllTv();
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        
        // The flags mean {show stored list, sync with server}; this first load shows only the
        // locally stored list and sends no server request.
        new CustomEmojiLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Boolean[] {true, false});
    }
    
    /**
     * Dims select-all to 40% when every item is selected, comparing counts only: with 8 items and
     * 8 selected the alpha is 0.4, with 7 selected it is 1.0. Does nothing while data is null.
     */
    private void updateSelectAllTv()
    {
        if (data != null)
        {
            selectAllTV.setAlpha(selectedList.size() == data.size() ? 0.4f : 1.0f);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Media picked elsewhere arrives under extra_media_content_list. Only the first item of a
        // non-empty list is uploaded and added; any further items are ignored.
        if (intent.hasExtra("extra_media_content_list"))
        {
            @SuppressWarnings("unchecked")
            List<MediaContent> contentList = (List<MediaContent>)intent.getSerializableExtra("extra_media_content_list");
            if (contentList != null && !contentList.isEmpty())
            {
                MediaContent content = contentList.get(0);
                new FSUploadTask(content).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        }
    }

    /**
     * Uploads one media item's file and, once the upload reports completion, registers it as a
     * custom emoji. The dialog opened in onPreExecute is closed by whichever path ends the flow:
     * the add callback or an upload failure.
     */
    class FSUploadTask extends AsyncTask<Void, Integer, ReturnMessage>
    {
        Dialog dialog;
        
        MediaContent content;
        
        @Override
        protected void onPreExecute()
        {
            dialog = PromptUtil.showProgressMessage(getString(R.string.common_sending_msg),
                    ExpressionManagerActivity.this,
                    null);
        }
        
        public FSUploadTask(MediaContent content)
        {
            this.content = content;
        }
        
        @Override
        protected ReturnMessage doInBackground(Void... params)
        {
            // The UI reacts only to the callback's publishProgress codes; this task defines no
            // onPostExecute, so the returned message is not acted on.
            return FileTransportManager.instance().fsUpload(content.getMedia_down_url(), 0L, 8, new FileTransportFS.FSUploadCallBack()
            {
                @Override
                public void callBack(long transportId,
                        String path,
                        String fileID,
                        int status,
                        int percent,
                        String downUrl,
                        String convertSwfDownUrl)
                {
                    // status 0: success, 1: failure
                    if (status == 0)
                    {
                        // Success reports below 100 percent are progress ticks and change nothing;
                        // only the 100 percent report swaps in the server URL and signals code 0.
                        // Status 1 signals code 1, and other status values do nothing.
                        if (percent >= 100)
                        {
                            // The URL is set before publishing because the UI-thread handler reads
                            // content.media_down_url to build the add request.
                            content.setMedia_down_url(downUrl);
                            publishProgress(0);
                        }
                    }
                    else if (status == 1)
                    {
                        publishProgress(1);
                    }
                }
            });
        }
        
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            if (values != null && values.length > 0)
            {
                // Code 0: registers the uploaded file as an emoji using its filename, new URL and
                // thumbnail. The dialog stays up until that call finishes.
                if (values[0] == 0)
                {
                    AddExpressionTask task = new AddExpressionTask(ExpressionManagerActivity.this,
                            content.media_filename,
                            null,
                            content.media_down_url,
                            content.media_thumb,
                            0,
                            new OnTaskFinishListener<ReturnMessage>()
                            {
                                @Override
                                public void onFinish(ReturnMessage result)
                                {
                                    if (dialog != null && dialog.isShowing())
                                    {
                                        dialog.dismiss();
                                    }
                                    // On success, reloads with {false, true}, a server sync only,
                                    // so the new emoji appears from the sync result.
                                    if (result.isSuccessFul())
                                    {
                                        hasEdit = true;
                                        new CustomEmojiLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Boolean[] {false, true});
                                    }
                                    else
                                    {
                                        PromptUtil.showToastMessage(getString(R.string.common_contact_adding_fail_msg),
                                                false);
                                    }
                                }
                            });
                    task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                }
                else if (values[0] == 1)
                {
                    // Code 1 means the upload failed, so the dialog is closed and no add is
                    // attempted.
                    if (dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }
                    PromptUtil.showToastMessage(getString(R.string.common_send_failure_msg), false);
                }
            }

        }
    }
    
    /**
     * Deletes the emojis whose indexes are passed as one JSON array string in params[0].
     */
    class DeleteExpression extends AsyncTask<String, Void, ReturnMessage>
    {
        Dialog dialog;
        
        @Override
        protected void onPreExecute()
        {
            dialog = PromptUtil.showProgressMessage(getString(R.string.common_deleting_msg),
                    ExpressionManagerActivity.this,
                    null);
        }
        
        @Override
        protected ReturnMessage doInBackground(String... params)
        {
            // The network delete runs off the UI thread; onPostExecute gets its ReturnMessage.
            return UCClient.getInstance().deleteExpression(params[0]);
        }
        
        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
            // A successful delete also leaves edit mode: it restores the add bar and the Edit
            // label, then syncs from the server so that removed items drop out of the grid.
            if (result.isSuccessFul())
            {
                selectedList.clear();
                adapter.notifyDataSetChanged();
                editRL.setVisibility(View.GONE);
                addRL.setVisibility(View.VISIBLE);
                editTV.setText(getString(R.string.uc_common_edit));
                hasEdit = true;
                new CustomEmojiLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Boolean[] {false, true});
            }
            else
            {
                PromptUtil.showToastMessage(getString(R.string.meeting_record_delete_failure), false);
            }
        }
    }
    
    /**
     * Loads the emoji list in up to two stages chosen by two Boolean flags. params[0] publishes
     * the locally stored list at once; params[1] then asks the server for changes since the last
     * stored timestamp. Both stages reach the grid through initData on the UI thread.
     */
    class CustomEmojiLoadTask extends AsyncTask<Boolean, List<CustomEmojiItem>, ReturnMessage>
    {
        @Override
        protected ReturnMessage doInBackground(Boolean ... params)
        {
            if (params[0])
            {
                publishProgress(AppFactory.getExpressionDAO().getExpressions());
            }
            if (params[1])
            {
                // The last sync time is stored per user under key 'e' and written back below, so
                // each request passes the time recorded by the previous successful sync.
                long timestamp = AppFactory.getTimestampDAO().queryMax('e',
                        MyApplication.getInstance().getAppUserId());
                // The second argument is 1 only when no positive timestamp is stored: a stored 0
                // sends (0, 1), while a stored 5000 sends (5000, 0).
                ReturnMessage result = UCClient.getInstance().getExpressionList(timestamp, timestamp > 0 ? 0 : 1);
                if (result.isSuccessFul())
                {
                    // Uses the server time from result.other when present and falls back to the
                    // device clock when it is null.
                    long serverTimestmap = System.currentTimeMillis();
                    if (result.other != null)
                    {
                        serverTimestmap = (Long)result.other;
                    }
                    AppFactory.getTimestampDAO().insertOrUpdate('e',
                            MyApplication.getInstance().getAppUserId(),
                            serverTimestmap);
                    if (result.body != null)
                    {
                        List<CustomEmojiItem> list = (List<CustomEmojiItem>)result.body;
                        // A missing or empty list, like a failed request, ends in a null return,
                        // which leaves the grid unchanged. A non-empty list is saved locally, and
                        // the whole stored list, not only the changes, goes back for display.
                        if (!list.isEmpty())
                        {
                            AppFactory.getExpressionDAO().saveExpressions(list);
                            List<CustomEmojiItem> data = AppFactory.getExpressionDAO().getExpressions();
                            result.body = data;
                            return result;
                        }
                    }
                }
                else
                {
                    LogUtil.w(TAG, "CustomEmojiLoadTask-> return  err");
                }
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(List<CustomEmojiItem>... values)
        {
            // values[0] is the single list published from the local store above.
            if (values != null)
            {
                initData(values[0]);
            }
        }
        
        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            // result is null when no sync was requested or the server had nothing new, so nothing
            // is redrawn.
            if (result != null && result.isSuccessFul())
            {
                initData((List<CustomEmojiItem>)result.body);
            }
        }
    }
    
    /**
     * Replaces the whole list and redraws the grid; selectedList is not touched here.
     */
    private void initData(List<CustomEmojiItem> list)
    {
        data = list;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v)
    {
    	NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        switch (id)
        {
            case R.id.common_back_btn:
            {
                onBackPressed();
                break;
            }
            case R.id.common_option_tv:
            {
                // Edit mode cannot start on an empty or unloaded list.
                if (data == null || data.isEmpty())
                {
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // The add bar's visibility serves as the mode flag: visible means browse mode.
                // This branch enters edit mode and relabels the button as cancel; the other branch
                // leaves edit mode and drops the selection.
                if (addRL.getVisibility() == View.VISIBLE)
                {
                    addRL.setVisibility(View.GONE);
                    editRL.setVisibility(View.VISIBLE);
                    editTV.setText(getString(R.string.msg_cancel_menu_title));
                }
                else
                {
                    addRL.setVisibility(View.VISIBLE);
                    editRL.setVisibility(View.GONE);
                    editTV.setText(getString(R.string.uc_common_edit));
                    selectedList.clear();
                    adapter.notifyDataSetChanged();
                    updateSelectAllTv();
                }
                break;
            }
            case R.id.select_all_tv:
            {
                // Selects every loaded item, replacing any partial selection, so the select-all
                // button ends up dimmed.
                if (data != null)
                {
                    selectedList.clear();
                    selectedList.addAll(data);
                    deleteTV.setEnabled(selectedList.isEmpty() ? false : true);
                    adapter.notifyDataSetChanged();
                    updateSelectAllTv();
                }
                break;
            }
            case R.id.delete_tv:
            {
                // Collects each selected item's index into one JSON array; the array's JSON text
                // is the single argument of the delete request.
                if (!selectedList.isEmpty())
                {
                    JSONArray array = new JSONArray();
                    for (CustomEmojiItem item : selectedList)
                    {
                        array.put(item.index);
                    }
                    DeleteExpression task = new DeleteExpression();
                    task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, 
                    		!(array instanceof JSONArray) ? array.toString() 
                    		: NBSJSONArrayInstrumentation.toString(array));
                }
                break;
            }
            case R.id.add_rl:
            {
                // The menu offers album, camera and cancel; picking cancel only closes the dialog,
                // since neither branch matches it.
                List<Integer> menuList = new ArrayList<Integer>(3);
                menuList.add(R.string.chatmedia_photo_label);
                menuList.add(R.string.chatmedia_shoot_label);
                menuList.add(R.string.msg_cancel_menu_title);
                
                PromptUtil.showMsgMenu(null, menuList, this, new OnMenuClickListener()
                {
                    @Override
                    public void onClick(Dialog dialog, int menuTitle)
                    {
                        if (menuTitle == R.string.chatmedia_photo_label)
                        {
                            chooseImage();
                        }
                        else if (menuTitle == R.string.chatmedia_shoot_label)
                        {
                            shootImage();
                        }
                        // The menu dialog is closed after any choice, after the chosen action has
                        // started.
                        dialog.dismiss();
                    }
                }, false);
                break;
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    /**
     * 从相册选择图片
     */
    @SuppressWarnings("deprecation")
    public void chooseImage()
    {
        // Both picking and shooting require external storage first; hasSdcard shows an alert when
        // it is missing.
        if (hasSdcard())
        {
            // Opens the album picker for images only, with video loading turned off.
            Intent intent = new Intent(ExpressionManagerActivity.this, AlbumsActivity.class);
            intent.putExtra("extra_media_type", 1);
            intent.putExtra("extra_image_for_what", new ImageForGroupSend(getClass()));
            intent.putExtra("extra_albums_is_load_video", false);
            startActivityForResult(intent, 100);
        }
    }
    
    /**
     * 拍照
     */
    public void shootImage()
    {
        if (hasSdcard())
        {
            // Without camera permission, a denial toast is shown and no file is created.
            if (!DeviceUtil.checkDeviceCameraPermission())
            {
                UCPermission.showDeniedToast(6);
                return;
            }
            
            // A VM policy built with no detections replaces the current one, so StrictMode does
            // not reject the file Uri handed to the camera app below.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Intent takeIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            // 下面这句指定调用相机拍照后的照片存储的路径
            curShootFileName = Configuration.getTempDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".jpg";
            File destFile = new File(curShootFileName);
            try
            {
                // The file is created empty first, and onActivityResult later requires it to
                // exist. If creation fails, the camera is not launched.
                destFile.createNewFile();
            }
            catch (IOException e)
            {
                LogUtil.e(TAG, "shootImage->io exception: %s", e.getMessage());
                return;
            }
            Uri uri = Uri.fromFile(destFile);
            // "output" is the extra the capture intent reads to know where to write the full-size
            // photo.
            takeIntent.putExtra("output", uri);
            // Request code 2 is the only code with a branch in onActivityResult.
            startActivityForResult(takeIntent, 2);
        }
    }
    
    /**
     * 判断sd卡是否可用
     */
    private boolean hasSdcard()
    {
        boolean isSdcardExist = DeviceUtil.hasSDCard();
        if (!isSdcardExist)
        {
        	LogUtil.w(TAG, "hasSdcard->sdcard not found");
            PromptUtil.showAlertMessage(null, getString(R.string.common_sdcard_notfound_msg), this);
        }
        return isSdcardExist;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case 2:
            {
                // Requires an OK result and the prepared file still on disk before compressing it.
                if (resultCode == RESULT_OK && !TextUtils.isEmpty(curShootFileName) && FileUtil.fileExists(curShootFileName))
                {
                    final Dialog dialog = PromptUtil.showProgressMessage(getString(R.string.common_sending_msg),
                            this,
                            null);
                    // Compresses the photo at curShootFileName. On success, the resulting
                    // MediaContent goes to FSUploadTask, which opens its own dialog; this dialog
                    // closes either way.
                    new MediaCompressTask(ExpressionManagerActivity.this, MediaCompressTask.COMPRESS_TYPE_IMAGEPATH, new OnTaskFinishListener<ReturnMessage>()
                    {
                        @Override
                        public void onFinish(ReturnMessage result)
                        {
                            if (result.isSuccessFul())
                            {
                                MediaContent content = (MediaContent)result.body;
                                new FSUploadTask(content).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                            }
                            else
                            {
                                PromptUtil.showToastMessage(getString(R.string.common_send_failure_msg),
                                        false);
                            }
                            if (dialog != null && dialog.isShowing())
                            {
                                dialog.dismiss();
                            }
                        }
                    }, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, curShootFileName);
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Grid adapter over data. Each cell shows the decoded thumbnail and a selection overlay.
     */
    class ExpressionAdapter extends BaseAdapter
    {
        
        @Override
        public int getCount()
        {
            return data != null ? data.size() : 0;
        }
        
        @Override
        public CustomEmojiItem getItem(int position)
        {
            // The grid asks only for positions below getCount, which is 0 while data is null.
            return data.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // New cells get a fixed height of a quarter of the screen width, e.g. 270 px on a
            // screen 1080 px wide. Recycled cells keep the height they already have.
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.uc_expression_manager_item,
                        parent,
                        false);
                holder.iv = (ImageView)convertView.findViewById(R.id.iv);
                holder.selected = convertView.findViewById(R.id.selected_rl);
                
                convertView.setTag(holder);
                
                AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        width / 4);
                convertView.setLayoutParams(param);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            
            CustomEmojiItem item = getItem(position);
            // The thumbnail is decoded from its base64 text on every bind, including for recycled
            // cells.
            holder.iv.setImageBitmap(ImageUtil.getThumbFromBase64Data(item.thumbnail));
            // Visibility is set in both cases because a recycled cell still carries the previous
            // item's overlay state.
            if (selectedList.contains(adapter.getItem(position)))
            {
                holder.selected.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.selected.setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
    }
    
    class ViewHolder
    {
        ImageView iv;
        
        View selected;
    }
    
    /**
     * Only a session with an add or delete reports RESULT_OK; otherwise the caller gets the
     * default result code.
     */
    @Override
    public void finish()
    {
        if (hasEdit)
        {
            setResult(RESULT_OK);
        }
        super.finish();
    }
    /**
     * These lifecycle overrides only wrap the super call with instrumentation hooks, begin before
     * and end after, so super has to stay between them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
         NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
         return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onRestart() {
    	NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
    	super.onRestart();
    	NBSAppInstrumentation.activityRestartEndIns();
    }
    @Override
    protected void onResume() {
    	NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
    	super.onResume();
    	NBSAppInstrumentation.activityResumeEndIns();
    }
    @Override
    protected void onStart() {
    	NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
    	super.onStart();
    	NBSAppInstrumentation.activityStartEndIns();
    }
    @Override
    protected void onStop() {
    	 NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
    	 super.onStop();
    }
}
