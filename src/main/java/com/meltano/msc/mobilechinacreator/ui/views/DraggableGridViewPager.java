/*
 * Holds one child view per adapter item and lays pages of 16 cells side by side, scrolling
 * horizontally by whole view widths. All gesture handling is in dispatchTouchEvent. A delayed
 * long-press runnable picks the cell to drag, a horizontal move past the touch slop turns into a
 * page swipe, and on release the gesture ends as a drop, a page snap or normal dispatch. A tap
 * that reaches onTouchEvent becomes an item click. The shared state is dragIndex, swiping, moved
 * and the down point, and all of it is reset on every ACTION_DOWN.
 */
package com.meltano.msc.mobilechinacreator.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 可拖动排序的分页宫格：每页4列4行，左右滑动翻页；长按一个格子后拖到另一格子的位置松开，
 * 通过 OnRearrangeListener 报告原位置和新位置。格子由适配器提供，适配器数据变化时重建。
 */
public class DraggableGridViewPager extends ViewGroup {
	/**
	 * 4 columns by 4 rows gives 16 cells per page. Child i sits on page i / 16.
	 */
	private static final int COLS = 4, ROWS = 4, PAGE_SIZE = COLS * ROWS;

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	public interface OnRearrangeListener {
		void onRearrange(int oldIndex, int newIndex);
	}

	private ListAdapter adapter;
	private OnPageChangeListener pageChangeListener;
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemLongClickListener itemLongClickListener;
	private OnRearrangeListener rearrangeListener;
	private int cellWidth, cellHeight, currentPage;
	private float downX, downY;
	/**
	 * -1 means no cell is being dragged. Otherwise it holds the child index of the dragged cell.
	 */
	private int dragIndex = -1;
	/**
	 * swiping is set once a horizontal move passes the slop. moved is set on any move past the
	 * slop and blocks the tap click.
	 */
	private boolean swiping, moved;
	private final int touchSlop;

