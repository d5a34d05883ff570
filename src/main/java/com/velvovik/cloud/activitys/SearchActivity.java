/*
 * Runs a keyword search screen in one of two modes, chosen by the search_type extra. The combined
 * mode appends a short section per result kind into a LinearLayout. The single-kind mode fills a
 * ListView with up to 100 results. Each text edit, Enter key or IME search action calls search,
 * which cancels running tasks and then, by the search_limits extra, starts file and library,
 * contact or dialog message searches against the server or local stores. Each reply reaches a bind
 * method that builds rows or refills an adapter, and every row click funnels into one dispatcher
 * that opens the matching screen; file rows first wait for a permission reply in onReceivedData.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.ChatSearchAdapter;
import com.velvovik.cloud.adapter.FileListAdapter;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.adapter.SearchDialogAdapter;
import com.velvovik.cloud.adapter.SearchMountAdapter;
import com.velvovik.cloud.data.CompareMount;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.data.FileData;
import com.velvovik.cloud.data.FileListData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberListData;
import com.velvovik.cloud.data.RedirectData;
import com.velvovik.cloud.net.ChatDataBaseManager;
import com.velvovik.cloud.net.FileHelper;
import com.velvovik.cloud.net.MemberDataManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.cloud.tansinterface.YKUtilDialog;
import com.velvovik.cloud.views.ItemViewBuilder;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.imageutils.ImageFetcher;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilDialog;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.util.ArrayList;

/**
 * Acts as its own item, click, data and member-list listener, so rows from both modes and the
 * permission reply all come back here. Its fields hold the last keyword, handles to running tasks,
 * and the adapters that single mode reuses across searches.
 */
@NBSInstrumented
public class SearchActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener, HttpEngine.DataListener, View.OnClickListener, MemberListAdapter.MemberListItemListener {

    /**
     * Intent extra keys read in onCreate and written by the footer rows that open a single-kind
     * copy of this screen; the other extras (search_limits, mount_id, ent_id) are written as
     * literal strings.
     */
    private static final String EXTRA_SEARCH_TYPE = "search_type";
    private static final String EXTRA_SEARCH_KEY_WORD = "keyword";

    /**
     * Rows shown per section in combined mode. Local and contact searches ask for INIT_LIMIT_SIZE
     * + 1, which is 4, so a fourth result proves there are more: it is dropped and a footer is
     * shown in its place.
     */
    private static final int INIT_LIMIT_SIZE = 3;

    /**
     * Values of the search_type extra. Any value above SEARCH_TYPE_MULTI selects the single-kind
     * layout and starts a search straight away in onCreate.
     */
    private static final int SEARCH_TYPE_SEND_DIALOGS = 4;

    private static final int SEARCH_TYPE_MOUNT = 3;
    private static final int SEARCH_TYPE_CONTACT = 2;
    private static final int SEARCH_TYPE_DISCUSS = 1;
    private static final int SEARCH_TYPE_FILE = 0;

    /**
     * Default search_type: the combined layout, which starts empty and only searches once the user
     * types.
     */
    private static final int SEARCH_TYPE_MULTI = -1;

    /**
     * Passed to the item view builder with each section's header and footer rows; only the contact
     * footer passes an enterprise id in this slot instead.
     */
    private static final int HEADER_INDEX_SEND_DIALOGS = 4;
    private static final int HEADER_INDEX_MOUNT = 3;
    private static final int HEADER_INDEX_CONTACT = 2;
    private static final int HEADER_INDEX_FILE = 0;
    private static final int HEADER_INDEX_DIALOG_MESSAGE = 1;

    public NBSTraceUnit _nbs_trace;

    private ImageFetcher mImageFetcher;

    private ListView mLv_AllList;
    private LinearLayout mContentLl;
    private FileListAdapter mFileListAdapter;
    private AsyncTask mSearchFileTask;
    private AsyncTask mSearchDiscussTask;
    private AsyncTask mSearchMembersTask;
    private AsyncTask mSearchMountTask;
    private AsyncTask mSearchDialogTask;
    private AsyncTask mFileExistTask;
    private MemberListAdapter mMemberListAdapter;
    private SearchMountAdapter mMountSearchAdapter;
    private ChatSearchAdapter mChatSearchAdapter;
    private SearchDialogAdapter mDialogSearchAdapter;
    /**
     * The builder's keyword is updated in search, so rows built by later binds use the current
     * keyword.
     */
    private ItemViewBuilder mSearchViewCreater;//各个item的view创建者

    /**
     * Network contact requests, one per enterprise, used when no ent_id was given; the list is
     * replaced on each such search, and cancelTasks cancels and clears it.
     */
    private ArrayList<AsyncTask> mTaskList;

    /**
     * mSearchType and mEntId are only set in onCreate and stay fixed for the life of the screen,
     * so searchContact's background work and its onPostExecute, which both test mEntId > 0, always
     * take the same branch.
     */
    private int mSearchType;
    private int mEntId;

    /**
     * Last non-blank keyword given to search; the footers forward it and onActivityResult searches
     * it again.
     */
    private String mKeyWord;
    private EditText mEditText;
    /**
     * Scope from the search_limits extra: 1 searches files and libraries, 2 searches contacts and
     * dialog messages, 3 searches contacts only. Any other value, including the default 0,
     * searches nothing and leaves the hint empty.
     */
    private int mSearchLimits;
    private TextView mTv_emptyText;
    private TextView mTv_emptyTip;

