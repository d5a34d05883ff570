/*
 * Shows search results for the typed keyword and lets each row be toggled in or out of the shared
 * ContactCollection. Every text change goes to the presenter, which answers through showDatas. The
 * adapter renders mDatas and reads each row's checked state from ContactCollection every time the
 * row is drawn. Toggling a row posts InvitationCountEvent so other screens can refresh their
 * counts. The done button returns RESULT_OK with action "search", and the selection itself stays
 * in ContactCollection rather than in the intent.
 */
package com.cydelix.tangmeeting.invitation.newsearch;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydelix.core.base.BaseToolbarActivity;
import com.cydelix.core.base.IPresenter;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.invitation.ContactCollection.BeanCollection;
import com.cydelix.tangmeeting.invitation.ContactCollection.ContactCollection;
import com.cydelix.tangmeeting.invitation.Search.BeanSearchItem;
import com.cydelix.tangmeeting.invitation.Util.ThemeUtil;
import com.cydelix.tangmeeting.rxbus.event.InvitationCountEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 按姓名或手机号搜索手机通讯录和企业通讯录，点击勾选，完成后返回 action "search"
 */
public class InvitationSearchActivity extends BaseToolbarActivity implements InvitationSearchContract.View {
    /**
     * Set only through setPresenter; both the text watcher and getPresenter read it.
     */
    private InvitationSearchContract.Presenter mSearchPresenter;
    private final List<BeanSearchItem> mDatas = new ArrayList<>();
    private SearchAdapter mAdapter;

    @Override
    protected int getContentLayoutID() {
        return R.layout.gnet_activity_invitation_search;
    }

    @Override
    protected void initViewsAndEvents() {
        // The new presenter is not stored here. mSearchPresenter is filled only when setPresenter
        // is called back, and later text changes depend on it.
        new InvitationSearchPresenter(this, this);
        EditText searchEt = (EditText) findViewById(R.id.gnet_invitation_search_et);
        ListView listView = (ListView) findViewById(R.id.gnet_invitation_search_lv);
        mAdapter = new SearchAdapter();
        listView.setAdapter(mAdapter);
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit with the whole current text, including an empty string after
                // the field is cleared.
                mSearchPresenter.searchKeyWord(s.toString());
            }
        });
        findViewById(R.id.gnet_invitation_search_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideInputMethodPanel();
                // The result carries only the action; the caller reads the chosen contacts from
                // ContactCollection.
                Intent intent = new Intent();
                intent.putExtra("action", "search");
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected IPresenter getPresenter() {
        return mSearchPresenter;
    }

    @Override
    public void setPresenter(InvitationSearchContract.Presenter presenter) {
        mSearchPresenter = presenter;
    }

    @Override
    public void showDatas(List<BeanSearchItem> datas) {
        // The list is copied into mDatas so the adapter keeps its own list; a null argument clears
        // the results.
        mDatas.clear();
        if (datas != null) {
            mDatas.addAll(datas);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showQsDialog() {
        showDialog();
    }

    @Override
    public void cancelQsDialog() {
        cancelDialog();
    }

    private class SearchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused, so every view field below is reset for each position, including the
            // click listener.
            if (convertView == null) {
                convertView = LayoutInflater.from(InvitationSearchActivity.this).inflate(R.layout.gnet_item_invitation, parent, false);
            }
            BeanSearchItem item = mDatas.get(position);
            ImageView check = (ImageView) convertView.findViewById(R.id.gnet_item_invitation_check);
            TextView avatar = (TextView) convertView.findViewById(R.id.gnet_item_invitation_avatar);
            TextView name = (TextView) convertView.findViewById(R.id.gnet_item_invitation_name);
            TextView desc = (TextView) convertView.findViewById(R.id.gnet_item_invitation_desc);
            String itemName = item.getName() != null ? item.getName() : "";
            // The entry is rebuilt on each draw. Items of type 2 wrap their contact data, and
            // others are built from name and phone, so membership checks rely on how
            // ContactCollection compares entries.
            final BeanCollection collection = item.getType() == 2
                    ? new BeanCollection(item.getContactData())
                    : new BeanCollection("", itemName, item.getPhone(), "", ThemeUtil.getRandomAvator(itemName));
            // The avatar shows the first character of the name, or nothing when the name is null
            // or empty.
            avatar.setText(TextUtils.isEmpty(itemName) ? "" : itemName.substring(0, 1));
            ThemeUtil.setHeadImage(collection.getAvatar(), avatar);
            name.setText(itemName);
            desc.setText(item.getPhone());
            check.setImageResource(ContactCollection.getInstance().haveContact(collection)
                    ? R.drawable.gnet_check_bg_checked : R.drawable.gnet_check_bg_uncheck);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles membership, then redraws all rows so the check marks follow the
                    // collection.
                    if (ContactCollection.getInstance().haveContact(collection)) {
                        ContactCollection.getInstance().removeContact(collection);
                    } else {
                        ContactCollection.getInstance().addContact(collection);
                    }
                    notifyDataSetChanged();
                    // Lets listeners outside this screen update the selected count.
                    EventBus.getDefault().post(new InvitationCountEvent());
                }
            });
            return convertView;
        }
    }
}
