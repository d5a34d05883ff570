/*
 * Shows meeting summaries, recordings and shared documents in a list backed by the caller's own
 * List rather than ArrayAdapter's internal storage. getCount, getItem and the add, addAll, remove
 * and setDataSet overrides all work on mSummsryList, and the changing ones call
 * notifyDataSetChanged. Changes made through the adapter therefore also change the caller's list.
 * getView binds one row layout, choosing the time label by whether the item was updated and the
 * subject and media box by the item's type, and looks up the creator's name through ContacterMgr.
 * Rows are inflated through the context cast to Activity, so that context must be an Activity.
 */
package com.sellelor.uc.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ImageUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.ConfSummary;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.ConfVideoInfo;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * function: 会议摘要列表adapter
 * module:   会话
 */
@NBSInstrumented
public class ConfSummaryAdapter extends ArrayAdapter<ConfSummary> {

    public static final String TAG = ConfSummaryAdapter.class.getSimpleName();

    /**
     * The same list object the caller passed in; it is not copied.
     */
    List<ConfSummary> mSummsryList;

    Context mContext;
    boolean isRecurrent;

    /**
     * Leaves the list and context unset, so getCount reports 0.
     */
    public ConfSummaryAdapter(Context context, int resource)
    {
        super(context, R.layout.conf_summary_list_item);
    }

    /**
     * isRecurrent makes getView add the meeting date to summary subjects.
     */
    public ConfSummaryAdapter(Context context, List<ConfSummary> summsryList , boolean isRecurrent) {
        super(context, R.layout.conf_summary_list_item);
        this.mContext = context;
        this.mSummsryList = summsryList;
        this.isRecurrent = isRecurrent;
    }

    @Override
    public int getCount() {
        return mSummsryList!=null? mSummsryList.size():0;
    }

    @Override
    public ConfSummary getItem(int position) {
        return position >= 0 && position < getCount() ? mSummsryList.get(position) : null;
    }

