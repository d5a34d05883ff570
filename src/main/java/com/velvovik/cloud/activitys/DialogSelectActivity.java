/*
 * Lists the chat dialogs stored through ChatDataBaseManager. When one is tapped, it opens
 * DialogMessageActivity with that dialog as "dialog_data", sets RESULT_OK with no data, and
 * finishes. When there are no dialogs, the empty_ll view shows instead of the list.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.ExistDialogAdapter;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.net.ChatDataBaseManager;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;

public class DialogSelectActivity extends BaseActionBarActivity{

    ListView mDialogList;
    private ExistDialogAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_select_activity);
        setTitle(R.string.select_dialog);

        mDialogList = (ListView) findViewById(R.id.list);
        // The empty view takes the list's place whenever the adapter has no items.
        mDialogList.setEmptyView(findViewById(R.id.empty_ll));
        // Reads every stored dialog once at creation; the list does not refresh while the screen
        // is open.
        ArrayList<DialogData> dialogs = ChatDataBaseManager.getInstance().getAllDialogs();
        mAdapter = new ExistDialogAdapter(this,dialogs);
        mDialogList.setAdapter(mAdapter);
        mDialogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NBSActionInstrumentation.onItemClickEnter(view, position, this);
                DialogData dialog = (DialogData) parent.getItemAtPosition(position);
                Intent intent = new Intent(DialogSelectActivity.this,DialogMessageActivity.class);
                intent.putExtra("dialog_data", dialog);
                startActivity(intent);
                // The result carries no intent, so the caller learns only that a dialog was
                // picked; the chosen dialog goes only to the opened message screen.
                setResult(RESULT_OK);
                finish();
                NBSActionInstrumentation.onItemClickExit();
            }
        });
    }


}
