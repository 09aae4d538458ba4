/*
 * Checks the app search screen against the seeded apps. The search icon in the apps tab's title
 * bar opens SearchAppActivity. Each text typed into the box splits the matches into an added list
 * and a not-added list. Rows in the first list open the app's web page, and rows in the second
 * open its detail screen.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.SearchAppActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** App search (SearchAppActivity) from the 应用 tab's search icon. */
@RunWith(RobolectricTestRunner.class)
public class AppSearchTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	@Test
	public void findsAddedAndOtherAppsByNameOrDescription() {
		MainActivity main = AppsTest.toAppsTab();
		((View) main.findViewById(android.R.id.tabhost).getParent()).findViewById(R.id.lin_common_right_function).performClick();
		// The search icon sits in the title bar around the tab host, so it is found through the
		// tab host's parent; follow builds the screen that the icon started.
		SearchAppActivity search = follow(main);
		EditText box = (EditText) search.findViewById(R.id.app_search);
		ListView added = (ListView) search.findViewById(R.id.app_sub_arrange);
		ListView others = (ListView) search.findViewById(R.id.app_unsub_arrange);

		// The lists are read right after setText with no waiting, so the search runs on the text
		// change itself; 借阅 matches only 图书馆 among added apps and nothing else, which hides the
		// other list.
		box.setText("借阅");
		assertEquals(Collections.singletonList("图书馆"), AppsTest.appNames(added));
		assertEquals(View.GONE, others.getVisibility());
		added.performItemClick(null, 0, 0);
		Intent web = shadowOf(search).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").endsWith("/news_2.html"));

		// 校园 matches apps on both sides: 校园新闻 is added and 校园活动 is not, so the 校园活动 row opens the
		// detail screen with public_id PUB003.
		box.setText("校园");
		assertEquals(Arrays.asList("校园新闻"), AppsTest.appNames(added));
		assertEquals(Arrays.asList("校园活动"), AppsTest.appNames(others));
		others.performItemClick(null, 0, 0);
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(PublicNumInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("PUB003", detail.getStringExtra("public_id"));

		// Empty text hides the added list, and the cancel button finishes the screen.
		box.setText("");
		assertEquals(View.GONE, added.getVisibility());
		search.findViewById(R.id.app_seacher_cancel).performClick();
		assertTrue(search.isFinishing());
	}
}
