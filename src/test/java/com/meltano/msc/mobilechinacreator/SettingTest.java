/*
 * Tests the 我 tab of MainActivity after LoginTest.logIn(): its header texts, the screen each row
 * opens, the QR dialog, update checks with the download service, settings stored as global values,
 * feedback, about, exit and logout. meTab switches the TabHost and returns the SettingFragment's
 * view. open moves the clock past the click debounce, clicks, and returns the activity that the
 * click started through follow. checkUpdate detects its outcome by waiting for either a new
 * UpVersionDialog or a new toast.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.service.UpdataService;
import com.meltano.msc.mobilechinacreator.ui.activity.login.SplashActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.TouristActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.views.dialog.UpVersionDialog;
import com.meltano.msc.mobilechinacreator.ui.fragment.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The 我 tab: its header, its QR code and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** Logs 10001 in from the program's start and shows the 我 tab; returns its view. */
	static View meTab(MainActivity main) {
		((TabHost) main.findViewById(R.id.main_tabhost)).setCurrentTab(4);
		// Idling runs the work posted by the tab switch before the fragment manager's list is
		// searched.
		ShadowLooper.idleMainLooper();
		// Returns the view of the first SettingFragment found; the AssertionError fails the test
		// when none is attached.
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SettingFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no 我 tab");
	}

	/** Clicks a view the way a user does, after the click debounce has passed. */
	static Activity open(Activity from, View row) {
		// Every call first advances the main looper 600 ms, so back-to-back open() calls in the
		// loops below are spaced out for the debounce.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		row.performClick();
		return follow(from);
	}

	@Test
	public void meTabShowsTheUserOpensEachRowAndTheQrCode() {
		MainActivity main = LoginTest.logIn();
		View me = meTab(main);
		// The header must show the tab title, the user's name with role, and the id 10001.
		assertTrue(texts(me).containsAll(Arrays.asList("我", "张明(教职工)", "10001")));
		// rows and screens are parallel arrays: the row at index i must open the activity whose
		// simple name is screens[i], so both must keep the same length and order.
		List<Integer> rows = Arrays.asList(R.id.rel_person_information, R.id.rel_my_workstate, R.id.rel_my_collection,
				R.id.rel_my_schedule, R.id.rel_personal_setting, R.id.rel_personal_subject, R.id.rel_personal_about,
				R.id.rel_personal_agreement);
		String[] screens = { "MineInfoActivity", "PersonalWorkState", "PersonalCollectActivity", "TaskCalendarActivity",
				"SettingActivity", "PersonalThemeActivity", "AboutActivity", "AgreementActivity" };
		for (int i = 0; i < rows.size(); i++) {
			Activity screen = open(main, me.findViewById(rows.get(i)));
			assertEquals(screens[i], screen.getClass().getSimpleName());
		}
		ImageView qr = (ImageView) me.findViewById(R.id.iv_qrcode);
		// The QR image gets its click listener only some time after the tab shows, so the click
		// waits for it.
		AppHarness.waitFor(qr::hasOnClickListeners);
		qr.performClick();
		Dialog dialog = AppHarness.latestDialog();
		assertTrue(dialog.isShowing());
		ImageView big = (ImageView) dialog.findViewById(R.id.iv_scan);
		// The enlarged code is filled in later, so the test waits until the dialog's image has a
		// drawable.
		AppHarness.waitFor(() -> big.getDrawable() != null);
		assertNotNull(shadowOf(big.getDrawable()));
	}

	static Activity toSettings(MainActivity main) {
		return open(main, meTab(main).findViewById(R.id.rel_personal_setting));
	}

	/**
	 * Changes the versionName that the package manager reports for the app, so a later update
	 * check sees that version as the installed one.
	 */
	static void setVersionName(String name) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
	}

	static Dialog checkUpdate(Activity settings) {
		// The latest dialog and the toast count are recorded before the click, so the wait ends
		// only on a dialog or toast that this click produced.
		Dialog before = AppHarness.latestDialog();
		int toasts = ShadowToast.shownToastCount();
		open(settings, settings.findViewById(R.id.setting_check_update));
		AppHarness.waitFor(() -> (AppHarness.latestDialog() instanceof UpVersionDialog && AppHarness.latestDialog() != before)
				|| ShadowToast.shownToastCount() > toasts);
		Dialog d = AppHarness.latestDialog();
		// A new UpVersionDialog is returned. A toast alone gives null, which is how "no update"
		// shows up in the test.
		return d instanceof UpVersionDialog && d != before ? d : null;
	}

	@Test
	public void checkingForUpdatesOffersTheNewVersionAndDownloadsItsPackage() throws Exception {
		Activity settings = toSettings(LoginTest.logIn());
		Dialog dialog = checkUpdate(settings);
		TextView content = (TextView) dialog.findViewById(R.id.new_version_content);
		// At the default version the offer text starts with 新版本3.0.0, and the cancel button is
		// visible.
		AppHarness.waitFor(() -> content.getText().toString().startsWith("新版本3.0.0"));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.new_version_cancel).getVisibility());
		open(settings, dialog.findViewById(R.id.new_version_confirm));
		assertEquals("后台下载中...", LoginTest.toastText());
		Intent start = AppHarness.startedService(UpdataService.class);
		// Confirming starts UpdataService with versionUrl set to /fe/client.apk on the local HTTP
		// server's port, AppHarness.httpPort.
		assertEquals("http://127.0.0.1:" + AppHarness.httpPort + "/fe/client.apk", start.getStringExtra("versionUrl"));
		File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("download"), "client.apk");
		// The target file is deleted first so that its length afterwards comes only from this
		// download.
		apk.delete();
		// The service is created and started with the exact intent that the dialog sent.
		Robolectric.buildService(UpdataService.class, start).create().startCommand(0, 1);
		// The stand-in serves this build's unsigned package: it arrives whole, and the package
		// check refuses it (no signature), so no installer is opened.
		AppHarness.waitFor(() -> !ShadowLog.getLogsForTag("UpdataService").isEmpty());
		// An equal length to target/resources.ap_ shows that the whole file arrived.
		assertEquals(new File("target/resources.ap_").length(), apk.length());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Reporting 3.0.0 gives no dialog and the up-to-date toast; reporting 1.9.0 brings the
		// dialog back with its cancel button GONE.
		setVersionName("3.0.0");
		assertNull(checkUpdate(settings));
		assertEquals("当前已是最新版本！", LoginTest.toastText());
		setVersionName("1.9.0");
		Dialog must = checkUpdate(settings);
		AppHarness.waitFor(() -> ((TextView) must.findViewById(R.id.new_version_content)).getText().length() > 0);
		assertEquals(View.GONE, must.findViewById(R.id.new_version_cancel).getVisibility());
	}

	/**
	 * The 我 tab opens NewVersionActivity on its handler's CHECK_VERSION_OK (1001), which nothing in
	 * the program sends: the test hands it to that handler.
	 */
	@Test
	public void theNewVersionScreenShowsTheOfferAndItsConfirmStartsTheDownload() throws Exception {
		MainActivity main = LoginTest.logIn();
		meTab(main);
		// mHandler is private, so it is read by reflection and message 1001 is sent to the handler
		// of each attached SettingFragment.
		java.lang.reflect.Field handler = SettingFragment.class.getDeclaredField("mHandler");
		handler.setAccessible(true);
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SettingFragment) {
				((android.os.Handler) handler.get(f)).sendEmptyMessage(1001);
			}
		}
		// Idling delivers that message; the activity it starts is returned by follow.
		ShadowLooper.idleMainLooper();
		Activity screen = follow(main);
		TextView content = (TextView) screen.findViewById(R.id.new_version_content);
		AppHarness.waitFor(() -> content.getText().toString().startsWith("新版本3.0.0"));
		assertTrue(texts(screen).containsAll(Arrays.asList("新版本", "以后再说", "立即更新")));
		open(screen, screen.findViewById(R.id.new_version_confirm));
		assertEquals("http://127.0.0.1:" + AppHarness.httpPort + "/fe/client.apk",
				AppHarness.startedService(UpdataService.class).getStringExtra("versionUrl"));
		// After confirming, the screen finishes itself once UpdataService has been started.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void settingsSyncTheAddressBookClearMessagesAndSetReminders() throws Exception {
		MainActivity main = LoginTest.logIn();
		Activity settings = toSettings(main);
		// Storing an empty list with the flag set leaves no contact 10002, so its return after the
		// sync shows the sync fetched it.
		ContactDao.updataDBwithSQLiteStatement(new java.util.ArrayList<>(), true);
		assertNull(ContactDao.getContactById("10002"));
		open(settings, settings.findViewById(R.id.setting_sync_contacts));
		AppHarness.waitFor(() -> "更新通讯录成功！".equals(LoginTest.toastText()));
		assertNotNull(ContactDao.getContactById("10002"));
		// Each pair holds a button id name in the clean dialog and the toast its click must show.
		// The ids are resolved by name with getIdentifier.
		String[][] clear = { { "btn_clean_week", "清空一周前消息成功！" }, { "btn_clean_month", "清空一个月前消息成功！" },
				{ "btn_clean_image", "本地图片缓存已经成功清除！" }, { "btn_clean", "清空所有消息成功！" } };
		for (String[] c : clear) {
			open(settings, settings.findViewById(R.id.setting_clean));
			Dialog dialog = AppHarness.latestDialog();
			dialog.findViewById(settings.getResources().getIdentifier(c[0], "id", settings.getPackageName())).performClick();
			assertEquals(c[1], LoginTest.toastText());
			// Dismissing the dialog lets the next open() show a fresh one, which latestDialog then
			// returns.
			dialog.dismiss();
		}
		Activity remind = open(settings, settings.findViewById(R.id.setting_sound));
		((CheckBox) remind.findViewById(R.id.chkbox_sound)).setChecked(false);
		((CheckBox) remind.findViewById(R.id.chkbox_vibrate)).setChecked(false);
		// Unchecking a box must store OFF at once, without leaving the screen.
		assertEquals("OFF", DE.getGlobalVar("ISSOUND"));
		assertEquals("OFF", DE.getGlobalVar("ISVIBRATE"));
		// Reopening the screen must read the stored state back as unchecked.
		Activity again = open(settings, settings.findViewById(R.id.setting_sound));
		assertFalse(((CheckBox) again.findViewById(R.id.chkbox_sound)).isChecked());
		assertEquals("FriendSettingActivity", open(settings, settings.findViewById(R.id.setting_friend)).getClass().getSimpleName());
	}

	@Test
	public void feedbackIsSentAndEmptyTextRefused_aboutShowsTheVersion_exitCloses() {
		MainActivity main = LoginTest.logIn();
		View me = meTab(main);
		open(main, me.findViewById(R.id.lin_common_right_function));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The right-hand button opens a popup after idling; its list position 2 opens the feedback
		// screen.
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		menu.performItemClick(null, 2, 2);
		Activity feedback = follow(main);
		// The first submit, with an empty box, must only show 请输入内容！. The second, after text is
		// entered, finishes the screen and shows 提交成功！.
		feedback.findViewById(R.id.lin_common_right_function).performClick();
		assertEquals("请输入内容！", LoginTest.toastText());
		((EditText) feedback.findViewById(R.id.edit_feedback)).setText("希望增加夜间模式");
		open(feedback, feedback.findViewById(R.id.lin_common_right_function));
		AppHarness.waitFor(feedback::isFinishing);
		assertEquals("提交成功！", LoginTest.toastText());
		Activity about = open(main, me.findViewById(R.id.rel_personal_about));
		// The about screen shows the app name with the version it reports.
		assertTrue(texts(about).contains("中南e行(v2.0.7)"));
		open(main, me.findViewById(R.id.lin_btn_exit));
		// Confirming the exit dialog finishes main.
		AppHarness.latestDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void loggingOutReturnsToTheGuestScreenAndTheNextStartStaysThere() {
		MainActivity main = LoginTest.logIn();
		View me = meTab(main);
		open(main, me.findViewById(R.id.lin_btn_loginout));
		// Confirming logout finishes main, opens TouristActivity, empties the user id and sets the
		// MQTT setting state to ABANDON.
		AppHarness.latestDialog().findViewById(R.id.btn_ok).performClick();
		AppHarness.waitFor(main::isFinishing);
		assertTrue(follow(main) instanceof TouristActivity);
		assertEquals("", DE.getUserId());
		assertEquals("ABANDON", DE.getMqttSettingState());
		// A cold start afterwards must go straight to TouristActivity. peekNextStartedActivity
		// checks this without consuming the intent.
		SplashActivity splash = LoginTest.coldStart();
		AppHarness.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertEquals(TouristActivity.class.getName(), shadowOf(splash).peekNextStartedActivity().getComponent().getClassName());
	}
}
