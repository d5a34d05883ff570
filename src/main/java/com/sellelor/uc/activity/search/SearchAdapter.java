/*
 * Backs search result lists that mix object types, choosing a row holder class for each item by
 * its runtime type. Callers either replace the list with update or append pages with setData, and
 * both refresh the list. getView maps each item to one of eleven view-type codes. It reuses the
 * recycled row's holder when reuse is allowed and the holder class matches, and otherwise creates
 * a new holder and row. It then hands the holder the keyword, the item and its listener setup.
 * clear empties the data and drops the context and SearchFrom references.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.biz.appcenter.BBSBoardMsg;
import com.sellelor.uc.biz.appcenter.BBSContent;
import com.sellelor.uc.biz.call.CallRecord;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.Department;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.contact.HighLevelTag;
import com.sellelor.uc.biz.contact.PhoneContacter;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.settings.CountryCode;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索返回结果适配器
 * 
 */
public class SearchAdapter extends BaseAdapter
{
    
    private static final String TAG = SearchAdapter.class.getSimpleName();
    
    /**
     * View-type codes run from 0 to 10, and getViewTypeCount returns 11 to cover them. An item
     * matching none of them gets -1.
     */
    private static final int TAG_CONTACTER = 0;
    
    private static final int TAG_DISCUSSION = 1;
    
    private static final int TAG_SESSIONINFO = 2;
    
    private static final int TAG_CONFERENCE = 3;
    
    private static final int TAG_CALL_RECORD = 4;
    
    private static final int TAG_PHONEBOOK = 5;
    
    private static final int TAG_COUNTRYCODE = 6;
    
    private static final int TAG_ORG = 7;
    
    private static final int TAG_HIGHLEVEL_TAG = 8;
    
    private static final int TAG_BROADCAST = 9;
    
    private static final int TAG_BBS_CONTENT = 10;
    
    private Context mContext;
    
    private String keyWord;
    
    /**
     * Null until the first update or setData. getCount and getItem treat null as empty.
     */
    private List<Object> dataList;
    
    private SearchFrom searchFrom;
    
    // 是否显示时间
    private boolean showTime = true;
    
    /**
     * True when the search source is a session search. It is passed to the contact, discussion,
     * session and conference holders.
     */
    boolean isSearchFromMsg;
    
    boolean isSearchSingleItem;
    
    /**
     * Whether recycled rows may be reused: true unless this is a session search whose scope is not
     * a single item.
     */
    boolean temp;
    
    public SearchAdapter(Context context, SearchFrom searchFrom)
    {
        this.mContext = context;
        this.searchFrom = searchFrom;
        // searchFrom must be non-null here, since its scope is read to set both flags.
        isSearchFromMsg = searchFrom instanceof SearchFromSession;
        isSearchSingleItem = searchFrom.getScope().isSearchSingleItem();
        temp = !isSearchFromMsg || isSearchSingleItem;
    }
    
    public List<Object> getData()
    {
        return dataList;
    }
    
    public void update(List newDataList)
    {
        // Replaces the list, turning null into an empty list. The caller's list object is stored
        // directly, not copied.
        dataList = newDataList == null ? new ArrayList(0) : newDataList;
        notifyDataSetChanged();
        
    }
    
    // 添加数据
    public void setData(List<Object> newDataList)
    {
        // Appends to the list. A null argument adds nothing but still refreshes the list.
        if (dataList == null)
        {
            dataList = new ArrayList();
        }
        dataList.addAll(newDataList == null ? new ArrayList(0) : newDataList);
        notifyDataSetChanged();
    }
    
    public void setNoneResult()
    {
        // Empties the list in place and refreshes. A null list stays null.
        if (dataList != null)
        {
            dataList.clear();
        }
        notifyDataSetChanged();
    }
    
    /**
     * 获取item个数
     */
    @Override
    public int getCount()
    {
        return dataList != null ? dataList.size() : 0;
    }
    
    @Override
    public int getItemViewType(int position)
    {
        // The type comes from the item at the position. An out-of-range position gives a null item
        // and therefore -1.
        Object item = getItem(position);
        return getItemViewType(item);
    }
    
    @Override
    public int getViewTypeCount()
    {
        return 11;
    }
    
