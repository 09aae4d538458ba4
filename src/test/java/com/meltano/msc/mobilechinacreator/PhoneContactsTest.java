/*
 * Checks the phone-contacts screen reached from the contacts tab. setUp registers DeviceContacts
 * under the contacts authority, so reads of the device's contacts get three fixed people. The test
 * first denies READ_CONTACTS through the permission fragment and checks that nothing opens. It
 * then grants the permission through the shadow application, reopens the screen and checks the
 * grouped rows, the section index, search by pinyin and by digits, and the detail dialog.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.ContactsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.meltano.msc.mobilechinacreator.ui.activity.contact.PhoneContactListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The phone's own contacts, read after the contacts permission is granted. */
@RunWith(RobolectricTestRunner.class)
public class PhoneContactsTest {

	/** The device's contacts: three people with one number each. */
	public static class DeviceContacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query gets the same cursor with these four columns, whatever its uri,
			// projection, selection or order. Rows are added in the order 王, 李, 张, so any grouping
			// or sorting seen on screen comes from the app.
			MatrixCursor c = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.HAS_PHONE_NUMBER, Phone.NUMBER });
			c.addRow(new Object[] { "1", "王芳", 1, "13511110000" });
			c.addRow(new Object[] { "2", "李雷", 1, "13622220000" });
			c.addRow(new Object[] { "3", "张三", 1, "13733330000" });
			return c;
		}

		/**
		 * The test never uses type lookups or writes: getType and insert return null, and delete
		 * and update report zero rows.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
		// Registering under com.android.contacts makes ContentResolver queries on that authority
		// in this test return DeviceContacts' cursor.
		Robolectric.setupContentProvider(DeviceContacts.class, "com.android.contacts");
	}

	@Test
	public void deniedTheTabSaysSoGrantedTheListIsSortedIndexedAndFiltered() {
		MainActivity main = LoginTest.logIn();
		ContactsTest.contactsTab(main);
		main.findViewById(R.id.layout_tel).performClick();
		// The permission request runs through a fragment tagged AndPermission. The test finds it
		// by tag and feeds it a denial directly, with request code 1.
		AppHarness.waitFor(() -> main.getFragmentManager().findFragmentByTag("AndPermission") != null);
		Fragment ask = main.getFragmentManager().findFragmentByTag("AndPermission");
		ask.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_CONTACTS },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("请授权读取通讯录权限后使用", LoginTest.toastText());
		shadowOf(main).getNextStartedActivity(); // the system's permission dialog
		// After the denial no further activity was started, so the contact list did not open.
		assertNull(shadowOf(main).getNextStartedActivity());

		// With the permission granted, the second click is expected to start
		// PhoneContactListActivity, which follow returns.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		main.findViewById(R.id.layout_tel).performClick();
		PhoneContactListActivity phone = follow(main);
		ListView list = (ListView) phone.findViewById(R.id.listview_contacts_grouppeoplename);
		AppHarness.waitFor(() -> list.getAdapter() != null);
		// Rows are grouped by the pinyin initial of each name, and each group is led by a
		// one-letter header row. 李 gives L, 王 gives W and 张 gives Z, so the provider's order 王, 李,
		// 张 becomes L, W, Z.
		assertEquals(Arrays.asList("L", "李 李雷 13622220000", "W", "王 王芳 13511110000", "Z", "张 张三 13733330000"), rows(list));
		assertEquals(View.VISIBLE, phone.findViewById(R.id.sideBar).getVisibility());
		// the side index jumps to the letter's header row
		assertEquals(2, ((SectionIndexer) list.getAdapter()).getPositionForSection('W'));
		((EditText) phone.findViewById(R.id.comm_search_edit)).setText("wang");
		// The filter matches a name's pinyin: "wang" keeps only 王芳, and its W header stays above
		// it.
		assertEquals(Arrays.asList("W", "王 王芳 13511110000"), rows(list));
		((EditText) phone.findViewById(R.id.comm_search_edit)).setText("1373");
		// Digits match against the number: of the three numbers, only 13733330000 contains 1373.
		assertEquals(Arrays.asList("Z", "张 张三 13733330000"), rows(list));
		// Position 1 is the person row under the Z header that the filter leaves. Clicking it
		// should open a dialog showing that name and number.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertTrue(texts(AppHarness.latestDialog().getWindow().getDecorView()).containsAll(Arrays.asList("张三", "13733330000")));
	}
}
