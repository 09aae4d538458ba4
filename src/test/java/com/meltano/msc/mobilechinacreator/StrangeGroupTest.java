/*
 * Tests a group across three accounts. The logged-in user creates a group with one picked member.
 * A second account, through as(), finds the group by search, views its admins and applies. A third
 * account accepts an invitation to it. The helpers come from GroupTest by static import, and the
 * id from idOf ties the created group to the later invitation intent.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.GroupTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactSearchActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.CreateGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupChatActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupManagerlistActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.StrangeGroupInfoActiviy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A stranger's group: found by search, shown with its admins, applied to; an invitation accepted. */
@RunWith(RobolectricTestRunner.class)
public class StrangeGroupTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	@Test
	public void aFoundGroupTakesAnApplicationAndAnAcceptedInvitationAddsTheGroup() throws Exception {
		Activity main = LoginTest.logIn();
		DE.setAddMemberType("createGroup");
		ActivityController<CreateGroupActivity> c = Robolectric.buildActivity(CreateGroupActivity.class,
				new Intent(main, CreateGroupActivity.class)).setup();
		((GridView) c.get().findViewById(R.id.gv_members)).performItemClick(null, 0, 0);
		AddMemberContactActivity picker = follow(c.get());
		tick(picker, "王小明");
		picker.findViewById(R.id.tv_add_member).performClick();
		c.pause().resume();
		((EditText) c.get().findViewById(R.id.groupName_editText)).setText("篮球兴趣群");
		c.get().findViewById(R.id.lin_common_right_function).performClick();
		// Saving finishes the creation screen; the new group's id is then looked up by its name.
		AppHarness.waitFor(c.get()::isFinishing);
		String id = idOf("篮球兴趣群");

		Activity other = as("10002", "222222");
		ContactSearchActivity search = start(other, ContactSearchActivity.class, new Intent());
		((EditText) search.findViewById(R.id.contact_search_edit)).setText("篮球");
		search.findViewById(R.id.find_group).performClick();
		ListView found = (ListView) search.findViewById(R.id.contact_result_seacher);
		// The wait covers both the adapter being set and the group appearing, and the row is
		// clicked at its position in rows().
		AppHarness.waitFor(() -> found.getAdapter() != null && rows(found).contains("篮球兴趣群"));
		found.performItemClick(null, rows(found).indexOf("篮球兴趣群"), 0);
		StrangeGroupInfoActiviy group = follow(search);
		// The title must count one admin; the admin list then has to contain the creator.
		AppHarness.waitFor(() -> text(group, R.id.strange_member_title).equals("群管理员 ( 1人 )"));
		((GridView) group.findViewById(R.id.strange_group_members)).performItemClick(null, 0, 0);
		GroupManagerlistActivity admins = follow(group);
		assertTrue(texts(admins).toString(), texts(admins).contains("张明"));
		group.findViewById(R.id.btn_join).performClick();
		AppHarness.waitFor(() -> "申请发送成功".equals(toast()));

		// The invited user opens the invitation as FriendVerifyListActivity does and accepts it.
		Activity invited = as("20001", "333333");
		StrangeGroupInfoActiviy invitation = start(invited, StrangeGroupInfoActiviy.class, new Intent()
				.putExtra("groupId", id).putExtra("groupName", "篮球兴趣群").putExtra("inviteUser", "10001"));
		// Opened with inviteUser, the screen hides btn_join. Accepting finishes it with RESULT_OK.
		assertEquals(View.GONE, invitation.findViewById(R.id.btn_join).getVisibility());
		invitation.findViewById(R.id.btn_accept).performClick();
		AppHarness.waitFor(invitation::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(invitation).getResultCode());
		List<String> rows = rows((ListView) start(invited, GroupChatActivity.class, new Intent()).findViewById(R.id.group_listView));
		// The group must appear after the 我加入的群 header; if it is missing, indexOf gives -1 and the
		// check fails.
		assertTrue(rows.toString(), rows.indexOf("篮球兴趣群") > rows.indexOf("我加入的群"));
	}
}
