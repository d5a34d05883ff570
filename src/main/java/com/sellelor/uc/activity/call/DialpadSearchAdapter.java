/*
 * A RecyclerView adapter for dialpad search results, mixing CallRecord and PhoneContacter items in
 * one list. Both kinds use the same item layout, and the current keyword is highlighted in the
 * bound text through TextUtil. Item clicks are forwarded to a SearchItemListener with the holder's
 * adapter position, and the caller resolves the item with getItem. The list is replaced wholesale
 * through setDataSet. The keyword is set separately and only takes effect on later binds.
 */
package com.sellelor.uc.activity.call;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.TextUtil;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.List;

public class DialpadSearchAdapter extends RecyclerView.Adapter {
    private static final String TAG = "DialpadSearchAdapter";

    private Context context;
    /**
     * Holds call records and phone contacters side by side. Items of any other type are logged and
     * left unbound.
     */
    private List<Object> dataList;
    /**
     * getItemViewType returns these codes, but onCreateViewHolder ignores them and inflates one
     * layout for both.
     */
    private static final int VIEW_TYPE_LOCALADDR = 1;
    private static final int VIEW_TYPE_CALLRECORD = 2;

    private String keyword;
    private SearchItemListener listener;

    public DialpadSearchAdapter(Context context) {
        this.context = context;
        dataList = new ArrayList<Object>(0);
    }

    @NBSInstrumented
    public class ViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
        public TextView titleTV;
        public TextView contentTV;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTV = (TextView) itemView.findViewById(R.id.dialpad_item_title_tv);
            contentTV = (TextView) itemView.findViewById(R.id.dialpad_item_content_tv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            NBSActionInstrumentation.onClickEventEnter(v, this);
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during layout changes.
                // getItem turns that into null.
                listener.onItemClick(v, this.getAdapterPosition());
            } else {
                LogUtil.w(TAG, "onClick->unexpected listener null");
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.call_dialpad_search_item, parent,
            false);
        ViewHolder holder = new ViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder is cast to this adapter's ViewHolder, the only type onCreateViewHolder
        // creates.
        Object item = getItem(position);
        if (item instanceof CallRecord) {
            setItemValue((ViewHolder) holder, (CallRecord) item);
        } else if (item instanceof PhoneContacter) {
            setItemValue((ViewHolder) holder, (PhoneContacter) item);
        } else {
            LogUtil.w(TAG, "onBindViewHolder->Unknown item type: %s", item);
        }
    }

    private void setItemValue(ViewHolder holder, CallRecord item) {
        TextUtil.setHighlightText(holder.titleTV, item.userName, keyword);
        // Unknown-number records show only the title line. The content row is set visible again in
        // the other branch because holders are reused.
        if (item.isUnknownNumberRecord()) {
            holder.contentTV.setVisibility(View.GONE);
        } else {
            holder.contentTV.setVisibility(View.VISIBLE);
            TextUtil.setHighlightText(holder.contentTV, item.phoneNumber, keyword);
        }
    }

    private void setItemValue(ViewHolder holder, PhoneContacter pContacter) {
        holder.titleTV.setText(pContacter.getDisplayName());
        // Uses the contacter's search number when it has one, otherwise the string of all its
        // mobile numbers. Either one gets the keyword highlight.
        String numStr =
            (pContacter.getSearchNumber() != null ? pContacter.getSearchNumber()
                : pContacter.getAllMobileNumberStr());
        TextUtil.setHighlightText(holder.contentTV, numStr, keyword);
    }

    /**
     * Returns null for any index outside the list instead of throwing.
     */
    public Object getItem(int position) {
        return (position >= 0 && position < getItemCount()) ? dataList.get(position) : null;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // Everything that is not a CallRecord, including null, reports as the local-address type.
        return (item instanceof CallRecord) ? VIEW_TYPE_CALLRECORD : VIEW_TYPE_LOCALADDR;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Copies the given items into the adapter's own list and refreshes. A null argument is logged
     * and the current data kept.
     */
    public void setDataSet(List<Object> objects) {
        if (objects == null) {
            LogUtil.i(TAG, "setDataset->param of objects null");
            return;
        }
        dataList.clear();
        dataList.addAll(objects);
        this.notifyDataSetChanged();
    }

    /**
     * Unlike setDataSet, this also drops the highlight keyword.
     */
    public void clear() {
        keyword = null;
        dataList.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying observers and drops the context, which onCreateViewHolder
     * needs in order to inflate.
     */
    public void recycle() {
        dataList.clear();
        context = null;
    }

    /**
     * Does not refresh. The new keyword shows only when rows are bound again, for example after
     * setDataSet.
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setListener(SearchItemListener listener) {
        this.listener = listener;
    }

    public interface SearchItemListener {
        void onItemClick(View view, int position);
    }
}
