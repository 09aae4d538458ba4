/*
 * Keeps an enclosing scrolling parent from intercepting gestures that start on this pager, so its
 * swipes are not taken by an outer list.
 */
package com.meltano.msc.mobilechinacreator.ui.views.viewpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 放在列表头部的ViewPager：按下后不让外层列表拦截左右滑动
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Asked once per gesture, on the first touch; ViewGroup clears the request again when the
		// gesture ends.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}
}
