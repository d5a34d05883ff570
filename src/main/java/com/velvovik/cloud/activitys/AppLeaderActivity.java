/*
 * Shows a paged intro with one indicator dot per adapter page, built into index_ll and tagged
 * "img" plus the page index. When a page is selected, every other dot is set to the normal image
 * and the selected one to the focus image. Finishing plays a push-left exit, while back clears
 * those animations and also finishes MainViewActivity if it exists. Resume and pause are reported
 * to GKApplication.
 */
package com.velvovik.cloud.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.R;
import com.velvovik.cloud.adapter.AppLeaderPagerAdapter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;

public class AppLeaderActivity extends Activity
{
	private ViewPager mPager;
	private AppLeaderPagerAdapter mPageAdapter;

	/**
	 * Index 0 is the unselected dot image and index 1 is the selected one.
	 */
	private int[] mTabIndexRes = { R.drawable.ic_index_normal, R.drawable.ic_index_focus };
	/**
	 * Used by finish() as the transition pair; onBackPressed sets both to 0 so leaving with back
	 * plays no animation.
	 */
	private int exitAnim = R.anim.gk_push_left_out;
	private int enterAnim = R.anim.hold;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// Passing 0, 0 turns off the transition for opening this screen.
		overridePendingTransition(0, 0);
		super.onCreate( savedInstanceState );
		setContentView( R.layout.lead_pager_view );
		mPager = (ViewPager) findViewById( R.id.pager );
		mPageAdapter = new AppLeaderPagerAdapter( this );

		// Each dot's tag is "img" plus its index; onPageSelected and retSetTabIcon find dots again
		// by that tag, so the format must match in all three places.
		for(int i = 0; i < mPageAdapter.getCount(); i++){

			ImageView imageview = new ImageView( this );
			imageview.setTag( "img" + i );
			int padding = getResources().getDimensionPixelSize( R.dimen.tab_index_padding );
			imageview.setPadding( padding, padding, padding, padding );
			// Page 0 is shown first, so only the first dot starts in the focus state.
			imageview.setImageResource( i == 0 ? mTabIndexRes[1] : mTabIndexRes[0] );
			( (LinearLayout) findViewById( R.id.index_ll ) ).addView( imageview );
		}

		// A limit of 5 keeps up to five pages on each side of the current one built, so the intro
		// pages are not recreated while swiping.
		mPager.setOffscreenPageLimit( 5 );
		mPager.setAdapter( mPageAdapter );
		mPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
			{

			}

			@Override
			public void onPageSelected( int point )
			{
				NBSActionInstrumentation.onPageSelectedEnter( point, this );
				// Resets every other dot first, then marks the selected one; for point 2, dots 0,
				// 1, 3 and onward get the normal image and "img2" gets the focus image.
				retSetTabIcon( point );
				( (ImageView) findViewById( R.id.index_ll ).findViewWithTag( "img" + point ) ).setImageResource( mTabIndexRes[1] );
				NBSActionInstrumentation.onPageSelectedExit();
			}

			@Override
			public void onPageScrollStateChanged( int state )
			{

			}
		} );
	}

	/**
	 * Sets every dot except the one at point to the normal image; it leaves the dot at point
	 * unchanged.
	 */
	private void retSetTabIcon( int point )
	{
		for(int i = 0; i < mPageAdapter.getCount(); i++){
			if(point != i){
				( (ImageView) findViewById( R.id.index_ll ).findViewWithTag( "img" + i ) ).setImageResource( mTabIndexRes[0] );
			}
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// Runs after super.finish() so the transition applies to this exit, using whatever values
		// the animation fields hold at that time.
		overridePendingTransition( enterAnim, exitAnim );
	}

	@Override
	public void onBackPressed()
	{
        // Back on the intro also closes the main screen when an instance exists.
        if(MainViewActivity.getInstance() != null){
            MainViewActivity.getInstance().finish();
        }
		exitAnim = 0;
		enterAnim = 0;
		super.onBackPressed();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Reports the resume and, in onPause, the pause to the application object.
		GKApplication.getInstance().activityResumed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		GKApplication.getInstance().activityPaused();
	}
}
