/*
 * Tests the contacts tab, the third tab of MainActivity, and how the local contact tables follow
 * the server's address book. contactsTab switches to that tab and waits until more than six group
 * rows render. groups and rows flatten each adapter row's visible texts into one space-joined
 * string, which the tests compare as whole lists. call sends a raw server command and polls until
 * it succeeds, so a test can change server data and then have the app sync through
 * getContactFromService. The last test reads the contact table from a second thread after the
 * login sync.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactSearchActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The 通讯录 tab and the address-book sync. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** Logs in and opens the 通讯录 tab; returns its list of contact groups. */
	static ExpandableListView contactsTab(MainActivity main) {
		((TabHost) main.findViewById(R.id.main_tabhost)).setCurrentTab(2);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.org_list);
		// More than six group rows means the address-book sync has filled the list.
		AppHarness.waitFor(() -> groups(list).size() > 6);
		return list;
	}

	/** The visible texts of each group row of the tab. */
	static List<String> groups(ExpandableListView list) {
		List<String> out = new ArrayList<>();
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int i = 0; i < a.getGroupCount(); i++) {
			// A fresh group view is built for each index, and its texts are joined with spaces, so
			// a group with a badge reads like "学院办公室通讯录(4) 官方".
			out.add(String.join(" ", texts(a.getGroupView(i, false, null, list))));
		}
		return out;
	}

	@Test
	public void theTabListsTheBooksInOrderAndATapOpensAChat() {
		MainActivity main = LoginTest.logIn();
		ExpandableListView list = contactsTab(main);
		assertEquals("[我的好友(2), 我的同事(1), 我授科的学生(2), 我辅导的学生(3), 中层干部通讯录(3), 单位通讯录(2), "
				+ "学院办公室通讯录(4) 官方, 篮球队(2)]", groups(list).toString());
		assertTrue(texts(main).containsAll(Arrays.asList("群组(1)", "讨论组(1)", "手机通讯录")));
		list.expandGroup(0);
		// With group 0 expanded, flat position 3 falls on a friend row, which opens a chat with
		// 20001.
		list.performItemClick(null, 3, 0);
		MessageDetailViewActivity chat = follow(main);
		assertEquals("20001", chat.getIntent().getStringExtra("recordID"));
		assertTrue(texts(chat).contains("王小明"));
	}

	@Test
	public void changesInTheServersAddressBookReachTheTableAndTheTab() throws Exception {
		MainActivity main = LoginTest.logIn();
		assertTrue(ContactDao.isMyFriend("20001"));
		// Three contacts are stored under the LevelLink reference right after login.
		assertEquals(3, ContactDao.queryContactsByREF_ID("LevelLink").longValue());
		assertEquals("1", ContactDao.queryGroupCounts("Group"));
		ExpandableListView list = contactsTab(main);
		// the server makes 钱进 a friend (as accepting a request does), and the app is told to sync
		call("addFriend", "friend_id", "20004");
		// Passing null for both arguments just starts the sync; the test then polls the tab's
		// first group for the new count.
		DE.getDataEngine().getContactFromService(null, null);
		// The new friend raises the friends group from 2 to 3.
		AppHarness.waitFor(() -> groups(list).get(0).equals("我的好友(3)"));
		assertTrue(ContactDao.isMyFriend("20004"));
		call("delFriend", "friend_id", "20004");
		DE.getDataEngine().getContactFromService(null, null);
		AppHarness.waitFor(() -> groups(list).get(0).equals("我的好友(2)"));
		assertFalse(ContactDao.isMyFriend("20004"));
	}

	@Test
	public void searchListsMatchesAndFindsAStrangerAndAGroup() {
		MainActivity main = LoginTest.logIn();
		contactsTab(main);
		main.findViewById(R.id.comm_search_edit).performClick();
		ContactSearchActivity search = follow(main);
		EditText edit = (EditText) search.findViewById(R.id.contact_search_edit);
		ListView results = (ListView) search.findViewById(R.id.contact_result_seacher);
		edit.setText("李");
		// Searching for "李" lists a 用户 header row and the one matching local contact.
		AppHarness.waitFor(() -> rows(results).equals(Arrays.asList("用户", "李华 数学学院")));
		edit.setText("钱进");
		AppHarness.waitFor(() -> search.findViewById(R.id.find_people).getVisibility() == View.VISIBLE);
		// For a name with no local match, the screen offers searches for people and for groups on
		// the server.
		assertTrue(texts(search).containsAll(Arrays.asList("找人：钱进", "找群：钱进")));
		search.findViewById(R.id.find_people).performClick();
		AppHarness.waitFor(() -> rows(results).size() == 1 && rows(results).get(0).startsWith("钱进"));
		results.performItemClick(null, 0, 0);
		AppHarness.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		ContactDetailActivity stranger = follow(search);
		assertTrue(texts(stranger).containsAll(Arrays.asList("钱进", "去加好友")));
		edit.setText("班级群");
		AppHarness.waitFor(() -> search.findViewById(R.id.find_group).getVisibility() == View.VISIBLE);
		search.findViewById(R.id.find_group).performClick();
		AppHarness.waitFor(() -> rows(results).size() == 1 && rows(results).get(0).contains("计科2401班级群"));
		results.performItemClick(null, 0, 0);
		// Tapping a group result starts an activity carrying the group's id.
		assertEquals("usergrp1", shadowOf(search).getNextStartedActivity().getStringExtra("groupId"));
		edit.setText("无此人");
		AppHarness.waitFor(() -> search.findViewById(R.id.find_people).getVisibility() == View.VISIBLE);
		search.findViewById(R.id.find_people).performClick();
		// A server search with no match reports it in a toast, with no result rows.
		AppHarness.waitFor(() -> "未找到相关联系人!".equals(LoginTest.toastText()));
	}

	/** The visible texts of each row of a list, joined per row. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		// A list with no adapter yet yields an empty list rather than failing.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
		}
		return out;
	}

	@Test
	public void afterTheLoginSyncTheBookCanBeReadFromAnotherThread() throws Exception {
		LoginTest.logIn();
		// The count runs on a new thread, and get waits at most 10 seconds, so a read that blocks
		// or throws fails the test.
		FutureTask<Integer> read = new FutureTask<>(() -> ContactDao.queryContactsByType("Friend").size());
		new Thread(read).start();
		assertEquals(2, read.get(10, TimeUnit.SECONDS).intValue());
	}

	/** Sends a command as the logged-in user and waits for its reply. */
	static void call(String command, Object... params) {
		Map<String, Object> data = new HashMap<>();
		// Parameters come in key and value pairs, with the key at even indices; an odd count would
		// throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			data.put((String) params[i], params[i + 1]);
		}
		// A one-element array lets the callback lambda set the flag, which a captured local
		// variable cannot be.
		boolean[] done = new boolean[1];
		ServerEngine.serverCall(command, data, (a, b, ok, c, d, e) -> done[0] = ok, false);
		// Only an ok reply sets the flag; a failed reply leaves it false and the wait goes on.
		AppHarness.waitFor(() -> done[0]);
	}
}
