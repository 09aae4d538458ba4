/*
 * Tests 我的收藏, the favourites list. Favourites are created through WebActivity's title menu,
 * through a chat's long-press 收藏, or by a direct addFavoMessage command, and
 * PersonalCollectActivity is then opened and read with ScheduleTest.rows. pullUp drives paging by
 * scrolling to the end and feeding the PullToRefreshView an upward drag. detail opens a row's
 * detail screen, and menu opens the screen that a detail's title-menu entry starts. The tests use
 * them to play, show, delete and forward text, picture and voice favourites, including texts
 * containing an unclosed "${".
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static com.meltano.msc.mobilechinacreator.LoginTest.toastText;
import static com.meltano.msc.mobilechinacreator.ScheduleTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.personal.PersonalCollectActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.personal.PersonalCollectDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.views.pulllistview.PullToRefreshView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/** Favourites: a page favourited from the web view, listed page by page in 我的收藏. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** Opens a page as a news message does and picks 收藏 in its title menu. */
	static void favourite(Activity main, String title, String sender) {
		// The page is served by the harness's local HTTP server, and the title and senderId extras
		// are the ones a news message passes.
		Intent i = new Intent(main, WebActivity.class).putExtra("title", title).putExtra("senderId", sender)
				.putExtra("url", "http://127.0.0.1:" + AppHarness.httpPort + "/fe/news_1.html");
		WebActivity web = Robolectric.buildActivity(WebActivity.class, i).setup().get();
		WebView page = (WebView) web.findViewById(R.id.web_mainView);
		// Robolectric's WebView does not load pages, so the client's onPageFinished is called by
		// hand with the last requested URL, as if loading had ended.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		web.findViewById(R.id.lin_common_right_function).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ListView) menu.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		waitFor(() -> "收藏成功".equals(toastText()));
	}

	/** Scrolls to the list's end and drags it up past that, which asks for the next page. */
	static void pullUp(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.lv_my_collect);
		// Selects the last row and waits until the list can't scroll further down, so the drag
		// below counts as a pull past the end.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> !list.canScrollVertically(1));
		PullToRefreshView pv = (PullToRefreshView) a.findViewById(R.id.pv_my_collect);
		// Only the intercept hook receives the gesture: a press at y 400 then a move to y 200, a
		// 200 px upward drag.
		pv.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
		pv.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 200, 0));
	}

	@Test
	public void aFavouritedPageIsListedPageByPageUntilNoMoreData() {
		Activity main = LoginTest.logIn();
		// Eleven favourites are more than the first page shows, so a second page is needed.
		for (int n = 1; n <= 11; n++) {
			favourite(main, "校园开放日通知" + n, "10002");
		}
		PersonalCollectActivity fav = Robolectric.buildActivity(PersonalCollectActivity.class,
				new Intent(main, PersonalCollectActivity.class)).setup().get();
		waitFor(() -> rows(fav, R.id.lv_my_collect).containsAll(List.of("李华", "校园开放日通知11")));
		// The first page holds the newest entries and 李华 as sender, and leaves the oldest, 通知1,
		// for the next page.
		assertTrue(!rows(fav, R.id.lv_my_collect).contains("校园开放日通知1"));
		pullUp(fav);
		waitFor(() -> rows(fav, R.id.lv_my_collect).contains("校园开放日通知1"));
		pullUp(fav);
		// A pull after the last page only raises the "no more data" toast.
		waitFor(() -> "已无更多数据".equals(toastText()));
	}

	@Test
	public void deletingAFavouriteRemovesItFromTheList() {
		Activity main = LoginTest.logIn();
		favourite(main, "待删除的通知", "10002");
		PersonalCollectActivity fav = Robolectric.buildActivity(PersonalCollectActivity.class,
				new Intent(main, PersonalCollectActivity.class)).setup().get();
		waitFor(() -> rows(fav, R.id.lv_my_collect).contains("待删除的通知"));
		ListView list = (ListView) fav.findViewById(R.id.lv_my_collect);
		// Long-pressing the row opens a popup, and its press_copy entry, confirmed in the dialog,
		// deletes the favourite.
		list.getAdapter().getView(ScheduleTest.rowOf(list, "待删除的通知"), null, list).performLongClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.press_copy).performClick();
		AppHarness.latestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(() -> !rows(fav, R.id.lv_my_collect).contains("待删除的通知"));
	}

	@Test
	public void aFavouritedTextWithAnUnclosedEmojiMarkOpensAsTyped() throws Exception {
		Activity main = LoginTest.logIn();
		// The content has "${" with no closing mark; the list and the detail must both show it
		// exactly as typed.
		MessagingTest.as("10001", "addFavoMessage", "senderId", "10002", "messageType", "p2p", "mediaType", "text",
				"content", "请在${姓名处填写自己的名字");
		PersonalCollectActivity fav = Robolectric.buildActivity(PersonalCollectActivity.class,
				new Intent(main, PersonalCollectActivity.class)).setup().get();
		waitFor(() -> rows(fav, R.id.lv_my_collect).contains("请在${姓名处填写自己的名字"));
		PersonalCollectDetailActivity text = detail(fav, 0);
		// The detail's texts are passed as the failure message, so a mismatch shows what was
		// displayed.
		assertTrue(AppHarness.texts(text).toString(), AppHarness.texts(text).contains("请在${姓名处填写自己的名字"));
	}

	@Test
	public void aFavouritedPageWhoseTitleHoldsAnUnclosedEmojiOpenerIsListedAsWritten() {
		Activity main = LoginTest.logIn();
		favourite(main, "Shell 入门：${ 的用法", "10002");
		PersonalCollectActivity fav = Robolectric.buildActivity(PersonalCollectActivity.class,
				new Intent(main, PersonalCollectActivity.class)).setup().get();
		waitFor(() -> rows(fav, R.id.lv_my_collect).contains("Shell 入门：${ 的用法"));
	}

	/** Taps a row of 我的收藏 and opens the detail it starts. */
	static PersonalCollectDetailActivity detail(PersonalCollectActivity fav, int row) {
		ListView list = (ListView) fav.findViewById(R.id.lv_my_collect);
		list.getAdapter().getView(row, null, list).performClick();
		return AppHarness.follow(fav);
	}

	/** Picks an entry of the detail's title menu and opens the screen it starts. */
	static <T extends Activity> T menu(PersonalCollectDetailActivity d, int entry) {
		d.findViewById(R.id.lin_common_right_function).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ListView) menu.findViewById(R.id.listview)).performItemClick(null, entry, 0);
		return AppHarness.follow(d);
	}

	@Test
	public void aFavouriteShowsItsTextPictureOrVoiceAndIsForwardedToAPersonOrAGroup() throws Exception {
		// The favourited text comes from a received chat message, through the long-press 收藏.
		MessageDetailViewActivity chat = ChatActionsTest.received("周三交实验报告");
		ChatActionsTest.longPress(chat, 0);
		ChatActionsTest.press(chat, R.id.press_collect);
		waitFor(() -> "收藏成功".equals(toastText()));
		// A picture and a voice favourited in a chat, as its 收藏 sends them (served files stand for both).
		MessagingTest.as("10001", "addFavoMessage", "senderId", "10002", "messageType", "p2p", "mediaType", "picture",
				"url", "/news_1.png", "content", "/news_1.png");
		MessagingTest.as("10001", "addFavoMessage", "senderId", "10002", "messageType", "p2p", "mediaType", "audio",
				"url", "/news_2.png", "content", "/news_2.png", "length", "2");
		PersonalCollectActivity fav = Robolectric.buildActivity(PersonalCollectActivity.class,
				new Intent(chat, PersonalCollectActivity.class)).setup().get();
		// The rows list the newest first: the voice as " 2秒" at row 0, the picture at row 1 and
		// the chat text at row 2.
		waitFor(() -> rows(fav, R.id.lv_my_collect).containsAll(List.of(" 2秒", "周三交实验报告")));

		PersonalCollectDetailActivity voice = detail(fav, 0);
		// The voice detail shows the title, the sender 李华 and the length 2.
		assertTrue(AppHarness.texts(voice).toString(), AppHarness.texts(voice).containsAll(List.of("收藏详情", "李华", "2")));
		List<String> played = new java.util.ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds.toString());
			return new ShadowMediaPlayer.MediaInfo(2000, 0);
		});
		// Tapping the voice content plays the served file, which the media-info provider records.
		voice.findViewById(R.id.message_content_left).performClick();
		waitFor(() -> !played.isEmpty());

		PersonalCollectDetailActivity picture = detail(fav, 1);
		android.widget.ImageView image = (android.widget.ImageView) picture.findViewById(R.id.img_my_collection);
		// The served image is 320 px wide, so a bitmap of that width shows the picture has loaded.
		waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320);
		assertEquals(View.GONE, picture.findViewById(R.id.tv_my_collection).getVisibility());
		// Entry 1 of the detail's menu forwards to people; GroupTest's helpers prepare the picker
		// and tick 王小明.
		AddMemberContactActivity people = menu(picture, 1);
		GroupTest.unhook(people);
		GroupTest.tick(people, "王小明");
		people.findViewById(R.id.tv_add_member).performClick();
		waitFor(() -> "转发成功！".equals(toastText()));

		PersonalCollectDetailActivity text = detail(fav, 2);
		assertTrue(AppHarness.texts(text).contains("周三交实验报告"));
		assertEquals(View.GONE, text.findViewById(R.id.img_my_collection).getVisibility());
		// Entry 2 forwards to a group, and the list row for 教学讨论组 is picked before sending.
		GroupListActivity groups = menu(text, 2);
		ListView list = (ListView) groups.findViewById(R.id.group_list);
		list.getAdapter().getView(GroupTest.rows(list).indexOf("教学讨论组"), null, list).performClick();
		groups.findViewById(R.id.tv_add_member).performClick();
		waitFor(groups::isFinishing);

		// User 20001 (王小明, per ContactsTest) is expected to have received both forwards: the
		// picture directly and the text through the group usergrp2.
		String got = MessagingTest.waiting("20001", "333333").toString();
		assertTrue(got, got.contains("mediaType=picture") && got.contains("text=/news_1.png"));
		assertTrue(got, got.contains("groupId=usergrp2") && got.contains("text=周三交实验报告"));
	}
}
