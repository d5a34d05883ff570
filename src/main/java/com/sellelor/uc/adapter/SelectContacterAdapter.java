/*
 * A list adapter for picking either contacts (Contacter) or chat sessions (SessionInfo), keeping a
 * parallel list of per-row check states. setData loads and sorts the items and builds the matching
 * states. The check, uncheck and deleteCheck methods change states by position, and deleteCheck
 * brings them back in line with the shared SelectedDataStore. getView draws each row: contacts get
 * a letter header when the letter changes from the row above, and sessions get avatars chosen by
 * conversation type. Conference rows load their details on a background thread pool. setData must
 * run before any check method or getView, because states are looked up by the same index as the
 * items.
 */
package com.sellelor.uc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.conf.ConferenceInfoTask;
import com.sellelor.uc.activity.msgmgr.SessionLoadListener;
import com.sellelor.uc.activity.select.SelectedDataStore;
import com.sellelor.uc.adapter.SessionMsgAdapter.SessionMsgItem;
import com.sellelor.uc.base.common.Constants;
import com.sellelor.uc.base.util.AvatarUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.conf.Conference;
import com.sellelor.uc.biz.contact.Contacter;
import com.sellelor.uc.biz.contact.ContacterMgr;
import com.sellelor.uc.biz.contact.Discussion;
import com.sellelor.uc.biz.msgmgr.MessageHelper;
import com.sellelor.uc.biz.msgmgr.SessionInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Keeps data and checkedList index-aligned, so checkedList.get(i) is the state of data.get(i).
 * getCount, getItem and getPosition are overridden to read data, so the rows come from this field
 * and not from the ArrayAdapter's own storage.
 */
public class SelectContacterAdapter extends ArrayAdapter<Comparable> implements SectionIndexer {

    /**
     * Sorted items, all Contacter or all SessionInfo depending on which setData was used; null
     * before the first setData and again after clear.
     */
    private List<Comparable> data;
    /**
     * One of UN_CHECK, CHECKED or CHECKED_DEFAULT for each position in data; setData and clear
     * replace the whole list.
     */
    private List<Integer> checkedList = new ArrayList<Integer>();
    /**
     * User IDs shown as preselected; isDefaultChecked treats null as empty.
     */
    private int selectDefault[]; // 默认选择
    private int mTextViewResourceID = 0;
    private Context mContext;
    boolean isAddConfPart; // 是否是添加与会者
    boolean isMultiContacterSelectMode; // 是否是多选模式
    /**
     * When above zero, setData adds the current user and drops the contact with this ID, and
     * isCurUserDefaultChecked stops locking the current user's row.
     */
    int shareUserId;

    public SelectContacterAdapter(Context context, int textViewResourceId, int[] selectDefault, int shareUserId,
                                  boolean isAddConfPart, boolean isMultiContacterSelectMode) {
        super(context, textViewResourceId);
        this.mTextViewResourceID = textViewResourceId;
        this.mContext = context;
        this.selectDefault = selectDefault;
        this.shareUserId = shareUserId;
        this.isAddConfPart = isAddConfPart;
        this.isMultiContacterSelectMode = isMultiContacterSelectMode;
    }

    /**
     * Returns the live list, not a copy; setData and clear assign a new list, so a reference taken
     * earlier stops tracking the adapter.
     */
    public List<Integer> getCheckedArray() {
        return checkedList;
    }

    public List<Comparable> getData() {
        return data;
    }

    /**
     * Matching uses Contacter.equals through List.contains; false before any setData.
     */
    public boolean contains(Contacter contacter) {
        return data != null ? data.contains(contacter) : false;
    }

