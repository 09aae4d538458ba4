/*
 * Tests the profile screen reached from the Me tab and the editors it opens, and the head picture
 * chosen from the album or the camera. Each editor's change is checked on screen, in the app's
 * globals read through DE.getGlobalVar, and on the server through a fresh queryUserInfo call made
 * by serverUser. Robolectric does not pass results between these activities by itself, so back and
 * receiveResult carry each editor's result to the profile by hand. For the pictures, the tests
 * feed the pick or capture result, wait for the upload toast, and compare the centre pixel of what
 * the tabs show with the colour written by album.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.SettingTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.MineInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** 个人信息: the profile and its editors, each sending updateUserInfo to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from the harness's fresh setup and logs in itself.
		AppHarness.setUp();
	}

	static MineInfoActivity toMineInfo() {
		MainActivity main = LoginTest.logIn();
		// open returns the activity the tap started, here the profile screen.
		return (MineInfoActivity) open(main, SettingTest.meTab(main).findViewById(R.id.rel_person_information));
	}

	/** The user 10001 as the stand-in now reads it back. */
	static Map<String, Object> serverUser() {
		Map<String, Object> params = new HashMap<>();
		params.put("query_user_id", "10001");
		// Java cannot create a generic array, so a raw one-element array holds the reply, which
		// the lambda cannot assign to a local variable.
		Map<String, Object>[] user = new Map[1];
		ServerEngine.serverCall("queryUserInfo", params, (m, data, ok, c, e, p) -> {
			// The callback stores the reply's "user" map. The caller waits until it is set, so
			// every call reads what the server holds at that moment.
			user[0] = (Map<String, Object>) data.get("user");
			return true;
		}, false);
		AppHarness.waitFor(() -> user[0] != null);
		return user[0];
	}

	/** Presses an editor's title-bar back, waits for it to close and hands its result to MineInfo. */
	static void back(MineInfoActivity mine, Activity editor) {
		editor.findViewById(R.id.common_top_left_layout).performClick();
		AppHarness.waitFor(editor::isFinishing);
		// receiveResult calls the profile's onActivityResult with the editor's result code and
		// intent, as Android would on return.
		shadowOf(mine).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void profileEditorsSendWhatTheUserSetsAndShowIt() {
		MineInfoActivity mine = toMineInfo();
		TextView fixedTel = (TextView) mine.findViewById(R.id.edit_offer_tel);
		// The fixed telephone is filled in later than the other fields, so the test waits for it
		// before checking the rest.
		AppHarness.waitFor(() -> "0731-88870001".equals(fixedTel.getText().toString()));
		assertTrue(texts(mine).containsAll(Arrays.asList("个人信息", "男", "教职工", "计算机学院", "13800000001",
				"zhangming@campus.example")));

		Activity phone = open(mine, mine.findViewById(R.id.edit_personal_mynumber));
		((EditText) phone.findViewById(R.id.personal_et_number)).setText("13911112222");
		((CheckBox) phone.findViewById(R.id.personal_checkbox_phgroup)).setChecked(false);
		back(mine, phone);
		assertEquals("13911112222", ((TextView) mine.findViewById(R.id.edit_personal_mynumber)).getText().toString());

		Activity tel = open(mine, mine.findViewById(R.id.offer_tel_lin));
		((EditText) tel.findViewById(R.id.personal_et_number)).setText("0731-66660000");
		back(mine, tel);
		assertEquals("0731-66660000", fixedTel.getText().toString());

		Activity mail = open(mine, mine.findViewById(R.id.edit_personal_myemail));
		((EditText) mail.findViewById(R.id.personal_et_mail)).setText("zm@campus.cn");
		((CheckBox) mail.findViewById(R.id.personal_checkbox_friend)).setChecked(false);
		// The email editor is closed with its back button but not handed over through back: it
		// starts a new profile screen instead of returning a result.
		mail.findViewById(R.id.common_top_left_layout).performClick();
		ReflectionHelpers.callInstanceMethod(mail, "performPause"); // as the profile comes to the front
		MineInfoActivity again = AppHarness.follow(mail);
		// follow has already taken the profile that was started, so a null here shows that the
		// pause started nothing more.
		assertNull(shadowOf(mail).getNextStartedActivity()); // saved and sent once
		assertEquals("zm@campus.cn", ((TextView) again.findViewById(R.id.edit_personal_myemail)).getText().toString());

		Activity tags = open(mine, mine.findViewById(R.id.tv_personalinformation_label));
		ListView options = (ListView) tags.findViewById(R.id.lv_options);
		// Position 1 of the tag options is chosen before the right button confirms.
		options.performItemClick(null, 1, 1);
		tags.findViewById(R.id.lin_common_right_function).performClick();
		// Writing the result to a Parcel and reading it back makes the profile receive an
		// unmarshalled copy. Passing the same Intent object would let extras that do not survive
		// parceling go unnoticed.
		Parcel parcel = Parcel.obtain(); // as Android hands a result between activities
		shadowOf(tags).getResultIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		shadowOf(mine).receiveResult(tags.getIntent(), shadowOf(tags).getResultCode(), Intent.CREATOR.createFromParcel(parcel));
		AppHarness.waitFor(() -> "修改用户标签成功".equals(LoginTest.toastText()));

		// The server's record and the app's globals must agree on every edit made above, the tags
		// included.
		Map<String, Object> user = serverUser();
		assertEquals("13911112222", user.get("phone"));
		assertEquals("0731-66660000", user.get("fixedTel"));
		assertEquals("0", user.get("linkInfoState"));
		assertEquals("13911112222", DE.getGlobalVar("phone"));
		assertEquals("zm@campus.cn", DE.getGlobalVar("email"));
		assertEquals("82", user.get("userTags"));
		assertEquals("82", DE.getGlobalVar("userTags"));
	}

	@Test
	public void aNonDigitPhoneAndAMalformedEmailAreRefused() {
		MineInfoActivity mine = toMineInfo();
		Activity phone = open(mine, mine.findViewById(R.id.edit_personal_mynumber));
		((EditText) phone.findViewById(R.id.personal_et_number)).setText("139-abc");
		phone.findViewById(R.id.common_top_left_layout).performClick();
		// The phone refusal toast may come later, so the test waits for any toast before reading
		// its text.
		AppHarness.waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals("号码只能为数字", LoginTest.toastText());

		Activity mail = open(mine, mine.findViewById(R.id.edit_personal_myemail));
		((EditText) mail.findViewById(R.id.personal_et_mail)).setText("zm@@campus");
		mail.findViewById(R.id.common_top_left_layout).performClick();
		// The email refusal is read at once, without a wait.
		assertEquals("修改失败，请输入正确的邮箱地址！", LoginTest.toastText());
		// The earlier value is not captured, so the check is only that the refused input never
		// reached the server or the globals.
		assertNotEquals("139-abc", serverUser().get("phone"));
		assertNotEquals("139-abc", DE.getGlobalVar("phone"));
		assertNotEquals("zm@@campus", DE.getGlobalVar("email"));
	}

	@Test
	public void workStateIsSentAndKept() {
		MainActivity main = LoginTest.logIn();
		Activity state = SettingTest.open(main, SettingTest.meTab(main).findViewById(R.id.rel_my_workstate));
		ListView list = (ListView) state.findViewById(R.id.personal_workstate);
		// Row 1 is bound through getView and passed as the clicked view, so the listener gets a
		// real row for 忙碌.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// The back button is pressed through open, and the state screen must then be finishing.
		SettingTest.open(state, state.findViewById(R.id.common_top_left_layout));
		assertTrue(state.isFinishing());
		assertEquals("忙碌", DE.getGlobalVar("workstate"));
		assertEquals("1", DE.getGlobalVar("workinfo"));
		// The server is queried afresh on each poll until it reports the new state.
		AppHarness.waitFor(() -> "忙碌".equals(serverUser().get("workStatus")));
		((android.widget.TabHost) main.findViewById(R.id.main_tabhost)).setCurrentTab(0);
		AppHarness.waitFor(() -> "忙碌".equals(((TextView) main.findViewById(R.id.tv_my_workstate)).getText().toString()));
	}

	/** A picture of one colour in the album; returns its address. */
	static Uri album(int colour) throws Exception {
		// The same cache file is rewritten on each call, so each test's picture replaces the last.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the colour written is exactly the colour read back.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(png);
	}

	/** The user comes back to the main screen: it pauses and resumes, and so do its tabs. */
	static void backTo(MainActivity main) {
		// The main screen is paused through Instrumentation. performResume is not public, so it is
		// called by reflection with its two parameters.
		new android.app.Instrumentation().callActivityOnPause(main);
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "back"));
	}

	/** Waits until the image view shows a picture of that colour. */
	static void shows(ImageView picture, int colour) {
		// Only the middle pixel is compared, so a scaled or framed copy of the one-colour picture
		// still matches.
		AppHarness.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
				&& centre(((BitmapDrawable) picture.getDrawable()).getBitmap()) == colour);
	}

	@Test
	public void aPictureFromTheAlbumBecomesTheUsersPictureOnTheMeTab() throws Exception {
		MainActivity main = LoginTest.logIn();
		android.view.View me = SettingTest.meTab(main);
		MineInfoActivity mine = (MineInfoActivity) SettingTest.open(main, me.findViewById(R.id.rel_person_information));
		// Storage permission is granted first so the permission check does not stop the pick.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		SettingTest.open(mine, mine.findViewById(R.id.person_info_name_lin));
		// The chooser dialog's album entry must start an ACTION_PICK for a result.
		AppHarness.latestDialog().findViewById(R.id.mine_choose).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(mine).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(mine).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(album(Color.RED)));
		AppHarness.waitFor(() -> "上传头像成功".equals(LoginTest.toastText()));
		String headImg = DE.getGlobalVar("headImg");
		// The stored path carries the user's id, pic_10001, after the upload folder.
		assertTrue(headImg, headImg.startsWith("/upload/mobile_SC/HEAD_IMG/pic_10001"));
		assertEquals(headImg, serverUser().get("headImg"));
		// A GET for the same path on the harness's HTTP port must return 200, which shows the file
		// was really stored and not only named.
		HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHarness.httpPort + "/fe" + headImg).openConnection();
		assertEquals(200, get.getResponseCode());

		// Pausing the profile as it would be when leaving it lets the Me tab show the new picture,
		// and then the home tab after backTo.
		new android.app.Instrumentation().callActivityOnPause(mine);
		shows((ImageView) me.findViewById(R.id.img_pesonal_information), Color.RED);
		backTo(main);
		shows((ImageView) main.findViewById(R.id.iv_head_img), Color.RED);
	}

	@Test
	public void aPictureThatFailsToUploadIsReportedAndNotMadeTheUsersPicture() throws Exception {
		MineInfoActivity mine = toMineInfo();
		// The server value is read before the file address is broken, so the comparison is with
		// the server's state before the attempt.
		Object before = serverUser().get("headImg");
		CloudEngine.setRequestURL("http://127.0.0.1:1/fe/FileServlet"); // the file host does not answer
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		SettingTest.open(mine, mine.findViewById(R.id.person_info_name_lin));
		AppHarness.latestDialog().findViewById(R.id.mine_choose).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(mine).getNextStartedActivityForResult();
		shadowOf(mine).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(album(Color.BLUE)));
		AppHarness.waitFor(() -> "上传头像失败".equals(LoginTest.toastText()));
		// A failed upload leaves the server's head picture as it was.
		assertEquals(before, serverUser().get("headImg"));
	}

	@Test
	public void aPictureChosenFromTheHomeTabBecomesTheUsersPictureOnBothTabs() throws Exception {
		MainActivity main = LoginTest.logIn();
		// Tapping the home tab's head picture opens the 头像修改 screen directly, without going
		// through the profile.
		Activity setting = SettingTest.open(main, main.findViewById(R.id.iv_head_img));
		assertEquals("头像修改", ((TextView) setting.findViewById(R.id.common_title_view)).getText().toString());
		setting.findViewById(R.id.personal_headimg_setting).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(album(Color.GREEN)));
		AppHarness.waitFor(() -> "上传头像成功".equals(LoginTest.toastText()));
		String headImg = DE.getGlobalVar("headImg");
		assertTrue(headImg, headImg.startsWith("/upload/mobile_SC/HEAD_IMG/pic_10001"));
		assertEquals(headImg, serverUser().get("headImg"));
		setting.findViewById(R.id.common_top_left_layout).performClick();
		assertTrue(setting.isFinishing());
		backTo(main);
		shows((ImageView) main.findViewById(R.id.iv_head_img), Color.GREEN);
		shows((ImageView) SettingTest.meTab(main).findViewById(R.id.img_pesonal_information), Color.GREEN);
	}

	static int centre(Bitmap b) {
		// Integer division picks the middle, e.g. a 120 by 120 picture gives pixel (60, 60).
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void aPhotoFromTheCameraIsUploadedAsTheUsersPicture() throws Exception {
		MineInfoActivity mine = toMineInfo();
		org.robolectric.Robolectric.setupContentProvider(ChatMediaTest.Album.class, "media");
		byte[] shot = ChatMediaTest.png(120, 120);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
				Uri.parse("content://media/external/images/media/1"), new java.io.ByteArrayInputStream(shot));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA",
				"android.permission.WRITE_EXTERNAL_STORAGE");
		SettingTest.open(mine, mine.findViewById(R.id.person_info_name_lin));
		AppHarness.latestDialog().findViewById(R.id.mine_take_photo).performClick();
		ShadowActivity.IntentForResult capture = shadowOf(mine).getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The capture result carries no data, and the photo is read back through the registered
		// stream.
		shadowOf(mine).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		AppHarness.waitFor(() -> "上传头像成功".equals(LoginTest.toastText()));
		// The uploaded name of a camera photo ends in .JPG, and the server must report the same
		// path.
		assertTrue(DE.getGlobalVar("headImg").endsWith(".JPG"));
		assertEquals(DE.getGlobalVar("headImg"), serverUser().get("headImg"));
	}
}
