/*
 * Shows a grid of chat action tiles (conference, photo, camera, call, cloud file) and turns a tap
 * into the matching action: a dialog, a background task or an activity launch. setChatSession has
 * to run before any tap, because the click handler and the launch helpers read chatSession. It
 * also removes tiles that the session type or the user's configuration does not allow, and it
 * sizes the grid columns. The hosting Context is cast to Activity for every launch. Results come
 * back to that Activity under request codes 2, 3, 4, 100 and 101. ConfAddTask loads the chat
 * partner or discussion on a thread pool and then opens the add-conference screen.
 */
package com.sellelor.uc.activity.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnAsyncTaskFinishListener;
import com.sellelor.uc.activity.call.CallService;
import com.sellelor.uc.activity.call.TangCallUtil;
import com.sellelor.uc.activity.conf.AddConferenceActivity;
import com.sellelor.uc.activity.contact.ContacterTask;
import com.sellelor.uc.adapter.ChatMediaPanelAdapter;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatMediaPanel extends LinearLayout {

    private static final String TAG = "ChatMediaPanel";
    private GridView gridView;
    private List<ChatMedia> list;
    private ChatMediaPanelAdapter adapter;
    /**
     * Each tile object is kept in its own field so that setChatSession and setOnlyPicture can
     * remove or re-add it by identity, whatever its position in the list.
     */
    private ChatMedia confChatMedia; //会议
    private ChatMedia photoChatMedia; // 照片
    private ChatMedia shootChatMedia; // 拍照及视频
    private ChatMedia callChatMedia; // 通话
    private ChatMedia cloudChatMedia;//云盘
    /**
     * Absolute path of the temp file handed to the camera by shootImage. It is set before the
     * camera starts, so the host can read it through the getter when request code 2 returns.
     */
    private String curShootFileName;
    private Context mContext;
    private ChatRoomSession chatSession;
    /**
     * When false, the camera menu shows only the photo and cancel entries.
     */
    private boolean canVideo = true;
    /**
     * Passed to AlbumsActivity as extra_albums_is_load_video.
     */
    private boolean loadVideo = true;
    private boolean onlyPicture;
    private SmileyPanel smileyPanel;
    /**
     * May stay null; getImageForWhat then supplies a fresh ImageForChat.
     */
    private ImageForWhat imageForWhat;

    /**
     * The layout is inflated into this view before init, because initGridView looks up
     * R.id.gridView among the inflated children.
     */
    public ChatMediaPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.chat_media_panel, this, true);
        init();
    }

    public ChatMediaPanel(Context context) {
        this(context, null);
    }

    /**
     * Repeats the inflate-then-init sequence instead of delegating, so the same order must be kept
     * here.
     */
    public ChatMediaPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.chat_media_panel, this, true);
        init();
    }

    private void init() {
        initData();
        initGridView();
    }

    /**
     * The insertion order sets the initial tile order: conference, photo, shoot, call, cloud. The
     * first constructor argument is not read by the click dispatch.
     */
    private void initData() {
        list = new ArrayList<ChatMedia>();
        confChatMedia = new ChatMedia(1, R.drawable.app_panel_conf, R.string.chatmedia_conf_label);
        list.add(confChatMedia);
        photoChatMedia = new ChatMedia(2, R.drawable.app_panel_pic, R.string.chatmedia_photo_label);
        list.add(photoChatMedia);
        shootChatMedia = new ChatMedia(3, R.drawable.app_panel_video, R.string.chatmedia_shoot_label);
        list.add(shootChatMedia);
        callChatMedia = new ChatMedia(4, R.drawable.app_panel_phone_call,
                R.string.chatmedia_audiocall_label);
        list.add(callChatMedia);
        cloudChatMedia = new ChatMedia(5, R.drawable.app_panel_cloud,
                R.string.chatmedia_cloud_label);
        list.add(cloudChatMedia);
    }

    private void initGridView() {
        // The adapter receives this same list instance, so later removals and additions show up
        // once notifyDataSetChanged is called.
        adapter = new ChatMediaPanelAdapter(mContext, list);
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every exit path, including the early returns, calls onItemClickExit so that it
                // pairs with this enter call.
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                // Dispatch goes by the tile's drawable id, not by position, because pruning shifts
                // positions. For example, with the conference tile removed, position 0 is the
                // photo tile.
                ChatMedia chatMedia = list.get(position);
                if (chatMedia.imgId == R.drawable.app_panel_conf) {
                    if (chatSession.cannotCreateConf()) {
                        NBSActionInstrumentation.onItemClickExit();
                        return;
                    }
                    new ConfAddTask(getContext(), chatSession)
                            .executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                } else if (chatMedia.imgId == R.drawable.app_panel_pic) {
                    chooseImage();
                } else if (chatMedia.imgId == R.drawable.app_panel_video) {
                    // The menu entries are string resource ids, and mediaMenuClickListener
                    // compares its "which" against these same ids. The capacity of 3 covers the
                    // longest menu: photo, video and cancel.
                    List<Integer> menuIdList = new ArrayList<Integer>(3);
                    menuIdList.add(R.string.chatmedia_shoot_photo);
                    if(canVideo)
                    {
                        menuIdList.add(R.string.chatmedia_video_capture_label);
                    }
                    menuIdList.add(R.string.msg_cancel_menu_title);
                    // Camera permission is checked before the menu opens, so a denied user gets an
                    // alert instead of a menu. shootImage checks the permission again on its own.
                    boolean hasPermesion = DeviceUtil.checkDeviceCameraPermission();
                    if (!hasPermesion) {
                        PromptUtil.showAlertMessage(mContext.getString(R.string.uc_camera_shoot_start_failed),
                                mContext.getString(R.string.no_camera_open_permission_operation_tip),
                                mContext);
                        NBSActionInstrumentation.onItemClickExit();
                        return;
                    }
                    PromptUtil.showMsgMenu(null, menuIdList, mContext, new mediaMenuClickListener(), false);
                } else if (chatMedia.imgId == R.drawable.app_panel_phone_call) {
                    if (chatSession.isSingleChat()) {
                        // A call starts at once only when the partner's contact data is already
                        // synced. Otherwise the contact is fetched first while a progress popup
                        // covers the panel.
                        if (chatSession.hasSyncContacterInfo) {
                            TangCallUtil.startSingleCall((Activity) getContext(), chatSession.getChatToContactor());
                        } else {
                            final PopupWindow pop = PromptUtil.showProgressMsg(getContext(),
                                    ChatMediaPanel.this,
                                    getContext().getString(R.string.contact_start_loading_data));
                            ContacterTask<Contacter> task = new ContacterTask<Contacter>(null,
                                    chatSession.getIdentifyFromChatSessionID(),
                                    new OnAsyncTaskFinishListener<Contacter>() {
                                @Override
                                public void onFinish(Contacter result, Object param) {
                                    if (pop != null && pop.isShowing()) {
                                        pop.dismiss();
                                    }
                                    // The flag is set so that later taps on the call tile skip the
                                    // fetch and call directly.
                                    chatSession.hasSyncContacterInfo = true;
                                    chatSession.setChatToObj(result);
                                    TangCallUtil.startSingleCall((Activity) getContext(), chatSession.getChatToContactor());
                                }
                            });
                            task.setQueryLocalFirst(false);
                            task.setErrListener(new ContacterTask.OnFailureListener() {
                                @Override
                                public void onErr() {
                                    if (pop != null && pop.isShowing()) {
                                        pop.dismiss();
                                    }
                                    // A failed fetch still starts the call, using whatever contact
                                    // chatSession already holds.
                                    TangCallUtil.startSingleCall((Activity) getContext(), chatSession.getChatToContactor());
                                }
                            });
                            task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        }
                    } else {
                        // Chats that are not single chats hand the whole session to CallService.
                        CallService.startUpCall(getContext(), chatSession);
                    }
                } else if (chatMedia.imgId == R.drawable.app_panel_cloud) {
                    // The chosen cloud file is delivered to the hosting Activity, not to this
                    // panel.
                    CloudFileManager.getInstance().selectFile((Activity) getContext());
                }
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }

    /**
     * Pruning is one-way for every tile except cloud, which is re-added when allowed, and
     * re-adding appends it at the end. A second call with a more permissive session therefore
     * cannot bring back the conference, call, photo or shoot tiles.
     */
    public void setChatSession(ChatRoomSession chatSession) {
        this.chatSession = chatSession;
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // Conference and app chats lose both the conference and call tiles, whatever the user's
        // configuration says.
        if (chatSession.isConfChat() || chatSession.isAppChat()) {
            if (list.contains(confChatMedia)) {
                list.remove(confChatMedia);
            }
            if (list.contains(callChatMedia)) {
                list.remove(callChatMedia);
            }
        }
        // Without user configuration, no permission-based pruning happens and those tiles stay.
        if (user != null && user.config != null) {
            if (!user.config.canUseConf() && list.contains(confChatMedia)) {
                list.remove(confChatMedia);
            }
            if (!user.config.canUseCall() && list.contains(callChatMedia)) {
                list.remove(callChatMedia);
            }
            // Photo and camera tiles are both governed by the document permission.
            if(!user.config.canUseDocument())
            {
                if(list.contains(photoChatMedia))
                    list.remove(photoChatMedia);
                if(list.contains(shootChatMedia))
                    list.remove(shootChatMedia);
            }
        }

        if(chatSession.canSelectCloudFile()){
            if(!list.contains(cloudChatMedia)){
                list.add(cloudChatMedia);
            }
        }else{
            if(list.contains(cloudChatMedia)){
                list.remove(cloudChatMedia);
            }
        }

        if (chatSession.conversationType == Constants.SESSION_TYPE_CLOUDCHAT){
            if (list.contains(callChatMedia)) {
                list.remove(callChatMedia);
            }
        }
        // Columns are capped at 4. Five tiles give 4 columns with the fifth tile wrapping to a
        // second row, and three tiles give 3 columns. An empty list leaves the previous column
        // count in place.
        if(list!=null&&!list.isEmpty())
        {
            if(list.size()>4)
                gridView.setNumColumns(4);
            else
                gridView.setNumColumns(list.size());
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reports false when pruning removed every tile, so the caller can tell the panel has nothing
     * to offer.
     */
    public boolean isAvailable() {
        return !list.isEmpty();
    }

    public String getCurShootFileName() {
        return curShootFileName;
    }

    public void setCurShootFileName(String curShootFileName) {
        this.curShootFileName = curShootFileName;
    }

    public SmileyPanel getSmileyPanel() {
        return smileyPanel;
    }

    public void setSmileyPanel(SmileyPanel smileyPanel) {
        this.smileyPanel = smileyPanel;
    }

    /**
     * Request code 4 identifies the recorded video in the host's onActivityResult.
     */
    public void captureVideoIntent() {
        Intent addVideoIntent = new Intent(getContext(), VideoCaptureActivity.class);
        addVideoIntent.putExtra("extra_chat_session", chatSession);
        ((Activity) getContext()).startActivityForResult(addVideoIntent, 4);
    }

    /**
     * Does nothing beyond the storage alert when external storage is missing.
     */
    public void chooseImage() {
        if (hasSdcard()) {
            Intent intent = new Intent(getContext(), AlbumsActivity.class);
            setChatExtra(intent);
            intent.putExtra("extra_media_type", 1);
            intent.putExtra("extra_chat_session", chatSession);
            intent.putExtra("extra_image_for_what", getImageForWhat());
            intent.putExtra("extra_albums_is_load_video", isLoadVideo());
            // App chats start the album for a result under code 100 with the CHOOSE_IMG action.
            // Other chats start it without a result, so nothing returns to the host from that
            // branch.
            if (chatSession.isAppChat()) {
                intent.putExtra("picture_picken_action_name", AlbumsActivity.PicturePickenAction.CHOOSE_IMG.getValue());
                ((Activity) getContext()).startActivityForResult(intent, 100);
            } else {
                ((Activity) getContext()).startActivity(intent);
            }
        }
    }

    public ImageForWhat getImageForWhat() {
        // The fallback is created on every call and is not stored in the field.
        return imageForWhat == null ? new ImageForChat() : imageForWhat;
    }

    public void setImageForWhat(ImageForWhat imageForWhat) {
        this.imageForWhat = imageForWhat;
    }

    public boolean isLoadVideo() {
        return loadVideo;
    }

    public void setLoadVideo(boolean loadVideo) {
        this.loadVideo = loadVideo;
    }

    /**
     * Opens the album in TAKE_IMG mode under request code 101. No session extras are attached
     * here, unlike chooseImage.
     */
    public void takeImageByAlbumView() {
        if (hasSdcard()) {
            Intent intent = new Intent(getContext(), AlbumsActivity.class);
            intent.putExtra("picture_picken_action_name", AlbumsActivity.PicturePickenAction.TAKE_IMG.getValue());
            ((Activity) getContext()).startActivityForResult(intent, 101);
        }
    }

    public void shootImage() {
        LogUtil.i(TAG, "shootImage");
        if (hasSdcard()) {
            if (!DeviceUtil.checkDeviceCameraPermission()) {
                UCPermission.showDeniedToast(6);
            } else {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                StrictMode.setVmPolicy(builder.build());
                // App chats take the photo through the album screen instead of the system camera.
                if (chatSession.isAppChat()) {
                    takeImageByAlbumView();
                } else {
                    Intent capIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The path is the temp directory plus a random UUID plus ".jpg", which gives
                    // each shot a unique name. It is stored before the file exists.
                    curShootFileName = Configuration.getTempDirectoryPath() + UniqueKeyUtil.generateRandomUUID()
                    + ".jpg";
                    File tempFile = new File(curShootFileName);
                    // If creating the file fails, the exception is logged and the camera is not
                    // launched, but curShootFileName already points at the new path.
                    try {
                        tempFile.createNewFile();
                        Uri uri = Uri.fromFile(tempFile);
                        capIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        ((Activity) getContext()).startActivityForResult(capIntent, 2);
                    } catch (Exception e) {
                        LogUtil.e(TAG, "shootImage->io exception: %s", e.getMessage());
                    }
                }
            }
        }
    }

    public void shootVideo() {
        LogUtil.d(TAG, "shootVideo");
        if (hasSdcard()) {
            Intent capIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // set max record time(second)
            capIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
            // In MediaStore, quality 1 requests high quality (0 is low). The limit above caps
            // recording at 60 seconds.
            capIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // set to quick capture video
            capIntent.putExtra("android.intent.extra.quickCapture", true);
            // If no installed app handles video capture, nothing is launched and the user is not
            // told.
            if (capIntent.resolveActivity(getContext().getPackageManager()) != null) {
                ((Activity) getContext()).startActivityForResult(capIntent, 3);
            }
        }
    }

    /**
     * Every launch path is gated on this check, which shows the storage-missing alert itself, so
     * callers only need to check the boolean.
     */
    private boolean hasSdcard() {
        boolean exists = false;
        if (!DeviceUtil.hasSDCard()) {
            LogUtil.w(TAG, "hasSdcard->sdcard not found");
            PromptUtil.showAlertMessage(null, getContext().getString(R.string.common_sdcard_notfound_msg),
                    getContext());
        } else {
            exists = true;
        }
        return exists;
    }

    /**
     * Copies the session identity and state into the intent extras for the album screen.
     */
    private void setChatExtra(Intent intent) {
        intent.putExtra("extra_session_id", chatSession.chatSessionID);
        intent.putExtra("extra_session_title", chatSession.sessionTitle);
        intent.putExtra("extra_conversation", chatSession.conversation);
        intent.putExtra("extra_chat_tojid", chatSession.toJID);
        intent.putExtra("no_send_msg", chatSession.noSendMsg);
        intent.putExtra("extra_conf_id", chatSession.confId);
    }

    /**
     * Describes one tile. imgId doubles as the click dispatch key, so two tiles with the same
     * drawable would run the same branch.
     */
    public static class ChatMedia {
        public int id;
        public int imgId;
        public int txtId;

        public ChatMedia(int id, int imgId, int txtId) {
            this.id = id;
            this.imgId = imgId;
            this.txtId = txtId;
        }

    }

    public boolean isCanVideo() {
        return canVideo;
    }

    public void setCanVideo(boolean canVideo) {
        this.canVideo = canVideo;
    }

    /**
     * A non-static inner class, so onPostExecute can reach the panel's mContext and getContext().
     * Its own chatSession field hides the panel's field.
     */
    class ConfAddTask extends AsyncTask<Void, Void, Object> {
        private ChatRoomSession chatSession;
        private Context context;

        private ConfAddTask(Context context, ChatRoomSession chatSession) {
            this.chatSession = chatSession;
            this.context = context;
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Stays null when the lookup fails or the session is neither single, group nor
            // conference. Null makes onPostExecute show the failure toast.
            Object data = null;
            if (chatSession.isSingleChat()) {
                ReturnMessage rm = ContacterMgr.getInstance()
                        .getContacterCard(chatSession.getToId());
                if (rm.isSuccessFul()) {
                    Contacter contacter = (Contacter) rm.body;
                    // The single contact is wrapped in a one-element ArrayList so that
                    // onPostExecute can put it as a list extra.
                    List<Contacter> contacterList = new ArrayList<Contacter>(1);
                    contacterList.add(contacter);
                    data = contacterList;
                }
            } else if (chatSession.isGroupChat() || chatSession.isConfChat()) {
                ReturnMessage rm = DiscussionMgr.getInstance()
                        .getDiscussionGroup(chatSession.getToId());
                if (rm.isSuccessFul()) {
                    data = rm.body;
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (result == null) {
                LogUtil.w(TAG, "onPostExecute->result is null");
                PromptUtil.showToastMessage(
                        context.getString(R.string.common_operate_failure_msg), context, false);
            } else {
                Intent intent = new Intent(mContext, AddConferenceActivity.class);
                intent.putExtra("extra_from_chat_room", true);
                if (chatSession.conversationType == Constants.SESSION_TYPE_SINGLECHAT) {
                    @SuppressWarnings("unchecked")
                    List<Contacter> contacterList = (List<Contacter>) result;
                    intent.putExtra("extra_contacter_list", (ArrayList<Contacter>) contacterList);
                } else if (chatSession.isGroupChat() || chatSession.isConfChat()) {
                    intent.putExtra("extra_discussion", (Discussion) result);
                }
                getContext().startActivity(intent);
                super.onPostExecute(result);
            }
        }

    }

    /**
     * Routes the camera menu choice. Photo goes to shootImage and video goes to the in-app
     * recorder after an audio permission check. The cancel entry matches neither branch and only
     * dismisses.
     */
    private class mediaMenuClickListener implements OnMenuClickListener {

        @Override
        public void onClick(Dialog dialog, int which) {
            if (which == R.string.chatmedia_shoot_photo) {
                shootImage();
            } else if (which == R.string.chatmedia_video_capture_label) {
                boolean hasAudioPermission = DeviceUtil.checkAudioPermission(mContext);
                // With audio permission missing, the method returns before the dismiss below, so
                // the menu dialog stays open behind the alert.
                if (!hasAudioPermission) {
                    PromptUtil.showAlertMessage(mContext.getString(R.string.uc_camera_shoot_start_failed),
                            mContext.getString(R.string.uc_camera_shoot_no_record_permission),
                            mContext);
                    return;
                }
                captureVideoIntent();
            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }

    public boolean isOnlyPicture() {
        return onlyPicture;
    }

    public void setOnlyPicture(boolean onlyPicture) {
        this.onlyPicture = onlyPicture;
        // True replaces all tiles with photo and shoot in 2 columns. False changes only the flag
        // and does not restore any tiles.
        if (onlyPicture) {
            list.clear();
            list.add(photoChatMedia);
            list.add(shootChatMedia);
            gridView.setNumColumns(list.size());
            adapter.notifyDataSetChanged();
        }
    }
}
