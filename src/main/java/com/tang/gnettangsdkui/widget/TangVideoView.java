/*
 * Shows one conference participant's video inside a RelativeLayout and can lay a whiteboard-backed
 * annotation canvas over it. A WebRTC renderer SurfaceView sits at the bottom. In the large mode a
 * cover image and a rotating loading image sit above it, and an AnnotationImageView is added on
 * top once a whiteboard session whose associate magic number equals confUserId is known. The view
 * registers with WhiteboardManager and answers its session callbacks (created, started, create
 * result, stopped, removed) by building, enabling or tearing down that overlay and telling the
 * VideoAnnotationStateListener. Every touch is intercepted here and routed by call state and mode,
 * and composeSnapShot merges a captured video frame with the annotation drawing and saves it in
 * the background.
 */
package com.tang.gnettangsdkui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.tang.gnettangsdk.CGNetTangVariant;
import com.tang.gnettangsdk.GNetTangSessionType;
import com.tang.gnettangsdk.WhiteboardBaseView;
import com.tang.gnettangsdkui.R;
import com.tang.gnettangsdkui.TangSDKCompat;
import com.tang.gnettangsdkui.TangSDKInstance;
import com.tang.gnettangsdkui.activitys.FloatCallView;
import com.tang.gnettangsdkui.entity.CallState;
import com.tang.gnettangsdkui.tangsdkwapper.WhiteboardManager;
import com.tang.gnettangsdkui.utils.LogUtil;
import com.tang.gnettangsdkui.utils.PromptUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.webrtc.videoengine.ViERenderer;

/**
 * Acts as a WhiteboardManager listener for the whole time it is attached, because init() adds it.
 * Each callback first checks the session id against mWhiteboardSessionId, so only the session
 * bound to this participant's video changes the view.
 */
public class TangVideoView extends RelativeLayout implements WhiteboardManager.WhiteboardSessionListener {
    public static final String TAG = "TangVideoView";
    /**
     * Session type that onCreated requires before it adopts a session, and the type this view
     * passes to create(), so whiteboard sessions of any other type are ignored.
     */
    static final int mWhiteboardType = 259;
    /**
     * Width-to-height factor used as height = width / ratio. For example, 90 dp wide gives 160 dp
     * high, and a 1080 px screen width gives 1920 px.
     */
    private static float ratio = (float) 0.5625;
    /**
     * Opaque user key handed back unchanged to every listener callback so the listener can tell
     * which video view is reporting.
     */
    protected String bindUserID;
    protected SurfaceView mSurfaceView;
    protected ImageView mCoverView;
    protected ImageView mProgressBar;
    protected Animation rotateAnimation;
    protected Context mContext;
    protected boolean isSmall;

    protected AnnotationImageView mAnnotationView;
    protected WhiteboardManager.WhiteboardSession mWhiteboardSession;
    /**
     * -1 means no session is bound. whiteboardSessionStopped() and a failed session lookup reset
     * it to -1, so later callbacks for other ids fall through their id checks.
     */
    protected int mWhiteboardSessionId = -1;
    /**
     * Compared with each session's associate magic number to find the session that belongs to this
     * video, and passed to create() so sessions started here carry the same number.
     */
    protected long confUserId = 0;
    /**
     * Stays null until a switch view is built, and onCreateNotify clears it on a failed create, so
     * every use below checks for null first.
     */
    protected TextView mAnnotationSwitch = null;
    protected TextView mAnnotationOwner = null;

    /**
     * When set, onTouchEvent hands every event to this view and skips all annotation and click
     * handling.
     */
    protected FloatCallView floatView = null;

    /**
     * Keeps the last count read from the session, so the getter still returns that number after
     * the session reference has been cleared.
     */
    protected long mAnnotationUserNum = 0;

    protected VideoAnnotationStateListener mAnnotationStateListener = null;
    protected VideoViewClickListener mVideoViewClickListener = null;

    /**
     * One detector instance is fed both by onTouchEvent and by
     * AnnotationImageView.dispatchTouchEvent, so a reset() in either place clears the gesture
     * state for both.
     */
    TwoFingerTapDetector mTwoFingerTapDetector = new TwoFingerTapDetector();
    /**
     * Holds the most recently started save task. Each snapshot replaces it without waiting for the
     * previous one.
     */
    private SaveFileTask mSaveFileTask;

