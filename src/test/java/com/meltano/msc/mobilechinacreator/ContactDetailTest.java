/*
 * Covers the contact-detail screen, reached in two ways: as a friend from a book of the contacts
 * tab, and as a stranger from search whose number is hidden. The helpers reuse ContactsTest's tab
 * and row readers and wait for asynchronously loaded rows before tapping. The first test then
 * dials, texts and deletes the friend, and checks that the deletion clears the friend flag and the
 * stored p2p session and lowers the friend count on the tab. The second test checks that neither
 * the dial nor the text button starts anything for a hidden number.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactSearchActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.PrivateGroupBookListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** A contact's details: profile, dialling, texting and deleting a friend. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** Opens the n-th group of the 通讯录 tab (0-based, below the header). */
	static void openGroup(ExpandableListView list, int n) {
		// Flat position n+1 skips the header row at position 0, so n=6 clicks position 7.
		list.performItemClick(null, n + 1, 0);
	}

	/** Taps the row of the list whose texts contain the text. */
	static void tapRow(ListView list, String text) {
		// Rows load asynchronously, so it waits for the text to appear anywhere in the list. It
		// then taps the first row containing the text and returns; if no row matches, it does
		// nothing.
		AppHarness.waitFor(() -> ContactsTest.rows(list).toString().contains(text));
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (ContactsTest.rows(list).get(i).contains(text)) {
				// A fresh view from the adapter is clicked directly, so the row's own click
				// listener runs rather than the list's item click.
				list.getAdapter().getView(i, null, list).performClick();
				return;
			}
		}
	}

	@Test
	public void theProfileDialsTextsAndDeletesTheFriend() throws Exception {
		MainActivity main = LoginTest.logIn();
		ExpandableListView tab = ContactsTest.contactsTab(main);
		// A p2p session with this contact is stored first, so the test can show that deleting the
		// friend also removes it.
		MessageSessionDao.insertMessageSeesion2DB("p2p_10002", "p2p", "10002", "李华", "你好", "", "1", new Date(), null);
		// Index 6 is the seventh group, listed in ContactsTest as 学院办公室通讯录.
		openGroup(tab, 6);
		PrivateGroupBookListActivity book = follow(main);
		tapRow((ListView) book.findViewById(R.id.student_listView), "李华");
		ContactDetailActivity detail = follow(book);
		// The office number arrives with the profile, so its appearance marks the detail as
		// loaded.
		AppHarness.waitFor(() -> texts(detail).contains("0731-88870002"));
		assertTrue(texts(detail).containsAll(java.util.Arrays.asList("李华", "教职工", "数学学院", "13800000002", "删除好友")));
		detail.findViewById(R.id.call_phone).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());
		// The clock moves on a second before the next tap.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		detail.findViewById(R.id.send_notice).performClick();
		assertEquals("smsto:13800000002", shadowOf(detail).getNextStartedActivity().getDataString());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		detail.findViewById(R.id.delete_friend_btn).performClick();
		AppHarness.latestDialog().findViewById(R.id.btn_ok).performClick();
		AppHarness.waitFor(detail::isFinishing);
		// Once the deletion is confirmed, the detail finishes and starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals("删除好友成功", LoginTest.toastText());
		assertFalse(ContactDao.isMyFriend("10002"));
		assertNull(MessageSessionDao.queryMsgSessionById("p2p_10002"));
		// The friends group drops from the two entries ContactsTest expects after login to one.
		AppHarness.waitFor(() -> ContactsTest.groups(tab).get(0).equals("我的好友(1)"));
	}

	@Test
	public void aHiddenNumberIsNeitherDialledNorTexted() {
		MainActivity main = LoginTest.logIn();
		// Called only for its wait, so the contact data is loaded before searching.
		ContactsTest.contactsTab(main);
		main.findViewById(R.id.comm_search_edit).performClick();
		ContactSearchActivity search = follow(main);
		((EditText) search.findViewById(R.id.contact_search_edit)).setText("钱伟");
		AppHarness.waitFor(() -> search.findViewById(R.id.find_people).getVisibility() == View.VISIBLE);
		search.findViewById(R.id.find_people).performClick();
		ListView results = (ListView) search.findViewById(R.id.contact_result_seacher);
		AppHarness.waitFor(() -> ContactsTest.rows(results).size() == 1);
		// The single stranger result is tapped, and the next line waits until it has started the
		// detail.
		results.performItemClick(null, 0, 0);
		AppHarness.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		ContactDetailActivity stranger = follow(search);
		// The hidden number is shown as 保密, and neither button below starts an activity.
		assertTrue(texts(stranger).containsAll(java.util.Arrays.asList("钱伟", "保密")));
		stranger.findViewById(R.id.call_phone).performClick();
		assertNull(shadowOf(stranger).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		stranger.findViewById(R.id.send_notice).performClick();
		assertNull(shadowOf(stranger).getNextStartedActivity());
	}
}
