package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupChatActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.NotificationDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.NotificationUnReaderActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.sendNotificationActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Group notices: sending one, who has read it; signing a public account's mass message. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	@Test
	public void aGroupNoticeShowsHowManyHaveNotReadItAndWho() throws Exception {
		Activity main = LoginTest.logIn();
		Activity groups = GroupTest.start(main, GroupChatActivity.class, new Intent());
		ListView list = (ListView) groups.findViewById(R.id.group_listView);
		list.performItemClick(null, GroupTest.rows(list).indexOf("计科2401班级群"), 0);
		MessageDetailViewActivity chat = follow(groups);
		chat.findViewById(R.id.layout_more_notice).performClick();
		sendNotificationActivity send = follow(chat);
		assertTrue(texts(send).toString(), texts(send).contains("3人"));
		((EditText) send.findViewById(R.id.send_notification)).setText("周五下午班会，请准时参加");
		send.findViewById(R.id.lin_common_right_function).performClick();
		assertTrue(send.isFinishing());
		waitFor(() -> "通知发送成功！".equals(LoginTest.toastText()));
		ListView rows = (ListView) chat.findViewById(R.id.load_listView);
		waitFor(() -> unread(rows).equals("2人未读"));
		Message notice = ChatMediaTest.last(chat);
		MessagingTest.as("20001", "signNoticeMass", "receiverId", "20001", "groupId", "usergrp1",
				"insCode", notice.getValue("insCode"));
		waitFor(() -> unread(rows).equals("1人未读"));

		View row = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		row.performClick();
		NotificationDetailActivity detail = follow(chat);
		assertTrue(texts(detail).toString(), texts(detail).containsAll(List.of("张明", "周五下午班会，请准时参加")));
		row.findViewById(R.id.message_unReader).performClick();
		NotificationUnReaderActivity readers = follow(chat);
		waitFor(() -> ((AdapterView<?>) readers.findViewById(R.id.readed_bottom_members)).getAdapter() != null);
		assertEquals(List.of("赵小红"), names(readers, R.id.unreader_bottom_members));
		assertEquals(List.of("王小明"), names(readers, R.id.readed_bottom_members));
	}

	@Test
	public void anAddedAccountsMessageToSignIsSignedWithItsButton() throws Exception {
		MainActivity main = AppsTest.toAppsTab();
		PublicNumInfoActivity info = Robolectric.buildActivity(PublicNumInfoActivity.class,
				AppDetailTest.detailOfActivityApp(main)).setup().get();
		assertEquals("添加成功", AppDetailTest.toastAfter(() -> info.findViewById(R.id.see_public).performClick()));
		ListView sessions = MessagingTest.messageTab(main, 1);
		assertTrue(MessagingTest.row(sessions, 0).containsAll(List.of("校园活动", "社团活动安全须知已发布，请阅读后签收。")));
		sessions.performItemClick(sessions.getChildAt(0), 0, 0);
		MessageDetailViewActivity chat = follow(main);
		waitFor(() -> signButton(chat).getText().toString().equals("点击签收"));
		signButton(chat).performClick();
		waitFor(() -> "签收成功！".equals(LoginTest.toastText()));
		assertEquals("已签收", signButton(chat).getText().toString());
		assertEquals("1", MessageDao.queryMessageBySessionId("p2p_PUB003").get(0).getValue("signState"));
	}

	static Button signButton(MessageDetailViewActivity chat) {
		ListView rows = (ListView) chat.findViewById(R.id.load_listView);
		return (Button) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows).findViewById(R.id.item_sign_btn);
	}

	/** The unread label of the chat's last row, bound afresh (binding asks the server again). */
	static String unread(ListView rows) {
		View row = rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
		TextView label = (TextView) row.findViewById(R.id.message_unReader);
		waitFor(() -> !label.getText().toString().equals("人未读"));
		return label.getText().toString();
	}

	static List<String> names(Activity a, int id) {
		AdapterView<?> list = (AdapterView<?>) a.findViewById(id);
		List<String> out = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}
}
