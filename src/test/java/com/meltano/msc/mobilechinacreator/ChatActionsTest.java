/*
 * Tests how the chat screen recovers failed sends and what the actions of its long-press menu do,
 * against the backend the harness starts. Messages are sent through MessageDetailViewActivity or
 * directly through ServerEngine. Failures come from changing group membership on the server or
 * from pointing uploads at port 1. Results are checked in the chat's rows, the clipboard, the
 * started intents and the messages the server holds for user 20001. longPress calls the list's
 * long-click listener, and press clicks an item of the popup menu it shows. Steps within a test
 * depend on running in order.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static com.meltano.msc.mobilechinacreator.ChatMediaTest.chatWith;
import static com.meltano.msc.mobilechinacreator.ChatMediaTest.last;
import static com.meltano.msc.mobilechinacreator.ChatMediaTest.rows;
import static com.meltano.msc.mobilechinacreator.ChatMediaTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.DiscussGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.DevicePhotoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.CreateScheduleActivity;
import com.meltano.msc.mobilechinacreator.uitls.download.DownloadFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Resending a failed message and the actions of a long press on a message. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
		// Registers ChatMediaTest.Album as the provider for the media authority, so the photo
		// picker finds the images a test adds to it.
		org.robolectric.Robolectric.setupContentProvider(ChatMediaTest.Album.class, "media");
	}

	/** 10002 sends 10001 a text (the chat's text send is another issue's job); 10001 then opens the chat. */
	static MessageDetailViewActivity received(String text) throws Exception {
		LoginTest.logIn();
		ChatMediaTest.logInAs("10002", "222222");
		Map<String, Object> c = new HashMap<>();
		c.put("senderId", "10002");
		c.put("receiverId", "10001");
		c.put("messageType", "p2p");
		c.put("mediaType", "text");
		c.put("text", text);
		// A one-element array lets the callback write the flag; if the server reports a failure,
		// the flag stays false and waitFor ends the test after about 15 seconds.
		boolean[] done = {false};
		ServerEngine.serverCall("sendMessage", c, (id, data, ok, code, desc, in) -> done[0] = ok);
		waitFor(() -> done[0]);
		ChatMediaTest.logInAs("10001", "111111");
		MessageDetailViewActivity chat = chatWith("10002");
		// Fetches the chat's text history so the received message becomes row 0, where the tests
		// long-press.
		ChatMediaTest.pullHistory(chat, "text");
		return chat;
	}

	static void longPress(MessageDetailViewActivity chat, int position) {
		ListView list = (ListView) chat.findViewById(R.id.load_listView);
		// Calls the long-click listener directly with a freshly built row view; on a failed
		// message this resends it, and otherwise it shows the popup menu that press uses.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
	}

	static void press(MessageDetailViewActivity chat, int id) {
		// getNextStartedActivity pops each recorded intent, so this loop drains earlier starts and
		// the caller's next read sees only what the pressed action starts.
		while (shadowOf(chat).getNextStartedActivity() != null) {
			// only what the action starts counts
		}
		// Lets the popup appear before it is looked up as the latest popup window.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** Opens the discussion group's chat from the group list. */
	static MessageDetailViewActivity groupChat(android.app.Activity main, String name) {
		DiscussGroupActivity discuss = GroupTest.start(main, DiscussGroupActivity.class, new Intent());
		ListView chats = (ListView) discuss.findViewById(R.id.discuss_listView);
		// The row position is the name's index in GroupTest.rows; follow builds the chat that the
		// click opens.
		chats.performItemClick(null, GroupTest.rows(chats).indexOf(name), 0);
		return follow(discuss);
	}

	@Test
	public void aSendTheServerRefusesShowsAsFailedAndALongPressResendsIt() throws Exception {
		MessageDetailViewActivity chat = groupChat(LoginTest.logIn(), "教学讨论组");
		MessagingTest.as("10001", "exitGrp", "groupId", "usergrp2"); // left the group on another phone
		((EditText) chat.findViewById(R.id.message_content)).setText("明早八点集合");
		chat.findViewById(R.id.message_send).performClick();
		// The server refuses the send, so the message is kept with isSucceed "false" and row 0
		// shows the failure flag.
		waitFor(() -> "false".equals(last(chat).getValue("isSucceed")));
		ListView list = (ListView) chat.findViewById(R.id.load_listView);
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.img_icon_right_send_flag).getVisibility());

		MessagingTest.as("10002", "addGrpMember", "groupId", "usergrp2", "userIds", "10001"); // the owner takes the user back
		// After the re-add, a long press on the failed row resends it in place: the chat still has
		// one row, the flag hides, and the message reaches user 20001.
		longPress(chat, 0);
		waitFor(() -> sent(chat, "text"));
		assertEquals(1, rows(chat).size());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.img_icon_right_send_flag).getVisibility());
		assertTrue(MessagingTest.waiting("20001", "333333").toString().contains("明早八点集合"));
	}

	@Test
	public void aFailedUploadIsUploadedAgainOnALongPress() throws Exception {
		LoginTest.logIn();
		File album = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		Files.write(album.toPath(), ChatMediaTest.png(64, 48));
		ChatMediaTest.Album.add(album);
		MessageDetailViewActivity chat = chatWith("10002");
		// Sends uploads to port 1 on this machine, where the test expects the upload to fail.
		CloudEngine.setRequestURL("http://127.0.0.1:1/fe/FileServlet");
		chat.findViewById(R.id.layout_more_photos).performClick();
		// Peeks rather than pops, so the request intent stays available for receiveResult while
		// follow pops it to build the picker.
		Intent request = shadowOf(chat).peekNextStartedActivity();
		DevicePhotoActivity photos = follow(chat);
		GridView grid = (GridView) photos.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		AppHarness.latestDialog().findViewById(R.id.btn_cancel).performClick();
		// Hands the picker's result code and intent back to the chat, which then starts the
		// upload.
		shadowOf(chat).receiveResult(request, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
		waitFor(() -> "false".equals(last(chat).getValue("isSucceed")));
		ListView list = (ListView) chat.findViewById(R.id.load_listView);
		int at = rows(chat).size() - 1; // below the history that opening fetched
		assertEquals(View.VISIBLE, list.getAdapter().getView(at, null, list).findViewById(R.id.img_icon_right_send_flag).getVisibility());
		// Restores the backend's upload URL before the long press, so the retry reaches it and the
		// downloaded file must match the album bytes.
		AppHarness.pointAtBackend();
		longPress(chat, at);
		waitFor(() -> sent(chat, "picture"));
		// The retry replaces the failed row instead of adding one.
		assertEquals(at + 1, rows(chat).size());
		assertArrayEquals(Files.readAllBytes(album.toPath()),
				new DownloadFile().download(CloudEngine.getfileHostURL() + last(chat).text));
	}

	@Test
	public void longPressCopiesForwardsAddsToCalendarAndFavourites() throws Exception {
		MessageDetailViewActivity chat = received("下午三点实验室见");
		longPress(chat, 0);
		// Copy puts the message text on the clipboard.
		press(chat, R.id.press_copy);
		ClipboardManager cm = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("下午三点实验室见", cm.getText().toString());

		longPress(chat, 0);
		press(chat, R.id.press_add_calendar);
		// Add to calendar starts CreateScheduleActivity with the text in the AddToCalendar extra.
		Intent calendar = shadowOf(chat).getNextStartedActivity();
		assertEquals(CreateScheduleActivity.class.getName(), calendar.getComponent().getClassName());
		assertEquals("下午三点实验室见", calendar.getStringExtra("AddToCalendar"));

		longPress(chat, 0);
		press(chat, R.id.press_share);
		// Forwarding to a person goes through the member picker in messageTransfer mode; ticking
		// one contact and confirming sends the copy.
		assertEquals("messageTransfer", DE.getAddMemberType());
		AddMemberContactActivity people = follow(chat);
		GroupTest.unhook(people);
		GroupTest.tick(people, "王小明");
		people.findViewById(R.id.tv_add_member).performClick();
		waitFor(() -> "转发成功！".equals(GroupTest.toast()));

		longPress(chat, 0);
		press(chat, R.id.press_share_group);
		GroupListActivity groups = follow(chat);
		ListView list = (ListView) groups.findViewById(R.id.group_list);
		// The group row is clicked through its own view, built fresh from the adapter at the
		// group's index.
		list.getAdapter().getView(GroupTest.rows(list).indexOf("教学讨论组"), null, list).performClick();
		groups.findViewById(R.id.tv_add_member).performClick();
		waitFor(groups::isFinishing);
		List<String> got = new ArrayList<>(); // 王小明 gets it from 张明 and in 教学讨论组
		// Of the messages waiting for 20001, only those with this text count; their type, receiver
		// and sender show one p2p forward from 10001 and one p2g copy in usergrp2.
		for (Map<String, Object> m : MessagingTest.waiting("20001", "333333")) {
			Map<?, ?> c = (Map<?, ?>) m.get("content");
			if ("下午三点实验室见".equals(c.get("text"))) {
				got.add(c.get("messageType") + " " + c.get("receiverId") + " " + c.get("senderId"));
			}
		}
		assertEquals(java.util.Arrays.asList("p2p 20001 10001", "p2g usergrp2 10001"), got);

		longPress(chat, 0);
		// Counts the toasts first so the wait below ends on the collect action's toast, not on an
		// older one.
		int toasts = ShadowToast.shownToastCount();
		press(chat, R.id.press_collect);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("收藏成功", LoginTest.toastText());
	}
}
