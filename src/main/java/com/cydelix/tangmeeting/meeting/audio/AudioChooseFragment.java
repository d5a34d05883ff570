/*
 * Mask-backed fragment for choosing network voice or phone audio. It forwards the two button
 * clicks and mask taps to an AudioChooseActionListener. Callers may set it up before its view
 * exists: the show, hide and enabled setters only store flags, and onCreateView applies them when
 * it inflates the layout. The title setters store their value while mTitle is null and write to
 * the view directly afterwards. Stored title text and color are applied only if
 * setNeedUpdateTitle(true) was called. The restyling methods change views at once and need
 * onCreateView to have run.
 */
package com.cydelix.tangmeeting.meeting.audio;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;
import com.cydelix.TangSdkApp;
import com.cydelix.tangmeeting.R;
import com.cydelix.tangmeeting.components.CircleIcon;
import com.cydelix.tangmeeting.components.MaskFragment;

@NBSInstrumented
public class AudioChooseFragment extends MaskFragment {
    /**
     * Returns an instance with all defaults. Flags set afterwards take effect only if set before
     * the view is created.
     */
    public static AudioChooseFragment newInstance() {
        return new AudioChooseFragment();
    }

    private View mAudioVoipBtn;
    private View mAudioPstnBtn;

    private View voipWarnIcon;
    private TextView mTitle;

    private int titleTextColor;
    private String titleText;
    private int colorWarning, colorNormal;

    /**
     * Controls both the stored title text and the stored warning color. While false, onCreateView
     * leaves the layout's own title as it is.
     */
    private boolean needUpdateTitle = false;

    private boolean showVoipBtn = true;
    private boolean showPstnBtn = true;
    private boolean pstnEnabled = true, voipEnabled = true;

    /**
     * Holds the warning choice only while mTitle is null; onCreateView reads it if needUpdateTitle
     * is set.
     */
    private boolean isWarning;

    private AudioChooseActionListener actionListener;

    /**
     * A null listener is allowed; clicks and mask taps are then ignored.
     */
    public interface AudioChooseActionListener {
        void onVoipClicked();

        void onPstnClicked();

