/*
 * Feeds a ListView with version-history rows, or with one placeholder row when the list given to
 * the constructor is empty. isEmpty is fixed in the constructor from the list's size at that
 * moment. getView binds each recycled row through a ViewHolder and stamps the row's position into
 * the tags of its clickable views. The click handlers read that tag back: look and revert clicks
 * go to the HistoryListItemListener, and the info button calls toggle on the row's
 * AnimationFrameLayout. Every finished row, including the placeholder, is returned through the
 * superclass getView.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.animation.AnimationFrameLayout;
import com.velvovik.cloud.animation.AnimationItemAdapter;
import com.velvovik.cloud.data.HistoryData;
import com.velvovik.cloud.net.ImageLoader;
import com.velvovik.library.util.DebugFlag;
import com.velvovik.library.util.Util;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;

@NBSInstrumented
public class HistoryAdapter extends AnimationItemAdapter implements View.OnClickListener {
    /**
     * Receives the adapter, the clicked view and the row position read from that view's tag.
     */
    public interface HistoryListItemListener {
        void onItemClick(HistoryAdapter adapter, View v, int id);
    }

    private static class ViewHolder {
        private ImageView avatar;
        private TextView act;
        private TextView version;
        private TextView size;
        private TextView dateline;
        private Button mBtn_Info;
        private View mLook;
        private View mRevert;
        private AnimationFrameLayout mAnimationFrameLayout;
        private View mFootOffset;
        private View mDivider;
    }

    private LayoutInflater mInflater;
    /**
     * Set once in the constructor, so getCount, getItem and getView stay in placeholder mode even
     * if the list fills later.
     */
    private boolean isEmpty;
    private ArrayList<HistoryData> mList;
    private HistoryListItemListener mListener;
    private Context mContext;
    private static final int EMPTY_COUNT = 1;

    public HistoryAdapter(final Context _context, final ArrayList<HistoryData> _list,
			  HistoryListItemListener listener, ListView mListView) {
        super(mListView);
        mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = _list;
        isEmpty = _list.size() == 0;
        mContext = _context;

        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The instrumentation enter and exit calls bracket the handler body; the listener call
        // happens between them.
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (mListener != null) {
            // The tag is the row position set in getView; the cast fails if a view without an
            // Integer tag is routed here.
            int position = ((Integer) v.getTag());
            mListener.onItemClick(HistoryAdapter.this, v, position);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Reports one row in empty mode so the ListView asks getView for the placeholder.
        return isEmpty ? EMPTY_COUNT : mList.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // Returns null for the placeholder row, so callers cannot tell it apart from a missing
        // item.
        return (isEmpty || mList == null) ? null : mList.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (isEmpty) {
            // The placeholder layout is inflated fresh on each call, ignoring convertView, so no
            // ViewHolder tag is involved.
            convertView = mInflater.inflate(R.layout.empty_for_history_remark, null);
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.color_f));

            TextView tv_emptyView = (TextView) convertView.findViewById(R.id.empty);
            tv_emptyView.setText(R.string.tip_no_history);

            return super.getView(position, convertView, parent);
        }

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.info_desc, null);

            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.file_history_avatar_iv);
            holder.act = (TextView) convertView.findViewById(R.id.file_history_title_tv);
            holder.version = (TextView) convertView.findViewById(R.id.file_history_version_tv);
            holder.size = (TextView) convertView.findViewById(R.id.file_history_size_tv);
            holder.dateline = (TextView) convertView.findViewById(R.id.file_history_dateline_tv);
            holder.mBtn_Info = (Button) convertView.findViewById(R.id.file_item_dropdown_btn);
            holder.mLook = convertView.findViewById(R.id.file_item_drop_down_control_look);
            holder.mRevert = convertView.findViewById(R.id.file_item_drop_down_control_revert);
            holder.mAnimationFrameLayout = (AnimationFrameLayout) convertView.findViewById(R.id.animation_frame_layout);
            holder.mFootOffset = convertView.findViewById(R.id.file_item_foot_offset_view);
            holder.mDivider = convertView.findViewById(R.id.item_divider);

            // Without a listener the drop-down controls are hidden and no click handlers are
            // attached, so the tag-reading handlers never run for these rows.
            if (mListener == null) {
                ((View) convertView.findViewById(R.id.file_item_drop_control)).setVisibility(View.GONE);
            } else {
				holder.mAnimationFrameLayout.setListener(this);
                holder.mLook.setOnClickListener(this);
                holder.mRevert.setOnClickListener(this);

				// A final copy of the holder lets the anonymous listener reach this row's
				// animation layout.
				final ViewHolder holder1 = holder;
                holder.mBtn_Info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSActionInstrumentation.onClickEventEnter(v, this);
                        // This local position shadows getView's parameter and comes from the tag,
                        // so a recycled row toggles its current position.
                        int position = ((Integer) v.getTag());
						toggle(holder1.mAnimationFrameLayout, position);
                        NBSActionInstrumentation.onClickEventExit();
                    }
                });

            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Tags are reset on every bind because recycled views keep the previous row's position.
        holder.mBtn_Info.setTag(position);
        holder.mLook.setTag(position);
        holder.mRevert.setTag(position);
        holder.mAnimationFrameLayout.setTag(position);

        HistoryData data = mList.get(position);

        if (position == 0) {
            DebugFlag.logBugTracer("history data:" + data.getFileSize());
        }
		int size = mList.size();
		// Only the last row hides its divider and shows the foot spacer; every other row reverses
		// both.
		if (size - 1 == position) {
            holder.mDivider.setVisibility(View.INVISIBLE);
			holder.mFootOffset.setVisibility(View.VISIBLE);
		} else {
            holder.mDivider.setVisibility(View.VISIBLE);
			holder.mFootOffset.setVisibility(View.GONE);
		}

		String str = String.format(mContext.getString(data.getDir() == 1 ? R.string.format_act_of_folder : R.string.format_act_of_file), data.getMemberName(), data.getAct());
		// The bold span starts one character past the member name and covers the act. For name
		// "Ann" and act "edit", the span runs from index 4 to 8. This holds only when the
		// formatted text begins with the name followed by one character.
		int startIndex = data.getMemberName().length() + 1;
		int endIndex = startIndex + data.getAct().length();

		int color_blue;
		// An act equal to the localized "add" string is colored green; every other act is blue.
		if (data.getAct().equals(mContext.getString(R.string.add))) {
			color_blue = R.color.color_green;
		} else {
			color_blue = R.color.color_blue;
		}
		SpannableStringBuilder style = Util.getSpecifyString(str, mContext.getResources().getColor(color_blue), Typeface.BOLD, startIndex, endIndex);
		holder.act.setText(style);

        String version = data.getVersion() + "";
        holder.version.setText(String.format(mContext.getString(R.string.history_item_version), version));
        holder.size.setText(Util.formatFileSize(mContext, data.getFileSize()) + ",");
        // Scaling by the long literal 1000L treats the dateline as seconds and passes milliseconds
        // on, with the product computed as a long.
        holder.dateline.setText(Util.formateTime(data.getDateline() * 1000L, "yyyy-MM-dd HH:mm", mContext));
        ImageLoader.getInstance().loadImage(mContext, data, holder.avatar);

        return super.getView(position, convertView, parent);
    }
}
