/*
 * Base screen for browsing chat history. It lays out a message list with a header loading view and
 * footer loading views, reads a start time, an end time and a keyword from the launching intent,
 * and asks the data-query callbacks for the first page. Scroll events then drive paging. When the
 * list settles at the top it requests older messages before the first item's timestamp, and when
 * it settles at the bottom it requests newer ones after the last item's. Every scroll also
 * refreshes the floating date line from the first visible message.
 */
package com.sellelor.library.im.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.ui.BaseSlideActivity;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.DimenUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.listener.MsgEventListener;
import com.sellelor.library.im.listener.OnDataQueryListener;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.widget.ChatDateLineText;
import com.sellelor.library.im.widget.VoicePlayer;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 聊天记录界面基类
 *
 */
@NBSInstrumented
public abstract class ChatHistoryActivity extends BaseSlideActivity implements View.OnClickListener,
   AbsListView.OnScrollListener,OnDataQueryListener,OnMsgShowListener,MsgEventListener
{
   protected static final String TAG = "ChatHistoryActivity";

   /**
    * Holds the activity itself, set in onCreate, for use wherever a Context is needed.
    */
   protected Context instance;

   protected ChatDateLineText dateLineBar; // 顶部日期线
   protected View headLoadingBarView; // 头部加载进度条
   protected TextView chatTitleTV; // 左上角的标题
   protected TextView memberCountTV; // 右上角的成员数
   protected ListView msgListView; // 聊天内容区

   protected View bottomLoadingBarView; // 底部加载进度条

   /**
    * While true, scroll-idle events start no new query, so a top or bottom fetch is not repeated
    * during a load.
    */
   protected boolean isDataLoading;
   /**
    * Both flags are recomputed on every onScroll call and read by onScrollStateChanged once
    * scrolling stops.
    */
   protected boolean isFirstRow;
   protected boolean isLastRow;

   protected ChatBaseAdapter adapter; // 数据适配器

   protected VoicePlayer voicePlayer;

   /**
    * Starts at 0 and changes only when the first visible message falls on a different day, which
    * limits rewrites of the date text.
    */
   private long topDateTime; // 顶部日期线当前显示的时间

   private String keyWord;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.im_chat_history_room);
      this.instance = this;

      // findViews must run before initData, because initData hands the keyword to the adapter that
      // findViews creates.
      findViews();
      initData();
   }

   @SuppressLint("InflateParams")
   protected void findViews()
   {
      msgListView = (ListView)findViewById(R.id.chat_room_list_view);
      chatTitleTV = (TextView)findViewById(R.id.common_chat_title_tv);
      chatTitleTV.setText(getString(R.string.setting_chat_record));

      LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Two separate inflations give the header and the footer their own progress view, since one
      // view cannot sit in both places.
      headLoadingBarView = inflater.inflate(R.layout.im_common_loading_progress,null,false);
      bottomLoadingBarView = inflater.inflate(R.layout.im_common_loading_progress,null,false);

      dateLineBar = (ChatDateLineText)findViewById(R.id.chat_date_line_tv);
      memberCountTV = (TextView)findViewById(R.id.common_chat_count_tv);

      View backBtn = findViewById(R.id.common_back_btn);
      backBtn.setVisibility(View.VISIBLE);
      backBtn.setOnClickListener(this);
      // Header and footers shift list positions, so the first message sits at list position 1;
      // onScroll and getOffsetY account for this.
      msgListView.addHeaderView(headLoadingBarView);
      msgListView.addFooterView(bottomLoadingBarView);
      headLoadingBarView.setVisibility(View.GONE);
      bottomLoadingBarView.setVisibility(View.GONE);

      adapter = new ChatBaseAdapter(this);
      adapter.setMessageEventListener(this);
      adapter.setShowListener(this);
      msgListView.setAdapter(adapter);
      msgListView.setOnScrollListener(this);
      ChatUIConfig uiConfig = new ChatUIConfig();
      uiConfig.setShowFrom(true);
      uiConfig.setShowUnread(false);
      uiConfig.setSingleSession(false);
      adapter.setUiConfig(uiConfig);

      // A 2 dp blank footer below the bottom loading bar; it also counts in totalItemCount when
      // isLastRow is computed.
      View footView = new View(getApplicationContext());
      footView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
         DimenUtil.dip2px(this,2)));
      msgListView.addFooterView(footView);

      voicePlayer = new VoicePlayer(this,adapter,null);
   }

   protected void initData()
   {
      Intent intent = getIntent();
      // Missing extras default to 0 for both times and to null for the keyword.
      long startTime = intent.getLongExtra("extra_start_time",0L);
      long endTime = intent.getLongExtra("extra_end_time",0L);
      keyWord = intent.getStringExtra("extra_keyword");
      adapter.setSearchKeyWord(keyWord);

      onDataQueryInit(startTime,endTime); // 首次请求聊天会话数据
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onClick(View view)
   {
      NBSActionInstrumentation.onClickEventEnter(view,this);
      if(view.getId() == R.id.common_back_btn)
         onBackPressed();
      NBSActionInstrumentation.onClickEventExit();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onScrollStateChanged(AbsListView view,int scrollState)
   {
      if(adapter == null)
         return;

      // Queries fire only once the list stops, not during flings; when the whole list fits on
      // screen both flags are true and the top check wins.
      if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
      {
         if(isDataLoading)
            return;

         if(isFirstRow)
         {
            BaseData msg = adapter.getItem(0);
            // If no item is returned, 0 is passed as the anchor timestamp.
            onDataQueryHistory((msg != null) ? msg.timestamp : 0L); // 聊天记录列表滑动到顶端，拉取更多的历史记录
         }
         else if(isLastRow)
         {
            BaseData msg = adapter.getLastItem();
            onDataQueryUpdate((msg != null) ? msg.timestamp : 0L); // 列表滑动到底部，拉取当前记录之后的消息
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount)
   {
      // Positions include the header and both footers, e.g. firstVisibleItem 4 with 8 visible of
      // 12 total gives 4 + 8 == 12, so isLastRow is true.
      isFirstRow = (firstVisibleItem == 0);
      isLastRow = (firstVisibleItem + visibleItemCount == totalItemCount);

      // 根据第一条可见消息更新顶部日期线
      updateTopDate(Math.max(0,firstVisibleItem - msgListView.getHeaderViewsCount()));
   }

   /**
    * 更新聊天记录上滑时的第一条消息日期
    * 
    * @param firstVisiblePosition
    */
   protected void updateTopDate(int firstVisiblePosition)
   {
      // With no messages there is nothing to date, and the date line keeps its current text.
      if(adapter.isEmpty())
         return;

      // The position is an adapter position, already shifted past the header by onScroll and
      // clamped to 0 while the header is visible.
      BaseData item = (BaseData)adapter.getItem(firstVisiblePosition);
      if(item == null)
      {
         LogUtil.w(TAG,"updateFirstItemTime->not found item at %d",firstVisiblePosition);
         return;
      }

      // Compares by calendar day, so scrolling from a 09:00 message to an 18:00 message on the
      // same day leaves the text alone.
      if(!DateUtil.isSameDay(topDateTime,item.timestamp))
      {
         topDateTime = item.timestamp;
         dateLineBar.setText(DateUtil.formatMonthDay(this,item.timestamp));
      }
   }

   /**
    * 将聊天记录定位到最后一条展示的历史消息
    */
   protected void showLatestItem()
   {
      // getCount includes the header and footers, so the selection aims at the end of the list,
      // past the last message.
      msgListView.setSelection(msgListView.getCount());
   }

   protected void showHeadLoadingBar()
   {
      headLoadingBarView.setVisibility(View.VISIBLE);
      dateLineBar.setVisibility(View.GONE);
   }

   protected void hideHeadLoadingBar()
   {
      headLoadingBarView.setVisibility(View.GONE);
      // The date line returns only when there are messages; on an empty list it stays hidden.
      if(adapter.getCount() > 0)
         dateLineBar.setVisibility(View.VISIBLE);
   }

   protected void showBottomLoadingBar()
   {
      bottomLoadingBarView.setVisibility(View.VISIBLE);
   }

   protected void hideBottomLoadingBar()
   {
      bottomLoadingBarView.setVisibility(View.GONE);
   }

   /**
    * 计算出第一条可见消息距离ListView顶端的距离
    *
    * @param showingItem
    *           正在显示的第一条消息
    * @param preItem
    *           正在显示的前一条消息
    * @return 距离顶端的距离
    */
   protected int getOffsetY(int firstVisiblePos,BaseData showingItem,BaseData preItem)
   {
      int offsetY = 0;

      View firstChild;
      // At list position 0 the first child is the header loading view, so the first message row is
      // child 1.
      if(firstVisiblePos == 0)
         firstChild = msgListView.getChildAt(1);
      else
         firstChild = msgListView.getChildAt(0);

      if(firstChild != null)
      {
         // getTop is relative to the ListView and is negative when the row is partly scrolled off
         // the top.
         offsetY = firstChild.getTop();

         View timeView = firstChild.findViewById(R.id.chat_date_line_tv);
         // The date line's height and vertical margins are added back when that line is visible
         // but its message falls on the same day as the one before it, e.g. top -20, height 30 and
         // margins 5 + 5 give 20.
         if(timeView != null && timeView.getVisibility() == View.VISIBLE && showingItem != null && preItem != null &&
            DateUtil.isSameDay(preItem.timestamp,showingItem.timestamp))
         {
            // The cast requires LinearLayout parameters on the date line; any other parameter type
            // throws ClassCastException.
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)timeView.getLayoutParams();
            offsetY += timeView.getHeight() + param.topMargin + param.bottomMargin;
         }
      }
      return offsetY;
   }

}
