/*
 * Shows one user's contact card and, when that user is the logged-in user, lets them edit their
 * avatar, signature and profile tags. The activity binds its views first, then works out the user
 * id from the launching intent. It then starts background tasks that fetch the card, its star
 * state and, for some results, its tag list; each task writes into the shared `contacter`,
 * `relaCheck` and flag fields that the click handlers read later. Avatar changes run in a fixed
 * order: pick or take a photo, crop it, upload the file, then register the new URL through
 * `HeadPortraitTask`. A broadcast receiver that is live between `onStart` and `onStop` reloads the
 * card or flips the star icon when department or contact-relation notices arrive.
 */
package com.sellelor.uc.activity.contact;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sellelor.tasksdk.api.TaskAPI;
import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.call.TangCallUtil;
import com.sellelor.uc.activity.chat.OnMenuClickListener;
import com.sellelor.uc.activity.chat.ViewImageActivity;
import com.sellelor.uc.activity.settings.EditTextActivity;
import com.sellelor.uc.activity.settings.ModifyUserTagsActivity;
import com.sellelor.uc.base.common.AppFactory;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.file.FileTransportFS;
import com.sellelor.uc.base.file.FileTransportManager;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.state.UserStatusManager;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.base.util.FileUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.TimerUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.base.util.ViewUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.CustomTag;
import com.sellelor.uc.biz.msgmgr.ChatSessionHelper;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.UCClient;
import com.sellelor.uc.rest.contacter.UCContacterClient;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.ContactsRelationNotifyContent;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every clickable view, including the buttons of the avatar-choice dialog, reports to the single
 * `onClick` below. User status pushes arrive through `onReceive(boolean, List)`. Fields are
 * declared near the end of the class.
 */
@NBSInstrumented
public class ContacterCardActivity extends BaseActivity implements View.OnClickListener, UserStatusManager.OnUserStatusChangeListener {

    static final String TAG = ContacterCardActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;

