/*
 * Adapts a list of chat messages into rows of a ListView-style widget, one inflated chat_item
 * layout per message, reusing recycled rows through a ViewHolder kept in the view tag. For each
 * row, getView decides whether to show a time stamp, looks up the sender's name in a member map
 * cached from the chat database, and shows the text, a file summary, a send status and the avatar.
 * It places own messages on the right and everything else on the left. Click and long-click
 * listeners are shared by all rows; they find their message through position or sender-id tags set
 * in getView. Members missing from the cache are fetched over the network and written back to the
 * database.
 */
package com.velvovik.cloud.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.FunctionExtendWebViewActivity;
import com.velvovik.cloud.activitys.MemberDetailActivity;
import com.velvovik.cloud.data.DialogMemberData;
import com.velvovik.cloud.data.DialogMessageData;
import com.velvovik.cloud.data.DialogMessageFileData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.fragmentitem.DialogMessageFragment;
import com.velvovik.cloud.net.ChatDataBaseManager;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.HttpEngine;
import com.velvovik.library.util.Util;
import com.velvovik.library.util.UtilFile;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

public class DialogMessageListAdapter extends BaseAdapter {

    /**
     * Character limit for the joined file names shown when a message carries several files;
     * getFilesName also uses it to cap how many files it reads.
     */
    private static final int FILE_NAME_MAX_LENGHT = 20;

    /**
     * Static, so it is shared by every adapter instance. The long-press listener sets it, and the
     * next DefensiveURLSpan click reads and clears it, so releasing a long press on a link does
     * not also open that link.
     */
    private static boolean isTextLongPress = false;

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<DialogMessageData> mList;
    private int mSenderId;
    /**
     * Sender id to member data for this dialog. It is final so refreshHashMap can synchronize on
     * it and merge new entries into the same map that getView and the listeners read.
     */
    private final SparseArray<DialogMemberData> mMemberDataMap;
    private ChatItemClickListener mItemClickListener;
    private AtActionListener mAtAction;
    private String mDialogId;
    private DialogMessageFragment mFragment;

    /**
     * Pixel widths computed once in the constructor. They cap the text bubble and set a narrow
     * min/max band for the file name label.
     */
    private int chatContentMaxLength;
    private int fileTextMinLength;
    private int fileTextMaxLength;

    public DialogMessageListAdapter(Context context, ArrayList<DialogMessageData> list, int senderId, String dialogId, ChatItemClickListener itemClickListener, AtActionListener atActionListener, DialogMessageFragment fragment) {
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mList = list;
        this.mSenderId = senderId;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The bubble may use 65% of the screen width. On a 1080 px wide screen that is 702 px; the
        // file name range is that minus 74 dp, widened by 4 dp.
        chatContentMaxLength = (int) (width * 0.65);
        fileTextMinLength = chatContentMaxLength - Util.dip2px(context, 74.0F);
        fileTextMaxLength = fileTextMinLength + Util.dip2px(context, 4.0F);

        mMemberDataMap = ChatDataBaseManager.getInstance().getMemberDatasInDialog(dialogId);
        mItemClickListener = itemClickListener;
        mAtAction = atActionListener;
        mDialogId = dialogId;
        mFragment = fragment;
    }

