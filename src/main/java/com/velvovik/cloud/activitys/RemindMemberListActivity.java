/*
 * Lists members under a title taken from the "name" extra and lets the user toggle any number of
 * them. selectedCount tracks the toggles and enables the OK button only while at least one member
 * is selected. OK returns the selected names as one "@name " string under "remind_persons" with
 * RESULT_OK. Cancel just closes the screen, and both paths use matching fade animations.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.MemberListAdapter;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.library.imageutils.AsyncTask;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

@NBSInstrumented
public class RemindMemberListActivity extends Activity implements View.OnClickListener {
    private ListView mLV_Members;
    private TextView mTV_EmptyView;

    private MemberListAdapter mRemindPersonAdapter;

    /**
     * Count of currently selected members. It goes up or down by one on each row toggle and
     * decides whether the OK button is enabled.
     */
    private int selectedCount;

    private AsyncTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The new screen fades in while the previous one holds. finish applies the reverse pair.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.hold);
        setContentView(R.layout.select_person_view_layout);

        this.mLV_Members = (ListView) findViewById(R.id.list);
        View mEmptyLayout = findViewById(R.id.empty_ll);
        this.mTV_EmptyView = (TextView) findViewById(R.id.empty);
        mTV_EmptyView.setText(R.string.tip_is_loading);
        // Until the list has items, the empty layout shows the loading text.
        this.mLV_Members.setEmptyView(mEmptyLayout);

        final String libName = getIntent().getStringExtra("name");

        TextView mTV_Title = (TextView) findViewById(R.id.select_person_title_tv);
        mTV_Title.setText(libName);
        findViewById(R.id.select_person_cancel_btn).setOnClickListener(this);
        final Button finishBtn = (Button) findViewById(R.id.select_person_ok_btn);
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                ArrayList<MemberData> list = mRemindPersonAdapter.getList();
                // The names are joined in list order. For example, with x and y selected the
                // result is "@x @y " including the trailing space, and with nothing selected it
                // stays "".
                String atString = "";
                for (MemberData data : list) {
                    if (data.isSelected()) {
                        atString = atString + "@" + data.getName() + " ";
                    }
                }

                Intent done = new Intent();
                done.putExtra("remind_persons", atString);
                setResult(Activity.RESULT_OK, done);

                RemindMemberListActivity.this.finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        // OK starts disabled, and the item listener enables it once a selection exists.
        finishBtn.setEnabled(false);

        mLV_Members.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                MemberData data = (MemberData) parent.getAdapter().getItem(position);
                // The selection flips first, then the count moves in the direction of the new
                // state, so it stays equal to the number of selected rows.
                data.setSelected(!data.isSelected());
                if (data.isSelected()) {
                    selectedCount++;
                } else {
                    selectedCount--;
                }

                finishBtn.setEnabled(selectedCount > 0);
                mRemindPersonAdapter.notifyDataSetChanged();
                NBSActionInstrumentation.onItemClickExit();
            }
        });

    }

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish, so every close, from OK or from cancel, fades
        // out over the held previous screen.
        overridePendingTransition(R.anim.hold, R.anim.abc_fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        // Finishing without setResult gives the caller RESULT_CANCELED and no data.
        if (id == R.id.select_person_cancel_btn) {
            RemindMemberListActivity.this.finish();
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