    /**
     * `findView` must run before `initData`, because `initData` changes the visibility and layout
     * params of views that `findView` binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressbook_contacter_card);
        // `instance` is set before any task starts, because the tasks' `onPreExecute` and result
        // prompts use it as their `Context`.
        instance = this;

        findView();
        initData();
        // The matching unregister is in onBackPressed and onDestroy.
        UserStatusManager.getInstance().registerUserStatusChangedListener(this);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Resolves `contacterID` and applies the own-card layout before starting the loading tasks.
     * The tasks read `contacterID`, so it must be set first.
     */
    private void initData() {
        Intent intent = getIntent();
        // A VIEW intent must carry a data URI. `ContentUris.parseId` takes its last path segment
        // as the id, so a URI ending in `/123` gives 123.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            LogUtil.i(TAG, "initData->uri = %s", uri.toString());
            contacterID = (int) ContentUris.parseId(uri);
            LogUtil.d(TAG, "initData->contacterID = %d", contacterID);
        } else {
            // Without the extra the id defaults to 0, and the tasks then query user 0.
            contacterID = intent.getIntExtra("extra_contacter_id", 0);
        }
        // On your own card the chat bar, star button and `beeIconImg` are hidden, the header grows
        // to 294dp, and the avatar and sign edit buttons appear.
        if (contacterID == MyApplication.getInstance().getAppUserId()) {
            panelView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headView.getLayoutParams();
            lp.height = DimenUtil.dp2px(294);
            headView.setLayoutParams(lp);
            editAvatarBtn.setVisibility(View.VISIBLE);// 编辑按钮-个人名片可见
            editSignBtn.setVisibility(View.VISIBLE);
            beeIconImg.setVisibility(View.GONE);
            starContacterIV.setVisibility(View.GONE);
        }
        // Both tasks run on the shared pool with no ordering between them. `relaCheck` stays 0
        // until `CheckRealTask` succeeds, so `TagsLoadTask` may read it before or after it is set.
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        new CheckRealTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // When the user info or its config is missing, the dial area and chat panel keep whatever
        // visibility the layout and the own-card branch gave them.
        if ((user != null) && (user.config != null)) {
            // The dial area needs either call or PBX permission. For example, `canUseCall` false
            // and `canUsePBX` true still shows it.
            if (user.config.canUseCall() || user.config.canUsePBX()) {
                dialArea.setVisibility(View.VISIBLE);
            } else {
                dialArea.setVisibility(View.GONE);
            }
            // This runs after the own-card branch, so it can hide the chat bar on other users'
            // cards too.
            if (!user.config.canChat()) {
                panelView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the server whether `contacterID` is one of my starred contacts. It then brings the
     * shown contacter, the `ContacterMgr` cache and the DAO row in line with the answer, and sets
     * the star icon. The body is expected to be an Integer: 1 means starred, 0 means not, and any
     * other value leaves both data and icon unchanged. The value is also kept in `relaCheck` for
     * `TagsLoadTask`.
     */
    class CheckRealTask extends AsyncTask<Integer, Void, ReturnMessage> {
        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            UCClient client = UCClient.getInstance();
            return client.isMyStarContacter(contacterID);
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            if (result.isSuccessFul()) {
                // Unboxing assumes a successful reply always carries an Integer body.
                int starState = (Integer) result.body;
                relaCheck = starState;
                if (starState == 1) {// 已经是星标
                    // The cache and database are written only when the stored flag disagrees with
                    // the server. If `DataLoadTask` has not yet set `contacter`, only the icon
                    // changes.
                    if (contacter != null && contacter.isMyContacter == false) {
                        contacter.isMyContacter = true;
                        ContacterMgr.getInstance().cacheContacterByUserId(contacter.userID, contacter);
                        AppFactory.getContacterDAO().saveOrUpdateContacter(contacter);
                    }
                    starContacterIV.setBackgroundResource(R.drawable.icon_star_contacter_pressed);
                } else if (starState == 0) {
                    if (contacter != null && contacter.isMyContacter == true) {
                        contacter.isMyContacter = false;
                        // Unstarring removes the user from the starred-contact cache, whereas
                        // starring re-caches the contacter object by user id.
                        ContacterMgr.getInstance().removeMyContacterCache(contacter.userID);
                        AppFactory.getContacterDAO().saveOrUpdateContacter(contacter);
                    }
                    starContacterIV.setBackgroundResource(R.drawable.icon_star_contacter);
                }
            } else {
                LogUtil.w(TAG, "CheckRealTask ->do not query success :" + result.toString());
            }
        }
    }

    /**
     * Fetches the full contact from the server with the same arguments the `DataLoadTask` server
     * path uses. It then merges the returned tags and fellow count into the shown contacter,
     * rebuilds the tag rows and department text, and finally makes the fetched object the current
     * contacter through `showContacter`.
     */
    class TagsLoadTask extends AsyncTask<Integer, Void, ReturnMessage> {
        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            return ContacterMgr.getInstance().getContacterByIdFromServer(contacterID, 1, 1);
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            if (result.isSuccessFul()) {
                // This local `contacter` shadows the field, which is therefore reached as
                // `ContacterCardActivity.this.contacter`.
                Contacter contacter = (Contacter) result.body;
                if (contacter != null) {
                    boolean isMyContacter = false;
                    // The fetched object's own star flag is kept only when a contacter is already
                    // shown and the fetched id matches `contacterID`. Otherwise the flag starts as
                    // false.
                    if (ContacterCardActivity.this.contacter != null && contacterID == contacter.userID) {
                        isMyContacter = contacter.isMyContacter;
                    }
                    // A false flag falls back to the star check. For example, a fetched flag of
                    // false with `relaCheck` equal to 1 becomes true, while with `relaCheck` still
                    // 0 it stays false.
                    if (!isMyContacter) {
                        if (relaCheck == 1) {// 已经是星标
                            isMyContacter = true;
                        } else {
                            isMyContacter = false;
                        }
                    }
                    contacter.isMyContacter = isMyContacter;
                    if (contacter.detail != null) {
                        if (contacter.detail.user_tags != null) {

                            // Tags are copied into the currently shown object. The fellow text is
                            // rewritten only when the count changed, for example from 3 to 4.
                            if (ContacterCardActivity.this.contacter != null
                                    && ContacterCardActivity.this.contacter.detail != null) {
                                ContacterCardActivity.this.contacter.detail.user_tags = contacter.detail.user_tags;
                                if (contacter.detail.fellowNum != ContacterCardActivity.this.contacter.detail.fellowNum) {
                                    ContacterCardActivity.this.contacter.detail.fellowNum = contacter.detail.fellowNum;
                                    mFellowNumTV.setText(String.format(getString(R.string.contact_card_fellow_count), "" + contacter.detail.fellowNum));
                                }
                            }

                            // Sorts the fetched list in place by `CustomTag`'s natural order
                            // before the rows are built, so the rows appear in sorted order.
                            Collections.sort(contacter.detail.user_tags);
                            addLayoutTags(contacter.detail.user_tags);
                        }
                    }
                    // Joins the department path with newlines and no trailing one, so a path of
                    // three parts A, B and C shows as "A\nB\nC". An empty or null path hides the
                    // whole department row.
                    if ((contacter.department_path != null) && (contacter.department_path.length > 0)) {
                        departmentRL.setVisibility(View.VISIBLE);
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < contacter.department_path.length; i++) {
                            sb.append(contacter.department_path[i]);
                            if (i != contacter.department_path.length - 1) {
                                sb.append("\n");
                            }
                        }
                        departTV.setText(sb.toString());
                    } else {
                        departmentRL.setVisibility(View.GONE);
                    }
                    // `showContacter` replaces the field with the fetched object. Star state, tags
                    // and fellow count are settled on that object before this call.
                    showContacter(contacter);
                }
            } else if (result.errorCode == 10192) {
                handleNoPesmission();
            } else {
                LogUtil.w(TAG, "TagsLoadTask ->do not query success :" + result.toString());
            }
        }
    }


    /**
     * Handles user status pushes. Only non-login pushes with at least one entry are used, and only
     * the first entry is checked against the shown user.
     */
    @Override
    public void onReceive(boolean isLogin, List<UserStatusManager.UserStatus> lstUserStatus) {
        if (!isLogin && (lstUserStatus != null) && !lstUserStatus.isEmpty()) {
            final UserStatusManager.UserStatus sta = lstUserStatus.get(0);
            if (contacterID == sta.userID) {
                String status = AvatarUtil.getStatusStr(this, sta.status);
                // The cache, the text and the icon are updated only when the displayed status text
                // changes, so repeated identical pushes cause no work.
                if (!statusTv.getText().toString().equals(status)) {
                    UserStatusManager.getInstance().updateCachedStatus(sta.userID, sta.status);
                    statusTv.setText(status);
                    statusTv.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(UserStatusManager.getResourceId(sta.status)), null, null, null);
                }
            }
        }
    }

    /**
     * Binds every view field and wires click handling. Nothing else may touch these fields before
     * this runs.
     */
    private void findView() {
        mScroll = (ScrollView) findViewById(R.id.scroll);
        superiorRL = (RelativeLayout) findViewById(R.id.leader_lay);
        fellowRL = (RelativeLayout) findViewById(R.id.colleague_lay);
        mSuperiorNameTV = (TextView) findViewById(R.id.leader_tv);
        mFellowNumTV = (TextView) findViewById(R.id.colleague_tv);
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        backBtn.setVisibility(View.VISIBLE);
        tagContainer = (LinearLayout) findViewById(R.id.user_tags_ll);
        statusTv = (TextView) findViewById(R.id.contacter_card_status_tv);
        signEdt = (EditText) findViewById(R.id.edit_sign_edt);
        topBar = findViewById(R.id.common_top_bar);
        // Any touch on the top bar acts as the commit for an open signature editor. Returning
        // false lets the touch continue to the bar's other handling.
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (signEdt.getVisibility() == View.VISIBLE) {
                    String content = signEdt.getText().toString().trim();
                    // Empty trimmed text only shows the input hint and leaves the editor open.
                    // Text equal to the current sign closes the editor with no server call.
                    if (!TextUtils.isEmpty(content)) {
                        // In this class the edit box is made visible only by the `edit_sign_btn`
                        // branch of `onClick`, which requires a loaded contacter.
                        if (content.equals(contacter.personal_sign)) {
                            signEdt.setVisibility(View.GONE);
                            editSignBtn.setVisibility(View.VISIBLE);
                            mSelfNotesIV.setVisibility(View.VISIBLE);
                        } else {
                            // Changed text is sent by `UpdateSignTask`, whose result closes the
                            // editor.
                            new UpdateSignTask(content).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                        }
                    } else {
                        PromptUtil.showToastMessage(getString(R.string.chat_input_hint), false);
                    }
                }
                return false;
            }
        });

        beeIconImg = (ImageView) findViewById(R.id.bee_icon);
        panelView = findViewById(R.id.common_start_chat_bar);
        headView = (RelativeLayout) findViewById(R.id.common_top_bar);
        startChatBtn = (ImageButton) findViewById(R.id.start_chat_tv);
        startDialBtn = (ImageButton) findViewById(R.id.start_call_tv);
        dialArea = findViewById(R.id.contact_dial_area);
        mAvatarIV = (ImageView) findViewById(R.id.contacter_card_avatar_iv);

        mSelfNotesIV = (TextView) findViewById(R.id.contacter_card_selfnotes_tv);
        mNameTV = (TextView) findViewById(R.id.contacter_card_name_tv);
        departTV = (TextView) findViewById(R.id.department_tv);
        departmentRL = (RelativeLayout) findViewById(R.id.department_lay);
        editAvatarBtn = (ImageView) findViewById(R.id.edit_avatar_btn);

        editSignBtn = (ImageView) findViewById(R.id.edit_sign_btn);
        starContacterIV = (ImageView) findViewById(R.id.start_contacter);
        rlAchieve = (RelativeLayout) findViewById(R.id.tudou_achieve_lay);

        // All these views share the activity's `onClick`, which dispatches on view id.
        mAvatarIV.setOnClickListener(this);
        starContacterIV.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        startChatBtn.setOnClickListener(this);
        startDialBtn.setOnClickListener(this);
        superiorRL.setOnClickListener(this);
        fellowRL.setOnClickListener(this);

        editAvatarBtn.setOnClickListener(this);
        editSignBtn.setOnClickListener(this);
        rlAchieve.setOnClickListener(this);

        ViewUtil.setStatusBarBg(this, R.color.base_bg_dark_blue);
    }

    /**
     * Loads the card that is shown first. Your own card always comes from `getContacterCard`. For
     * another user the local detail cache is tried first, and `rm.other` marks results that
     * already came from the server. In `onPostExecute`, `TagsLoadTask` starts only when `other` is
     * still null.
     */
    class DataLoadTask extends AsyncTask<Integer, Contacter, ReturnMessage> {
        ProgressDialog pDialog = null;

        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            ReturnMessage rm = null;
            // Your own card never sets `hasQueryStarContacter`, but its star button is hidden by
            // `initData`.
            if (contacterID == MyApplication.getInstance().getAppUserId()) {// 加载本人的数据
                rm = ContacterMgr.getInstance().getContacterCard(contacterID);
            } else {
                Contacter cacheContacter = ContacterMgr.getInstance().getContacterDetailInfo(contacterID);
                if (cacheContacter == null) {// 查找非星标
                    rm = ContacterMgr.getInstance().getContacterByIdFromServer(contacterID, 1, 1);
                    // Marking the result as server-sourced stops `onPostExecute` from starting a
                    // second server fetch in `TagsLoadTask`.
                    rm.other = true;
                } else {
                    // A cached starred contact is wrapped with code 0 and no `other` flag, so the
                    // tag refresh from the server still follows.
                    if (cacheContacter.isMyContacter) {// 星标联系人
                        rm = new ReturnMessage(0, null, cacheContacter);
                    } else {
                        // A cached contact that is not starred is shown at once through
                        // `onProgressUpdate` while the server copy loads. The server copy then
                        // replaces it in `onPostExecute`.
                        publishProgress(cacheContacter);
                        rm = ContacterMgr.getInstance().getContacterByIdFromServer(contacterID, 1, 1);
                        rm.other = true;
                    }
                }
                // Set on the worker thread. `onClick` reads it to allow starring only once a load
                // for another user has run.
                hasQueryStarContacter = true;
            }
            return rm;
        }

        @Override
        protected void onProgressUpdate(Contacter... contacters) {
            if ((contacters != null) && (contacters.length > 0)) {
                showContacter(contacters[0]);
            }
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            // Results that arrive after the activity is finishing or destroyed are dropped.
            // `isDestroyed` exists only from API 17, hence the version check.
            if (instance == null || isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())) {
                return;
            }
            if (result.isSuccessFul()) {
                Contacter contacter = (Contacter) result.body;
                if (contacter != null) {
                    showContacter(contacter);
                    // A null `other` means an own-card or cached-starred result, so tags are
                    // refreshed from the server.
                    if (result.other == null) {
                        new TagsLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
                    }
                } else {
                    // A success with no contacter body is treated like a failure. The prompt
                    // closes the activity when it is dismissed.
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_get_contact_card_failure), -1,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                }
            } else if (result.errorCode == 10192) {
                handleNoPesmission();
            } else {
                PromptUtil.showProgressResult(instance, instance.getString(R.string.common_get_contact_card_failure), -1,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
            }
        }
    }

    /**
     * Makes the given object the current contacter and fills the header, the superior and fellow
     * rows, the tags and the department text from it. It is called with the cached copy during
     * progress, with the `DataLoadTask` result, and with the `TagsLoadTask` result.
     */
    private void showContacter(final Contacter contacter) {
        this.contacter = contacter;
        AvatarUtil.setContacterAvatar(mAvatarIV, null, this.contacter.avatarUrl);
        mSelfNotesIV.setText(this.contacter.personal_sign);
        // With an empty sign, your own card shows the default sign text. Another user's card hides
        // `beeIconImg` with INVISIBLE, so its space is kept.
        if (VerifyUtil.isNull(this.contacter.personal_sign)) {
            if (contacterID == MyApplication.getInstance().getAppUserId()) {
                mSelfNotesIV.setText(getString(R.string.contact_default_personal_sign));
            } else {
                beeIconImg.setVisibility(View.INVISIBLE);
            }
        }
        mNameTV.setText(this.contacter.realName);
        // Without detail, the superior name, fellow count, `leadId`, tags and achievement row keep
        // their previous values.
        if (contacter.detail != null) {
            mSuperiorNameTV.setText(this.contacter.detail.superiorName);
            mFellowNumTV.setText(String.format(getString(R.string.contact_card_fellow_count), "" + this.contacter.detail.fellowNum));
            // `leadId` is what the leader click uses after a department-update broadcast has set
            // `receiveLeadChange`.
            leadId = contacter.detail.superiorID;
            addLayoutTags(contacter.detail.user_tags);

            UserInfo user = MyApplication.getInstance().getUserInfo();
            if (user != null && user.config != null) {
                if (user.config.canUseTudou() && contacter.detail.todoTaskStatus != 0) {
                    rlAchieve.setVisibility(View.VISIBLE);
                } else {
                    rlAchieve.setVisibility(View.GONE);
                }
            }
        }
        if ((contacter.department_path != null) && (contacter.department_path.length > 0)) {
            departmentRL.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < contacter.department_path.length; i++) {
                sb.append(contacter.department_path[i]);
                if (i != contacter.department_path.length - 1) {
                    sb.append("\n");
                }
            }
            departTV.setText(sb.toString());
        } else {
            departmentRL.setVisibility(View.GONE);
        }
    }

    /**
     * Every intent this activity launches passes through here. One whose `toString` contains
     * "mailto", "tel" or "http" anywhere is first checked with `queryIntentActivities`, and if no
     * app can handle it a prompt is shown instead of launching. Other intents go straight to the
     * superclass.
     */
    @Override
    public void startActivity(Intent intent) {
        // This is a plain substring test on the whole intent text, so "https" matches "http", and
        // so does any component or extra text that contains these letters.
        if (intent.toString().indexOf("mailto") != -1 || intent.toString().indexOf("tel") != -1 || intent.toString().indexOf("http") != -1) {
            PackageManager pm = getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
            if (activities == null || activities.size() == 0) {
                LogUtil.w(TAG, "can't found activity for this intent->%s", intent.toString());
                PromptUtil.showProgressResult(instance, getString(R.string.setting_no_email_client_found), -1, null);
                return;
            }
        }
        super.startActivity(intent);
    }

    ;

    /**
     * Rebuilds the tag rows. A null or empty list leaves the existing rows untouched. Rows are
     * filtered, renamed and given click behaviour according to tag code, editability and whether
     * this is your own card.
     */
    public void addLayoutTags(final List<CustomTag> list) {
        if (list != null && (!list.isEmpty())) {
            // Old rows are removed only once there is a list to show, so the container is never
            // left blank by an empty refresh.
            tagContainer.removeAllViews();
            boolean isMe = (contacterID == MyApplication.getInstance().getAppUserId());
            int len = list.size();
            LayoutInflater inflater = getLayoutInflater();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            CustomTag tag;
            String loginName = getResources().getString(R.string.login_useraccount_tv_hint);
            String moblie = getResources().getString(R.string.setting_base_user_phone);
            String email = getResources().getString(R.string.contact_card_email);
            String name = getResources().getString(R.string.setting_base_user_name);
            for (int i = 0; i < len; i++) {
                tag = list.get(i);
                // The PBX extension tag is never shown.
                if ("tag_u_pbx_extension".equals(tag.tag_code)) {
                    continue;
                }

                // Another user's card hides empty tags. Your own card keeps empty editable tags so
                // they can be filled in, but still drops empty tags that cannot be edited.
                if (!isMe && TextUtils.isEmpty(tag.tagValue)) {
                    continue;
                }

                if (!tag.isEditAble() && TextUtils.isEmpty(tag.tagValue)) {
                    continue;
                }
                View item = inflater.inflate(R.layout.contacter_tag_item, null);
                TextView tagNameTV = (TextView) item.findViewById(R.id.title);
                TextView tagValueTV = (TextView) item.findViewById(R.id.content);
                ImageView arrow = (ImageView) item.findViewById(R.id.arrow);
                boolean isEmail = false, isAccount = false, isSex = false;
                String v = tag.tagValue;
                // These codes get a localized display name. The name is written into the
                // `CustomTag` object itself, so it persists in the list that was passed in.
                if ("tag_u_mobile".equals(tag.tag_code)) {
                    tag.tagName = moblie;
                } else if ("tag_u_email".equals(tag.tag_code)) {
                    tag.tagName = email;
                    isEmail = true;
                } else if ("tag_u_login_name".equals(tag.tag_code)) {
                    tag.tagName = loginName;
                    isAccount = true;
                } else if ("tag_u_display_name".equals(tag.tag_code)) {
                    tag.tagName = name;
                } else if ("tag_u_sex".equals(tag.tag_code)) {
                    // The sex value is shown as text, while `tag.tagValue` keeps the raw code.
                    v = setSexTagValue(tag);
                    isSex = true;
                }
                tagNameTV.setText(tag.tagName);
                tagValueTV.setText(v);
                // `value` is a final copy of the shown text, captured by the click listeners
                // below.
                final String value = v;
                // Only non-empty values get a menu. Email rows offer send, copy and cancel. Other
                // non-account rows that can be dialled offer call, copy and cancel. Login-name
                // rows get no menu.
                if (!TextUtils.isEmpty(value)) {
                    if (isEmail) {
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NBSActionInstrumentation.onClickEventEnter(v, this);
                                List<Integer> menus = new ArrayList<Integer>();
                                menus.add(R.string.send_email_text);
                                menus.add(R.string.msg_copy_menu_title);
                                menus.add(R.string.msg_cancel_menu_title);
                                PromptUtil.showMsgMenu(null, menus, null, instance, new CardMenuClickListener(value), false);
                                NBSActionInstrumentation.onClickEventExit();
                            }
                        });
                    } else if (!isAccount) {
                        if (tag.dialout_able) {
                            View view = item.findViewById(R.id.phone_icon);
                            // On your own card an editable dialable row opens the editor instead,
                            // so its phone icon is hidden.
                            if (tag.isEditAble() && isMe) {
                                view.setVisibility(View.GONE);
                            } else {
                                view.setVisibility(View.VISIBLE);
                            }
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    NBSActionInstrumentation.onClickEventEnter(v, this);
                                    List<Integer> menus = new ArrayList<Integer>();
                                    menus.add(R.string.make_call_text);
                                    menus.add(R.string.msg_copy_menu_title);
                                    menus.add(R.string.msg_cancel_menu_title);
                                    PromptUtil.showMsgMenu(null, menus, null, instance, new CardMenuClickListener(value), false);
                                    NBSActionInstrumentation.onClickEventExit();
                                }
                            });
                        }
                    }
                }
                // On your own card an editable row's click opens the tag editor. Because
                // `setOnClickListener` replaces the earlier listener, editing wins over the call
                // or email menu.
                if (tag.isEditAble() && isMe) {
                    final boolean sex = isSex;
                    // The row carries its `CustomTag`, which the click listener reads back and
                    // which `onActivityResult` updates.
                    item.setTag(tag);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSActionInstrumentation.onClickEventEnter(v, this);
                            // Remembers the clicked row so the `REQUEST_EDIT_TAG_CODE` result can
                            // update that row's text.
                            modifyTagView = v;
                            CustomTag tag = (CustomTag) v.getTag();
                            Intent intent;
                            if (sex) {
                                intent = new Intent(ContacterCardActivity.this, ContacterSexModifyActivity.class);
                            } else {
                                intent = new Intent(ContacterCardActivity.this, ModifyUserTagsActivity.class);
                            }
                            intent.putExtra("edit_text_title", getString(R.string.contact_edit_tag));
                            intent.putExtra("edit_text_content", (Serializable) tag);
                            startActivityForResult(intent, REQUEST_EDIT_TAG_CODE);
                            NBSActionInstrumentation.onClickEventExit();
                        }
                    });
                    item.setBackgroundResource(R.drawable.common_list_item_bg);
                    // An empty editable tag shows the hint, formatted with the tag's name, in
                    // blue. `onActivityResult` restores the normal colour once a value is set.
                    if (TextUtils.isEmpty(tag.tagValue)) {
                        tagValueTV.setText(getString(R.string.contact_tag_hint, tag.tagName));
                        tagValueTV.setTextColor(getResources().getColor(R.color.base_text_color_blue));
                    }
                } else {
                    // The arrow appears only on rows that open the editor.
                    arrow.setVisibility(View.GONE);
                }
                tagContainer.addView(item, lp);
            }
        }
    }

    /**
     * Dispatches every click by view id. Each early return calls `onClickEventExit` to pair with
     * the enter call at the top, so any new early return must do the same. While `hasPerMission`
     * is false, most actions stop here; back, the avatar dialog buttons and the achievement row
     * are not blocked.
     */
    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        LogUtil.d(TAG, "onClick->v.getID = %d", v.getId());
        int id = v.getId();
        if (id == R.id.start_contacter) {
            if (!hasPerMission) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // Star changes wait until `DataLoadTask` has run for another user, so that
            // `contacter.isMyContacter` reflects a loaded value.
            if (this.hasQueryStarContacter) {
                if (contacter == null) {
                    LogUtil.w(TAG, "start_contacter ->contacter is null");
                    PromptUtil.showToastMessage(instance.getString(R.string.phone_call_menu_user_null), false);
                    NBSActionInstrumentation.onClickEventExit();
                    return;
                }
                // Removing a star asks for confirmation, and only the confirm button starts the
                // delete task. Adding a star runs at once.
                if (contacter.isMyContacter) {// do delete
                    PromptUtil.showCustomAlertMessage(null, getString(R.string.contact_card_star_contacter_remove), getString(R.string.close_star_contacter),
                            null, R.color.base_bg_red, R.color.dialog_cancel_btn_color, instance,
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new DelStarContecterTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, contacterID);
                                }
                            }, new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }, true);
                } else {// do add
                    new AddStarContacterTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, contacterID);
                }
            } else {
                PromptUtil.showToastMessage(instance.getString(R.string.user_card_not_complete_load), false);
            }
        } else if (id == R.id.common_back_btn) {
            onBackPressed();
        } else if (id == R.id.start_chat_tv) {
            if (!hasPerMission) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            startChat();
        } else if (id == R.id.start_call_tv) {
            if (!hasPerMission) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The call starts with whatever contacter is currently shown.
            TangCallUtil.startSingleCall(this, contacter);
        } else if (id == R.id.colleague_lay) {
            if (!hasPerMission) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // A fellow count of 0 shows the no-fellow toast instead of opening the list.
            if ((contacter == null) || (contacter.detail == null) || (contacter.detail.fellowNum == 0)) {
                LogUtil.w(TAG, "onClick->viewLeader->contacter or detail is null, %s", contacter);
                PromptUtil.showToastMessage(getString(R.string.contact_card_nofellow_msg), instance, false);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            Intent fellowIntent = new Intent(this, FellowListActivity.class);
            fellowIntent.putExtra("extra_contacter_id", contacter.userID);
            startActivity(fellowIntent);
        } else if (id == R.id.leader_lay) {
            if (!hasPerMission) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if ((contacter == null) || (contacter.detail == null)) {
                LogUtil.w(TAG, "onClick->viewLeader->contacter or detail is null, %s", contacter);
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The leader id comes from the shown detail. After a department-update broadcast it
            // comes instead from `leadId`, which the reload refreshes.
            int leaderId = contacter.detail.superiorID;
            if (receiveLeadChange) {
                leaderId = leadId;
            }
            // A positive id opens another card of this same activity class for the leader. An id
            // of 0 or less shows the no-leader toast.
            if (leaderId > 0) {
                Intent lead = new Intent(this, getClass());
                lead.putExtra("extra_contacter_id", leaderId);
                startActivity(lead);
            } else {
                PromptUtil.showToastMessage(getString(R.string.contact_card_noleader_msg), instance, false);
            }
        } else if (id == R.id.contacter_card_avatar_iv) {
            // The avatar is previewed as a one-item image list. The `extra_preview_avatar` cache
            // flag pushed here is removed again in `onStop`.
            if (!hasPerMission || contacter == null) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            Intent intent = new Intent(this, ViewImageActivity.class);
            List<MediaContent> data = new ArrayList<MediaContent>(1);
            MediaContent content = new MediaContent();
            content.setMedia_down_url(contacter.avatarUrl);
            content.setMedia_type(ChatMediaType.MediaTypeImage);
            data.add(content);
            MyApplication.getInstance().pushToCache("extra_preview_avatar", true);
            intent.putExtra("extra_media_content_list", (Serializable) data);
            intent.putExtra("extra_need_data", false);
            startActivity(intent);
        } else if (id == R.id.edit_avatar_btn) {
            if (!hasPerMission) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The avatar-choice dialog is created once and reused. It is placed 38dp below the top
            // of the edit button, and its buttons call back into this `onClick`.
            if (chooseAvtarDialog != null) {
                chooseAvtarDialog.show();
            } else {
                final int[] location = new int[2];
                editAvatarBtn.getLocationOnScreen(location);
                chooseAvtarDialog = PromptUtil.showChooseAvatarDialog(0, location[1] + DimenUtil.dp2px(38), instance, ContacterCardActivity.this);
            }
        } else if (id == R.id.edit_sign_btn) {
            if (!hasPerMission) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // Opens the signature editor with the current sign and the cursor at the end. The edit
            // is committed by touching the top bar.
            if (contacter != null) {
                signEdt.setVisibility(View.VISIBLE);
                editSignBtn.setVisibility(View.GONE);
                mSelfNotesIV.setVisibility(View.GONE);
                signEdt.setText(contacter.personal_sign);
                if (!TextUtils.isEmpty(contacter.personal_sign)) {
                    signEdt.setSelection(contacter.personal_sign.length());
                }
            }
        } else if (id == R.id.choose_btn) {
            // The picker's result returns to `onActivityResult` as `REQUEST_CHOOSE_PHOTO`.
            chooseAvtarDialog.dismiss();
            ImageUtil.choosePhoto(ContacterCardActivity.this);
        } else if (id == R.id.taken_btn) {
            chooseAvtarDialog.dismiss();
            // The camera writes to `faceImage.jpg` at the root of external storage.
            // `onActivityResult` reads back this same path.
            ImageUtil.takePhoto(ContacterCardActivity.this, Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
        } else if (id == R.id.cancel_btn) {
            chooseAvtarDialog.dismiss();
            chooseAvtarDialog.cancel();
        } else if (id == R.id.tudou_achieve_lay) {
            TaskAPI.getInstance().showAchieve(this, contacterID);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * The receiver is registered on each start and unregistered in `onStop`, so broadcasts are
     * handled only while the activity is started. Another user's status is queried here, and the
     * reply arrives through `onReceive(boolean, List)`.
     */
    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        registerNewMsgNoticeReceiver();
        if (contacterID != MyApplication.getInstance().getAppUserId()) {
            UserStatusManager.getInstance().queryUserStatus(contacterID);
        }
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
        BroadcastUtil.unregisterReceiver(receiver);
        // Clears the preview flag that the avatar click pushed.
        MyApplication.getInstance().removeFromCache("extra_preview_avatar");
    }

    /**
     * Empty numbers are ignored without a prompt.
     */
    private void makePhoneCall(String num) {
        if (!TextUtils.isEmpty(num)) {
            DeviceUtil.dialNumber(this, num);
        }
    }

    ;

    /**
     * An empty address shows the no-email toast. Otherwise a `mailto:` URI is built from the
     * address and the intent goes through the overridden `startActivity`, which checks that an app
     * can handle it.
     */
    private void sendEmail(String addr) {
        if (!TextUtils.isEmpty(addr)) {
            Uri uri = Uri.parse(String.format("mailto:%s", addr));
            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(it);
        } else {
            PromptUtil.showToastMessage(instance.getString(R.string.contact_card_noemail_msg), instance, false);
        }
    }

    /**
     * Copies the value and always shows the copy-success toast.
     */
    private void copyValue(String str) {
        DeviceUtil.copyTextToClipboard(str);
        PromptUtil.showToastMessage(getString(R.string.setting_userinfo_copy_success), instance, true);
    }

    /**
     * Runs the action chosen from a tag row's menu on the value captured when the row was built.
     * Cancel performs no action, and the dialog is dismissed after every choice when it is not
     * null.
     */
    class CardMenuClickListener implements OnMenuClickListener {
        private String value;

        CardMenuClickListener(String value) {
            this.value = value;
        }

        @Override
        public void onClick(Dialog dialog, int msgID) {
            if (msgID == R.string.make_call_text) {
                makePhoneCall(value);
            } else if (msgID == R.string.send_email_text) {
                sendEmail(value);
            } else if (msgID == R.string.msg_copy_menu_title) {
                copyValue(value);
            } else if (msgID == R.string.msg_cancel_menu_title) {

            }
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Chat needs a loaded contacter for its title and site id. The card is finished after the chat
     * starts, so going back does not return here.
     */
    private void startChat() {
        if (contacter == null) {
            LogUtil.w(TAG, "data load not complete, userid = %d", contacterID);
            PromptUtil.showToastMessage(instance.getString(R.string.user_card_not_complete_load), instance, false);
        } else {
            String title = contacter.realName;
            int siteId = contacter.siteID;
            ChatSessionHelper.startSingleChat(instance, contacterID, title, 0, siteId, null, true);
            finish();
        }
    }

    /**
     * Creates a new receiver and replaces the field. A department update marks the leader as
     * changed and reloads the card. Any other broadcast is read for a contact-relation notice
     * about the shown user, where operation 1 stars the user and 2 unstars them, changing only the
     * in-memory flag and the icon.
     */
    private void registerNewMsgNoticeReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.sellelor.uc.action.deptUpdate".equals(intent.getAction())) {
                    receiveLeadChange = true;
                    refreshUi();
                } else if ("com.sellelor.uc.action.newContacter".equals("com.sellelor.uc.action.newContacter")) {
                    Serializable a = intent.getSerializableExtra("extra_data");
                    if (a != null && (a instanceof ContactsRelationNotifyContent)) {
                        ContactsRelationNotifyContent content = (ContactsRelationNotifyContent) a;
                        if (ContacterCardActivity.this.contacter != null && content.contacts == ContacterCardActivity.this.contacter.userID) {
                            if (content.operation == 1) {
                                contacter.isMyContacter = true;
                                starContacterIV.setBackgroundResource(R.drawable.icon_star_contacter_pressed);
                            } else if (content.operation == 2) {
                                contacter.isMyContacter = false;
                                starContacterIV.setBackgroundResource(R.drawable.icon_star_contacter);
                            }
                        }
                    }
                }
            }
        };
        // Registration goes through `BroadcastUtil` with this department URI. `onStop` passes the
        // same `receiver` field to unregister it.
        String contacterUri = "gnet://com.sellelor.uc/department/";
        BroadcastUtil.registerDeptUpdateReceiver(instance, receiver, contacterUri);
    }

    /**
     * Reloading runs the whole `DataLoadTask` path again, which calls `showContacter` and so
     * refreshes `leadId`.
     */
    private void refreshUi() {
        LogUtil.d(TAG, "ContactCard is refreshing");
        new DataLoadTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
    }

    /**
     * Removes the star for the user id passed as the first parameter. The in-memory flag and the
     * DAO row are cleared before the server call, whatever its outcome. A missing parameter yields
     * code 101. The result sets the icon on code 0, shows the network prompt on 170, and shows a
     * failure prompt otherwise.
     */
    class DelStarContecterTask extends AsyncTask<Integer, Void, ReturnMessage> {
        Dialog pDialog;

        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            ReturnMessage rm = null;
            if (params != null && params.length >= 1) {
                int userId = params[0];
                if (contacter != null) {
                    contacter.isMyContacter = false;
                    AppFactory.getContacterDAO().setMyContacter(userId, false);
                }
                rm = UCContacterClient.getInstance().delStarContacter(userId);
            } else {
                rm = new ReturnMessage(101);
            }
            return rm;
        }

        /**
         * The progress dialog opened in `onPreExecute` is closed before any result prompt appears.
         */
        @Override
        protected void onPostExecute(ReturnMessage rm) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }
            if (instance != null) {
                switch (rm.errorCode) {
                    case 0:
                        starContacterIV.setBackgroundResource(R.drawable.icon_star_contacter);
                        break;
                    case 170:
                        PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 170, null);
                        break;
                    default:
                        PromptUtil.showProgressResult(instance, instance.getString(R.string.conf_do_fail), -1, null);
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_deleting_msg), instance, null);
        }
    }

    /**
     * Adds a star for the user id passed as the first parameter. The server call comes first, and
     * then the shown contacter is marked and saved, and the DAO flag is set, without checking the
     * result. The result codes are handled as in the delete task.
     */
    class AddStarContacterTask extends AsyncTask<Integer, Void, ReturnMessage> {
        Dialog pDialog;

        @Override
        protected ReturnMessage doInBackground(Integer... params) {
            ReturnMessage rm = null;
            if (params != null && params.length >= 1) {
                int userId = params[0];
                rm = ContacterMgr.getInstance().addStarContacter(userId);
                if (contacter != null) {
                    contacter.isMyContacter = true;
                    AppFactory.getContacterDAO().saveOrUpdateContacter(contacter);
                    AppFactory.getContacterDAO().setMyContacter(userId, true);
                }
            } else {
                rm = new ReturnMessage(101);
            }
            return rm;
        }

        @Override
        protected void onPostExecute(ReturnMessage rm) {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
                pDialog = null;
            }
            if (instance != null) {
                switch (rm.errorCode) {
                    case 0:
                        starContacterIV.setBackgroundResource(R.drawable.icon_star_contacter_pressed);
                        break;
                    case 170:
                        PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 170, null);
                        break;
                    default:
                        PromptUtil.showProgressResult(instance, instance.getString(R.string.conf_do_fail), -1, null);
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_contact_adding_msg), instance, null);
        }
    }

    /**
     * The superior id from the last shown detail. The leader click uses it after a
     * department-update broadcast.
     */
    int leadId;
    /**
     * Set only by a department-update broadcast. From then on, the leader click uses `leadId`.
     */
    boolean receiveLeadChange;
    private EditText signEdt;
    /**
     * Shared by the avatar upload and `HeadPortraitTask`. Whichever one finishes dismisses it.
     */
    private Dialog pDialog;
    ScrollView mScroll;
    private TextView departTV, statusTv, mSelfNotesIV;
    private View panelView, topBar, modifyTagView;
    private ImageView mAvatarIV, editSignBtn, starContacterIV, beeIconImg;
    private TextView mNameTV, mSuperiorNameTV, mFellowNumTV;
    private RelativeLayout departmentRL, superiorRL, fellowRL, headView;
    private ImageButton startChatBtn, startDialBtn;
    private View dialArea;
    private ImageView editAvatarBtn;
    private RelativeLayout rlAchieve;
    ;
    /**
     * The activity itself, used as the `Context` for prompts and dialogs. It is assigned in
     * `onCreate`.
     */
    Context instance;
    ImageView backBtn;
    BroadcastReceiver receiver;
    private Dialog chooseAvtarDialog;

    private LinearLayout tagContainer;
    private String avatarPath;// 上传头像的临时路径

    private static final int REQUEST_EDIT_SIGN_MAX = 50, // The max number of signature character
            REQUEST_EDIT_SIGN_CODE = 22,
            REQUEST_EDIT_TAG_CODE = 23;
    /**
     * The camera capture file name used by both the take-photo click and the retake after
     * cropping.
     */
    private static final String IMAGE_FILE_NAME = "faceImage.jpg";

    /**
     * The contacter currently shown. It is replaced by each `showContacter` call and is null until
     * the first load.
     */
    private Contacter contacter;
    private int contacterID;
    /**
     * The last star state returned by the server: 1 means starred, 0 means not. It stays 0 until
     * `CheckRealTask` succeeds.
     */
    public int relaCheck;
    /**
     * True once `DataLoadTask` has loaded another user's card. Until then, the star click only
     * shows a "not loaded" toast.
     */
    private boolean hasQueryStarContacter;
    /**
     * Cleared by the no-permission handling. After that, most clicks do nothing.
     */
    private boolean hasPerMission = true;

    /**
     * Registers an uploaded avatar URL, passed as the first parameter, as the user's head
     * portrait. The task returns the server error code, or 101 when no URL is given and 171 when
     * no reply object comes back. On code 0 it updates the avatar view, the app's `UserInfo`, the
     * shown contacter when it is the same user, and the contacter cache.
     */
    class HeadPortraitTask extends AsyncTask<String, Void, Integer> {
        private String uploadUrl;

        @Override
        protected Integer doInBackground(String... params) {
            // A task cancelled before it starts returns at once. The platform then calls
            // `onCancelled` instead of `onPostExecute`.
            if (isCancelled()) {
                return null;
            }
            ReturnMessage rm = new ReturnMessage();
            int resultCode;
            if (params == null || params.length < 1) {
                resultCode = 101;
            } else {
                uploadUrl = params[0];
                rm = AppFactory.getUserMgr().updateHeadPortrait(uploadUrl);
                if (rm != null) {
                    resultCode = rm.errorCode;
                } else {
                    resultCode = 171;
                }
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Results arriving after the activity is finishing or destroyed are dropped, because
            // the prompts and views below need a live activity.
            if (instance == null || ContacterCardActivity.this.isFinishing() || (Build.VERSION.SDK_INT >= 17 && ContacterCardActivity.this.isDestroyed())) {
                LogUtil.w(TAG, "onPostExecute -> Activity has been destroyed!");
                return;
            }
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            pDialog = null;
            switch (result) {
                case 0:
                    PromptUtil.showProgressResult(instance, getString(R.string.setting_upload_avatar_success), 0, null);
                    AvatarUtil.setContacterAvatar(mAvatarIV, null, uploadUrl);
                    UserInfo user = MyApplication.getInstance().getUserInfo();
                    user.avatarLocalPath = avatarPath;
                    user.avatarUrl = uploadUrl;
                    // The shown card is updated only when it belongs to the logged-in user.
                    if (contacter != null && contacter.userID == user.userID) {
                        contacter.avatarLocalPath = avatarPath;
                        contacter.avatarUrl = uploadUrl;
                    }
                    // The user's own record is cached under their user id, so other screens pick
                    // up the new avatar.
                    ContacterMgr.getInstance().cacheContacterByUserId(user.userID, user);
                    break;
                case 170:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 170, null);
                    break;
                case 10151:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_param_error_msg), 10151, null);
                    break;
                default:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.login_network_timeout_msg), -1, null);
                    break;
            }
        }

        /**
         * Cancelling through the progress dialog ends here, so the dialog is dismissed.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            LogUtil.i(TAG, "cancel UCCserver task success!");
            if (pDialog != null) {
                pDialog.dismiss();
            }
        }

        /**
         * The progress dialog can be cancelled, which cancels this task with interruption and
         * shows a toast.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    LogUtil.i(TAG, "[UCCServer] cancel the task of update avatar");
                    HeadPortraitTask.this.cancel(true);
                    PromptUtil.showToastMessage(instance.getString(R.string.setting_cancel_update_avatar_task), instance, false);
                }
            });
        }
    }

    /**
     * Sends a new personal signature. The result always closes the signature editor. On success
     * the text is stored in `contacter` and shown, with the default text shown when the sign is
     * empty. On failure an error prompt is shown and the old sign stays.
     */
    class UpdateSignTask extends AsyncTask<Void, Void, ReturnMessage> {
        public Dialog pDialog;
        public String pSign;

        public UpdateSignTask(String pSign) {
            this.pSign = pSign;
        }

        @Override
        protected void onPreExecute() {
            pDialog = PromptUtil.showProgressMessage(getString(R.string.setting_modifying_person_sign), instance, null);
        }

        @Override
        protected void onPostExecute(ReturnMessage result) {
            // Hides the keyboard first, because the edit box that held focus is about to be
            // hidden.
            hideInputMethodPanel();
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
            if (result.isSuccessFul()) {
                signEdt.setVisibility(View.GONE);
                editSignBtn.setVisibility(View.VISIBLE);
                mSelfNotesIV.setVisibility(View.VISIBLE);
                contacter.personal_sign = pSign;
                if (TextUtils.isEmpty(pSign)) {
                    mSelfNotesIV.setText(getString(R.string.contact_default_personal_sign));
                } else {
                    mSelfNotesIV.setText(pSign);
                }
            } else {
                handErrorCode(result.errorCode);
                signEdt.setVisibility(View.GONE);
                editSignBtn.setVisibility(View.VISIBLE);
                mSelfNotesIV.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ReturnMessage doInBackground(Void... arg0) {
            return AppFactory.getUserMgr().updatePersonSign(pSign);
        }

        /**
         * Maps a failure code to a prompt: 10151 shows the parameter error, 170 shows the network
         * error, and anything else shows the timeout message.
         */
        private void handErrorCode(int errorCode) {
            switch (errorCode) {
                case 10151:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_param_error_msg), 10151, null);
                    break;
                case 170:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 170, null);
                    break;
                default:
                    PromptUtil.showProgressResult(instance, instance.getString(R.string.login_network_timeout_msg), -1, null);
                    break;
            }
        }
    }

    /**
     * Shows the no-permission toast, sets `hasPerMission` to false so most clicks are blocked, and
     * hides the card body.
     */
    private void handleNoPesmission() {
        PromptUtil.showToastMessage(getString(R.string.uc_contacter_no_permission), false);
        hasPerMission = false;
        hideUIWithNoPermission();
    }

    private void requestTxtEdit(String title, String content, int max, int code) {
        Intent intent = new Intent(this, EditTextActivity.class);
        intent.putExtra("edit_text_title", title);
        intent.putExtra("edit_text_content", content);
        intent.putExtra("edit_text_max", max);
        startActivityForResult(intent, code);
    }

    /**
     * Stops status callbacks as soon as back is pressed, before the activity is destroyed.
     */
    @Override
    public void onBackPressed() {
        UserStatusManager.getInstance().unRegisterUserStatusChangedListener(this);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        UserStatusManager.getInstance().unRegisterUserStatusChangedListener(this);
        super.onDestroy();
    }

    /**
     * The scroll view's single child holds the card sections. Every section after the first is
     * made INVISIBLE, so the layout keeps its space. With one section or none, nothing changes.
     */
    private void hideUIWithNoPermission() {
        ViewGroup view = (ViewGroup) ((ViewGroup) findViewById(R.id.scroll)).getChildAt(0);
        if (view.getChildCount() > 1) {
            for (int i = 1; i < view.getChildCount(); i++) {
                view.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Handles the avatar flow (take or choose, then crop, then upload) and the results of the sign
     * and tag editors. Each case checks the request code, but only some cases check the result
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // The camera result is judged only by whether the capture file exists, and an existing
            // file is sent to cropping.
            case ImageUtil.REQUEST_TAKE_PHOTO:
                if (DeviceUtil.hasSDCard()) {
                    String photoUrl = Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME;
                    if (FileUtil.fileExists(photoUrl)) {
                        ImageUtil.doCropPhoto(ContacterCardActivity.this, photoUrl);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.common_sdcard_notfound_msg), Toast.LENGTH_LONG).show();
                }
                break;
            // A successful crop returns the cropped file path, which is uploaded.
            // `RESULT_FIRST_USER` from the cropper starts a new photo capture.
            case ImageUtil.REQUEST_CROP_PHOTO:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        LogUtil.i(TAG, "image crop sucess, try to upload avatar");
                        String avatarPath = intent.getStringExtra("extra_media_content");
                        uploadAvatar(avatarPath);
                    }
                } else if (resultCode == RESULT_FIRST_USER) {
                    ImageUtil.takePhoto(ContacterCardActivity.this, Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
                }
                break;
            // A picked image is looked for in order: first a Bitmap in "data", then a file path
            // extra, and last the `DATA` column of the returned content URI.
            case ImageUtil.REQUEST_CHOOSE_PHOTO:
                if (intent != null) {
                    Bitmap selectedBitmap = (Bitmap) intent.getParcelableExtra("data"); // 有可能加载超大bitmap会出现OOM
                    if (selectedBitmap != null) {
                        ImageUtil.doCropPhoto(ContacterCardActivity.this, selectedBitmap);
                    } else {
                        String filePath = intent.getStringExtra("extra_file_name");
                        if (VerifyUtil.isNull(filePath)) {
                            Uri uri = intent.getData();
                            if (uri == null) {
                                break;
                            }
                            ContentResolver cResolver = this.getContentResolver();
                            LogUtil.d(TAG, "onActivityResult-> uri = %s", uri);
                            // Only the first projected column, the file path, is read from the
                            // cursor.
                            String[] projection = {MediaColumns.DATA, MediaColumns.DISPLAY_NAME, MediaColumns.SIZE};
                            Cursor cursor = cResolver.query(uri, projection, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int i = 0;
                                filePath = cursor.getString(i++);
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        try {
                            // A missing file shows a toast, and `break` leaves the switch even
                            // though it sits inside the try.
                            if (!FileUtil.fileExists(filePath)) {
                                PromptUtil.showToastMessage(instance.getString(R.string.chat_image_resend_notexist_msg), true);
                                break;
                            }
                            ImageUtil.doCropPhoto(ContacterCardActivity.this, filePath);
                        } catch (Exception e) {
                            LogUtil.e(TAG, "onActivityResult->exception", e);
                        }
                    }
                }
                break;
            // The text editor's result replaces the shown sign. An empty result shows the default
            // sign text.
            case REQUEST_EDIT_SIGN_CODE:
                if (resultCode == RESULT_OK) {
                    String content = intent.getStringExtra("edit_text_content");
                    contacter.personal_sign = content;
                    if (TextUtils.isEmpty(content)) {
                        mSelfNotesIV.setText(getString(R.string.contact_default_personal_sign));
                    } else {
                        mSelfNotesIV.setText(content);
                    }
                }
                break;
            // The tag editor returns the edited `CustomTag` whatever the result code. The
            // remembered row shows the new value, or the blue hint when it is empty, and the row's
            // own tag keeps the raw value.
            case REQUEST_EDIT_TAG_CODE:
                if (intent != null) {
                    CustomTag tag = (CustomTag) intent.getSerializableExtra("edit_text_content");// 修改之后返回的数据
                    if (modifyTagView != null) {
                        String value = tag.tagValue;
                        // Sex values are shown as text, for example "2" as the woman string. The
                        // raw code is still what gets stored.
                        if ("tag_u_sex".equals(tag.tag_code)) {
                            value = setSexTagValue(tag);
                        }
                        TextView tvValue = ((TextView) modifyTagView.findViewById(R.id.content));
                        if (TextUtils.isEmpty(value)) {
                            tvValue.setText(getString(R.string.contact_tag_hint, tag.tagName));
                            tvValue.setTextColor(getResources().getColor(R.color.base_text_color_blue));
                        } else {
                            tvValue.setText(value);
                            // A non-empty value resets the colour, because the row may still be
                            // showing the blue hint.
                            tvValue.setTextColor(getResources().getColor(R.color.action_bar_bg));
                        }
                        ((CustomTag) modifyTagView.getTag()).tagValue = tag.tagValue;
                    }
                    // The DAO is updated even when no row was remembered.
                    AppFactory.getContacterDAO().updateTag(tag);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns a sex code into display text: "1" gives the man string, "2" gives the woman string,
     * and anything else, including null, gives the unset string.
     */
    private String setSexTagValue(CustomTag tag) {
        return "1".equals(tag.tagValue) ? getString(R.string.uc_common_man) : ("2".equals(tag.tagValue) ?
                getString(R.string.uc_common_woman) : getString(R.string.uc_common_unset));
    }

    /**
     * Uploads the cropped avatar file and shows a cancellable progress dialog for it. When the
     * upload completes, the returned download URL is passed to `HeadPortraitTask`.
     */
    public void uploadAvatar(String localpath) {
        FileTransportFS.FSUploadCallBack callBack = new FileTransportFS.FSUploadCallBack() {
            @Override
            public void callBack(long taskId, String serverURL, String localSavePath, int result, int percent, final String downURL, String cvtDownloadURL) {
                // Result 0 with a percent below 100 is only progress and is ignored. For example,
                // 0 with 50 does nothing, while 0 with 100 runs the completion path.
                if (result == 0) {
                    if (percent >= 100) {
                        LogUtil.d(TAG, "callBack->downURL = %s", downURL);
                        if (pDialog != null && pDialog.isShowing()) {
                            pDialog.dismiss();
                            pDialog = null;
                        }
                        // The local file is cached under the download URL, so the avatar view can
                        // show it without downloading it.
                        ImageUtil.addImageToCache(downURL, localpath);
                        TimerUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                new HeadPortraitTask().executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, downURL);
                            }
                        });

                    }
                } else {
                    // A non-zero result shows the network-error prompt only for result 1 with
                    // percent 33. Every other failure shows the generic failure prompt.
                    if (result == 1 && percent == 33) {
                        TimerUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                    pDialog = null;
                                }
                                PromptUtil.showProgressResult(instance, instance.getString(R.string.common_network_error_msg), 33, null);
                            }
                        });
                    } else {
                        TimerUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                if (pDialog != null && pDialog.isShowing()) {
                                    pDialog.dismiss();
                                    pDialog = null;
                                }
                                PromptUtil.showProgressResult(instance, getString(R.string.common_failure), -1, null);
                            }
                        });
                    }
                }
            }
        };
        // The second argument is a random long from 0 to 1000, made by rounding `Math.random() *
        // 1000`.
        ReturnMessage rm = FileTransportManager.instance().fsUpload(localpath, Math.round(Math.random() * 1000), 81, callBack);
        if (rm.isSuccessFul()) {
            // A successful start returns the upload task id, which the dialog's cancel listener
            // uses to stop this upload.
            final long taskId = (Long) rm.body;
            pDialog = PromptUtil.showProgressMessage(instance.getString(R.string.common_waiting_msg), instance, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LogUtil.i(TAG, "[FS] cancel this fsupload avatar task");
                    FileTransportManager.instance().cancelFSUploadByTaskId(taskId);
                    PromptUtil.showToastMessage(instance.getString(R.string.setting_cancel_update_avatar_task), instance, false);
                }
            });
        } else {
            // When the upload cannot even start, no progress dialog is shown, only the failure
            // prompt.
            PromptUtil.showProgressResult(instance, getString(R.string.common_failure), -1, null);
        }
    }

    /**
     * Passes the key event on to the superclass after reporting it to the tracing instrumentation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Brackets the superclass restart with the tracing begin and end hooks.
     */
    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    /**
     * Brackets the superclass resume with the tracing begin and end hooks.
     */
    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

}
