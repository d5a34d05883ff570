package com.sellelor.library.im.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.DateUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.holder.BaseHolder;
import com.sellelor.library.im.listener.MsgEventListener;
import com.sellelor.library.im.listener.MsgEventListenerProxy;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.util.ViewHolderUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 聊天数据
 *
 */
public class ChatBaseAdapter extends ArrayAdapter<BaseData> implements IChatDataCache
{
   private final static String TAG = "ChatBaseAdapter";
   protected Context context;
   protected List<BaseData> dataList;
   // 消息与对应的V的集合
   protected Map<Object,BaseHolder> msgViewMap = new HashMap<Object,BaseHolder>();

   private MsgEventListenerProxy listener; // 消息相关事件监听通知
   private OnMsgShowListener showListener;
   private ChatUIConfig uiConfig;

   private String searchKeyWord;

   public ChatBaseAdapter(Context context)
   {
      super(context,0);
      this.context = context;
      // The adapter keeps its own dataList rather than ArrayAdapter's internal list, and every
      // mutator calls notifyDataSetChanged itself. Automatic notification is off so that
      // super.clear() does not trigger a second refresh.
      setNotifyOnChange(false); // 必须要为false
   }

   @Override
   public int getCount()
   {
      // A null dataList counts as empty. It starts null and clear() sets it back to null; mutators
      // create a Vector lazily.
      return dataList != null ? dataList.size() : 0;
   }

   @Override
   public BaseData getItem(int position)
   {
      // Out-of-range positions return null instead of throwing. getView relies on this: asking for
      // position - 1 at position 0 gives null, so the first row never shows a date line.
      if(position < 0 || position >= getCount())
         return null;
      return dataList.get(position);
   }

   @Override
   public BaseData getLastItem()
   {
      int len = getCount();
      return len > 0 ? dataList.get(len - 1) : null;
   }

   @Override
   public BaseData getFirstItem()
   {
      int len = getCount();
      return len > 0 ? dataList.get(0) : null;
   }

   @Override
   public int getPosition(BaseData item)
   {
      // Matching uses BaseData.equals. The result is -1 when the item is absent or no list exists
      // yet.
      int index = -1;
      if(dataList != null)
      {
         index = dataList.indexOf(item);
      }
      return index;
   }

   @Override
   public long getItemId(int position)
   {
      // The id is just the position, so ids shift whenever rows are inserted above.
      return position;
   }

   /**
    * 1、先判断convertView是否可以重用：根据消息内容布局资源ID判断。<br/>
    * 2、获取item对应的ViewHolder，如果是原来的直接取以前保存的，如果是新的则新建。<br/>
    * 3、更新其中的数据。<br/>
    * <p/>
    * {@inheritDoc}
    */
   @SuppressWarnings({"rawtypes","unchecked"})
   @Override
   public View getView(int position,View convertView,ViewGroup parent)
   {
      final BaseData data = getItem(position);

      final BaseHolder viewHolder;
      // A convertView is reused only when its tagged content layout id matches this message's
      // layout id. A null view is never reused.
      if(canReuseView(convertView,data))
      {
         // The holder is read from the view's default tag, which createItemView is expected to
         // set.
         viewHolder = (BaseHolder)convertView.getTag(); // 重用单元视图
      }
      else
      {
         viewHolder = ViewHolderUtil.createMsgHolder(context,data);
         if(viewHolder == null)
         {
            LogUtil.e(TAG,"getView->no view holder for msg: %s",data);
            // The placeholder view has no msg_view_type tag, so canReuseView never hands it back
            // for reuse.
            return new View(context);
         }
         convertView = viewHolder.createItemView(context,data); // 根据type建立新的单元视图
         // The tag is a boxed Integer and is compared with Integer.equals in canReuseView.
         convertView.setTag(R.id.msg_view_type,data.getContentLayoutResId());
      }

      // The listener and values are rebound on every call, because a reused holder still carries
      // the previous message's state.
      viewHolder.setItemListener(data,position,listener);
      viewHolder.setItemValue(data,position,uiConfig,showListener);

      if(viewHolder.msgDateTV != null)
         setItemDateLineVisible(viewHolder,data,getItem(position - 1));

      // Holders are keyed by localId. Entries for earlier messages bound to the same recycled
      // holder are not removed, so several keys can point at one holder.
      msgViewMap.put(data.localId,viewHolder);
      return convertView;
   }