    /**
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // A null list counts as empty, which is the state clearList leaves behind.
        return mList != null ? mList.size() : 0;
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    /**
     * Drops the list and not its contents, so the caller's list object is left unchanged. The view
     * then shows no rows until setList supplies a new list.
     */
    public void clearList() {
        this.mList = null;
        notifyDataSetChanged();
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Prepends older messages in their given order and redraws. It needs a non-null list, so
     * setList has to run again after clearList.
     */
    public void addItemsTop(ArrayList<DialogMessageData> temp) {
        mList.addAll(0, temp);
        notifyDataSetChanged();
    }

    /**
     * Upserts by timestamp: a message whose dateline equals an existing one replaces that entry,
     * and any other message is appended. The call is ignored while the list is null. It does not
     * redraw, so the caller has to call notifyDataSetChanged afterwards.
     */
    public void addItem(DialogMessageData dialogMessageData) {
        if (mList != null) {
            boolean isUpdata = false;
            ArrayList<DialogMessageData> tempList = mList;
            for (int i = 0; i < tempList.size(); i++) {
                if (dialogMessageData.getDateline() == tempList.get(i).getDateline()){
                    isUpdata = true;
                    mList.set(i, dialogMessageData);
                    break;
                }
            }
            if (!isUpdata){
                mList.add(dialogMessageData);
            }
        }
    }

    /**
     * Returns the live list and not a copy, so changes the caller makes show up on the next
     * redraw.
     */
    public ArrayList<DialogMessageData> getList() {
        return mList;
    }

    /**
     * Swaps the backing list without notifying, so the caller triggers the redraw.
     */
    public void setList(ArrayList<DialogMessageData> list) {
        this.mList = list;
    }

    /**
     * @see android.widget.Adapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // New rows get their views looked up and their widths and listeners attached once
            // here. Recycled rows skip this and only have their content and tags rebound below.
            convertView = mInflater.inflate(R.layout.chat_item, null);
            holder = new ViewHolder();

            holder.chat_text = (TextView) convertView.findViewById(R.id.chat_text);
            holder.chat_text.setMaxWidth(chatContentMaxLength);
            holder.image = (ImageView) convertView.findViewById(R.id.chat_image);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.chat_progress);
            holder.fail = (ImageView) convertView.findViewById(R.id.chat_fail);
            holder.dateline = (TextView) convertView.findViewById(R.id.chat_dateline);
            holder.text_rl = (RelativeLayout) convertView.findViewById(R.id.chat_text_rl);
            holder.chat_content_ll = (LinearLayout) convertView.findViewById(R.id.chat_content_ll);
            holder.sender_name = (TextView) convertView.findViewById(R.id.chat_sender_name);

            holder.chat_file_rl = (RelativeLayout) convertView.findViewById(R.id.chat_file_rl);
            holder.chat_file_img = (ImageView) convertView.findViewById(R.id.chat_file_img);
            holder.chat_file_name = (TextView) convertView.findViewById(R.id.chat_file_name);
            holder.chat_file_name.setMinWidth(fileTextMinLength);
            holder.chat_file_name.setMaxWidth(fileTextMaxLength);
            holder.chat_file_filesize = (TextView) convertView.findViewById(R.id.chat_file_filesize);

            holder.chat_content_ll.setOnClickListener(mFileViewClickListener);

            // The bubble and the text both take long presses, so a long press on a link inside the
            // text still reaches mLongPressListener.
            holder.chat_content_ll.setLongClickable(true);
            holder.chat_content_ll.setOnLongClickListener(mLongPressListener);
            holder.chat_text.setOnLongClickListener(mLongPressListener);

            holder.image.setOnClickListener(mMemberItemListener);
            holder.image.setOnLongClickListener(mMemberItemAtListener);
            holder.fail.setOnClickListener(mFailViewClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DialogMessageData message = mList.get(position);
        //显示日期
        if (position == 0) {
            message.setShowDateLine(true);
        } else {
            long curTimeStamp = message.getDateline();//ms为单位
            long preTimeStamp = mList.get(position - 1).getDateline();//ms为单位
            if (message.isShowDateLine() == false) {
                message.setShowDateLine((curTimeStamp - preTimeStamp) > 60 * 1000);
            }
        }

        // The shared listeners depend on these tags: the bubble and text carry the row position,
        // and the name carries the sender id. The network callback checks that id to skip rows
        // that were recycled for another sender.
        holder.chat_content_ll.setTag(position);
        holder.chat_text.setTag(position);
        holder.sender_name.setTag(message.getSender());

        String senderName = "";
        DialogMemberData memberData = mMemberDataMap.get(message.getSender());
        if (memberData != null) {
            senderName = memberData.getName();
        } else {
            // With no cached member, the name starts empty and is filled in later by the
            // asynchronous lookup if it succeeds.
            getMemberNameFromNet(message.getSender(), holder.sender_name);
        }

        // This runs even when memberData is null, which is passed to the image loader as it is.
        ImageLoader.getInstance().loadImage(mContext, memberData, holder.image);
        holder.image.setTag(message.getSender());

        holder.chat_text.setText(message.getContent());
        // Must run after setText, because it rewrites the link spans of the text the view now
        // holds.
        fixTextView(holder.chat_text);
        if (TextUtils.isEmpty(message.getContent())){
            holder.chat_text.setVisibility(View.GONE);
        }else {
            holder.chat_text.setVisibility(View.VISIBLE);
        }
        holder.sender_name.setText(senderName);

        //status 2:进行中；3:失败
        holder.progressBar.setVisibility(message.getStatus() == 2 ? View.VISIBLE : View.GONE);
        holder.fail.setVisibility(message.getStatus() == 3 ? View.VISIBLE : View.GONE);
        holder.fail.setTag(position);

        // One file shows a folder icon for directories (no size), a loaded thumbnail for image
        // files, and otherwise an icon picked by extension, together with its size. Several files
        // show a fixed icon, their joined names and a total count. A null or empty file list hides
        // the file area.
        if (message.getFileList() != null) {
            if (message.getFileList().size() > 0) {
                holder.chat_file_rl.setVisibility(View.VISIBLE);
                if (message.getFileList().size() == 1) {
                    DialogMessageFileData dialogMessageFileData = message.getFileList().get(0);
                    String fileName = dialogMessageFileData.getFileName();
                    if (dialogMessageFileData.getDir() == 1) {
                        holder.chat_file_img.setImageResource(R.drawable.yk_ic_dir);
                        holder.chat_file_filesize.setText("");
                    } else {
                        if (UtilFile.isImageFile(fileName)) {
                            ImageLoader.getInstance().loadImage(mContext, dialogMessageFileData, holder.chat_file_img);
                        } else {
                            holder.chat_file_img.setImageResource(UtilFile.getExtensionIcon(mContext, fileName));
                        }
                        holder.chat_file_filesize.setText(Util.formatFileSize(mContext, dialogMessageFileData.getFileSize()));
                    }
                    holder.chat_file_name.setText(fileName);
                } else {
                    holder.chat_file_img.setImageResource(R.drawable.ic_xls);
                    holder.chat_file_name.setText(getFilesName(message.getFileList()));
                    String description = String.format(mContext.getString(R.string.file_count_in_total_format), message.getFileList().size());
                    holder.chat_file_filesize.setText(description);
                }
            } else {
                holder.chat_file_rl.setVisibility(View.GONE);
            }
        } else {
            holder.chat_file_rl.setVisibility(View.GONE);
        }

        // A message counts as the user's own only when its sender is nonzero and equals mSenderId,
        // and its act is not "notice". getAct must be non-null here. Own messages go on the right
        // and all others on the left.
        int sender = message.getSender();
        if (sender != 0 && !message.getAct().equals("notice") && sender == mSenderId) {

            RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
            // A verb of 0 removes a rule. Because rows are recycled, each branch clears the
            // opposite alignment before adding its own; otherwise a row reused from the other side
            // would carry both rules.
            rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.image.setLayoutParams(rl1);

            RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams) holder.text_rl.getLayoutParams();
            rl2.addRule(RelativeLayout.RIGHT_OF, 0);
            rl2.addRule(RelativeLayout.LEFT_OF, R.id.chat_image);
            holder.text_rl.setLayoutParams(rl2);

            holder.sender_name.setGravity(Gravity.RIGHT);
            // rl3 and rl4 are changed in place on the objects the views already hold, without a
            // setLayoutParams call.
            RelativeLayout.LayoutParams rl3 = (RelativeLayout.LayoutParams) holder.sender_name.getLayoutParams();
            rl3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rl3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            RelativeLayout.LayoutParams rl4 = (RelativeLayout.LayoutParams) holder.chat_content_ll.getLayoutParams();
            rl4.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rl4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            // Progress is hidden for other people's messages whatever their status is.
            holder.progressBar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
            rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.image.setLayoutParams(rl1);

            RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams) holder.text_rl.getLayoutParams();
            rl2.addRule(RelativeLayout.LEFT_OF, 0);
            rl2.addRule(RelativeLayout.RIGHT_OF, R.id.chat_image);
            holder.text_rl.setLayoutParams(rl2);

            holder.sender_name.setGravity(Gravity.LEFT);
            holder.sender_name.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rl3 = (RelativeLayout.LayoutParams) holder.sender_name.getLayoutParams();
            rl3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rl3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            RelativeLayout.LayoutParams rl4 = (RelativeLayout.LayoutParams) holder.chat_content_ll.getLayoutParams();
            rl4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rl4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }

        //判断是否显示时间戳
        boolean isShowDate = message.isShowDateLine();
        if (isShowDate) {
            holder.dateline.setVisibility(View.VISIBLE);
            holder.dateline.setText(Util.getChatTimeFormat(message.getDateline(), mContext));
        } else {
            holder.dateline.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Joins file names with no separator and stops once the text passes the limit, reading at most
     * 20 files. Names of 11 and 9 characters make 20, which is kept. Adding a 5-character name
     * gives 25, which stops the loop and is cut back to the first 20 characters.
     */
    private String getFilesName(ArrayList<DialogMessageFileData> list) {
        String result = "";

        int size = Math.min(list.size(), FILE_NAME_MAX_LENGHT);
        for (int i = 0; i < size; i++) {
            result += list.get(i).getFileName();
            if (result.length() > FILE_NAME_MAX_LENGHT) {
                break;
            }
        }

        if (result.length() > FILE_NAME_MAX_LENGHT) {
            result = result.substring(0, FILE_NAME_MAX_LENGHT);
        }

        return result;
    }

    /**
     * Replaces each URLSpan with a DefensiveURLSpan over the same range, so link taps go through
     * the long-press check and the in-app web view. It only does something when the text is held
     * as a SpannableString. Plain text has no spans to replace.
     */
    private void fixTextView(TextView tv) {
        CharSequence c = tv.getText();
        if (c instanceof SpannableString) {
            SpannableString current = (SpannableString) c;
            URLSpan[] spans = current.getSpans(0, current.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = current.getSpanStart(span);
                int end = current.getSpanEnd(span);
                current.removeSpan(span);
                current.setSpan(new DefensiveURLSpan(span.getURL(), mContext), start, end, 0);
            }
        }
    }

    /**
     * Reads only the cached map and returns an empty string for unknown senders, with no network
     * lookup.
     */
    public String getSenderName(int SenderId) {
        DialogMemberData memberData = mMemberDataMap.get(SenderId);
        String senderName = "";
        if (memberData != null) {
            senderName = memberData.getName();
        }
        return senderName;
    }

    /**
     * Merges a fresh read of the dialog's members into the cached map. Existing entries are
     * overwritten and entries missing from the fresh read are kept. It locks the map while
     * copying.
     */
    public void refreshHashMap() {
        synchronized (mMemberDataMap) {
            SparseArray<DialogMemberData> result = ChatDataBaseManager.getInstance().getMemberDatasInDialog(mDialogId);
            for (int i = 0; i < result.size(); i++) {
                int uid = result.keyAt(i);
                DialogMemberData obj = result.get(uid);
                mMemberDataMap.put(uid, obj);
            }
        }
    }

    /**
     * The reply is asynchronous. The label is written only if its tag still holds this uid, so a
     * row recycled in the meantime keeps its new sender's name. The member is also saved to the
     * database with the current time as its join time. The cached map only sees it after
     * refreshHashMap.
     */
    private void getMemberNameFromNet(final int uid, final TextView textView) {
        YKHttpEngine.getInstance().getMemberInfo(0, uid, new HttpEngine.DataListener() {
            @Override
            public void onReceivedData(int apiId, Object result, int errorCode) {
                // The name is applied only when there is no network error, the result is
                // non-null, and the reply code is 200.
                if (errorCode != HttpEngine.ERROR_NETWORK_UNAVAILABLE) {
                    if (result != null) {
                        MemberData memberData = (MemberData) result;
                        if (memberData.getCode() == 200) {
                            if (Integer.valueOf(uid).equals(textView.getTag())) {
                                textView.setText(memberData.getName());
                            }
                            DialogMemberData dialogMemberData = new DialogMemberData(memberData);
                            dialogMemberData.setJoinDateline(System.currentTimeMillis());
                            ChatDataBaseManager.getInstance().insertMemberInDialog(mDialogId, dialogMemberData);
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds one row's child views so recycled rows avoid repeated findViewById calls. It is stored
     * as the row's tag.
     */
    static class ViewHolder {
        TextView chat_text;
        ImageView image;
        TextView dateline;
        TextView sender_name;
        ProgressBar progressBar;
        ImageView fail;
        RelativeLayout text_rl;
        LinearLayout chat_content_ll;

        RelativeLayout chat_file_rl;
        ImageView chat_file_img;
        TextView chat_file_name;
        TextView chat_file_filesize;
    }

    /**
     * Opens links from chat text. It passes its click on unless a long press just happened.
     */
    @NBSInstrumented
    private static class DefensiveURLSpan extends URLSpan {
        private String mUrl;
        private Context mContext;

        public DefensiveURLSpan(String url, Context context) {
            super(url);
            // The quote-stripped copy is used for the http check and the web view. The super
            // constructor keeps the unstripped url, which the default click behaviour uses.
            mUrl = url.replace("'", "").replace("\"", "");
            mContext = context;
        }

        @Override
        public void onClick(View widget) {
            // http links open in the app's own web view, and any other scheme falls back to
            // URLSpan's default handling. A missing handler activity is swallowed. The flag is
            // cleared whether or not the click was suppressed, so it affects only one click.
            if (!isTextLongPress) {
                try {
                    if (Util.isHttpUrl(mUrl)) {
                        FunctionExtendWebViewActivity.actionInnerWebView(mContext, false, mUrl);
                    } else {
                        super.onClick(widget);
                    }
                } catch (ActivityNotFoundException ignore) {
                }
            }
            isTextLongPress = false;
        }

    }

    /**
     * Host callbacks for tapping or long-pressing a message bubble. Both receive the message at
     * the row's tagged position.
     */
    public interface ChatItemClickListener {
        void onChatItemClick(DialogMessageData message);

        void onChatItemLongPressClick(DialogMessageData message);

    }

    /**
     * Receives text to insert when the user long-presses an avatar to mention that member.
     */
    public interface AtActionListener {
        void onAtAction(String content);

    }

    /**
     * Attached to each row's content container. It resolves the message from the position tag set
     * in getView.
     */
    public View.OnClickListener mFileViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            if (mItemClickListener != null) {
                mItemClickListener.onChatItemClick(mList.get(position));
            }
        }
    };

    public View.OnClickListener mFailViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * The avatar tag is the sender id. An id of 0 opens nothing, and any other id starts the
     * member detail screen with that id as "member_id".
     */
    private View.OnClickListener mMemberItemListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int memberId = (Integer) v.getTag();
            if (memberId != 0) {
                Intent memberIntent = new Intent(mContext, MemberDetailActivity.class);
                memberIntent.putExtra("member_id", memberId);
                mContext.startActivity(memberIntent);
            }
        }
    };

    /**
     * Uses only cached members, so an avatar whose member has not been loaded does nothing. The
     * name is sent with a trailing space. mAtAction must be non-null. Returning true consumes the
     * press so no click follows.
     */
    private View.OnLongClickListener mMemberItemAtListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int memberId = (Integer) v.getTag();
            DialogMemberData memberData = mMemberDataMap.get(memberId);
            if (memberData != null) {
                mAtAction.onAtAction(memberData.getName() + " ");
            }
            return true;
        }

    };

    /**
     * Raises the shared isTextLongPress flag so the link click that follows the release is
     * swallowed. When no item listener is set, the flag stays down but the press is still
     * consumed.
     */
    private View.OnLongClickListener mLongPressListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            if (mItemClickListener != null) {
                int position = (Integer) v.getTag();
                mItemClickListener.onChatItemLongPressClick(mList.get(position));
                isTextLongPress = true;
            }
            return true;
        }

    };
}
