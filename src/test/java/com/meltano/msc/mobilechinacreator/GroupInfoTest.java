/*
 * Robolectric tests for the group screens a logged-in user reaches: the newer group information
 * screen, the older group detail screen and the group share tabs. The first test walks one
 * GroupInfoActivity through its member count, tags, QR-code dialog, member list, mute switch, tag
 * picker and rename screen. It then checks that the new name and head image reached the stored
 * Contact and message session. Child screens are opened by clicking in info and taken with follow,
 * and back is called with info and the child before info is read again. Results that come later
 * are awaited with AppHarness.waitFor before asserting.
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
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactMemberActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberGroupsActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberSearchActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.CreateGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.DiscussGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupPeopleInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupShareActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Group information: what it shows and the changes made there. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	@Test
	public void groupInformationShowsTheGroupAndChangesMuteTagsNameAndPicture() throws Exception {
		Activity main = LoginTest.logIn();
		GroupInfoActivity info = info(main, "计科2401班级群");
		LinearLayout tags = (LinearLayout) info.findViewById(R.id.layout_group_tags);
		// The name, count and tags are read only after btn_drop becomes visible.
		AppHarness.waitFor(() -> info.findViewById(R.id.btn_drop).getVisibility() == View.VISIBLE);
		assertEquals("计科2401班级群", text(info, R.id.tv_group_name));
		assertEquals("群成员 ( 3人 )", text(info, R.id.tv_member_title));
		assertTrue(texts(tags).toString(), texts(tags).contains("班级"));
		// performClick returns true only once a click listener is set, so the wait keeps retrying
		// until the code layout can be clicked.
		AppHarness.waitFor(() -> info.findViewById(R.id.layout_qrcode).performClick()); // once the code has come
		// Every shown dialog is searched for one that holds iv_scan; get() fails the test if none
		// does.
		ImageView qr = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.iv_scan) != null)
				.findFirst().get().findViewById(R.id.iv_scan);
		// The code is ready when the dialog's image holds a bitmap 240 pixels wide.
		AppHarness.waitFor(() -> qr.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() == 240);

		((GridView) info.findViewById(R.id.gv_members)).performItemClick(null, 0, 0);
		// Cell 0 of the member grid opens the people list, which shows the group name and its
		// members.
		OrgPeopleListActivity people = follow(info);
		assertTrue(texts(people).toString(), texts(people).containsAll(List.of("计科2401班级群", "王小明", "赵小红")));

		((CheckBox) info.findViewById(R.id.checkbox_sms_avoid)).setChecked(true);
		AppHarness.waitFor(() -> "修改消息免打扰状态成功！".equals(toast()));

		// The last child of the tag row is the one that opens the tag picker.
		tags.getChildAt(tags.getChildCount() - 1).performClick();
		MultiSelectActivity pick = follow(info);
		((ListView) pick.findViewById(R.id.lv_options)).performItemClick(null, 1, 1);
		// Option 1 is ticked before the confirm click, and info then shows the added tag 社团.
		pick.findViewById(R.id.lin_common_right_function).performClick();
		back(info, pick);
		AppHarness.waitFor(() -> texts(tags).contains("社团"));
		// The full row shows the 群标签 label first, then the tags in order.
		assertEquals("[群标签, 班级, 社团]", texts(tags).toString());

		info.findViewById(R.id.layout_group_name).performClick();
		UpdateGroupNameActivity rename = follow(info);
		EditText name = (EditText) rename.findViewById(R.id.et_group_name);
		// An empty name is refused with the 2-10 character rule, and the rename screen stays open.
		name.setText("");
		rename.findViewById(R.id.lin_common_right_function).performClick();
		assertEquals("群名称需要2-10个字符", toast());
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
		// A 64 by 64 PNG written to the cache directory serves as the picked image.
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
		rename.findViewById(R.id.iv_group_head_img).performClick();
		// The image picker started by the head click is answered with RESULT_OK and the PNG's file
		// Uri; getNextStartedActivity also removes that start from the queue.
		shadowOf(rename).receiveResult(shadowOf(rename).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(png)));
		// The rename screen closes after the upload, so it is opened again for the name change.
		AppHarness.waitFor(rename::isFinishing);
		assertEquals("上传头像成功", toast());
		back(info, rename);
		info.findViewById(R.id.layout_group_name).performClick();
		rename = follow(info);
		name = (EditText) rename.findViewById(R.id.et_group_name);
		name.setText("计科一班");
		rename.findViewById(R.id.lin_common_right_function).performClick();
		AppHarness.waitFor(rename::isFinishing);
		back(info, rename);
		assertEquals("计科一班", text(info, R.id.tv_group_name));
		// The stored records are checked after all the changes: the Contact's name, a head image
		// under pic_10001, IS_ACTIVATED equal to 0, and the title of the p2g_usergrp1 session.
		Contact group = ContactDao.getContactById("usergrp1");
		assertEquals("计科一班", group.NAME);
		assertTrue(group.HEAD_IMG, group.HEAD_IMG.startsWith("/upload/mobile_SC/HEAD_IMG/pic_10001"));
		assertEquals("0", group.IS_ACTIVATED);
		assertEquals("计科一班", MessageSessionDao.queryMsgSessionById("p2g_usergrp1").title);
	}


	@Test
	public void oldGroupSettingsShowTheGroupAndChangeMuteAndName() throws Exception {
		Activity main = LoginTest.logIn();
		DiscussGroupActivity discuss = start(main, DiscussGroupActivity.class, new Intent());
		ListView chats = (ListView) discuss.findViewById(R.id.discuss_listView);
		// The 教学讨论组 chat is opened from the discussion list before its detail screen is started
		// with groupid usergrp2.
		chats.performItemClick(null, rows(chats).indexOf("教学讨论组"), 0);
		follow(discuss);
		GroupDetailActivity detail = start(main, GroupDetailActivity.class, new Intent().putExtra("groupid", "usergrp2"));
		assertEquals("教学讨论组", text(detail, R.id.groupName));
		assertEquals("李华", text(detail, R.id.createrman));
		// The detail screen is used only after its QR layout becomes visible.
		AppHarness.waitFor(() -> detail.findViewById(R.id.ewm_code_img_layout).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.find_group_people_name_layout).performClick();
		GroupPeopleInfoActivity people = follow(detail);
		assertTrue(texts(people).toString(), texts(people).containsAll(List.of("张明", "李华", "王小明")));

		pause();
		// Clicking the remind box sets both the contact's IS_ACTIVATED and the session's isremind
		// to 0.
		detail.findViewById(R.id.chkbox_msg_remind).performClick();
		AppHarness.waitFor(() -> "设置成功！".equals(toast()));
		assertEquals("0", ContactDao.getContactById("usergrp2").IS_ACTIVATED);
		assertEquals("0", MessageSessionDao.queryMsgSessionById("p2g_usergrp2").isremind);
		((EditText) detail.findViewById(R.id.modify_groupname)).setText("教研讨论组");
		pause();
		detail.findViewById(R.id.modify_btn).performClick();
		AppHarness.waitFor(detail::isFinishing);
		// The new name goes back in the result Intent's name extra and is also saved on the
		// contact.
		assertEquals("教研讨论组", shadowOf(detail).getResultIntent().getStringExtra("name"));
		assertEquals("教研讨论组", ContactDao.getContactById("usergrp2").NAME);
	}

	@Test
	public void groupShareOpensWithItsFourTabs() {
		GroupShareActivity share = start(LoginTest.logIn(), GroupShareActivity.class, new Intent());
		assertEquals("群共享", text(share, R.id.common_title_view));
		TabHost tabs = (TabHost) share.findViewById(android.R.id.tabhost);
		String[] empty = {"暂无最近", "暂无文档", "暂无图片", "暂无任务"};
		// The loop clicks each of the four tabs and idles the main looper so that tab's content is
		// built. It then expects the tab's label and its empty text; for example, i = 2 gives 图片
		// and 暂无图片.
		for (int i = 0; i < 4; i++) {
			tabs.getTabWidget().getChildAt(i).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertTrue(texts(share).toString(), texts(share).containsAll(List.of(new String[]{"最近", "文档", "图片", "任务"}[i], empty[i])));
		}
	}
}
