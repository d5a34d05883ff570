/*
 * Backs a list of board feed messages, choosing one of seven row kinds from each message's content
 * and building or reusing that row in getView. Rows of the newer content shape show a date and
 * time line and render the message's HTML in a WebView. Rows of the older content shape are built
 * by ComplexViewEngine. The add, insert, replace, remove and setDataSet calls edit the shared
 * dataList and notify the list, and most of them also grow the link array so getView can store
 * each row by position. Click and long-click handlers look the message up again and report its
 * feed or board id.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.activity.appcenter.ImageClickListener;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.IntentUtil;
import com.sellelor.uc.base.util.JSONUtil;
import com.sellelor.uc.biz.appcenter.BBSInfo;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.msgmgr.ComplexViewEngine;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.sellelor.uc.thrift.APICustomizedContent;
import com.sellelor.uc.thrift.APIOAContent;
import com.sellelor.uc.thrift.APITextDetailType;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSWebLoadInstrument;
import com.networkbench.agent.impl.instrumentation.NBSWebViewClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@NBSInstrumented()
public class BBSMsgListAdapter extends BaseAdapter
{
    private static final String TAG = "BBSBoardListAdapter";
    /**
     * Row type ids run 0 to 6, which is why getViewTypeCount returns 7; getItemViewType returns -1
     * for content of any other class.
     */
    private static final int TYPE_BBS = 0;
    private static final int TYPE_TASK = 1;
    private static final int TYPE_FORM = 2;
    private static final int TYPE_OLD_BBS = 3;
    private static final int TYPE_TASK_REPLY = 4;
    private static final int TYPE_TASK_AUDIT = 5;
    private static final int TYPE_TASK_CLOSE = 6;

    private Context context;
    /**
     * Read in getView so that no WebView load starts while the list is flinging.
     */
    public int scrollState;
    protected List<Message> dataList;
    //listview存放控件
    public View[] link = new View[16];

    //是否缓存内容
    public boolean useCache = true;
    /**
     * Read only by the task row branch of getView, where false hides the time, divider and button.
     */
    private boolean showTime = true;
    /**
     * Gives the clock part of the row time, appended after the date text from DateUtil.
     */
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    /**
     * Stays -1 until a row is clicked, then holds that row's feed_id.
     */
    public long clickedFeedId = -1;
    private OnLongClickListener onLongClickListener;
    private ImageClickListener imageListener;

    public BBSMsgListAdapter(Context context, ImageClickListener imageListener)
    {
        this.context = context;
        this.dataList = new ArrayList<Message>(0);
        this.imageListener = imageListener;
    }

    /**
     * Appends at the end without sorting, so the list keeps Message order only if callers add in
     * order; null is ignored.
     */
    public void add(Message object)
    {
        if (object != null)
        {
            this.dataList.add(object);
            ensureLinkSize();
            notifyDataSetChanged();
        }
    }

    /**
     * The index must lie between 0 and the current size, or List.add throws.
     */
    public void add(int index, Message object)
    {
        if (object != null)
        {
            this.dataList.add(index, object);
            ensureLinkSize();
            notifyDataSetChanged();
        }
    }

    public List<Message> getDataList()
    {
        return dataList;
    }

    /**
     * The list size does not change here, so link needs no resizing; the index must already exist.
     */
    public void replace(int index, Message object)
    {
        if (object != null)
        {
            this.dataList.set(index, object);
            notifyDataSetChanged();
        }
    }

    /**
     * Sorts the incoming batch, not the whole list, so the result is ordered overall only when the
     * batch fits between its neighbours at index.
     */
    public void insert(List<? extends Message> msgList, int index)
    {
        if (null == msgList || msgList.isEmpty())
        {
            LogUtil.w(TAG, "insertAll->invalid params of msgList null or empty");
            return;
        }
        // Sorts the caller's list in place, so the caller sees its own list reordered.
        Collections.sort(msgList);
        this.dataList.addAll(index, msgList);
        ensureLinkSize();
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list and sorts it by the natural order of Message; null leaves the list
     * empty but still refreshes the view.
     */
    public void setDataSet(Collection<? extends Message> collection)
    {
        this.dataList.clear();
        if (null != collection)
        {
            this.dataList.addAll(collection);
            Collections.sort(this.dataList);
        }
        else
        {
            LogUtil.w(TAG, "setDataSet->invalid param of collection null or empty");
        }
        ensureLinkSize();
        notifyDataSetChanged();
    }

    public void setShowTime(boolean showTime)
    {
        this.showTime = showTime;
        notifyDataSetChanged();
    }

    /**
     * Grows link to one more than the item count when it is too short, and never shrinks it; for
     * example, 17 items with 16 slots give 18 slots. The old row references are dropped.
     */
    protected void ensureLinkSize()
    {
        if (link.length < dataList.size())
        {
            link = new View[dataList.size() + 1];
        }
    }

    /**
     * Removes the first element equal to the argument, and refreshes only when one was found.
     */
    public void remove(Message object)
    {
        if (object != null)
        {
            boolean result = this.dataList.remove(object);
            // prevent unnecessary repaint.
            if (result)
            {
                notifyDataSetChanged();
            }
        }
    }

    /**
     *  Clear the list adapter
     */
    public void clear()
    {
        LogUtil.i(TAG, "clear");
        this.dataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Leaves both dataList and context null, so the adapter cannot be used again after this call.
     */
    public void recycle()
    {
        LogUtil.i(TAG, "recycle");
        if (null != this.dataList)
        {
            this.dataList.clear();
            this.dataList = null;
        }

        this.context = null;
    }

    @Override
    public int getViewTypeCount()
    {
        return 7;
    }

    @Override
    public int getItemViewType(int position)
    {
        // -1 is the platform's ignore type, so rows of other content classes fall to the default
        // branch and are never recycled.
        int type = -1;
        Message msg = getItem(position);
        if (msg.content instanceof BBSInfo)
        {
            /** feed_type: bbs、task、form、taskReply、taskAudit、taskClose，其他类型按task处理 */
            BBSInfo info = (BBSInfo)msg.content;
            if ("bbs".equalsIgnoreCase(info.feed_type))
            {
                type = TYPE_BBS;
            }
            else if ("task".equalsIgnoreCase(info.feed_type))
            {
                type = TYPE_TASK;
            }
            else if ("form".equalsIgnoreCase(info.feed_type))
            {
                type = TYPE_FORM;
            }
            else if ("taskReply".equalsIgnoreCase(info.feed_type))
            {
                type = TYPE_TASK_REPLY;
            }
            else if ("taskAudit".equalsIgnoreCase(info.feed_type))
            {
                type = TYPE_TASK_AUDIT;
            }
            else if ("taskClose".equalsIgnoreCase(info.feed_type))
            {
                type = TYPE_TASK_CLOSE;
            }
            else
            {
                type = TYPE_TASK;
            }
        }
        else if (msg.content instanceof APIOAContent)
        {
            type = TYPE_OLD_BBS;
        }

        return type;
    }

    /**
     * <ul>
     * <li>Describtion: 获取View</li>
     * </ul>
     *
     * @param position 项目位置
     * @param convertView 重用View对象
     * @param parent 父容器对象
     * @return 项目View对象
     *
     * @see android.widget.BaseAdapter#getView(int, View, ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        View view;

        // Each case builds its own layout, and the list keeps a separate recycle pool per type, so
        // a reused convertView always comes from a row of the same type.
        int type = getItemViewType(position);
        switch (type)
        {
            case TYPE_BBS:
            {
                if (convertView == null)
                {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.app_bbs_feed_item, null);
                    holder.time = (TextView)convertView.findViewById(R.id.time);
                    holder.webView = (WebView)convertView.findViewById(R.id.webview);
                    // Pages render from cache when possible, and DOM storage is on for script
                    // content in the feed HTML.
                    holder.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    holder.webView.getSettings().setDomStorageEnabled(true);
                    // Passes the page-start callback on only when the view's tag is the very same
                    // object as the url.
                    NBSWebViewClient wvc = new NBSWebViewClient()
                    {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            if (view.getTag() == url) {
                                super.onPageStarted(view, url, favicon);
                            }
                        }
                    };
                    NBSWebLoadInstrument.setWebViewClient(holder.webView, wvc);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder)convertView.getTag();
                }

                final Message msg = getItem(position);
                final BBSInfo info = (BBSInfo)msg.content;
                long time = msg.seq;
                // msg.seq is treated as epoch milliseconds; the text is the DateUtil date, two
                // spaces, then the clock, for example a date followed by "  14:05".
                holder.time.setText(DateUtil.formatToDate(context, time) + "  " + format.format(new Date(time)));
                // The preview flag is computed once at bind time and captured by the click
                // handler.
                setClickListener(convertView, position, info, BBSUtil.isPreviewByMsg(msg));
                // No load happens while cache use is off or the list is flinging. The page is
                // then loaded only on a later getView.
                if (useCache && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                {
                    // Reference check: the same elements instance skips the reload.
                    if (holder.webView.getTag() != info.elements)
                    {
                        holder.webView.setTag(info.elements);
                        holder.webView.loadDataWithBaseURL("", info.elements, "text/html", "utf-8", "");
                    }
                }

                // A new listener replaces the old one on every bind, so a reused row always
                // reports its current message; it returns true even when no listener is set, so
                // the long press is always consumed.
                convertView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        NBSActionInstrumentation.onLongClickEventEnter(v, this);
                        if (onLongClickListener != null && BBSUtil.isPreviewByMsg(msg))
                        {
                            onLongClickListener.onLongClick(info.bbs_id);
                        }

                        NBSActionInstrumentation.onLongClickEventExit();
                        return true;
                    }
                });

                break;
            }
            case TYPE_TASK:
            case TYPE_TASK_REPLY:
            case TYPE_TASK_AUDIT:
            case TYPE_TASK_CLOSE:
            {
                if (convertView == null)
                {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.app_bbs_feed_item, null);
                    holder.time = (TextView)convertView.findViewById(R.id.time);
                    // Newly built rows start with the divider and button hidden; only TYPE_TASK
                    // turns them on below, and the per-type recycle pools keep those views hidden
                    // for reply, audit and close rows.
                    holder.time.setVisibility(View.VISIBLE);
                    holder.webView = (WebView)convertView.findViewById(R.id.webview);
                    holder.line = convertView.findViewById(R.id.line);
                    holder.line.setVisibility(View.GONE);
                    holder.button = (TextView)convertView.findViewById(R.id.button);
                    holder.button.setVisibility(View.GONE);

                    holder.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    holder.webView.getSettings().setDomStorageEnabled(true);
                    NBSWebViewClient wvc = new NBSWebViewClient()
                    {
                        @Override
                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            if (view.getTag() == url) {
                                super.onPageStarted(view, url, favicon);
                            }
                        }
                    };
                    NBSWebLoadInstrument.setWebViewClient(holder.webView, wvc);

                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder)convertView.getTag();
                }

                // These rows carry BBSInfo content, as guaranteed by getItemViewType.
                final BBSInfo in = (BBSInfo)getItem(position).content;
                long time = getItem(position).seq;
                holder.time.setText(DateUtil.formatToDate(context, time) + "  " + format.format(new Date(time)));
                setClickListener(convertView, position, in, BBSUtil.isPreviewByMsg(getItem(position)));
                if (useCache && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                {
                    if (holder.webView.getTag() != in.elements)
                    {
                        holder.webView.setTag(in.elements);
                        holder.webView.loadDataWithBaseURL("", in.elements, "text/html", "utf-8", "");
                    }
                }

                // Only plain task rows get a long-click handler and the detail button; reply,
                // audit and close rows are click-only.
                if (type == TYPE_TASK)
                {
                    convertView.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            NBSActionInstrumentation.onLongClickEventEnter(v, this);
                            if (onLongClickListener != null && BBSUtil.isPreviewByMsg(getItem(position)))
                            {
                                onLongClickListener.onLongClick(in.bbs_id);
                            }

                            NBSActionInstrumentation.onLongClickEventExit();
                            return true;
                        }
                    });

                    holder.line.setVisibility(View.VISIBLE);
                    holder.button.setVisibility(View.VISIBLE);

                    // The drawable needs explicit bounds for setCompoundDrawables to draw it; here
                    // it is sized 20 by 35 pixels.
                    Drawable drawable = context.getResources().getDrawable(R.drawable.arrow);
                    drawable.setBounds(0, 0, 20, 35);
                    holder.button.setCompoundDrawables(null, null, drawable, null);
                    // The label matches the preview flag that setClickListener captured, so the
                    // button text and the screen it opens agree.
                    if (BBSUtil.isPreviewByMsg(getItem(position)))
                    {
                        holder.button.setText(R.string.uc_bbs_preview_task);
                    }
                    else
                    {
                        holder.button.setText(R.string.uc_bbs_see_task_detail);
                    }
                }

                // This runs after the TYPE_TASK block, so a false showTime hides the divider and
                // button even where that block just showed them.
                if (!showTime)
                {
                    holder.time.setVisibility(View.GONE);
                    holder.line.setVisibility(View.GONE);
                    holder.button.setVisibility(View.GONE);
                }
                else
                {
                    holder.time.setVisibility(View.VISIBLE);
                }

                break;
            }
            case TYPE_FORM:
                // Form feeds show as an empty view with no content.
                convertView = new View(context);
                break;
            case TYPE_OLD_BBS:
                final Message item = getItem(position);
                final APIOAContent content = (APIOAContent)item.content;
                // A fresh layout is inflated on every call and convertView is not reused for this
                // type.
                view = LayoutInflater.from(context).inflate(R.layout.app_complexmsg_view, null);
                // The previous message is passed along; at position 0 getItem(-1) returns null.
                convertView = ComplexViewEngine.buildView(view, context, LayoutInflater.from(context), item, getItem(position - 1), imageListener, null, null, false);
                convertView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        NBSActionInstrumentation.onLongClickEventEnter(v, this);
                        if (onLongClickListener != null && BBSUtil.isPreviewByMsg(item))
                        {
                            // Older content has no bbs_id field, so the id is read from the
                            // customizedData JSON.
                            int bbsId = JSONUtil.getIntValueByKey(content.customizedData, "bbs_id");
                            onLongClickListener.onLongClick(bbsId);
                        }

                        NBSActionInstrumentation.onLongClickEventExit();
                        return true;
                    }
                });
                break;
            default:
                convertView = new View(context);
                break;
        }

        // link has at least one slot per item because every method that grows dataList calls
        // ensureLinkSize.
        link[position] = convertView;
        return convertView;
    }

    /**
     * Sets a click handler that records the clicked feed id and opens the detail screen at the
     * row's detail URL with the captured preview flag.
     */
    private void setClickListener(View convertView, final int position, final BBSInfo in, final boolean isPreview)
    {
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NBSActionInstrumentation.onClickEventEnter(v, this);
                // The app id is looked up from the message at click time, using the position
                // captured when the row was bound.
                int appId = ComplexViewEngine.getAppIdByMsg(getItem(position));
                AppInfoMgr.getInstance().getAppInfo(appId);
                String appName = context.getString(R.string.uc_session_bbs_title);
                clickedFeedId = in.feed_id;

                // The detail type is the URL type value narrowed to a byte, and detailAuth is
                // narrowed the same way.
                IntentUtil.showBBSDetailUI(context, null, (byte)APITextDetailType.URLType.getValue(), in.detailURL, (byte)in.detailAuth, appId, appName, in.feed_type, 0, isPreview);
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    @Override
    public int getCount()
    {
        return (dataList.size());
    }

    public Message getItem(int position)
    {
        // A negative position gives null rather than an exception; getView relies on this for the
        // previous item of row 0.
        return (position < 0) ? null : dataList.get(position);
    }

    public long getItemId(int position)
    {
        // Every row reports id 0, so the list cannot tell rows apart by id.
        return (0);
    }

    public int getPosition(Message item)
    {
        // Returns -1 for null or for a message not in the list, using equals.
        return ((null == item) ? (-1) : dataList.indexOf(item));
    }

    public Message getFirstItem()
    {
        return (getCount() > 0 ? dataList.get(0) : null);
    }

    /**
     * get a bbs item by feedId
     *
     * @param feedId the feed id
     * @return one of messages
     */
    public Message getItemByFeedId(long feedId)
    {
        // Ids of 0 or below are never searched and give null.
        if (feedId > 0)
        {
            for (Message message : dataList)
            {
                // The feed id comes from BBSUtil, so the same lookup works for every content shape
                // that helper reads; the first match wins.
                long msgFeedId = BBSUtil.getFeedIDByMsg(message);
                if (feedId == msgFeedId)
                {
                    return message;
                }
            }
        }

        return null;
    }

    public Message getItemByBBSId(int bbsId)
    {
        // Ids of 0 or below give null; otherwise the first message whose board id matches wins.
        if (bbsId > 0)
        {
            Object content;
            for (Message message : dataList)
            {
                content = message.content;

                //新版的BBS、Task消息
                if (content instanceof BBSInfo)
                {
                    BBSInfo info = (BBSInfo)content;
                    if (info.bbs_id == bbsId)
                    {
                        return message;
                    }
                }
                //老版本的BBS消息
                else if (content instanceof APIOAContent)
                {
                    APIOAContent oaContent = (APIOAContent)content;
                    // Older board messages keep bbs_id in the customizedData JSON.
                    int bbsID = JSONUtil.getIntValueByKey(oaContent.customizedData, "bbs_id");
                    if (bbsID == bbsId)
                    {
                        return message;
                    }
                }
                //老版本的定制消息
                else if (content instanceof APICustomizedContent)
                {
                    APICustomizedContent customizedContent = (APICustomizedContent)content;
                    // Older customized messages keep bbs_id in the data3 JSON.
                    int bbsID = JSONUtil.getIntValueByKey(customizedContent.data3, "bbs_id");
                    if (bbsID == bbsId)
                    {
                        return message;
                    }
                }
            }
        }

        return null;
    }

    /**
     * A single listener is kept; a new call replaces it and null turns long-press reports off.
     */
    public void setOnLongClickListener(OnLongClickListener listener)
    {
        this.onLongClickListener = listener;
    }

    /**
     * Receives the board id of a long-pressed row, and only for rows whose message counts as a
     * preview.
     */
    public interface OnLongClickListener
    {
        void onLongClick(int bbsId);
    }

    /**
     * <ul>
     * <li>Describtion: 缓存View</li>
     * </ul>
     */
    public static class ViewHolder
    {
        /** 时间 */
        TextView time;
        /** 显示内容 */
        WebView webView;
        /** 分割线 */
        View line;
        /** 按钮 */
        TextView button;
    }
}
