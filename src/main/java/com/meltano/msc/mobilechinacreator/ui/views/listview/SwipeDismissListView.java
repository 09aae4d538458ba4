/*
 * Records the row under ACTION_DOWN, then on ACTION_UP reports it to the callback if the finger
 * travelled more than half the width sideways with little vertical movement. Every other event
 * goes to ListView unchanged.
 */
package com.meltano.msc.mobilechinacreator.ui.views.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * 横向滑动删除行的ListView，滑动超过一半宽度时回调删除
 */
public class SwipeDismissListView extends ListView {

	private float downX;
	private float downY;
	/**
	 * INVALID_POSITION when the press did not land on a row, or after a dismiss has been reported.
	 */
	private int downPosition = INVALID_POSITION;
	private int touchSlop;
	private OnDismissCallback onDismissCallback;

	public SwipeDismissListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeDismissListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipeDismissListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnDismissCallback(OnDismissCallback onDismissCallback) {
		this.onDismissCallback = onDismissCallback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			break;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			// With width 600 and touch slop 10, the swipe must move more than 300 px sideways and
			// less than 20 px vertically.
			if (downPosition != INVALID_POSITION && Math.abs(dx) > getWidth() / 2
					&& Math.abs(ev.getY() - downY) < touchSlop * 2 && onDismissCallback != null) {
				// Header rows are subtracted so the callback gets a data index: with one header,
				// list row 3 is reported as 2.
				int position = downPosition - getHeaderViewsCount();
				downPosition = INVALID_POSITION;
				onDismissCallback.onDismiss(position);
				// The release is consumed, so ListView does not also treat it as a click.
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface OnDismissCallback {
		void onDismiss(int dismissPosition);
	}
}
