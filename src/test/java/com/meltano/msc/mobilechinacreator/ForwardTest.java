/*
 * Robolectric tests that drive message forwarding end to end. A Message is built the way a chat's
 * long-press menu would pass it, handed to the member picker or the group list, and sent, and the
 * test then waits for the success toast. The static helpers build on one another: picker logs in
 * and opens the picker, searchAndTick goes from that picker into its search screen, and
 * receivedBy20001 checks from the receiver's side. The receiver's check opens his p2p chat and
 * pulls it down until the forwarded text appears.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.GroupTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberSearchActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.DiscussGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Forwarding a message from a chat to people (member picker) and to a group (group list). */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

	@Before
	public void setUp() throws Exception {
		// JUnit runs this before every test, so each test logs in again from the state
		// AppHarness.setUp leaves rather than carrying screens over from another test.
		AppHarness.setUp();
	}

	/** The user pulls the chat down to load what the server holds. */
	static void pullDown(Activity chat) {
		android.view.ViewGroup pull = (android.view.ViewGroup) chat.findViewById(R.id.message_center_pull_push_layout);
		// A press at (10,10) and a move to (10,200) ten milliseconds later make a 190-pixel
		// downward drag. The events go straight to onInterceptTouchEvent, the hook a parent layout
		// uses to take over a drag from its children.
		pull.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 200, 0));
	}

	/** 10001 logs in and forwards the message: the member picker that the chat's long-press menu opens. */
	static AddMemberContactActivity picker(Message message) throws Exception {
		Activity main = LoginTest.logIn();
		// The type is set before start creates the picker, so it is already in place when the
		// picker reads its state; the forwarding test then expects the picker's title to be 消息转发.
		DE.setAddMemberType("messageTransfer");
		// The message travels to the picker as the "message" extra.
		AddMemberContactActivity picker = start(main, AddMemberContactActivity.class, new Intent().putExtra("message", message));
		unhook(picker);
		return picker;
	}

	/** Opens the picker's search, looks the name up and ticks it. */
	static AddMemberSearchActivity searchAndTick(AddMemberContactActivity picker, String name) throws Exception {
		picker.findViewById(R.id.et_comm_search).performClick();
		// The screen opened by clicking the search field is taken from the picker with
		// AppHarness.follow.
		AddMemberSearchActivity search = AppHarness.follow(picker);
		unhook(search);
		((EditText) search.findViewById(R.id.et_comm_search)).setText(name);
		// The name is typed into the search box before tick runs, so the search list already holds
		// the row being ticked.
		tick((ListView) search.findViewById(R.id.lv_search), name);
		return search;
	}

	/** 王小明 (20001) logs in and pulls his chat with 10001 until it shows the text; returns his main screen. */
	static Activity receivedBy20001(String text) throws Exception {
		Activity other = as("20001", "333333");
		// These extras open the p2p chat recorded as Friend_10001, which is where a forward from
		// 10001 lands.
		MessageDetailViewActivity chat = start(other, MessageDetailViewActivity.class, new Intent()
				.putExtra("sessionType", "p2p").putExtra("messtype", "2").putExtra("record_DB_ID", "Friend_10001")
				.putExtra("recordID", "10001"));
		pullDown(chat);
		// The rows are joined into one string, so the wait ends once any row contains the text as
		// a substring, not only when a row equals it exactly.
		AppHarness.waitFor(() -> rows((ListView) chat.findViewById(R.id.load_listView)).toString().contains(text));
		return other;
	}

	@Test
	public void forwardedMessagesReachThePeopleAndTheGroupPicked() throws Exception {
		// The messages as the chats hold them, with the extras the chat's long-press menu passes.
		Message fromLi = new Message("10002", "usergrp2", "p2g", "text", "明天上午开会", null, new Date());
		// The first half forwards to a person through the picker; the second half forwards to a
		// group through GroupListActivity.
		AddMemberContactActivity picker = picker(fromLi);
		// The 消息转发 title shows the picker opened in forwarding mode.
		assertEquals("消息转发", text(picker, R.id.common_title_view));
		tick(picker, "王小明");
		picker.findViewById(R.id.tv_add_member).performClick();
		AppHarness.waitFor(() -> "转发成功！".equals(toast()));
		// A success must also broadcast FINISH_ACTIVITY, and this check scans every broadcast the
		// application has sent during the test.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "FINISH_ACTIVITY".equals(i.getAction())));

		Message inGroup = new Message("20002", "usergrp1", "p2g", "text", "班会改到周五", null, new Date());
		// The group list gets the same title and message extras that the picker received.
		GroupListActivity groups = start(picker, GroupListActivity.class,
				new Intent().putExtra("title", "消息转发").putExtra("message", inGroup));
		ListView list = (ListView) groups.findViewById(R.id.group_list);
		// The row is taken from the adapter at the index of 教学讨论组 and clicked as a view, which
		// selects that group without an item click on the list.
		list.getAdapter().getView(rows(list).indexOf("教学讨论组"), null, list).performClick();
		// Once a group is selected, the right-hand button reads 发送.
		assertEquals("发送", text(groups, R.id.tv_add_member));
		groups.findViewById(R.id.tv_add_member).performClick();
		// The group screen closes itself after a successful send, so the toast is read only after
		// it is finishing.
		AppHarness.waitFor(groups::isFinishing);
		assertEquals("转发成功！", toast());

		// Both forwards are then checked from 20001's side: first the p2p text, then the group
		// text inside 教学讨论组.
		Activity other = receivedBy20001("明天上午开会");
		DiscussGroupActivity discuss = start(other, DiscussGroupActivity.class, new Intent());
		ListView chats = (ListView) discuss.findViewById(R.id.discuss_listView);
		chats.performItemClick(null, rows(chats).indexOf("教学讨论组"), 0);
		MessageDetailViewActivity groupChat = AppHarness.follow(discuss);
		pullDown(groupChat);
		ListView saidInGroup = (ListView) groupChat.findViewById(R.id.load_listView);
		// The group chat also has to be pulled down before the forwarded group message appears
		// among its rows.
		AppHarness.waitFor(() -> rows(saidInGroup).toString().contains("班会改到周五"));
		assertTrue(texts(groupChat).contains("教学讨论组"));
	}

	@Test
	public void aGroupMessageForwardedFromTheSearchReachesThePersonsOwnChat() throws Exception {
		// This forward goes through the search screen instead of ticking the name on the picker
		// itself.
		AddMemberContactActivity picker = picker(new Message("10002", "usergrp2", "p2g", "text", "下午三点答辩", null, new Date()));
		AddMemberSearchActivity search = searchAndTick(picker, "王小明");
		search.findViewById(R.id.tv_add_member).performClick();
		AppHarness.waitFor(() -> "转发成功！".equals(toast()));
		receivedBy20001("下午三点答辩");
	}

	@Test
	public void aForwardRefusedForPickingOneselfGoesOnceOneselfIsUnticked() throws Exception {
		AddMemberContactActivity picker = picker(new Message("10002", "usergrp2", "p2g", "text", "明天上午开会", null, new Date()));
		tick(picker, "王小明");
		// 张明 is the logged-in user 10001. He is ticked through the search screen, which is then
		// finished so the clicks go back to the picker with both names ticked.
		searchAndTick(picker, "张明").finish();
		picker.findViewById(R.id.tv_add_member).performClick();
		// The refusal toast is read at once, with no wait, so the check against forwarding to
		// oneself happens before anything is sent.
		assertEquals("无法自己给自己转发", toast());
		android.widget.AdapterView<?> bottom = (android.widget.AdapterView<?>) picker.findViewById(R.id.lv_bottom_members);
		// The position clicked is the index of the 张明 entry among the added members, found by
		// NAME; get() fails the test if there is no such entry.
		bottom.performItemClick(null, DE.getAddedMembers().indexOf(DE.getAddedMembers().stream()
				.filter(c -> "张明".equals(c.NAME)).findFirst().get()), 0);
		picker.findViewById(R.id.tv_add_member).performClick();
		AppHarness.waitFor(() -> "转发成功！".equals(toast()));
	}
}
