/* Stand-in for the SwipeBackLayout library, which is not served: drag from the left edge to close a screen. */
package SwipeBackLayout;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps an activity's content. A drag that starts at the tracked edge moves the content with the
 * finger; let go past a third of the width, the activity finishes, else the content goes back.
 */
public class SwipeBackView extends FrameLayout {

	private static final int EDGE_LEFT = 1;

	private final int edgeSize;
	private final int touchSlop;
	private Activity activity;
	private View content;
	private boolean enable = true;
	private int edgeFlags = EDGE_LEFT;
	private boolean tracking;
	private float downX, downY;

	public SwipeBackView(Context context) {
		super(context);
		edgeSize = (int) (20 * context.getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Moves the decor view's child into this view and puts this view in the decor. */
	public void attachToActivity(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		content = decor.getChildAt(0);
		decor.removeView(content);
		addView(content);
		decor.addView(this);
	}

	public void setEnableGesture(boolean enable) {
		this.enable = enable;
	}

	/** Only the left edge (1) is tracked. */
	public void setEdgeTrackingEnabled(int edgeFlags) {
		this.edgeFlags = edgeFlags;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				tracking = enable && content != null && (edgeFlags & EDGE_LEFT) != 0 && downX < edgeSize;
				return false;
			case MotionEvent.ACTION_MOVE:
				float dx = ev.getX() - downX;
				return tracking && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!tracking) {
			return false;
		}
		float dx = Math.max(0, ev.getX() - downX);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				content.setTranslationX(dx);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				tracking = false;
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3f) {
					activity.finish();
				} else {
					content.setTranslationX(0);
				}
				break;
		}
		return true;
	}
}
