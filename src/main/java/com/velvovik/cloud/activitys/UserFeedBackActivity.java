/*
 * Offers three help rows: one opens an email draft to support and the other two open fixed web
 * pages, with each click routed by view id in onClick.
 */
package com.velvovik.cloud.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.velvovik.cloud.R;
import com.velvovik.cloud.tansinterface.YKHttpEngine;
import com.velvovik.library.activitys.BaseActionBarActivity;
import com.velvovik.library.util.Util;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class UserFeedBackActivity extends BaseActionBarActivity implements View.OnClickListener{


    RelativeLayout mFeedbackBtn_rl;
    RelativeLayout mForumBtn_rl;
    RelativeLayout mHelpBtn_rl;

    /**
     * Both pages open through an ACTION_VIEW intent, so the device's handler for the link shows
     * them.
     */
    private static final String USER_FORUM_URL="http://forum.vendor.example/";
    private static final String HELP_CENTER_URL="http://www.vendor.example/help";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_feedback_activity);
        mFeedbackBtn_rl = (RelativeLayout) findViewById(R.id.feedback_rl);
        mForumBtn_rl = (RelativeLayout) findViewById(R.id.user_forum_rl);
        mHelpBtn_rl = (RelativeLayout) findViewById(R.id.help_center_rl);
        setTitle(R.string.main_setting_help_title);
        mFeedbackBtn_rl.setOnClickListener(this);
        mForumBtn_rl.setOnClickListener(this);
        mHelpBtn_rl.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if (id == R.id.feedback_rl) {
            // ACTION_SENDTO with a mailto: Uri targets apps that compose messages to that address.
            Intent email = new Intent(Intent.ACTION_SENDTO);
            email.setType("text/plain");
            email.setData(Uri.parse("mailto:support@vendor.example"));
            // The subject is the format string filled with the member name from YKHttpEngine and
            // the app version from Util.getVersion.
            email.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.format_advise_email_title),
                    YKHttpEngine.getInstance().getMemberName(), Util.getVersion(this)));
            // The chooser asks the user to pick a mail app each time instead of using a default.
            startActivity(Intent.createChooser(email, getString(R.string.title_send_email)));
        } else if (id == R.id.user_forum_rl) {
            // A plain implicit view intent; the forum link is handled the same way as the help
            // center below.
            Intent intent= new Intent();
            intent.setData(Uri.parse(USER_FORUM_URL));
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        } else if (id == R.id.help_center_rl) {
            Intent intent= new Intent();
            intent.setData(Uri.parse(HELP_CENTER_URL));
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        }
        NBSActionInstrumentation.onClickEventExit();
    }
}
