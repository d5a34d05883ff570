/*
 * Provides a horizontal toolbar for a long-text editor, with image, video, audio, file and
 * keyboard icons inflated from bbs_media_bar. A tap goes through onClick, which highlights the
 * tapped icon with updateIconStyle and passes the same five flags, with exactly one set to true,
 * to the registered OnMediaIconClickListener. While no listener is set, taps change nothing, not
 * even the highlight. The file icon is visible only when the user's config allows cloud storage,
 * and the video icon is always hidden after init. The owner can also set highlights directly with
 * updateIconStyle or clear them all with resetIconStyle.
 */
package com.sellelor.uc.activity.appcenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.R;
import com.sellelor.uc.biz.settings.UserInfo;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 长文多媒体编辑工具
 *
 */
@NBSInstrumented
public class BBSMediaBar extends LinearLayout implements View.OnClickListener {
    private ImageView ivImg;
    private ImageView ivVideo;
    private ImageView ivAudio;
    private ImageView ivFile;
    private ImageView ivKeyboard;

    /**
     * Null until setOnMediaIconClickListener is called; onClick returns early while it is null.
     */
    private OnMediaIconClickListener onMediaIconClickListener;

    public BBSMediaBar(Context context) {
        // Each shorter constructor chains to the three-argument one, so inflation and init run
        // exactly once whichever constructor is used.
        this(context, null);
    }

    public BBSMediaBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BBSMediaBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // attachToRoot is true, so the layout's icons become children of this bar and the
        // findViewById calls in init can find them.
        LayoutInflater.from(context).inflate(R.layout.bbs_media_bar, this, true);
        init();
    }

    private void init() {
        ivImg = (ImageView) findViewById(R.id.iv_img);
        ivVideo = (ImageView) findViewById(R.id.iv_video);
        ivAudio = (ImageView) findViewById(R.id.iv_audio);
        ivFile = (ImageView) findViewById(R.id.iv_file);
        ivKeyboard = (ImageView) findViewById(R.id.iv_keyboard);

        //网盘是否可用，可用才显示文件
        UserInfo user = MyApplication.getInstance().getUserInfo();
        // Each null check guards the next access; the file icon is GONE (taking no space) when
        // there is no user, no config, or cloud use is off.
        if (user != null && user.config != null && user.config.canUseCloud()) {
            ivFile.setVisibility(View.VISIBLE);
        } else {
            ivFile.setVisibility(View.GONE);
        }

        ivImg.setOnClickListener(this);
        ivVideo.setOnClickListener(this);
        ivAudio.setOnClickListener(this);
        ivFile.setOnClickListener(this);
        ivKeyboard.setOnClickListener(this);

        // Video is hidden whatever the configuration, and this happens after its click listener
        // was attached.
        ivVideo.setVisibility(View.GONE);
    }

    public void setOnMediaIconClickListener(OnMediaIconClickListener onMediaIconClickListener) {
        this.onMediaIconClickListener = onMediaIconClickListener;
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        // The exit event is reported on the early return too, so every enter report is paired with
        // an exit report.
        if (onMediaIconClickListener == null) {
            NBSActionInstrumentation.onClickEventExit();
            return;
        }

        int id = v.getId();
        if (id == R.id.iv_img) {
            // The highlight is applied before the listener runs, so the listener can still change
            // it through updateIconStyle or resetIconStyle.
            updateIconStyle(true, false, false, false, false);
            onMediaIconClickListener.onMediaIconClick(true, false, false, false, false);
        } else if (id == R.id.iv_video) {
            updateIconStyle(false, true, false, false, false);
            onMediaIconClickListener.onMediaIconClick(false, true, false, false, false);
        } else if (id == R.id.iv_audio) {
            updateIconStyle(false, false, true, false, false);
            onMediaIconClickListener.onMediaIconClick(false, false, true, false, false);
        } else if (id == R.id.iv_file) {
            updateIconStyle(false, false, false, true, false);
            onMediaIconClickListener.onMediaIconClick(false, false, false, true, false);
        } else if (id == R.id.iv_keyboard) {
            updateIconStyle(false, false, false, false, true);
            onMediaIconClickListener.onMediaIconClick(false, false, false, false, true);
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    /**
     * Each flag picks the on or off drawable for its own icon; several true flags highlight
     * several icons, and all false turns every icon off.
     */
    public void updateIconStyle(boolean imgSelect, boolean videoSelect, boolean audioSelect, boolean fileSelect, boolean keyboardSelect) {
        ivImg.setImageResource(imgSelect ? R.drawable.bbs_longtext_img_on : R.drawable.bbs_longtext_img_off);
        ivVideo.setImageResource(videoSelect ? R.drawable.bbs_longtext_video_on : R.drawable.bbs_longtext_video_off);
        ivAudio.setImageResource(audioSelect ? R.drawable.bbs_longtext_audio_on : R.drawable.bbs_longtext_audio_off);
        ivFile.setImageResource(fileSelect ? R.drawable.bbs_longtext_file_on : R.drawable.bbs_longtext_file_off);
        ivKeyboard.setImageResource(keyboardSelect ? R.drawable.bbs_longtext_keyboard_on : R.drawable.bbs_longtext_keyboard_off);
    }

    public void resetIconStyle() {
        updateIconStyle(false, false, false, false, false);
    }

    public interface OnMediaIconClickListener {
        /**
         * The flags come in the same order as updateIconStyle's parameters; from onClick exactly
         * one of them is true.
         */
        void onMediaIconClick(boolean imgSelect, boolean videoSelect, boolean audioSelect, boolean fileSelect, boolean keyboardSelect);
    }
}
