/*
 * Declares gallery, button, image-button and adapter fields for an invitation screen. onCreate
 * only runs base setup and sets no layout, so none of these fields are assigned, and onClick only
 * opens and closes the click-tracing bracket.
 */
package com.sellelor.uc.activity.msgmgr;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;

import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.adapter.ContacterGalleryAdapter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class ConfInvitationActivity extends BaseActivity implements View.OnClickListener {
	Gallery memberView;
	Button backBtn;
	Button recvBtn;
	Button rejectBtn;
	Button handledStateBtn;
	ImageButton optionsMenuBtn;
	ContacterGalleryAdapter memAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onClick(View v) {
		NBSActionInstrumentation.onClickEventEnter(v, this);
		// No view id is checked here, so every click ends right after the tracing entry.
		NBSActionInstrumentation.onClickEventExit();
	}

}
