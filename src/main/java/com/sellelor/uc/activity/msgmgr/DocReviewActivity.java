/*
 * Shows one shared document as a header above a paged list of its comments, lets the user post
 * comments with an emoji panel, and offers open, forward, delete and save-to-cloud actions.
 * onCreate reads the launching intent into fromType, doc, fileId and curGroupId, then builds the
 * views. It starts a DataLoadTask that resolves the document on a worker thread, pushes it to the
 * UI through onProgressUpdate, and returns the first page of comments to handleInitResult.
 * Scrolling to the end of the list starts further DataLoadTask pages keyed by endTime. A broadcast
 * receiver registered under the document's id adds comments that arrive from elsewhere, or closes
 * the screen when the document is deleted.
 */
package com.sellelor.uc.activity.msgmgr;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.chat.SmileyPanel;
import com.sellelor.uc.activity.chat.task.DeleteSingleChatDocumentTask;
import com.sellelor.uc.activity.conf.DeleteFileTask;
import com.sellelor.uc.adapter.DocCommentsAdapter;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.common.ErrorHandler;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.widget.EmojiIconEditText;
import com.sellelor.uc.base.widget.MsgPopupMenu;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.DiscussionMgr;
import com.sellelor.uc.biz.msgmgr.DocumentInfo;
import com.sellelor.uc.biz.msgmgr.FileComments;
import com.sellelor.uc.biz.msgmgr.ForwardMsgHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.biz.yunku.CloudFileManager;
import com.sellelor.uc.biz.yunku.CloudFileUtil;
import com.sellelor.uc.rest.UCClient;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.List;

@NBSInstrumented
public class DocReviewActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {
    private static final String TAG = "DocReviewActivity";
    
    private LinearLayout loadFooterView;
    private ImageView pullUpLoadingIV;
    private DocCommentsAdapter adapter;
    private ListView commentLV;
    private LinearLayout docIconLayout;
    private TextView docNameTV;
    private TextView docUpdateTimeTV;
    private TextView docFormatTV;
    private TextView docSizeTV;
    private TextView docFromTV;
    private ImageView docIconIV;
    private TextView titleTV;
    private View docReviewHeadView;

    private ImageView backBtn;
    private ImageView shareIV;
    private ImageView moreIV;
    private ImageView optionIV;
    private LinearLayout buttomArea;
    private Button sendBtn;
    private BroadcastReceiver receiver;
    /**
     * The DataLoadTask now running, set in its onPreExecute and cleared in its onPostExecute; the
     * scroll listener and the more button start a new load only while it is null.
     */
    private DataLoadTask curLoadTask;
    private InputMethodManager imm;
    private EmojiIconEditText commentET;
    /**
     * Holds the smiley panel; shown by showSmileyPanel and hidden again whenever the list or the
     * text box is touched.
     */
    FrameLayout bottomLayout;
    private SmileyPanel smileyPanel;
    private Button smileyBtn;
    private Button keyboardBtn;
    // more layout
    private LinearLayout moreLayout;
    private TextView popDocNameTV;
    private TextView popDocUpdateTimeTV;
    private TextView popDocSizeTV;
    private TextView popDocFromTV;
    private LinearLayout popDocShareLayout;
    private LinearLayout popDocDeleteLayout;
    private LinearLayout popSaveYunKuLayout;
    private PopupWindow pWin;

    /**
     * Trimmed text of the last comment sent, at most 1000 characters; handleSendCommentResult
     * writes it into the comment object returned by the server before showing it.
     */
    private String content;
    /**
     * Paging cursor: the time of the last valid comment of the latest full page, passed with
     * startTime to every getCommentsList call; startTime is never changed here and stays 0.
     */
    private long endTime;
    private long startTime;
    /**
     * True while the list's last row is on screen, as computed in onScroll.
     */
    private boolean islastItem;
    private int conversationType;
    /**
     * Set once a page returns no comments, fewer than 20, or no usable time; from then on the
     * scroll listener stops requesting pages.
     */
    private boolean noDataCanLoad;
    /**
     * When true, checkCommentPermission hides the comment bar without showing a toast.
     */
    private boolean isFromHistory;
    
    // doc base info
    private int fromType;
    /**
     * fromType above picks how the document is found: 1 a serialized DocumentInfo, 2 cloud file
     * JSON, 3 only a file id. fileId is that id; when it starts at 0 it is filled in from the
     * loaded doc and the receiver is registered again under it.
     */
    private long fileId;
    /**
     * Discussion id of the document; a value above 0 triggers checkCommentPermission, which may
     * hide the comment bar.
     */
    private int curGroupId;
    /**
     * Passed to DeleteFileTask when deleting in a conference session.
     */
    private long summaryId; // from conference only
    
    /**
     * Whether the comment bar shows when nothing forbids it; false also makes loadInitByDoc skip
     * fetching comments.
     */
    private boolean defaultCommentAble = true;    
    /**
     * The document being shown; it can be null until the first load finishes, so actions that need
     * it check first and show a toast. It is assigned on the worker thread in the loaders and on
     * the UI thread in onProgressUpdate.
     */
    private DocumentInfo doc;
    private RelativeLayout commonTopBarLayout;
    private RelativeLayout translucentBgView;
    /**
     * Kept so that a second tap while the menu is showing does nothing; cleared when a menu item
     * is chosen.
     */
    private MsgPopupMenu optionMenu;
    
    /**
     * When set, a successful initial load opens the document viewer and closes this screen instead
     * of listing comments.
     */
    private boolean isSingleChat;