    /**
     * Set on ACTION_DOWN inside the switch bounds so that a later ACTION_UP clicks the switch only
     * if the press also started on it.
     */
    private boolean mAnnotationSwitchPressed = false;
    /**
     * Hides the switch only if it is still visible. hideAnnotationSwitch and the switch click
     * listener cancel it with removeCallbacks.
     */
    Runnable mAutoHideAnnotationSwitch = new Runnable() {
        @Override
        public void run() {
            if (mAnnotationSwitch != null && mAnnotationSwitch.getVisibility() == View.VISIBLE) {
                mAnnotationSwitch.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Fields are stored before init() runs because init() reads mContext and isSmall to choose
     * between the small and large child layouts.
     */
    public TangVideoView(Context context, String userID, long uiConfUserId, VideoAnnotationStateListener listener, boolean small, TextView annotationView) {
        super(context);

        mContext = context;
        bindUserID = userID;

        LogUtil.info("WhiteboardBaseView", "TangVideoView line 166 small = " + small);
        isSmall = small;
        confUserId = uiConfUserId;
        mAnnotationOwner = annotationView;
        mAnnotationStateListener = listener;
        LogUtil.info(TAG, String.format("create TangVideoView - %s, confUserId - %d", userID, uiConfUserId));
        init();
    }

    public void setVideoViewClickListener(VideoViewClickListener listener) {
        mVideoViewClickListener = listener;
    }

    private void zoomAnnotationToFitView(WhiteboardManager.WhiteboardSession session, boolean isSmall) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        int viewWidth;
        int viewHeight;
        if (isSmall) {
            viewWidth = (int) PromptUtil.convertDipToPx(mContext, 90);
            viewHeight = (int) PromptUtil.convertDipToPx(mContext, 90 / ratio);
        } else {
            viewWidth = dm.widthPixels;
            viewHeight = (int) (dm.widthPixels / ratio);
        }
        CGNetTangVariant pageWidth = new CGNetTangVariant();
        CGNetTangVariant pageHeight = new CGNetTangVariant();
        session.getPageSize(pageWidth, pageHeight);
        long wbWidth = pageWidth.getUintVal();
        long wbHeight = pageHeight.getUintVal();

        if (wbWidth > 0 && wbHeight > 0) {
            int widthZoom = (int) (viewWidth * 100 / wbWidth);
            int heightZoom = (int) (viewHeight * 100 / wbHeight);
            LogUtil.info(TAG, "set session zoom viewWidth = " + viewWidth + " viewHeight = " + viewHeight + " wbWidth = " + wbWidth + " wbHeight = " + wbHeight);
            if (widthZoom > 0 && heightZoom > 0) {
                int zoom = (widthZoom < heightZoom) ? widthZoom : heightZoom;
                session.zoom(zoom);
            }
        }
    }


    @Override
    public void onCreated(WhiteboardManager.WhiteboardSession session) {
        LogUtil.info(TAG, String.format("onCreated, sessionId-%d, type-%d, magicNumber-%d", session.getSessionID(), session.getType(), session.getAssociateMagicNumber()));

        // This method sets the create-annotation flag further down, so a second call for the same
        // session returns here and does not build the overlay twice.
        if (session.getCreateAnnotation()) {
            return;
        }

        // -1 is the id used for "no session", so such a session cannot be tracked by id.
        if (session.getSessionID() == -1) {
            return;
        }

        if (session.getType() != mWhiteboardType) {
            // not whiteboard session
            return;
        }

        // The magic number ties a session to a participant. A session for another participant's
        // video is left to that participant's view.
        if (session.getAssociateMagicNumber() != confUserId) {
            // not for me
            return;
        }

        if (!session.isCreated()) {
            return;
        }
        // The session is stored before createAnnotationImageView() runs because that method reads
        // mWhiteboardSession to decide whether the new canvas starts disabled.
        mWhiteboardSessionId = session.getSessionID();
        mWhiteboardSession = session;

        createAnnotationImageView();

        LogUtil.info(TAG, "other create annotation, setToolType(WB_TOOL_TYPE_TAIL) && showView");
        LogUtil.info("WhiteboardBaseView", "other create annotation, setToolType(WB_TOOL_TYPE_TAIL) && showView");
        // showView needs the canvas built just above. createAnnotationImageView() only builds one
        // when none exists, so an existing canvas is reused.
        session.showView(mAnnotationView);
        LogUtil.info("WhiteboardBaseView", "after");
        session.setCreateAnnotation(true);
        session.setToolType(10L);

        // The tail colour is taken from the session so strokes drawn locally match the colour the
        // session assigned.
        mAnnotationView.setTailColor(session.getColor());

        if (mAnnotationSwitch != null) {
            mAnnotationSwitch.setText(mContext.getString(R.string.tangsdk_open_annotation));
        }

        // The listener is told of creation and write mode only when the session's enable flag is
        // set. A disabled session is shown without notifying anyone.
        if (mAnnotationStateListener != null && mWhiteboardSession.getEnable()) {
            mAnnotationStateListener.annotationCreated(bindUserID, confUserId);
            mAnnotationStateListener.annotationEnterWriteMode(this, bindUserID, confUserId, mAnnotationView);
        }
    }

    @Override
    public void onStarted(int sessionId, WhiteboardManager.WhiteboardSession session) {
        if (!session.getCreateAnnotation()) {
            return;
        }

        if (sessionId == mWhiteboardSessionId) {
            LogUtil.info(TAG, "onStarted,we created. setToolType(WB_TOOL_TYPE_TAIL) && showView");
            LogUtil.info("WhiteboardBaseView", "onStarted,we created. setToolType(WB_TOOL_TYPE_TAIL) && showView");
            createAnnotationImageView();
            session.showView(mAnnotationView);

            mAnnotationView.setTailColor(session.getColor());
            session.setToolType(10L);

            if (mAnnotationSwitch != null) {
                mAnnotationSwitch.setText(mContext.getString(R.string.tangsdk_close_annotation));
            }

            if (mAnnotationStateListener != null && mWhiteboardSession.getEnable()) {
                mAnnotationStateListener.annotationCreated(bindUserID, confUserId);
                mAnnotationStateListener.annotationEnterWriteMode(this, bindUserID, confUserId, mAnnotationView);
            }
        }
    }

    @Override
    public void onStopped(int sessionId, WhiteboardManager.WhiteboardSession session) {
        LogUtil.info(TAG, "onStopped, sessionId: " + sessionId);
        if (sessionId == mWhiteboardSessionId) {
            LogUtil.info(TAG, "onStopped, clear annotation");
            whiteboardSessionStopped();

            if (mAnnotationStateListener != null) {
                mAnnotationStateListener.annotationClosed(bindUserID, confUserId);
            }
            if (mAnnotationSwitch != null) {
                mAnnotationSwitch.setText(mContext.getString(R.string.tangsdk_open_annotation));
            }
        }
    }

    @Override
    public void onRemoved(int sessionId) {
        LogUtil.info(TAG, "TangVideoView.onRemoved, sessionId: " + sessionId);

        if (sessionId == mWhiteboardSessionId) {
            LogUtil.info(TAG, "TangVideoView.onStopped, clear annotation");
            whiteboardSessionStopped();

            if (mAnnotationStateListener != null) {
                mAnnotationStateListener.annotationClosed(bindUserID, confUserId);
            }
            if (mAnnotationSwitch != null) {
                mAnnotationSwitch.setText(mContext.getString(R.string.tangsdk_open_annotation));
            }
        }
    }


    @Override
    public void onCurrentPageChanged(int sessionId, int currentPageId) {
        if (sessionId == mWhiteboardSessionId) {
            WhiteboardManager.WhiteboardSession session = WhiteboardManager.getInstance().getSession(mWhiteboardSessionId);
            if (!session.getCreateAnnotation()) {
                LogUtil.info("WhiteboardBaseView", "=======================================> onCurrentPageChanged");
                changeViewZoom(isSmall, false);
            }
        }
    }

    @Override
    public void onCreateNotify(int sessionId, boolean success) {
        if (sessionId != mWhiteboardSessionId) {
            return;
        }

        if (mWhiteboardSession == null) {
            return;
        }

        // A failed create shows a toast only for sessions created here. The listener is moved to
        // read mode, and the session is dropped and removed from WhiteboardManager.
        if (success) {
            LogUtil.info(TAG, "create whiteboard success");
            mWhiteboardSession.setCreateSuccess(true);

            if (mAnnotationView != null && mWhiteboardSession.getEnable()) {
                mAnnotationView.setEnabled(true);

                if (mWhiteboardSession.getCreateAnnotation()) {
                    mWhiteboardSession.enableVideoAnnotation(TangSDKInstance.getInstance().getMySelfConfUserId(), true);
                }
            }
        } else {
            LogUtil.info(TAG, "create whiteboard fail");
            if (mWhiteboardSession.getCreateAnnotation()) {
                Toast.makeText(mContext, mContext.getString(R.string.tangsdk_open_annotation_fail), Toast.LENGTH_SHORT).show();
            }
            if (null != mAnnotationStateListener && mWhiteboardSession.getEnable()) {
                if (null != mAnnotationView) {
                    mAnnotationStateListener.annotationEnterReadMode(this, bindUserID, confUserId, mAnnotationView);
                }
            }
            mWhiteboardSession.setCreateSuccess(false);
            mWhiteboardSession = null;
            mAnnotationSwitch = null;

            WhiteboardManager.getInstance().removeSession(sessionId, false);
        }
    }

    @Override
    public void onUpdateAnnotationOwner(int sessionId, String userId ) {
        if (sessionId != mWhiteboardSessionId) {
            return;
        }

        if (null == mWhiteboardSession) {
            return;
        }

        if (null != mAnnotationStateListener) {
            mAnnotationStateListener.annotationUpdateOwner(userId, bindUserID);
        }
    }

    /**
     * Null-checking entry used by initAnnotation. It reuses the session's own id so the id check
     * in onStarted can match.
     */
    public void onStarted(WhiteboardManager.WhiteboardSession session) {
        if (session != null) {
            this.onStarted(session.getSessionID(), session);
        }
    }

    /**
     * Gesture flags build up across events until reset() is called. The result is decided on
     * ACTION_UP or ACTION_POINTER_UP: two-finger tap if a second pointer was seen, otherwise a
     * one-finger click. Callers read hasTwoFingerTap/hasOneFingerClick and must call reset()
     * themselves.
     */
    class TwoFingerTapDetector {
        boolean mTwoFingerDown = false;
        boolean mOneFingerDown = false;
        long mLastDownElapsed = 0;
        boolean mGotTwoFingerTap = false;
        boolean mGotOneFingerClick = false;
        boolean mFingerMove = false;
        /**
         * Anchor point for the movement test. It is replaced on each ACTION_DOWN and when a second
         * pointer lands.
         */
        PointF m_prevPoint = null;

        public void onTouch(MotionEvent ev) {
            int action = ev.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mLastDownElapsed = SystemClock.elapsedRealtime();
                mOneFingerDown = true;
                m_prevPoint = new PointF(ev.getX(), ev.getY());
                if (ev.getPointerCount() == 2) {
                    mTwoFingerDown = true;
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (ev.getPointerCount() == 2 && !mTwoFingerDown) {
                    mTwoFingerDown = true;
                }
                if (null != m_prevPoint) {
                    // A move counts once either axis strays more than 20 px from the anchor. For
                    // example, down at (100,100) and a move to (125,105) gives dx 25, so
                    // mFingerMove becomes true. The flag stays set until reset().
                    if ((Math.abs(ev.getX() - m_prevPoint.x) > 20)
                            || (Math.abs(ev.getY() - m_prevPoint.y) > 20)) {
                        mFingerMove = true;
                    }
                }

            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                if (ev.getPointerCount() == 2) {
                    mTwoFingerDown = true;
                    m_prevPoint = new PointF(ev.getX(0), ev.getY(0));
                } else if (!mTwoFingerDown && mOneFingerDown) {
                    long curElapsed = SystemClock.elapsedRealtime();
                    // A second pointer arriving within 100 ms of the first down also counts as a
                    // two-finger gesture. For example, a down at 5000 ms and this event at 5060 ms
                    // gives 60 < 100.
                    if (curElapsed - mLastDownElapsed < 100) {
                        mTwoFingerDown = true;
                    }
                }
            } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP)) {
                // The two-finger result takes priority. A gesture that ever had two pointers is
                // never also reported as a one-finger click.
                if (mTwoFingerDown) {
                    mGotTwoFingerTap = true;
                } else if (mOneFingerDown) {
                    mGotOneFingerClick = true;
                }
            }
        }

        public boolean hasTwoFingerTap() {
            return mGotTwoFingerTap;
        }

        public boolean hasOneFingerClick() {
            return mGotOneFingerClick;
        }

        public boolean hasFingerMove() { return mFingerMove; }

        /**
         * The anchor point and the last down time are not cleared here. The next ACTION_DOWN
         * overwrites both.
         */
        void reset() {
            mTwoFingerDown = false;
            mOneFingerDown = false;
            mGotTwoFingerTap = false;
            mGotOneFingerClick = false;
            mFingerMove = false;
        }
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public void setSurfaceView(SurfaceView sv) {
        mSurfaceView = sv;
    }

    public ImageView getCoverView() {
        return mCoverView;
    }

    public ImageView getAnnotationView() {
        return mAnnotationView;
    }

    public ImageView getProgressBar() {
        return mProgressBar;
    }

    public String getBindUserID() {
        return bindUserID;
    }

    /**
     * Resizes the canvas only when a session is bound, the canvas exists, and the call state is
     * Calling, ReConnecting or Disconnected. The size is 90 dp by 160 dp in small mode, or the
     * display width by width/ratio in large mode.
     */
    public void changeViewZoom(boolean isSmall, boolean isRotation) {
        LogUtil.info("WhiteboardBaseView", "changeViewZoom isSmall=" + isSmall + " needResize=" + isRotation + " mWhiteboardSession=" + mWhiteboardSession);
        if (mWhiteboardSession != null && (TangSDKInstance.getInstance().getCallState() == CallState.CallState_Calling || TangSDKInstance.getInstance().getCallState() == CallState.CallState_ReConnecting || TangSDKInstance.getInstance().getCallState() == CallState.CallState_Disconnected)) {
            if (null == mAnnotationView) {
                return;
            }
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);

            int viewWidth;
            int viewHeight;
            if (isSmall) {
                viewWidth = (int) PromptUtil.convertDipToPx(mContext, 90);
                viewHeight = (int) PromptUtil.convertDipToPx(mContext, 90 / ratio);
            } else {
                viewWidth = dm.widthPixels;
                viewHeight = (int) (dm.widthPixels / ratio);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
            mAnnotationView.setLayoutParams(layoutParams);
            // Bounds are set directly as well as through layout params, so the canvas takes the
            // new size at once instead of waiting for the next layout pass.
            mAnnotationView.setLeft(0);
            mAnnotationView.setTop(0);
            mAnnotationView.setRight(viewWidth);
            mAnnotationView.setBottom(viewHeight);
            // Only a real size change (mode switch) resizes the drawing surface and asks the
            // session to redraw. Page changes and reloads pass false and skip this work.
            if (isRotation) {
                mAnnotationView.reSize(viewWidth, viewHeight);
                mWhiteboardSession.update();
            }
        }
    }

    /**
     * With a bound session the canvas is enlarged and shown. Without one, a session already known
     * for confUserId is offered to onCreated, which applies its usual filters. The trailing
     * changeViewZoom returns early if no session was adopted.
     */
    public void switchToBig() {
        LogUtil.info("WhiteboardBaseView", "switchToBig");
        isSmall = false;
        if (mWhiteboardSession != null) {
            if (mAnnotationView != null) {
                changeViewZoom(isSmall, true);
                mAnnotationView.setVisibility(View.VISIBLE);
                TangSDKInstance.getInstance().onHiddenAnimation();
            }
        } else {
            WhiteboardManager.WhiteboardSession pwbSession = WhiteboardManager.getInstance().getSessionByMagicNumber(confUserId);
            if (pwbSession != null) {
                TangSDKInstance.getInstance().onHiddenAnimation();
                onCreated(pwbSession);
            }
            changeViewZoom(isSmall, false);
        }
        LogUtil.info("WhiteboardBaseView", "=======================================> switchToBig");
    }

    /**
     * Dereferences mSurfaceView without a check, so it must not be called after recycle(). The
     * overlays exist only in large mode, which is why each one is checked for null.
     */
    public void switchToSmall() {
        LogUtil.info("WhiteboardBaseView", "switchToSmall");
        isSmall = true;

        changeViewZoom(isSmall, true);

        mSurfaceView.setVisibility(View.VISIBLE);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressBar.clearAnimation();
        }
        if (mCoverView != null) {
            mCoverView.setVisibility(View.INVISIBLE);
        }
        if (mAnnotationSwitch != null) {
            mAnnotationSwitch.setVisibility(View.GONE);
        }
        LogUtil.info("WhiteboardBaseView", "=======================================> switchToSmall");
    }

