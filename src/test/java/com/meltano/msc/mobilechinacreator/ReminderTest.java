/*
 * Checks that the 新消息提醒 switches decide whether an incoming message beeps and vibrates. The loop
 * runs twice: first with both boxes checked, then with both cleared. Each round sends a text from
 * 10002 to 10001 through the broker and runs the services until the tab badge counts it.
 * NotificationUtils keeps its SoundPool in a private static field, which is read and reset by
 * reflection. In the silent round, a null field shows that no pool was created.
 */
package com.meltano.msc.mobilechinacreator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.widget.CheckBox;

import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.uitls.notice.NotificationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

/**
 * 新消息提醒 (MessageRemindActivity) and a live message. A class of its own: the first login of the
 * JVM, so no earlier login of 10001 pushes "logged in elsewhere" to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	@Test
	public void theReminderSwitchesDecideWhetherANewMessageSoundsAndVibrates() throws Exception {
		MainActivity main = LoginTest.logIn();
		MessagingTest delivery = new MessagingTest();
		MessagingTest.awaitBroker();
		android.os.Vibrator vibrator = (android.os.Vibrator) main.getSystemService(android.content.Context.VIBRATOR_SERVICE);
		java.lang.reflect.Field pool = NotificationUtils.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		for (boolean on : new boolean[] { true, false }) {
			Activity settings = SettingTest.toSettings(main);
			Activity remind = SettingTest.open(settings, settings.findViewById(R.id.setting_sound));
			((CheckBox) remind.findViewById(R.id.chkbox_sound)).setChecked(on);
			((CheckBox) remind.findViewById(R.id.chkbox_vibrate)).setChecked(on);
			// Clearing the pool field and the vibrator before each round keeps the first round's
			// pool and pattern from showing up in the second.
			pool.set(null, null);
			ShadowVibrator.reset();
			MessagingTest.text("10002", "10001", on ? "在吗？" : "看到请回复");
			// The badge reads 1 after the first message and 2 after the second, counting both.
			// runServices sits inside the condition so that delivery keeps running while the test
			// waits.
			MessagingTest.until(() -> delivery.runServices() && (on ? "1" : "2").equals(MessagingTest.tabBadge(main)));
			ShadowLooper.idleMainLooper();
			if (on) {
				// Marking R.raw.beep as loaded triggers the pool's load-complete callback, after
				// which the beep is expected to have played.
				shadowOf((SoundPool) pool.get(null)).notifyResourceLoaded(R.raw.beep, true);
				assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.beep));
				assertArrayEquals(new long[] { 100, 1000 }, shadowOf(vibrator).getPattern());
				MessagingTest.pause(5100); // one notice every 5 seconds at most
			} else {
				assertNull(pool.get(null));
				assertNull(shadowOf(vibrator).getPattern());
			}
		}
		delivery.stopServices();
	}
}
