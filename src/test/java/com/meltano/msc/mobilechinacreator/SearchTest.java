/*
 * Tests global search on SearchAllInfoActivity. Each test logs in, stores pushed messages directly
 * through MessageSessionDao, builds the search screen, then types keys and reads the result list
 * as one joined string per row. type() sets the search box and waits for the list's adapter to be
 * replaced, and rows() renders every position afresh. Clicks on hits, on "more" rows and on record
 * rows are followed into SearchMoreDetailActivity, SearchMessageDetailActivity or a chat screen,
 * and the extras of the started intent are checked.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.search.SearchAllInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.search.SearchMessageDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.search.SearchMoreDetailActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Global search (SearchAllInfoActivity, as the 信息 tab's search box opens it). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/**
	 * Builds one string per adapter position. It asks the adapter for a new view (convertView
	 * null) and joins that view's texts with "|", so a row shows all its visible labels at once.
	 * An empty adapter gives an empty list.
	 */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			out.add(String.join("|", texts(a.getView(i, null, list))));
		}
		return out;
	}

	/**
	 * The adapter is captured before typing because the screen installs a new adapter for each
	 * result. The wait ends only once the list holds a different adapter object, so the rows read
	 * afterwards belong to this key and not to the previous one.
	 */
	static List<String> type(SearchAllInfoActivity search, String key) {
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		ListAdapter before = list.getAdapter();
		((EditText) search.findViewById(R.id.comm_search_edit)).setText(key);
		waitFor(() -> list.getAdapter() != before);
		return rows(list);
	}

	/** A text from 李华 as a push delivers it, stored the way the app stores a pushed message. */
	static void receiveText(String text) throws Exception {
		receive("msg900", "text", text);
	}

	/** A link from 李华 as a push delivers it, stored the way the app stores a pushed message. */
	static void receiveLink(String id, String title, String url) throws Exception {
		// The link media is a map of title, author and url. The url is what a tapped hit must pass
		// on in the link test.
		Map<String, Object> link = new HashMap<>();
		link.put("title", title);
		link.put("author", "教务处");
		link.put("url", url);
		receive(id, "url", link);
	}

	/** The pushed message's media goes under the key of its media type. */
	private static void receive(String id, String mediaType, Object media) throws Exception {
		// The content map names its media type and stores the media under that same key, so a
		// "text" message carries content.text and a "url" message carries content.url. Sender
		// 10002 and receiver 10001 make it a p2p message to the logged-in account 10001.
		Map<String, Object> content = new HashMap<>();
		content.put("messageType", "p2p");
		content.put("mediaType", mediaType);
		content.put("senderId", "10002");
		content.put("receiverId", "10001");
		content.put(mediaType, media);
		content.put("sendTime", "2026-12-16 10:00:00");
		content.put("update_time", "2026-12-16 10:00:00");
		// The record wraps the content under its message id; this map is what
		// updataDBwithSQLiteStatement receives.
		Map<String, Object> record = new HashMap<>();
		record.put("id", id);
		record.put("content", content);
		MessageSessionDao.updataDBwithSQLiteStatement(record);
	}

	@Test
	public void tappingAnEarlierFoundLinkOpensThatLink() throws Exception {
		LoginTest.logIn();
		receiveLink("msg901", "讲座通知一", "http://www.campus.example/a.html");
		receiveLink("msg902", "讲座通知二", "http://www.campus.example/b.html");
		SearchAllInfoActivity search = Robolectric.buildActivity(SearchAllInfoActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_listview);
		// The last row of the first result list is the "more" entry; with five rows, size() - 1
		// clicks position 4.
		int more = type(search, "讲座").size() - 1;
		list.performItemClick(null, more, more);
		SearchMoreDetailActivity links = follow(search);
		ListView found = (ListView) links.findViewById(R.id.more_detail_lv);
		// The first link's row view is kept, then the second link's row is built, and only then is
		// the kept row clicked. The started intent must still carry the first link's url, not the
		// url of the row built last.
		android.view.View row = found.getAdapter().getView(ScheduleTest.rowOf(found, "讲座通知一"), null, found);
		found.getAdapter().getView(ScheduleTest.rowOf(found, "讲座通知二"), null, found);
		row.performClick();
		assertEquals("http://www.campus.example/a.html", shadowOf(links).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void findsContactsGroupsAppsAndChatRecordsAsTheUserTypes() throws Exception {
		LoginTest.logIn();
		receiveText("明天下午开教研会");
		SearchAllInfoActivity search = Robolectric.buildActivity(SearchAllInfoActivity.class).setup().get();
		ListView list = (ListView) search.findViewById(R.id.search_listview);

		List<String> found = type(search, "李");
		// For key 李, position 0 must be the 联系人 header and position 1 the matching contact, which
		// is why the click goes to position 1.
		assertTrue(found.toString(), found.get(0).contains("联系人") && found.get(1).contains("李华"));
		list.performItemClick(null, 1, 1);
		// Clicking the contact opens a p2p chat whose recordID is 10002, the same id used as
		// sender in receive().
		Intent chat = shadowOf(search).getNextStartedActivity();
		assertEquals(MessageDetailViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("p2p", chat.getStringExtra("sessionType"));
		assertEquals("10002", chat.getStringExtra("recordID"));

		found = type(search, "计科");
		assertTrue(found.toString(), found.toString().contains("计科2401班级群"));
		// Position 1 is again the first hit under its header, here the group, and it opens a p2g
		// session.
		list.performItemClick(null, 1, 1);
		assertEquals("p2g", shadowOf(search).getNextStartedActivity().getStringExtra("sessionType"));

		found = type(search, "图书");
		assertTrue(found.toString(), found.toString().contains("图书馆"));

		found = type(search, "i");
		// The position of the 查看更多联系人 row depends on how many sections match, so it is looked up
		// rather than fixed. get() fails the test if no row contains it.
		int more = found.indexOf(found.stream().filter(r -> r.contains("查看更多联系人")).findFirst().get());
		list.performItemClick(null, more, more);
		SearchMoreDetailActivity moreScreen = follow(search);
		List<String> all = rows((ListView) moreScreen.findViewById(R.id.more_detail_lv));
		assertTrue(all.toString(), all.toString().contains("李华") && all.toString().contains("赵小红"));

		found = type(search, "教研");
		assertTrue(found.toString(), found.toString().contains("1条相关记录"));
		// The chat-record row is found by its 1条相关记录 text and clicked on a view built from the
		// adapter, not through the list's item click.
		int record = found.indexOf(found.stream().filter(r -> r.contains("1条相关记录")).findFirst().get());
		list.getAdapter().getView(record, null, list).performClick();
		SearchMessageDetailActivity records = follow(search);
		ListView hits = (ListView) records.findViewById(R.id.search_message);
		// The first hit opens the chat at that message; the intent carries messtype "4" and
		// isbytime true.
		hits.performItemClick(null, 0, 0);
		Intent at = shadowOf(records).getNextStartedActivity();
		assertEquals("4", at.getStringExtra("messtype"));
		assertTrue(at.getBooleanExtra("isbytime", false));
	}

	@Test
	public void aSearchInOneCategoryShowsNoChatRecordsOfTheSearchBefore() throws Exception {
		LoginTest.logIn();
		receiveText("明天下午开教研会");
		SearchAllInfoActivity search = Robolectric.buildActivity(SearchAllInfoActivity.class).setup().get();
		// The first search must show the chat record, so its absence after switching to the
		// contacts category through img_contacts shows that the earlier result was not carried
		// over.
		assertTrue(type(search, "教研").toString().contains("1条相关记录"));
		search.findViewById(R.id.img_contacts).performClick();
		List<String> found = type(search, "李");
		assertTrue(found.toString(), found.toString().contains("李华"));
		assertFalse(found.toString(), found.toString().contains("相关记录"));
	}
}
