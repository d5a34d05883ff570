/*
 * Plays a meeting recording in a VideoView and offers a menu to forward or delete it. onCreate
 * calls findViews to wire the player, its listeners and the media controller, then initData to
 * read the recording info from the intent and pick a path: a "deleted" notice, a "no network"
 * notice, a confirm prompt on a non-Wi-Fi network, or direct playback. The more button opens a
 * popup whose forward and delete items route back into onClick. Deletion runs as a background
 * request that reports its outcome in a toast. The playback position survives activity recreation
 * through the saved instance state.
 */
package com.sellelor.uc.activity.msgmgr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.activity.BaseActivity;
import com.sellelor.uc.base.common.ReturnMessage;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.NetworkUtil;
import com.sellelor.uc.base.util.PromptUtil;
import com.sellelor.uc.base.util.ThreadPool;
import com.sellelor.uc.biz.msgmgr.ConfVideoInfo;
import com.sellelor.uc.biz.msgmgr.ForwardMsgHelper;
import com.sellelor.uc.biz.msgmgr.Message;
import com.sellelor.uc.biz.settings.UserInfo;
import com.sellelor.uc.rest.conf.UCConfClient;
import com.sellelor.uc.thrift.ChatMediaType;
import com.sellelor.uc.thrift.MediaContent;
import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

/**
 * @Description: 会议录像
 */
@NBSInstrumented
public class MeetingRecordActivity extends BaseActivity implements OnClickListener
{
    public NBSTraceUnit _nbs_trace;

    private final String TAG = "MeetingRecordActivity";

    private ImageView backIV;

    private ImageView moreIV;

    private TextView titleTV;

    private VideoView videoView;

    private ProgressBar progressBar;

    /**
     * Recording metadata read from the intent in initData. It stays null when that extra is
     * missing, and showPopuWindow then hides the delete item.
     */
    private ConfVideoInfo confVideoInfo;

    /**
     * Holds the playback error dialog while it is open, so repeated error callbacks show at most
     * one dialog. The dialog's button clears it so a later error can show a new one.
     */
    private Dialog errDialog;

    private MediaController mediaController;

    /**
     * Playback offset in milliseconds, taken from the saved state in onRestoreInstanceState and
     * then used to seek.
     */
    private int curPosition;

    /**
     * Chat message this screen was opened from, if there was one. When it is present, forwarding
     * resends it as it is instead of building a MediaContent from confVideoInfo.
     */
    private Message msg;

    /**
     * Built on the first tap of the more button and reused afterwards. Item visibility is
     * therefore decided only once, from the data at that moment.
     */
    private PopupWindow popupWindow;

