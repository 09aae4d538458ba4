/*
 * Checks that dragging and removing cells on HomeAppSortActivity, then saving, changes both the
 * home grid and the stored isHome flag. openSort long-presses the first home cell and builds the
 * screen that opens. touch sends single-pointer touch events at coordinates inside the view.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;

import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.HomeAppSortActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** Sorting and pruning the home apps (HomeAppSortActivity). */
@RunWith(RobolectricTestRunner.class)
public class AppSortTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	static HomeAppSortActivity openSort(MainActivity main) {
		GridView grid = HomeTest.homeGrid(main);
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		return follow(main);
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void draggingAndSavingReordersTheHomeGrid() throws Exception {
		MainActivity main = LoginTest.logIn();
		HomeAppSortActivity sort = openSort(main);
		View cells = sort.findViewById(R.id.vp_apps);
		// Treats a cell as a quarter of the grid's width, four per row. At a width of 480, w is
		// 120, so the press lands at (60, 60) in the first cell and the drag ends at (180, 60) in
		// the second.
		float w = cells.getWidth() / 4f;
		touch(cells, MotionEvent.ACTION_DOWN, w / 2, w / 2);
		// Runs the main looper past the long-press timeout so the pressed cell is picked up before
		// the move.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
		touch(cells, MotionEvent.ACTION_MOVE, w * 1.5f, w / 2);
		touch(cells, MotionEvent.ACTION_UP, w * 1.5f, w / 2);
		((android.view.ViewGroup) cells).getChildAt(1).findViewById(R.id.iv_close).performClick();
		// Back with unsaved changes opens a dialog; its cancel keeps the screen open with the
		// changes still unsaved.
		sort.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHarness.latestDialog().findViewById(R.id.btn_cancel).performClick();
		assertFalse(sort.isFinishing());
		// The title bar's right button saves, and the screen finishes once saving is done, which
		// waitFor awaits.
		sort.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(sort::isFinishing);
		assertEquals(Arrays.asList("图书馆", "添加.."), HomeTest.names(HomeTest.homeGrid(main)));
		assertEquals("0", PublicAccountDao.getPublicAccountById("PUB001").isHome);
	}
}