    // adapter的数据设置方法
    public void setData(List<Contacter> list) {
        // The existing list object is reused here, so a reference obtained from getData still sees
        // the new contents.
        if (data == null) {
            data = new ArrayList<Comparable>();
        }

        // Works on a copy so adding the current user and removing entries never changes the
        // caller's list.
        List<Contacter> mList = new ArrayList<Contacter>();
        mList.addAll(list);

        data.clear();

        // 如果是共享联系人，添加自己，并移除被共享的联系人
        if (shareUserId > 0) {
            // The current user gets realPinyin built from the first letter of realNameEn, so
            // getView can give it a letter header like the other contacts.
            Contacter m = MyApplication.getInstance().getUserInfo();
            m.realPinyin = getRealPinyinByEn(m.realNameEn);
            mList.add(m);
            // Only the first contact with shareUserId is removed, and the loop breaks right after
            // the removal so the for-each iterator is not advanced on a changed list.
            for (Contacter co : mList) {
                if (co.userID == shareUserId) {
                    mList.remove(co);
                    break;
                }
            }
        }

        // Null entries are dropped, because sorting and the userID reads below would throw on
        // them.
        for (Iterator<Contacter> it = mList.iterator(); it.hasNext(); ) {
            Contacter con = it.next();
            if (con == null) {
                it.remove();
            }
        }
        data.addAll(mList == null ? (new ArrayList<Contacter>(0)) : mList);

        // Sorting happens before the states are built, so each state refers to the sorted
        // position.
        Collections.sort(data);
        int size = data.size();
        checkedList = new ArrayList<Integer>(size);
        // Example: selectDefault {7} and sorted IDs [3, 7, 9] give checkedList [UN_CHECK,
        // CHECKED_DEFAULT, UN_CHECK].
        for (int i = 0; i < size; i++) {
            if (isDefaultChecked(((Contacter) data.get(i)).userID)) {
                checkedList.add(i, CHECKED_DEFAULT);
            } else
                checkedList.add(i, UN_CHECK);
        }
        notifyDataSetChanged();
    }