   public void updateUnreadCount(Map<String,Integer> unreadMap)
   {
      int len = getCount();
      for(int i = 0; i < len; i++)
      {
         BaseData msg = dataList.get(i);
         // The map is keyed by seq as a decimal string, e.g. seq 1024 looks up "1024". Messages
         // missing from the map keep their count. The list is refreshed once at the end even if
         // nothing changed.
         Integer unreadValue = unreadMap.get(Long.toString(msg.seq));
         if(unreadValue != null)
         {
            int unreadCount = unreadValue.intValue();
            if(msg.unreadNum != unreadCount)
            {
               msg.unreadNum = unreadCount;
            }
         }
      }
      notifyDataSetChanged();
   }

   private boolean canReuseView(View convertView,BaseData data)
   {
      boolean canReuse;
      if(convertView == null)
      {
         canReuse = false;
      }
      else
      {
         int viewType = data.getContentLayoutResId(); // 内容视图类型
         Object oldViewType = convertView.getTag(R.id.msg_view_type);
         canReuse = Integer.valueOf(viewType).equals(oldViewType);
      }
      return canReuse;
   }

   public void updateUnreadCount(BaseData data)
   {
      int len = getCount();
      for(int i = 0; i < len; i++)
      {
         BaseData msg = dataList.get(i);
         // Only the first message with a matching seq is updated. The list is refreshed only when
         // a match is found.
         if(msg.seq == data.seq)
         {
            msg.unreadNum = data.unreadNum;
            notifyDataSetChanged();
            break;
         }
      }
   }

