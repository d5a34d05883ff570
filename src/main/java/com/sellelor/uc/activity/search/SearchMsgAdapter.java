/*
 * Presents search results as one row per search scope. The adapter always reports a fixed set of
 * rows, one for each entry of scopePosMap, and each row is drawn by a SearchMsgHolder that shows
 * that scope's results in its own nested list. Results arrive as a map from a scope's data key to
 * a collection: update replaces the whole map, addAll appends to lists already held, and
 * setNoneResult empties it. getItem copies the collection stored under the row's data key, and
 * getView hands that copy, the scope and the current keyword to the row's holder. The keyword is
 * read only when rows are bound, so setKeyword belongs before the change notification that redraws
 * them.
 */
package com.sellelor.uc.activity.search;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.sellelor.uc.base.log.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchMsgAdapter extends ArrayAdapter<Object> implements SectionIndexer {
	public static final String TAG = "SearchMsgAdapter";

    private static final int SEARCH_POSITION_CALL_RECORD = 0;
    private static final int SEARCH_POSITION_CONTACTER = 1;
    private static final int SEARCH_POSITION_DISCUSSION = 2;
    private static final int SEARCH_POSITION_MULTICHAT = 3;
    private static final int SEARCH_POSITION_ORG = 4;
    private static final int SEARCH_POSITION_CONFERENCE = 5;
    private static final int SEARCH_POSITION_CLOUD_GROUP = 6;
    private static final int SEARCH_POSITION_MESSAGE = 7;
    private static final int SEARCH_POSITION_PHONE_CONTACT = 8;
    private static final int SEARCH_POSITION_HIGH_LEVEL_TAG_POSITION = 9;
    private static final int SEARCH_POSITION_HIGH_LEVEL_TAG_REGION = 10;
    private static final int SEARCH_POSITION_BROADCAST = 11;
    private static final int SEARCH_POSITION_BBS = 12;
	/**
	 * Maps row position to scope type. It holds 13 entries, positions 0 to 12, so the list always
	 * has 13 rows whether or not a scope has results. Row order comes from the position constants,
	 * not from the order of the put calls below.
	 */
	private static final SparseArray<SearchScopeType> scopePosMap;

    static {
        scopePosMap = new SparseArray<SearchScopeType>(12);
        scopePosMap.put(SEARCH_POSITION_CALL_RECORD, SearchScopeType.SEARCH_SCOPE_CALLRECORD);
        scopePosMap.put(SEARCH_POSITION_CONTACTER, SearchScopeType.SEARCH_SCOPE_ORGANIZATION);
        scopePosMap.put(SEARCH_POSITION_DISCUSSION, SearchScopeType.SEARCH_SCOPE_DISCUSSION);
        scopePosMap.put(SEARCH_POSITION_MULTICHAT, SearchScopeType.SEARCH_SCOPE_MULTICHAT);
        scopePosMap.put(SEARCH_POSITION_CONFERENCE, SearchScopeType.SEARCH_SCOPE_CONFERENCE);
        scopePosMap.put(SEARCH_POSITION_CLOUD_GROUP, SearchScopeType.SEARCH_SCOPE_CLOUDGROUP);
        scopePosMap.put(SEARCH_POSITION_MESSAGE, SearchScopeType.SEARCH_SCOPE_MESSAGE);
        scopePosMap.put(SEARCH_POSITION_PHONE_CONTACT, SearchScopeType.SEARCH_SCOPE_PHONEBOOK);
        scopePosMap.put(SEARCH_POSITION_ORG, SearchScopeType.SEARCH_SCOPE_ORG);
        scopePosMap.put(SEARCH_POSITION_HIGH_LEVEL_TAG_POSITION, SearchScopeType.SEARCH_SCOPE_HIGH_LEVEL_TAG_POSITION);
        scopePosMap.put(SEARCH_POSITION_HIGH_LEVEL_TAG_REGION, SearchScopeType.SEARCH_SCOPE_HIGH_LEVEL_TAG_REGION);
        scopePosMap.put(SEARCH_POSITION_BROADCAST, SearchScopeType.SEARCH_SCOPE_BROADCAST);
        scopePosMap.put(SEARCH_POSITION_BBS, SearchScopeType.SEARCH_SCOPE_BBS);
    }

	private Context mContext;
	private SearchFrom searchFrom;
	private Map<String, Object> dataMap;
	private String keyWord;

	public SearchMsgAdapter(Context context, SearchFrom searchFrom) {
		// Resource 0 is never inflated because getView is overridden, and the ArrayAdapter's own
		// list stays empty because getCount and getItem are overridden too.
		super(context, 0);
		this.mContext = context;
		this.searchFrom = searchFrom;
		// Automatic notification is off, so each data method calls notifyDataSetChanged itself.
		this.setNotifyOnChange(false);
		initDataMap();
	}

	private void initDataMap() {
		int len = scopePosMap.size();
		dataMap = new HashMap<String, Object>(len);
	}

	public Map<String, Object> getData() {
		return this.dataMap;
	}

	public void setKeyword(String key) {
		this.keyWord = key;
	}

	/**
	 * Only Collection values are kept, which is what lets getItem cast every stored value to
	 * Collection; other values are dropped. A null map clears the data but sends no change
	 * notification, so the list keeps showing its old rows until something else notifies.
	 */
	public void update(Map<String, Object> paramMap) {
		dataMap.clear();
		if (paramMap != null) {
			Iterator<String> iterator = paramMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				Object paramItem = paramMap.get(key);
				if(paramItem instanceof Collection){//if the paramItem is a Collection
                    dataMap.put(key,paramItem);
                }
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Merges another page of results. For each List value, it appends to the list already stored
	 * under that key, changing that stored list in place, or stores the incoming list itself when
	 * the key is new. Non-List values are skipped. paramMap must not be null, because it is
	 * iterated without a check.
	 */
	public void addAll(Map<String, Object> paramMap) {
		Iterator<String> iterator = paramMap.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object paramItem = paramMap.get(key);
            if (paramItem instanceof List) {
                Object dataItem = dataMap.get(key);
                if (dataItem != null) {
                    ((List) dataItem).addAll((List) paramItem);//if dataMap have the key,then update it
                } else {
                    dataMap.put(key, paramItem);//if dataMap don't have the key,then put it
                }
            }
		}
		notifyDataSetChanged();
	}

	public void setNoneResult() {
		if (dataMap != null) {
			dataMap.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return scopePosMap.size();
	}

	@Override
	public List<Object> getItem(int position) {
        // Example: position 1 maps to SEARCH_SCOPE_ORGANIZATION, so the row's items are a copy of
        // dataMap's "return_contact" collection. A scope with no entry in dataMap yields an empty
        // list, and the holder then hides that row's header.
        SearchScopeType scopeType = scopePosMap.get(position);
        List<Object> items = null;

        if (scopeType == null) {
            LogUtil.e(TAG, "getItem->not found scopeType at position: %d", position);
            items = new ArrayList<Object>(0);
        } else {
            items = new ArrayList<Object>();
            if (dataMap.containsKey(scopeType.getDataKey())) {
                items.addAll((Collection<?>) dataMap.get(scopeType.getDataKey()));
            }
        }
		return items;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchMsgHolder holder = null;
		if (convertView == null) {
			holder = new SearchMsgHolder(mContext, searchFrom);
			convertView = holder.createItemView(mContext);
		} else {
			// A recycled row view carries its holder as its tag, set in createItemView, so the
			// holder and its nested list are reused across positions.
			holder = (SearchMsgHolder) convertView.getTag();
		}

        SearchScopeType scopeType = scopePosMap.get(position);
        if (scopeType != null) {
            // Scope and keyword must be set before setItemValue, which branches on the scope and
            // passes the keyword to the nested adapter. The load-more listener is then attached
            // again on every bind.
            holder.setItemScope(scopeType);
            holder.setKeyWord(keyWord);
            holder.setItemValue(mContext, getItem(position));
            holder.setLoadMoreListener();
        } else {
            LogUtil.e(TAG, "getView->not found scopeType at position: %d", position);
        }
		return convertView;

	}

	@Override
	public void clear() {
		if (dataMap != null) dataMap.clear();
		// With mContext null, getView can no longer inflate new rows, so this must be the
		// adapter's last use.
		mContext = null;
		super.clear();
	}

}
