/*
 * Covers the 扫一扫 entry of the home tab's "+" menu. showCamera draws a QR code into target/scan.png
 * and puts that file's path in the msc.scan system property. scanFromHome opens the menu and
 * checks that item 1 fires the SCAN action, which resolves to ScanActivity, then builds that
 * activity from the same intent. The tests check what each decoded content leads to. A portalLogin
 * JSON opens a confirm screen, a url opens WebActivity and plain text is shown as a toast. A file
 * that holds no QR picture gives 未识别到二维码.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meltano.msc.mobilechinacreator.ui.activity.login.QrcodeLoginActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.scan.ScanActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** 扫一扫: the scanner stand-in reads the picture named by msc.scan; a login code is confirmed. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** Points the camera stand-in at a picture of a QR code holding the text. */
	static void showCamera(String text) throws Exception {
		// The UTF-8 character-set hint keeps Chinese text intact in the code, which is encoded as
		// a 240 by 240 bit matrix.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
				java.util.Collections.singletonMap(com.google.zxing.EncodeHintType.CHARACTER_SET, "UTF-8"));
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 240; x++) {
			for (int y = 0; y < 240; y++) {
				// Set bits become black pixels and clear bits white, giving a dark code on a light
				// background.
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		File png = new File("target/scan.png");
		ImageIO.write(img, "png", png);
		// Each call overwrites the property, so a scan reads only the last picture written.
		System.setProperty("msc.scan", png.getAbsolutePath());
	}

	/** 扫一扫 in the home tab's "+" menu; returns the scanner it opens. */
	static ScanActivity scanFromHome(MainActivity main) {
		// Lets 600 ms of main-looper time pass, so anything the main screen posted with a delay of
		// up to that much has run before the button is clicked.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		main.findViewById(R.id.lin_common_right_function).performClick();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.listview);
		menu.performItemClick(null, 1, 1);
		Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals("com.meltano.msc.mobilechinacreator.SCAN", scan.getAction());
		assertEquals(ScanActivity.class.getName(),
				main.getPackageManager().resolveActivity(scan, 0).activityInfo.name);
		// The intent names an action, not a component, so the scanner is built from the resolved
		// class with that intent instead of being followed.
		return Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
	}

	@Test
	public void scanningALoginCodeAndConfirmingLogsThePortalIn() throws Exception {
		MainActivity main = LoginTest.logIn();
		showCamera("{\"event\":\"portalLogin\",\"detail\":\"tok-42\"}");
		ScanActivity scanner = scanFromHome(main);
		// The scanner is already finishing right after setup, which shows that the picture was
		// decoded while it started.
		assertTrue(scanner.isFinishing());
		QrcodeLoginActivity confirm = AppHarness.follow(scanner);
		assertTrue(AppHarness.texts(confirm).contains("示例门户登录确认"));
		confirm.findViewById(R.id.app_login).performClick();
		waitFor(confirm::isFinishing);
		assertEquals("登录成功", LoginTest.toastText());
	}

	@Test
	public void otherCodesOpenTheirPageOrShowTheirText() throws Exception {
		MainActivity main = LoginTest.logIn();
		showCamera("http://127.0.0.1/news_3.html");
		Intent web = shadowOf(scanFromHome(main)).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://127.0.0.1/news_3.html", web.getStringExtra("url"));
		showCamera("图书馆座位A12");
		scanFromHome(main);
		assertEquals("图书馆座位A12", LoginTest.toastText());
		// Pointing msc.scan at a JSON file instead of an image leaves the scanner no code to
		// decode.
		System.setProperty("msc.scan", new File("stubs/backend/seed.json").getAbsolutePath());
		scanFromHome(main);
		assertEquals("未识别到二维码", LoginTest.toastText());
	}
}
