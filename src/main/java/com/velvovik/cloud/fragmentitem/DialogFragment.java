/*
 * Shows the stored chat dialogs in a list and refreshes it when the chat database reports new
 * messages. onCreateView finds the views and registers the row listeners, then onActivityCreated
 * binds the adapter and subscribes to news. bindView builds the adapter only once; refreshView
 * reloads the list into that adapter, or rebuilds it if no adapter exists yet. The options menu
 * opens search or a sheet for creating a dialog per enterprise, and the row context menu toggles
 * sticky or deletes a dialog. While a dialog opened from here is showing, news callbacks skip
 * refreshing until that screen returns RESULT_OK.
 */
package com.velvovik.cloud.fragmentitem;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.velvovik.cloud.Constants;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.CreateDialogActivity;
import com.velvovik.cloud.activitys.DialogMessageActivity;
import com.velvovik.cloud.activitys.MainViewActivity;
import com.velvovik.cloud.activitys.SearchActivity;
import com.velvovik.cloud.adapter.DialogAdapter;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.EntData;
import com.velvovik.cloud.net.ChatDataBaseManager;
import com.velvovik.cloud.net.MountDataBaseManager;
import com.velvovik.library.HttpEngine;

import java.util.ArrayList;

public class DialogFragment extends TabFragment implements ChatDataBaseManager.NewsFlagListener,AdapterView.OnItemClickListener, HttpEngine.DataListener {
    ListView mListView;
    TextView mEmptyView;
    private DialogAdapter mDialogAdapter;

    /**
     * Row position whose context menu was last opened, saved so onContextItemSelected can look the
     * same row up again.
     */
    private int mContextMenuSelectItem = 0;
    /**
     * True from the moment a dialog row is opened; it is cleared only when that screen returns
     * RESULT_OK.
     */
    private boolean isInDialogMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.message_dialog_fragment,container,false);

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onReceivedData(int apiId, Object data, int errorNo) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindView();
        // From here on, onNewsComing can be called, so the adapter has already been bound above.
        ChatDataBaseManager.getInstance().addNewsFlagListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_message, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.btn_menu_search) {
            Intent intent = new Intent(getActivity(), SearchActivity.class);
            intent.putExtra("search_limits", 2);
            startActivity(intent);
        }else if(id == R.id.btn_menu_create_dialog){
            final ArrayList<EntData> entDatas = MountDataBaseManager.getInstance().getAllEnts(false);
            BottomSheet mSheet = new BottomSheet.Builder(getActivity()).title(R.string.create_dialog).sheet(R.menu.menu_sheet_company).listener(new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // `which` is the clicked item id, and the items below are added with their
                    // entDatas index as id, so it maps straight back to the enterprise.
                    EntData entData = entDatas.get(which);
                    Intent intent = new Intent(getActivity(),CreateDialogActivity.class);
                    intent.putExtra("ent_id",entData.getEntId());
                    startActivity(intent);
                }
            }).build();
            Menu menu = mSheet.getMenu();
            // With no enterprises, the sheet shows only what the inflated sheet menu holds.
            if(entDatas.size()>0){
                for (int index = 0; index < entDatas.size(); index++) {
                    EntData data = entDatas.get(index);
                    menu.add(Menu.NONE,index,Menu.NONE,data.getEntName());
                }
            }

            mSheet.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void bindView() {
        // isViewBinded is inherited; the guard keeps repeated calls from replacing the adapter and
        // dropping its list.
        if (isViewBinded) {
            return;
        }

        ArrayList<DialogData> list = ChatDataBaseManager.getInstance().getAllDialogs();
        mDialogAdapter = new DialogAdapter(getActivity(),list);
        mListView.setAdapter(mDialogAdapter);

        isViewBinded = true;
    }

    @Override
    public void reBindView() {
        // Clearing the flag forces bindView to build a new adapter from a fresh database read.
        if (isViewBinded) {
            isViewBinded = false;
        }

        bindView();
    }

    @Override
    public void refreshView() {
        // Before the first bind the adapter is null, so reBindView creates it instead.
        if (mDialogAdapter != null) {
            ArrayList<DialogData> list = ChatDataBaseManager.getInstance().getAllDialogs();
            mDialogAdapter.setList(list);
            mDialogAdapter.notifyDataSetChanged();
            // Replaces the loading tip, so an empty list then shows a blank empty view.
            mEmptyView.setText("");
        } else {
            reBindView();
        }
        
    }

    /**
     * 初始化view
     */
    private void initView(View rootView) {
        mListView = (ListView) rootView.findViewById(R.id.list);
        mEmptyView = (TextView) rootView.findViewById(R.id.empty);

        mListView.setOnItemClickListener(this);
        mListView.setEmptyView(mEmptyView);
        mEmptyView.setText(R.string.tip_is_loading);
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(mListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ListView list = (ListView) v;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        getActivity().getMenuInflater().inflate(R.menu.menu_message_dialog_operation, menu);
        DialogData data = (DialogData) list.getItemAtPosition(position);
        mContextMenuSelectItem = position;

        // A sticky value above zero marks a pinned dialog, so the toggle reads as remove-from-top;
        // otherwise it keeps the title from the menu resource.
        if (data.getSticky() > 0) {
            menu.findItem(R.id.btn_menu_toggle_sticky).setTitle(R.string.remove_from_top);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        DialogData data = (DialogData) mListView.getItemAtPosition(mContextMenuSelectItem);
        int id = item.getItemId();
        
        if (id == R.id.btn_menu_toggle_sticky) {
            ChatDataBaseManager.getInstance().toggleDialogSticky(data);
        } else if (id == R.id.btn_menu_delete) {
            // The dialog record and its message table are both removed by the same id.
            ChatDataBaseManager.getInstance().deleteDialog(data.getId());
            ChatDataBaseManager.getInstance().deleteDialogMessageTable(data.getId());
        }

        // Runs after either action, so the list shows the new pin order or the removed row.
        refreshView();
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DialogData data = (DialogData) parent.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), DialogMessageActivity.class);
        intent.putExtra("dialog_data", data);
        // The request code is matched in onActivityResult to refresh the list and unread status.
        startActivityForResult(intent, Constants.REQUESTCODE_REFRESH_DIALOG);
        this.isInDialogMessage = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constants.REQUESTCODE_REFRESH_DIALOG:
                if (resultCode == Activity.RESULT_OK) {
                    refreshView();
                    ((MainViewActivity) getActivity()).refreshUnReadStatus();
                    this.isInDialogMessage = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNewsComing() {
        // Skips when the fragment is detached, or while an opened dialog will refresh things
        // itself on return.
        if(!this.isInDialogMessage && getActivity() != null){
            refreshView();
            ((MainViewActivity) getActivity()).refreshUnReadStatus();
        }
    }
}
