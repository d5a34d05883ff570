/*
 * Backs a list of people whose conferences can be viewed, with one row per Contacter, and marks
 * the row whose userID matches the last selection. Rows are inflated from the given layout, and a
 * holder kept in each view's tag caches the text and tick views. getView refills recycled rows.
 * updateSelected and update change the adapter's state and then call notifyDataSetChanged so the
 * list redraws.
 */
package com.sellelor.uc.activity.conf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.biz.contact.Contacter;

import java.util.List;

public class ConfShareAdapter extends BaseAdapter {

    /**
     * 视图的上下文环境
     */
    private Context context;
    
    /**
     * 视图资源ID
     */
    private int resourceId;
    
    /**
     * 分享人员信息列表
     */
    private List<Contacter> shareUserList;  
    
    /**
     * 选中的ID
     */
    private int selectUserId;
    
    /**
     * 构造函数
     * @param context 视图的上下文
     * @param resourceId 视图资源ID
     * @param shareUserList 分享人员信息列表
     */
    public ConfShareAdapter(Context context, int resourceId, List<Contacter> shareUserList){
    	this.context = context;
        this.resourceId = resourceId;
        this.shareUserList = shareUserList;
    }
    
    /**
     * 更新选中的ID，如果与之前选定的ID相同，则不处理
     * @param position 被点击选中的当前位置
     */
    public void updateSelected(int position){
    	// selectUserId starts at 0, so until the first call no row shows a tick unless some
    	// contact has userID 0. Clicking the row that is already selected skips the redraw.
    	if(shareUserList.get(position).userID != selectUserId){
    		selectUserId = shareUserList.get(position).userID;
    		this.notifyDataSetChanged();
    	}
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return shareUserList.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
    	return shareUserList.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
    	// The row position doubles as the item id, so an id points at a different contact after
    	// update swaps in another list.
    	return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is none to recycle. A recycled view already carries
        // its holder in its tag, and the cast below depends on that.
        if(convertView==null){
        	convertView = createView();
        }
        
        ConfShareHolder confShareHolder = (ConfShareHolder)convertView.getTag();
        Contacter contactor = shareUserList.get(position);
        String title = "";
        // Row 0 always gets the own-conferences title, whatever contact sits there. For a list
        // [self, B], row 0 shows that title and row 1 shows B's realName in the whos_conferences
        // format.
        if(position == 0){
        	// 第一个视图都显示 我自己的会议
        	title = context.getString(R.string.my_conferences);
        }else{
        	// 其他的显示为 xxx 的会议
        	title = String.format(context.getString(R.string.whos_conferences), contactor.realName);
        }
        confShareHolder.nameTV.setText(title);
        // Visibility is set in both branches because a recycled row may still show the tick of the
        // row it held before.
        if(contactor.userID == selectUserId){
        	confShareHolder.selectedIV.setVisibility(View.VISIBLE);
        }else{
        	confShareHolder.selectedIV.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * 创建分享人员列表中的每项视图
     * @return 创建好的每项视图
     */
    private View createView(){
    	// The layout is inflated without a parent, so layout params on the root of resourceId are
    	// not applied.
    	View view = LayoutInflater.from(context).inflate(resourceId,null);
        ConfShareHolder confShareHolder = new ConfShareHolder();
        confShareHolder.nameTV = (TextView)view.findViewById(R.id.tv_text);
        confShareHolder.selectedIV = (ImageView)view.findViewById(R.id.conf_share_selected_iv);
        view.setTag(confShareHolder);
        return view;
    }
    
    public final class ConfShareHolder{  
        TextView nameTV; 
        ImageView selectedIV;
    }

	/**
	 * 更新列表
	 * @param shareUserList 更新的列表数据
	 */
	public void update(List<Contacter> shareUserList){
		// Only the list reference is replaced and selectUserId is kept, so the tick moves to
		// whichever new row has that userID.
		this.shareUserList = shareUserList;
		this.notifyDataSetChanged();
	}
	

}
