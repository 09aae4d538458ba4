/*
 * Launches every activity the app's manifest declares, one after another, inside one logged-in
 * session. The extras map links a screen's simple class name to alternating key and value pairs,
 * which become intent extras. The test drives each activity through Robolectric's setup and
 * records any activity that does not reach the resumed stage or that throws. All failures are
 * gathered and reported together in one assertion, so one broken screen does not hide the others.
 */
package com.meltano.msc.mobilechinacreator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Every declared screen opens, with the extras its callers give, once a user is logged in. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** The extras the callers put, by the screen's class name. */
	static Map<String, Object[]> extras() {
		Map<String, Object[]> m = new HashMap<>();
		Bundle search = new Bundle();
		search.putSerializable("map", new HashMap<>(Map.of("userId", "10002")));
		Contact group = new Contact();
		group.ID = "usergrp1";
		group.NAME = "计科2401班级群";
		group.TYPE = "Group";
		// Each array alternates key and value: even slots hold extra names and odd slots hold
		// their values.
		m.put("ContactDetailActivity", new Object[] {"flag", "2", "bundle", search});
		m.put("GroupInfoActivity", new Object[] {"groupId", "usergrp1", "groupName", "计科2401班级群"});
		m.put("StrangeGroupInfoActiviy", new Object[] {"groupId", "usergrp2", "groupName", "教学讨论组"});
		m.put("GroupTagsActivity", new Object[] {"tagOptions", new ArrayList<>()});
		m.put("MultiSelectActivity", new Object[] {"options", new ArrayList<>(), "title", "个人标签"});
		m.put("LevelLinkInfoActivity", new Object[] {"id", "10002", "relid", "10002", "headimg", ""});
		m.put("UpdateGroupNameActivity", new Object[] {"group", group});
		m.put("ContactSelectActivity", new Object[] {"key", "0", "selectName", ""});
		m.put("LevelSelectActivity", new Object[] {"key", "1", "selectName", ""});
		m.put("LevelMultiActivity", new Object[] {"key", "1", "selectName", ""});
		m.put("MessageHistoryActivity", new Object[] {"publicId", "PUB001"});
		m.put("PublicNumInfoActivity", new Object[] {"public_id", "PUB001", "sessionId", "PUB001"});
		m.put("sendNotificationActivity", new Object[] {"groupId", "usergrp1", "type", "p2g", "sessionId", "usergrp1"});
		m.put("AlertMessageActivity", new Object[] {"sessionId", "1"});
		m.put("QrcodeLoginActivity", new Object[] {"event", "login", "detail", ""});
		m.put("PersonalCollectDetailActivity", new Object[] {"senderName", "李华", "headImg", "", "time", "2024-01-01 08:00:00", "content", "你好", "url", "", "senderId", "10002"});
		m.put("SearchMessageDetailActivity", new Object[] {"data", new ArrayList<>(), "str", "你好", "title", "李华"});
		m.put("SearchMoreDetailActivity", new Object[] {"data", new ArrayList<>(List.of(group)), "str", "计科"});
		m.put("ActionDetailActivity", new Object[] {"title", "开会", "starttime", "2024-01-01 08:00", "endtime", "2024-01-01 09:00",
				"remind", "0", "id", "1", "wholeday", "0", "creatorId", "10001", "userIds", new ArrayList<>()});
		return m;
	}

	@Test
	public void everyDeclaredActivityOpens() throws Exception {
		// Logs in once, and every screen then opens in that same session.
		MainActivity main = LoginTest.logIn();
		// Reads the activity list from the package's own manifest, so a new screen is tested
		// without being added here.
		ActivityInfo[] infos = main.getPackageManager()
				.getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		Map<String, Object[]> extras = extras();
		List<String> failed = new ArrayList<>();
		for (ActivityInfo info : infos) {
			Intent intent = new Intent().setClassName(main, info.name);
			// Looks up by simple name, so "a.b.GroupInfoActivity" becomes "GroupInfoActivity"; a
			// screen missing from the map gets no extras.
			Object[] kv = extras.getOrDefault(info.name.substring(info.name.lastIndexOf('.') + 1), new Object[0]);
			for (int i = 0; i < kv.length; i += 2) {
				// Picks the putExtra overload by the value's runtime type; any other value, such
				// as an ArrayList or HashMap, goes in as Serializable.
				if (kv[i + 1] instanceof String) intent.putExtra((String) kv[i], (String) kv[i + 1]);
				else if (kv[i + 1] instanceof Integer) intent.putExtra((String) kv[i], (Integer) kv[i + 1]);
				else if (kv[i + 1] instanceof Boolean) intent.putExtra((String) kv[i], (Boolean) kv[i + 1]);
				else if (kv[i + 1] instanceof Bundle) intent.putExtra((String) kv[i], (Bundle) kv[i + 1]);
				else intent.putExtra((String) kv[i], (java.io.Serializable) kv[i + 1]);
			}
			try {
				Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
						.setup().get();
				Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(a);
				if (stage != Stage.RESUMED) failed.add(info.name + " " + stage);
			} catch (Throwable t) {
				// Reports the innermost cause, which names the underlying error rather than a
				// wrapper.
				Throwable c = t;
				while (c.getCause() != null) c = c.getCause();
				failed.add(info.name + " " + c);
			}
		}
		// The message lists every failed screen with its stage or error, one per line.
		assertEquals(String.join("\n", failed), 0, failed.size());
	}
}