        void onMaskViewClicked();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),"com.cydelix.tangmeeting.meeting.audio.AudioChooseFragment");
        View view = inflater.inflate(R.layout.gnet_fragment_audio_choose, container, false);
        View maskView = view.findViewById(R.id.mask_view);
        View contentView = view.findViewById(R.id.content_view);
        mAudioVoipBtn = view.findViewById(R.id.audio_choose_voip_btn);
        mAudioPstnBtn = view.findViewById(R.id.audio_choose_pstn_btn);
        mTitle = (TextView) view.findViewById(R.id.audio_choose_title);
        voipWarnIcon = view.findViewById(R.id.audio_choose_voip_disabled);

        mAudioVoipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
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
                if (actionListener != null) {
                    actionListener.onPstnClicked();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        // Registers the mask and content views with the MaskFragment base.
        setMaskView(maskView);
        setContentView(contentView);
        setContentAnimateMode(1);


        // Resolved here because setTitleTextColorWarning reads these once mTitle exists;
        // getActivity must be non-null at this point.
        colorWarning = ContextCompat.getColor(getActivity(), R.color.gnet_color_warning);
        colorNormal = ContextCompat.getColor(getActivity(), R.color.gnet_fontGray);

        // Example: before showing, a caller sets a title with setTitleText, calls
        // setTitleTextColorWarning(true) and setNeedUpdateTitle(true). Here the title gets that
        // text in colorWarning. Without setNeedUpdateTitle(true), both stored values are ignored.
        if (needUpdateTitle) {
            mTitle.setText(titleText);
            mTitle.setTextColor(isWarning ? colorWarning : colorNormal);
        }

        if (!showPstnBtn) {
            mAudioPstnBtn.setVisibility(View.GONE);
        }
        if (!showVoipBtn) {
            mAudioVoipBtn.setVisibility(View.GONE);
        }

        // One of the two styles is always applied, so with nothing configured both buttons get the
        // enabled style.
        if (pstnEnabled) {
            setPstnBtnEnabled();
        } else {
            setPstnBtnDisabled();
        }

        if (voipEnabled) {
            setVoipBtnEnabled();
        } else {
            setVoipBtnDisabled();
        }

        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(),container,"com.cydelix.tangmeeting.meeting.audio.AudioChooseFragment");
        return view;
    }

    public void setActionListener(AudioChooseActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * MaskFragment callback for a mask tap, passed on to the listener if one is set.
     */
    @Override
    public void onMaskViewClicked() {
        if (actionListener != null) {
            actionListener.onMaskViewClicked();
        }
    }

    /**
     * Before the view exists, the text is only stored and shows only with
     * setNeedUpdateTitle(true). Afterwards it goes straight to mTitle and is not stored, so a view
     * inflated later does not get it.
     */
    public void setTitleText(String text) {
        if (mTitle == null) {
            titleText = text;
        } else {
            mTitle.setText(text);
        }
    }

    /**
     * Once the view exists, this uses the colors resolved in onCreateView.
     */
    public void setTitleTextColorWarning(boolean isWarning) {
        if (mTitle == null) {
            this.isWarning = isWarning;
        } else {
            mTitle.setTextColor(isWarning ? colorWarning : colorNormal);
        }

    }

    public void setNeedUpdateTitle(boolean needUpdateTitle) {
        this.needUpdateTitle = needUpdateTitle;
    }

    /**
     * Needs the view and an attached Activity, and expects child 0 of the phone button to be a
     * CircleIcon and child 1 a TextView. Only styling changes, so clicks still reach
     * onPstnClicked.
     */
    public void setPstnBtnDisabled() {
        CircleIcon circleIcon = (CircleIcon) ((RelativeLayout) mAudioPstnBtn).getChildAt(0);
        circleIcon.setBorderColor(ContextCompat.getColor(getActivity(), R.color.gnet_base_text_color_grey));
        circleIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.gnet_select_audio_phone_disable));

        TextView textView = (TextView) ((RelativeLayout) mAudioPstnBtn).getChildAt(1);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gnet_base_text_color_grey));
    }

    public void setPstnBtnEnabled() {
        CircleIcon circleIcon = (CircleIcon) ((RelativeLayout) mAudioPstnBtn).getChildAt(0);
        circleIcon.setBorderColor(ContextCompat.getColor(getActivity(), R.color.gnet_audio_type_pstn));
        circleIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.gnet_select_audio_phone));

        TextView textView = (TextView) ((RelativeLayout) mAudioPstnBtn).getChildAt(1);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gnet_text_title));
    }

    /**
     * The label is child 2 of the voice button; the warning icon is a separate view found in
     * onCreateView.
     */
    public void setVoipBtnDisabled() {
        voipWarnIcon.setVisibility(View.VISIBLE);

        TextView textView = (TextView) ((RelativeLayout) mAudioVoipBtn).getChildAt(2);
        textView.setText(TangSdkApp.getAppContext().getString(R.string.gnet_audio_voip_disabled));
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gnet_base_text_color_grey));
    }

    public void setVoipBtnEnabled() {
        voipWarnIcon.setVisibility(View.GONE);

        TextView textView = (TextView) ((RelativeLayout) mAudioVoipBtn).getChildAt(2);
        textView.setText(TangSdkApp.getAppContext().getString(R.string.gnet_meeting_audio_net_voice));
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.gnet_text_title));
    }

    /**
     * Only stores the flag, which onCreateView reads. Called after the view exists, it changes
     * nothing on screen; setPstnBtnEnabled or setPstnBtnDisabled restyle a live view.
     */
    public void setPstnEnabled(boolean enabled) {
        this.pstnEnabled = enabled;
    }

    public void setVoipEnabled(boolean enabled) {
        this.voipEnabled = enabled;
    }

    /**
     * These flags are read only in onCreateView, which acts only on false, so showVoipBtn does not
     * bring back a button already hidden on screen.
     */
    public void hideVoipBtn() {
        showVoipBtn = false;
    }

    public void showVoipBtn() {
        showVoipBtn = true;
    }

    public void hidePstnBtn() {
        showPstnBtn = false;
    }

    public void showPstnBtn() {
        showPstnBtn = true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Tracing starts before super.onCreate runs, and the end is recorded after it.
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),"com.cydelix.tangmeeting.meeting.audio.AudioChooseFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),"com.cydelix.tangmeeting.meeting.audio.AudioChooseFragment");
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), isVisible());
        super.onPause();
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance().fragmentSessionStarted(getClass().getName(),"com.cydelix.tangmeeting.meeting.audio.AudioChooseFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),"com.cydelix.tangmeeting.meeting.audio.AudioChooseFragment");
    }

    /**
     * Not read or written anywhere in this class.
     */
    public NBSTraceUnit _nbs_trace;
}
