/*
 * Lets the user compose one message and send it to a fixed set of user IDs in one request. The
 * message can be text, a custom emoji, a recorded voice clip, a shot or delivered picture, or a
 * cloud file. initData reads the recipients from the launching intent, and findViews wires the
 * chat widgets together around one ChatRoomSession. Every content kind ends as a JSON string
 * handed to sendMsg, which runs the network call in SendAsyncTask on a shared thread pool. Media
 * files first pass through FSUploadTask, which swaps in the uploaded URL and then calls sendMsg.
 * The single dialog field is shared by all these paths, and closeDialog dismisses whichever dialog
 * it currently holds.
 */
package com.sellelor.uc.activity.groupsend;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.ChatActionBar;
import com.sellelor.uc.activity.chat.ChatMediaPanel;
import com.sellelor.uc.activity.chat.ChatRecordPanel;
import com.sellelor.uc.activity.chat.ChatRoomSession;
import com.sellelor.uc.activity.chat.ExpressionManagerActivity;
import com.sellelor.uc.activity.chat.MediaCompressTask;
import com.sellelor.uc.activity.chat.OnChatRecordListener;
import com.sellelor.uc.activity.chat.OnMessageSendListener;
import com.sellelor.uc.activity.chat.RecordWaveView;
import com.sellelor.uc.activity.chat.SmileyPanel;
import com.sellelor.uc.activity.contact.UserListActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VoiceUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.emojis.CustomEmojiGridView;
import com.sellelor.uc.biz.emojis.CustomEmojiItem;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.event.impl.GetUserId;
import com.sellelor.uc.rest.message.UCMessageClient;
import com.sellelor.uc.thrift.APITextContent;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.CloudFileContent;
import com.sellelor.uc.thrift.EmojiContent;
import com.sellelor.uc.thrift.JID;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑群发Activity
 */

