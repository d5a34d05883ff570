/*
 * Shows a swipeable preview of the task images passed in the intent. Each page has a "n / total"
 * title, bottom buttons whose labels and clicks depend on the image's delete flag and upload
 * state, and an audit panel showing verdict, opinion and numbered annotation texts. onCreate finds
 * the views, reads the list and start index, then adds listeners and a broadcast receiver. Each
 * page change, and each upload-state broadcast for the page on screen, reruns setData, which hides
 * everything and then re-enables what applies. Choices go back to the caller either as a setResult
 * intent with the current page index and flags, or as broadcasts carrying the image itself.
 */
package com.sellelor.uc.biz.appcenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.adapter.BBSPostilPagerAdapter;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * 批注图片预览<br>
 * 审核图片预览：{@link BBSPostilPhotoActivity}<br>
 */
@NBSInstrumented
public class BBSPostilActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
    BBSPostilPagerAdapter.OnContentClickListener
{
    private static final String TAG = BBSPostilActivity.class.getSimpleName();
    
    public NBSTraceUnit _nbs_trace;
    
    /** ViewPager 多页面展示 */
    private ViewPager viewPager;
    
    /**
     * Built in initData from imgList. The receiver calls notifyDataSetChanged on it after changing
     * an image's state, so page views redraw.
     */
    private BBSPostilPagerAdapter adapter;
    
    /** 返回按钮 */
    private ImageView ivBack;
    
    /** 标题 格式为 一 /二 */
    private TextView tvTitle;
    
    /** 标注信息布局 */
    private ScrollView sContent;
    
    /** 下方按钮布局 */
    private RelativeLayout rlBottom;
    
    /** 标注文字内容容器 */
    private TextView tvContent;
    
    /** 标注结果显示按钮 */
    private TextView tvAuditResult;
    
    /** 显示审核意见图文按钮 */
    private TextView tvShowAudit;
    
    /** 下方 左边按钮 */
    private TextView tvLeft;
    
    /** 下方 右边按钮 */
    private TextView tvRight;
    
    /** 图片数据集 */
    private List<BBSImage> imgList;
    
    /** 广播接收者 */
    private BroadcastReceiver receiver;
    
    /**
     * Holds the activity itself, set in onCreate before the init steps. Used for resource lookups
     * and the alert dialog in setPostilView, and for the intent in onClick.
     */
    private Context context;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Tracing starts before super.onCreate and activityCreateEndIns closes it at the end, so
        // the traced span covers layout inflation and every init step.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_viewpager);
        LogUtil.i(TAG, "onCreate");
        this.context = this;
        // Order matters here. initView must find the views before initData uses viewPager and
        // tvContent, and initListener runs after initData so the adapter exists. finish() inside
        // initData does not leave onCreate, so the later steps still run and the receiver is still
        // registered.
        initView();
        initData();
        initListener();
        registerReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }
    
    private void initView()
    {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        sContent = (ScrollView) findViewById(R.id.rl_content);
        tvAuditResult = (TextView) findViewById(R.id.tv_audit_result);
        rlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvShowAudit = (TextView) findViewById(R.id.tv_show_audit);
        
        tvLeft = (TextView) findViewById(R.id.tv_left);
        tvRight = (TextView) findViewById(R.id.tv_right);
    }
    
    private void initData()
    {
        // Defaults to 0 when the extra is missing. A negative index ends the activity at once.
        int curIndex = getIntent().getIntExtra("extra_current_index", 0);
        if (curIndex < 0) {
            LogUtil.e(TAG, "invalid param index, activity has to finish.");
            finish();
            return;
        }
        // Unchecked cast of the serializable extra. A null or empty list ends the activity before
        // the adapter is created.
        imgList = (List<BBSImage>) getIntent().getSerializableExtra("extra_media_content_list");
        if (imgList == null || imgList.isEmpty()) {
            LogUtil.e(TAG, "imgList is null or empty, activity has to finish.");
            finish();
            return;
        }
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());// 内容可滚动
        
        adapter = new BBSPostilPagerAdapter(this, imgList);
        viewPager.setAdapter(adapter);
        // The page listener is only added later in initListener, so this call does not trigger
        // onPageSelected. setData is therefore called directly to fill the first page.
        viewPager.setCurrentItem(curIndex);
        setData(curIndex);
    }
    
    private void initListener()
    {
        viewPager.addOnPageChangeListener(this);
        ivBack.setOnClickListener(this);
        tvShowAudit.setOnClickListener(this);
        // adapter is not created when initData finished the activity early
        if (adapter != null) {
            adapter.setOnContentClickListener(this);
        }
    }
    
    private void registerReceiver()
    {
        // Finds the image by uid in this preview's list and maps the action to a state: ing to 1,
        // suc to 2, fail to 3. It redraws the bottom bar only when that image is on screen, and
        // always notifies the adapter. Example: an upload for index 2 succeeds while index 0 is
        // shown. State becomes 2 and setData is not called, but swiping to index 2 later runs
        // setData, which reads the new state.
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                BBSImage attach = (BBSImage) intent.getSerializableExtra("extra_attach_image");
                LogUtil.i(TAG, "onReceive -> action = %1$s, attach = %2$s", action, attach);
                // A broadcast without an image extra is ignored.
                if (attach == null) {
                    LogUtil.e(TAG, "onReceive -> attach == null");
                    return;
                }
                BBSImage item = getImageById(attach.uid);
                // An image that is not in this preview's list is logged and ignored, leaving all
                // states unchanged.
                if (item == null) {
                    LogUtil.e(TAG, "onReceive -> current imgList not find this attach, imgList = " + imgList.toString()
                        + ", attach = " + attach);
                    return;
                }
                int index = imgList.indexOf(item);
                
                if ("action_img_upload_suc".equals(action)) {
                    item.state = 2;
                    if (viewPager.getCurrentItem() == index) {
                        LogUtil.i(TAG, "onReceive -> refresh current item: %d", index);
                        setData(index);
                    }
                    adapter.notifyDataSetChanged();
                } else if ("action_img_upload_ing".equals(action)) {
                    item.state = 1;
                    if (viewPager.getCurrentItem() == index) {
                        LogUtil.i(TAG, "onReceive -> refresh current item: %d", index);
                        setData(index);
                    }
                    adapter.notifyDataSetChanged();
                } else if ("action_img_upload_fail".equals(action)) {
                    item.state = 3;
                    if (viewPager.getCurrentItem() == index) {
                        LogUtil.i(TAG, "onReceive -> refresh current item: %d", index);
                        setData(index);
                    }
                    adapter.notifyDataSetChanged();
                } else if ("action_img_delete_ack".equals(action)) {
                    
                }
                
            }
        };
        // Only these three actions are registered through BroadcastUtil. The same receiver object
        // is passed to unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_img_upload_suc");
        filter.addAction("action_img_upload_ing");
        filter.addAction("action_img_upload_fail");
        BroadcastUtil.registerReceiver(receiver, filter);
    }
    
    /**
     * Rebuilds the bottom bar and audit panel for one page in layers. Every view is hidden first,
     * then the canDel1 block, then the upload-state switch, then setPostilView; each later layer
     * may overwrite visibility, text and listeners set earlier. Example: an image with canDel1 and
     * audit status 2 first gets tvRight from the canDel1 block, then setPostilView decides its
     * visibility by isCanRedo and replaces its listener with the retake one.
     */
    private void setData(int curIndex)
    {
        // An empty list at index 0 ends the activity instead of letting imgList.get(0) throw
        // below.
        if (curIndex == 0 && imgList.size() == 0) {
            LogUtil.e(TAG, "setData -> curIndex = 0, imgList.size = 0, activity has to be finished.");
            finish();
            return;
        }
        // The title is 1-based: index 0 of a three-image list shows "1 / 3".
        tvTitle.setText(curIndex + 1 + " / " + imgList.size());
        final BBSImage attach = imgList.get(curIndex);
        // 将不可见的文本框隐藏和选项
        tvRight.setVisibility(View.GONE);
        // Clearing the listener keeps a reshown tvRight from running a listener attached for a
        // previously shown image.
        tvRight.setOnClickListener(null);
        
        tvLeft.setVisibility(View.GONE);
        rlBottom.setVisibility(View.GONE);
        sContent.setVisibility(View.GONE);
        tvShowAudit.setVisibility(View.GONE);
        
        // check if it can be deleted,
        if (attach.canDel1) {
            rlBottom.setVisibility(View.VISIBLE);
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(R.string.uc_bbs_delete_photo_menu_title);
            tvLeft.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // Delete is sent as a broadcast carrying the image, not as an activity result,
                    // and the preview closes right after.
                    Intent intent = new Intent("action_img_delete");
                    intent.putExtra("extra_attach_image", attach);
                    BroadcastUtil.sendBroadcast(intent);
                    finish();// 并退出图片预览界面
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    Intent intent = new Intent();
                    // The result carries the current page index with retake set to false. The
                    // caller reads both from the result intent.
                    intent.putExtra("extra_bbs_attach_index", viewPager.getCurrentItem());
                    intent.putExtra("extra_retake_new_image", false);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            
        }
        
        // Switch on the upload state. A state matching no case leaves whatever the canDel1 block
        // set up.
        switch (attach.state)
        {
            case BBSConstants.BBS_FILE_STATE_SUCCESS: // 上传成功
                rlBottom.setVisibility(View.VISIBLE);
                tvLeft.setVisibility(View.VISIBLE);
                tvLeft.setText(R.string.uc_bbs_delete_photo_menu_title);
                tvLeft.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        Intent intent = new Intent("action_img_delete");
                        intent.putExtra("extra_attach_image", attach);
                        BroadcastUtil.sendBroadcast(intent);
                        finish();// 并退出图片预览界面
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                
                tvRight.setVisibility(View.VISIBLE);
                tvRight.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        Intent intent = new Intent();
                        intent.putExtra("extra_bbs_attach_index", viewPager.getCurrentItem());
                        intent.putExtra("extra_retake_new_image", false);
                        setResult(Activity.RESULT_OK, intent);
                        finish();// 并退出图片预览界面
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                break;
            
            case BBSConstants.BBS_FILE_STATE_LOADING: // 上传中
                rlBottom.setVisibility(View.VISIBLE);
                tvLeft.setVisibility(View.VISIBLE);
                tvLeft.setText(R.string.uc_common_uploading);
                // While uploading, tvLeft only shows the uploading label, and tapping it does
                // nothing.
                tvLeft.setOnClickListener(null);
                break;
            
            case BBSConstants.BBS_FILE_STATE_ERROR: // 上传失败
                rlBottom.setVisibility(View.VISIBLE);
                tvLeft.setVisibility(View.VISIBLE);
                tvLeft.setText(R.string.uc_bbs_re_upload_menu_title);
                tvLeft.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        // Reupload keeps the activity open, so the receiver's later ing, suc or
                        // fail broadcasts for this image redraw this bar in place.
                        Intent intent = new Intent("action_img_reupload");
                        intent.putExtra("extra_attach_image", attach);
                        BroadcastUtil.sendBroadcast(intent);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                
                tvRight.setVisibility(View.VISIBLE);
                tvRight.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        Intent intent = new Intent();
                        intent.putExtra("extra_bbs_attach_index", viewPager.getCurrentItem());
                        intent.putExtra("extra_retake_new_image", false);
                        setResult(Activity.RESULT_OK, intent);
                        finish();// 并退出图片预览界面
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                break;
        }
        // Runs last so that an audit verdict can override the buttons set by the upload state.
        setPostilView(attach);
    }
    
    /**
     * 批注内容显示 <br>
     * 根据审核状态显示标注内容或者显示审核意见按钮
     */
    private void setPostilView(BBSImage attach)
    {
        // dots must be non-null whenever status is 1 or 2, because the loop below calls size() on
        // it.
        ArrayList<PostilDot> dots = attach.postilDots;
        
        // 2: 审核不通过, 1: 审核通过
        if (attach.status == 2 || attach.status == 1) {
            // Status 1 or 2 always shows the bottom bar and the text panel. The panel may be
            // hidden again further down when an audit image exists.
            rlBottom.setVisibility(View.VISIBLE);
            sContent.setVisibility(View.VISIBLE);
            // Post a Runnable to the message queue to scroll the ScrollView to top.
            sContent.post(new Runnable()
            {
                @Override
                public void run()
                {
                    sContent.fullScroll(ScrollView.FOCUS_UP);
                }
            });
            
            if (attach.status == 2) { // 审核不通过则显示从新拍照
                // The retake button is shown only when the helper allows a redo. Its listener
                // below is attached either way.
                if (BBSTaskHelper.getInstance().isCanRedo()) {
                    tvRight.setVisibility(View.VISIBLE);
                } else {
                    tvRight.setVisibility(View.GONE);
                }
                tvRight.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        // An expired task shows an alert and keeps the preview open. Otherwise the
                        // result carries the page index with retake set to true.
                        if (BBSTaskHelper.getInstance().isExpired()) {
                            PromptUtil.showCustomAlertMessage(null,
                                getString(R.string.uc_bbs_task_delayed_cannot_commit_alert),
                                getString(R.string.uc_common_ok), null, context, null, null, true);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("extra_bbs_attach_index", viewPager.getCurrentItem());
                            intent.putExtra("extra_retake_new_image", true);
                            setResult(Activity.RESULT_OK, intent);
                            finish();// 并退出图片预览界面
                        }
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
                // A failed audit gets the not-passed background, text and color. The passed branch
                // below uses the pass style and hides tvRight.
                tvAuditResult.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bbs_audit_not_passed));
                tvAuditResult.setText(R.string.uc_bbs_task_not_pass);
                tvAuditResult.setTextColor(context.getResources().getColor(R.color.grape_fruit));
            } else if (attach.status == 1) {
                tvRight.setVisibility(View.GONE);
                tvAuditResult.setBackgroundDrawable(context.getResources()
                    .getDrawable(R.drawable.bbs_audit_pass_or_default));
                tvAuditResult.setText(R.string.uc_bbs_task_pass);
                tvAuditResult.setTextColor(context.getResources().getColor(R.color.greyish_brown));
            }
            // The text is the opinion header, then the opinion or a placeholder, then the
            // annotation header and the numbered annotation texts.
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.uc_bbs_task_audit_opinion)).append("\n");// 加上审核意见字样
            
            // 如果审核意见为空
            if (TextUtils.isEmpty(attach.auditOpinion)) {
                builder.append(getString(R.string.uc_bbs_no_audit_opinion)).append("\n");
            } else {
                builder.append(attach.auditOpinion).append("\n");
            }
            
            // 加上批注字样
            builder.append(getString(R.string.uc_bbs_postil_content)).append("\n");
            
            boolean isNoPostil = true;
            // Numbers follow each dot's place in the list, so empty texts leave gaps. Example:
            // texts "a", "", "c" give the lines "1. a" and "3. c".
            for (int i = 0; i < dots.size(); i++) {
                PostilDot dot = dots.get(i);
                if (!TextUtils.isEmpty(dot.text)) {
                    isNoPostil = false;
                    builder.append(i + 1 + ". ").append(dot.text).append("\n");
                }
            }
            
            // When no dot has text, the same placeholder used for a missing opinion is appended.
            if (isNoPostil) {
                builder.append(getString(R.string.uc_bbs_no_audit_opinion)).append("\n");
            }
            
            // 没有审核图片时展示文字
            if (TextUtils.isEmpty(attach.fileUrl2)) {
                tvShowAudit.setVisibility(View.GONE);
                tvContent.setText(builder);
                sContent.setVisibility(View.VISIBLE);
                
            } else {
                // With an audit image present, the text panel is hidden and tvContent cleared.
                // onImageClick's non-blank check then keeps the panel closed, and the audit is
                // opened through tvShowAudit instead.
                tvShowAudit.setVisibility(View.VISIBLE);
                sContent.setVisibility(View.GONE);
                tvContent.setText("");
                
                tvLeft.setVisibility(View.VISIBLE);
                tvLeft.setText(R.string.uc_bbs_delete_photo_menu_title);
                tvLeft.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        NBSActionInstrumentation.onClickEventEnter(view, this);
                        Intent intent = new Intent();
                        intent.putExtra("extra_bbs_attach_index", viewPager.getCurrentItem());
                        // Unlike the broadcast delete above, this delete goes back as an activity
                        // result, using "action_img_delete" as a boolean extra key next to the
                        // page index.
                        intent.putExtra("action_img_delete", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });
            }
        }
    }
    
    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // The current page is read before branching; only the show-audit branch uses it.
        int selPosition = viewPager.getCurrentItem();
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_show_audit) {
            BBSImage attach = imgList.get(selPosition);
            // Opens the audit image preview for the image on the current page.
            Intent intent = new Intent(context, BBSPostilPhotoActivity.class);
            intent.putExtra("extra_bbs_attach", attach);
            startActivity(intent);
        }
        NBSActionInstrumentation.onClickEventExit();
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        
    }
    
    @Override
    public void onPageSelected(int position)
    {
        NBSActionInstrumentation.onPageSelectedEnter(position, this);
        // Every page change rebuilds the bottom bar and panel for the newly selected image.
        setData(position);
        NBSActionInstrumentation.onPageSelectedExit();
    }
    
    @Override
    public void onPageScrollStateChanged(int state)
    {
        
    }
    
    private BBSImage getImageById(String uid)
    {
        // Linear scan that returns the first non-null image whose uid equals the argument. uid
        // must be non-null, since equals is called on it.
        for (int i = 0; i < imgList.size(); i++) {
            BBSImage image = imgList.get(i);
            if (image != null && uid.equals(image.uid)) {
                LogUtil.e(TAG, "getImageById -> uid = %1$s, image =  %2$s", uid, image);
                return image;
            }
        }
        LogUtil.e(TAG, "getImageById -> null, uid = %s", uid);
        return null;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");
        // viewPager was found in initView and the receiver was registered even if initData
        // finished early, so both calls here always have something to remove.
        viewPager.removeOnPageChangeListener(this);
        BroadcastUtil.unregisterReceiver(receiver);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The key is reported to the tracing agent, then default handling runs, so back still
        // closes the activity.
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onImageClick(int position)
    {
        // Uses the ViewPager's current page rather than the position argument. An out-of-range
        // page is ignored.
        int selPosition = viewPager.getCurrentItem();
        if (selPosition >= imgList.size() || selPosition < 0)
            return;
        BBSImage bbsImage = imgList.get(selPosition);
        // Toggles the text panel only where setPostilView filled tvContent: a failed audit, or a
        // passed audit without an audit image. It is shown again only when the text is non-blank.
        if (bbsImage.status == 2
            || (bbsImage.status == 1 && TextUtils.isEmpty(bbsImage.fileUrl2))) {// 审核未通过或者审核通过但批注文字图片没有（显示批注信息）
            int visibility = sContent.getVisibility();
            // 可见才隐藏
            if (visibility == View.VISIBLE) {
                sContent.setVisibility(View.GONE);
            } else { // 不可见才要设置可见
                if (!TextUtils.isEmpty(tvContent.getText().toString().trim())) {
                    sContent.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    @Override
    protected void onRestart()
    {
        // This and the following lifecycle overrides only wrap the default behavior with the
        // tracing agent's begin, end and state calls.
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }
    
    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
    
    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }
    
    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        super.onStop();
    }
}
