/*
 * Shows a dialog fragment whose view is an inflated layout holding a list and a toolbar, with a
 * menu loaded into the toolbar and the dialog window created without a title. Most lifecycle
 * overrides bracket their super call with NBS instrumentation calls, a begin or start call before
 * and an end call after, while onPause reports only before calling super.
 */
package com.velvovik.cloud.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.velvovik.cloud.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class MemberRemindDialog extends DialogFragment {
    public NBSTraceUnit _nbs_trace;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(), "com.velvovik.cloud.dialog.MemberRemindDialog");
        // attachToRoot is false because DialogFragment places the returned view into its dialog
        // itself, so attaching it here would add it twice.
        View view = inflater.inflate(R.layout.action_bar_select_member_dialog, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.my_awesome_toolbar);
        // The listener only reports the click to the instrumentation and returns true, so every
        // toolbar menu click is marked handled and nothing else happens.
        myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                NBSActionInstrumentation.onMenuItemClickEnter(item, this);
                NBSActionInstrumentation.onMenuItemClickExit();
                return true;
            }
        });

        // The listener is set before the menu is inflated, and clicks on the inflated items still
        // reach it.
        myToolbar.inflateMenu(R.menu.menu_file_list);
        // The end marker is sent just before returning, so the measured span covers inflation, the
        // view lookups and the menu setup.
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
                "com.velvovik.cloud.dialog.MemberRemindDialog");
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requestFeature must come before the dialog gets its content, which DialogFragment adds
        // after onCreateDialog returns, so the request is made on the freshly built dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate so the framework's creation work falls inside the
        // traced span.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
                "com.velvovik.cloud.dialog.MemberRemindDialog");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(), "com.velvovik.cloud.dialog.MemberRemindDialog");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
                .fragmentSessionStarted(getClass().getName(), "com.velvovik.cloud.dialog.MemberRemindDialog");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(), "com.velvovik.cloud.dialog.MemberRemindDialog");
    }
}
