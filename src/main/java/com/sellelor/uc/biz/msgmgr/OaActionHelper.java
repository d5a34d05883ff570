/*
 * Tracks actions requested through a URL so that views can re-read their progress when redrawn. A
 * single shared instance keeps, per localKey, an OaActionState with four parts: each index's
 * ActionState, a spinner frame counter, a weakly held loading ImageView, and one weakly held
 * listener for the whole key. doAction must run first for a key: it creates that state, marks the
 * index DOING and starts an OaActionTask. In the task's callback it turns the server reply into
 * SUCCESS or FAIL and then notifies the listener. The getters return NONE, 0 or null for keys
 * doAction has not touched, and setActionLoading ignores such keys.
 */
package com.sellelor.uc.biz.msgmgr;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对请求状态和界面进行控制
 */
public class OaActionHelper
{
    /**
     * Keyed by the caller's localKey; entries are added by doAction and nothing in this class
     * removes them, so a key's state persists across actions.
     */
    private LongSparseArray<OaActionState> progressList = new LongSparseArray<OaActionState>();

    private static final String TAG = OaActionHelper.class.getSimpleName();

    /**
     * Private constructor, so the only instance is the one created in SingletonHolder.
     */
    private OaActionHelper()
    {
    }

    /**
     * The JVM initializes this holder, and so creates the instance, on the first getInstance call,
     * and class initialization runs once even under concurrent calls.
     */
    private static class SingletonHolder
    {
        /** 静态初始化 */
        private static OaActionHelper instance = new OaActionHelper();
    }

    /**
     * 获取实例
     * 
     * @return OaActionHelper instance
     */
    public static OaActionHelper getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * 获取ActionState,判断当前状态
     */
    public ActionState getActionState(long localKey, int index)
    {
        // An unknown key and an index with no stored state both report NONE.
        ActionState state = ActionState.NONE;
        if (progressList.indexOfKey(localKey) >= 0)
        {
            OaActionState oat = progressList.get(localKey);
            state = oat.actionStates.get(index) == null ? ActionState.NONE : oat.actionStates.get(index);
        }
        return state;
    }

    public ImageView getActionLoading(long localKey, int index)
    {
        // Null when the key has no state, the slot is empty, or the view has been
        // garbage-collected.
        ImageView loading = null;
        if (progressList.indexOfKey(localKey) >= 0)
        {
            OaActionState oat = progressList.get(localKey);
            loading = oat.getLoading(index);
        }
        return loading;
    }

    public void setActionLoading(long localKey, int index, ImageView img)
    {
        // Does nothing until doAction has created state for localKey, so a view set before the
        // first action is dropped.
        if (progressList.indexOfKey(localKey) >= 0)
        {
            OaActionState oat = progressList.get(localKey);
            oat.setLoading(img, index);
        }
    }

    /**
     * 获取或者更新ProgressBar,刷新进度条方法
     * 
     * @param localKey
     * @param index
     * @return 当前进度值，每次调用后进度在0到11之间循环递增
     */
    public int getActionProgress(long localKey, int index)
    {
        // Returns the stored frame and then advances it, so reading the progress also moves it:
        // stored 5 returns 5 and stores 6, and stored 11 returns 11 and stores 0.
        int level = 0;
        if (progressList.indexOfKey(localKey) >= 0)
        {
            OaActionState oat = progressList.get(localKey);
            level = oat.progresses.get(index) == null ? 0 : oat.progresses.get(index);
            // Logged at error level on every call.
            Log.e(TAG, "OaActionState " + oat + "index " + index + "level" + level);
            oat.progresses.put(index, (level + 1) % 12);
        }
        return level;
    }

