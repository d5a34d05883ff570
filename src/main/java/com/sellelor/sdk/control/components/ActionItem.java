/*
 * Builds a row from an inflated layout with a left label, an optional right label, an optional
 * arrow image or switch, and top and bottom divider lines. The constructor copies XML attributes
 * into fields, and init() applies them to the child views once. The row's interaction is fixed at
 * that point. When showSwitch is set, a row-wide touch listener forwards taps to the switch.
 * Otherwise a plain click listener handles the whole row. Callers later change the text through
 * the setters and get events through whichever of the two listener interfaces matches that mode.
 */
package com.sellelor.sdk.control.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellelor.sdk.control.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class ActionItem extends LinearLayout {

    /**
     * Values accepted by setSwitchState; any value other than SWITCH_ON, including SWITCH_OFF,
     * turns the switch off.
     */
    public static final int SWITCH_ON = 0;
    public static final int SWITCH_OFF = 1;

    private LinearLayout container;
    private TextView mLeftLabel;
    private TextView mRightLabel;
    private ImageView mArrow;
    private SwitchView mSwitchView;
    private View mTopLine;
    private View mBottomLine;
    private int rightLabelColor;

    /**
     * The attribute constructor overwrites these defaults, and TypedArray.getString returns null
     * for an attribute that is not set, so both labels can hold null afterwards.
     */
    private String leftLabelText = "";
    private String rightLabelText = "";
    private boolean showArrow = false;
    private boolean showSwitch = false;
    private boolean showBottomLine = true;
    private boolean showTopLineMargin = false;

    private OnActionItemClickListener actionItemClickListener;
    private OnActionItemTouchListener actionItemTouchListener;

    /**
     * Used only when the row has no switch; it receives the ActionItem itself, not the inner
     * container that was tapped.
     */
    public interface OnActionItemClickListener {
        void onItemClicked(View view);
    }
    /**
     * Used only when the row shows a switch; each method is called after the switch has been set
     * to the new state.
     */
    public interface OnActionItemTouchListener {
        void onSwitchOn();
        void onSwitchOff();
    }
    public ActionItem(Context context) {
        // Null attributes give every flag its default: no arrow, no switch, bottom line shown, no
        // top-line margin.
        this(context, null);
    }
    public ActionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.gsdk_control_ActionItem);
        leftLabelText = ta.getString(R.styleable.gsdk_control_ActionItem_leftLabel);
        rightLabelText = ta.getString(R.styleable.gsdk_control_ActionItem_rightLabel);
        showArrow = ta.getBoolean(R.styleable.gsdk_control_ActionItem_showArrow, false);
        showSwitch = ta.getBoolean(R.styleable.gsdk_control_ActionItem_showSwitch, false);
        showBottomLine = ta.getBoolean(R.styleable.gsdk_control_ActionItem_showBottomLine, true);
        showTopLineMargin = ta.getBoolean(R.styleable.gsdk_control_ActionItem_showTopLineMargin, false);
        // Falls back to the library's gray font color when rightLabelColor is absent.
        rightLabelColor = ta.getColor(R.styleable.gsdk_control_ActionItem_rightLabelColor,
                ContextCompat.getColor(context, R.color.gsdk_control_fontGray));
        // init() reads only the fields filled above, so it must run after them; it does not use
        // the TypedArray, which is recycled afterwards.
        init(context);
        ta.recycle();
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.gsdk_control_layout_action_item, this);
        mLeftLabel = findViewById(R.id.action_item_left_label);
        mRightLabel = findViewById(R.id.action_item_right_label);
        mArrow = findViewById(R.id.action_item_arrow);
        mSwitchView = findViewById(R.id.action_item_switch);
        mTopLine = findViewById(R.id.action_item_top_line);
        mBottomLine = findViewById(R.id.action_item_bottom_line);
        container = findViewById(R.id.action_item_ctn);

        mLeftLabel.setText(leftLabelText);
        mRightLabel.setText(rightLabelText);
        mRightLabel.setTextColor(rightLabelColor);
        mArrow.setVisibility(showArrow ? View.VISIBLE : View.GONE);
        mSwitchView.setVisibility(showSwitch ? View.VISIBLE : View.GONE);
        mBottomLine.setVisibility(showBottomLine ? View.VISIBLE : View.GONE);

        // Without the arrow, the right label gets a right margin of gsdk_control_app_margin. A
        // null label, as when the attribute is unset, skips this, and later setRightLabelText
        // calls do not revisit the choice.
        if (!showArrow && rightLabelText != null) {
            LayoutParams lp = (LayoutParams)mRightLabel.getLayoutParams();
            lp.setMargins(0, 0, (int)context.getResources().getDimension(R.dimen.gsdk_control_app_margin), 0);
            mRightLabel.setLayoutParams(lp);
        }
        // Indents the top divider from the left by the same app margin.
        if (showTopLineMargin) {
            int marginLeft = (int)context.getResources().getDimension(R.dimen.gsdk_control_app_margin);
            LayoutParams lp = (LayoutParams)mTopLine.getLayoutParams();
            lp.setMargins(marginLeft, 0, 0, 0);
        }

        if (showSwitch) {
            // The whole row becomes the switch's hit area. Returning true for every event keeps
            // the stream coming to this listener after ACTION_DOWN, and only ACTION_UP is handed
            // to the switch, so a tap anywhere on the row acts on it.
            container.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        return mSwitchView.onTouchEvent(event);
                    }
                    return true;
                }
            });
            // Each callback first applies the requested state to the switch and then notifies
            // actionItemTouchListener, which may be null.
            mSwitchView.setOnStateChangedListener(new SwitchView.OnStateChangedListener() {
                @Override
                public void toggleToOn(View view) {
                    mSwitchView.toggleSwitch(true);
                    if (actionItemTouchListener != null) {
                        actionItemTouchListener.onSwitchOn();
                    }
                }

                @Override
                public void toggleToOff(View view) {
                    mSwitchView.toggleSwitch(false);
                    if (actionItemTouchListener != null) {
                        actionItemTouchListener.onSwitchOff();
                    }
                }
            });
        } else {
            // Without a switch the row is a plain clickable item; the instrumentation enter and
            // exit calls bracket the listener call.
            container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    if (actionItemClickListener != null) {
                        actionItemClickListener.onItemClicked(ActionItem.this);
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        }
    }

    public TextView getLeftLabel() {
        return mLeftLabel;
    }

    /**
     * Updates only the text; the margin decided in init for a null or non-null label stays as it
     * was.
     */
    public void setRightLabelText(String text) {
        this.rightLabelText = text;
        mRightLabel.setText(text);
    }

    public void setRightLabelColor(int color) {
        mRightLabel.setTextColor(color);
    }

    public void setLeftLabelText(String text) {
        this.leftLabelText = text;
        mLeftLabel.setText(text);
    }

    /**
     * The view gets the spanned text with its styling, while the stored field keeps only its plain
     * string form.
     */
    public void setLeftLabelText(Spanned text) {
        this.leftLabelText = String.valueOf(text);
        mLeftLabel.setText(text);
    }

    public void setActionItemClickListener(OnActionItemClickListener onActionItemClickListener){
        this.actionItemClickListener = onActionItemClickListener;
    }

    public void setActionItemTouchListener(OnActionItemTouchListener actionItemTouchListener) {
        this.actionItemTouchListener = actionItemTouchListener;
    }

    /**
     * Any state other than SWITCH_ON closes the switch; for example both 1 and 5 call
     * setOpened(false).
     */
    public void setSwitchState(int state) {
        if(state == SWITCH_ON){
            mSwitchView.setOpened(true);
        }else{
            mSwitchView.setOpened(false);
        }
    }
}
