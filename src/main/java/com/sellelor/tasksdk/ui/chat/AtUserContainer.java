/*
 * Tracks which members have been @-mentioned in a chat input box, keyed by user id. addAtUserList
 * inserts the mention text at the cursor and records the member. getAtUsers re-reads the box and
 * drops members whose names no longer appear, and getCurrentAtUserString joins the remaining ids.
 */
package com.sellelor.tasksdk.ui.chat;

import com.sellelor.base.util.NumberUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.library.im.listener.IAtInputContainer;
import com.sellelor.library.im.widget.ChatActionBar;
import com.sellelor.tasksdk.core.entity.Member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AtUserContainer implements IAtInputContainer<Member> {
  private static final String TAG = AtUserContainer.class.getSimpleName();

  private ChatActionBar chatBar;

  /**
   * 输入框中@用户列表的映射表
   */
  private Map<Long, Member> atMemberMap = new HashMap<>();

  public AtUserContainer(ChatActionBar chatBar) {
    this.chatBar = chatBar;
  }

  /**
   * A null member does nothing. A member without a name is neither recorded nor inserted, but the
   * long-click flag is still reset and the input panel shown. Adding the same user again replaces
   * the map entry but inserts the text a second time.
   */
  @Override public void addAtUserList(Member atMember, String atString) {
    if (atMember != null) {
      if (!TxtUtil.isEmpty(atMember.userName)) {
        this.atMemberMap.put(atMember.userId, atMember);

        int index = this.chatBar.getChatMsgTV().getSelectionStart();
        String insertAtName = atString + atMember.userName + " ";
        this.chatBar.getChatMsgTV().getText().insert(index, insertAtName);
      }

      this.chatBar.avatarLongClick = false;
      this.chatBar.showInputMethodPanel();
    }
  }

  /**
   * Returns null when nothing is recorded or the text yields no @ names, and in that second case
   * the map is not pruned. For example, with {1: Ann, 2: Bob} and parsed names [Ann], it returns
   * [1] and removes Bob.
   */
  @Override public long[] getAtUsers() {
    //遍历输入框中@列表，并把其中不在输入框中的@用户移除
    long[] ls = null;
    if (!TxtUtil.isEmpty(this.atMemberMap)) {
      String inputString = this.chatBar.getChatMsgTV().getText().toString();
      List<String> atUserNameList = TxtUtil.regexAtUserStringList(inputString);

      if (!TxtUtil.isEmpty(atUserNameList)) {
        List<Long> groupAtUsers = new ArrayList<>();
        Iterator<Long> iterator = this.atMemberMap.keySet().iterator();
        while (iterator.hasNext()) {
          Long userId = iterator.next();
          Member contacter = this.atMemberMap.get(userId);
          if (atUserNameList.contains(contacter.userName)) {
            groupAtUsers.add(contacter.userId);
          } else {
            iterator.remove();
          }
        }
        ls = StrUtil.collectionsToLongArray(groupAtUsers);
      }
    }
    return ls;
  }

  /**
   * Returns the first member whose name equals existName; with duplicate names, which one wins
   * depends on HashMap iteration order.
   */
  @Override public Member getExistAtUser(String existName) {
    Member member = null;
    Iterator<Member> iterator = this.atMemberMap.values().iterator();
    while (iterator.hasNext()) {
      member = iterator.next();
      if (!TxtUtil.isEmpty(member.userName) && member.userName.equals(existName)) {
        return member;
      }
    }
    return null;
  }

  /**
   * This relies on getAtUsers, so it prunes the map as well. Ids [1, 2] give "1,2," with a
   * trailing comma, and the result is null when there are no ids.
   */
  @Override public String getCurrentAtUserString() {
    String s = null;
    if (!TxtUtil.isEmpty(this.atMemberMap)) {
      long[] atUserList = this.getAtUsers();
      if (!NumberUtil.isEmpty(atUserList)) {
        StringBuffer idBuffer = new StringBuffer();
        for (long userId : atUserList) {
          idBuffer.append(userId).append(",");
        }
        s = idBuffer.toString();
      }
    }
    return s;
  }

  @Override public void clear() {
    if (this.atMemberMap != null) {
      this.atMemberMap.clear();
    }
  }
}
