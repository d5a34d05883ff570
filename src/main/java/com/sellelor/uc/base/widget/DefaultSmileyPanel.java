/*
 * A panel, hidden by default, that lays a fixed set of smiley drawables out as grid pages of 7 by
 * 3 in a ViewPager, with one indicator dot per page, and writes the chosen smiley into an
 * EmojiIconEditText. The grids and dots are all built in init. Each grid's adapter is made only
 * when showPage first reaches that page, either from show or from a page swipe. A grid click is
 * mapped back to an index in the full smiley list and passed to the item listener, which inserts
 * the SpannableString built by ExpressionUtil at the cursor. The delete button removes the span or
 * the single character just before the cursor.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.ExpressionUtil;

import java.util.ArrayList;
import java.util.List;

public class DefaultSmileyPanel extends LinearLayout {

	public static final String TAG = "SmileyPanel";
	
	private Context context;	
	private LayoutInflater inflater;
	private int[] smileyIdArray;
	private String[] smileyNameArray;
	/**
	 * Field the panel reads and edits; it stays null until setChatMsgTV runs, so that call must
	 * come before any smiley or delete click.
	 */
	private EmojiIconEditText chatMsgTV;
	private ImageButton delBtn;
	/**
	 * Set by setOnItemSelectListener and called from OnSmileyItemClickListener, so a grid click
	 * needs setChatMsgTV or setListenerForSmileyPanel to have run first.
	 */
	onItemSelectListener itemSelectListener;
	onDelBtnClickListener delBtnClickListener;
		
	private LinearLayout pageSelect;
    private ViewPager viewPager;  
    /**
     * Both grids and pages hold one entry per page, indexed by page number and sized to pageNum in
     * init.
     */
    private List<GridView> grids;
    private List<ImageView> pages;
    private int pageNum;

	final int smileyCountPerRow = 7;
	final int rowNumPerPage = 3;
	/**
	 * 7 columns times 3 rows gives 21 cells per page; every page grid, including the last, has
	 * exactly this many cells.
	 */
	final int smileyCountPerPage = smileyCountPerRow*rowNumPerPage;
    
	public DefaultSmileyPanel(Context context) {
        this(context, null);       
	}
	   
	public DefaultSmileyPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The layout is inflated into this view before the findViewById calls, and init must come
	 * after them because it uses pageSelect, viewPager and delBtn.
	 */
	public DefaultSmileyPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.chat_smiley_panel, this, true);

        pageSelect = (LinearLayout) findViewById(R.id.common_page_dots);
        viewPager = (ViewPager) findViewById(R.id.common_view_pager); 
        
        delBtn = (ImageButton) findViewById(R.id.chat_smiley_delbtn);

        setVisibility(GONE);
    	init();
	}

	private void init() {       
		// Entry i names smileyIdArray[i]; a click reads both arrays at the same index, so this
		// resource array needs at least as many entries as the drawable list.
		smileyNameArray = context.getResources().getStringArray(R.array.smiley_name_array);
		int[] smileyArray = new int[]{
				R.drawable.bkx,
				R.drawable.wx,
				R.drawable.fn,
				R.drawable.bzd,
				R.drawable.bekc,
				R.drawable.dx,
				R.drawable.hx,
				R.drawable.mm,
				R.drawable.mxhx,
				R.drawable.zy,
				R.drawable.sx,
				R.drawable.bns,
				R.drawable.bz,
				R.drawable.byy,
				R.drawable.tst,
				R.drawable.cs,
				R.drawable.xs,
				R.drawable.yh,
				R.drawable.hh
		};			
		this.smileyIdArray = smileyArray;
		// Ceiling division: with 19 drawables and 21 per page, 19 % 21 = 19 is above 0, so pageNum
		// = 19 / 21 + 1 = 1.
		pageNum = smileyIdArray.length%smileyCountPerPage>0 ? smileyIdArray.length/smileyCountPerPage+1 : smileyIdArray.length/smileyCountPerPage;
		LogUtil.d(TAG, "init->pageNum = %d", pageNum);
		
		grids = new ArrayList<GridView>(pageNum);
	    pages = new ArrayList<ImageView>(pageNum);
	    for(int i=0; i<pageNum; i++){
	    	// Each page gets its own unattached grid; its adapter is left empty here and filled
	    	// later by showPage.
	    	GridView gv = (GridView)inflater.inflate(R.layout.chat_smiley_page, null);
	    	gv.setNumColumns(smileyCountPerRow);
	    	grids.add(gv);
	    	
	    	ImageView imgView = new ImageView(context);
	    	// Each dot is 15 by 15 pixels with 10 pixels on each side; showPage toggles its
	    	// enabled state to mark the current page.
	    	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);
	    	params.setMargins(10, 0, 10, 0);
	    	imgView.setLayoutParams(params);
	    	imgView.setScaleType(ImageView.ScaleType.MATRIX);
	    	imgView.setBackgroundResource(R.drawable.page_indicator_bg);
	    	pages.add(imgView);
	        pageSelect.addView(imgView);
	    }
	    
	    viewPager.setAdapter(pagerAdapter);
	    viewPager.setOnPageChangeListener(listener); 
        
	    // The delete button calls onDelBtnClick directly rather than going through
	    // delBtnClickListener.
	    delBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				onDelBtnClick();	
			}
		});    
	}	

	public void show(){
		this.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.VISIBLE);
		// The dot row only appears when there is more than one page.
		if(pageNum>1)
			pageSelect.setVisibility(View.VISIBLE);
		else
			pageSelect.setVisibility(View.GONE);
		LogUtil.d(TAG, "panel.height = %d, pageSelect.height = %d", getHeight(), pageSelect.getHeight());
	    // Page 0 is filled here because the page listener only fills a page once it is selected.
	    showPage(0);
	}
	
	public void hidden(){
		viewPager.setVisibility(View.GONE);
		pageSelect.setVisibility(View.GONE);
		this.setVisibility(View.GONE);
	}
	
	/**
	 * Out-of-range pages are ignored; the adapter for a page is built only on the first visit, and
	 * later visits just redraw the grid.
	 */
	void showPage(int page){  
        if(page<0 || page>=pageNum) return;  
          
        for(int i=0; i<pages.size(); i++){  
            if(i==page)  
            	pages.get(i).setEnabled(true);
            else
            	pages.get(i).setEnabled(false);
        } 
        
        GridView gv = grids.get(page);
        if (gv.getAdapter() == null) {
			// Example with 19 smileys: page 0 is also the last page, so firstSmileyPos is 0 and
			// pageSmileyCount is 19 - 0 = 19.
			int firstSmileyPos = page * smileyCountPerPage;
			int pageSmileyCount = smileyCountPerPage;
			if (page == pageNum - 1) {
				pageSmileyCount = smileyIdArray.length - firstSmileyPos;
			}
			// The array always has 21 slots, so a short last page keeps its full grid shape; the
			// slots left uncopied stay 0.
			int[] pageSmileyIdArray = new int[smileyCountPerPage];
			System.arraycopy(smileyIdArray, page * smileyCountPerPage, pageSmileyIdArray, 0, pageSmileyCount);
			SmileyAdapter adapter = new SmileyAdapter(context, R.layout.chat_smiley_item, pageSmileyIdArray);

			gv.setAdapter(adapter);
			// The listener is given the page number so that it can turn a cell position back into
			// an index in the full smiley list.
			gv.setOnItemClickListener(new OnSmileyItemClickListener(page, smileyCountPerPage));
		}
		gv.invalidateViews();
    }  
    
	public interface onItemSelectListener{
		public void onSelect(int resId, String smileyName);
	}
	
	public interface onDelBtnClickListener{
		public void onClick();
	}
	
	ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {		
		// Only a page selection changes anything; the other two callbacks only log.
		public void onPageSelected(int page) {
			LogUtil.d(TAG, "onPageSelected->page = %d", page);
			DefaultSmileyPanel.this.showPage(page);
		}
		
		public void onPageScrolled(int currentPage, float positionOffset, int positionOffsetPixels) {
			LogUtil.d(TAG, "onPageScrolled->currentPage = %d", currentPage);
		}
		
		public void onPageScrollStateChanged(int state) {
			LogUtil.d(TAG, "onPageScrollStateChanged->currentPage = %d", state);
		}
	};

	/**
	 * The page objects are the grids themselves, so instantiateItem returns the grid it adds and
	 * isViewFromObject compares by identity.
	 */
	PagerAdapter pagerAdapter = new PagerAdapter() {
		public boolean isViewFromObject(View view, Object object) {  
            return view==object;  
        }  
  
        @Override  
        public int getCount() {  
            return pageNum;
        }  
  
        @Override  
        public void destroyItem(View container, int position, Object object) {  
        	LogUtil.d(TAG, "destroyItem->position = %d", position);
            ((ViewPager) container).removeView(grids.get(position));  
        }  
  
        @Override  
        public Object instantiateItem(View container, int position) {  
        	LogUtil.d(TAG, "instantiateItem->position = %d", position);
            ((ViewPager)container).addView(grids.get(position));  
            return grids.get(position);  
        }  
	};
	
	/**
	 * Serves cells from its own int array rather than from ArrayAdapter's list, and builds plain
	 * ImageViews in getView instead of inflating the layout id it passes to super.
	 */
	class SmileyAdapter extends ArrayAdapter<Integer> {
		private int[] smileyArray;
		
		public SmileyAdapter(Context context, int textViewResourceId, int[] smileys) {
			super(context, textViewResourceId);
			smileyArray = smileys;
			LogUtil.d(TAG, "SmileyAdapter");
		}

		@Override
		public int getCount() {
			return smileyArray.length;
		}
		
		@Override
		public Integer getItem(int position) {
			return smileyArray[position];
		}

		/**
		 * Linear scan that returns the first cell holding the given drawable id, or -1 if none
		 * does.
		 */
		public int getPosition(Integer item) {
			int itemResId = item.intValue();
			int count = getCount();
			for(int i=0; i<count; i++){
				if(smileyArray[i] == itemResId)
					return i;
			}
				
			return -1;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LogUtil.d(TAG, "getView->position = %d", position);
		    Integer resId = getItem(position);

		    ImageView itemView = (ImageView) convertView;
		    if (itemView == null) {
		        itemView = new ImageView(context);
		        AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
		                LayoutParams.MATCH_PARENT);
		        itemView.setLayoutParams(params);
		    }

		    // Empty slots on the last page hold 0 and stay without an image
		    if (resId != null && resId > 0) {
		        itemView.setImageResource(resId);
		    }
		    return itemView;
		}
	}

	class OnSmileyItemClickListener implements AdapterView.OnItemClickListener{
		private int curPage;
		private int curPageCount;
		
		public OnSmileyItemClickListener(int page, int pageCount){
			curPage = page;
			curPageCount = pageCount;
		}

		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Example: on page 0 with 19 smileys, position 20 gives index 20, which is not below
			// 19, so the click is only logged.
			int smileyPosition = curPage*smileyCountPerPage + position;
			if (smileyPosition >= 0 && smileyPosition < smileyIdArray.length)
				itemSelectListener.onSelect(smileyIdArray[smileyPosition], smileyNameArray[smileyPosition]);
			else
				LogUtil.i(TAG, "onItemClick->not  found smiley at position %d", smileyPosition);
		}
	}

	/**
	 * Besides storing the field, this installs both listeners, so it is the one call a host needs
	 * before the panel can be used.
	 */
	public void setChatMsgTV(EmojiIconEditText chatMsgTV) {
		this.chatMsgTV = chatMsgTV;
		setListenerForSmileyPanel();
	}
	
	public void setOnDelBtnClickListener(){
		this.delBtnClickListener = new onDelBtnClickListener()	{
			public void onClick() {
				onDelBtnClick();
			}
		};

	}
	
	private void onDelBtnClick(){
		LogUtil.d(TAG, "onClick->delBtn clicked");

		// With no selection the cursor is taken as the end of the text; with nothing before it
		// there is nothing to delete.
		int index = chatMsgTV.getSelectionStart();
		if(index<0)
			index = chatMsgTV.length();
		LogUtil.i(TAG, "delSmiley-> index = %d", index);
		if (index <= 0)
			return;

		// When no span lies before the cursor, the delete button acts like a single backspace.
		ImageSpan[] spans = chatMsgTV.getEditableText().getSpans(0, index, ImageSpan.class);
		if (spans == null || spans.length <= 0) {
			chatMsgTV.getEditableText().delete(index - 1, index);
			return;
		}

		// Remove the whole smiley only when it ends right at the cursor
		ImageSpan delSpan = spans[spans.length - 1];
		// Among the spans before the cursor, the last one found that ends exactly at the cursor is
		// chosen; if none does, the last span in the array is used and the check below falls
		// through to a one-character delete.
		for (ImageSpan span : spans) {
			if (chatMsgTV.getEditableText().getSpanEnd(span) == index)
				delSpan = span;
		}
		int startIndex = chatMsgTV.getEditableText().getSpanStart(delSpan);
		int endIndex = chatMsgTV.getEditableText().getSpanEnd(delSpan);
		LogUtil.i(TAG, "delSmiley->startIndex = %d, endIndex = %d", startIndex, endIndex);
		// Example: a smiley span over 3..5 with the cursor at 5 deletes 3..5 and drops the span;
		// with the cursor at 6 only the character at 5 goes.
		if (endIndex == index) {
			chatMsgTV.getEditableText().delete(startIndex, endIndex);
			chatMsgTV.getEditableText().removeSpan(delSpan);
		} else {
			chatMsgTV.getEditableText().delete(index - 1, index);
		}
	}
	
	public void setOnItemSelectListener(){
		itemSelectListener = new onItemSelectListener()	{
				
				public void onSelect( int resId, String smileyName) {
					LogUtil.d(TAG, "onSelect->select smiley smileyResId = %d, %s", resId, smileyName);
					SpannableString smileyStr = ExpressionUtil.expressionToString(context, resId, smileyName);
					// The smiley is inserted at the cursor, or appended when the field reports no
					// selection.
					int index = chatMsgTV.getSelectionStart();
					if(index>=0)
						chatMsgTV.getEditableText().insert(index, smileyStr);
					else
						chatMsgTV.append(smileyStr);
					LogUtil.i(TAG, "smileyStr = %s", smileyStr.toString());
				}
			};
	}
	
	/**
	 * Installs both listeners; setChatMsgTV calls it each time the text field is set.
	 */
	public void setListenerForSmileyPanel(){
		setOnDelBtnClickListener();
		setOnItemSelectListener();
	}
}