    @Override
    public void add(ConfSummary object) {
        // Null is ignored. An item equal to one in the list, by equals, replaces it in place;
        // otherwise it is appended.
        if(object != null){
            int index = this.mSummsryList.indexOf(object);
            if(index>=0){
                this.mSummsryList.set(index,object);
            }else{
                this.mSummsryList.add(object);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAll(Collection<? extends ConfSummary> collection) {
        // Null or empty input does nothing. Other items are appended without the replace check
        // that add does, so duplicates can appear.
        if(!VerifyUtil.isNullOrEmpty(collection)){
            this.mSummsryList.addAll(collection);
            notifyDataSetChanged();
        }
    }

    @Override
    public void remove(ConfSummary object) {
        if(object != null){
            this.mSummsryList.remove(object);
            notifyDataSetChanged();
        }
    }

    /**
     * update data set
     * @param collection data set to set
     */
    public void setDataSet(Collection<? extends ConfSummary> collection){
        // Null is treated as an empty collection, so it empties the list. Clearing also empties
        // the caller's list, since it is the same object.
        if(collection == null){
            collection = new ArrayList<>();
        }
        this.mSummsryList.clear();
        this.mSummsryList.addAll(collection);
        notifyDataSetChanged();
    }

    /**
     * Get summary by summary ID
     * @param contentId summary ID
     * @return summary with specified ID, otherwise null
     */
    public ConfSummary getItemById(long contentId) {
        // Linear scan that returns the first summary with that summaryId, or null.
        if(mSummsryList!=null){
            for(ConfSummary contentModel : mSummsryList){
                if(contentModel.summaryId == contentId){
                    return contentModel;
                }
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = createConverView();
        }

        ViewCache cache = (ViewCache) view.getTag();
        // Reads mSummsryList directly, so position must be inside the list.
        final ConfSummary csConfSummary = mSummsryList.get(position);

        // Times are in seconds. The cast to long happens before multiplying by 1000, since in int
        // any value over 2,147,483 would overflow.
        String timeTxt = DateUtil.formatSummaryUpdateTime(this.mContext, (long)csConfSummary.createTime * 1000);
        String updateTimeTxt = DateUtil.formatSummaryUpdateTime(this.mContext, ((long)csConfSummary.updateTime * 1000));

        String content;
        // Updated items show the update time and others the creation time, each through its own
        // label.
        if (csConfSummary.isUpdated()) {
            content = String.format(mContext.getString(R.string.chatoption_summary_update_label), updateTimeTxt);
        } else {
            content = String.format(mContext.getString(R.string.chatoption_summary_create_label), timeTxt);
        }
        cache.confSummaryTime.setText(content);
        String subject = "";

        if (csConfSummary.isConfRecordType()) { // 会议录像
            ConfVideoInfo confVideoInfo = csConfSummary.confVideoInfo;
            cache.record_rl.setVisibility(View.VISIBLE);
            cache.arrow.setVisibility(View.GONE);
            cache.record_rl.setBackgroundColor(mContext.getResources().getColor(R.color.chat_bar_border));

            // A thumbnail that decodes becomes the box background with the shadowed play icon; a
            // missing or undecodable one gets the no-shadow icon. The box's first child must be
            // the ImageView.
            if(!TextUtils.isEmpty(confVideoInfo.thumbnail)){
                Bitmap bitmap = ImageUtil.getThumbFromBase64Data(confVideoInfo.thumbnail);
                if (null != bitmap) {
                    cache.record_rl.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
                    ((ImageView) cache.record_rl.getChildAt(0)).setImageBitmap(NBSBitmapFactoryInstrumentation.decodeResource(this.mContext.getResources(), R.drawable.record));
                } else {
                    ((ImageView) cache.record_rl.getChildAt(0)).setImageBitmap(NBSBitmapFactoryInstrumentation.decodeResource(this.mContext.getResources(), R.drawable.record_no_shadow));
                }
            }else{
                ((ImageView) cache.record_rl.getChildAt(0)).setImageBitmap(NBSBitmapFactoryInstrumentation.decodeResource(this.mContext.getResources(), R.drawable.record_no_shadow));
            }

            // Length is in seconds and shown as mm:ss, each part zero-padded below 10, so 125
            // gives 02:05 and 605 gives 10:05. The box's second child must be this TextView; a
            // length of zero or less clears it.
            if (confVideoInfo.videoLength > 0) {
                int second = confVideoInfo.videoLength % 60;
                int min = confVideoInfo.videoLength / 60;

                ((TextView) cache.record_rl.getChildAt(1)).setText(
                    (min>9?min:"0"+min)+":"+(second>9?second:"0"+second)
                );
            } else {
                ((TextView) cache.record_rl.getChildAt(1)).setText("");
            }

            // Recordings use a fixed share label as their subject.
            subject =this.mContext.getString(R.string.project_team_confdoc_share_label);
        } else if (csConfSummary.isConfDocType() || csConfSummary.isCloudFileType()) { // 会议文档 云E盘分享
            // Document and cloud-file items use the document title and show the arrow instead of
            // the recording box.
            subject = csConfSummary.documentInfo.title;
            cache.record_rl.setVisibility(View.GONE);
            cache.arrow.setVisibility(View.VISIBLE);
        } else if (csConfSummary.isConfSummaryType()) { // 会议纪要
            if (isRecurrent) {
                // Recurring meetings append the meeting day in parentheses, so summaries of
                // different occurrences can be told apart.
                subject = mContext.getString(R.string.project_team_summary_share_label) + "(" + String.format(mContext.getString(R.string.project_team_summary_which_conf), DateUtil.getYearMonthDayWeekString(mContext, csConfSummary.startTime, false, false)) + ")";
            } else {
                subject =this.mContext.getString(R.string.project_team_summary_share_label);
            }

            cache.record_rl.setVisibility(View.GONE);
            cache.arrow.setVisibility(View.VISIBLE);
        }

        // An item matching none of the types keeps the empty subject.
        String creator = getCreatorName(csConfSummary.creator);
        cache.confSummaryCreator.setText(creator);
        cache.confSummarySubject.setText(subject);

        return view;
    }

    /**
     * Get creator name according to creator ID
     * @param creatorUserId creator ID
     * @return creator name
     */
    private String getCreatorName(int creatorUserId){
        // An unknown creator ID gives an empty name rather than null.
        String creatorName = "";
        Contacter c = ContacterMgr.getInstance().getContacter(creatorUserId);
        if(c != null){
            creatorName = c.realName;
        }
        return creatorName;
    }

    private View createConverView() {
        // The cast needs an Activity context. Widgets are looked up once and kept in the view's
        // tag for getView.
        View view = ((Activity) this.mContext).getLayoutInflater().inflate(R.layout.conf_summary_list_item, null);
        ViewCache cache = new ViewCache();
        cache.confSummaryTime = (TextView) view.findViewById(R.id.tv_summary_creattime);
        cache.confSummarySubject= (TextView) view.findViewById(R.id.tv_summary_title);
        cache.confSummaryCreator = (TextView) view.findViewById(R.id.tv_summary_creator);
        cache.record_rl = (RelativeLayout) view.findViewById(R.id.record_rl);
        cache.arrow = view.findViewById(R.id.contacter_card_arrow_iv);
        view.setTag(cache);

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same type, so any recycled view fits.
        return super.getItemViewType(position);
    }
    public class ViewCache {
        public TextView confSummaryTime;
        public TextView confSummarySubject;
        public TextView confSummaryCreator;
        public TextView confSummaryItemUnread;
        public RelativeLayout record_rl;
        public View arrow;
    }
}
