package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.fragment.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
		ShadowLooper.idleMainLooper();
		for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof SettingFragment) {
				return f.getView();
			}
		}
		throw new AssertionError("no 我 tab");
	}

	/** Clicks a view the way a user does, after the click debounce has passed. */
	static Activity open(Activity from, View row) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		row.performClick();
		return follow(from);
	}

	@Test
	public void meTabShowsTheUserOpensEachRowAndTheQrCode() {
		MainActivity main = LoginTest.logIn();
		View me = meTab(main);
		assertTrue(texts(me).containsAll(Arrays.asList("我", "张明(教职工)", "10001")));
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
		AppHarness.waitFor(qr::hasOnClickListeners);
		qr.performClick();
		Dialog dialog = AppHarness.latestDialog();
		assertTrue(dialog.isShowing());
		ImageView big = (ImageView) dialog.findViewById(R.id.iv_scan);
		AppHarness.waitFor(() -> big.getDrawable() != null);
		assertNotNull(shadowOf(big.getDrawable()));
	}
}
