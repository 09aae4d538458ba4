/*
 * Tests the app's first screens, starting from its launcher intent. The splash screen shows an
 * agreement dialog: agreeing opens TouristActivity, and declining finishes the splash without
 * starting anything. launch() builds SplashActivity from that intent, and toTourist() continues to
 * the guest screen. The remaining tests reach LoginActivity from there and check its button
 * enabling, its clear buttons and both ways back.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import com.meltano.msc.mobilechinacreator.ui.activity.login.LoginActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.SplashActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.TouristActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: splash, privacy agreement, guest screen and the login screen's own checks. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	static SplashActivity launch() {
		// The explicit ACTION_MAIN and CATEGORY_LAUNCHER intent gives SplashActivity the action
		// and category that a start from the launcher carries.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.meltano.msc.mobilechinacreator",
						"com.meltano.msc.mobilechinacreator.ui.activity.login.SplashActivity");
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	/** From the launcher through the agreement to the guest screen. */
	static TouristActivity toTourist() {
		SplashActivity splash = launch();
		Dialog dialog = AppHarness.latestDialog();
		// The agreement is clicked only if its dialog is showing. Otherwise the splash moves on by
		// itself, so the test waits until it has started its next activity; either way follow
		// returns that activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.findViewById(R.id.tvAgree).performClick();
		} else {
			AppHarness.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		}
		return follow(splash);
	}

	@Test
	public void firstStartShowsAgreementAndAgreeingOpensTheGuestScreen() {
		SplashActivity splash = launch();
		Dialog dialog = AppHarness.latestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.tvAgree).performClick();
		assertTrue(splash.isFinishing());
		assertTrue(follow(splash) instanceof TouristActivity);
	}

	@Test
	public void decliningTheAgreementClosesTheApp() {
		SplashActivity splash = launch();
		AppHarness.latestDialog().findViewById(R.id.tvCancel).performClick();
		assertTrue(splash.isFinishing());
		// A null next activity means declining started nothing.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void loginImageAndEachTabOpenTheLoginScreen() {
		TouristActivity tourist = toTourist();
		tourist.findViewById(R.id.img_login).performClick();
		assertTrue(follow(tourist) instanceof LoginActivity);
		// Each of the five tabs is tried on a fresh guest screen, because the previous click
		// already led away from the old one.
		for (int i = 0; i < 5; i++) {
			tourist = toTourist();
			TabHost tabs = (TabHost) tourist.findViewById(R.id.tourist_bttom_tabhost);
			tabs.getTabWidget().getChildAt(i).performClick();
			assertTrue("tab " + i, follow(tourist) instanceof LoginActivity);
		}
	}

	@Test
	public void loginButtonWaitsForBothFieldsAndClearButtonsEmptyThem() {
		TouristActivity tourist = toTourist();
		tourist.findViewById(R.id.img_login).performClick();
		LoginActivity login = follow(tourist);
		Button button = (Button) login.findViewById(R.id.app_login);
		EditText account = (EditText) login.findViewById(R.id.edit_login_account);
		EditText password = (EditText) login.findViewById(R.id.edit_login_password);
		// The button is enabled only while both fields hold text. The account alone is not enough,
		// and clearing the password disables it again.
		assertFalse(button.isEnabled());
		account.setText("10001");
		assertFalse(button.isEnabled());
		password.setText("secret");
		assertTrue(button.isEnabled());
		login.findViewById(R.id.remove_button_pwd).performClick();
		assertEquals("", password.getText().toString());
		assertFalse(button.isEnabled());
		login.findViewById(R.id.remove_button_account).performClick();
		assertEquals("", account.getText().toString());
	}

	@Test
	public void backOnTheLoginScreenReturnsToTheGuestScreen() {
		TouristActivity tourist = toTourist();
		tourist.findViewById(R.id.img_login).performClick();
		LoginActivity login = follow(tourist);
		login.findViewById(R.id.common_top_left_textview).performClick();
		assertTrue(follow(login) instanceof TouristActivity);
		// A LoginActivity built directly checks the hardware back key: onKeyDown finishes it and
		// starts TouristActivity.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		assertTrue(follow(login) instanceof TouristActivity);
	}
}
