/*
 * Status bar that switches between a loading area and a load-failed area with a reload button,
 * making itself visible whenever either state is shown. Pressing reload switches to the loading
 * state first and then hands the click to the listener set through setReloadClickListener. The
 * caller then only has to report the outcome with showLoadFailMsg or hide.
 */
package com.sellelor.tasksdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellelor.base.log.LogUtil;
import com.sellelor.base.util.TxtUtil;
import com.sellelor.tasksdk.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class LoadingClickBar extends FrameLayout implements View.OnClickListener {
    private static final String TAG = LoadingClickBar.class.getSimpleName();

    private View loadFailArea, loadingArea;
    private ImageView avatarIV;
    private TextView loadFailTV, loadingTV;
    private Button reloadBtn;

    /**
     * Caller-supplied handler for the reload button; it receives the button itself as the clicked
     * view.
     */
    private OnClickListener reloadClickListener;

    public LoadingClickBar(Context context) {
        this( context, null );
    }

    public LoadingClickBar(Context context, AttributeSet attrs) {
        this( context, attrs, 0 );
    }

    public LoadingClickBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super( context, attrs, defStyleAttr );

        LayoutInflater.from( context ).inflate( R.layout.ts_common_loading_bar, this, true );
        init();
    }

    private void init() {
        loadFailArea = findViewById( R.id.ts_title_load_fail_rl );
        avatarIV = (ImageView) findViewById( R.id.ts_common_avatar_iv );
        loadFailTV = (TextView) findViewById( R.id.ts_common_desc_tv );
        reloadBtn = (Button) findViewById( R.id.ts_common_reload_btn );

        loadingArea = findViewById( R.id.ts_title_loading_ll );
        loadingTV = (TextView) findViewById( R.id.ts_title_loading_tv );
        reloadBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        if (v.getId() == R.id.ts_common_reload_btn) {
            // The loading state is shown before the listener runs, so it appears even when no
            // listener is set and only a warning is logged.
            showLoadingMsg();
            if(reloadClickListener != null) {
                reloadClickListener.onClick(v);
            }else {
                LogUtil.w(TAG, "unexpected reload click listener null");
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public OnClickListener getReloadClickListener() {
        return reloadClickListener;
    }

    public void setReloadClickListener(OnClickListener listener) {
        this.reloadClickListener = listener;
    }

    public void showLoadingMsg(){
        setVisibility(View.VISIBLE);
        loadingArea.setVisibility(View.VISIBLE);
        loadFailArea.setVisibility(View.GONE);
    }
    public void showLoadFailMsg(String msg){
        setVisibility(View.VISIBLE);
        loadingArea.setVisibility(View.GONE);
        loadFailArea.setVisibility(View.VISIBLE);
        // The failure text is replaced only when TxtUtil.isEmpty reports msg as non-empty;
        // otherwise the previous text, or the layout's default, remains.
        if(!TxtUtil.isEmpty(msg)){
            loadFailTV.setText(msg);
        }
    }
    /**
     * Hides the whole bar; the inner areas keep their last visibility until the next show call.
     */
    public void hide(){
        setVisibility(GONE);
    }
}
