/*
 * Shows chat images in a swipeable full-screen pager and lets the user save the current image to
 * the phone's gallery. The image list either arrives ready-made in the launching intent or, by
 * default, is built on a background thread by initData and its two parsers. initData flattens a
 * message list pulled from the application cache, and the parsers also pick the starting page from
 * the clicked message. showMedia then builds an adapter over that list, wires tap, long-press,
 * page-change and download-finished listeners, and opens the pager at currentItem. Failures show a
 * prompt whose dismissal finishes the activity.
 */
package com.sellelor.uc.activity.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.external.touchgallery.GalleryWidget.BasePagerAdapter;
import com.sellelor.external.touchgallery.GalleryWidget.GalleryViewPager;
import com.sellelor.external.touchgallery.GalleryWidget.UrlPagerAdapter;
import com.sellelor.external.touchgallery.TouchView.OnDownLoadOverListener;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.APIMessageSender;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.MimeMsgUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.sdk.UCSDK;
import com.sellelor.uc.thrift.APIFileDetailType;
import com.sellelor.uc.thrift.APIImageContent;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.thrift.TextContent;
import com.sellelor.uc.thrift.TextContentType;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * FileName: ViewImageActivity.java
 */
@SuppressWarnings("deprecation")
@NBSInstrumented
public class ViewImageActivity extends BaseActivity implements View.OnClickListener {
    static final String TAG = ViewImageActivity.class.getSimpleName();
    
    public NBSTraceUnit _nbs_trace;
    
    /**
     * Images shown by the pager, in page order; filled by initData or taken from the intent, and
     * indexed both by currentItem and by the adapter's current position.
     */
    List<MediaContent> mediaList;
    
    GalleryViewPager viewPager;
    
    /**
     * Request code passed to startActivityForResult when the menu's forward button opens the
     * contact picker.
     */
    final static int REQUESTCODE_SELECT_CONTACTER = 1;
    
    /**
     * Page to open first. Each loader sets it to mediaList.size() just before adding the clicked
     * image, so it equals that image's index; it stays 0 when nothing matches.
     */
    int currentItem;
    
    MsgPopupMenu pMenu;
    
    UrlPagerAdapter<MediaContent> pagerAdapter;
    
    /**
     * This activity, used as the Context inside listeners and tested for null before any UI is
     * shown.
     */
    Context instance;
    
    Dialog dialog;
    
    Message msg;
    
    /**
     * Message the user tapped, read from the intent; used to choose the starting page and to match
     * finished downloads for the clipboard copy.
     */
    Message clickedMsg;
    
    /**
     * Position of the tapped image inside a multi-image message. The MIME parser compares it with
     * the raw part index, which also counts non-image parts, while the hybrid parser compares it
     * with a counter of images only.
     */
    int customIndex;
    
    /**
     * When true, a finished download that matches the clicked message copies its local path to the
     * clipboard.
     */
    boolean clipMsgFlag = false;
    
    /**
     * Only when this is true does parseHybridTextContent compare customIndex to choose the
     * starting page.
     */
    private boolean isFromHybirdMsg;// 是否是乱序消息的大图
    
    private RelativeLayout titleLayout;
    
    private TextView titleTv;
    
    private ImageView backBtn;
    
