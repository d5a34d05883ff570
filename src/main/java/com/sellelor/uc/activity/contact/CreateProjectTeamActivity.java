/*
 * Screen for creating a project team, where the user types a team name and picks members on a
 * contact selection screen. Chosen members are kept in memberlist. onActivityResult and
 * onNewIntent merge new members in without duplicates, and a selectedItemDelete broadcast removes
 * one. updateAttenders redraws the member summary and enables Next only when the trimmed name is
 * non-blank and the list is not empty. On Next, a copy of the list with the current user at the
 * front and the name go to NewGroupChatTask. The receiver is registered in onCreate and
 * unregistered in onDestroy, where instance is cleared so that late broadcasts are ignored.
 */
package com.sellelor.uc.activity.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.activity.msgmgr.NewGroupChatTask;
import com.sellelor.uc.activity.select.SelectContacterActivity;
import com.sellelor.uc.activity.select.SelectFromCreateProjectTeam;
import com.sellelor.uc.activity.select.SelectedDataStore;
import com.sellelor.uc.activity.select.SelectedListActivity;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.BroadcastUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * desc    : 创建项目团队页
 */
@NBSInstrumented
public class CreateProjectTeamActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = CreateProjectTeamActivity.class.getSimpleName();
    public NBSTraceUnit _nbs_trace;

    private ImageView backBtn;
    private ImageView clearBtn;

    private TextView titleTV;
    private TextView nextStepBtn;

    private EditText teamNameET;
    private Map<Integer, Object> mChoosedMap;

    private TextView ownerText, addAttenderTitle;

    private TextView personListText, personCountText;

    private LinearLayout attenderArea;
    private ImageView attenderImg;
    private ImageView projectMemImg;
    
    /**
     * Trimmed team name, saved on every onStop and on Next, written back into the field by onStart
     * and passed to the selection screen.
     */
    private String  teamName;
    private LinearLayout projectNameLayout;
    /**
     * Set to this in onCreate and cleared in onDestroy; the receiver checks it for null, and it is
     * the Context for the selected-list intent.
     */
    public Context instance;
    private BroadcastReceiver receiver;
    /**
     * Members picked so far, created empty in initData; contains() keeps duplicates out, so
     * equality follows Contacter.equals.
     */
    ArrayList<Contacter> memberlist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // startTracing at entry and activityCreateEndIns at exit bracket the whole creation.
        NBSTraceEngine.startTracing(this.getClass().getName());
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "onCreate");
        setContentView(R.layout.create_new_project_team);
        instance = this;

        // initData runs before registerReceiver, so memberlist exists before any broadcast or
        // result can reach it.
        initView();
        initData();
        registerReceiver();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LogUtil.i(TAG, "onReceive->receive broadcast, action = %s", intent.getAction());

                // instance is null only after onDestroy, so a broadcast that arrives during
                // teardown changes nothing.
                if (CreateProjectTeamActivity.this.instance == null) {
                    LogUtil.w(TAG, "onReceive->this activity has been destroyed");
                    return;
                }

                if ("com.sellelor.uc.action.selectedItemDelete".equals(intent.getAction())) {
                    Serializable object = intent.getSerializableExtra("extra_deleted_item");
                    // Only a Contacter extra is handled; remove() matches by equals, so a
                    // deserialized copy still removes the equal entry, and updateAttenders then
                    // redraws the summary.
                    if (object instanceof Contacter) {
                        Contacter contacter = (Contacter) object;
                        memberlist.remove(contacter);
                        updateAttenders();
                    }
                }
            }
        };
        BroadcastUtil.registerReceiver(receiver, "com.sellelor.uc.action.selectedItemDelete");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        @SuppressWarnings("unchecked")
        List<Contacter> partyList = (List<Contacter>) intent.getSerializableExtra("extra_contacter_list");
        if (partyList == null || partyList.isEmpty()) {
            LogUtil.w(TAG, "contacters is null — onNewIntent");
        } else {
            for (Contacter contacter : partyList) {
                if (!memberlist.contains(contacter)) {
                    memberlist.add(contacter);
                }
            }
            updateAttenders();
        }
    }

    /**
     * Empty override, so nothing is applied to the status bar from this screen.
     */
    @Override
    protected void setStatusBarBg(Activity activity) {
    }

    private void initView() {
        backBtn = (ImageView) findViewById(R.id.common_back_btn);
        titleTV = (TextView) findViewById(R.id.common_title_tv);
        projectNameLayout = (LinearLayout) findViewById(R.id.input_project_name_layout);

        teamNameET = (EditText) findViewById(R.id.project_name_et);
        clearBtn = (ImageView) findViewById(R.id.common_clear_btn);
        nextStepBtn = (TextView) findViewById(R.id.common_complete_btn);
        projectMemImg = (ImageView) findViewById(R.id.add_project_person_img);

        ownerText = (TextView) findViewById(R.id.person_title_text);
        addAttenderTitle = (TextView) findViewById(R.id.add_conference_person_title);
        personListText = (TextView) findViewById(R.id.person_list_text);
        personCountText = (TextView) findViewById(R.id.conf_detail_member_count);

        attenderArea = (LinearLayout) findViewById(R.id.attender_area);
        attenderImg = (ImageView) findViewById(R.id.attender_img);

        backBtn.setVisibility(View.VISIBLE);

        titleTV.setText(R.string.project_team_new_create);
        backBtn.setOnClickListener(this);
        nextStepBtn.setOnClickListener(this);
        clearBtn.setOnClickListener(this);
        projectMemImg.setOnClickListener(this);

        attenderArea.setOnClickListener(this);
        attenderImg.setOnClickListener(this);

        // Hooks up the text, IME action and focus listeners for the name field.
        setEditTextListener(teamNameET);
    }

    private void initData() {
        memberlist = new ArrayList<>(0);
    }

    @Override
    protected void onStart() {
        NBSApplicationStateMonitor.getInstance().activityStarted(this.getClass().getName());
        // teamName stays null until the first onStop, so the first start leaves the field alone;
        // later starts restore it and put the cursor at the end.
        if (teamName != null) {
            teamNameET.setText(teamName);
            Selection.setSelection(teamNameET.getText(), teamNameET.length());
        }

        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop() {
        NBSApplicationStateMonitor.getInstance().activityStopped(this.getClass().getName());
        // Captured on every stop, e.g. when a selection screen opens, and written back by onStart.
        teamName = teamNameET.getText().toString().trim();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this.getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    private void setEditTextListener(EditText et) {
        et.addTextChangedListener(new TextWatcher() {
            // Shared between the two callbacks: onTextChanged stores the new text, and
            // afterTextChanged reads it for the same edit.
            String name = null;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                name = String.valueOf(s);
                // The clear button is hidden only for empty text; whitespace-only text still shows
                // it so it can be cleared.
                if (StringUtils.isEmpty(name)) {
                    clearBtn.setVisibility(View.GONE);
                } else if (StringUtils.isBlank(name)) {
                    clearBtn.setVisibility(View.VISIBLE);
                } else {
                    clearBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // name is the value captured in onTextChanged. Next is enabled only when it is
                // not blank and at least one member is chosen.
                if (StringUtils.isBlank(name)) {
                    nextStepBtn.setEnabled(false);
                } else {
                    nextStepBtn.setEnabled(VerifyUtil.isNullOrEmpty(memberlist) ? false : true);
                }
            }
        });

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean action = true;
                LogUtil.d(TAG, "onEditorAction->v.id = %d, actionId = %d", v.getId(), actionId);
                // IME Done opens the contact selection screen instead of submitting; other actions
                // return false, so default handling goes on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    showNextPage();
                } else {
                    action = false;
                }
                return action;
            }
        });

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The field's background follows focus: dark blue while focused, white
                    // otherwise.
                    teamNameET.setBackgroundColor(getResources().getColor(R.color.base_bg_dark_blue));
                } else {
                    teamNameET.setBackgroundColor(getResources().getColor(R.color.base_bg_white));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int viewId = view.getId();
        if (viewId == R.id.common_back_btn) {
            // Back goes through onBackPressed, which ends in the base class's back handling.
            onBackPressed();
        } else if (viewId == R.id.common_clear_btn) { //点击清除按钮，清空输入框
            teamNameET.setText("");
        } else if (viewId == R.id.common_complete_btn) {
            // With no members, Next does nothing; the exit instrumentation call is made here
            // because the return skips the one at the end.
            if (memberlist.size() == 0) {
                Log.i(TAG,"memberlist size is 0");
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            UserInfo user = MyApplication.getInstance().getUserInfo();
            // The current user is inserted at index 0 unless the list already holds an equal
            // entry. This changes a copy, so memberlist itself is left as it was.
            ArrayList<Contacter> members = new ArrayList<>(memberlist);
            if(!members.contains(user)){
                members.add(0, user);
            }
            Log.i(TAG,"Member context2: " + members);
            String name = teamNameET.getText().toString().trim();
            // The submitted name is also kept in teamName, so later screens and restores see it.
            teamName = name;

            // The list with the user first and the trimmed name go to NewGroupChatTask on the
            // shared COMMON_THREAD_POOL.
            new NewGroupChatTask(this, 0, 1, false).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, members, name, 1);
        } else if (viewId == R.id.add_project_person_img) {
            showNextPage();
        } else if (viewId == R.id.attender_area || viewId == R.id.attender_img) {
            showSelectedListPage();
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    private void showSelectedListPage() {
        // Opens only when members exist; each one is put into SelectedDataStore as both UI and
        // real data before launch, and a selectedItemDelete broadcast, handled in
        // registerReceiver, removes a member here.
        if (!VerifyUtil.isNullOrEmpty(memberlist)) {
            Intent intent = new Intent(instance, SelectedListActivity.class);
            for (Contacter contacter : memberlist) {
                SelectedDataStore.getIntance().addCheckedUIData(contacter);
                SelectedDataStore.getIntance().addCheckedRealData(contacter);
            }
            intent.putExtra("extra_is_start_from_select", false);
            intent.putExtra("extra_actionbar_title", R.string.contact_selected);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, 0);
        }
    }

    private void showNextPage() {
        Intent intent = new Intent(this, SelectContacterActivity.class);
        // teamName is the field's value as last saved by onStop or a Next click.
        intent.putExtra("extra_group_name", teamName);
        intent.putExtra("extra_select_from", new SelectFromCreateProjectTeam(getClass(), teamName));

        // Current members' userIDs go along as an int[] extra, e.g. ids 12 and 30 give {12, 30};
        // with an empty list the extra is left out.
        if (!VerifyUtil.isNullOrEmpty(memberlist)) {
            List<Integer> userIdArrayList = new ArrayList<>();
            for (Contacter con : memberlist) {
                userIdArrayList.add(con.userID);
            }

            if (!VerifyUtil.isNullOrEmpty(userIdArrayList)) {
                intent.putExtra("extra_userid_list", listToArray(userIdArrayList));
            }
        }

        // Request code 32; onActivityResult does not check requestCode or resultCode and handles
        // any returned data.
        startActivityForResult(intent, 32);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        // Pairs with the registration in onCreate; clearing instance afterwards makes any late
        // onReceive return early.
        BroadcastUtil.unregisterReceiver(receiver);
        instance = null;
        super.onDestroy();
    }

    private boolean allowsAdd(int userId) {
        return userId != MyApplication.getInstance().getAppUserId();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            LogUtil.w(TAG, "no data from activity result");
        } else {
            // Returned members arrive as a parcelable list and are merged with the same contains()
            // check as in onNewIntent.
            List<Contacter> partyList = data.getParcelableArrayListExtra("extra_contacter_list");
            if (partyList == null || partyList.size() == 0) {
                LogUtil.w(TAG, "contacters is null");
            } else {
                for (Contacter contacter : partyList) {
                    if(!memberlist.contains(contacter)){
                        memberlist.add(contacter);
                    }
                }
                updateAttenders();
                Log.i(TAG, "start fresh ContacterList");
            }
        }
    }

    private void updateAttenders() {
        String listPerson;
        StringBuilder stringBuilder = new StringBuilder();
        int capicity = memberlist.size();

        // With no members, the add prompt comes back, the name list and count are hidden and Next
        // is disabled.
        if (capicity <= 0) {
            addAttenderTitle.setVisibility(View.VISIBLE);
            ownerText.setText(getString(R.string.ower));  
            personListText.setVisibility(View.GONE);
            personCountText.setVisibility(View.GONE);
            nextStepBtn.setEnabled(false);
        } else {
            // Next needs a non-blank trimmed name as well, the same rule afterTextChanged applies.
            if(TextUtils.isEmpty(teamNameET.getText().toString().trim())){
                nextStepBtn.setEnabled(false);
            }else{
                nextStepBtn.setEnabled(true);
            }
            // Every name is followed by "、", so the text ends with a separator, e.g. Li and Wang
            // give "Li、Wang、".
            for (int i = 0; i < capicity; i++) {
                stringBuilder.append(memberlist.get(i).realName + "、");
            }

            listPerson = stringBuilder.toString();
            Log.i(TAG, "listPerson: " + listPerson);
            ownerText.setText(getString(R.string.ower_and));  
            addAttenderTitle.setVisibility(View.GONE);

                personListText.setText(stringBuilder);
                personListText.setVisibility(View.VISIBLE);
                personCountText.setVisibility(View.VISIBLE);
            // The count shown is memberlist.size() + 1, e.g. two picked members display 3.
            personCountText.setText(String.format(getString(R.string.chatoption_group_member_count), memberlist.size()+1));
        }
    }

    @Override
    public boolean isEnableSildingFinishLayout() {
        return true;
    }

    @Override
    public void onBackPressed() {
        backToPrevActivity();
    }

    private void backToPrevActivity() {
        super.onBackPressed();
    }

    /**
     * Unboxes each Integer into a new int[] of the same length, e.g. [4, 9] gives {4, 9}; a null
     * element throws NullPointerException.
     */
    private int[] listToArray(List<Integer> intList) {
        int[] ids = new int[intList.size()];
        for (int i = 0; i < intList.size(); i++) {
            ids[i] = intList.get(i);
        }
        return ids;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this.getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }
}
