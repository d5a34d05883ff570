/*
 * Shows a full-screen, swipeable gallery of the images found in a chat message list, opened on the
 * image the user tapped. onCreate reads the tapped item and options from the intent and starts
 * DataLoadTask. On a pool thread, that task takes the shared message list out of MemoryCache,
 * flattens image messages, image files and the images inside hybrid text messages into imgList,
 * and picks currentItem. Back on the main thread it shows either an error dialog or the pager. The
 * pager adapter's callbacks drive the rest: a tap closes, a long press offers saving the current
 * image, and a finished download may copy its local path to the clipboard. onDestroy clears
 * context, which late callbacks check before touching the UI.
 */
package com.sellelor.library.im.media;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.sellelor.base.data.UrlPathHelper;
import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.local.FileUtil;
import com.sellelor.base.local.MediaType;
import com.sellelor.base.local.MemoryCache;
import com.sellelor.base.local.ReturnData;
import com.sellelor.base.local.ThreadUtil;
import com.sellelor.base.log.LogUtil;
import com.sellelor.base.touchgallery.GalleryWidget.BasePagerAdapter;
import com.sellelor.base.touchgallery.GalleryWidget.GalleryViewPager;
import com.sellelor.base.touchgallery.GalleryWidget.UrlPagerAdapter;
import com.sellelor.base.touchgallery.TouchView.OnDownLoadOverListener;
import com.sellelor.base.util.DialogUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.ToastUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.base.widget.BottomMenu;
import com.sellelor.library.im.R;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.FileData;
import com.sellelor.library.im.data.HybirdTextData;
import com.sellelor.library.im.data.ImageData;
import com.sellelor.library.im.util.ChatFileUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多张图片预览
 */
@NBSInstrumented
public class ViewImageActivity extends Activity {
    private final static String TAG = ViewImageActivity.class.getSimpleName();

