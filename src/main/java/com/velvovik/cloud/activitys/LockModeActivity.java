/*
 * Shows a two-row list of lock modes in code, hands the chosen mode to LockHandleActivity and then
 * finishes, so going back from the next screen skips this chooser.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.library.activitys.BaseActionBarActivity;

/**
 * 选择密码锁方式：数字密码或图案密码
 */
public class LockModeActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.main_setting_password_title);
        ListView listView = new ListView(this);
        // Row order matters here: onItemClick maps position 0 to the number mode and any other row
        // to the pattern mode.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.lock_mode_number_title), getString(R.string.lock_mode_pattern_title)}));
        listView.setOnItemClickListener(this);
        setContentView(listView);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, LockHandleActivity.class);
        // Position 0 sends lockmode 1 and position 1 sends -1; LockHandleActivity reads this
        // extra.
        intent.putExtra("lockmode", position == 0 ? 1 : -1);
        startActivity(intent);
        finish();
    }
}