    /**
     * 获取item视图类型
     */
    private int getItemViewType(Object item)
    {
        // Checks run in a fixed order and the first match wins, so an object that is an instance
        // of several listed classes gets the earliest code.
        int viewType = -1;
        if (item instanceof Contacter)
        {
            viewType = TAG_CONTACTER;
        }
        else if (item instanceof Discussion)
        {
            viewType = TAG_DISCUSSION;
        }
        else if (item instanceof SessionInfo)
        {
            viewType = TAG_SESSIONINFO;
        }
        else if (item instanceof Conference)
        {
            viewType = TAG_CONFERENCE;
        }
        else if (item instanceof CallRecord)
        {
            viewType = TAG_CALL_RECORD;
        }
        else if (item instanceof PhoneContacter)
        {
            viewType = TAG_PHONEBOOK;
        }
        else if (item instanceof CountryCode)
        {
            viewType = TAG_COUNTRYCODE;
        }
        else if (item instanceof Department)
        {
            viewType = TAG_ORG;
        }
        else if (item instanceof HighLevelTag.Value)
        {
            viewType = TAG_HIGHLEVEL_TAG;
        }
        else if (item instanceof BBSBoardMsg)
        {
            viewType = TAG_BROADCAST;
        }
        else if (item instanceof BBSContent)
        {
            viewType = TAG_BBS_CONTENT;
        }
        return viewType;
    }
    
    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#areAllItemsEnabled()
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    };
    
    @Override
    public Object getItem(int position)
    {
        // Out-of-range positions return null instead of throwing. getView then renders an empty
        // View for them.
        return position >= 0 && position < getCount() ? dataList.get(position) : null;
    }
    
    //获取item的位置
    public int getPosition(Object item)
    {
        // Returns -1 when there is no list or the item is absent. Matching uses equals.
        return dataList != null ? dataList.indexOf(item) : -1;
    }
    
    @Override
    public long getItemId(int position)
    {
        // The row ID is the position, so IDs shift when data is replaced.
        return position;
    }
    
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }
    
    /**
     * initial listview item view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;
        SearchHolder holder = null;
        Object item = getItem(position);
        final int type = getItemViewType(item);
        
        // The recycled row's holder is read only when reuse is allowed. Otherwise every row gets a
        // new holder and view.
        if (temp)
        {
            if (convertView != null)
            {
                holder = (SearchHolder)convertView.getTag();
            }
        }
        switch (type)
        {
            case TAG_CONTACTER:
                // Reuse needs the recycled holder to be of the right class. A null or different
                // holder means both a new holder and a new row view.
                if (!(holder instanceof ContacterHolder))
                {
                    holder = new ContacterHolder(isSearchFromMsg);
                    convertView = holder.createItemView(mContext);
                }
                break;
            case TAG_DISCUSSION:
                if (!(holder instanceof DiscussionHolder))
                {
                    holder = new DiscussionHolder(isSearchFromMsg);
                    convertView = holder.createItemView(mContext);
                }
                break;
            case TAG_CALL_RECORD:
                if (!(holder instanceof CallRecordHolder))
                {
                    holder = new CallRecordHolder();
                    convertView = holder.createItemView(mContext);
                }
                break;
            case TAG_SESSIONINFO:
                // Session holders receive the show-person and show-time settings only when
                // created, so a later setShowTime call affects only new rows.
                if (!(holder instanceof SessionHolder))
                {
                    holder = new SessionHolder(isSearchFromMsg);
                    SessionHolder h = (SessionHolder)holder;
                    h.setShowPerson(searchFrom.isShowPerson());
                    h.setShowTime(isShowTime());
                    convertView = holder.createItemView(mContext);
                }
                break;
            case TAG_CONFERENCE:
                if (!(holder instanceof ConferenceHolder))
                {
                    holder = new ConferenceHolder(isSearchFromMsg);
                    convertView = holder.createItemView(mContext);
                }
                break;
            case TAG_PHONEBOOK:
                if (!(holder instanceof PhoneBookHolder))
                {
                    holder = new PhoneBookHolder();
                    convertView = holder.createItemView(mContext);
                }
                break;
            case TAG_COUNTRYCODE:
                if (!(holder instanceof CountryCodeHolder))
                {
                    holder = new CountryCodeHolder(searchFrom);
                    convertView = holder.createItemView(mContext);
                }
                break;
            // Department and high-level tag rows are rebuilt on every call and never reused.
            case TAG_ORG:
                holder = new OrgHolder();
                convertView = holder.createItemView(mContext);
                break;
            case TAG_HIGHLEVEL_TAG:
                holder = new HighLevelTagHolder();
                convertView = holder.createItemView(mContext);
                break;
            case TAG_BROADCAST:
                if (!(holder instanceof BBSBoardMsgHolder))
                {
                    holder = new BBSBoardMsgHolder();
                    convertView = holder.createItemView(mContext);
                }
                break;
            case TAG_BBS_CONTENT:
                if (!(holder instanceof BBSContentHolder))
                {
                    holder = new BBSContentHolder();
                    convertView = holder.createItemView(mContext);
                }
                break;
            // Unknown types only log here. Any holder read from a recycled row is left in place.
            default:
                LogUtil.w(TAG, "getView->unknown tag type: %d, %s", type, item);
                break;
        }
        
        // The keyword is set before the value so the highlighting can use it. With no holder, a
        // plain empty View is returned so the list never gets null.
        if (holder != null)
        {
            holder.setKeyword(keyWord);
            holder.setItemValue(mContext, item);
            holder.setItemListener(item);
        }
        else
        {
            convertView = new View(mContext);
        }
        view = convertView;
        return view;
    }
    
    public String getKeyWord()
    {
        return keyWord;
    }
    
    public void setKeyWord(String keyWord)
    {
        this.keyWord = keyWord;
    }
    
    public boolean isShowTime()
    {
        return showTime;
    }
    
    public void setShowTime(boolean showTime)
    {
        this.showTime = showTime;
    }
    
    /**
     * 清除持有引用及数据
     */
    public void clear()
    {
        // Empties the data in place without refreshing the list, and drops the context and search
        // source.
        if (dataList != null)
        {
            dataList.clear();
        }
        searchFrom = null;
        mContext = null;
    }
}
