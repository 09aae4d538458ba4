/*
 * Lets mostly horizontal drags pass to child views instead of scrolling the list, comparing each
 * move with the point where the touch began.
 */
package com.meltano.msc.mobilechinacreator.uitls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 头部带横向列表的ListView：横向拖动时不拦截，交给横向列表
 */
public class MySpecialListview extends ListView {
	private float downX, downY;

	public MySpecialListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE
				&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
			// Returning false leaves the gesture with the child: a drag of 30 across and 10 down
			// counts as horizontal.
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