	/**
	 * Any change the adapter reports rebuilds all children from scratch.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}
	};

	/**
	 * Posted on ACTION_DOWN and removed when the finger moves or lifts. If it runs, the cell under
	 * the down point becomes the dragged cell. The long-click listener gets a null parent, and the
	 * index is passed as both position and id.
	 */
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			dragIndex = positionAt(downX, downY);
			if (dragIndex >= 0) {
				getChildAt(dragIndex).setAlpha(0.6f);
				if (itemLongClickListener != null) {
					itemLongClickListener.onItemLongClick(null, getChildAt(dragIndex), dragIndex, dragIndex);
				}
			}
		}
	};

	public DraggableGridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The old adapter's observer is dropped first, so only the current adapter triggers rebuilds.
	 * The new adapter must not be null.
	 */
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		adapter.registerDataSetObserver(observer);
		rebuild();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		pageChangeListener = listener;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		itemLongClickListener = listener;
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		rearrangeListener = listener;
	}

	/**
	 * Removes only the view and leaves the adapter untouched. A later adapter change rebuilds
	 * every child again.
	 */
	public void removeChild(int index) {
		removeViewAt(index);
		requestLayout();
	}

	private void rebuild() {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each item's view is created fresh with no view to reuse.
			addView(adapter.getView(i, null, this));
		}
		// Keeps the current page if it still exists. With 17 children the last page is 16 / 16 =
		// 1. With 0 children it is 0, because -1 / 16 is 0 in integer division.
		setCurrentPage(Math.min(currentPage, Math.max(0, (getChildCount() - 1) / PAGE_SIZE)));
	}

	private void setCurrentPage(int page) {
		boolean changed = page != currentPage;
		currentPage = page;
		// Before the first layout getWidth is 0, so this scrolls to 0. onLayout scrolls again once
		// the width is known.
		scrollTo(page * getWidth(), 0);
		if (changed && pageChangeListener != null) {
			pageChangeListener.onPageSelected(page);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The cell width is a quarter of the width. The cell height is a quarter of an exact
		// height, or equal to the cell width otherwise. Width 400 with an exact height of 480
		// gives cells of 100x120 and a measured height of 480.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		cellWidth = width / COLS;
		cellHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) / ROWS : cellWidth;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, cellHeight * ROWS);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			// Each page is shifted right by one view width. Child 21 with width 400 and cells of
			// 100x120 is on page 1 at index 5, so left = 400 + 100 and top = 120.
			int page = i / PAGE_SIZE, index = i % PAGE_SIZE;
			int left = page * (r - l) + index % COLS * cellWidth, top = index / COLS * cellHeight;
			getChildAt(i).layout(left, top, left + cellWidth, top + cellHeight);
		}
		scrollTo(currentPage * (r - l), 0);
	}

	/** The index of the cell under a point of this view, the last cell past the end, -1 outside. */
	private int positionAt(float x, float y) {
		// The coordinates are in the view's own unscrolled space, which is why the current page's
		// offset is added to the index below.
		if (cellWidth == 0 || x < 0 || y < 0 || x >= getWidth() || y >= cellHeight * ROWS || getChildCount() == 0) {
			return -1;
		}
		int index = currentPage * PAGE_SIZE + (int) (y / cellHeight) * COLS + (int) (x / cellWidth);
		// A point past the last item maps to the last item. A drop on an empty cell therefore
		// moves the item to the end.
		return Math.min(index, getChildCount() - 1);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Measured from the last down point. On ACTION_DOWN the value is stale and goes unused.
		float dx = ev.getX() - downX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragIndex = -1;
			swiping = moved = false;
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			// While dragging, the cell follows the finger and the event is consumed, so the
			// children and the swipe code never see it.
			if (dragIndex >= 0) {
				View v = getChildAt(dragIndex);
				v.setTranslationX(dx);
				v.setTranslationY(ev.getY() - downY);
				return true;
			}
			if (Math.abs(dx) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
				moved = true;
				removeCallbacks(longPress);
				// Only the first horizontal move past the slop starts a swipe. A copy of the event
				// as ACTION_CANCEL goes to the children so a pressed cell drops its press.
				if (!swiping && Math.abs(dx) > touchSlop) {
					swiping = true;
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (swiping) {
				// The content follows the finger from the current page's position.
				scrollTo((int) (currentPage * getWidth() - dx), 0);
				if (pageChangeListener != null) {
					// Math.max(1, width) avoids dividing by zero before layout.
					pageChangeListener.onPageScrolled(currentPage, -dx / Math.max(1, getWidth()), (int) -dx);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			if (dragIndex >= 0) {
				// ACTION_CANCEL also ends a drag, and the target is taken from that event's
				// position.
				int from = dragIndex, to = positionAt(ev.getX(), ev.getY());
				dragIndex = -1;
				View v = getChildAt(from);
				v.setAlpha(1f);
				v.setTranslationX(0);
				v.setTranslationY(0);
				// Only a move to a different valid cell is reported. The children are not
				// reordered here; a new order appears only after the adapter reports a change and
				// rebuild runs.
				if (to >= 0 && to != from && rearrangeListener != null) {
					rearrangeListener.onRearrange(from, to);
				}
				return true;
			}
			if (swiping) {
				// The page count is rounded up: 17 children give 2 pages, and no children still
				// count as 1.
				int pages = Math.max(1, (getChildCount() + PAGE_SIZE - 1) / PAGE_SIZE);
				// A swipe of more than a quarter width moves one page. With width 400, dx = -150
				// goes to the next page, and dx = -80 snaps back.
				int page = dx < -getWidth() / 4 ? currentPage + 1 : dx > getWidth() / 4 ? currentPage - 1 : currentPage;
				setCurrentPage(Math.max(0, Math.min(pages - 1, page)));
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only a tap with no move and no drag clicks. Returning true keeps this view receiving the
		// rest of a gesture that no child took.
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && !moved && dragIndex < 0 && itemClickListener != null) {
			int index = positionAt(ev.getX(), ev.getY());
			if (index >= 0) {
				itemClickListener.onItemClick(null, getChildAt(index), index, index);
			}
		}
		return true;
	}
}
