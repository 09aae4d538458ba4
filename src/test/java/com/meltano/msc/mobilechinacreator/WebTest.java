/*
 * Drives the article web screen end to end under Robolectric: it logs in, opens the second news
 * item, then checks back navigation, the favourite and share menu items, and the JavaScript bridge
 * methods one at a time. The bridge object is reached by reflection through the shadow WebView.
 * Each result is observed from outside: started intents, dialogs, toasts, a global variable, and
 * javascript: URLs that the activity loads back into the page.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.DevicePhotoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;

/** The web view (WebActivity): page, history, favourite, share and its JavaScript interface. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** A picked picture as the media store answers for it. */
	static class PickedPicture extends BaseCursor {
		/**
		 * Values by column index: 0 is the picture path and 1 is the file's size in bytes as text;
		 * per File.length, the size is "0" when the file does not exist.
		 */
		private final String[] values;

		PickedPicture(String path) {
			values = new String[] { path, String.valueOf(new File(path).length()) };
		}

		/**
		 * Always claims a row exists, and there is exactly one set of values to read.
		 */
		@Override
		public boolean moveToFirst() {
			return true;
		}

		@Override
		public int getColumnIndexOrThrow(String column) {
			// Any column other than "_data" maps to the size value, so a query for any second
			// column gets the length.
			return "_data".equals(column) ? 0 : 1;
		}

		@Override
		public String getString(int index) {
			return values[index];
		}

		@Override
		public void close() {
		}
	}

	static WebActivity openArticle() {
		MainActivity main = LoginTest.logIn();
		ListView news = (ListView) main.findViewById(R.id.newListView);
		// The list must hold more than three rows before the click, so the click at position 1
		// lands on a loaded row.
		waitFor(() -> news.getAdapter().getCount() > 3);
		news.performItemClick(null, 1, 1);
		return AppHarness.follow(main);
	}

	static void js(WebActivity web, String method, Object... args) throws Exception {
		// Looks up the object that the activity registered on this WebView under the name
		// "android".
		Object bridge = shadowOf((android.webkit.WebView) web.findViewById(R.id.web_mainView)).getJavascriptInterface("android");
		// Every declared method with the given name is invoked with the same arguments, so
		// same-named overloads all run. A name that matches nothing does nothing silently.
		for (Method m : bridge.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(bridge, args);
			}
		}
	}

	@Test
	public void pageHistoryFavouriteShareAndTheJavaScriptInterface() throws Exception {
		WebActivity web = openArticle();
		ShadowWebView page = shadowOf((android.webkit.WebView) web.findViewById(R.id.web_mainView));
		assertTrue(page.getLastLoadedUrl().endsWith("/news_1.html"));
		assertTrue(AppHarness.texts(web).contains("移动门户"));

		// Two history entries give the WebView a page to go back to, so the top-left button is
		// expected to go back once instead of finishing the activity.
		page.pushEntryToHistory("http://127.0.0.1/a.html");
		page.pushEntryToHistory("http://127.0.0.1/b.html");
		web.findViewById(R.id.common_top_left_layout).performClick();
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(web.isFinishing());

		// Runs the main-looper work queued within the next 600 ms before the menu is opened.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		web.findViewById(R.id.lin_common_right_function).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listview);
		// Item 0 of the popup menu is favourite, and its toast text is what the test checks.
		assertEquals("收藏成功", AppDetailTest.toastAfter(() -> menu.performItemClick(null, 0, 0)));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		web.findViewById(R.id.lin_common_right_function).performClick();
		ListView menu2 = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listview);
		// Item 1 opens the share dialog. The second child of that dialog's first content view is
		// then clicked, which starts a chooser.
		menu2.performItemClick(null, 1, 1);
		android.view.ViewGroup share = (android.view.ViewGroup) AppHarness.latestDialog().findViewById(android.R.id.content);
		((android.view.ViewGroup) share.getChildAt(0)).getChildAt(1).performClick();
		Intent chooser = shadowOf(web).getNextStartedActivity();
		// The chooser carries the actual share intent as EXTRA_INTENT, and that intent's text must
		// contain the expected article text.
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("欢迎参观校园"));

		js(web, "showAndroidProgress");
		assertTrue(AppHarness.latestDialog().isShowing());
		js(web, "closeAndroidProgress");
		assertFalse(AppHarness.latestDialog().isShowing());

		js(web, "callTelApplication", "073188870001");
		Intent dial = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:073188870001", dial.getDataString());

		js(web, "csuGetLocation");
		// The location answer arrives asynchronously, so the test waits until the page has been
		// sent the callback URL.
		waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:csuGetLocationCallback"));
		assertEquals("javascript:csuGetLocationCallback('112.94','28.17','湖南省长沙市岳麓区')", page.getLastLoadedUrl());

		js(web, "passChoosedAddress", "湖北", "武汉");
		// The second argument of passChoosedAddress is stored as the global variable "city".
		assertEquals("武汉", DE.getGlobalVar("city"));

		js(web, "scanQqrCode");
		assertEquals("com.meltano.msc.mobilechinacreator.SCAN", shadowOf(web).getNextStartedActivity().getAction());

		// showToast with this text is expected to open the picture picker (DevicePhotoActivity)
		// rather than show a toast.
		js(web, "showToast", "选择图片");
		Intent pick = shadowOf(web).getNextStartedActivity();
		assertEquals(DevicePhotoActivity.class.getName(), pick.getComponent().getClassName());
		Uri picture = Uri.parse("content://gallery.example/images/7");
		// Registers a cursor for the picked URI that points at a real file, so the size column
		// holds a real byte count.
		shadowOf(web.getContentResolver()).setCursor(picture, new PickedPicture(new File("stubs/backend/files/app_1.png").getAbsolutePath()));
		// Delivers the picker result with the picture URI as its data, as if a user had chosen
		// that picture.
		shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:uploadImage("));
		// The uploaded path must start with "/", contain test/pic_10001 and end in upper-case
		// .PNG. The actual URL is passed as the failure message.
		assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().matches("javascript:uploadImage\\('/.*test/pic_10001.*\\.PNG'\\)"));
	}
}
