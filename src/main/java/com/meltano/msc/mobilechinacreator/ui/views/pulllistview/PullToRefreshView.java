/*
 * Watches touches on their way to its first child. When a vertical drag passes 60 px while the
 * child is already at that edge, it calls the header listener (pull down) or the footer listener
 * (pull up). A single refreshing flag blocks further calls until one of the complete methods
 * clears it. It never takes the touch stream from the child.
 */
package com.meltano.msc.mobilechinacreator.ui.views.pulllistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

/**
 * 下拉刷新/上拉加载更多的容器，内部放一个列表
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Measured from the last ACTION_DOWN, in raw pixels.
	 */
	private static final int PULL_DISTANCE = 60;// 触发刷新的拖动距离(px)
	private boolean enablePullTorefresh = true;
	private boolean enablePullLoadMore = true;
	/**
	 * Shared by both directions, so either complete method ends either kind of refresh.
	 */
	private boolean refreshing = false;
	private float downY;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;

	public PullToRefreshView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setEnablePullTorefresh(boolean enable) {
		enablePullTorefresh = enable;
	}

	public void setEnablePullLoadMoreDataStatus(boolean enable) {
		enablePullLoadMore = enable;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}

	/** 下拉刷新结束 */
	public void onRefreshComplete() {
		refreshing = false;
	}

	/** 上拉加载结束 */
	public void onFooterRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing) {
			float dy = ev.getY() - downY;
			View child = getChildAt(0);
			// Down at y = 200 and moving to y = 270 gives dy = 70 > 60. This fires only if the
			// child cannot scroll further up, meaning it is at its top.
			if (dy > PULL_DISTANCE && enablePullTorefresh && headerListener != null && !canScroll(child, -1)) {
				refreshing = true;
				headerListener.onHeaderRefresh(this);
			} else if (dy < -PULL_DISTANCE && enablePullLoadMore && footerListener != null && !canScroll(child, 1)) {
				refreshing = true;
				footerListener.onFooterRefresh(this);
			}
		}
		// Returning false always leaves every event to the child. The checks above only observe
		// the events passing through.
		return false;
	}

	private boolean canScroll(View child, int direction) {
		if (child instanceof AbsListView) {
			return child.canScrollVertically(direction);
		}
		// A child that is not a list counts as unable to scroll, so a long enough pull in either
		// direction triggers.
		return false;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
