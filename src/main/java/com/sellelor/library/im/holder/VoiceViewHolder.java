/*
 * Binds a voice message row. The user's own messages have three states: still recording, where the
 * bubble's contents are hidden and an animation runs on msgContentArea; a local temporary message
 * that is sending or has failed; or delivered. Received messages only show or hide the unplayed
 * marker, playStateIV. Every bind then sizes the bubble from the duration and hands the message to
 * ChatRecordMsgView. handlePlayStart and handlePlayEnd let playback code drive that view and hide
 * the marker.
 */
package com.sellelor.library.im.holder;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.VoiceUtil;
import com.sellelor.library.im.R;
import com.sellelor.library.im.config.ChatUIConfig;
import com.sellelor.library.im.data.BaseData;
import com.sellelor.library.im.data.VoiceData;
import com.sellelor.library.im.listener.OnMsgShowListener;
import com.sellelor.library.im.widget.ChatClockProgressBar;
import com.sellelor.library.im.widget.ChatRecordMsgView;

public class VoiceViewHolder extends BaseHolder
{
    /**
     * 语音消息内容控件
     */
    public ChatRecordMsgView recordMsgView;

    /**
     * 语音消息播放状态图标
     */
    public ImageView playStateIV;

    /**
     * 准备语音录制动画
     */
    public Animation prepareRecordAnim;

    /**
     * 消息发送进度条
     */
    public ChatClockProgressBar sendingBar;

    /**
     * 初始化视图容器
     */
    @Override
    protected void initViewHolder(View parent)
    {
        super.initViewHolder(parent);
        recordMsgView = (ChatRecordMsgView)parent.findViewById(R.id.chat_record_msg_view);
        playStateIV = (ImageView)parent.findViewById(R.id.chat_msg_state_iv);
        // The field stays null when the base class found no bar. The own-message branches and the
        // send callbacks use it unchecked, so own-message layouts need one.
        if (super.sendingBar != null)
        {
            sendingBar = (ChatClockProgressBar)super.sendingBar;

        }
    }

    /**
     * 根据条目位置填充内容数据
     */
    @Override
    public void setItemValue(BaseData data, int position, ChatUIConfig msgUIConfig,
        OnMsgShowListener msgShowListener)
    {
        super.setItemValue(data, position, msgUIConfig, msgShowListener);

        VoiceData voiceData = (VoiceData)data;
        if (data.isFromMe())
        {
            if (voiceData.isRecording())
            {
                // INVISIBLE rather than GONE keeps the space of the record view and the time text,
                // so the bubble keeps its layout while the animation runs on it.
                recordMsgView.setVisibility(View.INVISIBLE);
                msgTimeTV.setVisibility(View.INVISIBLE);
                resendBtn.setVisibility(View.GONE);
                sendingBar.setVisibility(View.GONE);
                startPrepareRecordAnim();
            }
            else
            {
                // Clears any animation left from an earlier recording state before the bubble's
                // contents are shown again.
                stopPrepareRecordAnim();
                recordMsgView.setVisibility(View.VISIBLE);
                msgTimeTV.setVisibility(View.VISIBLE);

                if (data.isLocalTempMsg())
                {
                    boolean isSending = msgShowListener.isMsgSending(data);
                    LogUtil.d(TAG, " setItemValue->  msg.isSending=%b", isSending);
                    // The sending bar's animation is started or stopped together with its
                    // visibility, so a hidden bar is not left animating.
                    if (isSending)
                    {
                        resendBtn.setVisibility(View.GONE);
                        sendingBar.setVisibility(View.VISIBLE);
                        sendingBar.startAnim();

                    }
                    else
                    {
                        resendBtn.setVisibility(View.VISIBLE);
                        sendingBar.setVisibility(View.GONE);
                        sendingBar.stopAnim();
                    }
                }
                else
                {
                    // A delivered own message hides both the resend button and the bar, without
                    // touching the bar's animation.
                    resendBtn.setVisibility(View.GONE);
                    sendingBar.setVisibility(View.GONE);
                }
            }
        }
        else
        {

            // For received messages, the marker is shown only until the message is marked as
            // played.
            if (voiceData.isPlayed())
            {
                playStateIV.setVisibility(View.GONE);
            }
            else
            {
                playStateIV.setVisibility(View.VISIBLE);
            }
        }

         // Runs for every state, recording included, so the bubble's size always follows
         // mediaDuration.
         VoiceUtil.setContentBgLength(msgContentArea, voiceData.mediaDuration);
         //重置消息语音状态
         recordMsgView.setMsg(voiceData);
    }

    @Override
    public void handleSendStart()
    {
        super.handleSendStart();
        sendingBar.startAnim();
    }

    @Override
    public void handleSendEnd(int errno)
    {
        super.handleSendEnd(errno);
        sendingBar.stopAnim();
    }

    @Override
    public void handleSendProgress(int progress)
    {
        // Only delegates to the base class; the clock bar here shows no percentage.
        super.handleSendProgress(progress);
    }

    /**
     * 停止准备录音动作
     */
    private void stopPrepareRecordAnim()
    {
        msgContentArea.clearAnimation();
    }

    /**
     * 启动准备录音动画
     */
    private void startPrepareRecordAnim()
    {
        // The animation is loaded again on each call and kept in prepareRecordAnim; a null result
        // skips starting it.
        prepareRecordAnim =
            AnimationUtils.loadAnimation(recordMsgView.getContext(), R.anim.prepare_record_bg);
        if (prepareRecordAnim == null)
        {
            return;
        }
        msgContentArea.startAnimation(prepareRecordAnim);
    }

    /**
     * 播放开始
     */
    public void handlePlayStart()
    {
        LogUtil.i(TAG, "handlePlayStart->start play animation");
        recordMsgView.startPlay();
        // The unplayed marker is hidden as soon as playback starts.
        playStateIV.setVisibility(View.GONE);
    }

    /**
     * 播放结束
     */
    public void handlePlayEnd()
    {
        LogUtil.i(TAG, "handlePlayEnd -> stop play animation.");
        recordMsgView.stopPlay();
        // The marker is hidden at the end as well, so it stays off whichever of the two play
        // callbacks runs last.
        playStateIV.setVisibility(View.GONE);

    }

}
