/*
 * Lets this ScrollView intercept touches only for mainly vertical drags, so horizontal gestures
 * stay with its children.
 */
package com.sellelor.uc.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class CustomScrollView extends ScrollView{
	private GestureDetector mGestureDetector = new GestureDetector(new YScrollDetector());
	private boolean canScroll = true; 

	public CustomScrollView(Context context, AttributeSet attrs) {   
		super(context, attrs);   
	}   

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int act = ev.getAction();
		if (act == MotionEvent.ACTION_UP) {
			canScroll = true;
		}
		// Because && short-circuits, the detector sees an event only when ScrollView itself wants
		// to intercept it.
		return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
	}

	View.OnTouchListener mGestureListener; 

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

		public YScrollDetector() {
			super();
		}

		@Override   
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Once a drag is judged horizontal, canScroll stays false until ACTION_UP resets it.
			// Example: distanceY 4 with distanceX 10 yields false for the rest of that gesture.
			if(canScroll){
				// 判断Y方向移动大于X方向,认为是Y轴移动    
				if (Math.abs(distanceY) >= Math.abs(distanceX)) {
					canScroll = true;
				} else {
					canScroll = false;    
				}
			}
			return canScroll;    
		}     
	}
}