    private View actionbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        NBSTraceEngine.startTracing(getClass().getName());
        super.onCreate(savedInstanceState);
        // The layout must be inflated before findViews looks up views. findViews must run before
        // initData, which writes to titleTV and moreIV and starts the VideoView.
        setContentView(R.layout.meeting_record_video);
        findViews();
        initData();
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Looks up the header and player views, and attaches the error, prepared and info listeners
     * plus the media controller. It also applies the orientation layout.
     */
    @SuppressLint("NewApi")
    private void findViews()
    {
        backIV = (ImageView) findViewById(R.id.common_back_btn);
        backIV.setVisibility(View.VISIBLE);
        backIV.setOnClickListener(this);

        moreIV = (ImageView) findViewById(R.id.common_more_btn);
        moreIV.setVisibility(View.VISIBLE);
        moreIV.setOnClickListener(this);

        titleTV = (TextView) findViewById(R.id.common_title_tv);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        actionbar = findViewById(R.id.chat_action_bar);

        videoView = (VideoView) findViewById(R.id.meeting_record_videoview);
        // Relies on actionbar and videoView already being assigned above. In landscape it hides
        // the action bar and replaces the video's layout params.
        adjustScreen();
        // Hides the spinner, shows the controls and opens one error dialog. Returning true marks
        // the error as handled, so VideoView does not show its own default error dialog as well.
        videoView.setOnErrorListener(new OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
            {
                progressBar.setVisibility(View.GONE);
                // mediaController is assigned further down in this method. That is fine here
                // because the callback only fires after playback has been started.
                mediaController.show();
                if (errDialog == null || !errDialog.isShowing())
                {
                    errDialog = PromptUtil.showCustomAlertMessage(null,
                            getString(R.string.meeting_record_play_err),
                            getString(R.string.meeting_record_known),
                            null, MeetingRecordActivity.this, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    errDialog.dismiss();
                                    errDialog = null;
                                }
                            }, null, false
                    );
                }
                return true;
            }
        });

        // Shows the playback controls as soon as the stream is prepared, without waiting for the
        // user to touch the video.
        videoView.setOnPreparedListener(new OnPreparedListener()
        {

            @Override
            public void onPrepared(MediaPlayer mp)
            {
                mediaController.show();
            }
        });

        // The spinner stays up until the first video frame renders.
        // MEDIA_INFO_VIDEO_RENDERING_START is only available from API 17, so on older devices the
        // spinner is hidden at once rather than never.
        progressBar.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 17)
        {
            videoView.setOnInfoListener(new OnInfoListener()
            {

                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra)
                {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                    {
                        progressBar.setVisibility(View.GONE);
                    }
                    return true;
                }
            });
        } else
        {
            progressBar.setVisibility(View.GONE);
        }
        mediaController = new MediaController(this)
        {

            @Override
            public void hide()
            {
                super.hide();
            }
        };

        // Links the controller and the player in both directions, so the controller's buttons
        // drive this VideoView.
        videoView.setMediaController(mediaController);
        mediaController.setMediaPlayer(videoView);
        actionbar = findViewById(R.id.chat_action_bar);
    }

    /**
     * Chooses among four outcomes, in order: an empty URL shows the deleted notice; no network
     * shows the init error; a non-Wi-Fi network asks before playing; Wi-Fi plays at once. For
     * example, a URL on a mobile network plays only after the continue button is pressed.
     */
    private void initData()
    {
        Intent intent = getIntent();
        msg = (Message) intent.getSerializableExtra("extra_message");
        confVideoInfo = (ConfVideoInfo) intent.getSerializableExtra("extra_conf_video_info");
        // Without the extra, the title is not set, playback never starts and the spinner is left
        // as findViews set it.
        if (confVideoInfo == null)
        {
            return;
        }
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        // Any zero ID makes showPopuWindow hide delete, and a user who cannot chat loses forward.
        // When both hold the menu would be empty, so the more button is hidden instead.
        if (confVideoInfo.eventId == 0 || confVideoInfo.conferenceId == 0 || confVideoInfo.operatorId == 0)
        {
            if (userInfo != null && !userInfo.config.canChat())
            {
                moreIV.setVisibility(View.GONE);
            }
        }
        titleTV.setText(confVideoInfo.title);

        final String videoUrl = confVideoInfo.videoURL;
        Resources r = getResources();
        if (TextUtils.isEmpty(videoUrl))
        {
            PromptUtil.showCustomAlertMessage(null,
                    r.getString(R.string.meeting_record_has_delete),
                    r.getString(R.string.meeting_record_known),
                    null, MeetingRecordActivity.this, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Only this branch hides the spinner, because no playback will follow
                            // the deleted notice.
                            progressBar.setVisibility(View.GONE);
                        }
                    }, null, false
            );
        } else if (!NetworkUtil.isNetworkAvailable(this))
        {
            PromptUtil.showCustomAlertMessage(null,
                    r.getString(R.string.meeting_record_init_err),
                    r.getString(R.string.meeting_record_known),
                    null, MeetingRecordActivity.this, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }, null, false
            );
        } else if (!NetworkUtil.isWifi(this))
        {
            PromptUtil.showCustomAlertMessage(r.getString(R.string.common_prompt_dialog_title),
                    r.getString(R.string.meeting_record_play_in_net),
                    r.getString(R.string.common_continue_btn_title),
                    r.getString(R.string.common_cancel_btn_title), MeetingRecordActivity.this, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancelling the prompt only dismisses it, so the video never starts
                            // on a non-Wi-Fi network unless the user continues.
                            play(videoUrl);
                        }
                    }, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }, false
            );
        } else
        {
            play(videoUrl);
        }
    }

    /**
     * Handles the header buttons and the popup's forward and delete items. showPopuWindow
     * registers this activity as the click listener for those items.
     */
    @Override
    public void onClick(View v)
    {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int i = v.getId();
        if (i == R.id.common_back_btn)
        {
            onBackPressed();

        } else if (i == R.id.common_more_btn)
        {
            showPopuWindow();

        } else if (i == R.id.forward)
        {
            // Prefers the original message. Otherwise it builds a meeting-record MediaContent from
            // the recording's duration, operator, title, URL and thumbnail. If both are null, the
            // popup is just dismissed.
            if (msg != null)
            {
                ForwardMsgHelper.sendForwardMsg(this, msg);
            } else if (confVideoInfo != null)
            {
                MediaContent m = new MediaContent();
                m.setMedia_duration(confVideoInfo.videoLength);
                m.setOperatorId(confVideoInfo.operatorId);
                m.setMedia_filename(confVideoInfo.title);
                m.setMedia_down_url(confVideoInfo.videoURL);
                m.setMedia_type(ChatMediaType.MediaTypeMeetingRecord);
                m.setMedia_thumb(confVideoInfo.thumb);
                ForwardMsgHelper.sendForwardMsg(MeetingRecordActivity.this, m);

            }
            // popupWindow is non-null here, since the forward and delete views exist only inside
            // it.
            popupWindow.dismiss();
        } else if (i == R.id.delete)
        {
            // Deleting needs non-zero conference and event IDs. Otherwise it only logs a warning,
            // and the popup stays open.
            if (confVideoInfo.conferenceId == 0 || confVideoInfo.eventId == 0)
            {
                LogUtil.w(TAG, "err status :conferenceId =%d, eventId=%d.", confVideoInfo.conferenceId, confVideoInfo.eventId);
            } else
            {
                delete();
                popupWindow.dismiss();
            }

        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public boolean isPortrait()
    {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Called once from findViews, so the layout reflects the orientation at creation time.
     */
    private void adjustScreen()
    {
        if (isPortrait())
        {
            actionbar.setVisibility(View.VISIBLE);
        } else
        {
            actionbar.setVisibility(View.GONE);
            setFullScreen();
        }

    }

    /**
     * Sizes the video to match its parent and pins it to all four edges of the RelativeLayout, so
     * it fills the screen once the action bar is gone.
     */
    @Override
    public void setFullScreen()
    {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoView.setLayoutParams(layoutParams);

    }

    /**
     * start is called right after setting the URI. VideoView records the request and begins
     * playback once preparation finishes.
     */
    protected void play(String path)
    {
        videoView.setVideoURI(Uri.parse(path));
        videoView.start();
    }

    /**
     * The first call inflates the menu, wires both items to onClick and sets item visibility.
     * Every call then anchors the popup below the action bar.
     */
    private void showPopuWindow()
    {
        if (popupWindow == null)
        {
            LinearLayout menu = (LinearLayout) getLayoutInflater().inflate(R.layout.meeting_record_more_action,
                    null);
            View forward = menu.findViewById(R.id.forward);
            forward.setOnClickListener(this);
            View delete = menu.findViewById(R.id.delete);
            delete.setOnClickListener(this);

            popupWindow = new PopupWindow(menu, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            popupWindow.setContentView(menu);

            popupWindow.setBackgroundDrawable(new BitmapDrawable());// 响应返回键必须的语句。
            // Outside touches and focus let a tap elsewhere dismiss the popup, and let it receive
            // key events.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setAnimationStyle(R.style.popwindow_content_anim_style);// 动画效果

            // Delete is hidden when the info is missing or any ID is zero. Otherwise it is made
            // visible only for the recording's operator, and for anyone else the layout's own
            // visibility is left in place.
            if (confVideoInfo == null || confVideoInfo.eventId == 0 || confVideoInfo.conferenceId == 0 || confVideoInfo.operatorId == 0)
            {
                delete.setVisibility(View.GONE);
            } else
            {
                long appUserId = MyApplication.getInstance().getAppUserId();
                if (confVideoInfo.operatorId == appUserId)// 创建者才能删除
                {
                    delete.setVisibility(View.VISIBLE);
                }
            }
            UserInfo userInfo = MyApplication.getInstance().getUserInfo();
            // Users whose config disallows chat cannot forward, so the forward item is hidden for
            // them.
            if (userInfo != null && !userInfo.config.canChat())
            {
                forward.setVisibility(View.GONE);
            }
        }
        popupWindow.showAsDropDown(actionbar);
    }

    /**
     * Sends conferenceId as a decimal string together with eventId and startTime off the main
     * thread, on ThreadPool.AVATAR_THREAD_POOL. It then shows a toast on the UI thread.
     */
    private void delete()
    {
        new AsyncTask<Void, Void, ReturnMessage>()
        {
            @Override
            protected ReturnMessage doInBackground(Void... params)
            {
                UCConfClient ucConfClient = UCConfClient.getInstance();
                return ucConfClient.deleteMeetingRecord("" + confVideoInfo.conferenceId,
                        confVideoInfo.eventId, confVideoInfo.startTime);
            }

            @Override
            protected void onPostExecute(ReturnMessage r)
            {
                // Success only shows a toast; the screen stays open and playback continues.
                if (r.isSuccessFul())
                {
                    PromptUtil.showToastMessage(getString(R.string.meeting_record_delete_succes), false);
                } else
                {
                    // Three specific server error codes each get their own message; any other
                    // failure shows the generic delete-failure toast.
                    if (r.errorCode == 51101)
                    {
                        PromptUtil.showToastMessage(getString(R.string.meeting_record_not_exist), false);
                    } else if (r.errorCode == 51109)
                    {
                        PromptUtil.showToastMessage(getString(R.string.meeting_record_has_no_record), false);
                    } else if (r.errorCode == 54000)
                    {
                        PromptUtil.showToastMessage(getString(R.string.meeting_record_no_permit), false);
                    } else
                    {
                        PromptUtil.showToastMessage(getString(R.string.meeting_record_delete_failure), false);
                    }
                }
            }
        }.executeOnExecutor(ThreadPool.AVATAR_THREAD_POOL);
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the current offset in milliseconds under "Position" before the activity can be
        // destroyed, for example on rotation.
        outState.putInt("Position", videoView.getCurrentPosition());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
        // Reads the same "Position" key that onSaveInstanceState wrote and seeks the player there.
        curPosition = outState.getInt("Position");
        videoView.seekTo(curPosition);

    }


    @Override
    public boolean isEnableSildingFinishLayout()
    {
        // Returns false to opt this screen out of the base activity's sliding finish layout.
        return false;
    }

    /**
     * This and the following lifecycle overrides only wrap the super calls with tracing
     * instrumentation hooks. The order of hook, super call, hook should be kept.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        NBSActionInstrumentation.onKeyDownAction(keyCode, getClass().getName());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart()
    {
        NBSAppInstrumentation.activityRestartBeginIns(getClass().getName());
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    protected void onResume()
    {
        NBSAppInstrumentation.activityResumeBeginIns(getClass().getName());
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    protected void onStart()
    {
        NBSApplicationStateMonitor.getInstance().activityStarted(getClass().getName());
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    protected void onStop()
    {
        NBSApplicationStateMonitor.getInstance().activityStopped(getClass().getName());
        super.onStop();
    }
}
