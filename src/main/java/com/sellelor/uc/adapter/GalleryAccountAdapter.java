/*
 * Shows saved history accounts as avatar tiles in a RecyclerView, sizing each tile from the screen
 * width and the number of accounts. One adapter-wide flag decides whether every tile shows its
 * delete icon. A long press on any avatar turns the flag on and redraws all tiles, while
 * setDeleteIconState changes it without redrawing. Taps on the avatar or delete icon, and long
 * presses on the avatar, go to the listener set through setmOnItemClickListener, which must be set
 * before rows are bound for any handlers to be attached.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DimenUtil;
import com.sellelor.uc.biz.settings.HistoryAccount;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.List;

public class GalleryAccountAdapter extends RecyclerView.Adapter<GalleryAccountAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private int item_ResID;
    /**
     * Held by reference, so removeData also removes the entry from the list the caller passed in.
     */
    private List<HistoryAccount> historyAccountData;
    private RelativeLayout relativeLayout;
    private static final String tag = GalleryAccountAdapter.class.getSimpleName();
    /**
     * Shared by all rows: when true, every bound row shows its delete icon.
     */
    private boolean bDelIconShow = false;
    public static class ViewHolder extends RecyclerView.ViewHolder{
        ImageView accountImg;
        ImageView deleteImg;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
    public  GalleryAccountAdapter(Context context, List<HistoryAccount> dataList, int ResId){
        mInflater = LayoutInflater.from(context);
        historyAccountData = dataList;
        item_ResID = ResId;
    }
    public void setmOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(item_ResID, parent,false);
        relativeLayout = view.findViewById(R.id.item_account_layout);
        WindowManager wm = (WindowManager) MyApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = DimenUtil.dp2px(120);
        // Tile width uses the item count at the time the holder is created; e.g. on a 1080 px wide
        // screen, 1 account gives 1080, 2 give 540 each, and 3 or more give 360 each, all 120 dp
        // tall.
        int dataSize = getItemCount();
        if (dataSize == 1){
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        }else if(dataSize == 2){
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(width / 2, height));
        }else{
            relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(width / 3, height));
        }
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.accountImg  = view.findViewById(R.id.common_portrait_iv);
        viewHolder.deleteImg = view.findViewById(R.id.portrait_delete_icon);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int i) {
        AvatarUtil.setContacterAvatar(viewHolder.accountImg, null, historyAccountData.get(i).avatarUrl);
        // Set both ways because recycled holders keep the visibility of their previous row.
        if (bDelIconShow){
            viewHolder.deleteImg.setVisibility(View.VISIBLE);
        }else{
            viewHolder.deleteImg.setVisibility(View.GONE);
        }
        // 如果设置了回调，则设置点击事件
        if (mOnItemClickListener != null)
        {
            viewHolder.accountImg.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    // Avatar and delete taps both go to onItemClick, so the listener tells them
                    // apart by comparing the view it receives; the position is read at click time,
                    // not captured at bind.
                    mOnItemClickListener.onItemClick(viewHolder.accountImg, viewHolder.getPosition());
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            viewHolder.deleteImg.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NBSActionInstrumentation.onClickEventEnter(v, this);
                    mOnItemClickListener.onItemClick(viewHolder.deleteImg, viewHolder.getPosition());
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
            viewHolder.accountImg.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    NBSActionInstrumentation.onLongClickEventEnter(v, this);
                    mOnItemClickListener.onItemLongClick(viewHolder.accountImg, viewHolder.getPosition());
                    // Turned on after the callback and followed by a full refresh, so every row,
                    // not just this one, rebinds with its delete icon visible.
                    bDelIconShow = true;
                    notifyDataSetChanged();
                    NBSActionInstrumentation.onLongClickEventExit();
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return historyAccountData.size();
    }
    public HistoryAccount getItem(int pos){
        return historyAccountData.get(pos);
    }

    /**
     * Does not refresh the list; callers must notify the adapter for visible rows to change.
     */
    public void setDeleteIconState(boolean isShow){
        bDelIconShow = isShow;
    }

    public void removeData(int position) {
        Log.i(tag,"position: "+position + ",size: "+historyAccountData.size());
        // position must be within the list, else List.remove throws IndexOutOfBoundsException
        // before any notification.
        historyAccountData.remove(position);
        notifyItemRemoved(position);
    }

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    private OnItemClickListener mOnItemClickListener;
}
