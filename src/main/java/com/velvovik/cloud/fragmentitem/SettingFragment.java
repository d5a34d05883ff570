/*
 * Builds the settings tab as a bare ListView of four text rows: the current member name, then
 * entries that open the settings, security and feedback screens. bindView fills the list while
 * TabFragment's isViewBinded flag is clear. reBindView and refreshView clear that flag and fill
 * the list again. notifySettingFragment broadcasts the refresh action for receivers listening for
 * it.
 */
package com.velvovik.cloud.fragmentitem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.SettingActivity;
import com.velvovik.cloud.activitys.UserFeedBackActivity;
import com.velvovik.cloud.activitys.UserSecurityActivity;
import com.velvovik.cloud.net.UIConstant;
import com.velvovik.cloud.tansinterface.YKHttpEngine;

/**
 * 主界面的“设置”页：帐号名与设置、安全、帮助入口
 */
public class SettingFragment extends TabFragment implements AdapterView.OnItemClickListener {

    private ListView mListView;

    public static void notifySettingFragment(Context context) {
        context.sendBroadcast(new Intent(UIConstant.ACTION_REFRESH_SETTING));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view starts empty; bindView adds the rows later and only works once this list exists
        // and the fragment is added.
        mListView = new ListView(getActivity());
        mListView.setOnItemClickListener(this);
        return mListView;
    }

    @Override
    public void bindView() {
        // The guard makes repeated calls cheap: rows are built only on the first call after the
        // flag is cleared, and not before the fragment is attached and the view exists.
        if (!isViewBinded && isAdded() && mListView != null) {
            isViewBinded = true;
            // The member name is read at bind time, so a changed name appears only after a rebind.
            String[] items = new String[]{YKHttpEngine.getInstance().getMemberName(), getString(R.string.title_setting),
                    getString(R.string.main_setting_security_title), getString(R.string.main_setting_help_title)};
            mListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items));
        }
    }

    @Override
    public void reBindView() {
        isViewBinded = false;
        bindView();
    }

    @Override
    public void refreshView() {
        reBindView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the member-name row and opens nothing. Positions 1 to 3 follow the order
        // of the items array in bindView, so both must change together.
        switch (position) {
            case 1:
                startActivity(new Intent(getActivity(), SettingActivity.class));
                break;
            case 2:
                startActivity(new Intent(getActivity(), UserSecurityActivity.class));
                break;
            case 3:
                startActivity(new Intent(getActivity(), UserFeedBackActivity.class));
                break;
            default:
                break;
        }
    }
}
