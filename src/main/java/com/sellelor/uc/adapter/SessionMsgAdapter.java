package com.sellelor.uc.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.OnTaskFinishListener;
import com.sellelor.uc.activity.appcenter.AppInfoTask;
import com.sellelor.uc.activity.conf.ConferenceInfoTask;
import com.sellelor.uc.activity.contact.ContacterAvatarTask;
import com.sellelor.uc.activity.msgmgr.MsgHolder;
import com.sellelor.uc.activity.msgmgr.SessionLoadListener;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.DateUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.widget.EmojiTextView;
import com.sellelor.uc.biz.appcenter.BBSUtil;
import com.sellelor.uc.biz.appcenter.TudouManager;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.biz.msgmgr.SessionInfo;
import com.sellelor.uc.biz.settings.AppInfo;
import com.sellelor.uc.biz.settings.AppInfoMgr;
import com.sellelor.uc.thrift.APIAppChangeEventType;
import com.sellelor.uc.thrift.APIAppChangeNotifyContent;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SessionMsgAdapter extends ArrayAdapter<SessionInfo>
{
    public final static int ITEM_COMMON_TYPE = 0;
    public final static int ITEM_IBROAD_TYPE = 1;
    public final static int ITEM_DELETE_TYPE = 2;
    private final static String TAG = SessionMsgAdapter.class.getSimpleName();
    private SparseIntArray appIndexs;
    private Context context;
    private List<SessionInfo> dataList;
    private SessionMsgAdapter adapter;
    private BitSet mLoadedStatus = new BitSet();
    private SparseArray<LoadingSession> loadingContainer = new SparseArray<LoadingSession>();
    private boolean canShowImage = true;
    private List<String> contacters = new ArrayList<String>(5);

    public SessionMsgAdapter(Context context, int textViewResourceID, ListView listView)
    {
        super(context, textViewResourceID);
        this.context = context;
        this.dataList = new ArrayList<SessionInfo>();
        setNotifyOnChange(false);
        adapter = this;
    }

    public int getPosition(SessionInfo item)
    {
        return dataList != null ? dataList.indexOf(item) : -1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        SessionInfo sInfo = dataList.get(position);
        if (null != sInfo && sInfo.getConversationType() == Constants.SESSION_TYPE_APPLY)
        {
            if (BBSUtil.isBBSMsg(sInfo.lastMsg))
            {
                return ITEM_IBROAD_TYPE;
            }
            else if (sInfo.isSystemTopSession())
            {
                return ITEM_DELETE_TYPE;
            }
        }

        return ITEM_COMMON_TYPE;
    }

    public void addOrReplace(SessionInfo sInfo)
    {
        if (null != sInfo)
        {
            int index = getPosition(sInfo);
            if (index >= 0)
            {
                sInfo.setTopIndex(dataList.get(index).getTopIndex());
                dataList.set(index, sInfo);
            }
            else
            {
                dataList.add(sInfo);
                if (null == appIndexs)
                {
                    appIndexs = new SparseIntArray();
                }

                if (sInfo.getConversationType() == Constants.SESSION_TYPE_APPLY)
                {
                    appIndexs.put(sInfo.getIdentify(), sInfo.getIdentify());
                }
            }
            Collections.sort(dataList);
            notifyDataSetChanged();
        }
    }

    public void addAtHead(List<? extends SessionInfo> collection)
    {
        if ((collection == null) || (collection.size() <= 0))
        {
            LogUtil.w(TAG, "addAtHead->invalid param collection null or empty");
            return;
        }

        if (null == appIndexs)
        {
            appIndexs = new SparseIntArray();
        }

        for (SessionInfo info : collection)
        {
            if (null != info && info.getConversationType() == Constants.SESSION_TYPE_APPLY)
            {
                appIndexs.put(info.getIdentify(), info.getIdentify());
            }
        }
        Collections.sort(collection);
        dataList.addAll(0, collection);
        notifyDataSetChanged();

        LogUtil.i(TAG, "addAtHead->size = %d", collection.size());
    }

    public void addAll(Collection<? extends SessionInfo> collection)
    {
        if ((collection == null) || (collection.size() <= 0))
        {
            LogUtil.w(TAG, "addAll->invalid param collection null or empty");
            return;
        }

        if (null == appIndexs)
        {
            appIndexs = new SparseIntArray();
        }

        for (SessionInfo info : collection)
        {
            if (null != info && info.getConversationType() == Constants.SESSION_TYPE_APPLY)
            {
                appIndexs.put(info.getIdentify(), info.getIdentify());
            }
        }

        dataList.addAll(collection);
        Collections.sort(dataList);
        notifyDataSetChanged();

        LogUtil.i(TAG, "addAll->size = %d", collection.size());
    }

    public void setDataSet(Collection<? extends SessionInfo> collection)
    {
        if (collection == null)
        {
            LogUtil.w(TAG, "setDataSet->invalid param collection null");
            return;
        }

        if (null == appIndexs)
        {
            appIndexs = new SparseIntArray();
        }

        for (SessionInfo info : collection)
        {
            if (null != info && info.getConversationType() == Constants.SESSION_TYPE_APPLY)
            {
                appIndexs.put(info.getIdentify(), info.getIdentify());
            }
        }

        dataList.clear();
        dataList.addAll(collection);
        Collections.sort(dataList);
        notifyDataSetChanged();

        LogUtil.i(TAG, "setDataSet->size = %d", collection.size());
    }

    public void clear()
    {
        dataList.clear();
        contacters.clear();
        LogUtil.i(TAG, "clear->  datalist");
        notifyDataSetChanged();
    }

    public SessionInfo getItem(int position)
    {
        if (position < 0 || position >= getCount())
        {
            return null;
        }

        return dataList.get(position);
    }

    public SessionInfo getItem(long chatSessionID)
    {
        if (getCount() > 0)
        {
            for (SessionInfo sInfo : dataList)
            {
                if (sInfo.getChatSessionID() == chatSessionID)
                {
                    return sInfo;
                }
            }
        }

        return null;
    }

    public SessionInfo getLastItem()
    {
        SessionInfo lastItem = null;
        int size = getCount();
        if (size > 0)
        {
            lastItem = dataList.get(size - 1);
        }
        return lastItem;
    }

    public void remove(SessionInfo object)
    {
        if (dataList != null && dataList.remove(object))
        {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return dataList.size();
    }

    public List<SessionInfo> getDataList()
    {
        return dataList;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SessionMsgItem item = null;
        if (convertView == null)
        {
            item = new SessionMsgItem();
            convertView = LayoutInflater.from(context).inflate(R.layout.msg_session_item, parent, false);
            item.avatarIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
            item.noDisturbIV = (ImageView) convertView.findViewById(R.id.session_item_nodisturb_iv);
            item.userStateIV = (ImageView) convertView.findViewById(R.id.common_userstate_iv);
            item.topFlagIV = (ImageView) convertView.findViewById(R.id.top_flag);
            item.newNumTV = (TextView) convertView.findViewById(R.id.session_item_newnum_tv);
            item.contentTV = (EmojiTextView) convertView.findViewById(R.id.session_item_content_tv);
            item.timeTV = (TextView) convertView.findViewById(R.id.session_item_time_tv);
            item.titleTV = (TextView) convertView.findViewById(R.id.session_item_title_tv);
            item.groupAvatarArea = convertView.findViewById(R.id.common_group_avatar);
            item.groupOwnerIV = (ImageView) convertView.findViewById(R.id.group_owner_avatar);
            item.groupFirstMemIV = (ImageView) convertView.findViewById(R.id.group_first_member_avatar);
            item.userAvatarArea = convertView.findViewById(R.id.common_avatar_area);
            item.confMsgLogoArea = convertView.findViewById(R.id.conf_msg_logo_area);
            item.confAvatarIV = (ImageView) convertView.findViewById(R.id.conf_avatar_iv);
            item.confPhoneIV = (ImageView) convertView.findViewById(R.id.conf_avatar_phone_iv);
            item.confStartDateTV = (TextView) convertView.findViewById(R.id.conf_start_date_tv);
            /** 会议开始日期使用自定义字体 */
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Helvetica Condensed Bold.ttf");
            item.confStartDateTV.setTypeface(typeface);

            convertView.setTag(item);
        }
        else
        {
            item = (SessionMsgItem) convertView.getTag();
        }

        setItemContent(item, position);
        return convertView;
    }

    private void setItemContent(SessionMsgItem sItem, int position)
    {
        SessionInfo sInfo = getItem(position);
        sItem.chatSessionID = sInfo.getChatSessionID();
        sItem.timeTV.setText(DateUtil.formatChatListMsgTime(context, sInfo.lastUpdateTimestamp()));
        sItem.timeTV.setTextColor(context.getResources().getColor(R.color.base_item_content_color));
        sItem.timeTV.setTextSize(10);
        sItem.timeTV.setVisibility(View.VISIBLE);
        MsgHolder.setContentForNewNumTV(sItem.newNumTV, sInfo.newMsgNum, sInfo.isShowNum());

        // 内容
        sItem.contentTV.setText(getContent(sInfo));

        // 标题
        sItem.titleTV.getPaint().setFlags(0); // 必须取消原先可能的删除线样式,否则所有文本会继承 setPaintFlags()前面使用paint设置的样式
        sItem.titleTV.getPaint().setAntiAlias(true);

        // 置顶标记
        if (sInfo.isTopSession())
        {
            if (sInfo.isSystemTopSession())
            {
                if (sInfo.lastMsg != null && sInfo.lastMsg.content == null)
                {
                    sItem.timeTV.setVisibility(View.GONE);
                }
                sItem.topFlagIV.setImageResource(R.drawable.system_session_top_flag);
            }
            else
            {
                sItem.topFlagIV.setImageResource(R.drawable.session_top_flag);
            }
            sItem.topFlagIV.setVisibility(View.VISIBLE);
        }
        else
        {
            sItem.topFlagIV.setVisibility(View.GONE);
        }
        int convType = sInfo.getConversationType();
        if (convType == Constants.SESSION_TYPE_SINGLECHAT)
        { // 单聊
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);
            addLoadTask(position, sItem, sInfo, convType);
            sItem.titleTV.setText(sInfo.sessionTitle);
            sItem.noDisturbIV.setVisibility(View.GONE);
        }
        else if (convType == Constants.SESSION_TYPE_GRPCHAT)
        { // 讨论
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);
            addLoadTask(position, sItem, sInfo, convType);
            sItem.titleTV.setText(sInfo.sessionTitle);

            if (getNodisturbList() != null)
            {
                sItem.noDisturbIV.setVisibility(getNodisturbList().contains(sInfo.getIdentify()) ? View.VISIBLE : View.GONE);
            }
            else
            {
                sItem.noDisturbIV.setVisibility(View.GONE);
            }
        }
        else if (convType == Constants.SESSION_TYPE_CLUCHAT)
        { // 多人聊天
            if (sInfo.avatarUri != null)
            {
                if (sInfo.avatarUri.contains(","))
                { // 多个头像地址,用分组头像
                    sItem.userAvatarArea.setVisibility(View.GONE);
                    sItem.groupAvatarArea.setVisibility(View.VISIBLE);
                }
                else
                { // 单个头像地址,用单个头像
                    sItem.userAvatarArea.setVisibility(View.VISIBLE);
                    sItem.groupAvatarArea.setVisibility(View.GONE);
                }
            }
            else
            { // 无头像地址,用分组头像
                sItem.userAvatarArea.setVisibility(View.GONE);
                sItem.groupAvatarArea.setVisibility(View.VISIBLE);
            }
            sItem.confMsgLogoArea.setVisibility(View.GONE);

            addLoadTask(position, sItem, sInfo, convType);
            sItem.titleTV.setText(sInfo.sessionTitle);

            if (getNodisturbList() != null)
            {
                sItem.noDisturbIV.setVisibility(getNodisturbList().contains(sInfo.getIdentify()) ? View.VISIBLE : View.GONE);
            }
            else
            {
                sItem.noDisturbIV.setVisibility(View.GONE);
            }
        }
        else if (convType == Constants.SESSION_TYPE_CLOUDCHAT)
        { // 云享
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);
            addLoadTask(position, sItem, sInfo, convType);
            sItem.titleTV.setText(sInfo.sessionTitle);

            if (getNodisturbList() != null)
            {
                sItem.noDisturbIV.setVisibility(getNodisturbList().contains(sInfo.getIdentify()) ? View.VISIBLE : View.GONE);
            }
            else
            {
                sItem.noDisturbIV.setVisibility(View.GONE);
            }
        }
        else if (convType == Constants.SESSION_TYPE_SYSTEM)
        { // 系统消息
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);
            sItem.noDisturbIV.setVisibility(View.GONE);

            sItem.avatarIV.setVisibility(View.VISIBLE);
            sItem.avatarIV.setImageResource(R.drawable.msg_system);
            sItem.titleTV.setText(sInfo.getLastMsgTitle());
        }
        else if (convType == Constants.SESSION_TYPE_ORGANIZE)
        { // 组织消息
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);
            sItem.noDisturbIV.setVisibility(View.GONE);

            sItem.avatarIV.setVisibility(View.VISIBLE);
            sItem.avatarIV.setImageResource(R.drawable.msg_organize);
            sItem.titleTV.setText(sInfo.getLastMsgTitle());
        }
        else if (convType == Constants.SESSION_TYPE_CONFERENCE)
        { // 会议消息
            sItem.userAvatarArea.setVisibility(View.GONE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.noDisturbIV.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.VISIBLE);

            addLoadTask(position, sItem, sInfo, convType);
            sItem.titleTV.setText(sInfo.sessionTitle);
        }
        else if (convType == Constants.SESSION_TYPE_CONF_SHARE)
        { // 会议分享消息
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);
            sItem.noDisturbIV.setVisibility(View.GONE);

            sItem.avatarIV.setVisibility(View.VISIBLE);
            sItem.avatarIV.setImageResource(R.drawable.msg_conference);
            sItem.titleTV.setText(sInfo.getLastMsgTitle());
        }
        else if (convType == Constants.SESSION_TYPE_AUDIOCHAT)
        { // 语音消息
            sItem.titleTV.setText(sInfo.getLastMsgTitle());

            sItem.avatarIV.setVisibility(View.VISIBLE);
            sItem.avatarIV.setImageResource(R.drawable.msg_system);

            sItem.userAvatarArea.setVisibility(View.VISIBLE);

            sItem.noDisturbIV.setVisibility(View.GONE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);
        }
        else if (convType == Constants.SESSION_TYPE_APPLY)
        { // 应用消息
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.noDisturbIV.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);

            addLoadTask(position, sItem, sInfo, convType);
            AppInfo appInfo = AppInfoMgr.getInstance().getAppInfo(sInfo.getIdentify());
            if (null != appInfo && "0".equals(appInfo.status))
            {
                String content =
                    context.getText(R.string.app_close_msg)
                        + sInfo.getLastMsgTitle();
                int to = context.getText(R.string.app_close_msg).length();
                SpannableStringBuilder ss = new SpannableStringBuilder(content);
                ss.clearSpans();
                ss.setSpan(new ForegroundColorSpan(android.graphics.Color.GRAY), 0, to,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                sItem.titleTV.setText(ss);
            }
            else
            {
                if (BBSUtil.isBBSAPPID((int) sInfo.getChatSessionID()))
                {
                    sItem.titleTV.setText(MyApplication.getInstance().getString(R.string.uc_session_bbs_title));
                }
                else
                {
                    sItem.titleTV.setText(sInfo.getLastMsgTitle());
                }

                sItem.titleTV.setTextColor(context.getResources().getColor(R.color.common_text_color));
            }
        }
        else if (convType == Constants.SESSION_TYPE_REMIND)
        { // 提醒功能
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);
            sItem.noDisturbIV.setVisibility(View.GONE);

            sItem.avatarIV.setVisibility(View.VISIBLE);
            sItem.avatarIV.setImageResource(R.drawable.msg_alert);
            sItem.titleTV.setText(sInfo.getLastMsgTitle());
        }
        else if (convType == Constants.SESSION_TYPE_TODO_TASK)
        { // 待办会话
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.avatarIV.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);
            sItem.noDisturbIV.setVisibility(View.GONE);

            // 消息文本加删除线，消息为对方已删除的通知
            boolean isStateDeleted = TudouManager.getInstance().isMfDeleted(TudouManager.getNotifyJson(sInfo.lastMsg));
            if (isStateDeleted)
            {
                sItem.titleTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
            else
            {
                sItem.titleTV.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
            }
            // 头像按会话标识及删除状态选取
            sItem.avatarIV.setImageResource(TudouManager.getInstance().getNotifyAvatarResId(sInfo.getIdentify(),
                isStateDeleted));
            sItem.titleTV.setText(sInfo.getLastMsgTitle());

            // 对方已归档要复用时间控件做提示
            sItem.timeTV.setText("");
            if (sInfo.isArchived)
            {
                sItem.timeTV.setText(R.string.todo_mf_is_archived);
                sItem.timeTV.setTextColor(context.getResources().getColor(R.color.base_bg_red));
                sItem.timeTV.setTextSize(14);
            }

            // 对方已删除要复用时间控件做提示
            if (sInfo.isDeleted)
            {
                sItem.timeTV.setText(R.string.todo_mf_is_deleted);
                sItem.timeTV.setTextColor(context.getResources().getColor(R.color.base_bg_red));
                sItem.timeTV.setTextSize(14);
            }
        }
        else if (convType == Constants.SESSION_TYPE_ROOM_MANAGER)
        { // 会议室消息
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);

            addLoadTask(position, sItem, sInfo, convType);

            sItem.titleTV.setText(sInfo.sessionTitle);

            sItem.noDisturbIV.setVisibility(View.GONE);

        }
        else
        { // 其他消息
            sItem.userAvatarArea.setVisibility(View.VISIBLE);
            sItem.avatarIV.setVisibility(View.VISIBLE);
            sItem.groupAvatarArea.setVisibility(View.GONE);
            sItem.noDisturbIV.setVisibility(View.GONE);
            sItem.confMsgLogoArea.setVisibility(View.GONE);
            sItem.avatarIV.setImageResource(R.drawable.im_contacter_card_default_portrait);
            sItem.userStateIV.setVisibility(View.GONE);
            sItem.titleTV.setText(sInfo.sessionTitle);
        }
    }

    private SpannableString getContent(SessionInfo sInfo)
    {
        SpannableString spannableString = null;
        String contentString = "";
        boolean haveDraft = sInfo.canUseLastDraft();
        if (haveDraft && !sInfo.atFlag)
        { // 有草稿且无@
            contentString = sInfo.getLastDraft();
            spannableString = parseSpannableString(contentString, true); // 草稿
        }
        else
        {
            if (sInfo.lastMsg == null)
            { // 没有消息
                spannableString = parseSpannableString(contentString, false, sInfo.atFlag);
            }
            else
            {
                int userId = sInfo.lastMsg.from.userID;
                boolean isGroupMsg = sInfo.lastMsg.isGroupMsg();
                if (!isGroupMsg)
                { // 非群聊消息(内容里不用带上用户名)
                    contentString = sInfo.getLastMsgString();
                    if (sInfo.lastMsg.isAutoReply())
                    {
                        spannableString = parseSpannableString(contentString, false, sInfo.atFlag, true);
                    }
                    else
                    {
                        spannableString = parseSpannableString(contentString, false);
                    }
                }
                else
                {
                    if (!sInfo.needShowFromName())
                    {// 群聊，但无需显示发送人
                        contentString = sInfo.getLastMsgString();
                    }
                    else
                    { // 群聊,需要显示发送人
                        String lastMsgUsername = sInfo.getLastMsgFromName();
                        if (!TextUtils.isEmpty(lastMsgUsername))
                        {
                            contentString += lastMsgUsername + "：" + sInfo.getLastMsgString();
                        }
                        else
                        {
                            if (!contacters.contains("" + userId))
                            {
                                LogUtil.i(TAG, "getContent->can't get lastmsg userName of %d", sInfo.lastMsg.from.userID);
                                contacters.add("" + userId);

                                new ContacterAvatarTask(null, userId, new OnTaskFinishListener<Contacter>()
                                {

                                    @Override
                                    public void onFinish(Contacter result)
                                    {
                                        SessionMsgAdapter.this.notifyDataSetChanged();
                                    }
                                }).executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
                            }
                            contentString += sInfo.getLastMsgString();
                        }
                    }
                    spannableString = parseSpannableString(contentString, false, sInfo.atFlag); // 群聊消息
                }
            }
        }

        return spannableString;
    }

    private SpannableString parseSpannableString(String contentString, boolean isDraft)
    {
        return parseSpannableString(contentString, isDraft, false);
    }

    private SpannableString parseSpannableString(String contentString, boolean isDraft, boolean containAt)
    {
        return parseSpannableString(contentString, isDraft, containAt, false);
    }

    private SpannableString parseSpannableString(String contentString, boolean isDraft, boolean containAt,
        boolean isResponse)
    {
        // 内容最多取100字
        if (contentString.length() > 100)
        {
            contentString = contentString.substring(0, 100);
        }

        String flag = "";
        int flagColorId = R.color.msg_draft_color;
        if (containAt)
        { // 包含@
            flag = context.getString(R.string.msg_chat_default_AT);
        }
        else if (isResponse)
        {
            flag = context.getString(R.string.uc_seetings_auto_reply_title);
            flagColorId = R.color.common_msg_content_color;
        }
        else if (isDraft)
        { // 内容是草稿
            flag = context.getString(R.string.msg_chat_default_draft);
        }
        else
        {
            return new SpannableString(contentString);
        }

        contentString = flag + contentString;
        SpannableString spannableString = new SpannableString(contentString);
        spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(flagColorId)),

        0, flag.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void addLoadTask(int position, SessionMsgItem sItem, SessionInfo sInfo, int conversationType)
    {
        if (canShowImage)
        {
            loadSession(sItem, sInfo);
            mLoadedStatus.set(position);
            return;
        }

        if (mLoadedStatus.get(position))
        {
            loadSession(sItem, sInfo);
        }
        else
        {
            if (conversationType == Constants.SESSION_TYPE_SINGLECHAT)
            {
                if (!Integer.valueOf(sInfo.getIdentify()).equals(sItem.avatarIV.getTag()))
                {
                    sItem.avatarIV.setImageResource(R.drawable.im_contacter_card_default_portrait);
                    sItem.avatarIV.setTag(Integer.valueOf(sInfo.getIdentify()));
                }
            }
            else if (conversationType == Constants.SESSION_TYPE_GRPCHAT)
            {
                if (!Integer.valueOf(sInfo.getIdentify()).equals(sItem.avatarIV.getTag(R.id.group_avatar_tag)))
                {
                    sItem.avatarIV.setImageResource(R.drawable.group_project_default_icon);
                    sItem.avatarIV.setTag(R.id.group_avatar_tag, Integer.valueOf(sInfo.getIdentify()));
                }
            }
            else if (conversationType == Constants.SESSION_TYPE_CLUCHAT)
            {
                if (!Integer.valueOf(sInfo.getIdentify())
                    .equals(sItem.groupOwnerIV.getTag(R.id.multichat_avatar_tag)))
                {
                    AvatarUtil.setDefaultGroupAvatar(sItem.groupOwnerIV, sItem.groupFirstMemIV, sInfo.avatarUri,
                        sInfo.getIdentify());
                    sItem.groupOwnerIV.setTag(R.id.multichat_avatar_tag, Integer.valueOf(sInfo.getIdentify()));
                }
            }
            else if (conversationType == Constants.SESSION_TYPE_CONFERENCE)
            {
                if (!Integer.valueOf(sInfo.getIdentify()).equals(sItem.confMsgLogoArea.getTag()))
                {
                    AvatarUtil.setDefaultConfMsgAvatar(sItem, sInfo);
                    sItem.confMsgLogoArea.setTag(Integer.valueOf(sInfo.getIdentify()));
                }
            }
            else if (conversationType == Constants.SESSION_TYPE_APPLY)
            {
                if (!Integer.valueOf(sInfo.getIdentify()).equals(sItem.avatarIV.getTag()))
                {
                    sItem.avatarIV.setImageResource(R.drawable.msg_apply);
                    sItem.avatarIV.setTag(Integer.valueOf(sInfo.getIdentify()));
                }
            }
            else if (conversationType == Constants.SESSION_TYPE_CLOUDCHAT)
            {
                if (!Integer.valueOf(sInfo.getIdentify()).equals(sItem.avatarIV.getTag(R.id.group_avatar_tag)))
                {
                    sItem.avatarIV.setImageResource(R.drawable.cloud_group_default_icon);
                    sItem.avatarIV.setTag(R.id.group_avatar_tag, Integer.valueOf(sInfo.getIdentify()));
                }
            }

            synchronized (loadingContainer)
            {
                if (loadingContainer.get(position) == null)
                {
                    loadingContainer.put(position, new LoadingSession(position, sInfo, sItem));
                }
            }
        }
    }

    public void startSessionLoad(int startIndex, int lastIndex)
    {
        synchronized (loadingContainer)
        {
            for (int i = 0; i < loadingContainer.size(); i++)
            {
                LoadingSession item = loadingContainer.valueAt(i);
                if (item.position >= startIndex && item.position <= lastIndex)
                {
                    loadSession(item.sItem, item.sInfo);
                    mLoadedStatus.set(item.position);
                }
            }
            loadingContainer.clear();
        }
    }

    public void loadSession(SessionMsgItem sItem, SessionInfo sInfo)
    {
        int conversationType = sInfo.getConversationType();
        if (conversationType == Constants.SESSION_TYPE_SINGLECHAT)
        {
            if (!TextUtils.isEmpty(sInfo.sessionTitle) && !TextUtils.isEmpty(sInfo.avatarUri))
            {
                /** 优先使用联系人缓存中的头像地址 */
                int contactID = (int) sInfo.getChatSessionID();
                String cacheUrl = ContacterMgr.getInstance().getAvatar(contactID);
                if (!TextUtils.isEmpty(cacheUrl))
                {
                    sInfo.avatarUri = cacheUrl;
                }

                AvatarUtil.setContacterAvatar(sItem.avatarIV, null, sInfo.avatarUri);
            }
            else
            {
                startContacterLoad(sItem, sInfo);
            }
        }
        else if (conversationType == Constants.SESSION_TYPE_GRPCHAT)
        {
            if (!TextUtils.isEmpty(sInfo.sessionTitle) && !TextUtils.isEmpty(sInfo.avatarUri))
            {
                AvatarUtil.setProjectAvatar(sItem.avatarIV, sInfo.avatarUri);
            }
            else
            {
                startDiscussionLoad(sItem, sInfo);
            }
        }
        else if (conversationType == Constants.SESSION_TYPE_CLUCHAT)
        {
            if (!TextUtils.isEmpty(sInfo.sessionTitle) && !TextUtils.isEmpty(sInfo.avatarUri))
            {
                AvatarUtil.setMultiChatAvatar(sItem.groupOwnerIV, sItem.groupFirstMemIV, sItem.avatarIV, sInfo.avatarUri,
                    (int) sInfo.getChatSessionID());
            }
            else
            {
                startMultiChatLoad(sItem, sInfo);
            }
        }
        else if (conversationType == Constants.SESSION_TYPE_CONFERENCE)
        {
            if (!TextUtils.isEmpty(sInfo.sessionTitle) && !TextUtils.isEmpty(sInfo.avatarUri))
            {
                AvatarUtil.showConfMsgIcon(sInfo.avatarUri, sItem.confAvatarIV, sItem.confPhoneIV,
                    sItem.confStartDateTV, sItem.titleTV);
                sItem.titleTV.setText(sInfo.sessionTitle);
            }
            else
            {
                startConferenceLoad(sItem, sInfo);
            }
        }
        else if (conversationType == Constants.SESSION_TYPE_APPLY)
        {
            if (!TextUtils.isEmpty(sInfo.sessionTitle) && !TextUtils.isEmpty(sInfo.avatarUri))
            {
                if (BBSUtil.isBBSAPPID((int) sInfo.getChatSessionID()))
                {
                    AvatarUtil.setAvatar(sItem.avatarIV, R.drawable.bbs_icon);
                    sItem.titleTV.setText(MyApplication.getInstance().getString(R.string.uc_session_bbs_title));
                }
                else
                {
                    AvatarUtil.setAppAvatar(sItem.avatarIV, sInfo.avatarUri);
                }
            }
            else
            {
                startAppInfoLoad(sItem, sInfo);
            }
        }
        else if (conversationType == Constants.SESSION_TYPE_CLOUDCHAT)
        {
            if (!TextUtils.isEmpty(sInfo.sessionTitle) && !TextUtils.isEmpty(sInfo.avatarUri))
            {
                AvatarUtil.setCloudGroupAvatar(sItem.avatarIV, sInfo.avatarUri);
            }
            else
            {
                startDiscussionLoad(sItem, sInfo);
            }
        }
        else if (conversationType == Constants.SESSION_TYPE_ROOM_MANAGER)
        {
            if (TextUtils.isEmpty(sInfo.sessionTitle))
            {
                sInfo.sessionTitle = MyApplication.getInstance().getString(R.string.uc_room_manager);
            }
            AvatarUtil.setAvatar(sItem.avatarIV, R.drawable.room_manager_icon);
        }
    }

    public void syncAppInfo(Message msg)
    {
        Object msgContent = msg.content;
        if (null != msgContent)
        {
            APIAppChangeNotifyContent appInfoContent = (APIAppChangeNotifyContent) msgContent;
            AppInfo appInfo = AppInfoMgr.getInstance().getAppInfo((int) appInfoContent.appId);
            if (null != appInfo && appInfoContent.event == APIAppChangeEventType.AppChangeEventModify.getValue())
            {
                SessionInfo sInfo = getAppItemByAppid(appInfo.appId);

                if (null != sInfo)
                {
                    sInfo.avatarUri = appInfo.logoUrl;
                    sInfo.sessionTitle = appInfo.name;
                }
            }
        }
    }

    public SessionInfo getAppItemByAppid(int appid)
    {
        SessionInfo sInfo = null;
        if (null != dataList && dataList.size() > 0)
        {
            for (int index = 0; index < dataList.size(); index++)
            {
                SessionInfo item = dataList.get(index);
                if (item.getConversationType() == Constants.SESSION_TYPE_APPLY && item.getIdentify() == appid)
                {
                    sInfo = item;
                    break;
                }
            }
        }
        return sInfo;
    }

    public SessionInfo getRoomManagerSession()
    {
        SessionInfo sInfo = null;
        if (null != dataList)
        {
            for (SessionInfo item : dataList)
            {
                if (item.getConversationType() == Constants.SESSION_TYPE_ROOM_MANAGER)
                {
                    sInfo = item;
                    break;
                }
            }
        }
        return sInfo;
    }

    public void startContacterLoad(SessionMsgItem sItem, SessionInfo sInfo)
    {
        sItem.avatarIV.setTag(Integer.valueOf(0));
        AvatarUtil.setContacterAvatar(sItem.avatarIV, sInfo.getIdentify(), new SessionLoadListener(sItem, sInfo));
    }

    public void startAppInfoLoad(SessionMsgItem sItem, SessionInfo sInfo)
    {
        AvatarUtil.setAppAvatar(sItem.avatarIV, sInfo.getIdentify(), new SessionLoadListener(sItem, sInfo));
    }

    /**
     * 加载系统会议消息
     */
    public void startConferenceLoad(SessionMsgItem sItem, SessionInfo sInfo)
    {
        String icsContent = MessageHelper.getIcalendarFromMsg(sInfo.lastMsg);
        SessionLoadListener<Conference> listener = new SessionLoadListener<Conference>(sItem, sInfo);
        if (!TextUtils.isEmpty(icsContent))
        { // 消息中带有日历内容
            new ConferenceInfoTask(icsContent, sInfo.lastMsg, listener).executeOnExecutor(ThreadPool.COMMON_THREAD_POOL);
        }
        else
        { // 按会议ID加载
            long confId = 0L;
            if (sInfo.lastMsg == null)
            { // 无消息时由会话标识构造会议ID
                confId = ((long) sInfo.getIdentify()) << 32;
            }
            else
            {
                confId = MessageHelper.getConfIdFromMsg(sInfo.lastMsg);
            }

            int confSide = sInfo.getChatJID().userID;
            new ConferenceInfoTask((int) (confId >> 32), (int) confId, confSide, listener)
                .executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
        }
    }

    public void startDiscussionLoad(SessionMsgItem sItem, SessionInfo sInfo)
    {
        AvatarUtil.setProjectAvatar(sItem.avatarIV, sInfo.getIdentify(), new SessionLoadListener(sItem, sInfo));
    }

    public void startMultiChatLoad(SessionMsgItem sItem, SessionInfo sInfo)
    {
        AvatarUtil.setMultiChatAvatar(sItem.groupOwnerIV, sItem.groupFirstMemIV, sItem.avatarIV, sInfo.getIdentify(),
            new SessionLoadListener(sItem, sInfo));
    }

    public boolean isCanShowImage()
    {
        return canShowImage;
    }

    public void setCanShowImage(boolean canShowImage)
    {
        this.canShowImage = canShowImage;
    }

    public void updateAppStatus()
    {
        if (null != appIndexs)
        {
            int[] appids = new int[appIndexs.size()];

            for (int index = 0; index < appIndexs.size(); index++)
            {
                appids[index] = appIndexs.valueAt(index);
            }

            new AppInfoTask(appids, new OnTaskFinishListener<Boolean>()
            {
                @Override
                public void onFinish(Boolean result)
                {
                    if (result)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }).execute();
        }
    }

    public List<Integer> getNodisturbList()
    {
        return nodisturbList;
    }

    public void setNodisturbList(List<Integer> nodisturbList)
    {
        this.nodisturbList = nodisturbList;
    }

    private List<Integer> nodisturbList;

    public static class SessionMsgItem
    {
        public ImageView avatarIV;

        public ImageView userStateIV;

        public ImageView noDisturbIV;

        public ImageView topFlagIV;

        public long chatSessionID;

        public View groupAvatarArea;

        public ImageView groupOwnerIV; // 头像是群组时显示群主头像(可能为缺省头像)

        public ImageView groupFirstMemIV; // 头像是群组时显示群第一个成员头像(可能为缺省头像)

        public View userAvatarArea;

        public View confMsgLogoArea;

        public ImageView confAvatarIV;

        public ImageView confPhoneIV;

        public TextView confStartDateTV;

        public ImageView arrowIV;

        public TextView titleTV;

        public TextView newNumTV;

        public EmojiTextView contentTV;

        public TextView timeTV;

        public Button delBtn;
    }

    public static class LoadingSession
    {
        public int position;

        public SessionInfo sInfo;

        public SessionMsgItem sItem;

        private LoadingSession(int position, SessionInfo sInfo, SessionMsgItem sItem)
        {
            this.position = position;
            this.sInfo = sInfo;
            this.sItem = sItem;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + position;
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            LoadingSession other = (LoadingSession) obj;
            if (position != other.position)
            {
                return false;
            }
            return true;
        }
    }
}