    /**
     * doAction
     * 
     * @param context
     * @param localKey
     * @param index
     * @param url
     * @param listener
     * @param suggestionName
     * @param suggestion
     */
    public void doAction(final Context context, final long localKey, final int index, String url, final IOaActionListener listener, final String suggestionName, final String suggestion)
    {
        final OaActionState state;
        // Reusing the key's existing state keeps the states of other indexes under the same key.
        if (progressList.indexOfKey(localKey) >= 0)
        {
            state = progressList.get(localKey);
        }
        else
        {
            state = new OaActionState();
            progressList.put(localKey, state);
        }
        // The listener is replaced for the whole key, and callbacks read wListener when they fire.
        // A later doAction on any index of this key therefore redirects pending callbacks to the
        // newest listener, and a collected listener simply gets none.
        state.wListener = new WeakReference<IOaActionListener>(listener);
        state.actionStates.put(index, ActionState.DOING);
        // Resetting the frame counter to 0 makes getActionProgress start a fresh cycle for this
        // action.
        state.progresses.put(index, 0);
        OaActionTask action = new OaActionTask(context, suggestionName, suggestion, new IActionCallback()
        {
            @Override
            public void onPreTask()
            {
                // The plain change callback lets the listener redraw the index now marked DOING.
                IOaActionListener listener = state.wListener.get();
                if (listener != null)
                {
                    listener.onStateChanged(localKey, index);
                }
            }

            @Override
            public void onResult(Context context, ReturnMessage result)
            {
                int newSta = -1;
                String externalData = null;
                // FAIL is set first and raised to SUCCESS only when a non-negative status is
                // parsed, so every other outcome ends as FAIL.
                state.actionStates.put(index, ActionState.FAIL);
                if (result != null)
                {
                    // A non-200 code or a null body ends as FAIL with no toast; only a null result
                    // shows one.
                    if (result.errorCode == 200 && result.body != null)
                    {
                        JSONObject data;
                        try
                        {
                            // body is cast to String and parsed; getInt throws JSONException when
                            // status is missing or not a number, leaving newSta at -1, and
                            // optString yields an empty string when externalData is absent.
                            data = NBSJSONObjectInstrumentation.init((String) result.body);
                            newSta = data.getInt("status");
                            externalData = data.optString("externalData");
                            // For example, {"status":0} gives SUCCESS and
                            // onStateChangedWithStatus(localKey, index, 0, ""), while
                            // {"status":-1} stays FAIL and gets onStateChanged.
                            if (newSta >= 0)
                            {
                                state.actionStates.put(index, ActionState.SUCCESS);
                            }
                        }
                        catch (JSONException e)
                        {
                           e.printStackTrace();
                        }
                    }
                }
                else
                {
                    // For a null result the toast reports a network exception when no network is
                    // available, otherwise a failed request.
                    if (!NetworkUtil.isNetworkAvailable(context))
                    {
                        PromptUtil.showToastMessage((String) context.getText(R.string.conf_room_network_exception), context, false);
                    }
                    else
                    {
                        PromptUtil.showToastMessage((String) context.getText(R.string.error_request_fail), context, false);
                    }
                }
                IOaActionListener listener = state.wListener.get();
                if (listener != null)
                {
                    // The status callback is used only for a parsed non-negative status; every
                    // failure path reports through onStateChanged.
                    if (newSta >= 0)
                    {
                        listener.onStateChangedWithStatus(localKey, index, newSta, externalData);
                    }
                    else
                    {
                        listener.onStateChanged(localKey, index);
                    }
                }
            }
        });
        // Started with execute, whereas the signature overload runs on
        // ThreadPool.COMMON_THREAD_POOL.
        action.execute(url);
    }