    /**
     * Zero means no single library: the file search covers everything, the library search runs,
     * and member clicks open the enterprise member detail.
     */
    private int mMountId;
    /**
     * Result cap for the single-kind screen, passed where combined mode passes INIT_LIMIT_SIZE +
     * 1.
     */
    private static final int MORE_LIMIT_SIZE = 100;



    /**
     * Handles the keyboard's search action. Returning true consumes that action; any other action
     * returns false and keeps its default handling.
     */
    private TextView.OnEditorActionListener mSearchListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
            boolean result = false;
            switch (actionId) {
                case EditorInfo.IME_ACTION_SEARCH:
                    // The keyboard is hidden first so it does not cover the results as they
                    // arrive.
                    Util.hideSoftKeyBoard(SearchActivity.this);
                    search(tv.getText().toString());
                    result = true;
                    break;
            }
            return result;
        }

    };

    /**
     * Runs a search when Enter is released. It returns false, so the key event still goes on to
     * the EditText's normal handling.
     */
    private View.OnKeyListener mEnterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_UP) {
                // 按下的如果是回车键，并且是抬起
                Util.hideSoftKeyBoard(SearchActivity.this);
                // The cast holds because this listener is only attached to mEditText.
                search(((TextView) v).getText().toString());
            }
            return false;
        }
    };

    /**
     * Listener for network searches. API_ID_FILE_SEARCH carries file results (FileListData) and
     * API_ID_SEARCH_CONTACT_MEMBERS carries one enterprise's member results (MemberListData).
     * ERROR_NETWORK_UNAVAILABLE only shows a toast. A null body or a code other than 200 also ends
     * in a toast, and nothing is bound.
     */
    HttpEngine.DataListener listener = new HttpEngine.DataListener() {
        @Override
        public void onReceivedData(int apiId, Object data, int errorId) {
            if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
                UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
            } else {
                // The file reply is bound whole; bindFileListView trims it to three rows in
                // combined mode.
                if (apiId == YKHttpEngine.API_ID_FILE_SEARCH) {
                    FileListData resultData = (FileListData) data;
                    if (resultData != null) {
                        if (resultData.getCode() == 200) {
                            ArrayList<FileData> filedatas = resultData.getFileList();
                            bindFileListView(filedatas);
                        } else {
                            // A non-200 code shows the server's message and binds nothing, so in
                            // single mode the earlier rows stay in the list.
                            UtilDialog.showNormalToast(resultData.getErrorMsg());
                        }
                    } else {
                        UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                    }
                }else if(apiId == YKHttpEngine.API_ID_SEARCH_CONTACT_MEMBERS){
                    MemberListData memberListData = (MemberListData) data;
                    if(memberListData!=null){
                        if(memberListData.getCode()==200){
                            // Each per-enterprise reply names its own enterprise, so the section
                            // header comes from that id rather than from mEntId. With several
                            // enterprises, sections are appended in the order the replies arrive.
                            EntData entData = MountDataBaseManager.getInstance().getEntDataFromEntId(memberListData.getEntIdForSearch());
                            bindContactList(memberListData.getList(),entData);
                        }else{
                            UtilDialog.showNormalToast(memberListData.getErrorMsg());
                        }
                    }else {
                        UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and ends after all setup, so the NBS trace spans
        // the whole creation.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);

        // Thumbnails for file rows are fetched at the list item image size and cached under
        // .thumbnail/, with default images set.
        mImageFetcher = new ImageFetcher(this, getResources().getDimensionPixelSize(R.dimen.list_item_image_size));
        mImageFetcher.addImageCache(this, ".thumbnail/");
        mImageFetcher.setDefaultSourceId(R.drawable.ic_ai, R.drawable.ic_psd, R.drawable.ic_img);

        Intent intent = getIntent();
        // Missing extras fall back to 0 for limits, mount and enterprise, and to combined mode for
        // the search type; the keyword is null when absent.
        mSearchLimits = intent.getIntExtra("search_limits", 0);
        mMountId = intent.getIntExtra("mount_id", 0);
        mSearchType = intent.getIntExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_MULTI);
        mKeyWord = intent.getStringExtra(EXTRA_SEARCH_KEY_WORD);
        mEntId = intent.getIntExtra("ent_id", 0);
        setUpView();

        // Only single-kind screens search at once, using the keyword forwarded by a footer.
        // Setting the text afterwards fires the TextWatcher, which calls search again; that second
        // call cancels the tasks the first one started and restarts them with the same keyword.
        if (mSearchType > SEARCH_TYPE_MULTI) {
            search(mKeyWord);
            mEditText.setText(mKeyWord);
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Picks the layout by mode and finds the empty-state texts in it. In single mode the list
     * shows its empty view only while it has no rows. This must run before any search, because
     * search writes to mTv_emptyText and, in combined mode, clears mContentLl.
     */
    private void setUpView() {
        if (mSearchType == SEARCH_TYPE_MULTI) {
            setContentView(R.layout.search_all_layout);
            mContentLl = (LinearLayout) findViewById(R.id.content_ll);
            mTv_emptyText = (TextView) findViewById(R.id.yk_search_empty_view_text_tv);
            mTv_emptyTip = (TextView) findViewById(R.id.yk_search_empty_view_tip_tv);
        } else {
            setContentView(R.layout.search_single_layout);
            mLv_AllList = (ListView) findViewById(R.id.list);
            View mSearchEmptyView = findViewById(R.id.yk_search_empty_view_rl);
            mTv_emptyText = (TextView) mSearchEmptyView.findViewById(R.id.yk_search_empty_view_text_tv);
            mTv_emptyTip = (TextView) mSearchEmptyView.findViewById(R.id.yk_search_empty_view_tip_tv);
            mLv_AllList.setEmptyView(mSearchEmptyView);
        }
        // The search box lives in the action bar's custom view, so it is looked up there and not
        // in the content layout.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.search_edit_layout);

        mEditText = (EditText) getSupportActionBar().getCustomView().findViewById(R.id.search_stick_edit);
        mEditText.setOnKeyListener(mEnterKeyListener);
        mEditText.setOnEditorActionListener(mSearchListener);
        // Every text change searches at once, giving one search per keystroke, and each search
        // cancels the tasks of the one before.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String key = mEditText.getText().toString();
                search(key);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        String hintString = "";
        // The hint follows the same scope values as search. Inside a library (mMountId != 0), the
        // plain file hint replaces the file-and-library hint.
        switch (mSearchLimits) {
            case 1:
                if (mMountId == 0) {
                    hintString = getString(R.string.global_search_library_file_hint);
                } else {
                    hintString = getString(R.string.global_search_file_hint);
                }
                break;
            case 2:
                hintString = getString(R.string.global_search_dialog_hint);
                break;
            case 3:
                hintString = getString(R.string.global_search_members_hint);
                break;
            default:
                break;
        }
        mEditText.setHint(hintString);
        // Shows the scope's description while nothing has been searched. The builder is created
        // last with the initial keyword, which is null in combined mode until search sets it.
        setUpEmptyView();
        mSearchViewCreater = new ItemViewBuilder(mKeyWord);
    }

    /**
     * Binds the file reply, which arrives without a limit. In combined mode it appends a header,
     * the first min(size, 3) files and, when more than three came back, a footer: 10 files give 3
     * rows plus a footer, while 3 files give 3 rows and no footer. An empty list adds nothing. In
     * single mode the whole list goes to the reused adapter. A null list is ignored and leaves the
     * searching text in place.
     */
    private void bindFileListView(ArrayList<FileData> filedatas) {
        if(filedatas!=null){
            refreshEmptyView();
            ArrayList<FileData> fileList = new ArrayList<>();
            if (mSearchType == SEARCH_TYPE_MULTI) {
                int size = filedatas.size();
                if (size != 0) {
                    int maxSize = Math.min(size, INIT_LIMIT_SIZE);

                    for (int i = 0; i < maxSize; i++) {
                        fileList.add(filedatas.get(i));
                    }
                    boolean hasFoot = size > INIT_LIMIT_SIZE;//判断是否要添加底部栏更多；

                    // Unlike the other sections, the file header and file rows receive the image
                    // fetcher.
                    mContentLl.addView(mSearchViewCreater.create(this, 3, HEADER_INDEX_FILE, getString(R.string.title_file), mImageFetcher));
                    for (int i = 0; i < fileList.size(); i++) {
                        View fileView = mSearchViewCreater.create(this, 0, i, filedatas.get(i), mImageFetcher);
                        fileView.setOnClickListener(SearchActivity.this);
                        mContentLl.addView(fileView);
                    }
                    if (hasFoot) {
                        // The footer opens a new single-kind file screen with the same keyword and
                        // library. Because its type is SEARCH_TYPE_FILE, the library search does
                        // not run there.
                        View footerView = mSearchViewCreater.create(this, 4, HEADER_INDEX_FILE, String.format(getString(R.string.search_more), getString(R.string.title_file)), null);
                        mContentLl.addView(footerView);
                        footerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NBSActionInstrumentation.onClickEventEnter(v, this);
                                Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                                intent.putExtra(EXTRA_SEARCH_KEY_WORD, mKeyWord);
                                intent.putExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_FILE);
                                intent.putExtra("mount_id", mMountId);
                                intent.putExtra("search_limits", 1);
                                startActivity(intent);
                                NBSActionInstrumentation.onClickEventExit();
                            }
                        });
                    }
                    // A separator closes each section, so sections stacked by several replies stay
                    // apart.
                    mContentLl.addView(LayoutInflater.from(this).inflate(R.layout.separate_item,null));
                }
            }else {
                // A bind runs on every search, so the header is added only the first time;
                // otherwise headers would stack.
                if(mLv_AllList.getHeaderViewsCount()==0){
                    View headView = getLayoutInflater().inflate(R.layout.search_header,null);
                    TextView name = ((TextView) headView.findViewById(R.id.search_header_type_name));
                    name.setText(R.string.title_file);
                    mLv_AllList.addHeaderView(headView);
                }
                // The adapter is created once and refilled afterwards. The item click listener is
                // set on each bind and dispatches through onItemClick.
                if (mFileListAdapter == null) {
                    mFileListAdapter = new FileListAdapter(this, filedatas, mLv_AllList, mImageFetcher, null);
                    mLv_AllList.setAdapter(mFileListAdapter);
                } else {
                    mFileListAdapter.setList(filedatas);
                    mFileListAdapter.notifyDataSetChanged();
                }
                mFileListAdapter.setKeyWord(mKeyWord);
                mLv_AllList.setOnItemClickListener(this);
            }
        }
    }

    /**
     * Binds dialog messages found in the local store. The search asked for one more row than the
     * section shows, so exactly 4 results mean more exist: the fourth is removed and a footer is
     * added, while 1 to 3 results show without a footer. In single mode a header is added once and
     * the list is shown.
     */
    private void bindDialogMessageList(ArrayList<DialogMessageData> datas) {
        if(datas!=null){
            refreshEmptyView();
            if (mSearchType == SEARCH_TYPE_MULTI) {
                int size = datas.size();
                if (size != 0) {
                    boolean hasFoot = false;//判断是否要添加底部栏更多；
                    // Only a size of exactly INIT_LIMIT_SIZE + 1 adds the footer. The trimmed list
                    // is the caller's own list, changed in place.
                    if (size == INIT_LIMIT_SIZE + 1) {
                        datas.remove(INIT_LIMIT_SIZE);
                        hasFoot = true;
                    }

                    mContentLl.addView(mSearchViewCreater.create(this, 3, HEADER_INDEX_DIALOG_MESSAGE, getString(R.string.yk_search_dialog_message_content), null));
                    for (int i=0;i<datas.size();i++) {
                        View chatView = mSearchViewCreater.create(this, 1, i, datas.get(i), null);
                        chatView.setOnClickListener(this);
                        mContentLl.addView(chatView);
                    }
                    if (hasFoot) {
                        View footerView = mSearchViewCreater.create(this, 4, HEADER_INDEX_DIALOG_MESSAGE, String.format(getString(R.string.search_more), getString(R.string.yk_search_dialog_message_content)), null);
                        mContentLl.addView(footerView);
                        footerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NBSActionInstrumentation.onClickEventEnter(v, this);
                                Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                                intent.putExtra(EXTRA_SEARCH_KEY_WORD, mKeyWord);
                                intent.putExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_DISCUSS);
                                intent.putExtra("search_limits", 2);
                                startActivity(intent);
                                NBSActionInstrumentation.onClickEventExit();
                            }
                        });
                    }
                    mContentLl.addView(LayoutInflater.from(this).inflate(R.layout.separate_item,null));
                }}else {
                if(mLv_AllList.getHeaderViewsCount()==0){
                    View headView = getLayoutInflater().inflate(R.layout.search_header,null);
                    TextView name = ((TextView) headView.findViewById(R.id.search_header_type_name));
                    name.setText(R.string.yk_search_dialog_message_content);
                    mLv_AllList.addHeaderView(headView);
                }
                // Unlike the other single-kind binds, this one makes a new chat adapter on every
                // search, carrying the current keyword.
                mChatSearchAdapter = new ChatSearchAdapter(datas, this, mKeyWord);
                mLv_AllList.setAdapter(mChatSearchAdapter);
                mLv_AllList.setOnItemClickListener(this);
            }
        }
    }

    /**
     * Binds one enterprise's members; when all enterprises are searched, it is called once per
     * enterprise. Combined mode adds a section titled with the enterprise name and trims a fourth
     * result into a footer, as the dialog message bind does. entData is only used in combined
     * mode, for the title and the footer's enterprise. Single mode hands the list to one shared
     * adapter, which replaces what the adapter showed before.
     */
    private void bindContactList(ArrayList<MemberData> datas, EntData entData) {
        if(datas!=null){
            refreshEmptyView();
            if (mSearchType == SEARCH_TYPE_MULTI) {
                int size = datas.size();
                if (size != 0) {
                    boolean hasFoot = false;//判断是否要添加底部栏更多；
                    if (size == INIT_LIMIT_SIZE + 1) {
                        datas.remove(INIT_LIMIT_SIZE);
                        hasFoot = true;
                    }
                    mContentLl.addView(mSearchViewCreater.create(this, 3, HEADER_INDEX_CONTACT, entData.getEntName(), null));
                    for (int i=0;i<datas.size();i++) {
                        View memberView = mSearchViewCreater.create(this, 2, i, datas.get(i), null);
                        // Members with state 1 are drawn as not activated; all others are drawn as
                        // activated.
                        if(datas.get(i).getState()==1){
                            memberView.setActivated(false);
                        }else {
                            memberView.setActivated(true);
                        }
                        memberView.setOnClickListener(this);
                        mContentLl.addView(memberView);
                    }
                    if (hasFoot) {
                        // The footer carries the enterprise id as both the builder index and the
                        // tag. Several contact sections, each with its own footer, can exist at
                        // once, and each footer must open its own enterprise.
                        View footerView = mSearchViewCreater.create(this, 4, entData.getEntId(), String.format(getString(R.string.search_more), getString(R.string.title_member)), null);
                        footerView.setTag(entData.getEntId());
                        mContentLl.addView(footerView);
                        footerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NBSActionInstrumentation.onClickEventEnter(v, this);
                                // Only the new screen uses this enterprise. This screen's mEntId
                                // stays as it is.
                                int footerEntId = (int) v.getTag();
                                Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                                intent.putExtra(EXTRA_SEARCH_KEY_WORD, mKeyWord);
                                intent.putExtra("ent_id", footerEntId);
                                intent.putExtra("mount_id", mMountId);
                                intent.putExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_CONTACT);
                                intent.putExtra("search_limits", 3);
                                startActivity(intent);
                                NBSActionInstrumentation.onClickEventExit();
                            }
                        });
                    }
                    mContentLl.addView(LayoutInflater.from(this).inflate(R.layout.separate_item,null));
                }}else {
                if(mLv_AllList.getHeaderViewsCount()==0){
                    View headView = getLayoutInflater().inflate(R.layout.search_header,null);
                    TextView name = ((TextView) headView.findViewById(R.id.search_header_type_name));
                    name.setText(R.string.title_member);
                    mLv_AllList.addHeaderView(headView);
                }
                if (mMemberListAdapter == null) {
                    mMemberListAdapter = new MemberListAdapter(this, datas, 2, this);
                    mMemberListAdapter.setKeyWord(mKeyWord);
                    mLv_AllList.setAdapter(mMemberListAdapter);
                } else {
                    mMemberListAdapter.setKeyWord(mKeyWord);
                    mMemberListAdapter.setList(datas);
                    mMemberListAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Binds library matches from the local database with the same four-for-three footer rule. Its
     * footer starts the single screen without a mount_id, so that screen's mMountId is 0, which
     * searchFileAndLibrary requires before it searches libraries.
     */
    private void bindMountView(ArrayList<CompareMount> compareMounts) {
        if(compareMounts!=null) {
            refreshEmptyView();
            if (mSearchType == SEARCH_TYPE_MULTI) {
                int size = compareMounts.size();

                if (size != 0) {
                    boolean hasFoot = false;//判断是否要添加底部栏更多；
                    if (size == INIT_LIMIT_SIZE + 1) {
                        compareMounts.remove(INIT_LIMIT_SIZE);
                        hasFoot = true;
                    }
                    mContentLl.addView(mSearchViewCreater.create(this, 3, HEADER_INDEX_MOUNT, getString(R.string.title_mount), null));
                    for (int i=0;i<compareMounts.size();i++) {
                        View mountView = mSearchViewCreater.create(this, 5, i, compareMounts.get(i), null);
                        mountView.setOnClickListener(this);
                        mContentLl.addView(mountView);
                    }
                    if (hasFoot) {
                        View footerView = mSearchViewCreater.create(this, 4, HEADER_INDEX_MOUNT, String.format(getString(R.string.search_more), getString(R.string.title_mount)), null);
                        mContentLl.addView(footerView);
                        footerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NBSActionInstrumentation.onClickEventEnter(v, this);
                                Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                                intent.putExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_MOUNT);
                                intent.putExtra(EXTRA_SEARCH_KEY_WORD, mKeyWord);
                                intent.putExtra("search_limits", 1);
                                startActivity(intent);
                                NBSActionInstrumentation.onClickEventExit();
                            }
                        });
                    }
                    mContentLl.addView(LayoutInflater.from(this).inflate(R.layout.separate_item,null));
                }}else {
                if(mLv_AllList.getHeaderViewsCount()==0){
                    View headView = getLayoutInflater().inflate(R.layout.search_header,null);
                    TextView name = ((TextView) headView.findViewById(R.id.search_header_type_name));
                    name.setText(R.string.title_mount);
                    mLv_AllList.addHeaderView(headView);
                }
                // The item click listener is only set when the adapter is first created; later
                // searches reuse both.
                if (mMountSearchAdapter == null) {
                    mMountSearchAdapter = new SearchMountAdapter(compareMounts, this, mKeyWord);
                    mLv_AllList.setAdapter(mMountSearchAdapter);
                    mLv_AllList.setOnItemClickListener(this);
                } else {
                    mMountSearchAdapter.setKeyWord(mKeyWord);
                    mMountSearchAdapter.setList(compareMounts);
                    mMountSearchAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds dialogs found for received files with the same four-for-three footer rule. Their rows
     * are dispatched as DialogData, which opens the file directly.
     */
    private void bindSendDialogsView(ArrayList<DialogData> dialogDatas) {
        if(dialogDatas!=null){
            refreshEmptyView();
            if (mSearchType == SEARCH_TYPE_MULTI) {
                int size = dialogDatas.size();
                if (size != 0) {
                    boolean hasFoot = false;//判断是否要添加底部栏更多；
                    if (size == INIT_LIMIT_SIZE + 1) {
                        dialogDatas.remove(INIT_LIMIT_SIZE);
                        hasFoot = true;
                    }
                    mContentLl.addView(mSearchViewCreater.create(this, 3, HEADER_INDEX_SEND_DIALOGS, getString(R.string.yk_title_search_receive_files), null));
                    for (int i=0;i<dialogDatas.size();i++) {
                        View mountView = mSearchViewCreater.create(this, 12, i, dialogDatas.get(i), null);
                        mountView.setOnClickListener(this);
                        mContentLl.addView(mountView);
                    }
                    if (hasFoot) {
                        View footerView = mSearchViewCreater.create(this, 4, HEADER_INDEX_SEND_DIALOGS, String.format(getString(R.string.search_more), getString(R.string.yk_title_search_receive_files)), null);
                        mContentLl.addView(footerView);
                        footerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NBSActionInstrumentation.onClickEventEnter(v, this);
                                Intent intent = new Intent(SearchActivity.this, SearchActivity.class);
                                intent.putExtra(EXTRA_SEARCH_TYPE, SEARCH_TYPE_SEND_DIALOGS);
                                intent.putExtra(EXTRA_SEARCH_KEY_WORD, mKeyWord);
                                intent.putExtra("search_limits", 2);
                                startActivity(intent);
                                NBSActionInstrumentation.onClickEventExit();
                            }
                        });
                    }
                    mContentLl.addView(LayoutInflater.from(this).inflate(R.layout.separate_item,null));
                }}else {
                if(mLv_AllList.getHeaderViewsCount()==0){
                    View headView = getLayoutInflater().inflate(R.layout.search_header,null);
                    TextView name = ((TextView) headView.findViewById(R.id.search_header_type_name));
                    name.setText(R.string.yk_title_search_receive_files);
                    mLv_AllList.addHeaderView(headView);
                }
            }
        }
    }

    /**
     * Cancels every running search first. A cancelled AsyncTask does not reach onPostExecute, so
     * local results for an older keyword are not bound.
     */
    private void search(String key) {
        cancelTasks();
        // In combined mode the old sections are cleared before anything else, even for a blank
        // key, so an emptied box leaves no stale rows behind.
        if(mSearchType== -1){
            mContentLl.removeAllViews();
        }
        // A blank or whitespace-only key resets the empty state and starts nothing; mKeyWord keeps
        // the previous keyword.
        if (TextUtils.isEmpty(key.trim())) {
            setUpEmptyView();
        } else {
            // The empty text reads as searching until a bind calls refreshEmptyView. The raw key,
            // spaces included, becomes the keyword.
            mTv_emptyText.setText(R.string.tip_is_searching);
            mKeyWord = key;
            mSearchViewCreater.setKeyWord(mKeyWord);
            switch (mSearchLimits) {
                case 1:
                    searchFileAndLibrary();
                    break;
                case 2:
                    searchContact();
                    searchSendDialogs();
                    searchDialogMessage();
                    break;
                case 3:
                    searchContact();
                    break;
            }
        }
    }

    /**
     * Searches members only in combined or contact mode. When isNetworkAvailableEx is false, it
     * queries the local member store on a background thread; otherwise it sends requests whose
     * replies reach listener. With mEntId set it searches that one enterprise, and otherwise every
     * enterprise from getAllEnts(false). The limit is 4 in combined mode and 100 otherwise.
     */
    private void searchContact() {
        if(mSearchType == SEARCH_TYPE_MULTI || mSearchType == SEARCH_TYPE_CONTACT){
            if(!YKUtil.isNetworkAvailableEx()){
                mSearchMembersTask = new AsyncTask<Void, Void, Object>() {
                    @Override
                    protected Object doInBackground(Void... params) {
                        Object object;
                        if(mEntId>0){
                            object = MemberDataManager.getInstance().searchCommonContact(mKeyWord,mSearchType==SEARCH_TYPE_MULTI?INIT_LIMIT_SIZE+1:MORE_LIMIT_SIZE,mEntId);
                        }else {
                            // Results are keyed by enterprise id in a SparseArray so that
                            // onPostExecute can look up each enterprise's header data. Every
                            // enterprise gets an entry, even one with no match.
                            ArrayList<EntData> entDatas = MountDataBaseManager.getInstance().getAllEnts(false);
                            SparseArray<ArrayList<MemberData>> memberDatas = new SparseArray<>();
                            object = memberDatas;
                            for(int i = 0;i<entDatas.size();i++){
                                int entId = entDatas.get(i).getEntId();
                                ArrayList<MemberData> memberDatas1 =MemberDataManager.getInstance().searchCommonContact(mKeyWord,mSearchType==SEARCH_TYPE_MULTI?INIT_LIMIT_SIZE+1:MORE_LIMIT_SIZE,entId);
                                memberDatas.put(entId,memberDatas1);
                            }
                        }
                        return object;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        // The result's type depends on the same mEntId test as in doInBackground:
                        // a list for one enterprise, a SparseArray for all of them.
                        if(o!=null){
                            if(mEntId>0){
                                EntData entData = MountDataBaseManager.getInstance().getEntDataFromEntId(mEntId);
                                ArrayList<MemberData> memberDatas = (ArrayList)o;

                                bindContactList(memberDatas,entData);
                            }else {
                                SparseArray<ArrayList<MemberData>> memberData = (SparseArray<ArrayList<MemberData>>)o;
                                // SparseArray iterates keys in ascending order, so offline
                                // sections appear ordered by enterprise id.
                                for(int i = 0;i<memberData.size();i++){
                                    int entId = memberData.keyAt(i);
                                    EntData entData = MountDataBaseManager.getInstance().getEntDataFromEntId(entId);
                                    ArrayList<MemberData> member = memberData.get(entId);
                                    //过滤掉搜索值为0的
                                    if(member.size()>0){
                                        bindContactList(member,entData);
                                    }
                                }
                            }
                        }
                    }
                }.execute();
            }else {
                if(mEntId>0){
                    mSearchMembersTask = YKHttpEngine.getInstance().searchContactMembers(mEntId,0,mKeyWord,mSearchType==SEARCH_TYPE_MULTI?INIT_LIMIT_SIZE+1:MORE_LIMIT_SIZE,listener);
                }else {
                    // A fresh list holds one request per enterprise so that cancelTasks can stop
                    // all of them; the single-enterprise request is kept in mSearchMembersTask
                    // instead.
                    mTaskList = new ArrayList<>();
                    ArrayList<EntData> entDatas = MountDataBaseManager.getInstance().getAllEnts(false);
                    for(int i = 0;i<entDatas.size();i++){
                        int entId = entDatas.get(i).getEntId();
                        AsyncTask task =  YKHttpEngine.getInstance().searchContactMembers(entId,0,mKeyWord,mSearchType==SEARCH_TYPE_MULTI?INIT_LIMIT_SIZE+1:MORE_LIMIT_SIZE,listener);
                        mTaskList.add(task);
                    }
                }
            }
        }
    }

    /**
     * The file search runs in combined and file mode, scoped to mMountId. The library search runs
     * on a background thread, and only when no library is set and the mode is combined or library.
     * Both can run at once and bind into separate sections.
     */
    private void searchFileAndLibrary() {
        if(mSearchType == SEARCH_TYPE_MULTI || mSearchType == SEARCH_TYPE_FILE){
            mSearchFileTask = YKHttpEngine.getInstance().fileSearch(listener,mKeyWord,mMountId);
        }
        if(mMountId == 0&&(mSearchType == SEARCH_TYPE_MULTI||mSearchType == SEARCH_TYPE_MOUNT)){
            mSearchMountTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    return MountDataBaseManager.getInstance().searchMount(mKeyWord,mSearchType==SEARCH_TYPE_MULTI?INIT_LIMIT_SIZE+1:MORE_LIMIT_SIZE);
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    // The cast accepts a null result, which bindMountView ignores.
                    ArrayList<CompareMount> compareMounts = (ArrayList<CompareMount>) o;
                    bindMountView(compareMounts);
                }
            }.execute();
        }
    }

    private void searchSendDialogs(){

    }

    /**
     * Dialog messages are searched in the local chat store, at most 4 in combined mode and 100 in
     * discuss mode. The bind happens on the main thread in onPostExecute.
     */
    private void searchDialogMessage() {
        if(mSearchType == SEARCH_TYPE_MULTI || mSearchType == SEARCH_TYPE_DISCUSS){
            mSearchDiscussTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    return ChatDataBaseManager.getInstance().searchChatContent(mSearchType==SEARCH_TYPE_MULTI?INIT_LIMIT_SIZE+1:MORE_LIMIT_SIZE,mKeyWord);
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    ArrayList<DialogMessageData> dialogMessageDatas = (ArrayList<DialogMessageData>) o;
                    bindDialogMessageList(dialogMessageDatas);
                }
            }.execute();
        }}

    /**
     * Hides the tip and shows the scope's description. It is used before any search and whenever
     * the key is blank; scope values other than 1 to 3 leave the text unchanged.
     */
    private void setUpEmptyView() {
        mTv_emptyTip.setVisibility(View.GONE);

        switch (mSearchLimits) {
            case 1:
                if (mMountId == 0) {
                    mTv_emptyText.setText(R.string.search_file_library_empty_description);
                } else {
                    mTv_emptyText.setText(R.string.search_file_empty_description);
                }
                break;
            case 2:
                mTv_emptyText.setText(R.string.search_dialog_empty_description);
                break;
            case 3:
                mTv_emptyText.setText(R.string.search_members_empty_description);
                break;
        }
    }

    /**
     * Each bind calls this as soon as a non-null result arrives, even an empty one. It replaces
     * the searching text, so a search with no matches shows the result-state text and its tip.
     */
    private void refreshEmptyView() {
        mTv_emptyText.setText(R.string.yk_search_empty_view_text);
        mTv_emptyTip.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the image cache and cancels the permission lookup and every search, so that cancelled
     * tasks do not bind into this finished screen.
     */
    @Override
    protected void onDestroy() {
        if (mImageFetcher != null) {
            mImageFetcher.closeCache();
        }
        if (mFileExistTask != null) {
            mFileExistTask.cancel(true);
        }
        cancelTasks();
        super.onDestroy();
    }

    /**
     * Cancels, with interruption, each task that has a handle. Handles other than mTaskList are
     * kept, and cancelling a task that has already finished has no effect.
     */
    private void cancelTasks(){
        if (mSearchFileTask != null) {
            mSearchFileTask.cancel(true);
        }
        if(mSearchDiscussTask!=null){
            mSearchDiscussTask.cancel(true);
        }
        if (mSearchMembersTask != null) {
            mSearchMembersTask.cancel(true);
        }
        if (mSearchMountTask != null) {
            mSearchMountTask.cancel(true);
        }
        if (mSearchDialogTask != null) {
            mSearchDialogTask.cancel(true);
        }
        if(mTaskList!=null){
            for(AsyncTask task:mTaskList){
                task.cancel(true);
            }
            mTaskList = null;
        }
    }

    /**
     * Lets image loading run again after onPause told it to exit early.
     */
    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        if (mImageFetcher != null) {
            mImageFetcher.setExitTasksEarly(false);
        }
        NBSAppInstrumentation.activityResumeEndIns();
    }


    /**
     * While the screen is hidden, image work is unpaused but told to exit early, and the cache is
     * flushed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mImageFetcher != null) {
            mImageFetcher.setPauseWork(false);
            mImageFetcher.setExitTasksEarly(true);
            mImageFetcher.flushCache();
        }
    }

    /**
     * getItemAtPosition goes through the ListView's header-aware adapter, so the header row yields
     * null, which matches no branch of onClick(Object), and other rows yield their data objects.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NBSActionInstrumentation.onItemClickEnter(view, position, this);
        Object object = parent.getItemAtPosition(position);
        onClick(object);
        NBSActionInstrumentation.onItemClickExit();
    }

    /**
     * Rows built in combined mode are dispatched by their tag. Footers have their own listeners,
     * so a contact footer's Integer tag never reaches this method.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        Object object = v.getTag();
        onClick(object);
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Shared dispatcher for both modes: it picks the target screen by the runtime type of the
     * row's data. An object of any other type, including null, does nothing.
     */
    private void onClick(Object object){
        if (object instanceof MemberData) {
            MemberData memberData = (MemberData) object;
            // Inside a library, the member opens the library member detail. Otherwise it opens the
            // enterprise member detail with REQUESTCODE_CONTACT_ENT_MEMBER_CHANGE, and
            // onActivityResult handles the result.
            if (mMountId != 0) {
                Intent intent = new Intent(this, LibMemberDetailActivity.class);
                intent.putExtra("member_data", memberData);
                intent.putExtra("mount_id", mMountId);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MemberDetailActivity.class);
                intent.putExtra("member_data", memberData);
                intent.putExtra("ent_id", memberData.getEntId());
                startActivityForResult(intent, Constants.REQUESTCODE_CONTACT_ENT_MEMBER_CHANGE);
            }
        }else if (object instanceof FileData) {
            FileData fileData = (FileData) object;
            // The file's location is only opened after the permission lookup answers. The reply
            // comes to onReceivedData as API_ID_PERMISSION_OF_LIST, which closes this loading
            // dialog.
            mFileExistTask = YKHttpEngine.getInstance().getPermissionOfList(this, fileData.getMountId(), fileData.getFullpath(), fileData.getDir(), 2, null);
            UtilDialog.showDialogLoading(this, getString(R.string.tip_is_handling), mFileExistTask);
        }else if(object instanceof DialogMessageData){
            DialogMessageData dialogMessageData = (DialogMessageData) object;
            // The message only holds a dialog id, so the full dialog is loaded from the chat
            // store. Both targets open at the message's dateline, with need_clear_when_finish set
            // to false.
            DialogData dialogData = ChatDataBaseManager.getInstance().getDialogDataById(dialogMessageData.getDialogId());
            if (dialogData.getType().equals("remind")) {
                Intent intentRemind = new Intent(this, FileRemindActivity.class);
                intentRemind.putExtra("dialog_data", dialogData);
                intentRemind.putExtra("need_clear_when_finish",false);
                intentRemind.putExtra("dateline", dialogMessageData.getDateline());
                intentRemind.putExtra("is_redirect", true);
                startActivity(intentRemind);
            } else {
                Intent intent = new Intent(this, DialogMessageActivity.class);
                intent.putExtra("dateline", dialogMessageData.getDateline());
                intent.putExtra("need_clear_when_finish",false);
                intent.putExtra("is_redirect", true);
                intent.putExtra("dialog_data", dialogData);
                startActivity(intent);
            }
        }else if(object instanceof CompareMount){
            // A library row opens that library's file list.
            CompareMount compareMount = (CompareMount) object;
            Intent intent = new Intent(this,FileListActivity.class);
            intent.putExtra("mount_id", compareMount.getMountId());
            startActivity(intent);
        }else if(object instanceof DialogData){
            // A received-file row opens the file at once. Read access comes from the permission
            // attached to the message file, not from a server lookup.
            DialogData dialogData = (DialogData) object;
            DialogMessageFileData dialogMessageFileData = dialogData.getSearchFileData();
            boolean access = dialogMessageFileData.getMessageFilePermission().isFileRead();
            FileData fileData = FileData.create(dialogData.getSearchFileData());
            FileHelper.getInstance().openFile(this, fileData, access, 2,1,dialogData.getEntId());
        }
    }

    /**
     * Single contact mode reports member taps through this adapter callback rather than the
     * ListView's item listener, which bindContactList never sets.
     */
    @Override
    public void onItemClick(MemberListAdapter adapter, View v, int position) {
        Object object = adapter.getItem(position);
        onClick(object);
    }

    /**
     * Handles replies to requests this activity started. ERROR_NETWORK_UNAVAILABLE only closes the
     * loading dialog and shows a toast. API_ID_PERMISSION_OF_LIST is the permission reply for a
     * clicked file.
     */
    @Override
    public void onReceivedData(int apiId, Object object, int errorId) {
        if (errorId == HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
            UtilDialog.dismissLoadingDialog(this);
            UtilDialog.showNormalToast(R.string.tip_net_is_not_available);
        } else if (apiId == YKHttpEngine.API_ID_PERMISSION_OF_LIST) {
            // The loading dialog opened in onClick(Object) is dismissed before the reply is
            // checked, so it closes on every outcome.
            UtilDialog.dismissLoadingDialog(this);
            if (object != null ) {
                RedirectData redirectData = (RedirectData) object;
                if(redirectData.getCode() == 200){
                    // Read or preview right opens the file list at the file's path as a redirect.
                    // Otherwise a no-right toast names a folder when dir is 1 and a file in all
                    // other cases.
                    if (redirectData.getPropertyData().isFileRead()||redirectData.getPropertyData().isFilePreview()) {
                        Intent intent = new Intent(this, FileListActivity.class);
                        intent.putExtra("fullpath", redirectData.getFullPath());
                        intent.putExtra("mount_id", redirectData.getMountId());
                        intent.putExtra("dir", redirectData.getDir());
                        intent.putExtra("is_redirect", true);
                        startActivity(intent);
                    } else {
                        int msg = redirectData.getDir() == 1 ? R.string.view_this_folder : R.string.view_this_file;
                        YKUtilDialog.showNoRightToast(getString(msg));
                    }
                }else{
                    UtilDialog.showNormalToast(redirectData.getErrorMsg());
                }

            } else {
                UtilDialog.showNormalToast(R.string.tip_connect_server_failed);
            }
        }
    }

    /**
     * When the member detail reports a change, the current keyword is searched again so that
     * edited members show their new data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUESTCODE_CONTACT_ENT_MEMBER_CHANGE:
                if (resultCode == RESULT_OK) {
                    search(mKeyWord);
                }
                break;
        }
    }
    /**
     * Only records the key for the NBS instrumentation and keeps the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, this.getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restart, start and stop only add NBS state and timing calls around the default lifecycle
     * steps.
     */
    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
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