    /**
     * Re-evaluates the send button after every edit, so the button is shown only while the box
     * holds non-blank text.
     */
    private TextWatcher msgWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateSendBtnView();
        }
    };
    public NBSTraceUnit _nbs_trace;
    
    @Override
    protected void onCreate(Bundle bundle) {
        NBSTraceEngine.startTracing( getClass().getName() );
        super.onCreate(bundle);
        LogUtil.i(TAG, "onCreate");             
        setContentView(R.layout.project_team_doc_review);
        // initData and registerReceiver read the doc, fileId and curGroupId that it sets, so it
        // must run before them.
        processExtraData(); // it need call first
        initView();
        initListener();
        initData();
        // Registered after processExtraData so the document URI carries the known fileId; when
        // that id is still 0, onProgressUpdate registers again once the real id is loaded.
        registerReceiver();
        
        // For a cloud file with the cloud service unavailable the share button is hidden;
        // handleInitResult repeats this check because doc may only be known after loading.
        boolean isCloudAvailable = CloudFileManager.getInstance().isAvailable();
        if(doc != null && doc.isCloudFileType() && !isCloudAvailable && this.shareIV != null){
            this.shareIV.setVisibility(View.INVISIBLE);
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Reads the launch extras; a fromType other than 1, 2 or 3 leaves doc null and fileId 0, and
     * loadInit then answers -1.
     */
    private void processExtraData(){
        fromType = super.getIntent().getIntExtra("extra_comment_file_type", 0);
        isFromHistory = super.getIntent().getBooleanExtra("extra_is_history", false); 
        conversationType = super.getIntent().getIntExtra("extra_session_type", 0);
        isSingleChat = super.getIntent().getBooleanExtra("extra_single_chat_msg", false);
        // For a cloud file the document is rebuilt from JSON, and the session type falls back to
        // cloud chat when the caller passed none, which later routes checkCloudFileExist to the
        // cloud check.
        if(fromType == 2){ // from cloud
            String fileJson = super.getIntent().getStringExtra("extra_file_data");
            doc = CloudFileUtil.getDocumentInfoByFileJson(fileJson);
            conversationType = conversationType > 0 ? conversationType : Constants.SESSION_TYPE_CLOUDCHAT; // default cloud chat
            LogUtil.i(TAG, "processExtraData->from cloud velvovik");
        } else if(fromType == 1){
            curGroupId = super.getIntent().getIntExtra("extra_group_id", 0);
            doc = (DocumentInfo)super.getIntent().getSerializableExtra("extra_document");
            defaultCommentAble = super.getIntent().getBooleanExtra("extra_comment", true);
            // fileId stays 0 when the serialized document is missing.
            if (doc != null) {
                fileId = doc.id;
            }
            // summaryId is read only here and used only by startDelFile.
            if(this.conversationType == Constants.SESSION_TYPE_CONFERENCE){
                summaryId = super.getIntent().getLongExtra("extra_file_id", 0);
            }
            LogUtil.i(TAG, "processExtraData->from document info");
        } else if(fromType == 3){
            curGroupId = super.getIntent().getIntExtra("extra_group_id", 0);
            fileId = super.getIntent().getLongExtra("extra_file_id", 0);
            defaultCommentAble = super.getIntent().getBooleanExtra("extra_comment", true);
            LogUtil.i(TAG, "processExtraData->from file id");
        }
    }

    /**
     * Finds the screen's views and builds the list. The inflated head view is added as a list
     * header before setAdapter, so it scrolls with the comments. The loading footer is prepared
     * here, but only handleInitResult attaches it, when a full page suggests there is more data.
     */
    private void initView(){
        docReviewHeadView = LayoutInflater.from(this).inflate(R.layout.doc_review_head, null);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        titleTV.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        backBtn = (ImageView)findViewById(R.id.common_back_btn);
        optionIV = (ImageView)findViewById(R.id.common_option_btn);
        this.optionIV.setImageResource(R.drawable.btn_more_selector);
        backBtn.setVisibility(View.VISIBLE);
        moreIV = (ImageView)findViewById(R.id.common_more_btn);
        moreIV.setVisibility(View.VISIBLE);
        shareIV = (ImageView)findViewById(R.id.common_share_btn);
        shareIV.setVisibility(View.VISIBLE);
        commentET = (EmojiIconEditText)findViewById(R.id.comment_text_tv);
        buttomArea = (LinearLayout)findViewById(R.id.common_bottom_bar);
        sendBtn = (Button) findViewById(R.id.common_send_btn);
        docIconIV = (ImageView)this.docReviewHeadView.findViewById(R.id.doc_icon_iv);        
        docIconLayout = (LinearLayout)this.docReviewHeadView.findViewById(R.id.doc_icon_ly);
        docNameTV = (TextView)this.docReviewHeadView.findViewById(R.id.doc_name_tv);
        docUpdateTimeTV = (TextView)this.docReviewHeadView.findViewById(R.id.doc_update_time_tv);
        docFormatTV = (TextView)this.docReviewHeadView.findViewById(R.id.doc_format_tv);
        docSizeTV = (TextView)this.docReviewHeadView.findViewById(R.id.doc_size_tv);
        docFromTV = (TextView)this.docReviewHeadView.findViewById(R.id.doc_from_tv);
        
        commentLV = (ListView)super.findViewById(R.id.doc_comments_lv);
        adapter = new DocCommentsAdapter(this, R.layout.file_comments_item);
        commentLV.addHeaderView(this.docReviewHeadView);
        commentLV.setAdapter(adapter);
        
        loadFooterView = (LinearLayout)LayoutInflater.from(DocReviewActivity.this).inflate(R.layout.addressbook_search_server, null);  
        // The footer layout also holds a prompt area; it is hidden so that only the loading
        // spinner shows.
        RelativeLayout internetPrompt = (RelativeLayout)loadFooterView.findViewById(R.id.search_prompt);
        internetPrompt.setVisibility(View.GONE);
        RelativeLayout loadingRL = (RelativeLayout)loadFooterView.findViewById(R.id.search_ing);
        pullUpLoadingIV = (ImageView)loadingRL.findViewById(R.id.loadProgressBar);
        loadingRL.setVisibility(View.VISIBLE);
        
        bottomLayout = (FrameLayout) findViewById(R.id.chat_bottom_panel);
        smileyPanel = (SmileyPanel) findViewById(R.id.chat_smiley_panel);
        smileyBtn = (Button) findViewById(R.id.comment_smiley_btn);
        keyboardBtn = (Button) findViewById(R.id.comment_keyboard_btn);
        // Binds the smiley panel to the comment box so that chosen emoji are entered into it.
        smileyPanel.setChatMsgTV(commentET);
        //more layout
        commonTopBarLayout = (RelativeLayout)findViewById(R.id.common_top_bar);
        translucentBgView = (RelativeLayout)findViewById(R.id.translucent_bg_view);
    }
    
    /**
     * Rebuilds the more popup from scratch on every call, dismissing any popup still showing, and
     * returns without building one when doc is null; showMorePopWin calls it and then fills the
     * pop* views it finds.
     */
    private void initMorePopWin(){
        if(pWin != null && pWin.isShowing()){
            pWin.dismiss();
        }
        
        if(this.doc == null){
            LogUtil.i(TAG, "initMorePopWin->invalid doc null");
            return;
        }
        
        moreLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.doc_more_layout, null);
               
        // create popup window
        pWin = new PopupWindow(moreLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // A background drawable is set along with outside-touchable and focusable so that a touch
        // outside the popup or the back key dismisses it.
        pWin.setBackgroundDrawable(new BitmapDrawable());
        pWin.setOutsideTouchable(true);
        pWin.setFocusable(true);
        pWin.setWidth(getWindowManager().getDefaultDisplay().getWidth());
        // The dim overlay that showMorePopWin shows is hidden however the popup closes.
        pWin.setOnDismissListener(new OnDismissListener() {
            
            @Override
            public void onDismiss() {
                translucentBgView.setVisibility(View.GONE);
            }
        });

        popDocNameTV = (TextView)moreLayout.findViewById(R.id.pop_doc_name_tv);
        popDocUpdateTimeTV = (TextView)moreLayout.findViewById(R.id.pop_doc_update_time_tv);
        popDocSizeTV = (TextView)moreLayout.findViewById(R.id.pop_doc_size_tv);
        popDocFromTV = (TextView)moreLayout.findViewById(R.id.pop_doc_from_tv);
        popDocShareLayout = (LinearLayout)moreLayout.findViewById(R.id.pop_doc_share_ly);
        popDocDeleteLayout = (LinearLayout)moreLayout.findViewById(R.id.pop_doc_delete_ly);
        popSaveYunKuLayout = (LinearLayout)moreLayout.findViewById(R.id.pop_doc_saveyunku_ly);

        // Delete is offered only for the user's own document: always in a conference, otherwise
        // only when fileId is known and the session is not cloud chat; when fileId is 0 outside a
        // conference the layout keeps its inflated visibility.
        if (doc.isMyDoc()) {
            if (conversationType == Constants.SESSION_TYPE_CONFERENCE) {
                popDocDeleteLayout.setVisibility(View.VISIBLE);
            } else if (fileId > 0) {
                if(conversationType == Constants.SESSION_TYPE_CLOUDCHAT){
                    popDocDeleteLayout.setVisibility(View.GONE);
                } else {
                    popDocDeleteLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            popDocDeleteLayout.setVisibility(View.GONE);
        }
        boolean isCloudAvailable = CloudFileManager.getInstance().isAvailable();
        if (isCloudAvailable) {
            if (doc.isCodeType() || doc.isDir() ) {
                this.popSaveYunKuLayout.setVisibility(View.GONE);
            } else {
                this.popSaveYunKuLayout.setVisibility(View.VISIBLE);
            }
        } else {
            this.popSaveYunKuLayout.setVisibility(View.GONE);
        }
        
        this.popSaveYunKuLayout.setVisibility(View.GONE);
        //create listener
        popDocShareLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                //doc share;
                translucentBgView.setVisibility(View.GONE);
                pWin.dismiss();
                // Opens the document through downLoadDoc, the same path as tapping its icon.
                downLoadDoc();              
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        
        // delete
        popDocDeleteLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                 NBSActionInstrumentation.onClickEventEnter(v, this);
                 translucentBgView.setVisibility(View.GONE);
                 pWin.dismiss();
                 // Deletion goes through a confirmation dialog; only its positive button calls
                 // startDelFile.
                 showDelPromptDialog();
                 NBSActionInstrumentation.onClickEventExit();
            }
        });
        
        // save to yunku
        popSaveYunKuLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                 NBSActionInstrumentation.onClickEventEnter(v, this);
                 // save to yunku;     
                 translucentBgView.setVisibility(View.GONE);
                 pWin.dismiss();
                 CloudFileUtil.saveToCloud(DocReviewActivity.this, doc);
                 NBSActionInstrumentation.onClickEventExit();
            }
        });
    }
  
    /**
     * The activity itself handles these clicks and touches; because onTouch returns false, touches
     * on the list and the text box switch the bottom panel and then still get their normal
     * handling.
     */
    private void initListener(){
        backBtn.setOnClickListener(this);
        optionIV.setOnClickListener(this);
        docIconLayout.setOnClickListener(this);
        shareIV.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        smileyBtn.setOnClickListener(this);
        keyboardBtn.setOnClickListener(this);
        moreIV.setOnClickListener(this);
        commentET.addTextChangedListener(msgWatcher);
        commentET.setOnTouchListener(this);
        commentLV.setOnTouchListener(this);
        setupListScroller();
    }
    
    /**
     * Listens for new-comment and document-deleted broadcasts, registered with a document URI
     * built from fileId. Each call creates a new receiver and replaces the field, so the previous
     * one must be unregistered first, as onProgressUpdate does.
     */
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "onReceive->receive broadcast, action = %s", intent.getAction());                
                if ("com.sellelor.uc.action.newComment".equals(intent.getAction())) {
                    FileComments comment = (FileComments)intent.getSerializableExtra("extra_comment");
                    onNewCommentReceive(comment);
                } else if ("com.sellelor.uc.action.docDel".equals(intent.getAction())) {
                    long contentId = intent.getLongExtra("extra_file_id", 0);
                    Message msg = (Message)intent.getSerializableExtra("extra_message");
                    // A deletion message marked as coming from this device is only logged, so no
                    // deleted-document dialog appears for it; any other deletion closes the screen
                    // through the dialog only when its id equals fileId.
                    if (msg != null && msg.isFromCurrentDevice()) { // ignore from current device msg
                        LogUtil.i(TAG, "onReceive->document del msg from cur device: %s", msg);
                    } else if (contentId == fileId) {
                        showFileDelDialog();
                    } else {
                        LogUtil.w(TAG, "onReceive->invalid contentId %d not same as curFileId %d", contentId, fileId);
                    }
                }
            }           
        };
        // With fileId still 0 this URI ends in /0; onProgressUpdate registers again with the real
        // id once it is known.
        String documentUri = "gnet://com.sellelor.uc/document/" + fileId;
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.newComment", documentUri);
        BroadcastUtil.registerNewMsgReceiver(this, receiver, "com.sellelor.uc.action.docDel", documentUri);
    }
    
    /**
     * Hands a broadcast comment straight to the adapter, the same call handleSendCommentResult
     * uses for the user's own comment.
     */
    protected void onNewCommentReceive(FileComments comment) {
        adapter.addNewCmt(comment); 
    }

    /**
     * Checks on a pool thread whether the discussion curGroupId has ended (302) or the user is no
     * longer a member (301), and hides the comment bar in either case; otherwise the bar follows
     * defaultCommentAble. The ended check comes first, so a discussion that is both ended and left
     * reports 302.
     */
    private void checkCommentPermission(){
        AsyncTask<Integer, Void, ReturnMessage> task = new AsyncTask<Integer, Void, ReturnMessage>(){
            @Override
            protected ReturnMessage doInBackground(Integer... params) {
                int groupId = params[0];
                ReturnMessage rm = new ReturnMessage(0);
                
                if (AppFactory.getDiscussionDAO().isDiscussionStateEnded(groupId)) {
                    rm.errorCode = 302;
                } else if (!DiscussionMgr.getInstance().isDiscussionJoined(groupId)) {
                    rm.errorCode = 301;
                }
                
                return rm;
            }           
            
            @Override
            protected void onPostExecute(ReturnMessage rm) {
                switch (rm.errorCode) {
                case 301: // not joined the discussion
                    setBottomAreaVisible(false);
                    // Opened from history, the bar is hidden without a toast.
                    if(!isFromHistory){
                        PromptUtil.showToastMessage(getString(R.string.chat_group_me_quit_notice), true);
                    }
                    break;
                case 302: // discussion ended
                    setBottomAreaVisible(false);
                    if(!isFromHistory){
                        PromptUtil.showToastMessage(getString(R.string.chatoption_group_already_end), true);
                    }
                    break;
                default:
                    setBottomAreaVisible(defaultCommentAble);
                    break;
                }
                super.onPostExecute(rm);
            }
        };
        // curGroupId is passed in when the task starts, so a later change to the field does not
        // affect this run.
        task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, curGroupId);
    }

    /**
     * Shows what is already known before the network load: a non-cloud document from the intent is
     * drawn at once, while a cloud document waits for onProgressUpdate after it has been
     * refreshed.
     */
    private void initData(){
        if(curGroupId > 0){
            checkCommentPermission();
        }
        if (doc != null && !doc.isCloudFileType()) {
            setData4View(this.doc);
        }
        // The initial load runs on the common pool; any document it finds reaches onProgressUpdate
        // first, and the comment page reaches handleInitResult last.
        new DataLoadTask(DataLoadTask.DATALOAD_TYPE_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Fills the list header and the title from doc. Code snippets get a fixed icon; other files
     * get an icon and a format label chosen from the title, with the label drawn in a condensed
     * font loaded from assets.
     */
    private void setData4View(DocumentInfo doc) {
        if (doc != null) {
            setActionBarTitle(doc);

            if(doc.isCodeType()){
                docIconIV.setBackgroundResource(R.drawable.file_type_code);
            } else{
                AvatarUtil.setFileIcon(docIconIV, docFormatTV, doc.title);
                Typeface typeface =Typeface.createFromAsset(getAssets(), "fonts/DIN Condensed Bold.ttf");
                docFormatTV.setTypeface(typeface);
            }

            docNameTV.setText(doc.title);
            titleTV.setText(doc.title);

            docSizeTV.setText(StringUtil.getFileLength(doc.size, 2));
            // The uploader name falls back to a contact lookup by id when the document carries
            // none.
            if(!TextUtils.isEmpty(doc.uploadUserName)){
                docFromTV.setText(doc.uploadUserName);
            } else{
                docFromTV.setText(ContacterMgr.getInstance().getName(doc.uploadUserId, true));
            }
            // A createTime of at most 10 digits is treated as seconds and scaled to milliseconds,
            // so 1234567890 becomes 1234567890000, while a 13-digit value passes through
            // unchanged.
            docUpdateTimeTV.setText(DateUtil.formatSummaryUpdateTime(this,
                    ("" + doc.createTime).length() <= 10 ? doc.createTime * 1000L : doc.createTime));
        } else {
            LogUtil.w(TAG, "setData4View->the data from intent extra is null");
        }
    }
    
    /**
     * Sets the title by document type: the document's own title for a document, a fixed label for
     * code, and a generic label for anything else. The option button is shown only while the cloud
     * service is available.
     */
    private void setActionBarTitle(DocumentInfo doc) {
        if(doc == null){
            LogUtil.w(TAG, "setActionBarTitle->param of doc is null");
            return;
        }
        if (doc.isDocType()){
            if(!VerifyUtil.isNull(doc.title)){
                titleTV.setText(doc.title);
            } else {
                titleTV.setText(""); 
            }            
        } else if (doc.isCodeType()){
            titleTV.setText(R.string.chatoption_group_code);
        } else {
            LogUtil.w(TAG, "setActionBarTitle->Unknown doc type: %s", doc);
            titleTV.setText(R.string.chatoption_group_doc);
        }
        boolean isCloudAvailable = CloudFileManager.getInstance().isAvailable();
        optionIV.setVisibility(isCloudAvailable ? View.VISIBLE : View.GONE);        
    }

    private void setBottomAreaVisible(boolean visible){
        if(buttomArea != null){
            buttomArea.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onDestroy");       
        // Unregisters the current receiver; if onProgressUpdate registered again, the older
        // receiver was already removed there.
        BroadcastUtil.unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int viewId = v.getId();
        if (viewId == R.id.common_back_btn) {    
            LogUtil.i(TAG, "onClick->start to cancel current loading task!");
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its result is
            // not handled after the screen is left.
            if (curLoadTask != null) { // cancel doc list request task
                curLoadTask.cancel(true);
            }    			
            super.onBackPressed();
        } else if (viewId == R.id.doc_icon_ly) {
            downLoadDoc();
        } else if(viewId == R.id.common_share_btn){
            startDocForward();
        } else if (viewId == R.id.common_send_btn) {
            // The trimmed text is kept in content for handleSendCommentResult; anything past 1000
            // characters is cut, so a 1500-character comment sends only its first 1000.
            content = this.commentET.getText().toString().trim();
            if(!TextUtils.isEmpty(content)){
                if (content.length() > 1000) {
                	content = content.substring(0, 1000);
                } 
                new DataLoadTask(DataLoadTask.DATALOAD_TYPE_SENDCOMMENT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, content);
            } else {
                PromptUtil.showToastMessage(getString(R.string.doc_preview_content_empty), this, false);
            }            
        } else if (viewId == R.id.common_option_btn) {
            showOptionMenu();
        } else if (viewId == R.id.comment_smiley_btn) {
            showSmileyPanel();
        } else if (viewId == R.id.comment_keyboard_btn) {
            showChatTextArea();
            showInputMethodPanel();
        } else if (viewId == R.id.comment_text_tv) {
            hiddenBottomLayout();
            smileyBtn.setVisibility(View.VISIBLE);
            keyboardBtn.setVisibility(View.GONE);
        } else if(viewId == R.id.common_more_btn){
            // With doc not yet loaded, the tap only shows a toast, and restarts the initial load
            // when no task is running, as after an earlier failure.
            if (doc == null) {
                LogUtil.w(TAG, "onClick->invalid doc null");
                PromptUtil.showToastMessage(getString(R.string.user_card_not_complete_load), this, false);         
                if (curLoadTask == null) {
                    new DataLoadTask(DataLoadTask.DATALOAD_TYPE_INIT).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                }
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            
            showMorePopWin();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Returns the bottom bar to text mode: the smiley button is visible, the keyboard button
     * hidden and the panel closed.
     */
    private void showChatTextArea(){
        keyboardBtn.setVisibility(View.GONE);
        smileyBtn.setVisibility(View.VISIBLE);
        smileyPanel.hidden();
    }
    
    private void onCommentSendOK() {
        commentET.setText("");
    }    
    
    /**
     * Sets up the input manager and the soft input mode on first use only; every call then focuses
     * the comment box and asks for the keyboard.
     */
    private void showInputMethodPanel() {
        if (imm == null) {
            imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            commentET.setFocusableInTouchMode(true);
        }
        commentET.requestFocus();
        imm.showSoftInput(commentET, InputMethodManager.SHOW_IMPLICIT);
    }
    
    /**
     * Opens the document in a viewer chosen by type: code in a web view, cloud files through the
     * cloud preview, and everything else through the file receive screen. It is called from the
     * icon, the popup, and after a single-chat load.
     */
    private void downLoadDoc(){
        if (doc == null) {
            LogUtil.w(TAG, "onClick->doc info is null");
            PromptUtil.showToastMessage(getString(R.string.user_card_not_complete_load), this, false);         
            return;
        }
        if(doc.isCodeType()){
            IntentUtil.showFileWebViewUI(this, doc);
        } else if(doc.isCloudFileType()){
            CloudFileUtil.previewCloudFileByDocumentInfo(this, doc);
        } else{
            IntentUtil.showFileReceiveUI(this, doc);
        }
    }
    
    /**
     * Builds the popup, dims the screen behind it, fills in the summary lines and shows it below
     * the top bar; doc must be non-null, which onClick checks before calling.
     */
    private void showMorePopWin(){
        initMorePopWin();
        translucentBgView.setVisibility(View.VISIBLE);

        popDocNameTV.setText(this.doc.title);
        // Uses the same seconds-to-milliseconds rule as setData4View; the time and size texts each
        // end with a comma ahead of the uploader text.
        popDocUpdateTimeTV.setText(DateUtil.formatSummaryUpdateTime(this,
                ("" + doc.createTime).length() <= 10 ?  doc.createTime * 1000L : doc.createTime) + ",");
        popDocSizeTV.setText(StringUtil.getFileLength(this.doc.size, 2) + ",");
        if (!TextUtils.isEmpty(this.doc.uploadUserName)) {
            popDocFromTV.setText(getString(R.string.doc_summary_upload_user_name, doc.uploadUserName));
        } else {
            String name = ContacterMgr.getInstance().getName(this.doc.uploadUserId, true);
            // When no name is found, the uploader text keeps its inflated value.
            if(name != null){
                popDocFromTV.setText(getString(R.string.doc_summary_upload_user_name, name));
            } 
        }

        // The popup's top edge sits at one and a half times the top bar's bottom edge, so a bar
        // ending at 120 px gives y = 180.
        int y = this.commonTopBarLayout.getBottom() * 3 / 2;
        pWin.showAtLocation(findViewById(R.id.doc_review), Gravity.TOP | Gravity.LEFT, 0, y);     
    }

    /**
     * Whitespace-only text counts as empty, matching the trim in onClick, so the send button does
     * not appear for blank input.
     */
    private void updateSendBtnView() {
        String text = commentET.getText().toString();
        if (VerifyUtil.isNull(text.trim())) {
            sendBtn.setVisibility(View.GONE);
        } else {
            sendBtn.setVisibility(View.VISIBLE);          
        }
    }
    
    private void hiddenBottomLayout() {
        bottomLayout.setVisibility(View.GONE);
        smileyPanel.hidden();
    }

    @SuppressWarnings("unused")
    private void showBottomLayout() {
        bottomLayout.setVisibility(View.VISIBLE);
        smileyPanel.show();
    }

    /**
     * Swaps the smiley button for the keyboard button and opens the smiley panel; the keyboard
     * button's handler reverses this.
     */
    private void showSmileyPanel() {
        hideInputMethodPanel();
        smileyBtn.setVisibility(View.GONE);
        keyboardBtn.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.VISIBLE);
        smileyPanel.show();
    }
    
	/**
	 * Builds a fresh menu on each tap unless one is already showing. Delete is always item 1;
	 * save-to-cloud is item 2 only for non-code documents that are either not cloud files or have
	 * the cloud service available. Choosing an item dismisses and clears the menu first.
	 */
	private void showOptionMenu() {
		if(doc == null){
			return;
		}
		
		if ((optionMenu != null) && optionMenu.isShowing()) {
			return;
		}
		optionMenu = new MsgPopupMenu(this);
		optionMenu.setCancelMenuVisibility(true);

		optionMenu.setMenu1(getString(R.string.common_del_btn_title),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					    NBSActionInstrumentation.onClickEventEnter(v, this);
						if (optionMenu != null) {
							optionMenu.dismiss();
							optionMenu = null;
						}
						showDelPromptDialog();
						NBSActionInstrumentation.onClickEventExit();
					}
				});
		 // save cloud
        if(!doc.isCodeType()){
            boolean isCloudAvailable = CloudFileManager.getInstance().isAvailable();
            if(!doc.isCloudFileType() || isCloudAvailable){  // not cloudFile or is cloudFile and cloud is available
                optionMenu.setMenu2(getString(R.string.msg_savetocloud_menu_title),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							    NBSActionInstrumentation.onClickEventEnter(v, this);
								if (optionMenu != null) {
									optionMenu.dismiss();
									optionMenu = null;
								}
								CloudFileUtil.saveToCloud(DocReviewActivity.this, doc);
								NBSActionInstrumentation.onClickEventExit();
							}
						});
            }
        }

		optionMenu.show();
	}

	/**
	 * The same listener serves both buttons; only the positive button acts, and the negative one
	 * just lets the dialog close.
	 */
	private void showDelPromptDialog() {
		android.content.DialogInterface.OnClickListener btnListener = new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					startDelFile();
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
        };
        PromptUtil.showCustomAlertMessage(getString(R.string.common_prompt_dialog_title), getString(
                R.string.document_del_confirm_msg), getString(R.string.common_confirm_btn_title), getString(
                R.string.common_cancel_btn_title), this, btnListener, btnListener, false);
    }
    
	/**
	 * Forwards the loaded document; with doc still null the user only gets a not-yet-loaded toast.
	 */
	private void startDocForward(){
	    if (this.doc != null) {
			ForwardMsgHelper.sendForwardDocument(this, this.doc);
	    } else {
	        LogUtil.w(TAG, "onClick->doc info is null");
	        PromptUtil.showToastMessage(getString(R.string.user_card_not_complete_load), this, false);
	    }
	}
    /**
     * Picks the delete task by session: conference files are deleted by summaryId, single-chat
     * files by doc.id, and any other session uses DocumentDelTask, whose completion closes this
     * screen. In single chat a null doc means nothing is started.
     */
    private void startDelFile() {
    	if(conversationType == Constants.SESSION_TYPE_CONFERENCE){
    		DeleteFileTask task = new DeleteFileTask(this, summaryId, 3);
    		task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    	} else if(conversationType == Constants.SESSION_TYPE_SINGLECHAT){
    		if(doc != null){
    			DeleteSingleChatDocumentTask task = new DeleteSingleChatDocumentTask(this, doc.id);
        		task.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    		}
    	} else {    	         
    		new DocumentDelTask(this, this.doc, new OnTaskFinishListener<ReturnMessage>(){
                @Override
                public void onFinish(ReturnMessage result) {
                    finish();
                }           
    		}).execute();
    	}
    }
    
    /**
     * On success the server's comment object is completed locally with the current user, the
     * document id, file type 0 and the sent text; the input is then cleared and the comment
     * appended. The deleted-document code closes the screen through the dialog.
     */
    private void handleSendCommentResult(ReturnMessage rm){
        switch (rm.errorCode) {
        case 0:
            FileComments comment = (FileComments)rm.body;
            UserInfo user = MyApplication.getInstance().getUserInfo();
            comment.userId = user.userID;
            comment.userName = user.realName;
            comment.fileId = doc.id;
            comment.fileType = 0;
            comment.content = content;
            onCommentSendOK();
            adapter.addNewCmt(comment);
            break;
        case 170: // network unavailable
            PromptUtil.showToastMessage(getString(R.string.common_network_error_msg), true);
            break;
        case 10902: // doc is deleted
            this.showFileDelDialog();
            break;
        default:
            ErrorHandler.handleErrorCode(this, rm.errorCode, null);
            break;
        }
    }
    
    /**
     * Handles both the first page and later pages. A page of 20 comments may not be the last, so
     * endTime moves to its last valid comment time and the loading footer is attached; a smaller
     * or empty page marks the end and drops the footer. For example, 20 comments whose last valid
     * time is 5000 set endTime to 5000, while 7 comments set noDataCanLoad.
     */
    @SuppressWarnings("unchecked")
    private void handleInitResult(ReturnMessage rm) {
        if(rm == null){
            LogUtil.w(TAG, "handleResult->returnMessage is null");
            return;
        }
        int footerViewCount = commentLV.getFooterViewsCount();
        switch (rm.errorCode) {
        case 0:
            // In a single chat a successful load only hands over to the document viewer, and then
            // this screen closes.
            if(doc != null && this.isSingleChat){
                downLoadDoc();
                finish();
                break;
            }
            List<FileComments> comments = (List<FileComments>)rm.body;
            if(comments == null || comments.size() <= 0){
                noDataCanLoad = true;
                if(footerViewCount > 0){
                    commentLV.removeFooterView(loadFooterView);
                }               
            } else{ 
                if(comments.size() < 20){
                    noDataCanLoad = true;
                    if(footerViewCount > 0){
                        commentLV.removeFooterView(loadFooterView);
                    }
                } else if(comments.size() >= 20){
                    endTime = generateEndTime(comments);
                    if(endTime <= 0){
                        noDataCanLoad = true;
                    } else if(footerViewCount < 1){
                        // The adapter is set again after the footer is added so that the list
                        // includes the footer row.
                        commentLV.addFooterView(loadFooterView, null, false);
                        commentLV.setAdapter(adapter);
                    }
                }
                adapter.addAll(comments);
            }
            // Repeats the share-button check from onCreate, now that a document loaded by id or
            // from the cloud is known.
            boolean isCloudAvailable = CloudFileManager.getInstance().isAvailable();
            if(this.doc != null && this.doc.isCloudFileType() && !isCloudAvailable && this.shareIV != null){
                this.shareIV.setVisibility(View.INVISIBLE);
            }
            LogUtil.i(TAG, "handleResult->getCount()=%d", adapter.getCount());
            break;
        // Only logged; the footer, if present, stays attached.
        case 101:
            LogUtil.w(TAG, "handleResult->get file comments, fileId = %d, doc = %s", this.fileId, doc);
            break;
        case 170: // network unavailable
            if(footerViewCount  > 0){
                commentLV.removeFooterView(loadFooterView);
            }
            PromptUtil.showToastMessage(getString(R.string.common_network_error_msg), true);
            break;
        case 10902: // doc is deleted
            this.showFileDelDialog();
            break;
        // 10470 closes the screen only in a single chat and is ignored elsewhere.
        case 10470: // file not exist in chat
            if(this.conversationType == Constants.SESSION_TYPE_SINGLECHAT){
                this.showFileDelDialog();
            }
            break;
        default:
            if(footerViewCount > 0){
                commentLV.removeFooterView(loadFooterView);
            }
            ErrorHandler.handleErrorCode(this, rm.errorCode, null);
            break;
        }
    }
    
    /**
     * Shows a one-button notice that the document was deleted; its button closes the screen.
     */
    public void showFileDelDialog() {
        PromptUtil.showAlertMessage(getString(R.string.common_prompt_dialog_title), 
                getString(R.string.document_deleted_msg),
                this, new DialogInterface.OnClickListener() {           
                    @Override
                    public void onClick(DialogInterface dialog,int which) {                 
                        DocReviewActivity.this.finish();                
                    }
                }, null, false);
        return;
    }
    
    /**
     * Walks the page backwards from its last entry and returns the first positive comment time,
     * skipping null entries and times of 0 or less. It returns 0 when none is usable, which
     * handleInitResult treats as no more pages. For example, times [900, 800, 0] give 800.
     */
    private long generateEndTime(List<FileComments> comments){
       long endtime = 0L;
       for(int i = comments.size() - 1; i >= 0; i--){
           FileComments comment = comments.get(i);
           if(comment == null || comment.time <= 0){
               LogUtil.w(TAG, "generateEndTime->current comment is null or comment's create time is less than 0, keep lookup another valid time.");
           } else {
               endtime = comment.time;
               break;
           }
       }
       return endtime;
    }

    /**
     * Drives paging: onScroll records whether the end of the list is visible, and
     * onScrollStateChanged acts on that flag.
     */
    private void setupListScroller() {     
        commentLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
                // The footer spinner animates on any scroll state change at the end of the list
                // while more can load, but a page is requested only once scrolling stops and no
                // other task is running.
                if(islastItem && !noDataCanLoad){
                    AnimationDrawable anim = (AnimationDrawable)pullUpLoadingIV.getBackground();
                    anim.start();
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        if(curLoadTask == null){
                            Log.i(TAG, "onScrollStateChanged -> start load more data...");
                            new DataLoadTask(DataLoadTask.DATALOAD_TYPE_HISTORY).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        }
                    }
                } 
            }

            // totalItemCount counts header and footer rows. For example, first 5, visible 10 and
            // total 15 mark the end, while total 16 does not; an empty list never counts as the
            // end.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // if catched last item, show loading view.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount != 0){
                    islastItem = true;
                } else {
                    islastItem = false;
                }
            }
        });
    }
    
    /**
     * Empty override, so the base class's status bar handling does not apply here.
     */
    @Override
    protected void setStatusBarBg(Activity activity) {
        return;
    }
    
    @Override
    public boolean isLeftOnlySildingFinishLayout() {
        return true;
    }

    /**
     * Returning false lets the touched view handle the event as usual. A touch on the list closes
     * both the keyboard and the smiley panel; a touch on the text box closes the smiley panel and
     * focuses the box so the keyboard can appear.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int eventId = v.getId(); 
        if(eventId == R.id.doc_comments_lv){
            hideInputMethodPanel();
            hiddenBottomLayout();        
            smileyBtn.setVisibility(View.VISIBLE);
            keyboardBtn.setVisibility(View.GONE);
            v.performClick();
        } else if(eventId == R.id.comment_text_tv){
            hiddenBottomLayout();           
            smileyBtn.setVisibility(View.VISIBLE);
            keyboardBtn.setVisibility(View.GONE);
            v.requestFocusFromTouch();
        }
        return false;
    }
    
    /**
     * This and the lifecycle callbacks below only wrap the superclass call with tracing hooks.
     */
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
     * Runs one of three jobs on a pool thread, chosen at construction: the initial load, the next
     * comment page, or sending a comment passed as the first execute argument. Document info found
     * during a load goes to the UI thread through publishProgress before the comment list is
     * fetched, and onPostExecute routes the final ReturnMessage by job type. Like every AsyncTask,
     * each instance runs only once.
     */
    class DataLoadTask extends AsyncTask<Object, ReturnMessage, ReturnMessage> {
        static final int DATALOAD_TYPE_INIT = 1;
        static final int DATALOAD_TYPE_HISTORY = 2;
        static final int DATALOAD_TYPE_SENDCOMMENT = 3;
        
        /**
         * Progress dialog shown only while a comment is being sent.
         */
        private Dialog dialog;
        private int dataloadType;
        
        public DataLoadTask(int dataloadType){
            this.dataloadType = dataloadType;
        }

        @Override
        protected ReturnMessage doInBackground(Object... params) {
            ReturnMessage rm;
            switch (dataloadType) {
                case DATALOAD_TYPE_INIT:
                    rm = loadInit();
                    break;
                case DATALOAD_TYPE_HISTORY:
                    rm = loadHistory();
                    break;
                case DATALOAD_TYPE_SENDCOMMENT:
                    rm = sendComment(params);
                    break;
                default:
                    LogUtil.w(TAG, "doInBackground->unknown dataloadType: %d", dataloadType);
                    rm = new ReturnMessage(-1);
                    break;
            }
            return rm;
        }
        
        /**
         * Receives either a -2 marker, which carries no document, or a ReturnMessage whose body is
         * the loaded DocumentInfo. For a real document it takes the id when fileId is still 0 and
         * re-registers the receiver under it. It takes the group when curGroupId is 0, then checks
         * permission or applies defaultCommentAble, and finally redraws the header.
         */
        @Override
        protected void onProgressUpdate(ReturnMessage... values){
            super.onProgressUpdate(values);
            if(values == null || values.length <= 0 ){
                LogUtil.w(TAG, "onProgressUpdate->invalid param of values empty");
                return;
            }
            if(values[0].errorCode == -2){
                setBottomAreaVisible(defaultCommentAble);
                // Only conference sessions redraw for -2; in other sessions the header drawn by
                // initData stays.
                if(conversationType == Constants.SESSION_TYPE_CONFERENCE){
                    setData4View(doc);
                }
                return;
            }
            doc = (DocumentInfo)values[0].body;
            LogUtil.d(TAG, "onProgressUpdate->doc info: %s", doc);
            if(fileId <= 0){
                fileId = doc.id;
                BroadcastUtil.unregisterReceiver(receiver);
                registerReceiver();
            } 
            if(curGroupId <= 0){
                curGroupId = doc.groupId;
                if(curGroupId > 0){
                    checkCommentPermission();
                } else {
                    setBottomAreaVisible(defaultCommentAble);
                }
            }
            setData4View(doc);
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            super.onPostExecute(rm);
            // The sending dialog is closed before the result is handled.
            if(dialog != null){
                dialog.dismiss();
                dialog = null;
            }
            switch (dataloadType) {
                case DATALOAD_TYPE_INIT:
                case DATALOAD_TYPE_HISTORY:
                    handleInitResult(rm);
                    break;
                case DATALOAD_TYPE_SENDCOMMENT:
                    handleSendCommentResult(rm);
                    break;
                default:
                    LogUtil.w(TAG, "onPostExecute->unknown dataloadType: %d", dataloadType);
                    break;
            }
            // Cleared last, so the scroll listener can start the next page only after this result
            // has been applied.
            curLoadTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set on the UI thread before the background work starts.
            curLoadTask = this;
            if(DATALOAD_TYPE_SENDCOMMENT == dataloadType){
                dialog = PromptUtil.showProgressMessage(getString(R.string.common_sending_msg), DocReviewActivity.this, null);
            }
        }
        
        /**
         * Chooses the loader from fromType; sendComment also runs it again when the document is
         * not fully known.
         */
        private ReturnMessage loadInit(){
            ReturnMessage rm;
            switch (fromType) {
                case 1: // from document info
                    rm = loadInitByDoc();
                    break;
                case 2: // from cloud file
                    rm = loadInitByCloudFile();
                    break;
                case 3: // from file id
                    rm = loadInitByFileId();
                    break;
                default:
                    LogUtil.w(TAG, "loadInit->unknown fromType: %d", fromType);
                    rm = new ReturnMessage(-1);
                    break;
            }
            return rm;
        }
        
        /**
         * Fetches the file info by id first. A cloud file whose copy no longer exists yields
         * 10902; otherwise the info is published and the first comment page returned. A failed
         * lookup returns that failure unchanged.
         */
        private ReturnMessage loadInitByFileId(){
            ReturnMessage rm = DiscussionMgr.getInstance().getFileInfo(fileId);
            if(rm.isSuccessFul()){
                doc = (DocumentInfo) rm.body;
                // 云文档是否可用
                if (doc.isCloudFileType() && !checkCloudFileExist(doc)) {
                	rm = new ReturnMessage(10902);
                } else {
                    publishProgress(rm);
                    rm = DiscussionMgr.getInstance().getCommentsList(fileId, startTime, endTime, 20);
                }
            } else{ // failed to get file info
                LogUtil.w(TAG, "doInBackground->get file info failed, fileId = %d", fileId);
            }
            return rm;
        }
        
        /**
         * Requires doc to be non-null. With a positive id, a cloud file is checked and published;
         * a non-cloud file in single chat publishes -2 and returns the P2P document query instead
         * of comments; otherwise the first page is fetched only when commenting is allowed.
         * Without an id, conference files publish -2 and return success, and other files fall back
         * to loadInitByCloudFile.
         */
        private ReturnMessage loadInitByDoc(){
            ReturnMessage message = null;
            if (doc.id > 0){
                if(doc.isCloudFileType()){
                    if(!checkCloudFileExist(doc)){
                        if(conversationType == Constants.SESSION_TYPE_SINGLECHAT){
                            message = new ReturnMessage(10470);
                        }
                        // A missing cloud file returns 10470 in a single chat and null otherwise;
                        // handleInitResult only logs a null result.
                        return message;
                    }
                    publishProgress(new ReturnMessage(0, null, doc));
                } else if(conversationType == Constants.SESSION_TYPE_SINGLECHAT){
                    publishProgress(new ReturnMessage(-2, null, null));
                    return UCClient.getInstance().queryDocumentInfoP2P(doc.id);
                }                                
                message = defaultCommentAble ? DiscussionMgr.getInstance().getCommentsList(doc.id, startTime, endTime, 20) : new ReturnMessage(0);
            } else if(conversationType == Constants.SESSION_TYPE_CONFERENCE){
                publishProgress(new ReturnMessage(-2, null, null));
                message = new ReturnMessage(0);
            } else{
                message = loadInitByCloudFile();
            }        
            return message;
        }
        
        /**
         * Makes sure the cloud file belongs to a discussion, finding or creating the group by
         * mountId when groupId is unset, and returns -1 if that fails. It then checks that the
         * file still exists (10902 if not) and sends it with requestSendDocument. Finally it
         * merges the server's file fields into doc, publishes it and fetches the first comment
         * page.
         */
        private ReturnMessage loadInitByCloudFile(){
            ReturnMessage rm;
            if (doc.groupId <= 0) {
                ReturnMessage groupRm = DiscussionMgr.getInstance().getOrCreateGroupByMountId(doc.mountId);
                if (!groupRm.isSuccessFul()) { // no group found
                    LogUtil.i(TAG, "loadInitByCloudFile->no group found of mountId = %d, errorCode = %d", doc.mountId, groupRm.errorCode);
                    rm = new ReturnMessage(-1);
                    return rm;
                }
                doc.groupId = ((Discussion)groupRm.body).ID;
            }
            if (!checkCloudFileExist(doc)) {
            	rm = new ReturnMessage(10902);
            } else{
                rm = UCClient.getInstance().requestSendDocument(doc.groupId, 0, doc, 0);
                if (rm.isSuccessFul()) {
                    doc.updateFromFSFile((DocumentInfo) rm.body);
                    // The merged local doc replaces the reply body so that onProgressUpdate
                    // receives the full document.
                    rm.body = doc;
                    publishProgress(rm);
                    rm = DiscussionMgr.getInstance().getCommentsList(doc.id, startTime, endTime, 20);
                } else {
                    LogUtil.i(TAG, "loadInitByCloudFile->sendDocumentFailure, errorCode = %d", rm.errorCode);
                }
            }
            return rm;
        }
    
        /**
         * Fetches the next page with the endTime cursor that handleInitResult last set; doc must
         * be non-null here.
         */
        private ReturnMessage loadHistory(){
            return DiscussionMgr.getInstance().getCommentsList(doc.id, startTime, endTime, 20);
        }
        
        /**
         * Expects the comment text as the first execute argument and answers 102 otherwise. When
         * doc, its id or its group id is missing, it runs loadInit again, which may also publish
         * the document to the UI, and answers 101 if that fails.
         */
        private ReturnMessage sendComment(Object... params){
            if (params != null && params.length > 0 && params[0] instanceof String) {
                if (doc == null || doc.id <= 0 || doc.groupId <= 0) {
                    LogUtil.i(TAG, "doInBackground->param of doc is null or doc.id less than 0: %s", doc);
                    ReturnMessage rm = loadInit();
                    if (rm == null || !rm.isSuccessFul()) {
                        return new ReturnMessage(101);
                    }
                }
                String content = (String)params[0];
                return UCClient.getInstance().requestCommentsSubmit(doc.groupId, doc.id, 0, content, doc.title);
            } else {
                LogUtil.e(TAG, "doInBackground->invalid params: %s", params);
                return new ReturnMessage(102);
            }
        }

		/**
		 * Answers false only on a definite not-found: code 40402 from the cloud check in cloud
		 * chat, or 10470 from the P2P query in single chat. Any other failure, and every other
		 * session type, counts as existing. In cloud chat a successful check also refreshes doc
		 * from the cloud copy.
		 */
		private boolean checkCloudFileExist(DocumentInfo doc) {
			boolean exist = true;
			if (conversationType == Constants.SESSION_TYPE_CLOUDCHAT) { // doc from cloud              
            	ReturnMessage rm = CloudFileUtil.checkCloudFileExist(doc.detailContent);
            	if (rm.isSuccessFul()) {
            		DocumentInfo cloudFileInfo = (DocumentInfo)rm.body;
            		if(cloudFileInfo != null){
            		    doc.updateFromCloudFile(cloudFileInfo);
            		} else{
            		    LogUtil.w(TAG, "checkCloudFileExist->invalid cloudFileInfo null from checkCloudFileExist method: %s", rm);
            		}
            	} else {
        			if (rm.errorCode == 40402) { // cloud file not exist
        				exist = false;
                    }
            	}
            } else if(conversationType == Constants.SESSION_TYPE_SINGLECHAT){
                ReturnMessage re = UCClient.getInstance().queryDocumentInfoP2P(doc.id);
                if(re.errorCode == 10470){
                    exist = false;
                }
            }
			return exist;
		}
    }
}
