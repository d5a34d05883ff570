/*
 * Abstract base for support fragments that inflates a layout supplied by subclasses, caches it,
 * and wraps lifecycle callbacks with NBS tracing calls. onCreateView inflates getLayoutId() once,
 * stores the root in view, then calls initView so subclasses can find children through it; later
 * calls return the same root. Subclasses also get a click hook, a toast helper and the SDK
 * context.
 */
package com.jallerex.attendance.sdk.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.jallerex.attendance.sdk.WoquSdk;
import com.jallerex.attendance.sdk.utils.ToastUtils;

@NBSInstrumented
public abstract class BaseV4Fragment extends Fragment implements View.OnClickListener {
    public NBSTraceUnit _nbs_trace;
    /**
     * Holds the concrete subclass's simple name, not "BaseV4Fragment".
     */
    public String TAG = getClass().getSimpleName();
    /**
     * Captured in onCreate, before any view is created.
     */
    protected Activity activity;
    /**
     * onDestroyView does not clear this, so a later onCreateView returns the same tree and
     * initView is not run again.
     */
    protected View view;
    private int layoutId;

    public BaseV4Fragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Tracing starts before super.onCreate and ends after it, so the traced span covers the
        // superclass work.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        activity = getActivity();
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.jallerex.attendance.sdk.fragment.BaseV4Fragment");
        View retView;
        if (view != null) {
            retView = view;
            NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container, "com.jallerex.attendance.sdk.fragment.BaseV4Fragment");
        } else {
            layoutId = getLayoutId();
            // A non-positive id falls back to Fragment's default, which creates no view.
            if (layoutId > 0) {
                view = inflater.inflate(layoutId, container, false);
                // Runs after view is assigned, so subclasses can call view.findViewById inside
                // initView.
                initView(inflater, container, savedInstanceState);
                NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container, "com.jallerex.attendance.sdk.fragment.BaseV4Fragment");
                retView = view;
            } else {
                retView = super.onCreateView(inflater, container, savedInstanceState);
                NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container, "com.jallerex.attendance.sdk.fragment.BaseV4Fragment");
            }
        }
        return retView;
    }

    protected abstract int getLayoutId();

    protected abstract void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public Context getAppContext() {
        return WoquSdk.getContext();
    }


    @Override
    public void onClick(View v) {
        // Records only the entry and exit of the click; subclasses that override onClick replace
        // this body.
        NBSActionInstrumentation.onClickEventEnter(v, this);

        NBSActionInstrumentation.onClickEventExit();
    }

    public void showToast(CharSequence msg) {
        // msg must be non-null because toString is called on it.
        ToastUtils.showShortToast(msg.toString());
    }

    public View findViewById(int id) {
        // Searches the host activity's whole hierarchy rather than this fragment's own view.
        return getActivity().findViewById(id);
    }

    @Override
    public void onPause() {
        // The pause is recorded before super.onPause, together with whether the fragment is
        // currently visible.
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), this.isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(), "com.jallerex.attendance.sdk.fragment.BaseV4Fragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.jallerex.attendance.sdk.fragment.BaseV4Fragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(), "com.jallerex.attendance.sdk.fragment.BaseV4Fragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.jallerex.attendance.sdk.fragment.BaseV4Fragment");
    }

}
