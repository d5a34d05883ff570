/*
 * Dialog offering network voice, phone or no audio. It reports each choice, a mask tap, or a close
 * with no tap to an AudioChooseActionListener. A choice does not dismiss the dialog; the listener
 * decides. dismissFromBackPress lets onDetachedFromWindow tell a close after a tap from one made
 * without any tap. dismiss plays the close animation on the content view, and showContentView
 * plays the open one. The enable, disable, show and hide methods only restyle or hide the voice
 * and phone buttons, and they need onCreate to have found those views.
 */
package com.cydelix.tangmeeting.meeting.audio;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.cydelix.TangSdkApp;
import com.cydelix.net.utils.LogUtil;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.CircleIcon;

public class AudioChooseDialog extends AlertDialog {
    private View mAudioVoipBtn;
    private View mAudioPstnBtn;
    private View mAudioNoneBtn;

    private Context mContext;
    private AudioChooseActionListener actionListener;

    private View mask_view, content_view;

    /**
     * Starts true, is cleared by any button or mask click and is set again on each detach. A
     * detach while still true is reported as onBackPressed, including a dismiss() from code before
     * any click.
     */
    private boolean dismissFromBackPress = true;

    /**
     * A null listener is allowed; clicks and detach then only update dismissFromBackPress.
     */
    public interface AudioChooseActionListener {
        void onVoipClicked();

        void onPstnClicked();

        void onNoneClicked();

        void onMaskViewClicked();

        void onBackPressed();
    }

    public AudioChooseDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public AudioChooseDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    public void setActionListener(AudioChooseActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which return null otherwise.
        setContentView(R.layout.gnet_dialog_audio_choose);

        mAudioVoipBtn = findViewById(R.id.audio_choose_voip_btn);
        mAudioPstnBtn = findViewById(R.id.audio_choose_pstn_btn);
        mAudioNoneBtn = findViewById(R.id.audio_choose_none_btn);

        mask_view = findViewById(R.id.mask_view);
        content_view = findViewById(R.id.content_view);


        mAudioVoipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                // Cleared before the callback, so a listener that dismisses the dialog at once
                // does not also trigger onBackPressed.
                dismissFromBackPress = false;
                if (actionListener != null) {
                    actionListener.onVoipClicked();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mAudioPstnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                dismissFromBackPress = false;
                if (actionListener != null) {
                    actionListener.onPstnClicked();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mAudioNoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                dismissFromBackPress = false;
                if (actionListener != null) {
                    actionListener.onNoneClicked();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        mask_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                dismissFromBackPress = false;
                if (actionListener != null) {
                    actionListener.onMaskViewClicked();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Outside touches do not cancel; taps on mask_view are reported through onMaskViewClicked.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        // Must run before super.dismiss(). It skips an already hidden content view, so a second
        // dismiss does not replay the close animation.
        hideContentView();
        super.dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        // Example: show, then press back, and the flag is still true, so onBackPressed fires.
        // Show, tap phone, and the listener dismisses; the flag is false, so nothing more fires.
        // Either way it is reset to true so the next showing starts over.
        if (dismissFromBackPress && actionListener != null) {
            LogUtil.i("AudioChooseDialog", "onDetachedFromWindow, from back press");
            actionListener.onBackPressed();
        }
        dismissFromBackPress = true;
        super.onDetachedFromWindow();
    }

    public void showContentView() {
        // Plays the open animation and makes the content visible. With a null mContext nothing
        // happens and the view keeps its current visibility.
        if (mContext != null) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.gnet_user_list_func_open);
            content_view.startAnimation(animation);
            content_view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while the content view is already hidden.
     */
    private void hideContentView() {
        if (mContext != null && content_view.getVisibility() != View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.gnet_user_list_func_close);
            content_view.startAnimation(animation);
            content_view.setVisibility(View.GONE);
        }
    }

    /**
     * Relies on the phone button being a RelativeLayout whose child 0 is a CircleIcon and child 1
     * a TextView; any other layout order throws ClassCastException. Only the icon and colors
     * change and the click listener stays, so onPstnClicked still fires.
     */
    public void setPstnBtnDisabled() {
        CircleIcon circleIcon = (CircleIcon) ((RelativeLayout) mAudioPstnBtn).getChildAt(0);
        circleIcon.setBorderColor(ContextCompat.getColor(mContext, R.color.gnet_base_text_color_grey));
        circleIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.gnet_select_audio_phone_disable));

        TextView textView = (TextView) ((RelativeLayout) mAudioPstnBtn).getChildAt(1);
        textView.setTextColor(ContextCompat.getColor(mContext, R.color.gnet_base_text_color_grey));
    }

    /**
     * Restores the icon and colors that setPstnBtnDisabled replaced, using the same child
     * positions.
     */
    public void setPstnBtnEnabled() {
        CircleIcon circleIcon = (CircleIcon) ((RelativeLayout) mAudioPstnBtn).getChildAt(0);
        circleIcon.setBorderColor(ContextCompat.getColor(mContext, R.color.gnet_audio_type_pstn));
        circleIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.gnet_select_audio_phone));

        TextView textView = (TextView) ((RelativeLayout) mAudioPstnBtn).getChildAt(1);
        textView.setTextColor(ContextCompat.getColor(mContext, R.color.gnet_text_title));
    }

    /**
     * Shows the separate warning icon and swaps the label, which must be child 2 of the voice
     * button. Clicks still reach onVoipClicked.
     */
    public void setVoipBtnDisabled() {
        findViewById(R.id.audio_choose_voip_disabled).setVisibility(View.VISIBLE);

        TextView textView = (TextView) ((RelativeLayout) mAudioVoipBtn).getChildAt(2);
        textView.setText(TangSdkApp.getAppContext().getString(R.string.gnet_audio_voip_disabled));
        textView.setTextColor(ContextCompat.getColor(mContext, R.color.gnet_base_text_color_grey));
    }

    public void setVoipBtnEnabled() {
        findViewById(R.id.audio_choose_voip_disabled).setVisibility(View.GONE);

        TextView textView = (TextView) ((RelativeLayout) mAudioVoipBtn).getChildAt(2);
        textView.setText(TangSdkApp.getAppContext().getString(R.string.gnet_meeting_audio_net_voice));
        textView.setTextColor(ContextCompat.getColor(mContext, R.color.gnet_text_title));
    }

    /**
     * GONE takes the button out of the layout, unlike the disabled style, which leaves it visible
     * and clickable.
     */
    public void hideVoipBtn() {
        mAudioVoipBtn.setVisibility(View.GONE);
    }

    public void showVoipBtn() {
        mAudioVoipBtn.setVisibility(View.VISIBLE);
    }

    public void hidePstnBtn() {
        mAudioPstnBtn.setVisibility(View.GONE);
    }

    public void showPstnBtn() {
        mAudioPstnBtn.setVisibility(View.VISIBLE);
    }
}
