/*
 * Screen for searching chat history: it loads the search layout, finds the search box, and wires
 * only the cancel label, whose tap goes back.
 */
package com.sellelor.uc.activity.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 聊天消息搜索，预留位置
 */
@NBSInstrumented
public class ChatSearchHistoryActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ChatSearchHistoryActivity";
    private EditText search_edt;
    private TextView cancle_tv;
    private ImageView searchClear_iv;
    private ListView listview;
    private RelativeLayout noResult_rl;
    private String keyWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_history_search);
        // Must run after setContentView, because it looks up views in that layout.
        findViews();
    }

    private void findViews() {
        search_edt = (EditText) findViewById(R.id.layer_search_et);
        cancle_tv = (TextView) findViewById(R.id.layer_search_cancel);
        cancle_tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The instrumentation enter and exit calls bracket the handler and must stay paired.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        final int id = v.getId();
        if (id == R.id.layer_search_cancel) {
            // Delegates to onBackPressed, so cancel leaves the screen the same way the back key
            // does.
            onBackPressed();
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
