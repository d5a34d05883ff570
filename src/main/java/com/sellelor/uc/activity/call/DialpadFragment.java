/*
 * A dial keypad fragment whose buttons type into an EditText owned by the host activity. It does
 * not type through the text widget's input. It calls the key listener's onKeyDown directly, using
 * a RingOutKeyListener that initDependency installs on that field. The field reference is only set
 * by showDialPanel, so the panel must be shown before digit or delete presses can reach it, and
 * onDetach clears it again. The host must implement OnDialpadFragmentInteractionListener and
 * report text changes back through onNumberInputChange. That call shows or hides the delete and
 * add-local buttons.
 */
package com.sellelor.uc.activity.call;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.DialerKeyListener;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.sellelor.uc.R;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.AnimationUtil;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSFragmentSession;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSTraceEngine;
import com.networkbench.agent.impl.instrumentation.NBSTraceUnit;

@NBSInstrumented
public class DialpadFragment extends Fragment
    implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "DialpadFragment";

    /**
     * The characters RingOutKeyListener accepts. DialerKeyListener inserts one of these for a key
     * press and drops anything else.
     */
    private static final char[] DIAL_CHARS = new char[] {
        '+', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'
    };

    /**
     * Trace handle for the NetworkBench instrumentation that wraps the lifecycle and click methods
     * below.
     */
    public NBSTraceUnit _nbs_trace;

    private View rootView;
    private Activity instance;
    /**
     * The host activity, cast in onAttach. It supplies the number field and receives call and
     * add-local clicks.
     */
    private OnDialpadFragmentInteractionListener mListener;

    private TableLayout mDialPanel;
    private ImageView mCallBtn;
    private ImageView mOpenPanelBtn;
    private ImageView mDelBtn;
    private ImageView mAddLocalBtn;
    /**
     * The host's number field, fetched in initDependency. It stays null until showDialPanel runs
     * and is nulled again in onDetach.
     */
    private EditText mPhoneNumEdit;
    private boolean mKeyTonesEnabled;

    /**
     * Set to true as soon as the show animation starts and to false as soon as the hide animation
     * starts, not when either animation ends.
     */
    private boolean isPanelShowing;

    /**
     * Contract the host activity must fulfil. getNumEditView must return a non-null field or
     * initDependency throws. getCountryCodeTextView is not called anywhere in this class.
     */
    public interface OnDialpadFragmentInteractionListener {
        void onCallBtnClicked();

        void onAddLocalBtnClicked();

        TextView getCountryCodeTextView();

        EditText getNumEditView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NBSTraceEngine.startTracingInFragment(getClass().getName());
        super.onCreate(savedInstanceState);
        // Cached host activity, cleared in onDetach along with the listener and field.
        instance = this.getActivity();
        initSettings();
        NBSFragmentSession.fragmentOnCreateEnd(getClass().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        NBSFragmentSession.fragmentOnCreateViewBegin(getClass().getName(),
            "com.sellelor.uc.activity.call.DialpadFragment");
        @SuppressWarnings("UnnecessaryLocalVariable")
        View view = inflater.inflate(R.layout.call_dial_fragment, container, false);
        NBSFragmentSession.fragmentOnCreateViewEnd(getClass().getName(), container,
            "com.sellelor.uc.activity.call.DialpadFragment");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.i(TAG, "onViewCreated");
        rootView = view;
        initView(view);
        initListener(view);
    }

    private void initView(View view) {
        // Looks up the keypad table that showDialPanel and hideDialPanel animate. The call, open,
        // delete and add-local buttons are looked up below.
        mDialPanel = (TableLayout) view.findViewById(R.id.dialpad_number_btn_area);

        mCallBtn = (ImageView) view.findViewById(R.id.call_dialpad_call_btn);
        mOpenPanelBtn = (ImageView) view.findViewById(R.id.call_dialpad_open_btn);
        mDelBtn = (ImageView) view.findViewById(R.id.call_dialpad_del_btn);
        mAddLocalBtn = (ImageView) view.findViewById(R.id.call_dialpad_addlocal_btn);

        // Delete and add-local start hidden because the number is empty. onNumberInputChange
        // toggles them later.
        mDelBtn.setVisibility(View.GONE);
        mAddLocalBtn.setVisibility(View.GONE);
    }

    private void initListener(View view) {
        mCallBtn.setOnClickListener(this);
        mOpenPanelBtn.setOnClickListener(this);
        mDelBtn.setOnClickListener(this);
        mDelBtn.setOnLongClickListener(this);
        mAddLocalBtn.setOnClickListener(this);
        // All twelve key buttons share this fragment's onClick, which maps view ids to key codes
        // through getDialKeyCode.
        view.findViewById(R.id.common_button_number_0).setOnClickListener(this);
        view.findViewById(R.id.common_button_number_1).setOnClickListener(this);
        view.findViewById(R.id.common_button_number_2).setOnClickListener(this);
        view.findViewById(R.id.common_button_number_3).setOnClickListener(this);
        view.findViewById(R.id.common_button_number_4).setOnClickListener(this);
        view.findViewById(R.id.common_button_number_5).setOnClickListener(this);
        view.findViewById(R.id.common_button_number_6).setOnClickListener(this);
        view.findViewById(R.id.common_button_number_7).setOnClickListener(this);
        view.findViewById(R.id.common_button_number_8).setOnClickListener(this);
        view.findViewById(R.id.common_button_number_9).setOnClickListener(this);
        view.findViewById(R.id.common_button_star).setOnClickListener(this);
        view.findViewById(R.id.common_button_sharp).setOnClickListener(this);

        // Only the 0 key gets a long-click listener. onLongClick consumes that press and does
        // nothing else with it.
        view.findViewById(R.id.common_button_number_0).setOnLongClickListener(this);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a ClassCastException,
            // before any view exists.
            mListener = (OnDialpadFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mPhoneNumEdit = null;
        instance = null;
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        NBSActionInstrumentation.onClickEventEnter(view, this);
        int id = view.getId();
        if (id == R.id.call_dialpad_del_btn) {
            // Delete sends KEYCODE_DEL through the installed key listener. This relies on
            // initDependency having already set mPhoneNumEdit.
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            injectKeyEvent(KeyEvent.KEYCODE_DEL);
        } else if (id == R.id.call_dialpad_call_btn) {
            if (mListener != null) {
                mListener.onCallBtnClicked();
            }
        } else if (id == R.id.call_dialpad_addlocal_btn) {
            if (mListener != null) {
                mListener.onAddLocalBtnClicked();
            }
        } else if (id == R.id.call_dialpad_open_btn) {
            showDialPanel();
        } else {
            // Any id that is not one of the four control buttons is treated as a key. Keys are
            // ignored while the field is still unset, that is, before showDialPanel.
            int keyCode = getDialKeyCode(id);
            if (keyCode != KeyEvent.KEYCODE_UNKNOWN && mPhoneNumEdit != null) {
                injectKeyEvent(keyCode);
            }
        }
        NBSActionInstrumentation.onClickEventExit();
    }

    @Override
    public boolean onLongClick(View view) {
        NBSActionInstrumentation.onLongClickEventEnter(view, this);
        boolean isConsume;
        int id = view.getId();
        if (id == R.id.call_dialpad_del_btn) {
            // A long press on delete empties the whole number. setPressed(false) resets the
            // button's pressed look after the long press.
            mPhoneNumEdit.getEditableText().clear();
            mDelBtn.setPressed(false);
            isConsume = true;
        } else if (id == R.id.common_button_number_0) {
            isConsume = true;
        } else {
            isConsume = false;
        }
        NBSActionInstrumentation.onLongClickEventExit();
        return isConsume;
    }

    private void initSettings() {
    }

    /**
     * Sends the key straight to the field's key listener with a synthetic ACTION_DOWN event,
     * skipping the view's own key dispatch. The RingOutKeyListener from initDependency then
     * decides what happens to the text.
     */
    private void injectKeyEvent(int keyCode) {
        mPhoneNumEdit.getKeyListener().onKeyDown(mPhoneNumEdit, mPhoneNumEdit.getEditableText(),
            keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /**
     * Maps a key button id to its KeyEvent code. Any other id returns KEYCODE_UNKNOWN, which
     * onClick skips.
     */
    private static int getDialKeyCode(int id) {
        if (id == R.id.common_button_number_0) return KeyEvent.KEYCODE_0;
        if (id == R.id.common_button_number_1) return KeyEvent.KEYCODE_1;
        if (id == R.id.common_button_number_2) return KeyEvent.KEYCODE_2;
        if (id == R.id.common_button_number_3) return KeyEvent.KEYCODE_3;
        if (id == R.id.common_button_number_4) return KeyEvent.KEYCODE_4;
        if (id == R.id.common_button_number_5) return KeyEvent.KEYCODE_5;
        if (id == R.id.common_button_number_6) return KeyEvent.KEYCODE_6;
        if (id == R.id.common_button_number_7) return KeyEvent.KEYCODE_7;
        if (id == R.id.common_button_number_8) return KeyEvent.KEYCODE_8;
        if (id == R.id.common_button_number_9) return KeyEvent.KEYCODE_9;
        if (id == R.id.common_button_star) return KeyEvent.KEYCODE_STAR;
        if (id == R.id.common_button_sharp) return KeyEvent.KEYCODE_POUND;
        return KeyEvent.KEYCODE_UNKNOWN;
    }

    private void playTone(View view, int keyCode, int tonePropAck) {
    }

    /**
     * Fetches the host's number field and replaces its key listener. It runs on every
     * showDialPanel, so each call installs a fresh RingOutKeyListener.
     */
    private void initDependency() {
        mPhoneNumEdit = mListener.getNumEditView();
        if (mPhoneNumEdit == null) {
            throw new NullPointerException("Not found numEditView in " + mListener.toString());
        }
        mPhoneNumEdit.setKeyListener(new RingOutKeyListener());
    }

    /**
     * A dialer key listener limited to DIAL_CHARS that handles delete by itself. It reads
     * mPhoneNumEdit, not the view or content passed in.
     */
    private class RingOutKeyListener extends DialerKeyListener {

        @Override
        public int getInputType() {
            return super.getInputType();
        }

        @Override
        protected char[] getAcceptedChars() {
            return DIAL_CHARS;
        }

        @Override
        public boolean onKeyDown(View view, Editable content, int keyCode, KeyEvent event) {
            // Every key except BACK reports as consumed, so BACK can still reach the activity.
            boolean isConsume = true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    isConsume = false;
                    break;
                case KeyEvent.KEYCODE_DEL:
                    Editable editable = mPhoneNumEdit.getEditableText();
                    int start = mPhoneNumEdit.getSelectionStart();
                    int end = mPhoneNumEdit.getSelectionEnd();
                    int delPos = -1;
                    // Deletes the selection if there is one, otherwise the character before the
                    // cursor. For example, with "12345" and the cursor at 3, the range 2 to 3 is
                    // removed, giving "1245" with the cursor at 2. With a selection from 1 to 3,
                    // "23" is removed and the cursor goes to 1. With the cursor at 0 and no
                    // selection, nothing changes.
                    if (start > 0 || end > 0) {
                        if (end > start) {
                            editable.delete(start, end);
                            delPos = start;
                        } else if (start > 0) {
                            editable.delete(start - 1, start);
                            delPos = start - 1;
                        }
                        // The text is set again and the cursor put back at delPos, because setText
                        // moves the cursor.
                        mPhoneNumEdit.setText(editable.toString());
                        mPhoneNumEdit.setSelection(delPos);
                    }
                    break;
                default:
                    // Digits, star and pound go to DialerKeyListener, which inserts the character
                    // when it is in DIAL_CHARS.
                    super.onKeyDown(view, content, keyCode, event);
                    break;
            }
            return isConsume;
        }
    }

    /**
     * Binds the number field first, then slides the panel up. The panel becomes visible right
     * away. The call button replaces the open button only once the animation ends.
     */
    public void showDialPanel() {
        initDependency();
        Animation showAnim = AnimationUtil.loadAnimation(getActivity(), R.anim.dialpad_trans_up);
        showAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCallBtn.setVisibility(View.VISIBLE);
                mOpenPanelBtn.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mDialPanel.startAnimation(showAnim);
        mDialPanel.setVisibility(View.VISIBLE);
        isPanelShowing = true;
    }

    /**
     * Slides the panel down, but it stays visible until the animation ends. At that point the open
     * button comes back and the call button is hidden.
     */
    public void hideDialPanel() {
        Animation hideAnim = AnimationUtil.loadAnimation(getActivity(), R.anim.dialpad_trans_down);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mCallBtn.setVisibility(View.GONE);
                mOpenPanelBtn.setVisibility(View.VISIBLE);
                mDialPanel.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mDialPanel.startAnimation(hideAnim);
        isPanelShowing = false;
    }

    /**
     * The host calls this with the current number. Delete and add-local are shown only while the
     * input is non-empty, and null counts as empty.
     */
    public void onNumberInputChange(String input) {
        if (TextUtils.isEmpty(input)) {
            mDelBtn.setVisibility(View.GONE);
            mAddLocalBtn.setVisibility(View.GONE);
        } else {
            mDelBtn.setVisibility(View.VISIBLE);
            mAddLocalBtn.setVisibility(View.VISIBLE);
        }
    }

    public boolean isDialpadShowing() {
        return isPanelShowing;
    }

    /**
     * Tests only the vertical position, and strictly, against the root view's on-screen span. The
     * log prints getY, which is relative to the parent, but the comparison uses screen
     * coordinates. For example, with the root at screen y 800 and height 600, only points strictly
     * between 800 and 1400 count.
     */
    public boolean isPointInDialpad(float pointX, float pointY) {
        LogUtil.d(TAG, "isPointInDialpad->pointY = %f, rootStartY = %f, height = %d",
            pointY, rootView.getY(), rootView.getMeasuredHeight());
        // compare against the on-screen position of the root view
        float rootStartY = getAbsoluteY(rootView);
        float rootEndY = rootStartY + rootView.getMeasuredHeight();
        return pointY > rootStartY && pointY < rootEndY;
    }

    /**
     * Returns the view's top edge in screen coordinates, the second entry that getLocationOnScreen
     * fills in.
     */
    private static float getAbsoluteY(View view) {
        final int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    @Override
    public void onPause() {
        NBSFragmentSession.getInstance().fragmentSessionPause(getClass().getName(), this.isVisible());
        super.onPause();
    }

    @Override
    public void onResume() {
        NBSFragmentSession.fragmentSessionResumeBegin(getClass().getName(),
            "com.sellelor.uc.activity.call.DialpadFragment");
        super.onResume();
        NBSFragmentSession.fragmentSessionResumeEnd(getClass().getName(),
            "com.sellelor.uc.activity.call.DialpadFragment");
    }

    @Override
    public void onStart() {
        NBSFragmentSession.getInstance()
            .fragmentSessionStarted(getClass().getName(), "com.sellelor.uc.activity.call.DialpadFragment");
        super.onStart();
        NBSFragmentSession.fragmentStartEnd(getClass().getName(),
            "com.sellelor.uc.activity.call.DialpadFragment");
    }
}
