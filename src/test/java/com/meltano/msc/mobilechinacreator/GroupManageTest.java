/*
 * One Robolectric scenario for group membership, seen first by 10001 and then by 10002. Adding 李华
 * brings 计科2401班级群 to 4 members. Exiting 教学讨论组 removes its message session and its row in the
 * discussion list, and dropping 计科2401班级群 removes it from the group chat list. info is called
 * again after each change rather than reusing one screen. The last step, as 10002, shows the exit
 * from that member's side.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.GroupTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactMemberActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberGroupsActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberSearchActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.CreateGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.DiscussGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.MountGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.MultiSelectActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.OrgPeopleListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.UpdateGroupNameActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupChatActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.LoginActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DatabaseHelper;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Adding members to a group, leaving and dissolving groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupManageTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	@Test
	public void addingMembersExitingAndDissolvingChangeTheGroupsForEveryone() throws Exception {
		Activity main = LoginTest.logIn();
		GroupInfoActivity info = info(main, "计科2401班级群");
		((GridView) info.findViewById(R.id.gv_members)).performItemClick(null, 3, 3);
		AddMemberContactActivity picker = follow(info);
		tick(picker, "李华");
		picker.findViewById(R.id.tv_add_member).performClick();
		// The picker closes itself after a successful add, so the toast is read once it is
		// finishing.
		AppHarness.waitFor(picker::isFinishing);
		assertEquals("添加群成员成功！", toast());
		assertEquals("群成员 ( 4人 )", text(info(main, "计科2401班级群"), R.id.tv_member_title));

		confirm(info(main, "教学讨论组"), R.id.btn_exit);
		// After exiting, no session p2g_usergrp2 is left, and a newly started discussion list no
		// longer shows the group.
		assertEquals(null, MessageSessionDao.queryMsgSessionById("p2g_usergrp2"));
		assertFalse(rows((ListView) start(main, DiscussGroupActivity.class, new Intent())
				.findViewById(R.id.discuss_listView)).contains("教学讨论组"));
		// Dropping goes through the same confirm step as exiting, and a newly started group chat
		// list is then checked for the dropped group.
		confirm(info(main, "计科2401班级群"), R.id.btn_drop);
		assertFalse(rows((ListView) start(main, GroupChatActivity.class, new Intent())
				.findViewById(R.id.group_listView)).contains("计科2401班级群"));

		Activity other = as("10002", "222222");
		GroupInfoActivity left = info(other, "教学讨论组");
		// 10002 still sees 教学讨论组, now with 2 members after 10001's exit.
		assertEquals("群成员 ( 2人 )", text(left, R.id.tv_member_title));
	}
}
