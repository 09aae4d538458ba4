/*
 * Drives a public account's chat, opened from the first cell of the home grid. The test checks the
 * two tabs of the bottom menu. The first tab sends an event whose reply comes back as the last
 * chat message. The second opens a popup of links that start WebActivity with the page url and the
 * account id. The info screen then leads to the message history. Each step follows the activity
 * started by the step before, so the assertions depend on the data the harness's HTTP server
 * returns for PUB001.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageHistoryActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** A public account's chat: its menu from the server, menu events and pages, and its past mass messages. */
@RunWith(RobolectricTestRunner.class)
public class PublicAccountTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	@Test
	public void theMenuSendsEventsAndOpensPagesAndTheHistoryListsPastMessages() throws Exception {
		MainActivity main = LoginTest.logIn();
		HomeTest.homeGrid(main).performItemClick(null, 0, 0);
		MessageDetailViewActivity chat = follow(main);
		TabHost menu = (TabHost) chat.findViewById(R.id.message_operate_for_public);
		// The menu is filled in after the chat opens, so its labels are read only once the tab
		// widget holds both tabs.
		waitFor(() -> menu.getTabWidget().getChildCount() == 2);
		assertEquals(Arrays.asList("最新新闻", "更多"), texts(menu.getTabWidget()));
		menu.getTabWidget().getChildAt(0).performClick();
		// History of type text is pulled so that the reply to the 最新新闻 click shows up as the
		// chat's last message.
		ChatMediaTest.pullHistory(chat, "text");
		assertEquals("您选择了：最新新闻", ChatMediaTest.last(chat).text);

		menu.getTabWidget().getChildAt(1).performClick();
		// The 更多 tab lists its items in a popup window, not an activity, so the list is taken from
		// the latest popup's content view.
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listview);
		assertEquals(Arrays.asList("学校官网", "联系我们"), GroupTest.rows(items));
		items.performItemClick(null, 0, 0);
		Intent web = shadowOf(chat).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1:" + AppHarness.httpPort + "/fe/news_1.html", web.getStringExtra("url"));
		assertEquals("PUB001", web.getStringExtra("publicId"));

		chat.findViewById(R.id.lin_common_right_function).performClick();
		PublicNumInfoActivity info = follow(chat);
		info.findViewById(R.id.check_message_history).performClick();
		MessageHistoryActivity history = follow(info);
		ListView past = (ListView) history.findViewById(R.id.load_listView);
		// The history list fills in later. Once it has five rows, the screen's title and rows 1, 2
		// and 4 are compared; row 4 is trimmed of surrounding whitespace first.
		waitFor(() -> GroupTest.rows(past).size() == 5);
		List<String> shown = GroupTest.rows(past);
		assertEquals(Arrays.asList("校园新闻", "校园开放日通知", "欢迎参观校园", "期末考试安排已发布，请同学们留意。"),
				Arrays.asList(GroupTest.text(history, R.id.common_title_view), shown.get(1), shown.get(2), shown.get(4).trim()));
	}
}
