/*
 * Runs the screen where a user attaches images to one bulletin-board subtask and saves them to the
 * server. initData fills a header with the task description and binds the subtask's attachments to
 * either a list or a header grid, and registerReceiver reacts to delete and re-upload broadcasts.
 * New or replacement images come from the camera (camera, then preview, then result) or from the
 * album picker; each is stamped with a location, compressed, then uploaded in the background, and
 * the adapter is refreshed as progress arrives. The fields newImgAttach, updateAttach and filePath
 * carry state across startActivityForResult calls, so they must be set before each launch and are
 * read back in onActivityResult. Leaving the screen (back, previous or next) goes through
 * executeTask, which checks for uploads still running or failed, then submit compares the current
 * list against the snapshot taken in initData and saves only when something changed.
 */
package com.sellelor.uc.activity.appcenter;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.AlbumsActivity;
import com.sellelor.uc.activity.chat.MediaCompressTask;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.adapter.BBSImgAdapter;
import com.sellelor.uc.base.common.Configuration;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.ExifUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.GisUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.UCPermission;
import com.sellelor.uc.base.util.UniqueKeyUtil;
import com.sellelor.uc.biz.appcenter.BBSImage;
import com.sellelor.uc.biz.appcenter.BBSManager;
import com.sellelor.uc.biz.appcenter.BBSPostilActivity;
import com.sellelor.uc.biz.appcenter.BBSTaskHelper;
import com.sellelor.uc.thrift.MediaContent;
import com.sellelor.uc.view.HeaderGridView;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class BBSImgTaskActivity extends BBSBaseActivity implements BBSImgAdapter.OnAttachClickListener
{
    /**
     * Trace handle for the NBS instrumentation hooks that wrap the lifecycle and click methods
     * below.
     */
    public NBSTraceUnit _nbs_trace;

    private BBSImgAdapter adapter;

    private HeaderGridView gridView;

    private ListView listView;

    /**
     * Attachment whose second image (filePath2, fileUrl2, state2) is being replaced or
     * re-uploaded. It is set before the camera or album is launched, and NewImgUploadTask writes
     * into it, so it must keep pointing at the same item until that upload reports back.
     */
    private BBSImage newImgAttach;

    /**
     * Attachment whose main image is being replaced through request codes 18, 34 or 20;
     * updateAttach(boolean, String) reads it after the picker or camera returns.
     */
    private BBSImage updateAttach;

    private BroadcastReceiver receiver;

    /**
     * Deep copy of the attachments as loaded, taken with clone so later edits to live items do not
     * change it; submit compares it with the current list to decide whether a server save is
     * needed.
     */
    private ArrayList<BBSImage> oldList;

    /**
     * Header holding the task number, title, description and collapse arrow; it is inflated once
     * and attached to whichever of the list or grid initData shows.
     */
    private View headView;

    private ImageView ivArrow;

    private TextView tvArrow;

    private GisUtil gisUtil;

    /**
     * Uid of the last attachment handled by a delete broadcast, used to drop a repeated broadcast
     * for the same item. It is static, so it outlives this instance and is reset in onDestroy.
     */
    private static String tempUid;

    private File file;

    /**
     * Path of the current camera output file. It is written by shootImage before the camera
     * starts, checked when the camera returns, and then overwritten with the path the preview
     * screen hands back.
     */
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_img_task);
        TAG = BBSImgTaskActivity.class.getSimpleName();
        LogUtil.i(TAG, "onCreate");
        initView();
        initListener();
        RxPermissions rxPermissions = new RxPermissions(this);
        // The granted flag is ignored: initData and the receiver registration run once the
        // permission request completes, whether or not the permissions were given, so the adapter
        // and the GIS helper exist only after this callback.
        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                initData();
                registerReceiver();
            }
        });

        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void initView()
    {
        super.initView();
        // Inflated with no parent because it is added later as a list or grid header; the
        // base-class view fields below are bound from this header, not from the activity layout.
        headView = View.inflate(instance, R.layout.bbs_img_task_header, null);
        tvNum = (TextView) headView.findViewById(R.id.tv_num);
        tvTitle = (TextView) headView.findViewById(R.id.tv_title);
        tvDesc = (TextView) headView.findViewById(R.id.tv_desc);
        llDesc = (LinearLayout) headView.findViewById(R.id.ll_desc);
        auditView = headView.findViewById(R.id.ibroad_audit);
        arrowView = headView.findViewById(R.id.arrow);
        ivArrow = (ImageView) arrowView.findViewById(R.id.iv_arrow);
        tvArrow = (TextView) arrowView.findViewById(R.id.tv_arrow);
        // The layout has both a list and a header grid, both hidden; initData makes exactly one of
        // them visible.
        gridView = (com.sellelor.uc.view.HeaderGridView) findViewById(R.id.gridView);
        listView = (ListView) findViewById(R.id.listView);
        listView.setVerticalScrollBarEnabled(false);
        gridView.setVerticalScrollBarEnabled(false);
        tvDesc.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData()
    {
        super.initData();
        // Chooses the description text from the image limit: 0 gives the no-limit text, 1 the
        // singular text, and any other value the plural text with the number filled in, so 4 shows
        // the plural string with 4.
        if (subTask.imgNum == 0)
        {
            tvDesc.setText(getString(R.string.uc_bbs_task_image_no_limit_num));
        }
        else if (subTask.imgNum == 1)
        {
            tvDesc.setText(getString(R.string.uc_bbs_task_image_one_num, subTask.imgNum));
        }
        else
        {
            tvDesc.setText(getString(R.string.uc_bbs_task_image_num, subTask.imgNum));
        }

        adapter = new BBSImgAdapter(instance, subTask);
        // Subtasks with per-image descriptions use the list layout and the others use the grid; in
        // both cases the header is added as a non-selectable item before the adapter is set.
        if (subTask.isDesc)
        {
            listView.setVisibility(View.VISIBLE);
            listView.addHeaderView(headView, null, false);
            listView.setAdapter(adapter);
            listView.setHeaderDividersEnabled(false);
        }
        else
        {
            gridView.setVisibility(View.VISIBLE);
            gridView.addHeaderView(headView, null, false);
            gridView.setAdapter(adapter);
        }

        adapter.setOnAttachClickListener(this);
        adapter.setDataSet(subTask.attaches);

        initArrowView();
        // Each attachment is cloned so the snapshot keeps the loaded values even after the adapter
        // mutates the live objects during edits or uploads.
        oldList = new ArrayList<BBSImage>(subTask.attaches.size());
        for (BBSImage attach : subTask.attaches)
        {
            oldList.add(attach.clone());
        }
        // Location tracking starts here; createAttach, updateAttach and updateNewAttach later read
        // the latest fix and address from this helper.
        gisUtil = new GisUtil(this);
        gisUtil.start();
    }

    /**
     * Wires the arrow that collapses the description to a fixed height or expands it back to its
     * measured height, and decides after layout whether the arrow is needed at all.
     */
    @Override
    protected void initArrowView()
    {
        if (arrowView != null)
        {
            ivArrow.setImageResource(R.drawable.bbs_arrow_up);
            ivArrow.setTag(R.drawable.bbs_arrow_up);
            tvArrow.setText(R.string.bbs_task_click_to_pack_up);

            // One-element array so the anonymous click listener and the posted runnable can share
            // the measured description height, which is only known after layout.
            final int[] height = new int[1];
            // Collapsed height of the description block; on a screen with density 2.0 this would
            // be 500 px.
            final int MIN_HEIGHT = DimenUtil.dp2px(250);

            arrowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // The drawable id kept in the tag records the current state, because the
                    // ImageView cannot report which resource it is showing; up means expanded.
                    int resId = (Integer) ivArrow.getTag();
                    final ViewGroup.LayoutParams params = llDesc.getLayoutParams();

                    ValueAnimator ani = null;
                    // In the expanded state the click collapses from the measured height down to
                    // MIN_HEIGHT; for example 800 px animates to 500 px. Otherwise it animates
                    // from MIN_HEIGHT back up to the measured height.
                    if (resId == R.drawable.bbs_arrow_up)
                    {
                        ivArrow.setImageResource(R.drawable.bbs_arrow_down);
                        ivArrow.setTag(R.drawable.bbs_arrow_down);
                        tvArrow.setText(R.string.bbs_task_click_to_spread);
                        ani = ValueAnimator.ofInt(height[0], MIN_HEIGHT);
                    }
                    else
                    {
                        ivArrow.setImageResource(R.drawable.bbs_arrow_up);
                        ivArrow.setTag(R.drawable.bbs_arrow_up);
                        tvArrow.setText(R.string.bbs_task_click_to_pack_up);
                        ani = ValueAnimator.ofInt(MIN_HEIGHT, height[0]);
                    }

                    // A 10 ms duration makes the resize almost instant while still going through
                    // the update listener that applies each height.
                    ani.setDuration(10);
                    ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation)
                        {
                            params.height = (Integer) animation.getAnimatedValue();
                            llDesc.setLayoutParams(params);
                            // The header is hidden on each frame and shown again in
                            // onAnimationEnd, and each container is asked to lay out again so the
                            // list or grid picks up the new header height.
                            headView.setVisibility(View.GONE);
                            headView.requestLayout();
                            listView.requestLayout();
                            gridView.requestLayout();
                        }

                    });

                    ani.addListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            headView.setVisibility(View.VISIBLE);
                            listView.requestLayout();
                            gridView.requestLayout();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation)
                        {
                        }
                    });
                    ani.start();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });

            // Posting defers the measurement until llDesc has been laid out, so getHeight returns
            // the real height rather than 0.
            llDesc.post(new Runnable() {
                @Override
                public void run()
                {
                    height[0] = llDesc.getHeight();
                    // The arrow appears only when the description is at least MIN_HEIGHT tall,
                    // because shorter text has nothing to collapse.
                    if (height[0] >= MIN_HEIGHT)
                    {
                        arrowView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        arrowView.setVisibility(View.GONE);
                    }
                    headView.requestLayout();
                    listView.requestLayout();
                    gridView.requestLayout();
                    adapter.notifyDataSetChanged();
                    // When the subtask has no per-image description and the arrow is shown, a
                    // simulated click collapses the description at once so the images are visible
                    // first.
                    if (!hasImgDesc && arrowView.getVisibility() == View.VISIBLE)
                    {
                        arrowView.performClick();
                    }
                }
            });
        }
    }

    /**
     * Listens for delete and re-upload broadcasts about a single attachment, registered through
     * BroadcastUtil and removed in onDestroy.
     */
    private void registerReceiver()
    {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                BBSImage attach = (BBSImage) intent.getSerializableExtra("extra_attach_image");
                LogUtil.i(TAG, "onReceive -> action = %1$s, attach = %2$s", action, attach);
                if (attach != null)
                {
                    if ("action_img_delete".equals(action))
                    {
                        // A second delete broadcast for the same uid as the previous one is
                        // ignored, so one delete sends only one server request.
                        if (attach.uid != null && attach.uid.equals(tempUid))
                        {
                            return;
                        }

                        tempUid = attach.uid;
                        // An attachment in state 0 is deleted on the server at once. In states 1
                        // to 3 a uid containing "local" (the prefix createAttach gives images not
                        // yet known to the server) is only removed from the adapter, while others
                        // go to the server. Any other state is ignored.
                        switch (attach.state)
                        {
                            case 0:
                                attach.action = "delete";
                                onDelIconClick(attach);
                                break;
                            case 1:
                            case 2:
                            case 3:
                                if (attach.uid.contains("local"))
                                {
                                    adapter.remove(attach);
                                }
                                else
                                {
                                    attach.action = "delete";
                                    onDelIconClick(attach);
                                }
                                break;
                        }
                    }
                    else if ("action_img_reupload".equals(action))
                    {
                        // Only attachments in state 3, the state counted as failed in executeTask,
                        // are handed back to the adapter for another upload.
                        if (attach.state == 3)
                        {
                            adapter.reUpload(attach);
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_img_delete");
        filter.addAction("action_img_reupload");
        BroadcastUtil.registerReceiver(receiver, filter);
    }

    @Override
    public void onClick(View view)
    {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // Back, previous and next all end in the same exit checks; back goes through
        // onBackPressed, which passes button id 0.
        int viewId = view.getId();
        if (viewId == R.id.common_back_btn)
        {
            this.onBackPressed();
        }
        else if (viewId == R.id.btn_pre || viewId == R.id.btn_next)
        {
            executeTask(view.getId());
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public void onImageClick(int position, View v)
    {
        BBSImage attach = adapter.getItem(position);
        // An item of fileType 2 opens the take-photo or album menu, and only when canEdit is set;
        // every other item opens the preview screen at its index in the image list.
        if (attach.fileType == 2)
        {
            if (canEdit)
            {
                showMenuDialog();
            }
        }
        else
        {
            previewImage(instance, adapter.getImgList(true), attach);
        }
    }

    @Override
    public void onDelIconClick(BBSImage attach)
    {
        // Even a single deletion is sent as a one-element array in the same JSON format used to
        // save the whole list.
        ArrayList<BBSImage> attaches = new ArrayList<BBSImage>(1);
        attaches.add(attach);
        JSONArray array = BBSTaskHelper.getInstance().packBBSImgDataParams(attaches);

        // The button id -1 means a failed delete never takes the btnId == 0 path in DataLoadTask
        // that closes the screen.
        DataLoadTask task = new DataLoadTask(DataLoadTask.ACTION_DELETE, -1);
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new JSONArray[] { array});
    }

    @Override
    public void onIcon2Click(BBSImage attach, View v)
    {
        if (attach != null)
        {
            int viewId = v.getId();
            // The icon clears the second image locally; the re-upload label restarts the upload of
            // filePath2 and sets newImgAttach first, because NewImgUploadTask reports progress
            // into that field.
            if (viewId == R.id.iv_icon2)
            {
                removeNewImg(attach);
            }
            else if (viewId == R.id.tv_re_upload2)
            {
                newImgAttach = attach;
                attach.state2 = 1;
                NewImgUploadTask task = new NewImgUploadTask(attach.uid, attach.filePath2, adapter);
                task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
            }
        }
    }

    /**
     * Clears only the second-image fields and sets state2 back to 0; the main image and its upload
     * state are left as they are.
     */
    private void removeNewImg(BBSImage attach)
    {
        attach.fileUrl2 = "";
        attach.filePath2 = "";
        if (attach != null)
        {
            attach.state2 = 0;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera results with request codes 2, 16 and 18 open the preview screen with matching
        // codes 32, 33 and 34. From the preview, RESULT_OK finishes the flow, result code 1
        // relaunches the camera with the same flags, and result code 0 only logs.
        if (requestCode == 2) // 拍照添加图片
        {
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(filePath) && FileUtil.fileExists(filePath))
            {
                Intent intent = new Intent(instance, BBSShootImagePreviewActivity.class);
                intent.putExtra("extra_file_path", filePath);
                startActivityForResult(intent, 32);
            }
        }
        else if (requestCode == 32) // 添加图片的拍照预览
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The preview returns its own path, which replaces the camera path before the file
                // is checked and attached.
                filePath = data.getStringExtra("extra_media_content");
                if (filePath != null && FileUtil.fileExists(filePath))
                {
                    createAttach(true, filePath);
                }
                else
                {
                    LogUtil.e(TAG, "onActivityResult->preview image: content is null");
                }
            }
            else if (resultCode == 1)
            {
                LogUtil.i(TAG, "onActivityResult->preview image: retake");
                shootImage(false, false);
            }
            else if (resultCode == 0)
            {
                LogUtil.i(TAG, "onActivityResult->preview image: canceled");
            }
        }
        else if (requestCode == 100) // 从相册选择添加图片
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                // Each picked path becomes its own new attachment, so picking three images starts
                // three compress-and-upload chains.
                String[] paths = data.getStringArrayExtra("picture_picken_data");
                if (paths != null)
                {
                    for (String path : paths)
                    {
                        createAttach(false, path);
                    }
                }
            }
        }
        else if (requestCode == 9) // 图片预览返回
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // A missing index gives 0 and a missing retake flag gives true, so a result
                // without extras acts on the first image's second-image slot.
                final int index = data.getIntExtra("extra_bbs_attach_index", 0);
                if (index >= 0)
                {
                    boolean isDelete = data.getBooleanExtra("action_img_delete", false);
                    final boolean isRetakeNewImage = data.getBooleanExtra("extra_retake_new_image", true);
                    if (isDelete)
                    {
                        // A delete from the preview clears only the second image of the item at
                        // that index; it does not delete the attachment.
                        newImgAttach = adapter.getImgList(true).get(index);
                        removeNewImg(newImgAttach);
                    }
                    else
                    {
                        // Three menu entries; choosing cancel matches neither branch below and
                        // only dismisses the dialog.
                        List<Integer> menuIdList = new ArrayList<Integer>(2);
                        menuIdList.add(R.string.setting_sel_4_takepic);
                        menuIdList.add(R.string.chatmedia_photo_label);
                        menuIdList.add(R.string.msg_cancel_menu_title);
                        PromptUtil.showMsgMenu(null, menuIdList, instance, new OnMenuClickListener() {
                            @Override
                            public void onClick(Dialog dialog, int resId)
                            {
                                if (resId == R.string.setting_sel_4_takepic)
                                {
                                    // The retake flag picks the target: true stores the item as
                                    // newImgAttach and uses the second-image path (request 16),
                                    // false stores it as updateAttach and replaces the main image
                                    // (request 18).
                                    if (isRetakeNewImage)
                                    {
                                        newImgAttach = adapter.getImgList(true).get(index);
                                        shootImage(true, false);
                                    }
                                    else
                                    {
                                        updateAttach = adapter.getImgList(true).get(index);
                                        shootImage(false, true);
                                    }
                                }
                                else if (resId == R.string.chatmedia_photo_label)
                                {
                                    if (isRetakeNewImage)
                                    {
                                        newImgAttach = adapter.getImgList(true).get(index);
                                    }
                                    else
                                    {
                                        updateAttach = adapter.getImgList(true).get(index);
                                    }
                                    // The choice is passed on, so true returns through request 19
                                    // to updateNewAttach and false through request 20 to
                                    // updateAttach.
                                    choosePicForRetake(isRetakeNewImage);
                                }

                                if (dialog != null)
                                {
                                    dialog.dismiss();
                                }
                            }

                        }, false);
                    }
                }
            }
        }
        else if (requestCode == 16) // 重拍新图片
        {
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(filePath) && FileUtil.fileExists(filePath))
            {
                Intent intent = new Intent(instance, BBSShootImagePreviewActivity.class);
                intent.putExtra("extra_file_path", filePath);
                startActivityForResult(intent, 33);
            }
        }
        else if (requestCode == 33) // 重拍新图片的预览
        {
            if (resultCode == Activity.RESULT_OK)
            {
                filePath = data.getStringExtra("extra_media_content");
                if (filePath != null && FileUtil.fileExists(filePath))
                {
                    updateNewAttach(true, filePath);
                }
                else
                {
                    LogUtil.e(TAG, "onActivityResult->preview image: content is null");
                }
            }
            else if (resultCode == 1)
            {
                LogUtil.i(TAG, "onActivityResult->preview image: retake");
                shootImage(true, false);
            }
            else if (resultCode == 0)
            {
                LogUtil.i(TAG, "onActivityResult->preview image: canceled");
            }
        }
        else if (requestCode == 18) // 拍照更新图片
        {
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(filePath) && FileUtil.fileExists(filePath))
            {
                Intent intent = new Intent(instance, BBSShootImagePreviewActivity.class);
                intent.putExtra("extra_file_path", filePath);
                startActivityForResult(intent, 34);
            }
        }
        else if (requestCode == 34) // 更新图片的拍照预览
        {
            if (resultCode == Activity.RESULT_OK)
            {
                filePath = data.getStringExtra("extra_media_content");
                if (filePath != null && FileUtil.fileExists(filePath))
                {
                    updateAttach(true, filePath);
                }
                else
                {
                    LogUtil.e(TAG, "onActivityResult->preview image: content is null");
                }
            }
            else if (resultCode == 1)
            {
                LogUtil.i(TAG, "onActivityResult->preview image: retake");
                shootImage(false, true);
            }
            else if (resultCode == 0)
            {
                LogUtil.i(TAG, "onActivityResult->preview image: canceled");
            }
        }
        else if (requestCode == 19) // 选择图片替换新图片
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                String[] paths = data.getStringArrayExtra("picture_picken_data");
                if (paths != null)
                {
                    // Only the first path is used, because choosePicForRetake asks the album for
                    // one image.
                    updateNewAttach(false, paths[0]);
                }
            }
        }
        else if (requestCode == 20) // 选择图片更新图片
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                String[] paths = data.getStringArrayExtra("picture_picken_data");
                if (paths != null)
                {
                    updateAttach(false, paths[0]);
                }
            }
        }
    }

    /**
     * Looks up a street address for the EXIF coordinates and stores it on the adapter item with
     * the given uid; loc[0] is latitude and loc[1] longitude.
     */
    private void getReverseAddress(final String uid, final Double[] loc)
    {
        // Without location permission it only logs, and the image keeps the address taken from the
        // GIS helper.
        if (!UCPermission.checkLocation())
        {
            LogUtil.w(TAG, "getReverseAddress -> failed, no location permission");
        }
        else
        {
            try
            {
                LatLng latLng = new LatLng(loc[0], loc[1]);
                GeoCoder geocode = GeoCoder.newInstance();
                ReverseGeoCodeOption options = new ReverseGeoCodeOption();
                options.location(latLng);
                geocode.reverseGeoCode(options);

                geocode.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
                    @Override
                    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult)
                    {
                    }

                    @Override
                    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult)
                    {
                        if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR)
                        {
                            // The item is found again by uid when the result arrives, because it
                            // may have been removed from the adapter in the meantime; a missing
                            // item is skipped.
                            BBSImage image = adapter.getByUid(uid);
                            if (image != null)
                            {
                                image.address = reverseGeoCodeResult.getAddress();
                                LogUtil.i(TAG, "getReverseAddress -> image uid = %1$S, address = %2$S", uid,
                                        image.address);
                            }
                        }
                    }

                });
            }
            catch (Exception e)
            {
                LogUtil.w(TAG, "getReverseAddress -> exception:", e);
            }
        }
    }

    /**
     * Replaces the second image of newImgAttach: it marks the item as temporary with state2 1,
     * stamps time and location, compresses the file, then uploads the compressed copy.
     */
    private void updateNewAttach(final boolean fromCamera, String filePath)
    {
        if (!TextUtils.isEmpty(filePath) && newImgAttach != null)
        {
            newImgAttach.isTemp = true;
            newImgAttach.state2 = 1;
            newImgAttach.filePath2 = filePath;
            newImgAttach.createTime = System.currentTimeMillis();

            // The current fix in bd09ll coordinates and the helper's address are the default;
            // camera shots always keep them.
            Location loc = gisUtil.getLocationByType("bd09ll");
            newImgAttach.latitude = loc.getLatitude();
            newImgAttach.longitude = loc.getLongitude();
            newImgAttach.address = gisUtil.getLocationAddr();

            final Double[] latLng = ExifUtil.getLatLng(filePath);
            final long dateTime = ExifUtil.getDateTime(filePath);
            // Album images whose EXIF gives latitude, longitude and date all different from -1
            // take their position and time from the EXIF data instead of the device.
            if (!fromCamera && latLng[0] != -1 && latLng[1] != -1 && dateTime != -1)
            {
                newImgAttach.latitude = latLng[0];
                newImgAttach.longitude = latLng[1];
                newImgAttach.createTime = dateTime;
            }

            // If compression fails nothing more happens, so the item keeps isTemp true and state2
            // 1, which executeTask later counts as still uploading.
            MediaCompressTask compressTask = new MediaCompressTask(BBSImgTaskActivity.this, MediaCompressTask.COMPRESS_TYPE_IMAGEPATH, new OnTaskFinishListener<ReturnMessage>() {

                @Override
                public void onFinish(ReturnMessage rm)
                {
                    if (rm.isSuccessFul())
                    {
                        // The reverse lookup needs only EXIF coordinates, not the EXIF date, and
                        // runs after a successful compression.
                        if (!fromCamera && latLng[0] != -1 && latLng[1] != -1)
                        {
                            getReverseAddress(newImgAttach.uid, latLng);
                        }
                        MediaContent mediaContent = (MediaContent) rm.body;
                        // The compressed copy's path replaces the picked path, so the smaller file
                        // is the one uploaded.
                        newImgAttach.filePath2 = mediaContent.media_down_url;
                        NewImgUploadTask task = new NewImgUploadTask(newImgAttach.uid, newImgAttach.filePath2, adapter);
                        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
                    }
                }
            }, true);
            compressTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, filePath);
        }
    }

    /**
     * Uploads the second image of newImgAttach and pushes progress to the UI thread as (0,
     * percent) while it runs or (1) on failure.
     */
    private class NewImgUploadTask extends AsyncTask<Void, Object, ReturnMessage>
    {
        String uid;

        String filePath;

        BBSImgAdapter adapter;

        public NewImgUploadTask(String uid, String fileUrl, BBSImgAdapter adapter)
        {
            this.uid = uid;
            this.filePath = fileUrl;
            this.adapter = adapter;
        }

        @Override
        protected ReturnMessage doInBackground(Void... params)
        {
            // The callback runs during the upload; on result 0 it keeps the returned download URL
            // in filePath so the final progress step can store it.
            ReturnMessage rm = FileTransportManager.instance().fsUpload(this.filePath, 0, 8, new FileTransportFS.FSUploadCallBack() {
                @Override
                public void callBack(long taskId, String serverURL, String localSavePath, int result, int  percent, String downURL, String cvtDownloadURL)
                {
                    if (result == 0)
                    {
                        NewImgUploadTask.this.filePath = downURL;
                        publishProgress(0, percent);
                    }
                    else
                    {
                        publishProgress(1);
                    }
                }
            });
            return rm;
        }

        @Override
        protected void onProgressUpdate(Object... values)
        {
            int type = (Integer) values[0];
            switch (type)
            {
                case 0:
                    // Progress of 100 or more marks success: the server URL goes into fileUrl2,
                    // isTemp is cleared and state2 becomes 2; lower values only update the
                    // progress bar.
                    if ((Integer) values[1] >= 100)
                    {
                        // 上传图片成功
                        newImgAttach.fileUrl2 = filePath;
                        newImgAttach.isTemp = false;
                        newImgAttach.state2 = 2;
                        LogUtil.i(TAG, "NewImgUploadTask -> success, image = %s", newImgAttach);
                    }
                    newImgAttach.progress = (Integer) values[1];
                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    // 上传图片失败
                    newImgAttach.isTemp = false;
                    newImgAttach.state2 = 3;
                    adapter.notifyDataSetChanged();
                    LogUtil.e(TAG, "NewImgUploadTask -> failure, image = %s", newImgAttach);
                    break;
            }
        }
    }

    /**
     * Menu for the add tile: taking a photo starts a new attachment through request 2, and
     * choosing from the album goes through request 100; cancel only dismisses.
     */
    private void showMenuDialog()
    {
        List<Integer> menuIdList = new ArrayList<Integer>(2);
        menuIdList.add(R.string.setting_sel_4_takepic);
        menuIdList.add(R.string.chatmedia_photo_label);
        menuIdList.add(R.string.msg_cancel_menu_title);
        PromptUtil.showMsgMenu(null, menuIdList, instance, new OnMenuClickListener() {
            @Override
            public void onClick(Dialog dialog, int resId)
            {
                if (resId == R.string.setting_sel_4_takepic)
                {
                    shootImage(false, false);
                }
                else if (resId == R.string.chatmedia_photo_label)
                {
                    choosePic();
                }

                if (dialog != null)
                {
                    dialog.dismiss();
                }
            }

        }, false);
    }

    /**
     * 拍照
     * 
     * @param retake 是否重拍(是则为更新已有的图片，否则添加新图片)
     */
    private void shootImage(boolean retake, boolean isUpdate)
    {
        // Both the location service and camera permission are needed here, because every new image
        // is stamped with the current position; otherwise the user is offered the system settings.
        if (GisUtil.isLocationServiceOpen() && DeviceUtil.checkDeviceCameraPermission())
        {
            // Asks for a fresh fix now so a newer position may be ready when the shot is turned
            // into an attachment.
            gisUtil.requestLocation();
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            if (!DeviceUtil.hasSDCard())
            {
                UCPermission.showDeniedToast(7);
            }
            else if (!DeviceUtil.checkDeviceCameraPermission())
            {
                UCPermission.showDeniedToast(6);
            }
            else
            {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A random UUID name in the temp directory gives each shot its own file, and the
                // path is kept in the field so onActivityResult can find it.
                filePath = Configuration.getTempDirectoryPath() + UniqueKeyUtil.generateRandomUUID() + ".jpg";
                file = new File(filePath);
                try
                {
                    // The output file must exist before the camera starts; if it cannot be created
                    // the shot is dropped after logging.
                    file.createNewFile();
                }
                catch (IOException e)
                {
                    LogUtil.e(TAG, "shootImage->io exception: %s", e.getMessage());
                    return;
                }

                Uri uri = Uri.fromFile(file);
                intent.putExtra("orientation", 0);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                // Update wins over retake: (false, true) uses 18, (true, false) uses 16 and
                // (false, false) uses 2, and each code leads to its own preview code.
                if (isUpdate)
                {
                    startActivityForResult(intent, 18);
                }
                else if (retake)
                {
                    startActivityForResult(intent, 16);
                }
                else
                {
                    startActivityForResult(intent, 2);
                }
            }
        }
        else
        {
            PromptUtil.showCustomAlertMessage(null, getString(R.string.uc_bbs_shootimg_location_service_open_tip), getString(R.string.common_cancel_btn_title), getString(R.string.uc_bbs_location_setting_guide_tip), instance, null, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Opens the system settings screen; onActivityResult has no branch for request
                    // code 0, so returning from settings does nothing here.
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivityForResult(intent, 0);
                }

            }, true);
        }
    }

    /**
     * 选择图片
     */
    private void choosePic()
    {
        Intent intent = new Intent(instance, AlbumsActivity.class);
        intent.putExtra("extra_media_type", 1);
        intent.putExtra("extra_media_size_type", AlbumsActivity.MediaSizeType.ORIGINAL.getValue());
        // When a limit exists the album may return at most imgNum minus the adapter count plus
        // one; for example a limit of 5 with 3 adapter items allows 5 - 3 + 1 = 3.
        if (subTask.imgNum > 0) // 图片数量不限制，则使用默认值
        {
            intent.putExtra("extra_media_count", subTask.imgNum - adapter.getCount() + 1); // 选取图片数量
        }
        intent.putExtra("extra_albums_is_load_video", false); // 加载图片
        intent.putExtra("extra_albums_show_num", true); // 显示图片数量
        // Asks the album to return EXIF data so album images can carry their own position and
        // time.
        intent.putExtra("extra_albums_select_exif", true);
        intent.putExtra("picture_picken_action_name", AlbumsActivity.PicturePickenAction.CHOOSE_IMG.getValue());
        startActivityForResult(intent, 100); // 选择图片后的返回结果
    }

    /**
     * 选择图片
     */
    private void choosePicForRetake(boolean isAudited)
    {
        Intent intent = new Intent(instance, AlbumsActivity.class);
        intent.putExtra("extra_media_type", 1);
        intent.putExtra("extra_media_size_type", AlbumsActivity.MediaSizeType.ORIGINAL.getValue());
        intent.putExtra("extra_media_count", 1); // 选取图片数量
        intent.putExtra("extra_albums_is_load_video", false); // 加载图片
        intent.putExtra("extra_albums_select_exif", true);
        intent.putExtra("picture_picken_action_name", AlbumsActivity.PicturePickenAction.CHOOSE_IMG.getValue());
        if (isAudited)
        {
            startActivityForResult(intent, 19); // 选择图片后的返回结果
        }
        else
        {
            startActivityForResult(intent, 20); // 选择图片后的返回结果
        }
    }

    /**
     * 创建待上传的图片附件
     */
    private void createAttach(final boolean fromCamera, String filePath)
    {
        // A new attachment reaches the adapter only after compression succeeds, so an image whose
        // compression fails is never shown.
        if (!TextUtils.isEmpty(filePath))
        {
            final BBSImage attach = new BBSImage();
            // The "local" prefix lets the delete broadcast handler tell device-only images apart
            // from ones the server already holds.
            attach.uid = "local" + UniqueKeyUtil.generateRandomUUID();
            attach.filePath = filePath;
            attach.createTime = System.currentTimeMillis();
            attach.isTemp = true;
            attach.fileType = 1;

            Location loc = gisUtil.getLocationByType("bd09ll");
            attach.latitude = loc.getLatitude();
            attach.longitude = loc.getLongitude();
            attach.address = gisUtil.getLocationAddr();

            final Double[] latLng = ExifUtil.getLatLng(filePath);
            final long dateTime = ExifUtil.getDateTime(filePath);
            if (!fromCamera && latLng[0] != -1 && latLng[1] != -1 && dateTime != -1)
            {
                attach.latitude = latLng[0];
                attach.longitude = latLng[1];
                attach.createTime = dateTime;
            }

            // On success the item gets state 1 and joins the adapter, then
            // BBSImgAdapter.FSUploadTask uploads the compressed copy and finds the item again by
            // uid.
            MediaCompressTask compressTask = new MediaCompressTask(BBSImgTaskActivity.this, MediaCompressTask.COMPRESS_TYPE_IMAGEPATH, new OnTaskFinishListener<ReturnMessage>() {

                @Override
                public void onFinish(ReturnMessage rm)
                {
                    if (rm.isSuccessFul())
                    {
                        attach.state = 1;
                        adapter.add(attach);

                        if (!fromCamera && latLng[0] != -1 && latLng[1] != -1)
                        {
                            getReverseAddress(attach.uid, latLng);
                        }

                        MediaContent mediaContent = (MediaContent) rm.body;
                        attach.filePath = mediaContent.media_down_url;
                        BBSImgAdapter.FSUploadTask task = new BBSImgAdapter.FSUploadTask(attach.uid, attach.filePath, adapter);
                        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
                    }
                }
            }, true);
            compressTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, filePath);
        }
    }

    /**
     * 更新待上传的图片附件
     */
    private void updateAttach(final boolean fromCamera, String filePath)
    {
        if (!TextUtils.isEmpty(filePath) && updateAttach != null)
        {
            updateAttach.filePath = filePath;
            updateAttach.createTime = System.currentTimeMillis();
            updateAttach.isTemp = true;
            updateAttach.fileType = 1;

            Location loc = gisUtil.getLocationByType("bd09ll");
            updateAttach.latitude = loc.getLatitude();
            updateAttach.longitude = loc.getLongitude();
            updateAttach.address = gisUtil.getLocationAddr();

            final Double[] latLng = ExifUtil.getLatLng(filePath);
            final long dateTime = ExifUtil.getDateTime(filePath);
            if (!fromCamera && latLng[0] != -1 && latLng[1] != -1 && dateTime != -1)
            {
                updateAttach.latitude = latLng[0];
                updateAttach.longitude = latLng[1];
                updateAttach.createTime = dateTime;
            }

            MediaCompressTask compressTask = new MediaCompressTask(BBSImgTaskActivity.this, MediaCompressTask.COMPRESS_TYPE_IMAGEPATH, new OnTaskFinishListener<ReturnMessage>() {

                @Override
                public void onFinish(ReturnMessage rm)
                {
                    if (rm.isSuccessFul())
                    {
                        if (!fromCamera && latLng[0] != -1 && latLng[1] != -1)
                        {
                            getReverseAddress(updateAttach.uid, latLng);
                        }

                        // State is set to 1 only after compression succeeds; if compression fails
                        // the item keeps isTemp true and is counted as still uploading.
                        updateAttach.state = 1;
                        MediaContent mediaContent = (MediaContent) rm.body;
                        updateAttach.filePath = mediaContent.media_down_url;
                        BBSImgAdapter.FSUploadTask task = new BBSImgAdapter.FSUploadTask(updateAttach.uid, updateAttach.filePath, adapter);
                        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new Void[0]);
                    }
                }
            }, true);
            compressTask.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, filePath);
        }
    }

    /**
     * Gate run before leaving the screen: it scans every item, treating isTemp as still uploading
     * and state or state2 equal to 3 as failed, and then picks a dialog or a direct submit.
     */
    @Override
    protected void executeTask(final int btnId)
    {
        boolean isUploading = false;
        boolean hasError = false;

        for (BBSImage attach : adapter.getDataSet())
        {
            if (attach.isTemp)
            {
                isUploading = true;
            }

            if (attach.state == 3 || attach.state2 == 3)
            {
                hasError = true;
            }
        }

        // Uploading takes priority: with one item still uploading and another failed, the
        // uploading dialog appears with hasError true, and cancelling it then shows the error
        // dialog.
        if (isUploading)
        {
            scrollBack();
            showUploadingDialog(btnId, hasError);
        }
        else if (hasError)
        {
            scrollBack();
            showErrorDialog(btnId);
        }
        else
        {
            submit(btnId);
        }
    }

    @Override
    protected void handleResult(ReturnMessage rm, int btnId)
    {

    }

    /**
     * Confirm submits at once even though uploads are still running; cancel stays on the screen
     * and, when failures exist, goes on to the error dialog.
     */
    private void showUploadingDialog(final int btnId, final boolean hasError)
    {
        PromptUtil.showAlertMessage(null, instance.getString(R.string.uc_bbs_upload_img_tip), instance, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                submit(btnId);
            }

        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                if (hasError)
                {
                    scrollBack();
                    showErrorDialog(btnId);
                }
            }

        }, true);
    }

    private void showErrorDialog(final int btnId)
    {
        // Confirm submits with the failed images included in the current list; cancel only closes
        // the dialog.
        PromptUtil.showAlertMessage(null, instance.getString(R.string.uc_bbs_img_save_failed_tip), instance, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                submit(btnId);
            }

        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }

        }, true);
    }

    private void showNoNetDialog(final int btnId)
    {
        // Confirm moves on with handleIntent without saving, so unsaved changes stay only in the
        // local list.
        PromptUtil.showAlertMessage(null, getString(R.string.uc_bbs_img_upload_failed_tip), instance, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
            }

        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }

        }, true);
    }

    /**
     * 提交图片任务
     * 
     * @param btnId
     */
    private void submit(final int btnId)
    {
        // The flag is set just before DataLoadTask starts and cleared in its onPostExecute, so
        // repeated taps cannot start a second save.
        if (isSubmiting)
            return;

        List<BBSImage> newList = adapter.getImgList(false);
        // No server call is made when the subtask status is 0 or 1 or when the current images
        // match the snapshot; the screen simply moves on with the button id.
        if (subTask.status == 0 || subTask.status == 1 || equalList(oldList, newList))
        {
            BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
        }
        else
        {
            if (!NetworkUtil.isNetworkAvailable(instance))
            {
                scrollBack();
                showNoNetDialog(btnId);
            }
            else
            {
                isSubmiting = true;
                // The subtask's list is replaced with the adapter's list before packing, so the
                // server receives exactly what is shown.
                subTask.attaches.clear();
                subTask.attaches.addAll(newList);
                JSONArray array = BBSTaskHelper.getInstance().packBBSImgDataParams(subTask.attaches);

                // An empty packed array means every image was removed; the screen then moves on
                // without calling the save service.
                if (array.length() == 0)// 删除所有图片
                {
                    BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
                }
                else
                {
                    DataLoadTask task = new DataLoadTask(DataLoadTask.ACTION_UPDATE, btnId);
                    task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, new JSONArray[] { array});
                }
            }
        }
    }

    /**
     * Background save of packed image data for this subtask; update saves come from submit and
     * move on afterwards, while deletes come from onDelIconClick and only refresh the adapter.
     */
    private class DataLoadTask extends AsyncTask<JSONArray, Integer, ReturnMessage>
    {
        public static final int ACTION_UPDATE = 1;

        public static final int ACTION_DELETE = 2;

        public int type;

        public int btnId;

        public DataLoadTask(int type, int btnId)
        {
            this.type = type;
            this.btnId = btnId;
        }

        @Override
        protected ReturnMessage doInBackground(JSONArray... params)
        {
            // Both actions use the same save call, which takes the task id, subtask id and reply
            // ids along with the packed array.
            return BBSManager.getInstance().saveBBSSubTask(subTask.taskId, subTaskId, subTask.replyId, subTask.subTaskReplyId, params[0]);
        }

        @Override
        protected void onPostExecute(ReturnMessage result)
        {
            // The flag is cleared before the result is handled, so a failed save allows another
            // attempt.
            isSubmiting = false;
            handleResult(result);
            super.onPostExecute(result);
        }

        private void handleResult(ReturnMessage rm)
        {
            if (rm.isSuccessFul())
            {
                BBSTaskHelper.getInstance().notifyRefreshWebView();
                final JSONObject obj = (JSONObject) rm.body;
                // A status in the response is copied to the subtask; without one, updateRedoState
                // sets the state instead.
                if (obj.has("status"))
                {
                    subTask.status = obj.optInt("status");
                }
                else
                {
                    updateRedoState();
                }
                // optLong gives 0 when the response has no id.
                subTask.subTaskReplyId = obj.optLong("id");
                try
                {
                    subTask.attaches.clear();
                    // The server's parsed list replaces the local one, so ids given to new images
                    // take the place of the "local" uids; a parse error is only printed.
                    subTask.attaches.addAll(BBSTaskHelper.getInstance().parseBBSAttachListResp(obj));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                if (type == ACTION_UPDATE)
                {
                    BBSTaskHelper.getInstance().handleIntent(instance, btnId, subTask);
                    LogUtil.i(TAG, "handleResult -> submit task success");
                }
                else if (type == ACTION_DELETE)
                {
                    adapter.setDataSet(subTask.attaches);
                    LogUtil.i(TAG, "handleResult -> delete image success");
                }
            }
            else
            {
                LogUtil.e(TAG, "handleResult->dataLoad failure, invalid resultCode= %d", rm.errorCode);
                ErrorHandler.handleBBSTaskErrorCode(instance, rm.errorCode, null);
                // Button id 0 comes from the back path, so a failed save started by back closes
                // the screen, while previous, next and delete (-1) keep it open.
                if (btnId == 0)
                {
                    BBSImgTaskActivity.this.finish();
                }
            }
        }
    }

    /**
     * 预览图片
     * 
     * @param context
     * @param list
     * @param bean
     */
    private void previewImage(Context context, ArrayList<BBSImage> list, BBSImage bean)
    {
        // indexOf relies on BBSImage equality; an item not found in the list opens nothing, and a
        // found one opens the viewer with request code 9.
        Intent intent = new Intent(context, BBSPostilActivity.class);
        int index = list.indexOf(bean);
        if (index >= 0)
        {
            intent.putExtra("extra_current_index", index);
            intent.putExtra("extra_media_content_list", list);
            startActivityForResult(intent, 9);
        }
    }

    /**
     * True when both lists have the same size and every item of the second is in the first under
     * equals, so order is ignored: [A, B] against [B, A] is true, and [A, B] against [A, C] is
     * false.
     */
    public boolean equalList(List list1, List list2)
    {

        int listSize1 = list1.size();
        int listSize2 = list2.size();

        if (listSize1 != listSize2)
        {
            return false;
        }
        else
        {
            if (list1.containsAll(list2))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through the same upload and error checks as the previous and next buttons,
        // with id 0 marking back.
        this.executeTask(0);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The static uid is reset so a later instance does not ignore a delete broadcast for the
        // same item.
        tempUid = null;
        if (gisUtil != null)
        {
            gisUtil.stop();
        }
        // The receiver is null when the permission callback never ran, so there is nothing to
        // unregister.
        if (receiver != null)
        {
            BroadcastUtil.unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Records the key press for NBS tracing and then runs the normal key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    protected void onRestart()
    {
        // The NBS begin and end calls around each lifecycle super call time that step; the
        // activity adds no logic of its own there.
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
