/*
 * Binds one scope's section of the combined search results: a title header, a nested ListView of
 * results driven by its own SearchAdapter, and a "load more" footer. createItemView must run
 * first, because it inflates the views, creates the nested adapter and stores the holder as the
 * view's tag for reuse. On each bind, setItemScope and setKeyWord come before setItemValue.
 * setItemValue picks the title for the scope, shows at most searchFrom's per-scope limit of
 * results and adds the footer only when there are more. Clicking the footer opens SearchActivity
 * narrowed to this one scope, and clicking a result hands that result to searchFrom.
 */
package com.sellelor.uc.activity.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.util.List;

@NBSInstrumented
public class SearchMsgHolder implements AdapterView.OnItemClickListener {
	public static final String TAG = "SearchMsgHolder";
	private Context context;
	private SearchFrom searchFrom;
	private SearchAdapter adapter;
	private ListView contentLV;
	private RelativeLayout catalogArea;
	private TextView catalogView;
	private RelativeLayout loadMoreView;
	private TextView loadMoreTV;
	private boolean isSearchSingleItem;
	private String keyWord;
	private SearchScopeType scopeType;

	public SearchMsgHolder(Context context, SearchFrom searchFrom) {
		this.context = context;
		this.searchFrom = searchFrom;
	}

	public View createItemView(Context context) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.search_from_msg_item, null);
		catalogArea = (RelativeLayout) itemView.findViewById(R.id.swipe_item_head);
		catalogView = (TextView) itemView.findViewById(R.id.msg_search_title);
		contentLV = (ListView) itemView.findViewById(R.id.search_from_msg_item_list_view);
		if (!isSearchSingleItem) {
			loadMoreView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.addressbook_search_load_more,
					null);
			loadMoreTV = (TextView) loadMoreView.findViewById(R.id.search_load_more_text);
		}
		adapter = new SearchAdapter(context, searchFrom);
		adapter.setShowTime(false);
		contentLV.setAdapter(adapter);
		contentLV.setOnItemClickListener(this);
		// The tag lets SearchMsgAdapter.getView get this holder back from a recycled row.
		itemView.setTag(this);
		return itemView;
	}

	/**
	 * data must not be null and the scope must already be set, since both are dereferenced without
	 * checks.
	 */
	public void setItemValue(Context context, List<Object> data) {

		int size = data.size();
		// Each branch sets the header title and builds the footer text by filling that title into
		// the shared load-more string. The phone book branch leaves the footer text unchanged.
		if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_MESSAGE)) {
			String chatRecord = context.getString(R.string.setting_chat_record);
			catalogView.setText(chatRecord);
			loadMoreTV.setText(String.format(context.getString(R.string.conf_list_foot_load_more), chatRecord));
		} else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_ORGANIZATION)) {
			String contact = context.getString(R.string.contact_title);
			catalogView.setText(contact);
			loadMoreTV.setText(String.format(context.getString(R.string.conf_list_foot_load_more), contact));
		} else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_DISCUSSION)) {
			String group = context.getString(R.string.contact_group_activity_title);
			catalogView.setText(group);
			loadMoreTV.setText(String.format(context.getString(R.string.conf_list_foot_load_more), group));
		} else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_MULTICHAT)) {
			String multichat = context.getString(R.string.multi_chat);
			catalogView.setText(multichat);
			loadMoreTV.setText(String.format(context.getString(R.string.conf_list_foot_load_more), multichat));
		} else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_CONFERENCE)) {
			String conf = context.getString(R.string.home_conference_label);
			catalogView.setText(conf);
			loadMoreTV.setText(String.format(context.getString(R.string.conf_list_foot_load_more), conf));
		} else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_CLOUDGROUP)) {
			String cloudGroupTitle = context.getString(R.string.yunku_group_title);
			catalogView.setText(cloudGroupTitle);
			loadMoreTV.setText(context.getString(R.string.conf_list_foot_load_more,cloudGroupTitle));
		} else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_CALLRECORD)) {
			String callRecordTitle = context.getString(R.string.search_call_record);
			catalogView.setText(callRecordTitle);
			loadMoreTV.setText(context.getString(R.string.conf_list_foot_load_more,callRecordTitle));
		} else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_PHONEBOOK)) {
			String phoneBookTitle = context.getString(R.string.uc_call_search_phoneaddr_title);
			catalogView.setText(phoneBookTitle);
		}else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_ORG)){
			String cloudGroupTitle = context.getString(R.string.contact_card_dept);
			catalogView.setText(cloudGroupTitle);
			loadMoreTV.setText(context.getString(R.string.conf_list_foot_load_more,cloudGroupTitle));
		}else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_HIGH_LEVEL_TAG_POSITION)){
			String uc_position = context.getString(R.string.uc_position);
			catalogView.setText(uc_position);
			loadMoreTV.setText(context.getString(R.string.conf_list_foot_load_more,uc_position));
		}else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_HIGH_LEVEL_TAG_REGION)) {
			String uc_region = context.getString(R.string.uc_region);
			catalogView.setText(uc_region);
			loadMoreTV.setText(context.getString(R.string.conf_list_foot_load_more, uc_region));
		}else if(scopeType.equals(SearchScopeType.SEARCH_SCOPE_BROADCAST)) {
			String uc_broadcast_name = context.getString(R.string.uc_bbs_name);
			catalogView.setText(uc_broadcast_name);
			loadMoreTV.setText(context.getString(R.string.conf_list_foot_load_more,uc_broadcast_name));
		}else if (scopeType.equals(SearchScopeType.SEARCH_SCOPE_BBS)) {
			String uc_broadcast_content = context.getString(R.string.uc_bbs_content);
			catalogView.setText(uc_broadcast_content);
			loadMoreTV.setText(context.getString(R.string.conf_list_foot_load_more, uc_broadcast_content));
		}

		// Footer handling by size against the scope limit. With a limit of 3, size 0 hides the
		// header and drops the footer, and sizes 3 and 2 show the header and drop the footer. Size
		// 5 shows the header and keeps any footer, which the block below adds if it is absent. The
		// only footer ever added is loadMoreView, so a nonzero footer count means that view is
		// attached.
		if (size == 0) {
			catalogArea.setVisibility(View.GONE);
			if (contentLV.getFooterViewsCount() > 0) {
				contentLV.removeFooterView(loadMoreView);
			}
		} else if (size == searchFrom.getMultiAdapterMaxCount(scopeType)) {
			catalogArea.setVisibility(View.VISIBLE);
			if (contentLV.getFooterViewsCount() > 0) {
				contentLV.removeFooterView(loadMoreView);
			}
		} else {
			catalogArea.setVisibility(View.VISIBLE);
			if (size < searchFrom.getMultiAdapterMaxCount(scopeType) && contentLV.getFooterViewsCount() > 0) {
				contentLV.removeFooterView(loadMoreView);
			}
		}

		// The keyword goes to the nested adapter before update, so it is already in place when the
		// new data is shown.
		adapter.setKeyWord(keyWord);

		// Only the first limit items are shown. With a limit of 3 and 5 results, subList(0, 3)
		// shows items 0 to 2, and the footer leads to the full search. subList is a view over
		// data, not a copy.
		if (size > searchFrom.getMultiAdapterMaxCount(scopeType)) {
			List<Object> subData = data.subList(0, searchFrom.getMultiAdapterMaxCount(scopeType));
			// add the "load more" footer only once, then re-attach the adapter
			if (contentLV.getFooterViewsCount() < 1) {
				contentLV.addFooterView(loadMoreView);
				// Setting the adapter again after adding the footer makes the ListView wrap it
				// anew, so the footer appears.
				contentLV.setAdapter(adapter);
			}
			adapter.update(subData);
		} else {
			adapter.update(data);
		}
	}

	public void setItemScope(SearchScopeType scopeType) {
		this.scopeType = scopeType;
	}

	public void setLoadMoreListener() {
		// A new listener replaces the old one on each bind. It reads scopeType and keyWord when
		// clicked, not when created, so a recycled holder always opens the scope it shows at that
		// moment.
		loadMoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The instrumentation enter and exit calls bracket the handler and must stay
				// paired.
				NBSActionInstrumentation.onClickEventEnter(v, this);
				Intent intent = new Intent(context,SearchActivity.class);
				// The new SearchFrom is narrowed to this one scope. The address book variant also
				// carries over its selection setting and parameter, and the tag variant carries
				// over its tags and the keyword. A searchFrom of any other type adds no
				// "extra_search_from" extra, only the keyword.
				if (searchFrom instanceof SearchFromSession) {
					intent.putExtra("extra_search_from", new SearchFromSession(new SearchScope(scopeType)));
				}else if (searchFrom instanceof SearchFromAddressBook) {
					SearchFromAddressBook searchFromAddressBook = new SearchFromAddressBook(new SearchScope(scopeType));
					searchFromAddressBook.setSelectedType(((SearchFromAddressBook) searchFrom).isSelectedType());
					searchFromAddressBook.setParamFrom(((SearchFromAddressBook) searchFrom).getParamFrom());
					intent.putExtra("extra_search_from", searchFromAddressBook);
				}else if (searchFrom instanceof SearchFromOrgInTag) {
					SearchFromOrgInTag searchFromOrgInTag = new SearchFromOrgInTag(((SearchFromOrgInTag) searchFrom).getTags(), new SearchScope(scopeType));
					searchFromOrgInTag.setKeyWord(keyWord);
					intent.putExtra("extra_search_from", searchFromOrgInTag);
				}else if(searchFrom instanceof SearchFromBroadcast){
					intent.putExtra("extra_search_from",new SearchFromBroadcast(new SearchScope(scopeType)));
				}
				intent.putExtra("extra_keyword",keyWord);
				context.startActivity(intent);
				NBSActionInstrumentation.onClickEventExit();
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NBSActionInstrumentation.onItemClickEnter(view, position, this);
		// context must be an Activity, because it is cast here. position indexes the nested
		// adapter's items.
		searchFrom.onItemClick((Activity)context, adapter.getItem(position));
		NBSActionInstrumentation.onItemClickExit();
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}
}