    /**
     * When true, the title bar is made visible to show "position/total" and the back button gets a
     * click listener.
     */
    private boolean isShowTitle = false;// 是否需要展示查看大图title
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_image_view);
        
        // Must be set before findView, because findView can call showMedia directly, and showMedia
        // returns early while instance is null.
        instance = this;
        findView();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    private void findView() {
        viewPager = (GalleryViewPager) findViewById(R.id.albums_gallery_view);
        // Keeps up to three pages on each side of the visible one alive, so nearby images stay
        // loaded while swiping.
        viewPager.setOffscreenPageLimit(3);
        titleLayout = (RelativeLayout) findViewById(R.id.image_title);
        titleTv = (TextView) findViewById(R.id.common_title_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        // All extras are read before loading starts, because DataLoadTask and the parsers depend
        // on clickedMsg, customIndex and the flags.
        clickedMsg = (Message) getIntent().getSerializableExtra("extra_message");
        customIndex = getIntent().getIntExtra("extra_custom_index", 0);
        clipMsgFlag = getIntent().getBooleanExtra("extra_clip_Msg_Flag", false);
        isFromHybirdMsg = getIntent().getBooleanExtra("extra_is_from_hybirdtext", false);
        isShowTitle = getIntent().getBooleanExtra("extra_is_show_title", false);
        
        // Defaults to true, which loads from the cache in the background. When it is false and no
        // list extra is present, nothing is shown and no error appears.
        if (getIntent().getBooleanExtra("extra_need_data", true)) {
            new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        } else {
            if (getIntent().hasExtra("extra_media_content_list")) {
                mediaList = (List<MediaContent>) getIntent().getSerializableExtra("extra_media_content_list");
                // An index outside the list is only logged by showMedia; the pager then stays on
                // its default page.
                currentItem = getIntent().getIntExtra("extra_current_index", 0);
                showMedia();
            }
        }
        
        if (isShowTitle) {
            titleLayout.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(this);
        }
    }
    
    private void updateTitle(int pageIndex) {
        // The page index starts at 0, so the third page of five shows "3/5".
        String text = (pageIndex + 1) + "/" + mediaList.size();
        titleTv.setText(text);
    }
    
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        // The options button toggles the menu. Without an adapter or list it shows the not-found
        // prompt, which closes the viewer when dismissed.
        if (viewId == R.id.common_option_btn) {
            if (pMenu != null && pMenu.isShowing()) {
                pMenu.dismiss();
            } else if (pagerAdapter != null && mediaList != null) {
                showOptionsMenu();
            } else {
                showErrorMsg(getString(R.string.chat_mediaview_notfound_msg));
            }
        } else if (viewId == R.id.common_back_btn) {
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    private void showMedia() {
        // Guards against a missing list or pager, or a null activity reference, before building
        // the adapter.
        if (instance == null || mediaList == null || viewPager == null) {
            LogUtil.w(TAG, "showErrorMsg->activity has been destroyed");
            return;
        }
        
        pagerAdapter = new UrlPagerAdapter<MediaContent>(this, mediaList) {
            
            @Override
            public String getMediaPathOrUrl(MediaContent media) {
                // Rewrites media_down_url in place through replaceFsUrl and returns "" when the
                // rewritten URL is null.
                String result = "";
                media.media_down_url = UCSDK.replaceFsUrl(media.media_down_url);
                if (media.media_down_url != null) {
                    result = media.media_down_url;
                }
                return result;
            }
            
            // 1 for images, 3 for anything else
            @Override
            public int getMediaType(MediaContent media) {
                return media.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue() ? 1 : 3;
            }
            
            @Override
            public boolean isGifMedia(MediaContent media) {
                // GIF detection is only attempted for entries whose type maps to 1, meaning
                // images.
                return getMediaType(media) == 1 && ImageUtil.isGifImage(media);
            }
        };
        
        // Each page change refreshes the "position/total" title.
        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() {
            @Override
            public void onItemChange(int currentPosition) {
                LogUtil.d(TAG, "itemChange: " + currentPosition);
                updateTitle(currentPosition);
            }
        });
        
        pagerAdapter.setDownLoadOverListener(new OnDownLoadOverListener() {
            @Override
            public void notifyDownLoadOver(String downloadUrl, String localPath) {
                // The download finished after the activity reference was cleared, so the callback
                // only logs.
                if (instance == null) {
                    LogUtil.i(TAG, "notifyDownloadOver->activity already finished, url = %s, localPath = %s", downloadUrl, localPath);
                } else {
                    // 下载成功,如果点击复制到剪切板,将其赋值.
                    if (null == clickedMsg) {
                        // With no clicked message there is nothing to compare the download URL
                        // against.
                        return;
                    } else {
                        Object obj = clickedMsg.getChatContent();
                        if (obj instanceof MediaContent) {
                            MediaContent content = (MediaContent) obj;
                            content.media_down_url = UCSDK.replaceFsUrl(content.media_down_url);
                                                        
                            // Requires both URLs to be non-empty and the clip flag to be set; the
                            // match is exact string equality after replaceFsUrl.
                            if (!StringUtil.isEmpty(content.media_down_url) && !StringUtil.isEmpty(downloadUrl) && clipMsgFlag) {
                                if (content.media_down_url.equals(downloadUrl)) {
                                    DeviceUtil.copyTextToClipboard(localPath);
                                    String clipMsgString = instance.getString(R.string.chat_image_copy_to_clip__msg);
                                    PromptUtil.showToastMessage(clipMsgString, instance, false);
                                }
                            }
                        } else if (obj instanceof APIImageContent) {
                            APIImageContent content = (APIImageContent) obj;
                            if (!StringUtil.isEmpty(content.mediaId) && !StringUtil.isEmpty(downloadUrl)) {
                                String apiDownloadUrl = content.mediaId;
                                // For the FS detail type, mediaId is a file id resolved to a URL
                                // by fsGetUrlByFid. If that lookup fails, the raw mediaId is
                                // compared instead and usually won't match.
                                if (content.detailType == APIFileDetailType.FSType.getValue()) {
                                    ReturnMessage rm = FileTransportManager.instance().fsGetUrlByFid(content.mediaId);
                                    if (rm.isSuccessFul()) {
                                        apiDownloadUrl = (String) rm.body;
                                    }
                                }
                                
                                if (clipMsgFlag && apiDownloadUrl.equals(downloadUrl)) {
                                    DeviceUtil.copyTextToClipboard(localPath);
                                    String clipMsgString = instance.getString(R.string.chat_image_copy_to_clip__msg);
                                    PromptUtil.showToastMessage(clipMsgString, instance, false);
                                }
                            }
                        }
                    }
                    
                }
            }
        });
        
        // A single tap on an image closes the viewer.
        pagerAdapter.setOnItemClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                onBackPressed();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        
        // A long press toggles the same options menu as the button. It returns false, so the event
        // is not marked as consumed.
        pagerAdapter.setOnItemLongClickListener(new View.OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                if (pMenu != null && pMenu.isShowing()) {
                    pMenu.dismiss();
                } else if (pagerAdapter != null && mediaList != null) {
                    showOptionsMenu();
                } else {
                    showErrorMsg(getString(R.string.chat_mediaview_notfound_msg));
                }
                NBSActionInstrumentation.onLongClickEventExit();
                return false;
            }
        });
        
        // The adapter is attached before setCurrentItem, since the pager can only move to a page
        // that its adapter already provides.
        viewPager.setAdapter(pagerAdapter);
        
        if (currentItem >= 0 && currentItem < mediaList.size()) {
            viewPager.setCurrentItem(currentItem);
        } else {
            LogUtil.w(TAG, "showMedia->invalid currentItem: %d", currentItem);
        }
    }
    
    /**
     * Runs on a worker thread. It walks the cached messages in order: image MediaContent is added
     * directly, MIME and hybrid text are expanded into their images, APIImageContent is converted,
     * and other media types are skipped. Example: messages [image A, MIME text with parts (text,
     * image B, image C)], the clicked message is the MIME one and customIndex is 2. Part 2 matches
     * when mediaList holds only A, so currentItem becomes 1 (image B). The list ends as [A, B, C].
     */
    private void initData() {
        
        List<Message> msgList = (List<Message>) MyApplication.getInstance().pullFromCache("extra_view_medialist");
        // A fresh list is created even when the cache is empty, so onPostExecute sees size 0 and
        // shows the not-found prompt.
        mediaList = new ArrayList<MediaContent>();
                
        if (msgList != null && msgList.size() > 0) {
            for (Message msg : msgList) {
                if (msg.getChatContent() instanceof MediaContent) {
                    MediaContent content = (MediaContent) msg.getChatContent();
                    if (content.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue()) {
                        if (msg.equals(clickedMsg)) {
                            // The current size, taken before the add, is the index the clicked
                            // image will occupy.
                            currentItem = mediaList.size();
                            LogUtil.i(TAG, "initData->currentItem = %d", currentItem);
                        }
                        mediaList.add(content);
                    } 
                } else if (msg.getChatContent() instanceof TextContent) {
                    TextContent content = (TextContent) msg.getChatContent();
                    if (content.type == TextContentType.MimeText.getValue()) {
                        // Tells the parser whether this is the clicked message, so it can use
                        // customIndex to set currentItem.
                        parseMimeContent(content.text, msg.equals(clickedMsg));
                    }else if(content.type == TextContentType.HybridText.getValue() ){
                        parseHybridTextContent(msg);
                    }
                }

                // Wraps the API image as a MediaContent image, with its URL built from the file id
                // and detailType narrowed to short.
                if (msg.getChatContent() instanceof APIImageContent) {
                    APIImageContent data = (APIImageContent) msg.getChatContent();
                    MediaContent content = new MediaContent();
                    content.media_down_url = APIMessageSender.getUrlByFid(data.mediaId, (short) data.detailType);
                    content.media_down_url = UCSDK.replaceFsUrl(content.media_down_url);
                    content.media_type = ChatMediaType.MediaTypeImage;
                    
                    if (msg.equals(clickedMsg)) {
                        currentItem = mediaList.size();
                        LogUtil.i(TAG, "initData->currentItem = %d", currentItem);
                    }
                    mediaList.add(content);
                    
                }
            }
            
            // The cache entry is removed only when a non-empty list was found, so a later load of
            // the same key finds nothing.
            MyApplication.getInstance().removeFromCache("extra_view_medialist");
        }
        
    }
    
    /**
     * The text is a JSON array of objects with a "type" field. Entries of type 1 carry a Base64
     * "url" inside "value", which is decoded and added as an image. index counts only type-1
     * entries, so for [text, image, image] with customIndex 1, the second image is the one
     * matched. Any exception stops the rest of that message but keeps images already added, and
     * the raw text is logged.
     */
    private void parseHybridTextContent(Message msg){
        TextContent textContent = (TextContent) msg.getChatContent();
        if (null != textContent) {
            try {
                JSONArray jsonArray = NBSJSONArrayInstrumentation.init(textContent.getText());
                if (jsonArray != null) {
                    int index = 0;// 计算当前图片在gridlayout中是第几个，第一个为0.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        int type = jsonObject.getInt("type");
                        if (type == 1) {
                            JSONObject value = jsonObject.getJSONObject("value");
                            String base64Url = value.getString("url");
                            // base64解码
                            byte[] base64decodeBts = Base64.decode(base64Url, Base64.DEFAULT);
                            // new String(byte[]) decodes with the platform default charset.
                            String decodeUrl = new String(base64decodeBts);// base64解码后得到url地址.

                            MediaContent md = new MediaContent();
                            md.media_down_url = decodeUrl;
                            md.media_down_url = UCSDK.replaceFsUrl(md.media_down_url);
                            md.media_type = ChatMediaType.MediaTypeImage;
                            if (isFromHybirdMsg) {
                                if (index == customIndex && msg.equals(clickedMsg)) {
                                    currentItem = mediaList.size();
                                    LogUtil.i(TAG, "initData->currentItem = %d", currentItem);
                                }
                            }
                            index++;
                            mediaList.add(md);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "msg content is err:" + textContent.getText());
            }
        } else {
            LogUtil.e(TAG, "content is null");
        }
    }
    
    /**
     * i counts every MIME part, including non-images, so customIndex must refer to the raw part
     * position. Parse errors are caught and logged, and images added before the error are kept.
     */
    private void parseMimeContent(final String content, boolean equalMsgFlag) {
        try {
            List<Object> contentList = MimeMsgUtil.parseMimeContent(content);
            int len = contentList.size();
            
            for (int i = 0; i < len; i++) {
                Object obj = contentList.get(i);
                if (obj instanceof MediaContent) {
                    MediaContent c = (MediaContent) obj;
                    if (c.media_type.getValue() == ChatMediaType.MediaTypeImage.getValue()) {
                        c.media_down_url = UCSDK.replaceFsUrl(c.media_down_url);
                        LogUtil.d(TAG, "parseMimeContent->i = %d, downUrl = %s", i, c.media_down_url);
                        if (equalMsgFlag && i == customIndex) {
                            currentItem = mediaList.size();
                            LogUtil.i(TAG, "parseMimeContent->currentItem = %d", currentItem);
                        }
                        mediaList.add(c);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "parseMimeContent->exception: %s", e.getLocalizedMessage());
        }
        
    }
    
    /**
     * A URL starting with "/" is treated as a local path and returned as is. Otherwise the cached
     * file is looked up under the user image directory as the MD5 of the URL plus ".jpg". The
     * result is null when that file does not exist.
     */
    private String getMediaPath(MediaContent c) {
        String mPath = null;
        c.media_down_url = UCSDK.replaceFsUrl(c.media_down_url);
        if (c.media_down_url.startsWith("/")) {
            mPath = c.media_down_url;
        } else {
            String localPath = Configuration.getUserImageDirectoryPath() + UniqueKeyUtil.generateMD5(c.media_down_url) + ".jpg";
            if (FileUtil.fileExists(localPath)) {
                mPath = localPath;
            }
        }
        return mPath;
    }
    
    private void showErrorMsg(String errorMsg) {
        if (instance == null) {
            LogUtil.w(TAG, "showErrorMsg->activity has been destroyed");
        } else {
            LogUtil.i(TAG, "showErrorMsg->errorMsg: %s", errorMsg);
            // Dismissing the prompt finishes the activity, so every not-found case closes the
            // viewer.
            PromptUtil.showProgressResult(instance, errorMsg, -1, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LogUtil.d(TAG, "showErrorMsg->dialog dismiss");
                    finish();
                }
            });
        }
    }
    
    private void showOptionsMenu() {
        // A new menu is built on each call. The click listener dismisses it and sets pMenu to
        // null, which lets the toggle checks treat the menu as closed.
        pMenu = new MsgPopupMenu(this);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                LogUtil.d(TAG, "showOptionsMenu->onClick");
                final int id = v.getId();
                
                if (id == R.id.common_menu_btn1) { // save
                    saveToDCIM();
                } else if (id == R.id.common_menu_btn2) { // forward
                    Intent intent = new Intent(instance, SelectContacterActivity.class);
                    startActivityForResult(intent, REQUESTCODE_SELECT_CONTACTER);
                }
                
                pMenu.dismiss();
                pMenu = null;
                NBSActionInstrumentation.onClickEventExit();
            }
        };
        // Only the first menu entry, labelled save, is set here.
        pMenu.setTitle("");
        pMenu.setMenu1(getString(R.string.chat_mediaview_menu_save_title), listener);
        pMenu.show();
    }
    
    private void saveToDCIM() {
        // Uses the adapter's current position rather than currentItem, so the save follows the
        // user's swipes.
        MediaContent c = mediaList.get(pagerAdapter.getCurrentPosition());
        String mPath = getMediaPath(c);
        
        ReturnMessage rm = ImageUtil.saveToDCIM(instance, mPath);
        // saveToDCIM's error codes map to prompts: -1 is general failure, 201 full storage, 202
        // missing storage, 203 image not found, and 0 success. Any other code shows nothing.
        switch (rm.errorCode) {
            case -1:
                PromptUtil.showToastMessage(getString(R.string.chat_media_save_failure_msg), instance, true);
                break;
            
            case 201:
                PromptUtil.showToastMessage(getString(R.string.common_sdcard_full_msg), instance, true);
                break;
            
            case 202:
                PromptUtil.showToastMessage(getString(R.string.common_sdcard_notfound_msg), instance, true);
                break;

            case 0:
                String pathInPhone = (String) rm.body;
                // Only the directory part of the saved path is shown, so "/sdcard/DCIM/x.jpg" is
                // displayed as "/sdcard/DCIM".
                String msg = getString(R.string.chat_image_savetophone_msg, pathInPhone.substring(0, pathInPhone.lastIndexOf(File.separatorChar)));
                PromptUtil.showToastMessage(msg, instance, true);
                break;
            case 203:
                PromptUtil.showToastMessage(getString(R.string.chat_mediasave_notfound_msg), instance, true);
                break;
            default:
                break;
        }
    }
    
    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        // Any exception thrown by the default back handling is discarded, so a back press or an
        // image tap never ends in a crash here.
        try {
            super.onBackPressed();
        } catch (Exception e) {
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Started on ThreadPool.COMMON_THREAD_POOL. initData runs in the background, then
     * onPostExecute runs on the UI thread and either shows the pager or shows the not-found prompt
     * for an empty list.
     */
    class DataLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            initData();
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (mediaList != null && mediaList.size() > 0) {
                showMedia();
            } else {
                showErrorMsg(getString(R.string.chat_mediaview_notfound_msg));
            }
            
        }
    }
    
    @Override
    protected void onRestart() {
        // Each lifecycle override wraps its super call in the networkbench instrumentation hooks
        // and adds no behaviour of its own.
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
}
