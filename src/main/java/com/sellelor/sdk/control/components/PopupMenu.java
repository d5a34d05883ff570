/*
 * Provides a bottom menu view with a title, up to two items and a cancel entry above a mask. It
 * inflates its layout into itself and starts hidden. Texts and item colours come from XML
 * attributes or the constructors' defaults, and init applies them once, hiding any item with empty
 * text. show makes the view visible and slides the menu container up from below. Touching the mask
 * or pressing cancel hides the whole view; item clicks only notify the listener and leave the menu
 * open.
 */
package com.sellelor.sdk.control.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellelor.sdk.control.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

@NBSInstrumented
public class PopupMenu extends RelativeLayout implements View.OnClickListener {
    private Context mContext;
    private TextView menuItem1, menuItem2, menuCancel, menuTitle;
    private RelativeLayout menuCtn;
    private OnPopupMenuClickedListener onPopupMenuClickedListener;
    /**
     * Both colours default to the dark gray resource; init applies a colour only when it differs
     * from that default.
     */
    private int menuItem1Color, menuItem2Color;
    /**
     * The XML constructor may replace these with null when an attribute is absent, which init
     * treats the same as empty.
     */
    private String menuTitleText = "", menuItem1Text = "", menuItem2Text = "";
    private View maskView;

    public interface OnPopupMenuClickedListener {
        void onFirstItemClicked();
        void onSecondItemClicked();
        void onCancelClicked();
    }

    public PopupMenu(Context context) {
        super(context);
        mContext = context;
        menuItem1Color = ContextCompat.getColor(context, R.color.gsdk_control_fontDarkGray);
        menuItem2Color = ContextCompat.getColor(context, R.color.gsdk_control_fontDarkGray);
        init();
    }
    public PopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // All attributes are read before init runs, because init applies these fields; the typed
        // array is recycled once they are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.gsdk_control_PopupMenu);
        menuItem1Color = a.getColor(R.styleable.gsdk_control_PopupMenu_menuItemColor1, ContextCompat.getColor(context, R.color.gsdk_control_fontDarkGray));
        menuItem2Color = a.getColor(R.styleable.gsdk_control_PopupMenu_menuItemColor2, ContextCompat.getColor(context, R.color.gsdk_control_fontDarkGray));
        menuTitleText = a.getString(R.styleable.gsdk_control_PopupMenu_menuTitle);
        menuItem1Text = a.getString(R.styleable.gsdk_control_PopupMenu_menuItem1);
        menuItem2Text = a.getString(R.styleable.gsdk_control_PopupMenu_menuItem2);
        a.recycle();
        init();
    }

    public void setOnPopupMenuClickedListener(OnPopupMenuClickedListener onPopupMenuClickedListener) {
        this.onPopupMenuClickedListener = onPopupMenuClickedListener;
    }

    public void init() {
        LayoutInflater.from(mContext).inflate(R.layout.gsdk_control_layout_popup_menu, this);
        menuItem1 = (TextView) findViewById(R.id.menu_item_1);
        menuItem2 = (TextView) findViewById(R.id.menu_item_2);
        menuCancel = (TextView) findViewById(R.id.menu_cancel);
        menuCtn = (RelativeLayout) findViewById(R.id.menu_ctn);
        maskView = findViewById(R.id.menu_mask);
        menuTitle = (TextView) findViewById(R.id.menu_title);

        // Skipping the default colour keeps whatever colour the layout gives the item.
        if (menuItem1Color != ContextCompat.getColor(mContext, R.color.gsdk_control_fontDarkGray)) {
            menuItem1.setTextColor(menuItem1Color);
        }
        if (menuItem2Color != ContextCompat.getColor(mContext, R.color.gsdk_control_fontDarkGray)) {
            menuItem2.setTextColor(menuItem2Color);
        }
        // An empty or null first item hides both the item and its split line; the second item
        // below is hidden without touching that line.
        if (!"".equals(menuItem1Text) && menuItem1Text != null) {
            menuItem1.setText(menuItem1Text);
        } else {
            menuItem1.setVisibility(GONE);
            findViewById(R.id.menu_split_1).setVisibility(GONE);
        }

        if (!"".equals(menuItem2Text) && menuItem2Text != null) {
            menuItem2.setText(menuItem2Text);
        } else {
            menuItem2.setVisibility(GONE);
        }

        menuTitle.setText(menuTitleText);
        menuItem1.setOnClickListener(this);
        menuItem2.setOnClickListener(this);
        menuCancel.setOnClickListener(this);
        // Returning true consumes every touch on the mask so that it does not reach views
        // underneath; the menu hides on the first finger-down.
        maskView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setVisibility(GONE);
                }
                return true;
            }
        });
        // The menu stays hidden until show is called.
        setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        NBSActionInstrumentation.onClickEventEnter(v, this);
        int id = v.getId();
        if (id == R.id.menu_item_1) {
            if (onPopupMenuClickedListener != null) {
                onPopupMenuClickedListener.onFirstItemClicked();
            }
        } else if (id == R.id.menu_item_2) {
            if (onPopupMenuClickedListener != null) {
                onPopupMenuClickedListener.onSecondItemClicked();
            }
        } else if (id == R.id.menu_cancel) {
            // Only cancel hides the menu, and it does so before notifying the listener; the two
            // items leave visibility to the listener.
            setVisibility(GONE);
            if (onPopupMenuClickedListener != null) {
                onPopupMenuClickedListener.onCancelClicked();
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    public void show() {
        setVisibility(VISIBLE);
        // The container starts one full height below its resting place. For example, a height of
        // 300 slides 300→0 over 200 ms; before the first layout the height is 0, so no slide is
        // visible.
        menuCtn.setTranslationY(menuCtn.getHeight());
        menuCtn.setVisibility(VISIBLE);
        menuCtn.animate().translationY(0)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator(2.0f));
    }

    /**
     * Hides immediately with no reverse animation.
     */
    public void hide() {
        setVisibility(GONE);
    }

    public void setMenuTitleText(String menuTitleText) {
        this.menuTitleText = menuTitleText;
        menuTitle.setText(menuTitleText);
    }

    public void hideMenuFirstItem() {
        menuItem1.setVisibility(GONE);
        findViewById(R.id.menu_split_1).setVisibility(GONE);
    }

    public void setMenuItem2Text(String menuItem2Text) {
        this.menuItem2Text = menuItem2Text;
        // The text is shown only while the first item is gone, and then the second item takes the
        // first item's current colour; otherwise the text is only stored in the field and never
        // displayed.
        if (menuItem1.getVisibility() == GONE) {
            menuItem2.setTextColor(menuItem1.getCurrentTextColor());
            menuItem2.setText(menuItem2Text);
            menuItem2.setVisibility(VISIBLE);
        }
    }

    /**
     * Always shows the first item and its split line, undoing hideMenuFirstItem and the empty-text
     * hiding in init.
     */
    public void setMenuItem1Text(String menuItem1Text) {
        this.menuItem1Text = menuItem1Text;
        menuItem1.setText(menuItem1Text);
        menuItem1.setVisibility(VISIBLE);
        findViewById(R.id.menu_split_1).setVisibility(VISIBLE);
    }
}
