/*
 * Walks the start-up and login flow, from the guest screen through the login screen to the main
 * screen. It checks what a login leaves in DE and the local database. The helpers toLogin, submit
 * and logIn are how the other test classes reach a logged-in main screen, and toastText reads the
 * app's custom toast layout. The later tests cold-start the app again to check the advertisement
 * path for a remembered user. They also check the restart path once the stored password no longer
 * works.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DES;
import com.meltano.msc.pwdjni.StoreJNI;
import com.meltano.msc.mobilechinacreator.ui.activity.login.AdvertisementActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.LoginActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.SplashActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.TouristActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/** Guest news and logging in against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	static LoginActivity toLogin() {
		TouristActivity tourist = StartTest.toTourist();
		tourist.findViewById(R.id.img_login).performClick();
		return follow(tourist);
	}

	static Activity submit(LoginActivity login, String account, String password) {
		((EditText) login.findViewById(R.id.edit_login_account)).setText(account);
		EditText pwd = (EditText) login.findViewById(R.id.edit_login_password);
		pwd.setText(password);
		shadowOf(login).setCurrentFocus(pwd);
		// The toast count is taken before the click, so the wait ends on success (the login screen
		// finishing) or on a new refusal toast, never on an older toast.
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.app_login).performClick();
		AppHarness.waitFor(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		// A refused login starts no screen, and the wrong-password test relies on this giving null
		// then.
		return follow(login);
	}

	/** Logs the seeded user 10001 in from the program's start; returns MainActivity. */
	static MainActivity logIn() {
		// The cast fails if the login lands anywhere but the main screen.
		return (MainActivity) submit(toLogin(), "10001", "111111");
	}

	static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// The app's toasts carry their own view, so the text is read from its toast_txt child. A
		// null result means no toast has been shown.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_txt)).getText().toString();
	}

	@Test
	public void guestScreenShowsTheSeededNews() {
		TouristActivity tourist = StartTest.toTourist();
		ListView list = (ListView) tourist.findViewById(R.id.tourist_multiple_listview);
		// Row 0 of the list is skipped by the loop below, so at least one more row must have
		// loaded. The first story's title is read from its own view instead.
		AppHarness.waitFor(() -> list.getAdapter().getCount() > 1);
		assertEquals("校园开放日通知",
				((TextView) tourist.findViewById(R.id.tourist_multiple_titletext)).getText().toString());
		List<String> rows = new ArrayList<>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			rows.addAll(AppHarness.texts(list.getAdapter().getView(i, null, list)));
		}
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("图书馆延长开放时间", "秋季运动会报名开始")));
	}

	@Test
	public void loggingInStoresTheUserAndOpensTheMainScreen() throws Exception {
		assertNotNull(logIn());
		assertEquals("10001", DE.getUserId());
		assertEquals("D01", DE.getOrgId());
		// The password is stored encrypted with DES under the native store's key, so it is checked
		// by decrypting it. The contact row and the three public accounts checked below are filled
		// during login.
		assertEquals("111111", DES.decryptDES(DE.getUserPassword(), StoreJNI.stringFromJNI()));
		assertEquals("张明", DE.getGlobalVar("userName"));
		assertEquals("/head_10001.png", DE.getGlobalVar("headImg"));
		assertNotNull(ContactDao.getContactById("10002"));
		assertEquals(3, PublicAccountDao.getAllPublicAccount().size());
	}

	@Test
	public void aWrongPasswordShowsTheServersTextAndStaysOnLogin() {
		LoginActivity login = toLogin();
		assertNull(submit(login, "10001", "999999"));
		assertFalse(login.isFinishing());
		assertTrue(toastText().length() > 0);
		// A wrong password must yield the server's own refusal text, not the app's network-error
		// message, which contains the word checked here.
		assertFalse(toastText().contains("网络"));
	}

	static SplashActivity coldStart() {
		return StartTest.launch();
	}

	@Test
	public void aLoggedInUsersNextStartShowsTheAdvertisementThenTheMainScreen() {
		logIn();
		SplashActivity splash = coldStart();
		// The splash moves on only after a delay, so the test polls for the screen it starts.
		AppHarness.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		AdvertisementActivity ad = follow(splash);
		assertTrue(((TextView) ad.findViewById(R.id.tv_jump)).getText().toString().startsWith("跳过"));
		// Idling the main looper five seconds lets the advertisement's countdown run out and open
		// the main screen without a tap.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(follow(ad) instanceof MainActivity);
		// The automatic re-login leaves the stored password unchanged.
		assertEquals("111111", DES.decryptDES(DE.getUserPassword(), StoreJNI.stringFromJNI()));

		SplashActivity again = coldStart();
		AppHarness.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		AdvertisementActivity ad2 = follow(again);
		ad2.findViewById(R.id.tv_jump).performClick();
		assertTrue(follow(ad2) instanceof MainActivity);
	}

	@Test
	public void restartLogsInAgainOrReturnsToTheGuestScreen() {
		MainActivity main = logIn();
		// Robolectric only records the restart, so the splash is rebuilt from that very intent
		// with its restartapp flag.
		main.restartApp();
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertTrue(restart.getBooleanExtra("restartapp", false));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
		AppHarness.waitFor(splash::isFinishing);
		assertTrue(follow(splash) instanceof MainActivity);

		// A wrong password, encrypted the same way, makes the splash's re-login fail. That sends
		// the app to the guest screen and clears the user id.
		DE.setUserPassword(DES.encryptDES("000000", StoreJNI.stringFromJNI()));
		SplashActivity refused = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
		AppHarness.waitFor(refused::isFinishing);
		assertTrue(follow(refused) instanceof TouristActivity);
		assertEquals("", DE.getUserId());

		// After the failed re-login a cold start no longer finds a remembered user.
		SplashActivity next = coldStart();
		AppHarness.waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
		assertTrue(follow(next) instanceof TouristActivity);
	}
}
