/*
 * Drives the app's group notices and a public account's message to sign through Robolectric,
 * checking screens, toasts, stored messages and what the server reports. The first test sends a
 * notice as 10001 and then switches to 20001 while keeping the same main activity, so the unread
 * count and the reader lists are seen from both sides. The second test checks that 20001 is
 * refused the notice button and that a send which fails is shown to the user and marked in the
 * stored message. The third adds an account and signs its message. The helpers classGroup, unread
 * and signButton find the chat and its newest row for each test.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.ui.activity.contact.DiscussGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupChatActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.NotificationDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.NotificationUnReaderActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.sendNotificationActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Group notices: sending one, who has read it; signing a public account's mass message. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	@Before
	public void setUp() throws Exception {
		// A throwaway MessagingTest instance is built only to run its @Before; nothing else from
		// that instance is kept.
		new MessagingTest().setUp(); // and 10001 has received what the tests before left
	}

	/** Opens 计科2401班级群's chat from the group list. */
	static MessageDetailViewActivity classGroup(Activity main) {
		Activity groups = GroupTest.start(main, GroupChatActivity.class, new Intent());
		ListView list = (ListView) groups.findViewById(R.id.group_listView);
		// The position comes from the row texts, so the test does not depend on the order the
		// group list loads in.
		list.performItemClick(null, GroupTest.rows(list).indexOf("计科2401班级群"), 0);
		// follow returns the chat activity that the item click started.
		return follow(groups);
	}

	@Test
	public void aGroupNoticeShowsHowManyHaveNotReadItAndWho() throws Exception {
		Activity main = LoginTest.logIn();
		MessageDetailViewActivity chat = classGroup(main);
		chat.findViewById(R.id.layout_more_notice).performClick();
		sendNotificationActivity send = follow(chat);
		// The send screen shows the group's member count before anything is typed.
		assertTrue(texts(send).toString(), texts(send).contains("3人"));
		((EditText) send.findViewById(R.id.send_notification)).setText("周五下午班会，请准时参加");
		// The right title-bar button sends the notice. The screen is already finishing when this
		// returns, but the toast and the unread count arrive later, hence the waits.
		send.findViewById(R.id.lin_common_right_function).performClick();
		assertTrue(send.isFinishing());
		waitFor(() -> "通知发送成功！".equals(LoginTest.toastText()));
		// Of the three members counted above, the two who are not the sender have not yet read the
		// notice.
		waitFor(() -> unread(chat).equals("2人未读"));
		// findFirst().get() throws if no notice was stored for the session, so the test fails if
		// the notice is missing as well as if it is marked wrong.
		assertEquals("true", MessageDao.queryMessageBySessionId("p2g_usergrp1").stream()
				.filter(m -> "notice".equals(m.mediaType)).findFirst().get().getValue("isSucceed"));

		ChatMediaTest.logInAs("20001", "333333"); // 王小明 opens the group's chat and so reads it
		MessageDetailViewActivity theirs = classGroup(main);
		// Brings the notice into 20001's chat list before the count is read.
		ChatMediaTest.pullHistory(theirs, "notice");
		// With 王小明 now a reader, the count falls from 2 to 1.
		waitFor(() -> unread(theirs).equals("1人未读"));
		ListView rows = (ListView) theirs.findViewById(R.id.load_listView);
		// The last adapter position is the newest message, the notice. Binding it through getView
		// gives a fresh row instead of a possibly stale child on screen.
		View row = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		row.performClick();
		NotificationDetailActivity detail = follow(theirs);
		assertTrue(texts(detail).toString(), texts(detail).containsAll(List.of("张明", "周五下午班会，请准时参加")));
		// The unread label on the same row opens the list of who has and has not read the notice.
		row.findViewById(R.id.message_unReader).performClick();
		NotificationUnReaderActivity readers = follow(theirs);
		// The read list gets an adapter only once the reply has come, so both lists are read after
		// that point.
		waitFor(() -> ((AdapterView<?>) readers.findViewById(R.id.readed_bottom_members)).getAdapter() != null);
		assertEquals(List.of("赵小红"), ScheduleTest.rows(readers, R.id.unreader_bottom_members));
		assertEquals(List.of("王小明"), ScheduleTest.rows(readers, R.id.readed_bottom_members));
	}

	@Test
	public void onlyUsersWithNoticesOpenMaySendOneAndAFailedSendIsToldAndMarked() throws Exception {
		Activity main = LoginTest.logIn();
		ChatMediaTest.logInAs("20001", "333333");
		MessageDetailViewActivity student = classGroup(main);
		// Each call removes one recorded start. The loop empties what opening the chat left, so
		// the null check after the tap sees only what the tap started.
		while (shadowOf(student).getNextStartedActivity() != null) {
			// only what the tap starts counts
		}
		student.findViewById(R.id.layout_more_notice).performClick();
		assertEquals("功能尚未开放，敬请期待!", LoginTest.toastText());
		// For 20001 the tap only shows the toast and opens no send screen.
		assertEquals(null, shadowOf(student).getNextStartedActivity());

		ChatMediaTest.logInAs("10001", "111111");
		// The send to this discussion group is expected to fail after this call.
		MessagingTest.as("10002", "dropGrp", "groupId", "usergrp2");
		Activity discuss = GroupTest.start(main, DiscussGroupActivity.class, new Intent());
		ListView list = (ListView) discuss.findViewById(R.id.discuss_listView);
		list.performItemClick(null, GroupTest.rows(list).indexOf("教学讨论组"), 0);
		MessageDetailViewActivity gone = follow(discuss);
		gone.findViewById(R.id.layout_more_notice).performClick();
		sendNotificationActivity send = follow(gone);
		((EditText) send.findViewById(R.id.send_notification)).setText("下周教研活动取消");
		send.findViewById(R.id.lin_common_right_function).performClick();
		waitFor(() -> "通知发送失败，请检查网络！".equals(LoginTest.toastText()));
		// get(0) is the first stored message of the session, the failed notice, marked "false".
		assertEquals("false", MessageDao.queryMessageBySessionId("p2g_usergrp2").get(0).getValue("isSucceed"));
	}

	@Test
	public void anAddedAccountsMessageToSignIsSignedWithItsButton() throws Exception {
		MainActivity main = AppsTest.toAppsTab();
		// The account's info screen is built directly from the intent the app detail helper gives,
		// not reached by a tap.
		PublicNumInfoActivity info = Robolectric.buildActivity(PublicNumInfoActivity.class,
				AppDetailTest.detailOfActivityApp(main)).setup().get();
		assertEquals("添加成功", AppDetailTest.toastAfter(() -> info.findViewById(R.id.see_public).performClick()));
		ListView sessions = MessagingTest.messageTab(main, 1);
		assertTrue(MessagingTest.row(sessions, 0).containsAll(List.of("校园活动", "社团活动安全须知已发布，请阅读后签收。")));
		// Tapping session row 0 opens the account's chat through follow(main).
		sessions.performItemClick(sessions.getChildAt(0), 0, 0);
		MessageDetailViewActivity chat = follow(main);
		waitFor(() -> signButton(chat).getText().toString().equals("点击签收"));
		signButton(chat).performClick();
		waitFor(() -> "签收成功！".equals(LoginTest.toastText()));
		ListView rows = (ListView) chat.findViewById(R.id.load_listView);
		// Unlike signButton's freshly bound view, this is the on-screen row's button, the one a
		// user would press again.
		Button shown = (Button) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.item_sign_btn);
		waitFor(() -> shown.getText().toString().equals("已签收"));
		int toasts = ShadowToast.shownToastCount();
		// If a second sign request were sent, another toast would be counted after the one-second
		// pause.
		shown.performClick(); // the row's button, once signed, does no more
		MessagingTest.pause(1000);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// The stored message of the account's session keeps signState "1" after signing.
		assertEquals("1", MessageDao.queryMessageBySessionId("p2p_PUB003").get(0).getValue("signState"));
	}

	static Button signButton(MessageDetailViewActivity chat) {
		ListView rows = (ListView) chat.findViewById(R.id.load_listView);
		// The newest row is bound afresh on each call, so repeated waits see the label change as
		// replies arrive.
		return (Button) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.item_sign_btn);
	}

	/** The unread label of the chat's last row, bound afresh (binding asks the server again). */
	static String unread(MessageDetailViewActivity chat) {
		ListView rows = (ListView) chat.findViewById(R.id.load_listView);
		View row = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		TextView label = (TextView) row.findViewById(R.id.message_unReader);
		// A freshly bound label reads "人未读" with no number until the server's count arrives.
		// Waiting for any other text makes sure the returned label holds the count.
		waitFor(() -> !label.getText().toString().equals("人未读"));
		return label.getText().toString();
	}
}
