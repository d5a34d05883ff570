/*
 * Shows a searchable, alphabetically indexed list of countries with dialing codes and hands the
 * tapped entry to the presenter. A string-array resource is parsed into SortModel entries. Each
 * entry is tagged with the uppercase first letter of its pinyin, sorted with PinyinComparator and
 * bound to a SortAdapter. Typing in the search field or pressing the search key filters the full
 * list again and pushes the result to the same adapter. Touching a SideBar letter scrolls to that
 * letter's first row. The presenter must be injected through setPresenter before any row is
 * tapped.
 */
package com.sellelor.sdk.control.main.audio;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ZalneTia.LogCatAdapter.CLogCatAdapter;
import com.sellelor.sdk.control.QSRemoteControllerSDK;
import com.sellelor.sdk.control.R;
import com.sellelor.sdk.control.components.ClearEditText;
import com.sellelor.sdk.control.components.SideBar;
import com.sellelor.sdk.control.core.base.BaseFragment;
import com.sellelor.sdk.control.core.base.IPresenter;
import com.sellelor.sdk.control.util.CommonUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SelectAreaCodeFragment extends BaseFragment implements
		TextView.OnEditorActionListener, AreaCodeContract.View {

	ClearEditText mSearchCet;
	ListView list;
	SideBar sideBar;
	private View mView;
	private List<SortModel> mSourceDateList;
	private PinyinComparator pinyinComparator;
	private SortAdapter adapter;

	private AreaCodeContract.Presenter mPresenter;

	public static SelectAreaCodeFragment newInstance() {
		return new SelectAreaCodeFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The mode field is assigned before super.onCreate runs, so it already holds 2 while the
		// base class's onCreate executes.
		mode = 2;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getMode() {
		return 1;
	}

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		// With attachToRoot true the layout goes straight into the base class's contentFrame, and
		// inflate returns that container, not the layout's own root.
		mView = inflater.inflate(R.layout.gsdk_control_fragment_register_areacode, contentFrame, true);
		mSearchCet = (ClearEditText) mView.findViewById(R.id.id_area_code_search_cet);
		list = (ListView) mView.findViewById(R.id.id_area_code_lv);
		sideBar = (SideBar) mView.findViewById(R.id.id_area_code_sb);
		return mView;
	}

	@Override
	protected void getViews(View view) {
	}

	@Override
	protected String getTitle() {
		return null;
	}

	@Override
	protected void onLeftBackButtonClick() {
	}

	@Override
	protected void onRightButtonClick() {
	}

	@Override
	protected void onBackKeyClick() {
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void setViewsValue() {
		mSearchCet.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchCet.setOnEditorActionListener(this);
		mInflater = getActivity().getLayoutInflater();
		// The comparator must exist before setListeners sorts the source list with it.
		pinyinComparator = new PinyinComparator();
	}

	@Override
	protected void setListeners() {
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// getPositionForSection gives -1 when no entry carries that letter, and then the
				// list stays where it is.
				if (position != -1) {
					list.setSelection(position);
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				NBSActionInstrumentation.onItemClickEnter(view, position, this);
				SortModel sortModel = (SortModel) adapter.getItem(position);
				if (sortModel != null) {
					// Entries other than +86 and 086 pass the code as both arguments. Those two
					// codes pass the country name as the second argument instead.
					if (!sortModel.getCode().equals("+86")
							&& !sortModel.getCode().equals("086"))
						mPresenter.selectedAreaCode(sortModel.getCode(),
								sortModel.getCode());
					else
						mPresenter.selectedAreaCode(sortModel.getCode(),
								sortModel.getName());
				}
				NBSActionInstrumentation.onItemClickExit();
			}
		});
		// Built once here. Every later filter starts again from this full list, not from the rows
		// currently shown.
		mSourceDateList = filledData(QSRemoteControllerSDK.getContext().getResources().getStringArray(R.array.gsdk_control_global_code));
		// 根据a-z进行排序源数据
		Collections.sort(mSourceDateList, pinyinComparator);
		adapter = new SortAdapter(getActivity(), mSourceDateList);
		list.setAdapter(adapter);
		mSearchCet.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Filters on every keystroke by reading the field itself. Clearing the field
				// restores the full list.
				filterData(mSearchCet.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected IPresenter getPresenter() {
		return mPresenter;
	}

	@Override
	protected BaseFragment.TOOL_BAR_TYPE  getToolBar() {
		return TOOL_BAR_TYPE.NO_TOOL_BAR;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_ACTION_SEARCH:
				CLogCatAdapter.d("action search",mSearchCet.getText().toString());
				filterData(mSearchCet.getText().toString());
				break;
		}
		// Returning true consumes every editor action, not only search, so the default handling
		// for other actions does not run.
		return true;
	}

	/**
	 * 为ListView填充数据
	 */
	private List<SortModel> filledData(String[] date) {
		List<SortModel> mSortList = new ArrayList<>();
		for (int i = 0; i < date.length; i++) {
			String countryWithCode = date[i];
			if (StringUtils.isNotBlank(countryWithCode)) {
				// Each entry is split at its first '+'. For a name followed by "+44", the name is
				// the text before the '+' and the code becomes "+44". An entry with no '+' keeps
				// its whole text as the name and gets the code "+". Blank entries are skipped.
				String countryString = StringUtils.substringBefore(
						countryWithCode, "+");
				String codeString = StringUtils.substringAfter(
						countryWithCode, "+");
				codeString = "+" + codeString;
				if (StringUtils.isNotBlank(countryString)
						&& StringUtils.isNotBlank(codeString)) {
					SortModel s = new SortModel();
					s.setName(countryString);
					s.setCode(codeString);
					// 汉字转换成拼音
					String pinyin = CharacterParser.getInstance()
							.getSelling(countryString);
					String sortString = pinyin.substring(0, 1).toUpperCase();

					// 正则表达式，判断首字母是否是英文字母
					if (sortString.matches("[A-Z]")) {
						s.setSortLetters(sortString.toUpperCase());
					} else {
						s.setSortLetters("#");
					}

					mSortList.add(s);
				}
			}
		}
		return mSortList;
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<>();
		if (TextUtils.isEmpty(filterStr)) {
			// For empty input the source list itself is sorted and handed to the adapter.
			filterDateList = mSourceDateList;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : mSourceDateList) {
				String name = sortModel.getName();
				// A row matches when the raw name contains the text anywhere or its pinyin starts
				// with it. Both tests are case-sensitive, so "zh" matches pinyin beginning "zh"
				// but not "Zh".
				if (name.indexOf(filterStr) != -1
						|| CharacterParser.getInstance().getSelling(name)
						.startsWith(filterStr)) {
					filterDateList.add(sortModel);
				}
			}
		}
		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	@Override
	public void setPresenter(@NonNull AreaCodeContract.Presenter presenter) {
		// Stores the presenter that row clicks call and that getPresenter returns.
		mPresenter = CommonUtil.checkNotNull(presenter);
	}
}
