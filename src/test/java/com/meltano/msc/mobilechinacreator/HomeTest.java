/*
 * Checks the home tab of the main screen after the seeded user logs in: the header texts, the
 * weather, the news list, the first page of home apps and the work-state picker. Weather and news
 * arrive asynchronously, so each test waits on view contents before asserting. One test sets the
 * device location through the msc.location system property and clears it again in finally.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.GroupTest.text;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.login.LoginActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.GridViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The 首页 tab: user card, calendar line, weather, news, the home apps and the work state. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** The home grid's first page. */
	static GridView homeGrid(MainActivity main) {
		// Only the pager's first page is read; get(0) throws if the pager has no pages.
		return ((GridViewPager) main.findViewById(R.id.grid_vp_app)).getPages().get(0);
	}

	static List<String> names(GridView grid) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// The first text of each freshly built cell is taken as the app's name.
			out.add(texts(grid.getAdapter().getView(i, null, grid)).get(0));
		}
		return out;
	}

	/** Lets requests already sent reach the stand-in. */
	static void pause() {
		// Unlike GroupTest.pause, this spends real wall-clock time, so replies on other threads
		// can land before the next step.
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	@Test
	public void homeShowsUserCalendarWeatherNewsAndAppsAndKeepsTheWorkState() {
		MainActivity main = LoginTest.logIn();
		ListView news = (ListView) main.findViewById(R.id.newListView);
		waitFor(() -> news.getAdapter().getCount() > 3 && text(main, R.id.Temperature_scale).length() > 0
				&& text(main, R.id.xiaoli).length() > 0);
		assertEquals("张明", text(main, R.id.tv_my_name));
		// The calendar line changes with the real date, so only its shape is checked: a week
		// number, then a weekday.
		assertTrue(text(main, R.id.xiaoli).matches("第\\d+周 星期."));
		assertEquals("长沙市", text(main, R.id.weather_city));
		assertEquals("8-15℃", text(main, R.id.Temperature_scale));
		assertEquals(Arrays.asList("校园新闻", "图书馆", "添加.."), names(homeGrid(main)));

		// Position 2 is the second article, because position 0 holds the weather header.
		news.performItemClick(null, 2, 2);
		Intent article = shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), article.getComponent().getClassName());
		assertTrue(article.getStringExtra("url").endsWith("/news_2.html"));

		GridView grid = homeGrid(main);
		// The second home app is expected to open the same article URL as the news click above.
		grid.performItemClick(null, 1, 1);
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("url").endsWith("/news_2.html"));

		main.findViewById(R.id.reaal_workstate).performClick();
		ListView states = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.popupwindow_lv);
		// Position 2 of the popup's list is the state expected to appear in the header and in DE.
		states.performItemClick(null, 2, 2);
		assertEquals("出差", text(main, R.id.tv_my_workstate));
		assertEquals("出差", DE.getGlobalVar("workstate"));
		// The real-time pause lets the new state reach the server. Blanking the local copy then
		// means the fresh login can only show the state by reading it back from the server.
		pause();
		DE.setGlobalVar("workstate", "");
		MainActivity again = (MainActivity) LoginTest.submit(
				Robolectric.buildActivity(LoginActivity.class).setup().get(), "10001", "111111");
		assertEquals("出差", text(again, R.id.tv_my_workstate));
	}

	@Test
	public void aCityWithoutWeatherShowsNone() {
		// The property gives latitude, longitude, city and address, comma-separated, here for a
		// city with no weather data.
		System.setProperty("msc.location", "29.6500,91.1300,拉萨市,西藏自治区拉萨市城关区");
		try {
			MainActivity main = LoginTest.logIn();
			waitFor(() -> "拉萨市".equals(text(main, R.id.weather_city)));
			// The pause gives a late weather reply time to arrive, so an empty temperature means
			// none came, not that none has come yet.
			pause();
			assertEquals("", text(main, R.id.Temperature_scale));
		} finally {
			System.clearProperty("msc.location");
		}
	}

	@Test
	public void tappingTheWeatherHeaderOfTheNewsOpensNothing() {
		MainActivity main = LoginTest.logIn();
		ListView news = (ListView) main.findViewById(R.id.newListView);
		waitFor(() -> news.getAdapter().getCount() > 3);
		// Position 0 is the weather header row; clicking it starts no screen.
		news.performItemClick(null, 0, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
