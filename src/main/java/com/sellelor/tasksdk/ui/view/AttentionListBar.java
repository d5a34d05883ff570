/*
 * Strip that shows member avatars for a task in a horizontal list. The bar registers for attention
 * query events when it is built. loadData sends a query through the attention service, and the
 * reply is delivered to onAttenMemQueryEvent. That method fills the adapter on success and then
 * passes the raw result, success or failure, to the optional OnAttentionDataLoadListener. The
 * adapter shows at most four avatars, while attenMemberList keeps the full list for
 * getAttenMemberIds. recycle empties the data and unregisters the bar.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.widget.HorizontalListView;
import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.common.ReturnData;
import com.sellelor.tasksdk.core.ServiceFactory;
import com.sellelor.tasksdk.core.entity.Member;
import com.sellelor.tasksdk.core.event.AttentionEvent;
import com.sellelor.tasksdk.util.AvatarUtil;
import com.sellelor.tasksdk.util.UserUtil;

import java.util.List;

public class AttentionListBar extends RelativeLayout implements AttentionEvent.IAttentionQueryEvent {
  private final static String TAG = AttentionListBar.class.getSimpleName();

  private HorizontalListView mListView;
  private AttentionAdapter mAdapter;
  private OnAttentionDataLoadListener attenLoadListener;
  /**
   * This flag becomes true on the first non-null data set. Callers may also read or reset it.
   */
  private boolean isDataInited;

  private List<Member> attenMemberList;

  public AttentionListBar(Context context) {
    this(context, null);
  }

  public AttentionListBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AttentionListBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Inflating with attachToRoot true makes the layout's views children of this bar, so init can
    // find them by id.
    LayoutInflater.from(context).inflate(R.layout.ts_atten_member_bar, this, true);
    init();
  }

  private void init() {
    mListView = (HorizontalListView)findViewById(R.id.ts_attention_listview);
    mAdapter = new AttentionAdapter(getContext());
    mListView.setAdapter(mAdapter);
    // Registration happens in every constructor, so each bar receives query replies from creation
    // until recycle or finalize unregisters it.
    registerEvent();
  }

  public OnAttentionDataLoadListener getAttenLoadListener() {
    return attenLoadListener;
  }

  public void setAttenLoadListener(OnAttentionDataLoadListener attenLoadListener) {
    this.attenLoadListener = attenLoadListener;
  }

  /**
   * The listener goes to the inner list, so clicks on the avatars reach the caller instead of the
   * bar itself.
   */
  @Override
  public void setOnClickListener(OnClickListener clickListener) {
    mListView.setOnClickListener(clickListener);
  }

  public boolean isDataInited() {
    return isDataInited;
  }

  public void setDataInited(boolean dataInited) {
    isDataInited = dataInited;
  }

  /**
   * A null list is logged and ignored, so the previous list and isDataInited stay as they were.
   */
  private void setDataSet(List<Member> collection) {
    if (collection == null) {
      LogUtil.e(TAG, "setDataSet->invalid param of collection null");
      return;
    }
    isDataInited = true;
    mAdapter.clear();
    mAdapter.addAll(collection);
    // The reference is kept as passed, not copied, so recycle's clear() also empties that same
    // list object.
    this.attenMemberList = collection;

    LogUtil.i(TAG, "setDataSet, size= %d", collection.size());
  }

  public List<Member> getAttenMemberList() {
    return attenMemberList;
  }

  public long[] getAttenMemberIds() {
    // The ids come from the full stored list, not only the four avatars on screen.
    return UserUtil.parseMemberIdsFromMembers(attenMemberList);
  }

  public void recycle() {
    if (attenMemberList != null) {
      attenMemberList.clear();
    }
    unregisterEvent();
    mAdapter.clear();
    LogUtil.i(TAG, "recycle");
  }

  public void loadData(String taskUid) {
    // The returned call id is only logged. The members arrive through onAttenMemQueryEvent.
    int callId = ServiceFactory.instance().getAttenService().queryAttenMembers(taskUid,  1, 4);
    LogUtil.i(TAG, "loadData->callId = %d", callId);
  }

  /**
   * 获取关注成员信息列表返回
   * @param callId 请求id
   * @param result 更新数据结果：members 用户列表
   */
  @Override
  public void onAttenMemQueryEvent(int callId, ReturnData<List<Member>> result) {
    LogUtil.i(TAG, "onAttenMemQueryEvent->callId = %d, rs = %s", callId, result);
    if (result.isOK()) {
      List<Member> memberList = result.getData();
      setDataSet(memberList);
    } else {
      LogUtil.e(TAG, "onAttenMemQueryEvent->invalid resultCode = %d", result.getCode());
    }

    // The listener is called after both success and failure, so it must check result itself.
    if (attenLoadListener != null) {
      attenLoadListener.onAttentionDataLoadOver(result);
    } else {
      LogUtil.i(TAG, "not found attenLoadListener");
    }
  }

  private void registerEvent(){
    ServiceFactory.instance().getAttenListener().registerEvent(this);
  }

  private void unregisterEvent(){
    ServiceFactory.instance().getAttenListener().unregisterEvent(this);
  }

  @Override
  protected void finalize() throws Throwable {
    // Unregisters when the object is finalized, in addition to recycle.
    unregisterEvent();
    super.finalize();
  }

  public interface OnAttentionDataLoadListener {
    void onAttentionDataLoadOver(ReturnData<List<Member>> result);
  }

  private class AttentionAdapter extends ArrayAdapter<Member> {
    private final String TAG = AttentionAdapter.class.getSimpleName();

    public AttentionAdapter(Context context) {
      super(context, 0);
      setNotifyOnChange(true);
    }

    /**
     * The count is capped at four. For example, six members give a count of 4, so only positions 0
     * to 3 are rendered.
     */
    @Override
    public int getCount() {
      int realCount = super.getCount();
      if (realCount > 4) {
        realCount = 4;
      }
      return realCount;
    }

    /**
     * The avatar ImageView is stored as the row's tag, so reused rows skip findViewById.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ImageView avatarIV;
      if (convertView == null) {
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.ts_atten_mem_item, null, false);
        avatarIV = (ImageView) convertView.findViewById(R.id.ts_common_avatar_iv);
        convertView.setTag(avatarIV);
      } else {
        avatarIV = (ImageView)convertView.getTag();
      }
      Member item = getItem(position);
      AvatarUtil.setMemberAvatar(avatarIV, item);

      return convertView;
    }
  }

}
