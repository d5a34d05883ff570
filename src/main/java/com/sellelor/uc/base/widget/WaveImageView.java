/*
 * Draws three concentric translucent white rings centred in the view and animates them as a
 * repeating ripple. The animation has no timer: onDraw advances one step per frame and calls
 * invalidate so that drawing continues. While isStarting is true, each frame grows the three radii
 * by their speeds. The speeds fall until frame 50, then turn negative so the rings shrink back in
 * turn. After 120 frames the cycle restarts. start and stop only flip the flag, and onDraw reads
 * it on the next frame.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;

public class WaveImageView extends View {
    private final static String TAG = "[EASIIO] "+WaveImageView.class.getSimpleName();

    /**
     * Frames in one ripple cycle; when increaseCount reaches this value, all radii, speeds and the
     * counter go back to their starting values.
     */
    private final static int MAX_INCREASE_COUNT = 120;

    //波纹的初始半径
    private final static int MIN_WIDTH = 30;
    private final static int MAX_WIDTH_0 = 95;
    private final static int MAX_WIDTH_1 = 122;
    private final static int MAX_WIDTH_2 = 150;

    private final static float MIN_WIDTH_SPEED = 2.0f;
    private final static int MIN_ALPHA = 8;
    private final static int MAX_ALPHA = 24;
    /**
     * Equals 60 and is used only to derive the starting growth speed from the gap between
     * minRadius and maxRadius2.
     */
    private final static int SIZE_I = MAX_INCREASE_COUNT/2;

    /**
     * Frames 50, 55 and 60 are the points after which rings 0, 1 and 2 respectively begin their
     * fastest shrinking.
     */
    private final static int SWITCH_INCREASE_COUNT0 = 50;
    private final static int SWITCH_INCREASE_COUNT1 = SWITCH_INCREASE_COUNT0+5;
    private final static int SWITCH_INCREASE_COUNT2 = SWITCH_INCREASE_COUNT0+10;

    private Paint paint;

    private Context context;
    private int minRadius;
    private int maxRadius0;
    private int maxRadius1;
    private int maxRadius2;

    /**
     * Current ring radii in pixels. Between frames they may overshoot or undershoot; onDraw clamps
     * ring i to the range minRadius to maxRadius i before drawing.
     */
    private float radius0, radius1, radius2;
    private int alpha;
    private float widthSpeed0, widthSpeed1, widthSpeed2;
    private float alphaSpeed;
    private int increaseCount;

    private boolean isStarting = false;

    public WaveImageView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public WaveImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public WaveImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * 波纹扩散动画开始监听器.
     */
    private OnWaveStartAnimationListener onWaveStartAnimationListener;

    public void setOnWaveIncreaseListener(OnWaveStartAnimationListener onWaveStartAnimationListener) {
        this.onWaveStartAnimationListener = onWaveStartAnimationListener;
    }

    private void init() {
        minRadius = DeviceUtil.dip2px(context, MIN_WIDTH);
        maxRadius0 = DeviceUtil.dip2px(context, MAX_WIDTH_0);
        maxRadius1 = DeviceUtil.dip2px(context, MAX_WIDTH_1);
        maxRadius2 = DeviceUtil.dip2px(context, MAX_WIDTH_2);
        paint = new Paint();
        paint.setColor(0x00FFFFFF);

        increaseCount = 0;
        alpha = MIN_ALPHA;
        // Alpha gained per pixel of radius, so that a ring at maxRadius2 gets MAX_ALPHA. For
        // example, a gap of 120 px gives 16/120, about 0.133 per pixel, and an alpha of 8 + 16 =
        // 24.
        alphaSpeed = (float)(MAX_ALPHA-MIN_ALPHA)/(float)(maxRadius2-minRadius);

        radius2 = radius1 = radius0 = minRadius;
        // This is integer arithmetic: the division truncates before the multiply. With a 120 px
        // gap it gives 120/60*2 = 4, while a 119 px gap gives 1*2 = 2.
        widthSpeed2 = widthSpeed1 = widthSpeed0 = (maxRadius2-minRadius)/SIZE_I*2;
        LogUtil.w(TAG, "widthSpeed = " + widthSpeed0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setBackgroundColor(Color.TRANSPARENT);
        if (alpha <= 8) alpha = MIN_ALPHA;
        // The clamps keep each ring inside its own range, so rings 0 and 1 stop growing at their
        // smaller limits while ring 2 continues.
        if (radius0 <= minRadius) radius0 = minRadius;
        if (radius1 <= minRadius) radius1 = minRadius;
        if (radius2 <= minRadius) radius2 = minRadius;
        if (radius0 >= maxRadius0) radius0 = maxRadius0;
        if (radius1 >= maxRadius1) radius1 = maxRadius1;
        if (radius2 >= maxRadius2) radius2 = maxRadius2;
        // Each ring's alpha grows linearly with its radius, starting from MIN_ALPHA. The rings are
        // drawn from largest to smallest, so the smaller rings are painted over the larger ones.
        alpha = (int)((radius2-minRadius)*alphaSpeed)+MIN_ALPHA;
        paint.setAlpha(alpha);
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius2, paint);

        alpha = (int)((radius1-minRadius)*alphaSpeed)+MIN_ALPHA;
        paint.setAlpha(alpha);
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius1, paint);

        alpha = (int)((radius0-minRadius)*alphaSpeed)+MIN_ALPHA;
        paint.setAlpha(alpha);
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius0, paint);

        //动画层
        if(isStarting){
            // The listener fires on the first animated frame of every cycle, because the counter
            // returns to 0 at each restart.
            if(increaseCount == 0 && onWaveStartAnimationListener != null) onWaveStartAnimationListener.onWaveStartAnimation();

            // The radii move by the old speeds before the speeds are changed, so a speed change
            // shows up one frame later.
            increaseCount++;
            radius0 += widthSpeed0;
            radius1 += widthSpeed1;
            radius2 += widthSpeed2;
            // For frames 1 to 49 the speeds decay at different rates, with ring 0 fastest, and are
            // floored at MIN_WIDTH_SPEED. For example, starting at 4, ring 0 reaches the 2.0 floor
            // after 10 frames.
            if(increaseCount > 0 && increaseCount < SWITCH_INCREASE_COUNT0){
                widthSpeed0 -= 0.2f;
                widthSpeed1 -= 0.15f;
                widthSpeed2 -= 0.10f;
            }

            if(increaseCount < SWITCH_INCREASE_COUNT0){
                if(widthSpeed0 < MIN_WIDTH_SPEED) widthSpeed0 = MIN_WIDTH_SPEED;
                if(widthSpeed1 < MIN_WIDTH_SPEED) widthSpeed1 = MIN_WIDTH_SPEED;
                if(widthSpeed2 < MIN_WIDTH_SPEED) widthSpeed2 = MIN_WIDTH_SPEED;
            }

            // At frame 50 all rings pause for one step.
            if(increaseCount == SWITCH_INCREASE_COUNT0){
                widthSpeed0 = widthSpeed1 = widthSpeed2 = 0;
            }

            // From frame 51 the speeds become more negative each frame. Ring 0 loses 0.5 per
            // frame. Ring 1 loses 0.1, rising to 0.6 after frame 55. Ring 2 loses 0.05, then 0.15
            // after frame 55, then 0.65 after frame 60. As a result the rings collapse in the
            // order 0, 1, 2.
            if(increaseCount > SWITCH_INCREASE_COUNT0){
                widthSpeed0 -= 0.5f;
            }

            if(increaseCount > SWITCH_INCREASE_COUNT0){
                widthSpeed1 -= 0.1f;
                widthSpeed2 -= 0.05f;
            }

            if(increaseCount > SWITCH_INCREASE_COUNT1){
                widthSpeed1 -= 0.5f;
                widthSpeed2 -= 0.1f;
            }

            if(increaseCount > SWITCH_INCREASE_COUNT2){
                widthSpeed2 -= 0.5f;
            }


            if(increaseCount >= MAX_INCREASE_COUNT){
                increaseCount = 0;
                alpha = MIN_ALPHA;
                radius2 = radius1 = radius0 = minRadius;
                widthSpeed2 = widthSpeed1 = widthSpeed0 = (maxRadius2-minRadius)/SIZE_I*2;
            }

        }else{
            // While the animation is stopped, the rings are redrawn at minRadius, and the state is
            // reset every frame so that the next start begins a fresh cycle.
            increaseCount = 0;
            alpha = MIN_ALPHA;
            radius2 = radius1 = radius0 = minRadius;
            widthSpeed2 = widthSpeed1 = widthSpeed0 = (maxRadius2-minRadius)/SIZE_I*2;
        }

        // Requesting another draw here keeps onDraw running every frame, whether or not the
        // animation is started.
        invalidate();

    }

    /**
     * 开启波纹动画.
     */
    public void start() {
        isStarting = true;
    }

    /**
     * 停止波纹动画.
     */
    public void stop(){
        isStarting = false;
    }

    /**
     * 获取波纹动画开启状态.
     * @return 开启状态标识
     */
    public boolean isStarting(){
        return isStarting;
    }

    /**
     * 波纹动画开启监听器接口.
     */
    public interface OnWaveStartAnimationListener {
        /**
         * 波纹动画开启监听.
         */
        void onWaveStartAnimation();
    }
}
