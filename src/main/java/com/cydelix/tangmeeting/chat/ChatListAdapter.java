/*
 * Holds the chat messages in display order, oldest first, and lets the chat screen replace the
 * list, prepend an older page or append new messages. Each change is followed by a full
 * notifyDataSetChanged. A message whose send flag is 1 uses the sent layout, and any other message
 * uses the received layout. Binding passes each message together with the one before it to the
 * view holder. It then loads the sender's avatar with Glide from the path stored for that sender,
 * falling back to a picture derived from the sender's name.
 */
package com.cydelix.tangmeeting.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.cydelix.TangSdkApp;
import com.cydelix.db.bean.BeanChatMessage;
import com.cydelix.db.dao.DaoChatUser;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.chat.viewholder.BaseChatViewHolder;
import com.cydelix.tangmeeting.chat.viewholder.ViewHolderRecv;
import com.cydelix.tangmeeting.chat.viewholder.ViewHolderSend;
import com.cydelix.tangmeeting.util.Util;
import com.cydelix.tangmeeting.util.glide.CropCircleTransformation;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ChatListAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer{
    public static final int VIEW_TYPE_SEND = 0;
    public static final int VIEW_TYPE_RECV = 1;
    public static final int VIEW_TYPE_NONE = 2;
    private Context mContext;

    private List<BeanChatMessage> mDatas = new LinkedList<BeanChatMessage>();

    public ChatListAdapter(Context context) {
        mContext = context;
    }
    public void initData(List<BeanChatMessage> list){
        // Clears the list before adding, so a null list leaves the adapter empty.
        mDatas.clear();
        if(list != null){
            this.mDatas.addAll(list);
        }
        notifyDataSetChanged();
    }
    public void loadMore(List<BeanChatMessage> list){
        if(list != null){
            // Inserts the older page at the front, in its own order, ahead of the messages already
            // shown.
            this.mDatas.addAll(0,list);
        }
        notifyDataSetChanged();
    }

    public void appendData(List<BeanChatMessage> list){
        if(list != null){
            this.mDatas.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void appendData(BeanChatMessage bean){
        if(bean != null){
            this.mDatas.add(bean);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns VIEW_TYPE_NONE for out-of-range positions, and onCreateViewHolder creates no
        // holder for that type.
        if(mDatas!=null && position>=0 && position < mDatas.size()){
            BeanChatMessage bean = mDatas.get(position);
            return bean.getIsSendMsg()==1?VIEW_TYPE_SEND:VIEW_TYPE_RECV;
        }
        return VIEW_TYPE_NONE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_RECV) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gnet_chat_text_receive_item, parent, false);
            viewHolder = new ViewHolderRecv(view);
        }else if(viewType == VIEW_TYPE_SEND){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gnet_chat_text_send_item, parent, false);
            viewHolder = new ViewHolderSend(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Reads the holder's current adapter position rather than the position argument.
        final int idx = holder.getAdapterPosition();
        BeanChatMessage data = mDatas.get(idx);
        BeanChatMessage dataPre = null;
        // The first message has no previous message, so the holder receives null for it.
        if(idx>0){
            dataPre = mDatas.get(idx-1);
        }
        final BaseChatViewHolder cHolder = (BaseChatViewHolder) holder;
        //为ViewHolder设置数据
        cHolder.setContents(dataPre, data);

        // When the round avatar style is off, the image is stretched to fill its view.
        if (!TangSdkApp.getmCmdLine().isAvatarStyle()) {
            cHolder.msgAvatarImg.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        String path = DaoChatUser.getInstance().queryImagePath(data.getSenderId());
        WeakReference<ImageView> imageViewWeakReference = new WeakReference<ImageView>(cHolder.msgAvatarImg);
        ImageView imageView = imageViewWeakReference.get();

        // Glide shows the error image if loading the path fails and the fallback image if the path
        // is null; both are picked from the trimmed sender name.
        DrawableRequestBuilder<String> db = Glide.with(mContext)
                .load(path)
                .error(Util.getRandomAvatarRef(data.getSenderName().trim()))
                .fallback(Util.getRandomAvatarRef(data.getSenderName().trim()));
        // In the round avatar style the image is center-cropped and clipped to a circle.
        if (TangSdkApp.getmCmdLine().isAvatarStyle()) {
            db.centerCrop();
            db.bitmapTransform(new CropCircleTransformation(mContext));
        }
        // Disables the fade animation, so a recycled row swaps its avatar immediately.
        db.dontAnimate();
        db.into(imageView);
    }

    /**
     * Returns null instead of throwing for a negative or too-large position; the chat screen
     * relies on this for its date bar.
     */
    public Object getItemAtPosition(int firstVisiblePosition) {
        if(mDatas!=null && firstVisiblePosition >= 0 && firstVisiblePosition < mDatas.size()){
            return mDatas.get(firstVisiblePosition);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mDatas==null?0:mDatas.size();
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return -1;
    }
}
