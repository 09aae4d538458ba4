/*
 * Robolectric tests for the friend screens. Each test logs in as a seeded account and drives the
 * real activities: searching and asking, accepting a request from the message tab, trading a
 * six-digit face-to-face number, and limiting who may ask. open builds any screen through its full
 * lifecycle from an explicit Intent. ask chains the search screen, a tap on the found row and the
 * verification screen. send returns the text of the first toast shown after its click. Most steps
 * poll with waitFor, because results such as search rows, started screens and toasts appear after
 * the click that causes them.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static com.meltano.msc.mobilechinacreator.LoginTest.toastText;
import static com.meltano.msc.mobilechinacreator.ScheduleTest.logInAs;
import static com.meltano.msc.mobilechinacreator.ScheduleTest.rowOf;
import static com.meltano.msc.mobilechinacreator.ScheduleTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.FaceAddFriendActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.FriendSettingActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.FriendVerifyListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.SearcherFriendActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.VertifyFriendActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** Finding and asking friends, answering requests, face-to-face numbers and the friend settings. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	static <T extends Activity> T open(Activity from, Class<T> screen) {
		// setup() takes the activity through create, start and resume, so its views and listeners
		// exist on return. The caller is only the Intent's context, and no extras pass from it to
		// the new screen.
		return Robolectric.buildActivity(screen, new Intent(from, screen)).setup().get();
	}

	/** Opens the 信息 tab, whose check-in brings the waiting requests, and taps the conversation of that title. */
	static <T extends Activity> T fromMessageTab(Activity main, String title) {
		((android.widget.TabHost) main.findViewById(R.id.main_tabhost)).setCurrentTab(1);
		// The conversation list is read once tab 1 is current; the later waits and clicks assume
		// that tab's list is loaded.
		ListView list = (ListView) main.findViewById(R.id.load_listView_message);
		// The adapter is null until the list first loads, so it is checked before the rows are
		// read.
		waitFor(() -> list.getAdapter() != null && GroupTest.rows(list).contains(title));
		list.performItemClick(null, rowOf(list, title), 0);
		return follow(main);
	}

	/** Searches in 添加好友 and opens the user found under the name. */
	static VertifyFriendActivity ask(Activity main, String keyword, String name) {
		SearcherFriendActivity search = open(main, SearcherFriendActivity.class);
		((EditText) search.findViewById(R.id.friend_search)).setText(keyword);
		search.findViewById(R.id.search_frinded).performClick();
		ListView list = (ListView) search.findViewById(R.id.listview_friend);
		// Search results arrive after the click, so the row is waited for before its position is
		// looked up.
		waitFor(() -> rows(search, R.id.listview_friend).contains(name));
		list.performItemClick(null, rowOf(list, name), 0);
		// peekNextStartedActivity leaves the queued start in place, so follow can still take the
		// verification screen afterwards.
		waitFor(() -> org.robolectric.Shadows.shadowOf(search).peekNextStartedActivity() != null);
		return follow(search);
	}

	static String send(VertifyFriendActivity v, String message) {
		((EditText) v.findViewById(R.id.to_friend_message)).setText(message);
		// The toast count is taken before the click, and the wait needs it to grow. Without that,
		// a toast from an earlier send with the same text would pass the wait at once.
		int toasts = ShadowToast.shownToastCount();
		// The main looper's clock moves on one second before the click, which runs the delayed
		// tasks posted so far.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		v.findViewById(R.id.add_friend_btn).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		return toastText();
	}

	@Test
	public void searchingFindsUsersAndAsksThemWithAMessage() {
		Activity main = LoginTest.logIn();
		SearcherFriendActivity search = open(main, SearcherFriendActivity.class);
		// With the search box still empty, the warning toast comes back without any wait.
		search.findViewById(R.id.search_frinded).performClick();
		assertEquals("请输入学工号或者姓名！", toastText());
		((EditText) search.findViewById(R.id.friend_search)).setText("没有这个人");
		search.findViewById(R.id.search_frinded).performClick();
		waitFor(() -> "未找到相关联系人!".equals(toastText()));

		// 张明 is the account logIn signs in as, so asking him is refused as asking oneself.
		assertEquals("不能添加自己为好友！", send(ask(main, "张明", "张明(教职工)"), "你好"));
		// A search by the number 10002 finds 李华, who is already among 10001's friends.
		assertEquals("李华已经在'我的好友'之中！", send(ask(main, "10002", "李华(教职工)"), "你好"));
		VertifyFriendActivity v = ask(main, "赵小红", "赵小红(学生)");
		// The same verification screen is reused: the empty message is refused and leaves it open,
		// and the next send succeeds and closes it.
		assertEquals("好友验证消息不能为空！", send(v, ""));
		assertEquals("发送好友验证消息成功", send(v, "我是张老师"));
		assertTrue(v.isFinishing());
	}

	@Test
	public void aSearchWithNoMatchLeavesTheShownUsersOpenable() {
		SearcherFriendActivity search = open(LoginTest.logIn(), SearcherFriendActivity.class);
		EditText box = (EditText) search.findViewById(R.id.friend_search);
		box.setText("赵小红");
		search.findViewById(R.id.search_frinded).performClick();
		waitFor(() -> rows(search, R.id.listview_friend).contains("赵小红(学生)"));
		box.setText("没有这个人");
		search.findViewById(R.id.search_frinded).performClick();
		waitFor(() -> "未找到相关联系人!".equals(toastText()));
		ListView list = (ListView) search.findViewById(R.id.listview_friend);
		list.performItemClick(null, rowOf(list, "赵小红(学生)"), 0);
		waitFor(() -> org.robolectric.Shadows.shadowOf(search).peekNextStartedActivity() != null);
		VertifyFriendActivity v = follow(search);
		assertEquals("赵小红", ((TextView) v.findViewById(R.id.friendName)).getText().toString());
	}

	@Test
	public void acceptingARequestMakesBothFriends() throws Exception {
		send(ask(LoginTest.logIn(), "20002", "赵小红(学生)"), "我是张老师");
		// 20002 opens the 好友验证 conversation from his message tab, which loads the request sent
		// just before.
		FriendVerifyListActivity list = fromMessageTab(logInAs("20002", "444444"), "好友验证");
		assertTrue(rows(list, R.id.listview_friend_request).containsAll(java.util.List.of("张明（教职工）", "通过")));
		ListView lv = (ListView) list.findViewById(R.id.listview_friend_request);
		// The pending 通过 buttons are counted first, so the assertion after accepting shows exactly
		// one request left the list. For example, 2 pending before gives 1 after.
		int asked = java.util.Collections.frequency(rows(list, R.id.listview_friend_request), "通过");
		// A row view is made from the adapter for 张明's request, and its accept button is clicked
		// directly.
		lv.getAdapter().getView(rowOf(lv, "张明（教职工）"), null, lv).findViewById(R.id.acccept).performClick();
		waitFor(() -> "添加好友成功".equals(toastText()));
		assertEquals(asked - 1, java.util.Collections.frequency(rows(list, R.id.listview_friend_request), "通过"));
		// isMyFriend is checked for both sides, before and after logging in as 10001, which shows
		// that accepting adds the friendship for both users.
		assertTrue(ContactDao.isMyFriend("10001"));

		logInAs("10001", "111111");
		assertTrue(ContactDao.isMyFriend("20002"));
	}

	@Test
	public void aFaceToFaceNumberMakesFriendsAndAWrongOneIsRefused() throws Exception {
		FaceAddFriendActivity mine = open(logInAs("10002", "222222"), FaceAddFriendActivity.class);
		mine.findViewById(R.id.creatorcode).performClick();
		TextView number = (TextView) mine.findViewById(R.id.show_txt_tv);
		// The code is ready once the shown number has six characters and the button label counts
		// down in seconds.
		waitFor(() -> number.length() == 6);
		waitFor(() -> ((TextView) mine.findViewById(R.id.creatorcode)).getText().toString().endsWith("秒"));

		FaceAddFriendActivity theirs = open(logInAs("20002", "444444"), FaceAddFriendActivity.class);
		theirs.findViewById(R.id.writecode).performClick();
		EditText code = (EditText) theirs.findViewById(R.id.write_edittext);
		// The one-digit code 1 is refused first; the looper is advanced before each attempt, as in
		// send.
		code.setText("1");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		theirs.findViewById(R.id.add_btn).performClick();
		waitFor(() -> "验证码错误或已失效".equals(toastText()));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The number 10002 made is copied into 20002's field, and adding then succeeds and closes
		// the screen.
		code.setText(number.getText());
		theirs.findViewById(R.id.add_btn).performClick();
		waitFor(theirs::isFinishing);
		assertEquals("添加好友成功", toastText());
		assertTrue(ContactDao.isMyFriend("10002"));
	}

	@Test
	public void theFriendSettingsDecideWhoMayAsk() {
		FriendSettingActivity settings = open(logInAs("20001", "333333"), FriendSettingActivity.class);
		android.widget.CheckBox teachers = (android.widget.CheckBox) settings.findViewById(R.id.agree_all_checkbox);
		// For 20001 the box starts ticked; unticking it and saving stores friendRange as S.
		assertTrue(teachers.isChecked());
		teachers.setChecked(false);
		settings.findViewById(R.id.query).performClick();
		waitFor(() -> "设置成功".equals(toastText()));
		assertEquals("S", DE.getGlobalVar("friendRange"));

		// After that change, the teacher account 10001 is refused when it asks 20001.
		VertifyFriendActivity v = ask(logInAs("10001", "111111"), "20001", "王小明(学生)");
		assertEquals("对方暂未打开好友添加功能！", send(v, "你好"));
		// 20002 is not refused by the new setting; the reply for that pair is the already-friends
		// message.
		assertEquals("王小明已经在'我的好友'之中！", send(ask(logInAs("20002", "444444"), "20001", "王小明(学生)"), "你好"));
	}
}
