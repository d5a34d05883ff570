/*
 * Adapts a list of voice-recording entries to list rows, keeping the entries in its own dataList
 * rather than in ArrayAdapter's internal storage. The count, lookup, add, remove and clear
 * overrides all read or change that list and then refresh the view. getView inflates the item
 * layout once per new row and caches its views in a SoundRecordHolder stored as the view tag. It
 * binds the title, duration and insert time, and resets the playback controls for every row it
 * binds. One shared SoundRecordItemListener is attached to every row's buttons and seek bar.
 */
package com.sellelor.uc.activity.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.call.SoundRecordBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * Title: 录音adapter
 * </p>
 */
public class SoundRecordAdapter extends ArrayAdapter<SoundRecordBean> {
    private static final String TAG = "SoundRecordAdapter";
    
    /**
     * Backing store for all rows; the superclass is built without a list, so every getter and
     * mutator here must go through this field instead.
     */
    private List<SoundRecordBean> dataList = new ArrayList<SoundRecordBean>();
    /**
     * Shared by all rows, so the listener has to tell rows apart from the view or seek bar it is
     * handed.
     */
    private SoundRecordItemListener itemListener;
    
    /**
     * Resource id 0 is passed because getView inflates its own layout and never uses the
     * superclass row inflation.
     */
    public SoundRecordAdapter(Context context, SoundRecordItemListener listener) {
        super(context, 0);
        itemListener = listener;
    }
    
    /**
     * <p>
     * Title: 录音中心适配listener接口类型,包含 播放 转发 删除 保存 滑动listener<br>
     * 滑动listener主要处理滑动进度条后拖动播放时间
     * </p>
     * 
     */
    public interface SoundRecordItemListener extends SeekBar.OnSeekBarChangeListener, View.OnClickListener {
        
    }
    
    @Override
    public void remove(SoundRecordBean object) {
        // List.remove drops only the first element equal to object; if none matches, the list is
        // unchanged but the view is still refreshed.
        dataList.remove(object);
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        // The list view asks this for its row count, so it must agree with dataList and not with
        // the empty superclass storage.
        return dataList.size();
    }
    
    @Override
    public SoundRecordBean getItem(int position) {
        // Out-of-range positions give null instead of throwing, e.g. position 3 with three entries
        // returns null.
        return position >= 0 && position < getCount() ? dataList.get(position) : null;
    }
    
    @Override
    public int getPosition(SoundRecordBean item) {
        // Null or an absent item both give -1, using indexOf's equals match.
        return item == null ? -1 : dataList.indexOf(item);
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id shifts when entries before it are added or
        // removed.
        return position;
    }
    
    @Override
    public void addAll(Collection<? extends SoundRecordBean> collection) {
        // Appends after the existing entries; setDataSet is the replacing variant.
        dataList.addAll(collection);
        notifyDataSetChanged();
    }
    
    public void setDataSet(Collection<? extends SoundRecordBean> collection) {
        // Clearing first makes the given collection the whole content rather than an addition.
        dataList.clear();
        dataList.addAll(collection);
        notifyDataSetChanged();
    }
    
