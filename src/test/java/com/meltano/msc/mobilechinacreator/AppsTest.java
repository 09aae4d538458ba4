/*
 * Covers the apps tab of MainActivity and the screens it leads to, using the seeded apps of the
 * backend. toAppsTab logs in and switches to the tab. appList, appNames and row read the current
 * sub-tab's ListView through its adapter and skip header rows. The first test runs in order, so
 * each step sees what the step before stored: the app added on the recommended sub-tab shows up
 * under 我的, goes on the home grid and shifts the grid's cells. Other test classes reuse these
 * helpers.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.viewpager.widget.ViewPager;

import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.MyPublicNumActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.SortAppActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The 应用 tab (我的, 精品, 分类), adding apps and putting them on the home grid, and 我的应用. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** The app list of the 应用 tab's current sub-tab. */
	static ListView appList(MainActivity main) {
		// Looked up under work_main_content, which is null until the tab's content exists;
		// toAppsTab waits for both.
		return (ListView) main.findViewById(R.id.work_main_content).findViewById(R.id.app_list);
	}

	static List<String> appNames(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		// Starts after the header rows (the recommended sub-tab has a banner header) because only
		// the rows below hold PublicAccount items.
		for (int i = list.getHeaderViewsCount(); i < a.getCount(); i++) {
			out.add(((PublicAccount) a.getItem(i)).appName);
		}
		return out;
	}

	static View row(ListView list, String name) {
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			if (name.equals(((PublicAccount) list.getAdapter().getItem(i)).appName)) {
				// Builds a fresh row view with no view to recycle; clicks on its children run the
				// adapter's listeners even though the view is not on screen.
				return list.getAdapter().getView(i, null, list);
			}
		}
		// Fails the test, naming the app, when no row matches.
		throw new AssertionError(name);
	}

	static MainActivity toAppsTab() {
		MainActivity main = LoginTest.logIn();
		((TabHost) main.findViewById(R.id.main_tabhost)).setCurrentTab(3);
		waitFor(() -> main.findViewById(R.id.work_main_content) != null && appList(main) != null);
		return main;
	}

	@Test
	public void appsTabListsAddsAndPutsAppsOnTheHome() throws Exception {
		MainActivity main = toAppsTab();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(Arrays.asList("我的", "精品", "分类"), texts(tabs.getTabWidget()));
		assertEquals(Arrays.asList("图书馆", "校园新闻"), appNames(appList(main)));

		tabs.setCurrentTab(1);
		ListView recommended = appList(main);
		assertEquals(1, recommended.getHeaderViewsCount());
		assertEquals(Arrays.asList("校园活动", "校园新闻", "图书馆"), appNames(recommended));
		View activity = row(recommended, "校园活动");
		assertTrue(texts(activity).contains("添    加"));
		assertFalse(texts(activity).contains("官方"));
		activity.findViewById(R.id.lin_addition_app).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("应用添加成功", LoginTest.toastText());
		// Adding from the row stores subscribeStatus "1", and the 我的 list then shows the app as a
		// third entry.
		assertEquals("1", PublicAccountDao.getPublicAccountById("PUB003").subscribeStatus);

		tabs.setCurrentTab(0);
		ListView mine = appList(main);
		assertEquals(3, appNames(mine).size());
		// The home grid updates asynchronously; the app lands after the apps already there and
		// before the 添加.. cell.
		row(mine, "校园活动").findViewById(R.id.lin_ishome_app).performClick();
		waitFor(() -> HomeTest.names(HomeTest.homeGrid(main)).contains("校园活动"));
		assertEquals(Arrays.asList("校园新闻", "图书馆", "校园活动", "添加.."), HomeTest.names(HomeTest.homeGrid(main)));

		tabs.setCurrentTab(2);
		ListView types = (ListView) main.findViewById(R.id.app_type_list);
		List<String> typeRows = texts(types.getAdapter().getView(3, null, types));
		assertTrue(typeRows.toString(), typeRows.contains("学校"));
		// Row 3 of the category list is 学校; clicking it opens SortAppActivity with the two seeded
		// apps of that category.
		types.performItemClick(null, 3, 3);
		SortAppActivity sort = follow(main);
		assertTrue(texts(sort).contains("学校"));
		assertEquals(Arrays.asList("校园新闻", "图书馆"), appNames((ListView) sort.findViewById(R.id.app_arrange)));

		// Position 3 is the 添加.. cell now that three apps sit before it; it opens
		// MyPublicNumActivity with all three added apps.
		HomeTest.homeGrid(main).performItemClick(null, 3, 3);
		MyPublicNumActivity mineScreen = follow(main);
		assertEquals(3, appNames((ListView) mineScreen.findViewById(R.id.app_list)).size());
	}

	/**
	 * Leaving the recommended sub-tab and coming back must still leave its banner with a single
	 * page.
	 */
	@Test
	public void theBannerShowsItsOnePageAgainWhenTheRecommendedTabComesBack() {
		MainActivity main = toAppsTab();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		tabs.setCurrentTab(0);
		tabs.setCurrentTab(1);
		ListView recommended = appList(main);
		// Position 0 of the recommended list is the banner header.
		ViewPager banner = (ViewPager) recommended.getAdapter().getView(0, null, recommended).findViewById(R.id.splash_banner);
		// The banner's pages arrive later, so the test waits for its first child view before
		// counting.
		waitFor(() -> banner.getChildCount() > 0);
		assertEquals(1, banner.getAdapter().getCount());
	}
}
