/*
 * Drives the detail screen of app PUB003 against the backend the harness starts.
 * detailOfActivityApp clicks the app's row on the recommended sub-tab and returns the captured
 * intent. Each test builds PublicNumInfoActivity from that intent, clicks its controls, and checks
 * the toasts, the labels, the next started screen and the stored PublicAccount record. Every build
 * reads the record afresh, so one intent is reused to see the screen before and after a change.
 * toastAfter ties each click to the toast it causes.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TabHost;

import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** App detail (PublicNumInfoActivity): add, messages off, clear, remove; debug apps. */
@RunWith(RobolectricTestRunner.class)
public class AppDetailTest {

	/**
	 * Resets the app's singletons and the MQTT service binding, then points the app at the
	 * backend; without it a test would see the previous test's database helpers and preferences.
	 */
	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** Taps 校园活动 (not added) on the 精品 tab; returns the intent of the detail screen it opens. */
	static Intent detailOfActivityApp(MainActivity main) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		android.widget.ListView list = AppsTest.appList(main);
		// Starts at 1 because the recommended list has one header row (a banner), whose item is
		// not a PublicAccount; every row with appId PUB003 is clicked, with its position also used
		// as the id.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			if ("PUB003".equals(((PublicAccount) list.getAdapter().getItem(i)).appId)) {
				list.performItemClick(null, i, i);
			}
		}
		// Pops the intent that the row click started; this is null if the click started nothing.
		return shadowOf(main).getNextStartedActivity();
	}

	static String toastAfter(Runnable action) {
		// First runs what is queued on the main looper for 600 ms of the app's clock, so a toast
		// from an earlier step is already counted in before and is not taken for this action's
		// toast.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		int before = ShadowToast.shownToastCount();
		action.run();
		// Blocks until one more toast has been shown than before; waitFor fails with an
		// AssertionError after about 15 seconds.
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return LoginTest.toastText();
	}

	@Test
	public void addSilenceClearAndRemoveAnApp() throws Exception {
		MainActivity main = AppsTest.toAppsTab();
		Intent open = detailOfActivityApp(main);
		PublicNumInfoActivity info = Robolectric.buildActivity(PublicNumInfoActivity.class, open).setup().get();
		assertTrue(texts(info).containsAll(java.util.Arrays.asList("校园活动", "社团与校园活动报名", "添加应用")));
		assertEquals("添加成功", toastAfter(() -> info.findViewById(R.id.see_public).performClick()));
		// Adding opens the chat with the app (recordID PUB003) and finishes the detail screen.
		Intent chat = shadowOf(info).getNextStartedActivity();
		assertEquals(MessageDetailViewActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("PUB003", chat.getStringExtra("recordID"));
		assertTrue(info.isFinishing());

		// A second screen built from the same intent reads the now-added record, so the button
		// turns into 取消关注.
		PublicNumInfoActivity added = Robolectric.buildActivity(PublicNumInfoActivity.class, open).setup().get();
		assertEquals("取消关注", ((Button) added.findViewById(R.id.see_public)).getText().toString());
		CheckBox receive = (CheckBox) added.findViewById(R.id.chkbox_message);
		assertTrue(receive.isChecked());
		// reciver_message toggles both the check box and the stored isReceive flag, so two clicks
		// bring them back to checked.
		assertEquals("设置取消接收成功", toastAfter(() -> added.findViewById(R.id.reciver_message).performClick()));
		assertFalse(receive.isChecked());
		assertFalse(PublicAccountDao.getPublicAccountById("PUB003").isReceive());
		assertEquals("设置接收成功", toastAfter(() -> added.findViewById(R.id.reciver_message).performClick()));
		assertTrue(receive.isChecked());

		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		added.findViewById(R.id.clear_message_layout).performClick();
		// btn_clean confirms the dialog that clear_message_layout opened; the toast only follows
		// that confirmation.
		assertEquals("清空所有消息成功！", toastAfter(() -> AppHarness.latestDialog().findViewById(R.id.btn_clean).performClick()));

		// On an added app the same button removes it: subscribeStatus goes back to "0" and the
		// screen returns to MainActivity.
		assertEquals("移除成功", toastAfter(() -> added.findViewById(R.id.see_public).performClick()));
		assertEquals("0", PublicAccountDao.getPublicAccountById("PUB003").subscribeStatus);
		assertEquals(MainActivity.class.getName(), shadowOf(added).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDebugAppCanOnlyBeAddedByItsListedUsers() throws Exception {
		MainActivity main = AppsTest.toAppsTab();
		PublicAccount app = PublicAccountDao.getPublicAccountById("PUB003");
		// Puts PUB003 in debug mode with a user list that leaves out the logged-in user 10001, so
		// the add button is disabled and shows 应用调试中，不能添加.
		app.putValue("debugMode", "1");
		app.putValue("debugUser", "20001,20002");
		PublicAccountDao.updatePublicAccount(app);
		Intent open = detailOfActivityApp(main);
		Button add = (Button) Robolectric.buildActivity(PublicNumInfoActivity.class, open).setup().get()
				.findViewById(R.id.see_public);
		assertEquals("应用调试中，不能添加", add.getText().toString());
		assertFalse(add.isEnabled());

		// Once 10001 is in the list, a fresh screen from the same intent offers the normal,
		// enabled 添加应用 button.
		app.putValue("debugUser", "20001,10001");
		PublicAccountDao.updatePublicAccount(app);
		add = (Button) Robolectric.buildActivity(PublicNumInfoActivity.class, open).setup().get()
				.findViewById(R.id.see_public);
		assertEquals("添加应用", add.getText().toString());
		assertTrue(add.isEnabled());
	}
}
