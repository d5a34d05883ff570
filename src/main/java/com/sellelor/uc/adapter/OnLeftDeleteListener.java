/*
 * Click handler bound to one list position that asks an OnMemberDeleteListener to delete the
 * member at that position.
 */
package com.sellelor.uc.adapter;

import android.view.View;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class OnLeftDeleteListener implements View.OnClickListener
{
    /**
     * Fixed at construction, so a row whose index changes needs a new instance.
     */
    private int position;

    private OnMemberDeleteListener onMemberDeleteListener;

    public OnLeftDeleteListener(int position, OnMemberDeleteListener onMemberDeleteListener)
    {
        this.onMemberDeleteListener = onMemberDeleteListener;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        // With no listener, the click does nothing beyond the instrumentation calls.
        if (null != onMemberDeleteListener)
        {
            onMemberDeleteListener.deleteMember(position);
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