    /**
     * doAction
     * 
     * @param context
     * @param localKey
     * @param index
     * @param url
     * @param listener
     * @param suggestionName
     * @param suggestion
     * @param signatureName
     * @param signatureFid
     */
    public void doAction(final Context context, final long localKey, final int index, String url, final IOaActionListener listener, final String suggestionName,
            final String suggestion, final String signatureName, final String signatureFid)
    {
        // Same state setup and result handling as the first overload, but signatureName and
        // signatureFid are also handed to OaActionTask.
        final OaActionState state;
        if (progressList.indexOfKey(localKey) >= 0)
        {
            state = progressList.get(localKey);
        }
        else
        {
            state = new OaActionState();
            progressList.put(localKey, state);
        }
        state.wListener = new WeakReference<IOaActionListener>(listener);
        state.actionStates.put(index, ActionState.DOING);
        state.progresses.put(index, 0);
        OaActionTask action = new OaActionTask(context, suggestionName, suggestion, signatureName, signatureFid, new IActionCallback()
        {
            @Override
            public void onPreTask()
            {
                IOaActionListener listener = state.wListener.get();
                if (listener != null)
                {
                    listener.onStateChanged(localKey, index);
                }
            }

            @Override
            public void onResult(Context context, ReturnMessage result)
            {
                int newSta = -1;
                String externalData = null;
                state.actionStates.put(index, ActionState.FAIL);
                if (result != null)
                {
                    if (result.errorCode == 200 && result.body != null)
                    {
                        JSONObject data;
                        try
                        {
                            data = NBSJSONObjectInstrumentation.init((String) result.body);
                            newSta = data.getInt("status");
                            externalData = data.optString("externalData");
                            if (newSta >= 0)
                            {
                                state.actionStates.put(index, ActionState.SUCCESS);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    if (!NetworkUtil.isNetworkAvailable(context))
                    {
                        PromptUtil.showToastMessage((String) context.getText(R.string.conf_room_network_exception), context, false);
                    }
                    else
                    {
                        PromptUtil.showToastMessage((String) context.getText(R.string.error_request_fail), context, false);
                    }
                }
                IOaActionListener listener = state.wListener.get();
                if (listener != null)
                {
                    if (newSta >= 0)
                    {
                        listener.onStateChangedWithStatus(localKey, index, newSta, externalData);
                    }
                    else
                    {
                        listener.onStateChanged(localKey, index);
                    }
                }
            }
        });
        // Runs on the shared COMMON_THREAD_POOL executor rather than through plain execute.
        action.executeOnExecutor(ThreadPool.COMMON_THREAD_POOL, url);
    }

    /**
     * Contract OaActionTask is given; doAction's implementation notifies the listener in onPreTask
     * and records the outcome in onResult.
     */
    public interface IActionCallback
    {
        public void onResult(Context context, ReturnMessage result);

        public void onPreTask();
    }

    /**
     * val gives each state a fixed integer code from 0 to 3.
     */
    public enum ActionState
    {
        NONE(0), DOING(1), SUCCESS(2), FAIL(3);

        int val;

        private ActionState(int val)
        {
            this.val = val;
        }

        public int getValue()
        {
            return val;
        }
    }

    /**
     * Inner non-static class, so each instance holds a reference to the helper; the three maps
     * below are all indexed by the same action index.
     */
    public class OaActionState
    {
        public WeakReference<IOaActionListener> wListener;

        /**
         * Raw WeakReference type, so getLoading casts the referent back to ImageView.
         */
        public SparseArray<WeakReference> wLoadings = new SparseArray<>();

        public SparseArray<ActionState> actionStates = new SparseArray<ActionState>();

        public SparseArray<Integer> progresses = new SparseArray<Integer>();

        public void setLoading(ImageView img, int index)
        {
            if (img != null)
            {
                wLoadings.put(index, new WeakReference<ImageView>(img));
            }
            else
            {
                // Passing null stores an empty slot, clearing any earlier view for that index.
                wLoadings.put(index, null);
            }
        }

        public ImageView getLoading(int index)
        {
            return wLoadings.get(index) == null || wLoadings.get(index).get() == null ? null : (ImageView) wLoadings
                    .get(index).get();
        }
    }

    /**
     * In this class only onStateChanged and onStateChangedWithStatus are called, both from
     * doAction's callbacks.
     */
    public interface IOaActionListener
    {
        public void onStateChanged(long localKey, int index);

        /**
         * Receives the parsed non-negative status and externalData, which is an empty string when
         * the reply lacks it.
         */
        public void onStateChangedWithStatus(long localKey, int index, int status, String externalData);

        public void onCommand(String cmd, Object data);

        public void onMoreAction(JSONArray decisions, long localKey, int index, IOaActionListener listener);
    }
}