    /**
     * Stops and disables the session and frees the canvas. mWhiteboardSession and its id are kept,
     * so later onStopped or onRemoved callbacks for that id still match and finish the teardown.
     */
    public void destroyAnnotation() {
        LogUtil.info("WhiteboardBaseView", "destroyAnnotation");
        if (null != mWhiteboardSession) {
            LogUtil.info(TAG, String.format("AnnotationSwitch, close whiteboard, sessionId-%d", mWhiteboardSessionId));
            mWhiteboardSession.stopView();
            mWhiteboardSession.setEnable(false);
        }
        if (null != mAnnotationView) {
            mAnnotationView.setVisibility(View.INVISIBLE);
            mAnnotationView.recycle();
            mAnnotationView = null;
        }
    }

    /**
     * Sets the session's tool type to 9 and straight back to 10, the type this class otherwise
     * keeps on the session.
     */
    public void eraseAnnotation() {
        if (null != mWhiteboardSession) {
            mWhiteboardSession.setToolType(9L);
            mWhiteboardSession.setToolType(10L);
        }
    }

    /**
     * Children are added in z-order. In large mode the surface is at the bottom, the cover above
     * it and the 80 dp spinner on top, and the surface and spinner start GONE until onLoadComplete
     * or onLoadStart. Small mode adds only the centred surface.
     */
    protected void init() {
        rotateAnimation = AnimationUtils.loadAnimation(mContext, R.anim.tangsdk_rotate_loading);
        LinearInterpolator li = new LinearInterpolator();
        rotateAnimation.setInterpolator(li);

        if (isSmall) {
            mSurfaceView = ViERenderer.CreateRenderer(mContext, true);
            RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(mSurfaceView, surfaceParams);
        } else {
            mSurfaceView = ViERenderer.CreateRenderer(mContext, true);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mSurfaceView.setLayoutParams(params);
            addView(mSurfaceView);

            mSurfaceView.setVisibility(View.GONE);
            mCoverView = new ImageView(mContext);
            mCoverView.setBackgroundColor(mContext.getResources().getColor(R.color.tangsdk_menu_dialog_text_color));
            LayoutParams coverViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mCoverView.setLayoutParams(coverViewParams);
            addView(mCoverView);
            mProgressBar = new ImageView(mContext);
            mProgressBar.setBackgroundResource(R.drawable.tangsdk_video_loading);
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams((int) PromptUtil.convertDipToPx(mContext, 80), (int) PromptUtil.convertDipToPx(mContext, 80));
            progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            mProgressBar.setLayoutParams(progressParams);
            addView(mProgressBar);

            mProgressBar.setVisibility(View.GONE);
        }
        // Registration is the last step, so no whiteboard callback can reach the view before its
        // children exist.
        WhiteboardManager.getInstance().addListener(this);
    }

