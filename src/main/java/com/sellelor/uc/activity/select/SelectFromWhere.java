/*
 * Base class for the selection flows. Each subclass sets a flag and a SelectScope, and turns
 * display and multi-select options on or off through overridable predicates. The three final
 * completeFrom methods follow the same order. First the member-limit check runs. Then, if
 * isSetResult is true, the list goes to a callback or activity; otherwise it goes to doneSelect.
 * loadExtraData fills the default user and group ids from the launching intent, which subclasses
 * may use to lower the limit.
 */
package com.sellelor.uc.activity.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.StringUtil;
import com.sellelor.uc.biz.contact.Discussion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 选人模块
 */
@SuppressWarnings("all")
public abstract class SelectFromWhere implements Serializable {
    private static final long serialVersionUID = 6345148611847852440L;

    private static String TAG = "SelectFromWhere";

    protected int flag;// 标识

    public SelectScope scope; // 选择范围

    /**
     * When set, completeFromOrg sends the selection back by restarting this activity class instead
     * of using a callback.
     */
    public Class fromClass;
    
    /**
     * Null until loadExtraData runs, and stays null when the intent has no such extra.
     */
    protected int[] defaultSelectUserIds; // 默认选择用户的userID

    protected int[] defaultSelectGroupIds; // 默认选择群组的ID

    protected SelectFromWhere() {
    }

    protected SelectFromWhere(int flag, SelectScope scope) {
        this.flag = flag;
        this.scope = scope;
    }

    public int getFlag() {
        return flag;
    }

    public abstract boolean isShowGroup();

    public boolean isGroupToContacter() {
        return true;
    }

    /**
     * Overloads rather than overrides Object.equals, so equals(Object) calls and collections still
     * compare by identity. Here two instances match whenever their flags are equal, whatever their
     * subclass.
     */
    public boolean equals(SelectFromWhere from) {
        if (from == null) {
            return false;
        }

        return this.getFlag() == from.getFlag();
    }

    public boolean isMultiGroupSelectMode() {
        return true;
    }

    public boolean isMultiContacterSelectMode() {
        return true;
    }

    /**
     * Does nothing by default; subclasses may override it to handle a finished selection given as
     * a discussion.
     */
    public void doneSelect(Context context, Discussion discussion) {
    }

    public abstract <T> void doneSelect(Context context, final ArrayList<T> selected);

    /**
     * 完成由组织架构界面的操作.
     *
     * @param context  Context
     * @param selected 列表
     * @param <T>      Object
     */
    public final <T> void completeFromOrg(Context context, final ArrayList<T> selected) {
        if (isOverMaximumMemberCount(context, selected)) {
            return;
        }

        if (isSetResult()) {
            // With no fromClass, the activity list is scanned from its end. The first activity
            // found that implements SelectCallbackListener gets the selection.
            if (fromClass == null) {
                // 通过接口回调
                List<Activity> activities = MyApplication.getInstance().getActivityList();
                int len = activities.size();
                SelectCallbackListener listener = null;
                for (int i = len - 1; i >= 0; i--) {
                    Activity item = activities.get(i);
                    if (item instanceof SelectCallbackListener) {
                        listener = (SelectCallbackListener) item;
                        break;
                    }
                }
                if (listener != null) {
                    listener.callback(context, selected);
                } else {
                    LogUtil.e(TAG, "not found SelectCallbackListener instance");
                }
                // The org screens are closed whether or not a listener was found.
                MyApplication.getInstance().finishOrgActivity(context);
            } else {
                Intent intent = new Intent(context, fromClass);
                // CLEAR_TOP with SINGLE_TOP brings an existing fromClass instance forward, closes
                // the activities above it and hands it the extras through onNewIntent instead of
                // creating a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("extra_contacter_list", selected);
                // The selected phone contacts are sent along too, taken from the shared
                // SelectedDataStore rather than from the selected list.
                intent.putExtra("extra_phone_contacter_list", (Serializable) SelectedDataStore.getIntance().getPhoneContacters());
                context.startActivity(intent);
                MyApplication.getInstance().removeOrgActivity(fromClass);
            }
        } else {
            doneSelect(context, selected);
        }
    }

    /**
     * 群列表完成操作.
     *
     * @param context  Context
     * @param selected 列表
     * @param <T>      Object
     */
    public final <T> void completeFromSelectGroup(Context context, final ArrayList<T> selected) {
        if (isOverMaximumMemberCount(context, selected)) {
            return;
        }

        if (isSetResult()) {
            SelectCallbackListener listener = findSelectCallbackListener();
            if (listener != null) {
                listener.callback(context, selected);
            } else {
                LogUtil.e(TAG, " listener  is null ");
            }

            // Only the current screen is finished, and only when the context is an Activity. This
            // happens even when no listener was found.
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        } else {
            doneSelect(context, selected);
        }
    }