   /**
    * 异步刷新未读数
    * 
    * @param dataList
    */
   protected void refreshUnreadCount(List<BaseData> dataList)
   {
      List<Long> toRefreshSeqList = new ArrayList<Long>();

      // 筛选出待刷新的消息seq列表
      for(int i = 0; i < dataList.size(); i++)
      {
         BaseData msg = dataList.get(i);
         // Only messages sent by me, already confirmed (seq > 0), not local temp or notice
         // messages, and with a nonzero unread count are queried.
         if(!msg.isFromMe() || msg.isLocalTempMsg() || msg.isNoticeMsg() || msg.unreadNum == 0L || msg.seq <= 0L)
            continue;

         toRefreshSeqList.add(msg.seq);
      }

      // 通知上层刷新未读数
      if(!toRefreshSeqList.isEmpty())
         showListener.onInitUnreadCount(StrUtil.collectionsToLongArray(toRefreshSeqList));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void notifyDataSetChanged()
   {
      super.notifyDataSetChanged();
   }

   private void checkUnreadCount()
   {
      int len = getCount();
      int unread = -1;
      for(int i = len - 1; i >= 0; i--)
      {
         BaseData msg = dataList.get(i);
         if(msg == null || !msg.isFromMe() || msg.isLocalTempMsg())
            continue;

         int msgUnread = msg.unreadNum;
         if(msgUnread < 0)
            continue;

         if(unread >= 0 && msgUnread >= unread)
         {
            if(msgUnread > unread)
            {
               msg.unreadNum = unread;
            }
            continue;
         }

         unread = msgUnread;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void add(BaseData msg)
   {
      if(msg == null)
      {
         LogUtil.w(TAG,"Invalid params of msg null");
         return;
      }

      if(dataList == null)
         dataList = new Vector<BaseData>();

      // An equal message already in the list is replaced in place; otherwise it is appended. No
      // sorting happens here.
      int index = getPosition(msg);
      if(index >= 0)
         dataList.set(index,msg);
      else
         dataList.add(msg);
      notifyDataSetChanged();

      refreshUnreadCount(Arrays.asList(msg));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean contains(BaseData msg)
   {
      return dataList != null &&  dataList.contains(msg);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void addAll(Collection<? extends BaseData> collection)
   {
      // Appends at the end through the batch insert, which sorts only the incoming batch.
      insert(collection,getCount()); // 尾部添加
   }

   /**
    * 单个聊天界面设置首次加载数据集、接收消息：传入列表已经按时间排序，并且内容不为null
    *
    * @param msgList
    */
   public void setDataSet(List<BaseData> msgList)
   {
      // A null list is ignored, while an empty list clears the current data.
      if(msgList == null)
      {
         LogUtil.e(TAG,"setDataSet->param of msgList is null",msgList);
         return;
      }

      if(dataList != null)
      {
         dataList.clear();
         dataList.addAll(msgList);
      }
      else
      {
         dataList = new Vector<BaseData>(msgList);
      }

      // Sorting relies on BaseData's natural ordering; the caller's list is copied, not sorted.
      Collections.sort(dataList);
      notifyDataSetChanged();

      refreshUnreadCount(new ArrayList<BaseData>(msgList));
   }

   @Override
   public void insert(BaseData object,int index)
   {
      if(dataList == null)
         dataList = new Vector<BaseData>();

      if(object == null)
      {
         LogUtil.w(TAG,"insert->param of object is null");
         return;
      }

      // The index is clamped to [0, count], e.g. 10 with 4 items becomes 4, and -3 becomes 0.
      index = Math.max(0,Math.min(index,getCount())); // 做下矫正
      dataList.add(index,object);
      notifyDataSetChanged();

      refreshUnreadCount(Arrays.asList(object));
   }

   /**
    * 查询历史记录、拉取消息 ：传入列表大小>0多条
    *
    * @param msgList
    *           已排序的消息列表
    * @param offset
    */
   public void insert(Collection<? extends BaseData> msgList,int offset)
   {
      if(dataList == null)
         dataList = new Vector<BaseData>();

      if(msgList == null || msgList.size() <= 0)
      {
         LogUtil.w(TAG,"insert->param of msgList is null");
         return;
      }

      // The collection must be a List, otherwise this cast throws. The caller's list is sorted in
      // place, and only within the batch, not merged with existing rows.
      Collections.sort((List<BaseData>)msgList);
      offset = Math.max(0,Math.min(offset,getCount()));
      dataList.addAll(offset,msgList);

      notifyDataSetChanged();

      refreshUnreadCount(new ArrayList<BaseData>(msgList));
   }

   @Override
   public void addAll(BaseData...items)
   {
      // Null or empty varargs are ignored.
      if(!TxtUtil.isEmpty(items))
         addAll(Arrays.asList(items));
   }

   @Override
   public void remove(BaseData object)
   {
      if(dataList != null)
      {
         dataList.remove(object);
         // The object must be non-null once dataList exists, since its localId is read here.
         msgViewMap.remove(object.localId);
         notifyDataSetChanged();
      }
   }

   public void removeMsgViewMap(BaseData msg)
   {
      msgViewMap.remove(msg.localId);
   }

   /**
    * 获取当前的消息数据集
    * 
    * @return dataList
    */
   @Override
   public List<BaseData> getDataSet()
   {
      // This returns the live list, so changes made through it bypass notification.
      return dataList;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void clear()
   {
      msgViewMap.clear();
      if(dataList != null)
      {
         dataList.clear();
         // Nulling the list makes getCount report 0 until the next add or insert.
         dataList = null;
      }
      notifyDataSetChanged();
      super.clear();
   }

   /**
    * {@inheritDoc} 根据localId获取holder
    */
   @Override
   public BaseHolder getViewHolder(Object localKey)
   {
      return msgViewMap.get(localKey);
   }

   /**
    * The proxy is created once and later calls only swap its target, so holders already bound to
    * the proxy reach the new listener.
    */
   public void setMessageEventListener(MsgEventListener eventListener)
   {
      if(listener != null)
         listener.setEventListener(eventListener);
      else
         listener = new MsgEventListenerProxy(eventListener);
   }

   public void setShowListener(OnMsgShowListener showListener)
   {
      this.showListener = showListener;
   }

   /**
    * 通过localId找到对应的BaseData
    *
    * @param localId
    * @return BaseData
    */
   @Override
   public BaseData getItemByLocalId(Object localId)
   {
      BaseData data = null;
      if(getCount() <= 0)
         return data;

      // A null key returns null; otherwise the first item whose localId equals it is returned.
      if(localId == null)
         return data;

      for(BaseData item : dataList)
      {
         if(localId.equals(item.localId))
         {
            data = item;
            break;
         }
      }
      return data;
   }

   /**
    * 通过seq找到对应的BaseData
    *
    * @param seq
    * @return BaseData
    */
   public BaseData getItemBySeq(long seq)
   {
      if(getCount() <= 0)
         return null;

      for(BaseData item : dataList)
      {
         if(item.seq == seq)
            return item;
      }

      return null;
   }

   /**
    * 是否需要显示时间分割线
    *
    * @param viewHolder
    *           当前聊天消息单元的Holder
    * @param msg
    *           当前聊天消息
    * @param preMsg
    *           前一条聊天消息
    */
   private void setItemDateLineVisible(final BaseHolder viewHolder,final BaseData msg,final BaseData preMsg)
   {
      // The line shows only when the previous message falls on a different day. A null preMsg,
      // i.e. the first row, hides it.
      if(preMsg != null && !DateUtil.isSameDay(preMsg.timestamp,msg.timestamp))
         viewHolder.msgDateTV.setVisibility(View.VISIBLE);
      else
         viewHolder.msgDateTV.setVisibility(View.GONE);
   }

   public String getSearchKeyWord()
   {
      return searchKeyWord;
   }

   public void setSearchKeyWord(String searchKeyWord)
   {
      this.searchKeyWord = searchKeyWord;
   }
   
   public ChatUIConfig getUiConfig()
   {
      return uiConfig;
   }

   public void setUiConfig(ChatUIConfig uiConfig)
   {
      this.uiConfig = uiConfig;
   }
}
