/*
 * Shows a horizontal row of star ImageViews where the first N show the filled drawable and the
 * rest show the empty one, and lets the user set N by tapping. The constructor reads size, count,
 * padding and both drawables from XML attributes, then initStars builds one child per star. Every
 * later change goes through setFillCount, which repaints the children by index. Rebuilding through
 * setTotalCount or setStarDrawable discards the children but keeps the stored fill count. A tap
 * updates the count and then notifies the optional OnRatingListener.
 */
package com.sellelor.uc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sellelor.uc.R;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class RatingBarView extends LinearLayout
{
    /*** 单颗星星的大小*/
    private float width;
    /*** 填充的空星星*/
    private Drawable emptyDrawable;
    /*** 填充的实心星星*/
    private Drawable fillDrawable;
    /*** 星星的间距*/
    private float padding;
    /*** 所有的星星的数量  包括实心和空心的*/
    private int totalCount;
    /*** 填充的星星数量*/
    private int fillCount;
    /*** 是否可以点击*/
    private boolean clickable = true;
    /*** 回调*/
    private OnRatingListener onRatingListener;

    /***
     * 构造方法
     * @param context
     * @param attrs
     */
    public RatingBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);

        // When an attribute is absent, defaults apply: 20 for the star size and 15 for the
        // padding, both as raw pixel values, and 5 stars.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RatingBarView);
        width = ta.getDimension(R.styleable.RatingBarView_size, 20);
        totalCount = ta.getInteger(R.styleable.RatingBarView_count, 5);
        emptyDrawable = ta.getDrawable(R.styleable.RatingBarView_emptyDrawable);
        fillDrawable = ta.getDrawable(R.styleable.RatingBarView_fillDrawable);
        padding = ta.getDimension(R.styleable.RatingBarView_padding, 15);
        ta.recycle();
        // If either drawable attribute is missing, both are replaced with the bundled pair, so a
        // custom star and a default star never end up mixed.
        if (emptyDrawable == null || fillDrawable == null)
        {
            emptyDrawable = context.getResources().getDrawable(R.drawable.bbs_score_star_off);
            fillDrawable = context.getResources().getDrawable(R.drawable.bbs_score_star_on);
        }
        initStars(context);
    }

    /***
     * 初始化星星
     * @param context
     */
    private void initStars(Context context)
    {
        // Old children are cleared first so a rebuild does not append a second row; setFillCount
        // relies on each child's index equalling its star index.
        removeAllViews();
        for (int i = 0; i < totalCount; i++)
        {
            final ImageView ivStar = getStarView(context);
            ivStar.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    NBSActionInstrumentation.onClickEventEnter(view, this);
                    // When editing is turned off, the tap is ignored and the listener is not
                    // called.
                    if (!clickable)
                    {
                        NBSActionInstrumentation.onClickEventExit();
                        return;
                    }
                    // 点击之后，传入填充颗数，0颗表示不填充
                    if (ivStar.getDrawable() == fillDrawable && getFillCount() == (indexOfChild(view) + 1))
                    {
                        // 点击最后一颗实心星星时，传0
                        fillCount = 0;
                    }
                    else
                    {
                        // Otherwise the tapped star becomes the last filled one. With 3 filled,
                        // tapping index 1 gives 2 and tapping index 4 gives 5, while tapping index
                        // 2 (the third star, currently filled) clears the count to 0.
                        fillCount = indexOfChild(view) + 1;
                    }

                    // All children are repainted from the new count before the listener runs, so
                    // the listener sees the updated stars.
                    setFillCount(fillCount);
                    // 回调方法
                    if (onRatingListener != null)
                    {
                        onRatingListener.onRating(fillCount);
                    }
                    NBSActionInstrumentation.onClickEventExit();
                }            
            });
            addView(ivStar);
        }
        // The retained count is reapplied to the fresh children; on first construction it is 0, so
        // all stars start empty.
        setFillCount(fillCount);
    }

    /***
     * 为ImageView设置大小
     * @param context
     * @return
     */
    private ImageView getStarView(Context context)
    {
        ImageView imageView = new ImageView(context);
        // Each star is a square whose side is width rounded to whole pixels, e.g. 20.4 becomes 20.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(Math.round(width), Math.round(width));
        imageView.setLayoutParams(params);
        // The spacing is right padding inside that square, so it narrows the area the drawable is
        // drawn in rather than adding space between squares.
        imageView.setPadding(0, 0, (int)padding, 0);
        imageView.setImageDrawable(emptyDrawable);
        return imageView;
    }

    /***
     * 设置填充的星星
     * @param fillCount
     */
    public void setFillCount(int fillCount)
    {

        // The raw value is stored unclamped, so getFillCount can return more than totalCount or a
        // negative number; only the display is clamped.
        this.fillCount = fillCount;
        // 显示填充图片
        int showCount = (this.fillCount > totalCount)?totalCount:fillCount;
        showCount = (showCount < 0)?0:showCount;
        for (int i = 0; i < showCount; i++)
        {
            ImageView ivStar = (ImageView)getChildAt(i);
            ivStar.setImageDrawable(fillDrawable);
        }
        // 显示未填充图片
        for (int i = totalCount - 1; i >= showCount; i--)
        {
            ImageView ivStar = (ImageView)getChildAt(i);
            ivStar.setImageDrawable(emptyDrawable);
        }
    }

    /***
     * 自定义star图片
     * @param fillDrawable
     * @param emptyDrawable
     */
    public void setStarDrawable(Drawable fillDrawable, Drawable emptyDrawable)
    {
        this.fillDrawable = fillDrawable;
        this.emptyDrawable = emptyDrawable;
        // The row is rebuilt so every star gets the new empty drawable and the click handler's
        // identity check compares against the new filled drawable.
        initStars(getContext());
    }

    /***
     * 设置是否可以编辑
     */
    @Override
    public void setClickable(boolean clickable)
    {
        // Only the flag checked by each star's click listener is stored; the superclass setter is
        // not called.
        this.clickable = clickable;
    }

    /***
     * 设置星星总个数
     * @param totalCount
     */
    public void setTotalCount(int totalCount)
    {
        this.totalCount = totalCount;
        // The children are rebuilt to the new count; the stored fill count is kept and clamped on
        // display.
        initStars(getContext());
    }

    /***
     * 获取选中的星星数目
     * @return
     */
    public int getFillCount()
    {
        return fillCount;
    }

    /***
     * 点击回调
     * @param onRatingListener
     */
    public void setOnRatingListener(OnRatingListener onRatingListener)
    {
        this.onRatingListener = onRatingListener;
    }

    /***
     * 评分接口
     */
    public interface OnRatingListener
    {
        void onRating(int fillCount);
    }

}