    @Override
    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Empties and then drops the list; after this dataList is null, so nothing that reads it
     * should run.
     */
    public void recycle() {
        if (dataList != null) {
            dataList.clear();
            dataList = null;
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SoundRecordHolder mHolder = null;
        
        if (convertView == null) {
            // Inflated with no parent, so the root's layout attributes are not resolved against
            // the list at this point.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.call_sound_record_item, null, false);
            
            // The holder is created and the listener wired only for a newly inflated row; recycled
            // rows keep both through the view tag.
            mHolder = new SoundRecordHolder();
            //根视图
            mHolder.bottomArea = convertView.findViewById(R.id.call_sound_item_bottom_area);
            
            //基本信息
            mHolder.titleTV = (TextView) convertView.findViewById(R.id.call_sound_item_title_tv);
            mHolder.contentTV = (TextView) convertView.findViewById(R.id.call_sound_item_content_tv);
            mHolder.timeTV = (TextView) convertView.findViewById(R.id.call_sound_item_time_tv);
            
            //播放控制区
            mHolder.playBtn = (ImageView) convertView.findViewById(R.id.call_sound_item_play_btn);
            mHolder.seekBar = (SeekBar) convertView.findViewById(R.id.call_sound_item_progress_bar);
            mHolder.playTimeTV = (TextView) convertView.findViewById(R.id.call_sound_item_play_time_tv);
            
            // 更多操作区
            mHolder.saveYunpanBtn = (ImageView) convertView.findViewById(R.id.call_sound_item_saveynnku_btn);
            mHolder.forwardBtn = (ImageView) convertView.findViewById(R.id.call_sound_item_forward_btn);
            mHolder.delBtn = (ImageView) convertView.findViewById(R.id.call_sound_item_del_btn);
            
            mHolder.setListener(itemListener);
            convertView.setTag(mHolder);
        } else {
            // A recycled row: the views were already looked up when it was first inflated, so only
            // the data binding below runs again.
            mHolder = (SoundRecordHolder) convertView.getTag();
        }
        
        //获取数据
        SoundRecordBean bean = getItem(position);
        // Titles are 1-based, e.g. position 0 shows entry 1.
        int idx = position + 1;
        // record_ms is parsed as seconds and scaled to milliseconds, with 0 passed as the parse
        // fallback, e.g. "12.5" gives 12500.
        int durationMs = (int) (StringUtil.parseStringToFloat(bean.record_ms, 0f) * 1000f);
        
        //设置基本信息
        String contentTemp = getContext().getString(R.string.call_sound_record_item_duration_desc,
                DateUtil.formatSecondDuration(durationMs));
        // Title and content are rebuilt on each bind because a recycled row still shows the
        // previous entry's text.
        mHolder.titleTV.setText(getContext().getString(R.string.call_sound_record_item_title, idx));
        mHolder.contentTV.setText(contentTemp);
        mHolder.timeTV.setText(bean.insert_time);
        
        //设置播放控制区
        mHolder.playTimeTV.setText(DateUtil.formatSecondDuration(0L));
        // The seek bar range is in milliseconds, so progress values from the listener are
        // millisecond offsets, e.g. 0 to 12500.
        mHolder.seekBar.setMax(durationMs);
        // Resetting progress and the time text keeps a recycled row from showing another entry's
        // playback position.
        mHolder.seekBar.setProgress(0);
        return convertView;
    }
    
    /**
     * <p>
     * Title: 每个录音中心item类型holder<br>
     *        包含此item内部所有view
     * </p>
     * 
     */
    public class SoundRecordHolder {
        //根视图
        public View bottomArea;
        
        //基本信息
        public TextView titleTV, contentTV, timeTV;
        
        // 播放控制区
        public ImageView playBtn;
        public TextView playTimeTV;
        public SeekBar seekBar;
        
        // 更多操作区
        public ImageView forwardBtn, delBtn, saveYunpanBtn;
        
        /**
         * All four buttons share the click listener and the seek bar its change listener; it is
         * called once, right after the views are found.
         */
        public void setListener(SoundRecordItemListener listener) {
            forwardBtn.setOnClickListener(listener);
            delBtn.setOnClickListener(listener);
            saveYunpanBtn.setOnClickListener(listener);
            playBtn.setOnClickListener(listener);
            seekBar.setOnSeekBarChangeListener(listener);
        }
        
        /**
         * <p>
         * Title: 更新item底部区域的显示状态,包括播放控制区和更多操作区
         * </p>
         */
        public void updateBottomAreaState(boolean isPlay) {
            // Both states set the same icon and reset the time and progress to zero; only the
            // bottom area's visibility differs, e.g. isPlay true shows it and false hides it.
            if (isPlay) {
                //播放状态
                playBtn.setImageResource(R.drawable.record_play_receive);
                playTimeTV.setText(DateUtil.formatSecondDuration(0L));//表示播放进度的tv重置为0
                bottomArea.setVisibility(View.VISIBLE);
                seekBar.setProgress(0);
            } else {
                // 正常状态
                playBtn.setImageResource(R.drawable.record_play_receive);//表示播放状态的按钮图标
                playTimeTV.setText(DateUtil.formatSecondDuration(0L));//表示播放进度的tv重置为0
                bottomArea.setVisibility(View.GONE);
                seekBar.setProgress(0);
            }
        }
    }
    
}