    public NBSTraceUnit _nbs_trace;
    private GalleryViewPager viewPager;
    /**
     * Defaults to 0, so when no message matches clickedData the gallery opens on the first image.
     */
    private int currentItem; // 当前要显示的图片索引
    private ArrayList<BaseData> imgList; // 所有图片集合
    private UrlPagerAdapter<BaseData> pagerAdapter;
    private Context context;
    /**
     * Read only in the download callback, where it allows the clicked image's local path to be
     * copied to the clipboard.
     */
    private boolean autoCopy;
    private BottomMenu bottomMenu;
    private BaseData clickedData; // 用户点击的那条图片消息
    /**
     * Counts only the image entries (type 1) of the hybrid message, not all of its entries.
     */
    private int curChildIndex; // 如果是多图文消息，记录用户点击的哪个ImageData
    /**
     * Gates the child-index match in parseHybridTextContent, so that match can only select an
     * image when the tapped item is a hybrid message.
     */
    private boolean isFromHybirdMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing and logging start before super.onCreate, and the matching end call is the last
        // step of this method.
        NBSTraceEngine.startTracing(this.getClass().getName());LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_chat_image_view);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // not show status bar
        // Also serves as an alive flag: onDestroy sets it to null, and the download callback and
        // showErrorMsg return early when it is null.
        context = this;
        clickedData = getIntent().getParcelableExtra("extra_data_item");
        curChildIndex = getIntent().getIntExtra("extra_child_index", 0);
        autoCopy = getIntent().getBooleanExtra("extra_auto_copy", false);
        // Computed before DataLoadTask starts, because parseHybridTextContent reads it on the pool
        // thread.
        isFromHybirdMsg = clickedData instanceof HybirdTextData;
        new DataLoadTask().executeOnExecutor(ThreadUtil.COMMON_THREAD_POOL); // 加载数据
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /** 显示数据, imgList已经加载完成 */
    private void showMedia() {
        // Called only from onPostExecute, on the main thread, and only once imgList holds at least
        // one item.
        viewPager = (GalleryViewPager)findViewById(R.id.albums_gallery_view);
        // Keeps up to three pages on each side of the current one alive, so nearby images need not
        // reload while swiping.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new UrlPagerAdapter<BaseData>(this, imgList) {
            @Override
            public String getMediaPathOrUrl(BaseData t) { // 获取媒体资源的url
            	LogUtil.d(TAG, "getMediaPathOrUrl");
                // A null content url becomes an empty string, so the adapter never receives null
                // here.
                return t.getDataContentUrl() != null ? t.getDataContentUrl() : "";
            }

            @Override
            public int getMediaType(BaseData t) { // 媒体类型
            	LogUtil.d(TAG, "getMediaType");
                return 1;
            }
        };
        pagerAdapter.setOnItemChangeListener(new BasePagerAdapter.OnItemChangeListener() { // 图片滑动监听事件
            @Override
            public void onItemChange(int currentPosition) {
                LogUtil.d(TAG, "onItemChange->currentItem = %d", currentPosition);
            }
        });
        pagerAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                onBackPressed(); // 点击效果和返回键功能一样
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        pagerAdapter.setDownLoadOverListener(new OnDownLoadOverListener() {
			@Override
			public void notifyDownLoadOver(final String url, final String localPath) {
			    // A download can finish after onDestroy has run; the cleared context marks that
			    // case, and the UI is then left untouched.
			    if(context == null) {
			        LogUtil.i(TAG, "notifyDownloadOver->activity already finished, url = %s, localPath = %s",
                            url, localPath);
			        return;
                }
				if(clickedData != null && clickedData instanceof ImageData) {
					ImageData content = (ImageData)clickedData;
                    // Acts only when the tapped item is an ImageData, copying was requested, and
                    // the finished url equals its download url. A download for any other page
                    // shows no toast.
                    if(!StrUtil.isEmpty(content.mediaDownUrl) && autoCopy && content.mediaDownUrl.equals(url)) {
                        DeviceUtil.copyTextToClipboard(context, localPath);
                        String desc = context.getString(R.string.chat_image_copy_to_clip__msg);
                        ToastUtil.showToast(context, desc, false);
					}
				}
			}
		});
        pagerAdapter.setOnItemLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                NBSActionInstrumentation.onLongClickEventEnter(v, this);
                showDialog();
                NBSActionInstrumentation.onLongClickEventExit();
                // Returns true, so the long press is consumed and no click follows.
                return true;
            }
        });
        pagerAdapter.setLocalPathListener(new BasePagerAdapter.OnGetLocalPathListener<BaseData>() {
			@Override
			public String onGetLocalPath(BaseData data) {
				// Content that is already a local path is returned as it is.
				String locPath = data.getDataContentUrl();
				String fileName = ChatFileUtil.getChatFileName(data);
				// A remote url is mapped to a local path by UrlPathHelper, keyed by the chat file
				// name. Without a name, "<current millis>.jpg" is used, so two calls for the same
				// item can yield different paths.
				if (!FileUtil.isLocalPath(locPath)) {
					if (TxtUtil.isEmpty(fileName)) {
						fileName = System.currentTimeMillis() + ".jpg";
					}
					locPath = UrlPathHelper.getUrlPath(fileName, locPath);
				}
				return locPath;
			}
		});
        viewPager.setAdapter(pagerAdapter);
        // Guards setCurrentItem against an index outside the list. The pager then stays on its
        // default page.
        if(currentItem >= 0 && currentItem < imgList.size()) {
            viewPager.setCurrentItem(currentItem);
        } else {
            LogUtil.w(TAG, "showMedia->invalid currentItem: %d", currentItem);
        }
    }

    private void showDialog() {
        // The menu has a single entry, so index 0 is the only one that triggers an action.
        List<String> menus = new ArrayList<String>();
        menus.add(getString(R.string.chat_mediaview_menu_save_title));
        bottomMenu = new BottomMenu(context, menus, new BottomMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(View v, int item_index, String item) {
                if (item_index == 0) {
                    saveToDCIM();
                }
            }
        });
        if (bottomMenu != null && bottomMenu.isShowing()) {
            bottomMenu.dismiss();
        }
        bottomMenu.show();
    }

    private void saveToDCIM() {
        // Saves the page currently shown, which may differ from clickedData after the user has
        // swiped.
        BaseData data = imgList.get(pagerAdapter.getCurrentPosition());
        String mPath = ChatFileUtil.getFilePath(data);
        ReturnData rm = ChatFileUtil.saveToDCIM(context, mPath);
        // Any code not listed below produces no toast.
        switch (rm.getCode()) {
            case -1: // 保存失败
                ToastUtil.showToast(context, getString(R.string.chat_media_save_failure_msg));
                break;
            case 0: // 保存成功
                // On success the message carries the saved file path. The toast shows only its
                // folder: "/a/b/c.jpg" becomes "/a/b".
                String pathInPhone = rm.getMessage();
                String msg = getString(R.string.chat_image_savetophone_msg,
                        pathInPhone.substring(0, pathInPhone.lastIndexOf(File.separatorChar)));
                ToastUtil.showToast(context, msg);
                break;
            case 150: // SD卡已满
                ToastUtil.showToast(context, getString(R.string.common_sdcard_full_msg));
                break;
            case 151: // 未找到SD卡
                ToastUtil.showToast(context, getString(R.string.common_sdcard_notfound_msg));
                break;
            case 152: // 未找到源文件
                ToastUtil.showToast(context, getString(R.string.chat_mediasave_notfound_msg));
                break;
        }
    }

    @Override
    public void finish() {
        // The exit animation is applied after super.finish, with no enter animation for the screen
        // beneath.
        super.finish();
        try { // 防止出现异常，导致点击屏幕下不能返回
            overridePendingTransition(0, R.anim.base_slide_right_out);
        } catch (Exception e) {
            LogUtil.w(TAG, "overridePending finish exception: %s", e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        // Dropping these references makes the pending download callback and the error dialog path
        // see a finished activity.
        viewPager = null;
        context = null;
        imgList = null;
        super.onDestroy();
    }

    private void initData() {
        // If nothing was stored under this key, imgList stays empty and onPostExecute shows the
        // not-found dialog.
        List<BaseData> msgList = (List<BaseData>) MemoryCache.instance().pull("extra_media_data_list");
        imgList = new ArrayList<BaseData>();
        if(!TxtUtil.isEmpty(msgList)) {
            // combine to imgList
            for(BaseData msg : msgList) {
                if(msg instanceof ImageData) {
                    if (msg.equals(clickedData)) { // 找到点击的图片消息，定为当前索引
                        // The size is taken before the add, so it equals the index this message
                        // gets in imgList.
                        currentItem = imgList.size();
                        LogUtil.i(TAG, "initData->currentItem = %d", currentItem);
                    }
                    imgList.add(msg);
                } else if(msg instanceof HybirdTextData) { // 图文消息
                    parseHybridTextContent((HybirdTextData) msg);
                } else if(msg instanceof FileData) {
					FileData fileData = (FileData) msg;
					// A file message joins the gallery only when its name marks an image type; all
					// other files are skipped.
					if (MediaType.isImageFileType(fileData.fileName)) {
                        if (msg.equals(clickedData)) { // 找到点击的图片消息，定为当前索引
                            currentItem = imgList.size();
                            LogUtil.i(TAG, "initData->currentItem = %d", currentItem);
                        }
                        imgList.add(fileData);
                    }
                }
            }
            // Removed only after a non-empty list has been consumed, so the same data is not
            // picked up by a later launch.
            MemoryCache.instance().remove("extra_media_data_list"); // 清除数据
        }
    }

    /** 解析多个图片消息 */
    private void parseHybridTextContent(HybirdTextData preData) {
        JSONArray msgArr = null;
        try {
            JSONObject obj;
            msgArr = preData.msgContent;
            if (msgArr != null) {
                int index = 0; // 记录是第几个图片消息
                // For entry types [0, 1, 0, 1] with curChildIndex 1, index is 0 at i=1 and 1 at
                // i=3, so the entry at i=3 becomes currentItem.
                for (int i = 0; i < msgArr.length(); i++) {
                    obj = msgArr.getJSONObject(i);
                    final int type = obj.getInt("type");
                    if (type == 1) { // 图片消息
                        JSONObject o = obj.getJSONObject("value");
                        String url = o.getString("url");
                        // If this decoding fails, the outer catch ends parsing of this message,
                        // but images already added from it remain in imgList.
                        if(!TxtUtil.isLinkText(url)) { // 非http(s)开头的要解密
                            url = new String(Base64.decode(url, Base64.DEFAULT));
                        }
                        String thumbnail = o.optString("thumbnail");
                        if(!TxtUtil.isEmpty(thumbnail)) {
							// A thumbnail that fails to decode is kept in its raw form instead of
							// dropping the image.
							try {
								thumbnail = new String(Base64.decode(thumbnail, Base64.DEFAULT));
							} catch (Exception e) {
								LogUtil.i(TAG, "decode thumbnail by base64 exception: %s, thumbnail: %s", e.getMessage(), thumbnail);
							}
						}
                        String fileName = o.optString("file_name");
                        // File name fallback order: file_name, then the file name taken from
                        // imagePath, then "<current millis>.jpg".
                        if (TxtUtil.isEmpty(fileName)) {
                            fileName = o.optString("imagePath");
                            if (!TxtUtil.isEmpty(fileName)) {
                                fileName = FileUtil.getFullFileName(fileName);
                            } else {
                                fileName = System.currentTimeMillis() + ".jpg";
                            }
						}
						ImageData md = new ImageData();
                        md.mediaFileName = fileName;
                        md.mediaDownUrl = url;
                        md.mediaThumb = thumbnail;
                        md.mediaThumbType = 0;
                        // 找到点击的图片消息，定为当前索引
                        if(isFromHybirdMsg && index == curChildIndex && preData.equals(clickedData)) {
                            // Requires the tapped item to be this very hybrid message and this
                            // image's position among its images to equal curChildIndex.
                            currentItem = imgList.size();
                            LogUtil.i(TAG, "initData->currentItem = %d", currentItem);
                        }
                        imgList.add(md);
                        index++;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "parse from hybird text failed: %s, msg:%s", e.getMessage(), preData);
        }
    }

    private void showErrorMsg(String errorMsg) {
        // Returns early because a dialog needs a live activity, and the context is cleared once
        // the activity is destroyed.
        if(context == null) {
            LogUtil.w(TAG, "showErrorMsg->activity has been destroyed");
            return;
        }
        LogUtil.i(TAG, "showErrorMsg->errorMsg: %s", errorMsg);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {//提示消息弹出框点击事件
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d(TAG, "showErrorMsg->dialog dismiss");
                // Any button on the error dialog closes the viewer, since nothing can be shown.
                finish();
            }
        };
        DialogUtil.showAlertMessage("", errorMsg, context, listener, null, false);
    }

    /**
     * 加载数据
     */
    class DataLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread and writes imgList and currentItem. AsyncTask makes these
            // writes visible to onPostExecute.
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Treats a null list and an empty list alike: both show the not-found message instead
            // of the pager.
            if(TxtUtil.isEmpty(imgList)) {
                showErrorMsg(getString(R.string.chat_mediaview_notfound_msg));
            } else {
                showMedia();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode,this.getClass().getName());
        // The key event is only reported, then handled as usual by the superclass.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart() {
        // The begin and end hooks bracket super.onRestart, so the time measured covers the
        // superclass work.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume() {
        // The hooks are paired around super.onResume in the same way as in onRestart.
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }


    @SuppressWarnings("deprecation")
	@Override
    protected void onStart() {
        // The start is reported before super.onStart, and the end hook runs after it.
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }


    @Override
    protected void onStop() {NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        // The stop is reported before super.onStop runs.
        super.onStop();
    }
}
