/*
 * Routes a send job's lifecycle callbacks to the on-screen row of its message. Each callback
 * object is looked up in the cache to find its view holder, which then shows the start, the
 * progress or the final success or failure. Once clear() drops the cache, handleMessage logs and
 * discards incoming messages instead of passing them to JobHandler.
 */
package com.sellelor.library.im.ui;

import android.os.Message;

import com.sellelor.base.local.JobHandler;
import com.sellelor.base.log.LogUtil;
import com.sellelor.library.im.holder.BaseHolder;

/**
 * 消息发送进度、发送结果回调handler
 *
 */
public class ChatSendHandler extends JobHandler
{
   private static final String TAG = ChatSendHandler.class.getSimpleName();
   private IChatDataCache cache;

   public ChatSendHandler(IChatDataCache cache)
   {
      this.cache = cache;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void start(Object object)
   {
      LogUtil.d(TAG,"jobHandler->start");

      // A missing holder, such as a message whose row is not cached, is only logged and the job
      // carries on.
      BaseHolder msgViewHolder = cache.getViewHolder(object); // 唯一标识chat中的单条消息
      if(msgViewHolder != null)
         msgViewHolder.handleSendStart();
      else
         LogUtil.w(TAG,"can't get ViewHolder by localId: %s",object);

      super.start(object);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void succeed(Object object)
   {
      LogUtil.d(TAG,"jobHandler->succeed, object = %s",object);

      BaseHolder viewHolder = cache.getViewHolder(object);
      // handleSendEnd takes 0 for success here and 1 for failure below.
      if(viewHolder != null)
         viewHolder.handleSendEnd(0); // 处理消息状态为成功状态
      else
         LogUtil.w(TAG,"can't get ViewHolder of localId: %s",object);

      super.succeed(object);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void failed(Object object)
   {
      LogUtil.d(TAG,"jobHandler->failed, object: %s",object);

      BaseHolder viewHolder = cache.getViewHolder(object);
      if(viewHolder != null)
         viewHolder.handleSendEnd(1); // 处理消息状态为失败状态
      else
         LogUtil.w(TAG,"can't get ViewHolder of localKey: %s",object);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void progress(Object object,int progress)
   {
      LogUtil.d(TAG,"progress->object = %s, progress = %d",object,progress);

      BaseHolder msgViewHolder = cache.getViewHolder(object);
      if(msgViewHolder != null)
         msgViewHolder.handleSendProgress(progress);
      else
         LogUtil.w(TAG,"can't get ViewHolder by localId: %s",object);
   }

   @Override
   public void handleMessage(Message message)
   {
      if(cache != null)
         super.handleMessage(message);
      else
         LogUtil.w(TAG,"handleMessage->activity has been destroyed, adapter is null");

   }

   public IChatDataCache getCache()
   {
      return cache;
   }

   public void clear()
   {
      LogUtil.d(TAG,"clear");

      // Releases the cache reference so the handler no longer reaches the screen's data;
      // handleMessage checks for this null.
      cache = null;
   }
}
