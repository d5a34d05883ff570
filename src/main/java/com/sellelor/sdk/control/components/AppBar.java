/*
 * Turns a Toolbar layout into an app bar with a back control, a title and an optional right-hand
 * text. Both constructors inflate the layout and call init(), which binds the child views, wires
 * the back control and applies XML attributes. The title and back text can be changed later
 * through setters. A tap on the back control goes to the registered AppBarActionListener, or
 * finishes the hosting activity when none is set.
 */
package com.sellelor.sdk.control.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.sdk.control.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class AppBar extends AppBarLayout {

    Toolbar mToolbar;
    TextView titleTv;
    TextView backTv;
    TextView rightTv;
    ImageView backIv;
    LinearLayout toolbarUpBtn;
    private Context mContext;

    private AppBarActionListener appBarActionListener;

    public AppBar(Context context ){
        super(context);
        this.mContext = context;
        // With null attributes, obtainStyledAttributes yields defaults: no title, back icon shown,
        // the default back text and the right text hidden.
        init(null);
    }

    public AppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs);
    }

    public void setAppBarActionListener(AppBarActionListener appBarActionListener) {
        this.appBarActionListener = appBarActionListener;
    }

    public interface AppBarActionListener {
        void onUpButtonClicked();
    }

    private void init(AttributeSet attrs){
        LayoutInflater.from(mContext).inflate(R.layout.gsdk_control_layout_appbar,this);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        backIv = (ImageView) findViewById(R.id.id_layout_appbar_iv);
        backTv = (TextView) findViewById(R.id.appbar_up_btn);
        titleTv = (TextView) findViewById(R.id.appbar_title);
        rightTv = (TextView) findViewById(R.id.id_title_bar_right_tv);
        toolbarUpBtn = (LinearLayout) findViewById(R.id.toolbar_up_btn);

        // Without a listener, the context is cast to Activity and finished, so an AppBar built
        // from a non-Activity context needs a listener before the first tap.
        toolbarUpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSActionInstrumentation.onClickEventEnter(view, this);
                if (appBarActionListener != null) {
                    appBarActionListener.onUpButtonClicked();
                } else {
                    ((Activity)mContext).finish();
                }
                NBSActionInstrumentation.onClickEventExit();
            }
        });

        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.gsdk_control_AppBar);
        String titleText = typedArray.getString(R.styleable.gsdk_control_AppBar_appBarTitleText);
        titleTv.setText(titleText);
        boolean needBackIv = typedArray.getBoolean(R.styleable.gsdk_control_AppBar_needBackIv, true);
        backIv.setVisibility(needBackIv? VISIBLE:GONE);
        String backText = typedArray.getString(R.styleable.gsdk_control_AppBar_appBarBackText);
        // An unset or empty appBarBackText falls back to the gsdk_control_back string; setBackText
        // applies the same rule.
        backTv.setText(TextUtils.isEmpty(backText) ? mContext.getString(R.string.gsdk_control_back) : backText);

        String rightText = typedArray.getString(R.styleable.gsdk_control_AppBar_rightText);
        // The right text is hidden when the attribute is missing or empty.
        rightTv.setVisibility(TextUtils.isEmpty(rightText) ?  GONE : VISIBLE);
        rightTv.setText(rightText);
        typedArray.recycle();

        // The Toolbar's own title is blanked so only titleTv shows text, and zero content insets
        // let the custom views reach the Toolbar's start edge.
        mToolbar.setTitle("");
        mToolbar.setContentInsetsAbsolute(0, 0);
        // setElevation exists only from API 21; on those versions the app bar's elevation is set
        // to zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(0);
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public void setTitle(String title) {
        titleTv.setText(title);
    }

    public void setBackText(String backText) {
        backTv.setText(TextUtils.isEmpty(backText) ? mContext.getString(R.string.gsdk_control_back) : backText);
    }
}
