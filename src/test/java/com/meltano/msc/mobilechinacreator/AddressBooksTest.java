/*
 * Drives the address books opened from the contacts tab end to end in Robolectric, and each test
 * starts from a fresh login. book opens a book by its position in the tab, choose completes one
 * round trip through a list picker opened for a result, and names turns list rows into person
 * names. The tests press filter buttons, pick values and check which names remain. They also cover
 * search screens, detail pages, paging to the end, leaving a private book and a swipe that closes
 * a picker. Many checks use waitFor because a list may fill only after the click returns.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.ContactDetailTest.openGroup;
import static com.meltano.msc.mobilechinacreator.ContactDetailTest.tapRow;
import static com.meltano.msc.mobilechinacreator.ContactsTest.groups;
import static com.meltano.msc.mobilechinacreator.ContactsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.ui.activity.contact.CampusAddressBookActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.CampusInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactPrivateActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactStudentActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.LevelLinkActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.LevelLinkInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.PrivateGroupBookListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.SearchCampusAddressActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

/** The books opened from the 通讯录 tab: my students, the middle-cadre, campus and private books. */
@RunWith(RobolectricTestRunner.class)
public class AddressBooksTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** Opens the n-th book of the tab of a freshly logged-in user. */
	static <T extends Activity> T book(int n) {
		MainActivity main = LoginTest.logIn();
		// The position counts the groups of the tab's expandable list, so reordering that list
		// changes which book each test opens.
		openGroup(ContactsTest.contactsTab(main), n);
		return follow(main);
	}

	/** In the picker the activity opened for a result, taps the row showing the text and hands the result back. */
	static void choose(Activity from, int listId, String text) {
		// Read before follow so that the original request intent can be handed back to
		// receiveResult at the end.
		ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
		Activity picker = follow(from);
		ListView list = (ListView) picker.findViewById(listId);
		AppHarness.waitFor(() -> rows(list).contains(text));
		int i = rows(list).indexOf(text);
		// Passes a real row view built by the adapter, with the position and id both set to the
		// row index.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// A pick must close the picker; its result code and intent are then delivered to the
		// caller as if the picker had returned normally.
		assertTrue(picker.isFinishing());
		shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The names of the person rows of a list (letter headers left out). */
	static List<String> names(ListView list) {
		List<String> out = new java.util.ArrayList<>();
		for (String row : rows(list)) {
			// Rows of one character are the letter headers; a person row keeps only the text
			// before its first space, so "李华 数学学院" gives "李华".
			if (row.length() > 1) {
				out.add(row.split(" ")[0]);
			}
		}
		return out;
	}

	@Test
	public void myStudentsAreFilteredByGradeMajorAndClass() {
		ContactStudentActivity students = book(3);
		ListView list = (ListView) students.findViewById(R.id.student_listView);
		assertEquals("2024级", ((TextView) students.findViewById(R.id.common_title_view)).getText().toString());
		assertEquals(Arrays.asList("王小明", "赵小红"), names(list));
		students.findViewById(R.id.common_title_view).performClick();
		// Switching the grade to 2023 leaves one student, and the later major and class picks
		// match that same student, so the list stays as it is.
		choose(students, R.id.student_detail_list, "2023");
		assertEquals(Arrays.asList("孙丽"), names(list));
		students.findViewById(R.id.click_contact_profession).performClick();
		choose(students, R.id.student_detail_list, "软件工程");
		students.findViewById(R.id.click_contact_class).performClick();
		choose(students, R.id.student_detail_list, "软工2301班");
		assertEquals(Arrays.asList("孙丽"), names(list));
		// The picked values also appear among the screen's texts, with the grade shown under the
		// 我的学生 path.
		assertTrue(texts(students).containsAll(Arrays.asList("我的学生>2023级", "软件工程", "软工2301班")));
	}

	@Test
	public void theMiddleCadreBookFiltersByInstitutionAndUnitAndShowsDetails() {
		LevelLinkActivity level = book(4);
		ListView list = (ListView) level.findViewById(R.id.student_listView);
		assertEquals(Arrays.asList("陈建国", "刘芳", "周强"), names(list));
		level.findViewById(R.id.click_contact_profession_layout).performClick();
		// Each filter narrows the list: 校机关 drops 周强, and 学生工作处 then leaves only 刘芳.
		choose(level, R.id.student_detail_list, "校机关");
		assertEquals(Arrays.asList("陈建国", "刘芳"), names(list));
		level.findViewById(R.id.click_contact_class_layout).performClick();
		choose(level, R.id.student_detail_list, "学生工作处");
		assertEquals(Arrays.asList("刘芳"), names(list));
		tapRow(list, "刘芳");
		LevelLinkInfoActivity info = follow(level);
		// Waits for the phone number to appear, then checks the other detail fields of the same
		// person.
		AppHarness.waitFor(() -> texts(info).contains("13700000002"));
		assertTrue(texts(info).containsAll(Arrays.asList("刘芳", "副处长", "0731-88860002", "liuf@campus.example")));
	}

	@Test
	public void swipingTheMiddleCadrePickerAwayKeepsTheBook() {
		LevelLinkActivity level = book(4);
		ListView list = (ListView) level.findViewById(R.id.student_listView);
		level.findViewById(R.id.click_contact_profession_layout).performClick();
		ShadowActivity.IntentForResult request = shadowOf(level).peekNextStartedActivityForResult();
		Activity picker = follow(level);
		View decor = picker.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// A drag from the left edge to the right edge at the same height within 100 ms, dispatched
		// to the picker's whole window.
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 200, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, decor.getWidth() - 5, 200, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, decor.getWidth() - 5, 200, 0));
		assertTrue(picker.isFinishing());
		shadowOf(level).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Closing the picker this way must not close the book behind it or change its list.
		assertFalse(level.isFinishing());
		assertEquals(Arrays.asList("陈建国", "刘芳", "周强"), names(list));
	}

	@Test
	public void theCampusBookPicksUnitAndDepartmentSearchesAndShowsAMember() {
		CampusAddressBookActivity campus = book(5);
		ListView list = (ListView) campus.findViewById(R.id.student_listView);
		assertEquals(Arrays.asList("李华", "张明"), names(list));
		campus.findViewById(R.id.click_contact_profession_layout).performClick();
		choose(campus, R.id.student_detail_list, "示例大学");
		// Picking the unit reloads the list, so the wait lasts until the list again holds two
		// names.
		AppHarness.waitFor(() -> names(list).size() == 2);
		campus.findViewById(R.id.click_contact_class_layout).performClick();
		Activity departments = follow(campus);
		ExpandableListView orgs = (ExpandableListView) departments.findViewById(R.id.org_list);
		AppHarness.waitFor(() -> groups(orgs).contains("数学学院"));
		// Clicks the group row itself, and the second argument is the flat position of 数学学院 in the
		// expandable list.
		orgs.performItemClick(null, groups(orgs).indexOf("数学学院"), 0);
		assertTrue(departments.isFinishing());
		shadowOf(campus).receiveResult(departments.getIntent(), shadowOf(departments).getResultCode(),
				shadowOf(departments).getResultIntent());
		// Once the chosen department comes back, the book narrows to its one member, 李华.
		AppHarness.waitFor(() -> names(list).equals(Arrays.asList("李华")));
		assertEquals("数学学院", ((TextView) campus.findViewById(R.id.click_contact_class)).getText().toString());

		campus.findViewById(R.id.comm_search_edit).performClick();
		SearchCampusAddressActivity search = follow(campus);
		((EditText) search.findViewById(R.id.comm_search_edit)).setText("zhang");
		ListView found = (ListView) search.findViewById(R.id.student_detail_list);
		AppHarness.waitFor(() -> names(found).equals(Arrays.asList("张明")));

		tapRow(list, "李华");
		CampusInfoActivity info = follow(campus);
		ListView details = (ListView) info.findViewById(R.id.listview);
		AppHarness.waitFor(() -> rows(details).contains("移动电话 13800000002"));
		assertTrue(rows(details).containsAll(Arrays.asList("单位 数学学院", "电子邮箱 lihua@campus.example")));
		// Clicking the phone row must start the dialer with that number as a tel: URI rather than
		// place the call.
		details.getAdapter().getView(rows(details).indexOf("移动电话 13800000002"), null, details).performClick();
		Intent dial = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());
	}

	@Test
	public void aPrivateBookPagesToItsEndAndCanBeLeft() {
		ContactPrivateActivity book = book(7);
		ListView list = (ListView) book.findViewById(R.id.student_listView);
		AppHarness.waitFor(() -> names(list).equals(Arrays.asList("王小明", "张明")));
		View pull = book.findViewById(R.id.pull_push_layout);
		long t = SystemClock.uptimeMillis();
		// A touch that drags 200 pixels up the pull layout asks for the next page; with no pages
		// left, the book shows 已无更多数据.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100, 0));
		AppHarness.waitFor(() -> "已无更多数据".equals(LoginTest.toastText()));
		// The right title button asks to leave the book, and confirming the dialog closes the book
		// with a toast.
		book.findViewById(R.id.lin_common_right_function).performClick();
		AppHarness.latestDialog().findViewById(R.id.btn_ok).performClick();
		AppHarness.waitFor(book::isFinishing);
		assertEquals("您已退出该通讯录", LoginTest.toastText());
		// A new main screen reloads the contacts tab, which must no longer list the left book
		// under any member count.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		ExpandableListView tab = ContactsTest.contactsTab(again);
		AppHarness.waitFor(() -> !groups(tab).contains("篮球队(2)"));
		assertFalse(groups(tab).toString().contains("篮球队"));
	}

	@Test
	public void aGroupedPrivateBookFiltersByGroup() {
		PrivateGroupBookListActivity book = book(6);
		ListView list = (ListView) book.findViewById(R.id.student_listView);
		// The book starts with four people across its groups.
		AppHarness.waitFor(() -> names(list).size() == 4);
		book.findViewById(R.id.layout_right).performClick();
		choose(book, R.id.student_detail_list, "学生");
		// Picking the 学生 group keeps its two members and puts the group name on the right tab.
		AppHarness.waitFor(() -> names(list).equals(Arrays.asList("王小明", "赵小红")));
		assertEquals("学生", ((TextView) book.findViewById(R.id.tv_right_tab)).getText().toString());
	}

	@Test
	public void aGroupedPrivateBookSearchesThePickedGroup() {
		PrivateGroupBookListActivity book = book(6);
		ListView list = (ListView) book.findViewById(R.id.student_listView);
		AppHarness.waitFor(() -> names(list).size() == 4);
		book.findViewById(R.id.layout_right).performClick();
		choose(book, R.id.student_detail_list, "学生");
		book.findViewById(R.id.comm_search_edit).performClick();
		Activity search = follow(book);
		((EditText) search.findViewById(R.id.contact_search_edit)).setText("明");
		ListView found = (ListView) search.findViewById(R.id.contact_result_seacher);
		// The adapter check avoids reading rows before the result list has an adapter.
		AppHarness.waitFor(() -> found.getAdapter() != null && rows(found).toString().contains("王小明"));
		// 张明 matches the query 明 but is outside the 学生 group picked above, so finding him would
		// mean the search ignored the group.
		assertFalse(rows(found).toString(), rows(found).toString().contains("张明"));
	}
}
