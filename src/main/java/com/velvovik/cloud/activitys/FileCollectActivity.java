/*
 * Shows the favourites file list by binding the intent's collect_type, or 1 when it is absent, to
 * a CollectionFileFragment before placing it in view_holder.
 */
package com.velvovik.cloud.activitys;

import android.os.Bundle;

import com.velvovik.cloud.R;
import com.velvovik.cloud.fragmentitem.CollectionFileFragment;
import com.velvovik.library.activitys.BaseActionBarActivity;

/**
 * 收藏夹的文件列表（collect_type）
 */
public class FileCollectActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CollectionFileFragment fragment = new CollectionFileFragment();
        fragment.bindCollectData(getIntent().getIntExtra("collect_type", 1));
        setTitle(R.string.lib_menu_favorite);
        getSupportFragmentManager().beginTransaction().replace(R.id.view_holder, fragment).commit();
    }
}