@NBSInstrumented
public class GroupMsgEditActivity extends BaseActivity implements View.OnClickListener,
        OnMessageSendListener, OnChatRecordListener {
    /**
     * Intent extra with a plain int array of recipient IDs; it is read only when EXTRA_CONTACTER
     * is absent from the intent.
     */
    public static final String EXTRA_CONTACTER_IDS = "extra_contacter_ids";
    /**
     * Intent extra with a serializable ArrayList of Contacter. When present it wins over
     * EXTRA_CONTACTER_IDS and is also forwarded to the recipient list screen.
     */
    public static final String EXTRA_CONTACTER = "extra_contacter";

    public NBSTraceUnit _nbs_trace;

    private final String TAG = GroupMsgEditActivity.class.getSimpleName();

    private ImageView backBtn;
    private TextView contacterCountTV;
    private FrameLayout bottomLayout;
    private ChatRecordPanel chatRecordPanel;
    private SmileyPanel smileyPanel;
    private ChatMediaPanel mediaPanel;
    private ChatActionBar chatBar;
    private RecordWaveView recordWaveView;
    private ChatRoomSession chatSession;
    /**
     * Recipient IDs attached to every group message sent from this screen; stays null when the
     * intent carries neither extra.
     */
    private int[] userIDs;
    private ArrayList<Contacter> contacterList;
    /**
     * Progress dialog shared by sendMsg, FSUploadTask and the photo path. Each new show overwrites
     * this reference, so closeDialog dismisses only the most recent dialog.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uc_group_send_edit);
        // findViews must run before initData, because initData writes the recipient count into
        // contacterCountTV, which findViews looks up.
        findViews();
        initData();
        reqPermissions();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void findViews() {
        TextView titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setText(getString(R.string.uc_group_msg_edit_title));
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(this);
        contacterCountTV = (TextView) findViewById(R.id.uc_group_send_edit_contacter_tv);
        bottomLayout = (FrameLayout) findViewById(R.id.chat_bottom_panel);

        chatRecordPanel = (ChatRecordPanel) findViewById(R.id.chat_record_panel);
        smileyPanel = (SmileyPanel) findViewById(R.id.chat_smiley_panel);
        // A resource item opens the emoji manager with request code 255, and onActivityResult
        // reloads the panel when it returns OK. Any other item is sent at once as an image message
        // of content type 256, reusing the emoji's existing URL and thumbnail, so no upload step
        // is involved.
        smileyPanel.setOnCustomEmojiItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                CustomEmojiItem customEmojiItem = ((CustomEmojiGridView) adapterView).data.get(position);
                if (customEmojiItem.isResource) {
                    Intent intent = new Intent(GroupMsgEditActivity.this, ExpressionManagerActivity.class);
                    startActivityForResult(intent, 255);
                } else {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject content = new JSONObject();
                    try {
                        jsonObject.put("content_type", 256);
                        content.put("media_filename", customEmojiItem.name);
                        content.put("media_filesize", 0);
                        content.put("media_type", ChatMediaType.MediaTypeImage.getValue());
                        content.put("media_down_url", customEmojiItem.url);
                        content.put("media_thumb", customEmojiItem.thumbnail);
                        jsonObject.put("content_desc", content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Shows the sending dialog; SendAsyncTask.onPostExecute closes it when the
                    // request finishes.
                    sendMsg(NBSJSONObjectInstrumentation.toString(jsonObject), true);
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
        smileyPanel.setEnableCustomEmoji(true);
        mediaPanel = (ChatMediaPanel) findViewById(R.id.chat_media_panel);
        chatBar = (ChatActionBar) findViewById(R.id.chat_action_bar);
        recordWaveView = (RecordWaveView) findViewById(R.id.chat_record_wave_view);

        // On this screen the media panel offers pictures only: video shooting and video loading
        // are both switched off.
        mediaPanel.setSmileyPanel(smileyPanel);
        mediaPanel.setCanVideo(false);
        mediaPanel.setOnlyPicture(true);
        mediaPanel.setLoadVideo(false);

        // The action bar receives every panel and the bottom layout so it can switch between them
        // and the keyboard. The record panel, media panel and action bar all share the one
        // chatSession created below.
        chatBar.setSmileyPanel(smileyPanel);
        chatBar.setBottomLayout(bottomLayout);
        chatBar.setMediaPanel(mediaPanel);
        chatBar.setChatRecordPanel(chatRecordPanel);
        chatBar.attachKeyBoardSwitchworkAround();

        chatSession = new ChatRoomSession();

        chatRecordPanel.setChatSession(chatSession);    //设置ChatSession对象
        mediaPanel.setChatSession(chatSession);
        mediaPanel.setImageForWhat(new ImageForGroupSend(getClass()));
        chatRecordPanel.setChatActionBar(chatBar);
        chatRecordPanel.setRecordWaveView(recordWaveView);
        chatRecordPanel.setOnChatRecordListener(this);

        chatBar.setChatSession(chatSession);
        chatBar.initListener(this);

        //检查是否可发文件
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        // The left button is hidden only when both user info and its config exist and the config
        // forbids documents. A null user info or null config leaves the button visible.
        if (userInfo != null && (userInfo.config != null && !userInfo.config.canUseDocument())) {
            chatBar.setLeftButton(View.GONE);
        }
    }

    private void initData() {
        // Prefers the Contacter list and derives IDs from it. For example, contacters with userIDs
        // 7 and 9 give userIDs {7, 9}, and the hint then shows a count of 2.
        contacterList = (ArrayList<Contacter>) getIntent().getSerializableExtra(EXTRA_CONTACTER);
        if (contacterList != null) {
            userIDs = new int[contacterList.size()];
            for (int i = 0; i < contacterList.size(); i++) {
                userIDs[i] = contacterList.get(i).userID;
            }
        } else {
            userIDs = getIntent().getIntArrayExtra(EXTRA_CONTACTER_IDS);
        }

        // With no recipients, the count text is not filled in and is not clickable, so the
        // recipient list cannot be opened.
        if (userIDs != null) {
            contacterCountTV.setText(getString(R.string.uc_group_msg_edit_contacter_hint, userIDs.length));
            contacterCountTV.setOnClickListener(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the first MediaContent in the delivered list is uploaded and sent. With three
        // items, indexes 1 and 2 are ignored.
        if (intent.hasExtra("extra_media_content_list")) {
            List<MediaContent> mediaContentList = (List<MediaContent>) intent.getSerializableExtra("extra_media_content_list");
            if (mediaContentList != null && !mediaContentList.isEmpty()) {
                MediaContent content = mediaContentList.get(0);
                // The upload is sent as content type 256, the same type used for pictures and
                // custom emoji; FSUploadTask shows its own dialog in this case.
                new FSUploadTask(content, 256).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
            }
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.common_back_btn) { //返回按钮
            onBackPressed();
        } else if (id == R.id.uc_group_send_edit_contacter_tv) {
            // Passes the full Contacter list when there is one; otherwise it wraps the bare ID
            // array in GetUserId, so the list screen gets recipients in whichever form this screen
            // received them.
            Intent intent = new Intent(this, UserListActivity.class);
            intent.putExtra("extra_from_class", getClass());
            if (contacterList != null) {
                intent.putExtra("extra_contacter_data", contacterList);
            } else {
                intent.putExtra("extra_getuserids_callback", new GetUserId(userIDs));
            }
            intent.putExtra("extra_title", getString(R.string.contact_title));
            startActivity(intent);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    // 权限申请
    private void reqPermissions() {
        // Storage, camera and microphone are requested on every create; they cover picture
        // picking, photo shooting and voice recording.
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO};

        new RxPermissions(GroupMsgEditActivity.this).request(permissions).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
            }
        });
    }

    @Override
    public void onVideoSend(MediaContent content) {
        // do nothing
    }

    @Override
    public void onImageSend(MediaContent content) {
        // do nothing
    }

    @Override
    public void onVoiceSend(MediaContent content) {
        // do nothing
    }

    @Override
    public void onMimeSend(TextContent content) {
        // do nothing
    }

    /**
     * Builds the text JSON, with the text style under content_desc, and sends it with a dialog.
     * The at-user list is not part of the group message.
     */
    @Override
    public void onTextSend(TextContent content, List<JID> atUserList) {
        JSONObject jsonObject = new JSONObject();
        JSONObject desc = new JSONObject();
        try {
            jsonObject.put("content_type", content.getType());
            jsonObject.put("content", content.getText());
            desc.put("text_style", content.getText_style());
            jsonObject.put("content_desc", desc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMsg(NBSJSONObjectInstrumentation.toString(jsonObject), true);
    }

    @Override
    public void onEmojiSend(EmojiContent content) {
        // do nothing
    }

    @Override
    public void onApiTextSend(APITextContent content) {
        // do nothing
    }

    @Override
    public void onStartRecord(Message message) {
        // do nothing
    }

    /**
     * A finished recording is turned into MediaContent from its file and uploaded as content type
     * 768. FSUploadTask opens the sending dialog before the upload starts.
     */
    @Override
    public void onFinishedRecord(Message message, String mediaFilePath) {
        MediaContent mediaContent = VoiceUtil.getMediaInfoOfVoice(mediaFilePath);
        new FSUploadTask(mediaContent, 768).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    @Override
    public void onCanceledRecord(Message message) {
        // do nothing
    }

    @Override
    public void noVolumeRecord(Message message) {

    }

    /**
     * The showDialog flag lets callers that already opened a dialog skip opening another. The
     * SendAsyncTask started here closes the current dialog in either outcome.
     */
    private void sendMsg(final String jsonContent, final boolean showDialog) {
        if (showDialog) {
            dialog = PromptUtil.showProgressMessage(getString(R.string.common_sending_msg), this, null);
        }

        new SendAsyncTask(new MyRunnable() {
            @Override
            public ReturnMessage run() {
                // The timestamp is in whole seconds: 5,999 ms since the epoch becomes 5. The call
                // runs in doInBackground, off the UI thread.
                return UCMessageClient.getInstance().sendGroupMsg((int) (System.currentTimeMillis() / 1000), userIDs, jsonContent);
            }
        }).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Does nothing when no dialog was ever shown or the current one is already dismissed.
     */
    private void closeDialog() {
        if ((dialog != null) && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The emoji manager returned OK, so the custom emoji set may have changed and the
            // panel is reloaded.
            case 255: {
                if (resultCode == RESULT_OK) {
                    smileyPanel.reloadCustomEmoji(false);
                }
            }
            break;
            // A chosen cloud file is sent as content type 65536. Its name, size and operator
            // fields come from the JSON string returned in the result intent.
            case 1014: {
                if (resultCode == RESULT_OK) {
                    String fileJsonString = data.getStringExtra("file_data_jsonstring");
                    CloudFileContent cloudFileContent = CloudFileUtil.getCloudFileContentByFileJson(fileJsonString);
                    JSONObject jsonObject = new JSONObject();
                    JSONObject desc = new JSONObject();
                    try {
                        jsonObject.put("content_type", 65536);
                        desc.put("media_filename", cloudFileContent.fileName);
                        desc.put("media_filesize", cloudFileContent.size);
                        NBSJSONObjectInstrumentation.init(cloudFileContent.detailContent);
                        desc.put("operatorId", cloudFileContent.operatorId);
                        desc.put("operatorName", cloudFileContent.operatorName);
                        jsonObject.put("content_desc", desc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendMsg(NBSJSONObjectInstrumentation.toString(jsonObject), true);
                }
            }
            break;
            // The photo just shot is read from the media panel's current shoot file name.
            case 2: { // 拍摄视频返回码
                if (resultCode == RESULT_OK) {
                    final String filePath = mediaPanel.getCurShootFileName();
                    // Nothing happens when the shot file name is empty or the file does not exist.
                    // Otherwise the photo is compressed before upload, and a failed compression
                    // closes the dialog and shows a toast.
                    if (!TextUtils.isEmpty(filePath) && FileUtil.fileExists(filePath)) {
                        // The dialog is opened here, before compression starts. For that reason
                        // the FSUploadTask below is created with showDialog false; sendMsg later
                        // runs without a dialog and SendAsyncTask closes this one.
                        dialog = PromptUtil.showProgressMessage(getString(R.string.common_sending_msg), GroupMsgEditActivity.this, null);

                        final OnTaskFinishListener listener = new OnTaskFinishListener<ReturnMessage>() {
                            public void onFinish(ReturnMessage rm) {
                                if (rm.isSuccessFul()) {
                                    MediaContent m = (MediaContent) rm.body;
                                    // rm.body holds the compressed picture's MediaContent, which
                                    // is uploaded and then sent as content type 256.
                                    new FSUploadTask(m, 256, false).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                                } else {
                                    PromptUtil.showToastMessage(getString(R.string.common_send_failure_msg), false);
                                    closeDialog();
                                }
                            }
                        };
                        new MediaCompressTask(this, MediaCompressTask.COMPRESS_TYPE_IMAGEPATH, listener, true).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, filePath); // 压缩并处理拍摄的图片
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    // 按键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }

    /**
     * Holds the blocking send call that SendAsyncTask runs on its worker thread.
     */
    interface MyRunnable {
        ReturnMessage run();
    }

    /**
     * Runs one MyRunnable off the UI thread and reports the ReturnMessage back on the UI thread.
     */
    class SendAsyncTask extends AsyncTask<Void, Void, ReturnMessage> {
        MyRunnable runnable;

        SendAsyncTask(MyRunnable runnable) {
            this.runnable = runnable;
        }

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            // A null runnable yields a null result, which onPostExecute treats as a failure.
            return runnable != null ? runnable.run() : null;
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            // The dialog is closed before either toast, whether the send succeeded or failed.
            closeDialog();
            // On success the group message list is opened. With FLAG_ACTIVITY_CLEAR_TOP, if that
            // list is already in the task, the activities above it are finished, including this
            // editor. The extra flag marks the new activity to be cleared when the task is reset.
            if (result != null && result.isSuccessFul()) {
                PromptUtil.showToastMessage(getString(R.string.common_sendok_msg), false);
                Intent intent = new Intent(GroupMsgEditActivity.this, GroupMsgListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            } else {
                PromptUtil.showToastMessage(getString(R.string.common_send_failure_msg), false);
            }
        }
    }

    @NBSInstrumented
    class FSUploadTask extends AsyncTask<Void, Integer, ReturnMessage> {
        MediaContent content;
        int     contentType;
        /**
         * Defaults to true. The photo path passes false because it has already opened the dialog
         * itself.
         */
        boolean showDialog = true;

        public FSUploadTask(MediaContent mContent, int contentType) {
            this.content = mContent;
            this.contentType = contentType;
        }

        @Override
        protected void onPreExecute() {
            if (showDialog) {
                // onPreExecute runs on the UI thread before doInBackground, so the dialog is
                // visible for the whole upload.
                dialog = PromptUtil.showProgressMessage(getString(R.string.common_sending_msg), GroupMsgEditActivity.this, null);
            }
        }

        public FSUploadTask(MediaContent mContent, int contentType, boolean showDialog) {
            this(mContent, contentType);
            this.showDialog = showDialog;
        }

        @Override
        protected ReturnMessage doInBackground(Void... params) {
            // The value in media_down_url is the source handed to fsUpload. The callback can fire
            // repeatedly, but only two events are forwarded: completion as 0 and failure as 1.
            return FileTransportManager.instance().fsUpload(content.getMedia_down_url(), 0, 8, new FileTransportFS.FSUploadCallBack() {
                public void callBack(long dataId, String url, String outFilePath, int state, int progress, String downloadUrl, String cvtDownloadURL) {
                    if (state == 0) {
                        if (progress >= 100) { //上传完毕
                            // The URL is replaced on the worker side before publishing, so the
                            // JSON built later on the UI thread carries the server's download URL
                            // instead of the source value.
                            content.setMedia_down_url(downloadUrl);
                            publishProgress(0);
                        }
                    } else if (state == 1) { // 上传失败
                        publishProgress(1);
                    }
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (values != null && values.length > 0) {
                // Builds the message from every media field, including thumb, thumb URL and
                // duration, and sends it without a new dialog. The dialog from onPreExecute, or
                // from the photo path, stays up until SendAsyncTask closes it.
                if (values[0] == 0) {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject desc = new JSONObject();
                    try {
                        jsonObject.put("content_type", contentType);
                        desc.put("media_filename", content.media_filename);
                        desc.put("media_filesize", content.media_filesize);
                        desc.put("media_type", content.media_type.getValue());
                        desc.put("media_down_url", content.media_down_url);
                        desc.put("media_thumb", content.media_thumb);
                        desc.put("media_thumb_url", content.media_thumb_url);
                        desc.put("media_duration", content.media_duration);
                        jsonObject.put("content_desc", desc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendMsg(NBSJSONObjectInstrumentation.toString(jsonObject), false);
                } else if (values[0] == 1) { // 上传失败
                    closeDialog();
                    PromptUtil.showToastMessage(getString(R.string.common_send_failure_msg), false);

                }
            }
        }
    }
}