    /**
     * Overload for sessions: there is no preselection, so every row starts as UN_CHECK. This
     * overload is chosen only when the argument's static type is ArrayList<SessionInfo>.
     */
    public void setData(ArrayList<SessionInfo> list) {
        if (data == null) {
            data = new ArrayList<Comparable>();
        }
        data.clear();
        data.addAll(list == null ? (new ArrayList<SessionInfo>(0)) : list);
        Collections.sort(data);
        int size = data.size();
        checkedList = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++) {
            checkedList.add(i, UN_CHECK);
        }
        notifyDataSetChanged();
    }

    /**
     * A CHECKED row is set back to UN_CHECK when its item is no longer in the store's UI data.
     * CHECKED_DEFAULT rows are left alone. notifyDataSetChanged is not called, so the caller must
     * refresh the list.
     */
    public void deleteCheck() {
        if (data != null) {
            List<Object> selectData = SelectedDataStore.getIntance().getCheckedUIData();
            for (int i = 0; i < data.size(); i++) {
                if (checkedList.get(i) == CHECKED) {
                    if (data.get(i) instanceof Contacter) {
                        if (!selectData.contains(data.get(i))) {
                            checkedList.set(i, UN_CHECK);
                        }
                    } else if (data.get(i) instanceof SessionInfo) {
                        SessionInfo sInfo = (SessionInfo) data.get(i);
                        int type = sInfo.getConversationType();
                        // Group, cluster and conference sessions are looked up through a new
                        // Discussion that carries only the chat JID's user ID, so a match depends
                        // on Discussion equality resting on that ID.
                        if (type == Constants.SESSION_TYPE_CLUCHAT || type == Constants.SESSION_TYPE_GRPCHAT || type == Constants.SESSION_TYPE_CONFERENCE) {
                            Discussion d = new Discussion();
                            d.ID = sInfo.getChatJID().userID;
                            if (!selectData.contains(d)) {
                                checkedList.set(i, UN_CHECK);
                            }
                        } else if (type == Constants.SESSION_TYPE_SINGLECHAT) {
                            // Single chats are looked up through a new Contacter that carries only
                            // the chat JID's user ID.
                            Contacter contacter = new Contacter();
                            contacter.userID = sInfo.getChatJID().userID;
                            if (!selectData.contains(contacter)) {
                                checkedList.set(i, UN_CHECK);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断一个联系人是否被预先选中的
     */
    public boolean isDefaultChecked(int contacterId) {
        // A linear scan that stops at the first match; duplicate IDs in selectDefault make no
        // difference.
        boolean result = false;
        int length = 0;
        if (selectDefault != null) {
            length = selectDefault.length;
        }
        for (int i = 0; i < length; i++) {
            if (contacterId == selectDefault[i]) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public void addAll(Collection<? extends Comparable> collection) {
        // Null or empty input is ignored. With rows already present, the new items are appended
        // after them without sorting, and states are computed only for the new range; for example,
        // 3 existing rows plus 2 new items fill indices 3 and 4. With no rows, it falls through to
        // setData, which filters nulls and sorts.
        if (collection != null && collection.size() > 0) {
            if (getCount() > 0) {
                int oldSize = checkedList.size();
                int newSize = oldSize + collection.size();
                data.addAll(collection);
                for (int i = oldSize; i < newSize; i++) {
                    // The cast means only Contacter items can be appended on this path.
                    if (isDefaultChecked(((Contacter) data.get(i)).userID))
                        checkedList.add(i, CHECKED_DEFAULT);
                    else
                        checkedList.add(i, UN_CHECK);
                }
                notifyDataSetChanged();
            } else {
                setData((List<Contacter>) collection);
            }
        }
    }

    @Override
    public void clear() {
        // Setting data to null makes getCount return 0 and getData return null until the next
        // setData.
        if (data != null) {
            data.clear();
            data = null;
        }
        checkedList = new ArrayList<Integer>();
        // mContext is reset to the context held by the ArrayAdapter base class.
        mContext = getContext();
        // call gc manully
        System.gc();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    // 获得显示的拼音第一字母，非字母时返回#
    public String getRealPinyinByEn(String En) {
        String realCharacter = "";
        if (En != null && !"".equals(En)) {
            // Locale.ENGLISH keeps the uppercasing independent of the device locale, for example
            // the Turkish dotted i.
            String py = En.substring(0, 1).toUpperCase(Locale.ENGLISH);
            if (py.matches("[A-Z]")) {
                realCharacter = py;
            } else {
                realCharacter = "#";
            }
        } else {
            realCharacter = "#";
        }

        return realCharacter;
    }

    /**
     * 设置一个 checked item 的状态为 UN_CHECKED
     */
    public void unCheckItem(Contacter contacter) {
        // The position is found with data.indexOf, so it uses equals. Missing items are ignored,
        // and no refresh is triggered.
        int index = getPosition(contacter);
        if (index >= 0)
            checkedList.set(index, UN_CHECK);
    }

    public void checkItem(Comparable comparable) {
        // When the item is missing, getPosition returns -1 and checkItem ignores it.
        checkItem(getPosition(comparable));
    }

    /**
     * 设置一个指定 item 的状态为 CHECKED
     */
    public void checkItem(int position) {
        // Only negative positions are ignored, so the position must be below getCount. The caller
        // must refresh the list afterwards.
        if (position >= 0)
            checkedList.set(position, CHECKED);
    }

    /**
     * 选中所有
     */
    public void checkAllItem(List<Contacter> data) {
        // The parameter hides the field of the same name; getPosition still searches the field.
        // The app user is skipped. Each contact found is marked CHECKED and added to both the UI
        // and real data in SelectedDataStore.
        if (VerifyUtil.isNullOrEmpty(data)) {
            return;
        }

        for (Contacter contacter : data) {
            if (contacter.userID != MyApplication.getInstance().getAppUserId()) {
                int index = getPosition(contacter);
                if (index >= 0) {
                    checkedList.set(index, CHECKED);
                    SelectedDataStore.getIntance().addCheckedUIData(contacter);
                    SelectedDataStore.getIntance().addCheckedRealData(contacter);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getPosition(Comparable item) {
        // Returns -1 for a null item or before setData.
        return item != null && data != null ? data.indexOf(item) : -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public Comparable getItem(int position) {
        // Returns null for any position out of range instead of throwing.
        return position >= 0 && position < getCount() ? data.get(position) : null;
    }

    public boolean isCurUserDefaultChecked(int contactId) {
        // True only for the app user's own ID and only outside share mode; getView then shows that
        // row as default-checked whatever checkedList holds.
        return contactId == MyApplication.getInstance().getAppUserId() && shareUserId <= 0;
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so they change whenever setData sorts a new list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AddViewHolder viewHolder;

        // A recycled view is reused only if it carries a holder under R.id.tag_add; otherwise a
        // new row is inflated and its views are looked up once.
        if (convertView == null || convertView.getTag(R.id.tag_add) == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.addressbook_contacter_select_item, null);
            viewHolder = new AddViewHolder();
            viewHolder.catalogArea = (RelativeLayout) convertView.findViewById(R.id.swipe_item_head);
            viewHolder.catalogTV = (TextView) convertView.findViewById(R.id.contact_add_item_catalog_tv);
            viewHolder.portraitIV = (ImageView) convertView.findViewById(R.id.common_portrait_iv);
            viewHolder.nameTV = (TextView) convertView.findViewById(R.id.contact_add_item_name_tv);
            viewHolder.positionTV = (TextView) convertView.findViewById(R.id.contact_add_item_post_tv);
            viewHolder.deptTV = (TextView) convertView.findViewById(R.id.contact_add_item_dep_tv);
            viewHolder.checkCB = (CheckBox) convertView.findViewById(R.id.contact_add_item_check_ck);
            viewHolder.groupArea = (ViewGroup) convertView.findViewById(R.id.common_group_avatar);
            viewHolder.confMsgLogoArea = convertView.findViewById(R.id.conf_msg_logo_area);

            convertView.setTag(R.id.tag_add, viewHolder);
        }

        viewHolder = (AddViewHolder) convertView.getTag(R.id.tag_add);
        // Checkbox visibility is set on every bind, so a recycled row always matches the mode.
        if (isMultiContacterSelectMode) { // 如果是多选模式，显示checkbox
            viewHolder.checkCB.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkCB.setVisibility(View.GONE);
        }
        String catalog = "";

        Comparable info = getItem(position);
        if (info instanceof Contacter) {
            final Contacter contacter = (Contacter) info;
            if (contacter != null) {

                // The header letter is the uppercased first character of realPinyin; organization
                // members use their whole realPinyin instead.
                if (contacter.realPinyin != null && contacter.realPinyin.length() > 0) {
                    catalog = contacter.realPinyin.substring(0, 1).toUpperCase(Locale.ENGLISH);
                }

                // 组织成员直接使用realPinyin作为索引
                if (contacter.isOrgMember) {
                    catalog = contacter.realPinyin;
                }
                // 当前catalog与上一个catalog不同时显示
                if (position == 0) {
                    viewHolder.catalogArea.setVisibility(View.VISIBLE);
                    viewHolder.catalogTV.setVisibility(View.VISIBLE);
                    viewHolder.catalogTV.setText(catalog);
                } else {
                    Contacter preItem = (Contacter) getItem(position - 1);
                    String lastCatalog = "";
                    if (preItem.realPinyin != null && preItem.realPinyin.length() > 0) {
                        lastCatalog = preItem.realPinyin.substring(0, 1).toUpperCase(Locale.ENGLISH);
                    }
                    if (preItem.isOrgMember) {
                        lastCatalog = preItem.realPinyin;
                    }
                    // Two rows that both have an empty catalog compare equal, so the second one
                    // gets no header.
                    if (catalog != null && catalog.equals(lastCatalog)) {
                        viewHolder.catalogArea.setVisibility(View.GONE);
                        viewHolder.catalogTV.setVisibility(View.GONE);
                    } else {
                        viewHolder.catalogArea.setVisibility(View.VISIBLE);
                        viewHolder.catalogTV.setVisibility(View.VISIBLE);
                        viewHolder.catalogTV.setText(catalog);
                    }
                }
                viewHolder.nameTV.setText(contacter.realName);
                viewHolder.deptTV.setText(contacter.deptName);
                viewHolder.positionTV.setText(contacter.position);
                AvatarUtil.setContacterAvatar(viewHolder.portraitIV, null, contacter.avatarUrl);
                // 根据item的状态设置item的选中状态
                if (isCurUserDefaultChecked(contacter.userID)) // 如果是当前用户且被默认选择
                {
                    viewHolder.checkCB.setBackgroundResource(R.drawable.app_radio_default_checked);
                    viewHolder.checkCB.setChecked(true);
                } else {
                    // The stored Integer is unboxed for the switch; any value other than the three
                    // constants leaves the checkbox as it was.
                    switch (checkedList.get(position)) {
                        case UN_CHECK:
                            viewHolder.checkCB.setBackgroundResource(R.drawable.app_radio_not_checked);
                            viewHolder.checkCB.setChecked(false);
                            break;
                        case CHECKED:
                            viewHolder.checkCB.setBackgroundResource(R.drawable.app_radio_checked);
                            viewHolder.checkCB.setChecked(true);
                            break;
                        case CHECKED_DEFAULT:
                            viewHolder.checkCB.setBackgroundResource(R.drawable.app_radio_default_checked);
                            viewHolder.checkCB.setChecked(true);
                            break;
                        default:
                            break;
                    }
                }

            }
        } else if (info instanceof SessionInfo) {

            // Session rows never show the letter header.
            viewHolder.catalogArea.setVisibility(View.GONE);
            final SessionInfo sInfo = (SessionInfo) info;
            viewHolder.nameTV.setText(sInfo.sessionTitle);// 显示标题
            // The SessionInfo is stored as the name view's tag, and the name view is also handed
            // to SessionMsgItem as its titleTV.
            viewHolder.nameTV.setTag(sInfo);

            if (sInfo.getConversationType() == Constants.SESSION_TYPE_CLUCHAT) { // 聊

                if (!TextUtils.isEmpty(sInfo.avatarUri)) {
                    viewHolder.confMsgLogoArea.setVisibility(View.GONE);

                    // A comma in avatarUri marks several member avatars, which are shown in the
                    // group area; a single URI uses the portrait view.
                    if (sInfo.avatarUri.contains(",")) { // 多个成员
                        viewHolder.portraitIV.setVisibility(View.GONE);
                        viewHolder.groupArea.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.portraitIV.setVisibility(View.VISIBLE);
                        viewHolder.groupArea.setVisibility(View.GONE);
                    }

                    AvatarUtil.setMultiChatAvatar((ImageView) (viewHolder.groupArea.getChildAt(0)),
                            (ImageView) (viewHolder.groupArea.getChildAt(1)), viewHolder.portraitIV, sInfo.avatarUri,
                            (int) sInfo.getChatSessionID());
                } else { // 没有头像地址时按会话标识设置头像
                    // Without an avatar URI, the group avatar is built from the session's identify
                    // value.
                    viewHolder.groupArea.setVisibility(View.VISIBLE);
                    viewHolder.portraitIV.setVisibility(View.GONE);
                    viewHolder.confMsgLogoArea.setVisibility(View.GONE);

                    SessionMsgItem sItem = new SessionMsgItem();
                    sItem.chatSessionID = sInfo.getChatSessionID();
                    sItem.groupOwnerIV = (ImageView) viewHolder.groupArea.getChildAt(0);
                    sItem.groupFirstMemIV = (ImageView) viewHolder.groupArea.getChildAt(1);
                    sItem.groupAvatarArea = viewHolder.groupArea;
                    sItem.titleTV = viewHolder.nameTV;
                    AvatarUtil.setMultiChatAvatar(sItem.groupOwnerIV, sItem.groupFirstMemIV, viewHolder.portraitIV,
                            sInfo.getIdentify(), null);
                }
            } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_GRPCHAT) {// 群
                viewHolder.portraitIV.setVisibility(View.VISIBLE);
                viewHolder.groupArea.setVisibility(View.GONE);
                viewHolder.confMsgLogoArea.setVisibility(View.GONE);
                AvatarUtil.setProjectAvatar(viewHolder.portraitIV, sInfo.avatarUri);
            } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_SINGLECHAT) {
                viewHolder.portraitIV.setVisibility(View.VISIBLE);
                viewHolder.groupArea.setVisibility(View.GONE);
                viewHolder.confMsgLogoArea.setVisibility(View.GONE);

                // For single chats the session ID is treated as the contact ID. A cached avatar
                // from ContacterMgr overwrites sInfo.avatarUri, which changes the session object
                // itself.
                int contactID = (int) sInfo.getChatSessionID();
                String cacheUrl = ContacterMgr.getInstance().getAvatar(contactID);
                if (!TextUtils.isEmpty(cacheUrl)) {
                    sInfo.avatarUri = cacheUrl;
                }

                AvatarUtil.setContacterAvatar(viewHolder.portraitIV, null, sInfo.avatarUri);
            } else if (sInfo.getConversationType() == Constants.SESSION_TYPE_CONFERENCE) {// 会议
                viewHolder.portraitIV.setVisibility(View.GONE);
                viewHolder.groupArea.setVisibility(View.GONE);
                viewHolder.confMsgLogoArea.setVisibility(View.VISIBLE);

                SessionMsgItem sItem = new SessionMsgItem();
                sItem.chatSessionID = sInfo.getChatSessionID();
                sItem.titleTV = viewHolder.nameTV;
                sItem.confAvatarIV = (ImageView) viewHolder.confMsgLogoArea.findViewById(R.id.conf_avatar_iv);
                sItem.confPhoneIV = (ImageView) viewHolder.confMsgLogoArea.findViewById(R.id.conf_avatar_phone_iv);
                sItem.confStartDateTV = (TextView) viewHolder.confMsgLogoArea.findViewById(R.id.conf_start_date_tv);

                // Conference details are filled into the SessionMsgItem views asynchronously
                // through the load listener.
                startConferenceLoad(sItem, sInfo);
            }

            // Session rows take their state from checkedList alone, with no current-user override.
            switch (checkedList.get(position)) {
                case UN_CHECK:
                    viewHolder.checkCB.setBackgroundResource(R.drawable.app_radio_not_checked);
                    viewHolder.checkCB.setChecked(false);
                    break;
                case CHECKED:
                    viewHolder.checkCB.setBackgroundResource(R.drawable.app_radio_checked);
                    viewHolder.checkCB.setChecked(true);
                    break;
                case CHECKED_DEFAULT:
                    viewHolder.checkCB.setBackgroundResource(R.drawable.app_radio_default_checked);
                    viewHolder.checkCB.setChecked(true);
                    break;
                default:
                    break;
            }
        }

        return convertView;
    }

    public void startConferenceLoad(SessionMsgItem sItem, SessionInfo sInfo) {
        // There are two load paths. If the last message yields iCalendar text, the task is built
        // from it. Otherwise a 64-bit conference key is split into its high and low 32-bit halves.
        // Both paths run on ThreadPool.AVATAR_THREAD_POOL.
        String icalendar = MessageHelper.getIcalendarFromMsg(sInfo.lastMsg);
        SessionLoadListener<Conference> confLoadListener = new SessionLoadListener<Conference>(sItem, sInfo);

        if (!TextUtils.isEmpty(icalendar)) {
            new ConferenceInfoTask(icalendar, sInfo.lastMsg, confLoadListener).executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
        } else {
            long confKey = 0L;
            if (sInfo.lastMsg == null) {
                // With no last message, identify goes into the high half and the low half is zero;
                // for example, identify 5 gives a key of 5 << 32, so the high half is 5 and the
                // low half is 0.
                confKey = ((long) sInfo.getIdentify()) << 32 | 0L;
            } else {
                confKey = MessageHelper.getConfIdFromMsg(sInfo.lastMsg);
            }
            int groupId = sInfo.getChatJID().userID;
            // confKey >> 32 gives the high 32 bits, and the (int) cast keeps the low 32 bits.
            new ConferenceInfoTask((int) (confKey >> 32), (int) confKey, groupId, confLoadListener).executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
        }
    }

    // 多选时标志位选择状态
    public static final int CHECKED = 1;
    /**
     * States in checkedList: 0 means unchecked, 1 means checked by the user, and 2 means
     * preselected through selectDefault, which draws a different icon and is left alone by
     * deleteCheck.
     */
    public static final int UN_CHECK = 0;
    public static final int CHECKED_DEFAULT = 2;

    /**
     * Holds a row's child views, cached on the row under the R.id.tag_add tag so findViewById runs
     * only when a row is inflated.
     */
    public static class AddViewHolder {
        public RelativeLayout catalogArea;// 标题父布局
        public TextView catalogTV;// 标题文字
        public TextView nameTV;// 姓名
        public TextView positionTV;// 职位
        public TextView deptTV;// 部门
        public ImageView portraitIV;// 头像
        public CheckBox checkCB;// 复选框
        /**
         * Private, but still reachable from the outer adapter because it is a nested class.
         */
        private ViewGroup groupArea; // 聊天和群聊天的头像区域
        public View confMsgLogoArea; // 会议

    }

    /**
     * sectionIndex is compared as a character code. The scan returns the first contact whose
     * uppercased first letter of realNameEn equals it, using "#" when the name is empty, and -1 if
     * none match. Example: 87 ('W') finds the first name starting with w or W. It uses realNameEn,
     * not realPinyin, and the default-locale toUpperCase, and casts every item to Contacter.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        int result = -1;
        int len = 0;
        if (data != null) {
            len = data.size();
        }
        for (int i = 0; i < len; i++) {
            // 从0开始遍历联系人，直到数据的索引和sectionIndex一致时停止。
            Contacter contacter = (Contacter) data.get(i);
            String currentStr = "";
            String realNameEn = contacter.realNameEn;
            if (realNameEn != null && !"".equals(realNameEn)) {
                currentStr = realNameEn.substring(0, 1);
            } else {
                currentStr = "#";
            }
            char section = currentStr.toUpperCase().charAt(0);
            if (section == sectionIndex)
                return i;
        }
        return result;
    }

    /**
     * Maps every position to section 0.
     */
    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Provides no section objects.
     */
    @Override
    public Object[] getSections() {
        return null;
    }
}