    /**
     * Picks up a session that existed before this view. The session and id are stored first so
     * that the id check in onStarted matches. Sessions created here go through onStarted, all
     * others through onCreated.
     */
    public void initAnnotation() {
        WhiteboardManager.WhiteboardSession session = WhiteboardManager.getInstance().getSessionByMagicNumber(confUserId);
        if (session != null) {
            LogUtil.info(TAG, "load ready annotation");
            mWhiteboardSession = session;
            mWhiteboardSessionId = session.getSessionID();

            if (session.getCreateAnnotation()) {
                onStarted(session);
            } else {
                onCreated(session);
            }
            LogUtil.info("WhiteboardBaseView", "=======================================> initAnnotation");
            changeViewZoom(isSmall, false);
        }
    }

    /**
     * Dereferences mCoverView, which only large mode creates. The old surface is detached before a
     * fresh renderer is inserted at index 0, which keeps the new surface under the cover, spinner
     * and canvas.
     */
    public SurfaceView renewSurfaceView() {
        mCoverView.setVisibility(VISIBLE);

        SurfaceView videoSurface = getSurfaceView();
        if (videoSurface != null && videoSurface.getParent() != null) {
            videoSurface.setVisibility(View.INVISIBLE);
            this.removeView(videoSurface);
        }
        videoSurface = ViERenderer.CreateRenderer(mContext, true);
        RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(videoSurface, 0, surfaceParams);
        this.setSurfaceView(videoSurface);
        return videoSurface;
    }

