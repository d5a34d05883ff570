/*
 * An ArrayAdapter that renders Folder rows from a single item layout, using a ViewHolder kept in
 * each view's tag for recycling. A placeholder folder built from a string resource stands for "no
 * folder". That row hides its icon and carries the select mark whenever no folder is selected;
 * otherwise the mark follows the selected folder's uid.
 */
package com.sellelor.tasksdk.ui.mf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Folder;

import java.util.List;

public class FolderSelectAdapter extends ArrayAdapter<Folder> {

    private Context context;
    private int itemResourceId;
    /**
     * Placeholder meaning "no folder"; rows are recognised as it by uid through isNoSelectFolder.
     */
    private Folder noSelectFolder;
    private Folder selectedItem;

    public FolderSelectAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        this.itemResourceId = textViewResourceId;
        noSelectFolder = createNoSelectFolder(context);
        // With auto-notify off, clear, addAll and add do not refresh the list themselves;
        // setDataSet and setSelectedItem call notifyDataSetChanged explicitly.
        setNotifyOnChange(false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemResourceId, null, false);
            holder = new ViewHolder();
            holder.avatarIV = (ImageView) convertView.findViewById(R.id.ts_common_item_avatar_iv); // 用于显示文件夹图标
            holder.titleTV = (TextView) convertView.findViewById(R.id.ts_common_item_title_tv); // 用于显示文件夹名称
            holder.selectBox = (ImageView) convertView.findViewById(R.id.ts_common_item_select_box); // 选择框，区分是否已选中
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Folder folder = getItem(position);
        holder.titleTV.setText(folder.folderName);
        holder.avatarIV.setVisibility(isNoSelectFolder(folder) ? View.GONE : View.VISIBLE);
        // 切换选中标识图标
        int visibility = View.GONE;
        // For example, a selected uid "a1" marks only the row whose uid is "a1"; with no
        // selection, only the placeholder row is marked.
        if(selectedItem != null) {
            visibility = String.valueOf(selectedItem.uid).equals(folder.uid) ? View.VISIBLE : View.GONE;
        }
        else {
            if(isNoSelectFolder(folder)) {
                visibility = View.VISIBLE;
            }
        }
        holder.selectBox.setVisibility(visibility);
        return convertView;
    }

    public void setDataSet(List<Folder> folders) {
        // When TxtUtil.isEmpty reports the list empty, the current rows and selection are left
        // untouched.
        if (!TxtUtil.isEmpty(folders)) {
            clear();
            addAll(folders);
            notifyDataSetChanged();
        }
    }

    public Folder getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Folder selectedItem) {
        // Null and the placeholder are both stored as null, which getView shows as the placeholder
        // being selected.
        if(selectedItem != null && ! isNoSelectFolder(selectedItem)) {
            this.selectedItem = selectedItem;
        }
        else {
            this.selectedItem = null;
        }
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        ImageView avatarIV;
        TextView titleTV;
        ImageView selectBox;
    }

    private static Folder createNoSelectFolder(Context context) {
        Folder folder = new Folder();
        folder.uid = "";
        folder.folderName = context.getString(R.string.ts_folder_noselect_title);
        return folder;
    }

    private boolean isNoSelectFolder(Folder folder) {
        // String.valueOf turns a null uid into "null", so a folder without uid never matches the
        // placeholder.
        return String.valueOf(folder.uid).equals(this.noSelectFolder.uid);
    }
}
