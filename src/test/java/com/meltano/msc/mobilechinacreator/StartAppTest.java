package com.meltano.msc.mobilechinacreator;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.ui.activity.login.SplashActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.TouristActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the stand-in, launches the app's launcher activity pointed at
 * it, prints each screen it reaches with its visible texts, and saves a PNG of the last one
 * (target/start.png, or the path in -Dshot).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartAppTest {

	static void print(Activity a) {
		System.out.println("SCREEN " + a.getClass().getSimpleName() + ": " + AppHarness.texts(a));
	}

	@Test
	public void startReachesTheGuestScreenAndSavesItsPicture() throws Exception {
		AppHarness.setUp();
		SplashActivity splash = StartTest.launch();
		print(splash);
		System.out.println("DIALOG " + AppHarness.texts(AppHarness.latestDialog().getWindow().getDecorView()));
		AppHarness.latestDialog().findViewById(R.id.tvAgree).performClick();
		TouristActivity tourist = AppHarness.follow(splash);
		AppHarness.waitFor(() -> ((TextView) tourist.findViewById(R.id.tourist_multiple_titletext)).length() > 0);
		print(tourist);
		File png = new File(System.getProperty("shot", "target/start.png"));
		AppHarness.shot(tourist, png);
		System.out.println("PICTURE " + png.getAbsolutePath());
		assertTrue(png.length() > 0);
	}
}
