package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.CreateGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.DiscussGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.MultiSelectActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupChatActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Group lists, creating groups and discussions, group information and management. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	static <T extends Activity> T start(Activity from, Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(from, cls)).setup().get();
	}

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
		list.performItemClick(null, 1, 1);
		MessageDetailViewActivity chat = follow(groups);
		assertTrue(texts(chat).toString(), texts(chat).contains("计科2401班级群"));

		DiscussGroupActivity discuss = start(main, DiscussGroupActivity.class, new Intent());
		ListView chats = (ListView) discuss.findViewById(R.id.discuss_listView);
		View row = chats.getAdapter().getView(0, null, chats);
		assertEquals("[教学讨论组]", texts(row).toString());
		assertEquals(3, ((IconsView) row.findViewById(R.id.view_icons)).getChildCount());
		chats.performItemClick(null, 0, 0);
		assertTrue(texts(follow(discuss)).contains("教学讨论组"));
	}

	/** Ticks the person named in the picker's expandable list, opening its groups. */
	static void tick(AddMemberContactActivity picker, String name) {
		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.org_list);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				View row = a.getChildView(g, c, false, null, list);
				if (texts(row).contains(name)) {
					((CheckBox) row.findViewById(R.id.ckb_contact_item_select)).setChecked(true);
					return;
				}
			}
		}
		throw new AssertionError(name + " not in the picker");
	}

	/** Hands the finished activity's result to the one that started it. */
	static void back(Activity to, Activity from) {
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static String toast() {
		return LoginTest.toastText();
	}

	@Test
	public void creatingAGroupWithMembersTagsAndParentListsItForTheCreator() {
		Activity main = LoginTest.logIn();
		DE.setAddMemberType("createGroup");
		ActivityController<CreateGroupActivity> c = Robolectric.buildActivity(CreateGroupActivity.class,
				new Intent(main, CreateGroupActivity.class)).setup();
		CreateGroupActivity create = c.get();
		EditText name = (EditText) create.findViewById(R.id.groupName_editText);
		name.setText("行");
		create.findViewById(R.id.lin_common_right_function).performClick();
		assertEquals("请输入正确的群名称！", toast());

		GridView members = (GridView) create.findViewById(R.id.gv_members);
		members.performItemClick(null, 0, 0);
		AddMemberContactActivity picker = follow(create);
		tick(picker, "李华");
		picker.findViewById(R.id.tv_add_member).performClick();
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
		AppHarness.waitFor(create::isFinishing);
		assertEquals("群组创建成功,邀请入群信息已发送，待通过后入群！", toast());

		GroupChatActivity groups = start(main, GroupChatActivity.class, new Intent());
		List<String> rows = rows((ListView) groups.findViewById(R.id.group_listView));
		assertEquals(rows.toString(), 1, rows.indexOf("计算机学院行政群") - rows.indexOf("我管理的群") - 1);
	}
}
