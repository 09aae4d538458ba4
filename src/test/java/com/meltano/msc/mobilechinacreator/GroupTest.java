/*
 * Drives the group screens under Robolectric after the seeded user logs in. Each screen is built
 * with start, its list rows are read as flat text through rows, people are ticked in the pickers
 * with tick, and a finished screen's result is handed back by hand with back. The tests share the
 * app's static DE state: the add-member type, the picked-member list and the target group id. Each
 * test sets that state before it opens a picker or creator. The local contact table is shared as
 * well, and as clears it so the next login looks like another user's first one. Every
 * server-backed step is awaited before its toast or stored rows are checked.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Group lists, creating groups and discussions, group information and management. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/**
	 * The intent is pointed at cls from the starting screen and keeps its own extras, such as
	 * groupId. setup() runs the activity through create, start and resume, and the live instance
	 * is returned.
	 */
	static <T extends Activity> T start(Activity from, Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(from, cls)).setup().get();
	}

	/**
	 * Each adapter row is built fresh, with no recycled view, and all its texts are appended. An
	 * index in the result therefore matches an adapter position only while every row yields
	 * exactly one text. The tests rely on that when they pass rows(list).indexOf(name) to
	 * performItemClick.
	 */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	@Test
	public void groupListShowsManagedAndJoinedGroupsAndOpensTheChat() {
		Activity main = LoginTest.logIn();
		GroupChatActivity groups = start(main, GroupChatActivity.class, new Intent());
		AppHarness.waitFor(() -> true);
		ListView list = (ListView) groups.findViewById(R.id.group_listView);
		List<String> rows = rows(list);
		assertTrue(rows.toString(), rows.contains("我管理的群") && rows.contains("计科2401班级群"));
		// The flattened index doubles as the item position here because the header and each group
		// row give a single text. For example, header at 0 and the class group at 2 means the
		// click goes to position 2.
		list.performItemClick(null, rows.indexOf("计科2401班级群"), 0);
		MessageDetailViewActivity chat = follow(groups);
		assertTrue(texts(chat).toString(), texts(chat).contains("计科2401班级群"));

		DiscussGroupActivity discuss = start(main, DiscussGroupActivity.class, new Intent());
		ListView chats = (ListView) discuss.findViewById(R.id.discuss_listView);
		// The discussion row shows only its name as text. Its three member avatars are child views
		// of the icons view, checked on the next line.
		View row = chats.getAdapter().getView(rows(chats).indexOf("教学讨论组"), null, chats);
		assertEquals("[教学讨论组]", texts(row).toString());
		assertEquals(3, ((IconsView) row.findViewById(R.id.view_icons)).getChildCount());
		chats.performItemClick(null, rows(chats).indexOf("教学讨论组"), 0);
		assertTrue(texts(follow(discuss)).contains("教学讨论组"));
	}

	/** Ticks the person named in the picker's expandable list, opening its groups. */
	static void tick(AddMemberContactActivity picker, String name) {
		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.org_list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// Every child of every group is built fresh and scanned in order. The first child whose
		// texts contain the name is ticked and the search stops, so a name listed under two groups
		// is ticked once.
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View row = a.getChildView(g, c, false, null, list);
				if (texts(row).contains(name)) {
					((CheckBox) row.findViewById(R.id.ckb_contact_item_select)).setChecked(true);
					return;
				}
			}
		}
		// Fails loudly rather than leaving the picker with nothing ticked, which would otherwise
		// surface later as a misleading toast.
		throw new AssertionError(name + " not in the picker");
	}

	/** Ticks the person named in a picker's plain list. */
	static void tick(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(name)) {
				((CheckBox) row.findViewById(R.id.ckb_contact_item_select)).setChecked(true);
				return;
			}
		}
		// The message carries every row's text, so a failed lookup shows what the list actually
		// held.
		throw new AssertionError(name + " not in " + rows(list));
	}

	/** Hands the finished activity's result to the one that started it, copied as between processes. */
	static void back(Activity to, Activity from) {
		Intent result = shadowOf(from).getResultIntent();
		// An activity that set no result has a null result intent, which is passed on unchanged
		// without a parcel round trip.
		if (result != null) {
			Parcel p = Parcel.obtain();
			result.writeToParcel(p, 0);
			// The parcel must be rewound to 0 before createFromParcel; otherwise the read starts
			// past the written data.
			p.setDataPosition(0);
			result = Intent.CREATOR.createFromParcel(p);
		}
		// Robolectric matches from's starting intent to the request code that to used, so from
		// must have been started by to for a result.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), result);
	}

	/** Logs another user in on the login screen, as on that user's own phone (no rows of the user before). */
	static Activity as(String user, String password) throws Exception {
		// Only the contact table is emptied; the app's other tables and DE values are left as they
		// are.
		DatabaseHelper.getHelper().getContactDataDao().deleteBuilder().delete();
		return LoginTest.submit(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, password);
	}

	/** The id of the group of that name in the local address book. */
	static String idOf(String name) throws Exception {
		// Takes the first row whose NAME column equals the name. get(0) throws
		// IndexOutOfBoundsException when none matches, so call it only after the group has been
		// stored locally.
		return DatabaseHelper.getHelper().getContactDataDao().queryForEq("NAME", name).get(0).ID;
	}

	/**
	 * Robolectric hands a receiver the activity's ContextImpl where Android hands it the activity
	 * that registered it, and the pickers' FINISH_ACTIVITY receivers cast it to Activity: this
	 * takes the picker's receiver off, so the test checks the broadcast instead.
	 */
	static void unhook(Activity picker) throws Exception {
		// getDeclaredField looks only at the picker's own class. The field must be declared there,
		// not in a superclass, or NoSuchFieldException is thrown.
		java.lang.reflect.Field f = picker.getClass().getDeclaredField("broadcastReceiver");
		f.setAccessible(true);
		picker.unregisterReceiver((android.content.BroadcastReceiver) f.get(picker));
	}

	/** Lets the app's clock pass a second, past the screens' double-click guard. */
	static void pause() {
		// Advances the main looper's clock and runs the tasks that fall due, without any real
		// waiting.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	static String toast() {
		// Gives an empty string rather than null when no toast has been shown yet.
		return ShadowToast.getLatestToast() == null ? "" : LoginTest.toastText();
	}

	@Test
	public void creatingAGroupWithMembersTagsAndParentListsItForTheCreator() throws Exception {
		Activity main = LoginTest.logIn();
		// The creator and the picker read this type from DE, so it must be set before the screen
		// is built.
		DE.setAddMemberType("createGroup");
		ActivityController<CreateGroupActivity> c = Robolectric.buildActivity(CreateGroupActivity.class,
				new Intent(main, CreateGroupActivity.class)).setup();
		CreateGroupActivity create = c.get();
		EditText name = (EditText) create.findViewById(R.id.groupName_editText);
		// A one-character name is refused on submit with a toast. The same screen and field are
		// then reused below.
		name.setText("行");
		create.findViewById(R.id.lin_common_right_function).performClick();
		assertEquals("请输入正确的群名称！", toast());

		GridView members = (GridView) create.findViewById(R.id.gv_members);
		// Position 0 of the members grid is the add cell that opens the member picker.
		members.performItemClick(null, 0, 0);
		AddMemberContactActivity picker = follow(create);
		tick(picker, "李华");
		picker.findViewById(R.id.tv_add_member).performClick();
		// Confirming the picker starts the creator again instead of returning a result. The
		// existing creator only shows the new member after c.pause().resume() reruns its onResume.
		assertEquals(CreateGroupActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
		c.pause().resume();
		assertEquals("添加群成员 ( 1人 )", ((TextView) create.findViewById(R.id.tv_member_title)).getText().toString());

		create.findViewById(R.id.tv_set_tags).performClick();
		MultiSelectActivity tags = follow(create);
		((ListView) tags.findViewById(R.id.lv_options)).performItemClick(null, 1, 1);
		tags.findViewById(R.id.lin_common_right_function).performClick();
		back(create, tags);
		((CheckBox) create.findViewById(R.id.checkbox_group_type)).setChecked(true);
		name.setText("计算机学院行政群");
		create.findViewById(R.id.lin_common_right_function).performClick();
		// Creation goes through the server, so the test waits for the creator to finish before it
		// reads the success toast.
		AppHarness.waitFor(create::isFinishing);
		assertEquals("群组创建成功,邀请入群信息已发送，待通过后入群！", toast());

		GroupChatActivity groups = start(main, GroupChatActivity.class, new Intent());
		List<String> rows = rows((ListView) groups.findViewById(R.id.group_listView));
		// The new group must be the only row under the header that comes before it. For example,
		// header at 3 and group at 5 gives 5 - 3 - 1 = 1.
		assertEquals(rows.toString(), 1, rows.indexOf("计算机学院行政群") - rows.indexOf("我管理的群") - 1);

		// The type is set again before the second creator is built, just as it was before the
		// first.
		DE.setAddMemberType("createGroup");
		CreateGroupActivity second = start(main, CreateGroupActivity.class, new Intent());
		((CheckBox) second.findViewById(R.id.checkbox_group_type)).setChecked(true);
		second.findViewById(R.id.tv_mount).performClick();
		MountGroupActivity mount = follow(second);
		ListView parents = (ListView) mount.findViewById(R.id.lv_groups);
		// The parent list's adapter is set only after its groups load, so the test waits for it.
		AppHarness.waitFor(() -> parents.getAdapter() != null);
		// The group created above is expected to be the single parent on offer.
		assertEquals("[计算机学院行政群]", rows(parents).toString());
		parents.performItemClick(null, 0, 0);
		back(second, mount);
		((EditText) second.findViewById(R.id.groupName_editText)).setText("软件工程系行政群");
		second.findViewById(R.id.lin_common_right_function).performClick();
		AppHarness.waitFor(second::isFinishing);
		assertEquals("群组创建成功！", toast());
		// The info screen is opened straight from the group id looked up locally, not through the
		// chat.
		GroupInfoActivity info = start(main, GroupInfoActivity.class, new Intent().putExtra("groupId", idOf("软件工程系行政群")));
		TextView parent = (TextView) info.findViewById(R.id.tv_mount);
		// The parent's name arrives asynchronously, so the test waits on the field's text instead
		// of asserting it at once.
		AppHarness.waitFor(() -> parent.getText().toString().equals("计算机学院行政群"));
	}

	@Test
	public void pickingMembersFromAGroupAndTheSearchCreatesADiscussionTheMembersSee() throws Exception {
		Activity main = LoginTest.logIn();
		DE.setAddMemberType("createChat");
		AddMemberContactActivity picker = start(main, AddMemberContactActivity.class, new Intent());
		// Confirming with nobody ticked is refused with a toast, and the picker stays open.
		picker.findViewById(R.id.tv_add_member).performClick();
		assertEquals("请至少选择1个成员！", toast());
		picker.findViewById(R.id.layout_group).performClick();
		AddMemberGroupsActivity groups = follow(picker);
		ListView groupList = (ListView) groups.findViewById(R.id.lv_groups);
		groupList.performItemClick(null, rows(groupList).indexOf("计科2401班级群"), 0);
		AddMemberContactMemberActivity members = follow(groups);
		// One member is ticked in the group's member list and another in the search. The count of
		// 2 on the search button shows that both picks are kept across the three screens.
		tick((ListView) members.findViewById(R.id.lv_members), "赵小红");
		members.findViewById(R.id.et_comm_search).performClick();
		AddMemberSearchActivity search = follow(members);
		((EditText) search.findViewById(R.id.et_comm_search)).setText("李");
		tick((ListView) search.findViewById(R.id.lv_search), "李华");
		assertEquals("开始(2)", ((TextView) search.findViewById(R.id.tv_add_member)).getText().toString());
		search.findViewById(R.id.tv_add_member).performClick();
		AppHarness.waitFor(search::isFinishing);
		assertEquals("创建讨论组成功！", toast());

		// The discussion's name joins the creator and the picked members in this order.
		String name = "张明、赵小红、李华";
		DiscussGroupActivity discuss = start(main, DiscussGroupActivity.class, new Intent());
		assertTrue(rows((ListView) discuss.findViewById(R.id.discuss_listView)).contains(name));
		// The member logs in on a cleared contact table. Seeing the discussion as their only one
		// shows it came from the server, not from the creator's local rows.
		Activity other = as("20002", "444444");
		discuss = start(other, DiscussGroupActivity.class, new Intent());
		assertEquals("[" + name + "]", rows((ListView) discuss.findViewById(R.id.discuss_listView)).toString());
	}

	/** Opens the group's chat from the group list and its information from the chat's title button. */
	static GroupInfoActivity info(Activity main, String name) {
		Activity groups = start(main, GroupChatActivity.class, new Intent());
		ListView list = (ListView) groups.findViewById(R.id.group_listView);
		// A name that is not in the group list is looked up in the discussion list instead.
		if (!rows(list).contains(name)) {
			groups = start(main, DiscussGroupActivity.class, new Intent());
			list = (ListView) groups.findViewById(R.id.discuss_listView);
		}
		list.performItemClick(null, rows(list).indexOf(name), 0);
		MessageDetailViewActivity chat = follow(groups);
		// The chat's right title button opens the information screen that is returned.
		chat.findViewById(R.id.lin_common_right_function).performClick();
		return follow(chat);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Confirms the dialog the button opens and waits for the screen to close. */
	static void confirm(Activity a, int button) {
		// The button is awaited first because some appear only once the screen's data arrives. Its
		// OK is then clicked on the latest dialog, which must be the one this button opened.
		AppHarness.waitFor(() -> a.findViewById(button).getVisibility() == View.VISIBLE);
		a.findViewById(button).performClick();
		AppHarness.latestDialog().findViewById(R.id.btn_ok).performClick();
		AppHarness.waitFor(a::isFinishing);
	}


	@Test
	public void thePickerStopsAt99AndRefusesToAddOutsideUsers() {
		Activity main = LoginTest.logIn();
		DE.setAddMemberType("createChat");
		// Ninety-nine placeholder members are put straight into DE's picked list. Ticking one more
		// in the picker is then refused with a toast, and the list stays at 99.
		DE.getAddedMembers().clear();
		for (int i = 0; i < 99; i++) {
			Contact c = new Contact();
			c.ID = "2100" + i;
			DE.getAddedMembers().add(c);
		}
		AddMemberContactActivity picker = start(main, AddMemberContactActivity.class, new Intent());
		tick(picker, "李华");
		assertEquals("群组成员不能超过100，当前已经选择了99人!", toast());
		assertEquals(99, DE.getAddedMembers().size());

		DE.getAddedMembers().clear();
		// A picked member who is not an app user is refused when the type adds members to the
		// existing group usergrp1.
		Contact outside = new Contact();
		outside.ID = "CY001";
		outside.NAME = "周主任";
		DE.getAddedMembers().add(outside);
		DE.setAddMemberType("addMember");
		DE.setAddMemberGroupId("usergrp1");
		picker = start(main, AddMemberContactActivity.class, new Intent());
		picker.findViewById(R.id.tv_add_member).performClick();
		assertEquals("周主任非示例应用用户无法添加", toast());
		// DE's list is static and outlives the test, so it is emptied to keep later tests from
		// starting with this member.
		DE.getAddedMembers().clear();
	}
}