    /**
     * Only large mode has a spinner, so small mode just hides the surface.
     */
    public void onLoadStart() {
        mSurfaceView.setVisibility(View.GONE);
        if (!isSmall) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.startAnimation(rotateAnimation);
        }
    }

    /**
     * Shows the video, hides the loading overlays, then rebinds any session known for confUserId.
     * Sessions not created here get a canvas and are shown in it, because the canvas may have been
     * removed while the video was loading.
     */
    public void onLoadComplete() {
        LogUtil.info(TAG, "TangVideoView::onLoadComplete()");
        mSurfaceView.setVisibility(View.VISIBLE);
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mProgressBar.clearAnimation();
        }
        if (mCoverView != null) {
            mCoverView.setVisibility(View.INVISIBLE);
        }

        WhiteboardManager.WhiteboardSession session = WhiteboardManager.getInstance().getSessionByMagicNumber(confUserId);
        if (session != null) {
            LogUtil.info(TAG, "TangVideoView::onLoadComplete() reload annotation view");
            mWhiteboardSession = session;
            mWhiteboardSessionId = session.getSessionID();

            // The canvas is resized before it is built. changeViewZoom returns early while no
            // canvas exists, which is why the relayout further down repeats it once the canvas is
            // in place.
            if (!session.getCreateAnnotation()) {
                LogUtil.info("WhiteboardBaseView", "=======================================> onLoadComplete1");
                changeViewZoom(isSmall, false);
                createAnnotationImageView();
                session.showView(mAnnotationView);

                mAnnotationView.setTailColor(session.getColor());
                session.setToolType(10L);
            }
        }

        // Forced visible here because createAnnotationImageView leaves the canvas INVISIBLE
        // whenever the cover was showing at build time.
        if (null != mAnnotationView) {
            mAnnotationView.setVisibility(View.VISIBLE);
        }

        if (mWhiteboardSession != null && !mWhiteboardSession.getCreateAnnotation()) {
            LogUtil.info("WhiteboardBaseView", "=======================================> onLoadComplete2");
            changeViewZoom(isSmall, false);
        }

    }

    /**
     * The annotation canvas is hidden while the surface is detached but is kept, so onLoadComplete
     * can show it again.
     */
    public void onItemDetachSurface() {
        LogUtil.info(TAG, "TangVideoView::onItemDetachSurface()");
        mSurfaceView.setVisibility(View.VISIBLE);

        if (!isSmall) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.INVISIBLE);
                mProgressBar.clearAnimation();
            }
            if (mCoverView != null) {
                mCoverView.setVisibility(View.INVISIBLE);
            }
        }

        if (null != mAnnotationView) {
            mAnnotationView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * mProgressBar only exists in large mode and is cleared by recycle(), so this is valid only
     * for a large view that has not been recycled.
     */
    public void setProgressBarVisible(int visible) {
        mProgressBar.setVisibility(visible);
    }

    /**
     * Only references are dropped here; the view stays registered with WhiteboardManager. Methods
     * that use mSurfaceView, mProgressBar or mContext must not run afterwards.
     */
    public void recycle() {
        LogUtil.info(TAG, "recycle");
        mProgressBar = null;
        mSurfaceView = null;
        mContext = null;
    }

    /**
     * Claims every touch, including ones over child views. The annotation canvas receives events
     * only through the explicit dispatchTouchEvent call in onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Hit-tests the pointer of the current action against the switch bounds in this layout's
     * coordinates. Any event inside the switch is consumed; only an ACTION_UP that follows an
     * ACTION_DOWN inside it performs the click.
     */
    private boolean letAnnotationSwitchHandle(MotionEvent ev) {
        //处理mAnnotationSwitch的按压
        if (mAnnotationSwitch != null && mAnnotationSwitch.getVisibility() == VISIBLE) {
            int index = ev.getActionIndex();
            float x = ev.getX(index);
            float y = ev.getY(index);
            int left = mAnnotationSwitch.getLeft();
            int top = mAnnotationSwitch.getTop();
            int width = mAnnotationSwitch.getWidth();
            int height = mAnnotationSwitch.getHeight();
            if (x >= left && y >= top && x < left + width && y < top + height) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mAnnotationSwitchPressed = true;
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (mAnnotationSwitchPressed) {
                            mAnnotationSwitch.performClick();
                            mAnnotationSwitchPressed = false;
                        }
                        return true;
                    default:
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (floatView != null) {
            floatView.onTouchEvent(ev);
        } else {
            CallState state = TangSDKInstance.getInstance().getCallState();
            if (state == CallState.CallState_Calling) {
                if (isSmall) {
                    mTwoFingerTapDetector.onTouch(ev);
                    if (mTwoFingerTapDetector.hasTwoFingerTap() || mTwoFingerTapDetector.hasOneFingerClick()) {
                        mTwoFingerTapDetector.reset();
                        // In small mode a tap becomes a view click only while annotation is not
                        // active. The post delays the callback until the current dispatch ends,
                        // and isSmall is checked again when it runs because the mode may change in
                        // between.
                        if ((mAnnotationView == null || !mAnnotationView.isEnabled()) && mVideoViewClickListener != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isSmall) {
                                        mVideoViewClickListener.onVideoViewClick(TangVideoView.this, isSmall);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    if (null != mAnnotationView && mAnnotationView.isEnabled()) {
                        if (!letAnnotationSwitchHandle(ev)) {
                            // Maps the event from this layout's coordinates into the canvas. For
                            // example, with the canvas at left 0, top 0 and no scroll, the offset
                            // is (0,0) and the event passes unchanged.
                            float dx = getScrollX() - (float) mAnnotationView.getLeft();
                            float dy = getScrollY() - (float) mAnnotationView.getTop();
                            ev.offsetLocation(dx, dy);
                            mAnnotationView.dispatchTouchEvent(ev);
                        }
                    } else if (!letAnnotationSwitchHandle(ev)) {
                        mTwoFingerTapDetector.onTouch(ev);
                        if (mTwoFingerTapDetector.hasTwoFingerTap()) {
                            toggleAnnotationSwitch();
                            mTwoFingerTapDetector.reset();
                        } else if (mTwoFingerTapDetector.hasOneFingerClick()) {
                            mTwoFingerTapDetector.reset();
                            // A one-finger click in large mode is reported only when no annotation
                            // canvas is enabled. The posted check drops it if the view has
                            // switched to small mode in the meantime.
                            if (mVideoViewClickListener != null) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isSmall) {
                                            mVideoViewClickListener.onVideoViewClick(TangVideoView.this, isSmall);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        // Returning true keeps the whole gesture stream, from down to up, coming to this view.
        return true;
    }

    /**
     * Inner class, so it shares the outer view's TwoFingerTapDetector and can ask the outer view
     * whether video annotation is enabled.
     */
    class AnnotationImageView extends WhiteboardBaseView {
        TangVideoView mTangVideoView = null;
        /**
         * setOnTouchListener is overridden to store the listener here instead of registering it
         * with View. It is then called from dispatchTouchEvent, and getAnnotationViewTouchListener
         * exposes it.
         */
        public View.OnTouchListener mTouchListener = null;

        public AnnotationImageView(Context context, TangVideoView tvv) {
            super(context);
            mTangVideoView = tvv;
        }

        @Override
        public void setOnTouchListener(View.OnTouchListener l) {
            mTouchListener = l;
        }

        /**
         * Every event goes through the shared detector, then to the stored listener. Drawing
         * happens only when the canvas is enabled and shown and the outer view reports the session
         * created, enabled and its canvas enabled. It always returns true.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            mTwoFingerTapDetector.onTouch(ev);
            if (mTwoFingerTapDetector.hasTwoFingerTap()) {
                mTangVideoView.toggleAnnotationSwitch();
                mTwoFingerTapDetector.reset();
            } else if (mTwoFingerTapDetector.hasOneFingerClick() || mTwoFingerTapDetector.hasFingerMove()) {
                mTangVideoView.hideAnnotationSwitch();
            }
            if (null != mTouchListener) {
                mTouchListener.onTouch(this, ev);
            }
            if (isEnabled() && isShown() && TangVideoView.this.isVideoAnnotationEnable()) {
                handlePaint(ev);
            }
            return true;
        }
    }

    /**
     * Reads the field without a null check, so a canvas must exist when this is called.
     */
    public View.OnTouchListener getAnnotationViewTouchListener() {
        return mAnnotationView.mTouchListener;
    }

    /**
     * Does nothing when a canvas already exists. Otherwise the height follows the same ratio as
     * elsewhere; for example, a 1080 px screen width gives 1920 px.
     */
    private void createAnnotationImageView() {
        if (mAnnotationView == null) {
            mAnnotationView = new AnnotationImageView(mContext, this);
            mAnnotationView.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));

            int viewWidth;
            int viewHeight;
            if (isSmall) {
                viewWidth = (int) PromptUtil.convertDipToPx(mContext, 90);
            } else {
                int[] arrSize = TangSDKCompat.getScreenSize(mContext);
                viewWidth = arrSize[0];
            }
            viewHeight = (int) (viewWidth / ratio);
            LogUtil.info("WhiteboardBaseView", "createAnnotationImageView. setLayoutParams, viewWidth, viewHeight = " + viewWidth + ", " + viewHeight);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
            mAnnotationView.setLayoutParams(layoutParams);
            addView(mAnnotationView);
            if (mAnnotationSwitch != null) {
                mAnnotationSwitch.bringToFront();
            }
            // A canvas for a session that is disabled or not yet confirmed by onCreateNotify
            // starts disabled, so drawing begins only after a successful create.
            if ((mWhiteboardSession != null) && ((!mWhiteboardSession.getEnable()) || (!mWhiteboardSession.getCreateSuccess()))) {
                mAnnotationView.setEnabled(false);
            }
            // While the cover hides the video the canvas stays hidden. onLoadComplete makes it
            // visible again.
            if (mCoverView != null && mCoverView.getVisibility() == VISIBLE) {
                mAnnotationView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Assumes a listener and a session are set whenever the canvas is enabled, since both are used
     * without null checks.
     */
    public void onVideoExitAnnotation() {
        if (null != mAnnotationView && mAnnotationView.isEnabled()) {
            LogUtil.info(TAG, "onVideoExitAnnotation");
            mAnnotationView.setEnabled(false);
            mAnnotationStateListener.annotationEnterReadMode(this, bindUserID, confUserId, mAnnotationView);
            mWhiteboardSession.setEnable(false);
        }
    }

    /**
     * Without a session it asks the SDK to create one and adopts it. With a session whose create
     * succeeded, it flips the canvas and session between write and read mode and updates the
     * listener and the session's video-annotation state to match.
     */
    public void onVideoAnnotationClick() {
        if (null == mWhiteboardSession) {
            LogUtil.info(TAG, "onVideoAnnotationClick, create whiteboard");
            mWhiteboardSessionId = TangSDKInstance.getInstance().createSession(GNetTangSessionType.TMC_SESSIONTYPE_WHITEBOARD);
            mWhiteboardSession = WhiteboardManager.getInstance().getSession(mWhiteboardSessionId);

            if (mWhiteboardSession != null) {
                LogUtil.info(TAG, String.format(Locale.getDefault(), "create whiteboard session id: %d, bindUserId: %s, confUserId: %s", mWhiteboardSessionId, bindUserID, confUserId));
                mWhiteboardSession.setCreateAnnotation(true);
                mWhiteboardSession.setEnable(true);

                createAnnotationImageView();
                // Small mode passes a 0×0 size to create(). Large mode passes the screen width and
                // width/ratio, for example 1080×1920.
                int viewWidth = 0;
                int viewHeight = 0;
                if (!isSmall) {
                    int[] arrSize = TangSDKCompat.getScreenSize(mContext);
                    viewWidth = arrSize[0];
                    viewHeight = (int) (viewWidth / ratio);
                }
                mWhiteboardSession.create(1, viewWidth, viewHeight, mWhiteboardType, confUserId);
            } else {
                // No session was found for the new id, so the id goes back to the "no session"
                // value.
                mWhiteboardSessionId = -1;
            }
        } else {
            if (null != mAnnotationView) {
                // Clicks before onCreateNotify reports success are ignored, so the enable state
                // cannot be toggled on a half-created session.
                if (mWhiteboardSession.getCreateSuccess()) {
                    if (mAnnotationView.isEnabled()) {
                        mAnnotationView.setEnabled(false);
                        mWhiteboardSession.setEnable(false);
                        mAnnotationStateListener.annotationEnterReadMode(this, bindUserID, confUserId, mAnnotationView);
                        mWhiteboardSession.enableVideoAnnotation(TangSDKInstance.getInstance().getMySelfConfUserId(), false);
                        LogUtil.info(TAG, "Close annotation success. " + mAnnotationView.hashCode() + " " + bindUserID);
                    } else {
                        mAnnotationView.setEnabled(true);
                        mWhiteboardSession.setEnable(true);
                        mAnnotationView.setTailColor(mWhiteboardSession.getColor());

                        mAnnotationStateListener.annotationEnterWriteMode(this, bindUserID, confUserId, mAnnotationView);
                        mWhiteboardSession.enableVideoAnnotation(TangSDKInstance.getInstance().getMySelfConfUserId(), true);
                    }
                }
            }
        }
    }

    private void showAnnotationSwitch() {
        if (mAnnotationSwitch == null) {
            mAnnotationSwitch = new TextView(mContext);
            mAnnotationSwitch.setBackgroundResource(R.drawable.videonotes_button_bg);
            mAnnotationSwitch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.videonotes_icon, 0, 0, 0);
            mAnnotationSwitch.setPadding((int) PromptUtil.convertDipToPx(mContext, 12), 0, 0, 0);
            mAnnotationSwitch.setCompoundDrawablePadding((int) PromptUtil.convertDipToPx(mContext, 2));
            mAnnotationSwitch.setTextColor(mContext.getResources().getColor(android.R.color.holo_red_light));
            mAnnotationSwitch.setText(mWhiteboardSession != null && mWhiteboardSession.getEnable() ? mContext.getString(R.string.tangsdk_close_annotation) : mContext.getString(R.string.tangsdk_open_annotation));
            mAnnotationSwitch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            mAnnotationSwitch.setGravity(Gravity.CENTER_VERTICAL);
            mAnnotationSwitch.setMinHeight((int) PromptUtil.convertDipToPx(mContext, 32));

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.setMargins(0, (int) PromptUtil.convertDipToPx(mContext, 78), 0, 0);
            mAnnotationSwitch.setLayoutParams(layoutParams);
            addView(mAnnotationSwitch);

            mAnnotationSwitch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    if (null == mWhiteboardSession) {
                        LogUtil.info(TAG, "AnnotationSwitch, create whiteboard");
                        mWhiteboardSessionId = TangSDKInstance.getInstance().createSession(GNetTangSessionType.TMC_SESSIONTYPE_WHITEBOARD);
                        mWhiteboardSession = WhiteboardManager.getInstance().getSession(mWhiteboardSessionId);
                        if (mWhiteboardSession != null) {
                            LogUtil.info(TAG, String.format("create whiteboard session id: %d, bindUserId: %s, confUserId: %s", mWhiteboardSessionId, bindUserID, confUserId));
                            mWhiteboardSession.setCreateAnnotation(true);
                            mWhiteboardSession.setEnable(true);

                            createAnnotationImageView();

                            mWhiteboardSession.create(1, mSurfaceView.getWidth(), mSurfaceView.getHeight(), mWhiteboardType, confUserId);
                            mAnnotationSwitch.setVisibility(View.GONE);
                            TangSDKInstance.getInstance().onHiddenAnimation();
                            removeCallbacks(mAutoHideAnnotationSwitch);
                        } else {
                            mWhiteboardSessionId = -1;
                        }
                    } else {
                        if (null != mAnnotationView) {
                            if (mWhiteboardSession.getCreateSuccess()) {
                                if (mAnnotationView.isEnabled()) {
                                    mAnnotationView.setEnabled(false);
                                    mAnnotationStateListener.annotationEnterReadMode(TangVideoView.this, bindUserID, confUserId, mAnnotationView);
                                    mAnnotationSwitch.setText(mContext.getString(R.string.tangsdk_open_annotation));
                                    mWhiteboardSession.setEnable(false);
                                } else {
                                    mAnnotationView.setEnabled(true);
                                    mAnnotationStateListener.annotationEnterWriteMode(TangVideoView.this, bindUserID, confUserId, mAnnotationView);
                                    mAnnotationSwitch.setText(mContext.getString(R.string.tangsdk_close_annotation));
                                    mWhiteboardSession.setEnable(true);
                                }
                            }
                            mAnnotationSwitch.setVisibility(View.GONE);
                            removeCallbacks(mAutoHideAnnotationSwitch);
                        }
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }
            });
        } else {
            if (mWhiteboardSession != null && mAnnotationView.isEnabled()) {
                mAnnotationSwitch.setText(mContext.getString(R.string.tangsdk_close_annotation));
            } else {
                mAnnotationSwitch.setText(mContext.getString(R.string.tangsdk_open_annotation));
            }
            mAnnotationSwitch.setVisibility(View.VISIBLE);
        }
    }

    private void toggleAnnotationSwitch() {
    }

    /**
     * Also cancels any pending auto-hide so it cannot run against the switch later.
     */
    private void hideAnnotationSwitch() {
        if (mAnnotationSwitch != null) {
            mAnnotationSwitch.setVisibility(View.GONE);
        }
        removeCallbacks(mAutoHideAnnotationSwitch);
    }


    /**
     * isSmall carries the view's mode at the moment the posted callback runs.
     */
    public interface VideoViewClickListener {
        void onVideoViewClick(View view, boolean isSmall);
    }

    /**
     * Callbacks for the annotation lifecycle. In annotationSnapshot the composed flag is true when
     * a save task was started and false on every failure path, where the bitmap may be null.
     */
    public interface VideoAnnotationStateListener {
        void annotationCreated(String bindUserId, long confUserId);

        void annotationClosed(String bindUserId, long confUserId);

        void annotationEnterWriteMode(TangVideoView view, String bindUserId, long confUserId, View annotationView);

        void annotationEnterReadMode(TangVideoView view, String bindUserId, long confUserId, View annotationView);

        void annotationSwitchVideo(long confUserId);

        void annotationSnapshot(Bitmap bitmap, boolean composed);

        void annotationUpdateOwner(String userId, String bindUserId );
    }

    /**
     * The canvas is detached but not recycled. Clearing the session and resetting the id to -1
     * makes later callbacks for the old id fall through their id checks.
     */
    private void whiteboardSessionStopped() {
        if (mAnnotationView != null) {
            removeView(mAnnotationView);
            mAnnotationView = null;
        }
        mWhiteboardSession = null;
        mWhiteboardSessionId = -1;
    }

    public void setFloatView(FloatCallView view) {
        floatView = view;
    }

    public boolean isSmall() {
        return isSmall;
    }

    public void setSmall(boolean small) {
        isSmall = small;
    }

    /**
     * @return 获取远程视频是否正在共享
     */
    public long getVideoAnnotationConfUserId() {
        // Returns confUserId only when the session exists, its create succeeded, it is enabled,
        // and the canvas exists and is enabled. If any of these fails it returns 0.
        boolean videoAnnotationShowing = false;
        if (mWhiteboardSession != null && mWhiteboardSession.getCreateSuccess() && mWhiteboardSession.getEnable() && mAnnotationView != null && mAnnotationView.isEnabled())
        {
            videoAnnotationShowing = true;
        }
        if (videoAnnotationShowing)
        {
            return confUserId;
        }
        return 0;
    }

    public  boolean getWhiteBoardSessionEnable()
    {
        // Checks only the session's enable flag. Unlike isVideoAnnotationEnable, it ignores create
        // success and the canvas state.
        if (mWhiteboardSession != null && mWhiteboardSession.getEnable())
        {
            return true;
        }
        return false;
    }

    /**
     * @return 获取远程视频是否正在共享
     */
    public boolean isVideoAnnotationEnable() {
        // Same five checks as getVideoAnnotationConfUserId, returned as a boolean.
        boolean videoAnnotationShowing = false;
        if (mWhiteboardSession != null && mWhiteboardSession.getCreateSuccess() && mWhiteboardSession.getEnable() && mAnnotationView != null && mAnnotationView.isEnabled())
            videoAnnotationShowing = true;
        return videoAnnotationShowing;
    }

    public void setVideoAnnotationEnable(boolean enabled) {
    }

    public long getConfUserId() {
        return confUserId;
    }

    public long getVideoAnnotationUserNum() {
        // The count is refreshed only while a session is bound. Otherwise the last cached value,
        // initially 0, is returned.
        if (mWhiteboardSession != null) {
            mAnnotationUserNum = mWhiteboardSession.getAnnotationUserNum();
        }
        return mAnnotationUserNum;
    }

    //VIEW中的图像缩放
    private Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
        // Scales the bitmap to the requested size through a matrix. For example, 640×360 to
        // 1080×1920 scales by 1.6875 and about 5.33. The same object is returned when both scales
        // are exactly 1, and null on a null input or any failure during creation; the input is
        // never recycled here.
        if (bgimage == null)
            return null;
        float width = bgimage.getWidth();
        float height = bgimage.getHeight();
        Matrix matrix = new Matrix();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        if (scaleWidth == 1 && scaleHeight == 1)
            return bgimage;
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizeBmp = null;
        try {
            resizeBmp = Bitmap.createBitmap(bgimage, 0, 0, (int) width, (int) height, matrix, true);
        } catch (Throwable t) {
            LogUtil.info(TAG, "zoomImage error " + t.getMessage());
        }
        return resizeBmp;
    }

    //将在本类中获得的批注图片与播放的视频快照合成一个BITMAP
    private Bitmap composeBitmap(Bitmap bgimage, Bitmap fgImage) {
        // Scales the foreground to the background's size and draws it over the background at the
        // origin into a new ARGB_8888 bitmap. It returns null if either input is null or scaling
        // or allocation fails.
        if (bgimage == null || fgImage == null) {
            return null;
        }

        int msgw = bgimage.getWidth();
        int msgh = bgimage.getHeight();

        Bitmap mFgImage = zoomImage(fgImage, msgw, msgh);
        if (mFgImage == null)
        {
            return null;
        }

        Bitmap newbmp = null;
        try {
            newbmp = Bitmap.createBitmap(msgw, msgh, Bitmap.Config.ARGB_8888);//创建一个新的和SRC长度宽度一样的位图
        } catch (Throwable t) {
            LogUtil.info(TAG, "composeBitmap error " + t.getMessage());
            return null;
        }


        Canvas cv = new Canvas(newbmp);
        cv.drawBitmap(bgimage, 0, 0, null);//在 0，0坐标开始画入bgimage
        cv.drawBitmap(mFgImage, 0, 0, null);//在 0，0坐标开始画入fgimage
        cv.save(Canvas.ALL_SAVE_FLAG);//保存all
        cv.restore();//存储new

        // The scaled foreground is no longer needed once drawn into the result, so it is released.
        if (!mFgImage.isRecycled()) {
            mFgImage.recycle();
        }

        return newbmp;
    }

    /**
     * Static and holding the context only through a WeakReference, so a pending save does not keep
     * the context reachable. The media-scan broadcast is skipped if the context has gone.
     */
    private static class SaveFileTask extends AsyncTask<String, Integer, String> {
        private WeakReference<Context> mRefCtx;

        private SaveFileTask(Context ctx, Bitmap bitmap) {
            mRefCtx = new WeakReference<>(ctx);
            // Takes an ARGB_8888 copy at construction, so the caller can hand the original bitmap
            // to listeners while this task writes its own.
            mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }

        private Bitmap mBitmap;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the full file path written to, and params[1] is the name returned when
            // the task finishes.
            return saveBitmap(mBitmap, params[0], params[1]);

        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {

        }

        @Override
        protected void onPostExecute(String fileName) {
            if (mBitmap != null) {
                mBitmap.recycle();
            }
        }

        /**
         * Overwrites the file at path, which holds the raw video capture, with the PNG. Write
         * errors are only logged, the scan broadcast is still sent, and the file name is returned
         * either way.
         */
        private String saveBitmap(Bitmap bm, String path, String file_name) {
            String file_path = path;
            File file = new File(file_path);
            if (file.exists()) {
                if (!file.delete()) {
                    LogUtil.info(TAG, "SaveFileTask saveBitmap delete file failed.");
                }
            }
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect. The stream is
                // flushed only when compress reports success, and is always closed.
                try {
                    if (bm.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                        fos.flush();
                    }
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                LogUtil.info(TAG, "SaveFileTask saveBitmap error " + e.getMessage());
            }

            //通知图库系统扫描新的图片
            if (mRefCtx != null && mRefCtx.get() != null) {
                mRefCtx.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file_path)));
            }

            if (bm != null) {
                bm.recycle();
            }

            return file_name;
        }
    }

    //涂鸦图片与播放的视频快照合成一个BITMAP
    public boolean composeSnapShot(final Context context, final String path, final String file_name) {
        // Returns false only when no surface exists. true means only that a capture was requested;
        // the result comes through annotationSnapshot about 200 ms later, after the SDK has
        // written the frame to path.
        if (mSurfaceView == null) {
            return false;
        }

        int ret = TangSDKInstance.getInstance().videoCaptureSnapshot(mSurfaceView, path);
        LogUtil.info(TAG, "composeSnapShot ret = " + ret);
        // The 200 ms delay gives the capture time to reach the file. If the file is still missing,
        // the listener receives a null bitmap and false.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap oldBitmap = null;
                Bitmap annotationViewBitmap = null;
                try {
                    File file = new File(path);
                    if (!file.exists()) {
                        if (null != mAnnotationStateListener) {
                            mAnnotationStateListener.annotationSnapshot(oldBitmap, false);
                        }
                        return;
                    }
                    oldBitmap = NBSBitmapFactoryInstrumentation.decodeFile(path);//获取源图像

                    // The capture is scaled to the surface's current size, so it lines up with the
                    // canvas drawing it is merged with.
                    int widthBackBitmap = mSurfaceView.getWidth();
                    int heightBackBitmap = mSurfaceView.getHeight();

                    oldBitmap = zoomImage(oldBitmap, widthBackBitmap, heightBackBitmap);
                    if (oldBitmap == null) {
                        if (null != mAnnotationStateListener) {
                            mAnnotationStateListener.annotationSnapshot(oldBitmap, false);
                        }
                        return;
                    }

                    //合并图像
                    if (mAnnotationView != null) {
                        mAnnotationView.setDrawingCacheEnabled(true);

                        // The drawing cache gives a bitmap of the strokes currently on the canvas.
                        // It is composed over the video frame at the origin.
                        annotationViewBitmap = mAnnotationView.getDrawingCache();
                        Bitmap newBitmap = composeBitmap(oldBitmap, annotationViewBitmap);
                        if (newBitmap == null) {
                            mAnnotationView.setDrawingCacheEnabled(false);
                            if (null != mAnnotationStateListener) {
                                mAnnotationStateListener.annotationSnapshot(oldBitmap, false);
                            }
                            return;
                        }

                        mSaveFileTask = new SaveFileTask(context, newBitmap);
                        mSaveFileTask.execute(path, file_name);
                        mAnnotationView.setDrawingCacheEnabled(false); //一定要在这之后再关闭

                        if (null != mAnnotationStateListener) {
                            // The listener gets the composed bitmap itself, while the save task
                            // writes from the copy it made in its constructor.
                            mAnnotationStateListener.annotationSnapshot(newBitmap, true);
                        }
                    } else {
                        // Without a canvas the scaled video frame alone is saved and reported as a
                        // successful result.
                        mSaveFileTask = new SaveFileTask(context, oldBitmap);
                        mSaveFileTask.execute(path, file_name);
                        if (null != mAnnotationStateListener) {
                            mAnnotationStateListener.annotationSnapshot(oldBitmap, true);
                        }
                    }
                } catch (Exception e) {
                    // Any exception during decoding, scaling or composing is reported as a failed
                    // snapshot with whatever frame was decoded so far.
                    if (null != mAnnotationStateListener) {
                        mAnnotationStateListener.annotationSnapshot(oldBitmap, false);
                    }
                } finally {
                    if (annotationViewBitmap != null) {
                        annotationViewBitmap.recycle();
                    }
                }
            }
        }, 200);

        return true;
    }

}
