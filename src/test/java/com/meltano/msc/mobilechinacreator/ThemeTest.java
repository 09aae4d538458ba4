/*
 * Tests the personal theme screen opened from the 我 tab. A skin and a font are each downloaded by
 * running the service the screen started, then applied and removed, and the effect is read on the
 * rebuilt main screen. setUp deletes the skin and font folders under DATA, so no earlier download
 * carries over. back() sends the back key and returns the new main screen's 我 tab. row() waits for
 * the adapter and builds a fresh view, so rows are read again after each change.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.SettingTest.meTab;
import static com.meltano.msc.mobilechinacreator.SettingTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.RoundProgressBarWidthNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

/** 个性主题: skins and fonts downloaded from the stand-in, unpacked, applied and removed. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	/**
	 * Downloads are checked under this app data directory, for example skin/200001/icon_set2.png
	 * and font/300001.ttf.
	 */
	static final File DATA = new File("/data/data/com.meltano.msc.mobilechinacreator");

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
		for (String dir : new String[] { "skin", "font" }) {
			if (new File(DATA, dir).exists()) {
				// Reverse order puts files before their folders, so each folder is already empty
				// when it is deleted.
				Files.walk(new File(DATA, dir).toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	/** Runs the download service the screen started, as the system would. */
	static void runService(Class<? extends Service> cls) {
		// The intent that the screen passed to start the service is replayed into a service built
		// here, and startCommand runs the download.
		Robolectric.buildService(cls, AppHarness.startedService(cls)).create().startCommand(0, 1);
	}

	static View row(ListView list, int position) {
		AppHarness.waitFor(() -> list.getAdapter() != null);
		// A null convertView gives a new view that reflects the adapter's current data, not an
		// older row.
		return list.getAdapter().getView(position, null, list);
	}

	/** Back from the theme screen returns to a rebuilt main screen; returns its 我 tab. */
	static View back(Activity theme) {
		theme.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return meTab((MainActivity) follow(theme));
	}

	/** The colour of the 我 tab's (selected) icon when it is a picture, else 0. */
	static int tabIconColour(View me) {
		TabHost tabs = (TabHost) ((Activity) me.getContext()).findViewById(R.id.main_tabhost);
		// Reads the current state drawable of tab 4's icon. A BitmapDrawable means a skin picture
		// is in use, and its pixel at (10, 10) is returned; any other drawable gives 0.
		Drawable icon = tabs.getTabWidget().getChildTabViewAt(4).findViewById(R.id.img_icon).getBackground().getCurrent();
		return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap().getPixel(10, 10) : 0;
	}

	static int nameColour(View me) {
		return ((TextView) me.findViewById(R.id.personal_name)).getCurrentTextColor();
	}

	@Test
	public void aSkinIsDownloadedAppliedAndRemoved() {
		MainActivity main = LoginTest.logIn();
		Activity theme = open(main, meTab(main).findViewById(R.id.rel_personal_subject));
		ListView list = (ListView) theme.findViewById(R.id.photo_list);
		View row = row(list, 0);
		assertEquals("下载", ((TextView) row.findViewById(R.id.skin_tv2)).getText().toString());
		row.findViewById(R.id.skin_img2).performClick();
		// The label goes from 下载 to 下载中.. on click and to 应用 once the service finishes. The
		// progress bar of the old row must have advanced, and the icon file must exist.
		assertEquals("下载中..", ((TextView) row.findViewById(R.id.skin_tv2)).getText().toString());
		runService(com.meltano.msc.mobilechinacreator.service.SkinService.class);
		RoundProgressBarWidthNumber bar = (RoundProgressBarWidthNumber) row.findViewById(R.id.progressBar2);
		AppHarness.waitFor(() -> "应用".equals(((TextView) row(list, 0).findViewById(R.id.skin_tv2)).getText().toString()));
		assertTrue(bar.getProgress() > 0);
		assertTrue(new File(DATA, "skin/200001/icon_set2.png").isFile());

		// Clicking again applies the skin. After going back, the name is #333333 and the tab icon
		// is a bitmap of colour #2E7DD7.
		row(list, 0).findViewById(R.id.skin_img2).performClick();
		View me = back(theme);
		assertEquals(Color.parseColor("#333333"), nameColour(me));
		assertEquals(Color.parseColor("#2E7DD7"), tabIconColour(me));

		Activity theme2 = open((Activity) me.getContext(), me.findViewById(R.id.rel_personal_subject));
		// skin_img1 in the first row restores the default: the name is #666666 and the icon is no
		// bitmap.
		row((ListView) theme2.findViewById(R.id.photo_list), 0).findViewById(R.id.skin_img1).performClick();
		View plain = back(theme2);
		assertEquals(Color.parseColor("#666666"), nameColour(plain));
		assertEquals(0, tabIconColour(plain));
	}

	@Test
	public void aFontIsDownloadedAndTheAppsTextUsesIt() {
		MainActivity main = LoginTest.logIn();
		Activity theme = open(main, meTab(main).findViewById(R.id.rel_personal_subject));
		((TabHost) theme.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		ListView list = (ListView) theme.findViewById(R.id.font_listview);
		row(list, 0).findViewById(R.id.layout_font_setting).performClick();
		runService(com.meltano.msc.mobilechinacreator.service.FontService.class);
		// Both the font file and a GONE download layout are awaited, so the row has finished
		// updating before the font is applied.
		AppHarness.waitFor(() -> new File(DATA, "font/300001.ttf").isFile()
				&& row(list, 0).findViewById(R.id.layout_font_download).getVisibility() == View.GONE);
		assertTrue(new File(DATA, "font/300001.ttf").isFile());
		row(list, 0).findViewById(R.id.layout_font_setting).performClick();
		View me = back(theme);
		assertNotEquals(Typeface.DEFAULT, ((TextView) me.findViewById(R.id.personal_name)).getTypeface());
		Activity theme2 = open((Activity) me.getContext(), me.findViewById(R.id.rel_personal_subject));
		((TabHost) theme2.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		// tv_clear_font resets the font, so the name goes back to Typeface.DEFAULT.
		theme2.findViewById(R.id.tv_clear_font).performClick();
		assertEquals(Typeface.DEFAULT, ((TextView) back(theme2).findViewById(R.id.personal_name)).getTypeface());
	}
}
