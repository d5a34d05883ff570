/*
 * Lists chat messages found by a keyword search, one row per message, showing the dialog's name
 * and image, the message time, and "sender:content" with the keyword highlighted. setList runs
 * from the constructor and again whenever results change. It resolves each message's sender and
 * dialog through ChatDataBaseManager into two maps, and getView only reads those maps.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.DialogData;
import com.velvovik.cloud.data.DialogMemberData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.net.ChatDataBaseManager;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.library.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatSearchAdapter extends BaseAdapter {

    /**
     * Search results in display order; may be null, in which case getCount reports zero rows.
     */
    private ArrayList<DialogMessageData> mList;
    private Context mContext;
    private LayoutInflater mInflater;
    private String mKeyWord;
    /**
     * Dialog records keyed by dialog id; a value can be null when the database has no matching
     * dialog, and getView then leaves the title empty.
     */
    private HashMap<String, DialogData> mDialogMap;
    /**
     * Member records keyed by sender id alone, so when one sender appears in several dialogs, the
     * record from the last such message in the list is the one kept.
     */
    private SparseArray<DialogMemberData> mMemberMap;

    /**
     * The maps are built by setList. The database is queried twice per message up front, so
     * getView does no lookups.
     */
    public ChatSearchAdapter(ArrayList<DialogMessageData> list , Context context, String keyword) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mKeyWord = keyword;
        mDialogMap = new HashMap<>();
        mMemberMap = new SparseArray<>();
        setList(list);
    }

    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    public Object getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    /**
     * Every row reports id 0, so rows can't be told apart by id.
     */
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rows are recycled through the ViewHolder kept in the view's tag, so the findViewById calls
     * happen only when a row is first inflated.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_chat_item, null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.search_chat_img_iv);
            holder.dateline = (TextView) convertView.findViewById(R.id.search_chat_dateline_tv);
            holder.name = (TextView) convertView.findViewById(R.id.search_chat_title_tv);
            holder.content = (TextView) convertView.findViewById(R.id.search_chat_last_message_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DialogMessageData dialogMessageData = mList.get(position);
        String senderNameStr = "";
        DialogMemberData dialogMemberData = mMemberMap.get(dialogMessageData.getSender());
        if(dialogMemberData != null){
            senderNameStr = dialogMemberData.getName();
        }
        // An unknown sender leaves the name empty, so sender "Ann" with content "hi" gives
        // "Ann:hi", but a missing member gives ":hi"; the keyword spans are then colored using the
        // gray and blue resources.
        String contentStr = senderNameStr + ":" + dialogMessageData.getContent();
        SpannableStringBuilder builder = Util.getHighlightString(mContext, contentStr, mKeyWord, R.color.gray, R.color
                .color_blue);
        holder.content.setText(builder);
        String dialogNameStr = "";
        DialogData dialogData = mDialogMap.get(dialogMessageData.getDialogId());

        // The dialog image is requested only when the dialog record exists.
        if(dialogData != null){
            dialogNameStr = dialogData.getName();
            ImageLoader.getInstance().loadImage(mContext, dialogData, holder.img);
        }
        holder.name.setText(dialogNameStr);

        holder.dateline.setText(Util.getChatTimeFormat(dialogMessageData.getDateline(), mContext));
        return convertView;
    }


    private static class ViewHolder {
        private ImageView img;
        private TextView dateline;
        private TextView name;
        private TextView content;
    }

    /**
     * The list is replaced and the sender and dialog maps are rebuilt from it, and
     * notifyDataSetChanged is left to the caller.
     */
    public void setList(ArrayList<DialogMessageData> results) {
        mList = results;
        // Clearing first stops lookups from a previous result set from surviving into this one.
        mDialogMap.clear();
        mMemberMap.clear();
        if (results != null) {
            // Each message costs one member lookup and one dialog lookup on the calling thread,
            // even when the same sender or dialog repeats.
            for (DialogMessageData newData1 : results) {
                DialogMemberData dialogMemberData = ChatDataBaseManager.getInstance().getMemberNameInDialog
                        (newData1.getDialogId(), newData1.getSender());
                mMemberMap.put(newData1.getSender(), dialogMemberData);
                DialogData dialogData = ChatDataBaseManager.getInstance().getDialogDataById(newData1.getDialogId());
                mDialogMap.put(newData1.getDialogId(), dialogData);
            }
        }
    }

}