    /**
     * 列表完成操作.
     *
     * @param context  Context
     * @param selected 列表
     * @param <T>      Object
     */
    public final <T> void completeFromSelectList(Context context, final ArrayList<T> selected) {
        if (isOverMaximumMemberCount(context, selected)) {
            return;
        }

        if (isSetResult()) {
            SelectCallbackListener listener = findSelectCallbackListener();
            if (listener != null) {
                listener.callback(context, selected);
            } else {
                LogUtil.e(TAG, " listener  is null ");
            }

            // Closes every activity above the newest one whose simple name is
            // SelectContacterActivity; that activity itself stays open.
            finishAllTopExceptParamActivity("SelectContacterActivity");
        } else {
            doneSelect(context, selected);
        }
    }

    /**
     * 关闭指定界面之上的所有界面
     *
     * @param className 类名
     */
    protected void finishAllTopExceptParamActivity(String className) {
        List<Activity> activities = MyApplication.getInstance().getActivityList();
        int len = activities.size();
        // Walks from newest to oldest. If no activity has the given simple name, every activity in
        // the list is finished. Only the exact simple class name matches, not a subclass.
        for (int i = len - 1; i >= 0; i--) {
            Activity item = activities.get(i);
            String itemName = item.getClass().getSimpleName();

            if (itemName.equals(className)) {
                break;
            }
            item.finish();
        }
    }

    public boolean isSetResult() {
        return false;
    }

    /**
     * 获取传入的数据
     *
     * @param data 意图
     */
    public void loadExtraData(Intent data) {
        // getIntArrayExtra returns null for a missing extra, so either array may be null
        // afterwards. Readers must allow for that.
        this.defaultSelectUserIds = data.getIntArrayExtra("extra_userid_list");
        this.defaultSelectGroupIds = data.getIntArrayExtra("extra_groupid_list");

        LogUtil.i(TAG, "loadExtraData->defaultSelectedUserIds = %s, defaultSelectedGroupIds = %s"
                , StringUtil.parseIntArrayToStr(defaultSelectUserIds), StringUtil.parseIntArrayToStr(defaultSelectGroupIds));
    }

    /**
     * 查找选择完成后的监听.
     *
     * @return 监听事件
     */
    private SelectCallbackListener findSelectCallbackListener() {
        // Returns the newest matching activity, or null when none implements the interface.
        // Callers log the null and carry on.
        List<Activity> activities = MyApplication.getInstance().getActivityList();
        int len = activities.size();
        SelectCallbackListener listener = null;
        for (int i = len - 1; i >= 0; i--) {
            Activity item = activities.get(i);
            if (item instanceof SelectCallbackListener) {
                listener = (SelectCallbackListener) item;
                break;
            }
        }

        return listener;
    }

    public int[] getDefaultSelectUserIds() {
        return defaultSelectUserIds;
    }

    public int[] getDefaultSelectGroupIds() {
        return defaultSelectGroupIds;
    }

    /**
     * -1 means no limit, because isOverMaximumMemberCount checks only values of zero or more.
     */
    public int getSelectableMaximumMemberCount() {
        return -1;
    }

    /**
     * This text is shown in the toast when the limit is exceeded. Subclasses that set a limit
     * override it with a real message.
     */
    public String getOverMaximumMemberMsg() {
        return "";
    }

    /**
     * 选择的人员是否超过限制
     *
     * @param context  Context
     * @param selected 已选择的数据
     * @param <T>      泛型
     * @return 是否超过了界定的数量
     */
    public <T> boolean isOverMaximumMemberCount(Context context, final ArrayList<T> selected) {
        boolean result = false;
        // A null selection never counts as over the limit. With a limit of 5, five items pass. Six
        // items show the toast and return true. A limit of 0 rejects any non-empty list.
        if (selected != null) {
            int maximumMemberCount = getSelectableMaximumMemberCount();
            if (maximumMemberCount >= 0) {
                if (selected.size() > maximumMemberCount) {
                    LogUtil.i(TAG, "isOverMaximumMemberCount->selected size: %d, maximumCount: %d",
                            selected.size(), maximumMemberCount);
                    Toast.makeText(context, getOverMaximumMemberMsg(), Toast.LENGTH_LONG).show();
                    result = true;
                }
            }
        }
        return result;
    }
}
