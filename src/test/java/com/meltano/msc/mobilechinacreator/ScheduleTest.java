/*
 * Exercises the calendar and its schedules. The tests cover creating a schedule, the month's day
 * marks, inviting a member, editing, deletion by the creator or by an invitee, refusal of bad
 * input, and the due reminder. calendar builds TaskCalendarActivity and keeps its controller in
 * the static shown, which later steps read to find the calendar reopened after a detail screen
 * finishes. Robolectric does not deliver a built activity's result on its own. So the helpers pass
 * a finished CreateScheduleActivity's result code and intent back to the calendar with request
 * code 666. logInAs switches users within one test, and the users' schedules stay on the server
 * between tests.
 */
package com.meltano.msc.mobilechinacreator;

import static com.meltano.msc.mobilechinacreator.AppHarness.follow;
import static com.meltano.msc.mobilechinacreator.AppHarness.texts;
import static com.meltano.msc.mobilechinacreator.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DataEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.TouristActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.ActionDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.CreateScheduleActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.ScheduleRemindActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.TaskCalendarActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The calendar, creating, editing and deleting schedules, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

	@Before
	public void setUp() throws Exception {
		AppHarness.setUp();
	}

	/** The calendar as the 我 tab opens it, once its day list has loaded. */
	static TaskCalendarActivity calendar(Activity from, Intent intent) {
		// With no intent the calendar opens on its default view; an intent started by an edit
		// screen reopens it with that intent. The controller is stored in shown so that later code
		// can tell a newer calendar from an older one.
		shown = Robolectric.buildActivity(TaskCalendarActivity.class,
				intent == null ? new Intent(from, TaskCalendarActivity.class) : intent).setup();
		TaskCalendarActivity cal = shown.get();
		// A null adapter means the day's schedules have not loaded yet.
		waitFor(() -> ((ListView) cal.findViewById(R.id.calendar_list)).getAdapter() != null);
		return cal;
	}

	/** The calendar opened last; recreate() gives it a new activity. */
	static ActivityController<TaskCalendarActivity> shown;

	/** The texts of the rows of a list. */
	static List<String> rows(Activity a, int listId) {
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) a.findViewById(listId);
		List<String> out = new ArrayList<>();
		// A list whose adapter is still null yields an empty list instead of throwing. Each row
		// adds every text it holds, so a row with a title and a time adds two entries.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	/**
	 * Returns the first row whose texts include the given one, as an adapter position that
	 * performItemClick takes directly. It throws AssertionError when no row matches.
	 */
	static int rowOf(ListView list, String text) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (texts(a.getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " not in the list");
	}

	/** Opens creation from the calendar's title button, types the title and sends it. */
	static CreateScheduleActivity openCreate(TaskCalendarActivity cal) {
		cal.findViewById(R.id.lin_common_right_function).performClick();
		return follow(cal);
	}

	/**
	 * Sets the title and presses the create screen's title-bar button, which submits it; the
	 * screen itself validates the title and times.
	 */
	static void submit(Activity c, String title) {
		((EditText) c.findViewById(R.id.edit_content)).setText(title);
		c.findViewById(R.id.lin_common_right_function).performClick();
	}

	static void create(TaskCalendarActivity cal, String title) {
		CreateScheduleActivity c = openCreate(cal);
		submit(c, title);
		waitFor(c::isFinishing);
		// The create screen's result is handed to the calendar by hand with request code 666. The
		// calendar is then expected to reload its list, which the wait checks.
		shadowOf(cal).callOnActivityResult(666, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		waitFor(() -> rows(cal, R.id.calendar_list).contains(title));
	}

	static TextView day(TaskCalendarActivity cal, int d) {
		return find((ViewGroup) cal.findViewById(R.id.calendar), d);
	}

	/**
	 * Searches the month grid depth first for a leaf TextView that has a tag and whose first line
	 * is exactly the day number. For day 5, a cell whose first line is "5" matches, but one
	 * reading "15" does not, because the whole line is compared.
	 */
	private static TextView find(ViewGroup g, int d) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof ViewGroup) {
				TextView t = find((ViewGroup) v, d);
				if (t != null) {
					return t;
				}
			} else if (v instanceof TextView && v.getTag() != null
					&& ((TextView) v).getText().toString().split("\n")[0].equals(String.valueOf(d))) {
				return (TextView) v;
			}
		}
		// Null when no cell matches, for example a day number past the end of the month.
		return null;
	}

	@Test
	public void theCalendarShowsTheDaysSchedulesAndMarksTheMonth() {
		MainActivity main = LoginTest.logIn();
		TaskCalendarActivity cal = calendar(main, null);
		assertFalse(rows(cal, R.id.calendar_list).contains("教研室例会"));
		create(cal, "教研室例会");
		// The new schedule starts on the current date, so today's cell is the one expected to gain
		// the • mark.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		waitFor(() -> day(cal, today).getText().toString().endsWith("•"));
		// other is day 1, or day 2 when today is the 1st, so it always exists and always differs
		// from today.
		int other = today == 1 ? 2 : 1;
		assertFalse(day(cal, other).getText().toString().endsWith("•"));

		// Tapping another day reloads the list for that day, which drops the schedule; tapping
		// today brings it back.
		day(cal, other).performClick();
		waitFor(() -> !rows(cal, R.id.calendar_list).contains("教研室例会"));
		day(cal, today).performClick();
		waitFor(() -> rows(cal, R.id.calendar_list).contains("教研室例会"));
	}

	/** Ticks someone in the schedule's member picker and comes back to the schedule. */
	static void invite(ActivityController<CreateScheduleActivity> c, String name) {
		android.widget.GridView grid = (android.widget.GridView) c.get().findViewById(R.id.gv_members);
		// Cell 0 of the member grid opens the member picker.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		AddMemberContactActivity picker = follow(c.get());
		// The schedule screen is paused while the picker is in front, and resumed below with the
		// picker's intent.
		c.pause();
		ExpandableListView org = (ExpandableListView) picker.findViewById(R.id.org_list);
		ExpandableListAdapter a = org.getExpandableListAdapter();
		// Walks every group's children until a row holds the name. Setting g to the group count
		// ends the outer loop as well as the inner one, so only the first match is ticked.
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int i = 0; i < a.getChildrenCount(g); i++) {
				View row = a.getChildView(g, i, false, null, org);
				if (texts(row).contains(name)) {
					checkBox(row).setChecked(true);
					g = a.getGroupCount();
					break;
				}
			}
		}
		picker.findViewById(R.id.tv_add_member).performClick();
		// The picker answers by starting an activity rather than returning a result. Its started
		// intent is delivered to the schedule screen as a new intent before resuming.
		c.newIntent(shadowOf(picker).getNextStartedActivity()).resume();
	}

	static CheckBox checkBox(View v) {
		// Depth first: returns the view itself if it is a CheckBox, otherwise the first CheckBox
		// among its descendants, or null. A leaf that is not a ViewGroup fails the loop condition
		// at once.
		if (v instanceof CheckBox) {
			return (CheckBox) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CheckBox c = checkBox(((ViewGroup) v).getChildAt(i));
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	@Test
	public void aScheduleWithAnInviteeIsSharedAndEditingKeepsItAndTheInviteeMayLeaveIt() {
		MainActivity main = LoginTest.logIn();
		TaskCalendarActivity cal = calendar(main, null);
		cal.findViewById(R.id.lin_common_right_function).performClick();
		Intent open = shadowOf(cal).getNextStartedActivity();
		// The create intent is built into a controller here instead of going through openCreate,
		// because invite needs the controller to pause the screen, pass a new intent and resume
		// it.
		ActivityController<CreateScheduleActivity> c = Robolectric.buildActivity(CreateScheduleActivity.class, open).setup();
		invite(c, "李华");
		// The member title counts invitees: one ticked person gives 邀请好友 ( 1人 ).
		assertEquals("邀请好友 ( 1人 )", ((TextView) c.get().findViewById(R.id.tv_member_title)).getText().toString());
		submit(c.get(), "期末命题会");
		waitFor(c.get()::isFinishing);
		shadowOf(cal).callOnActivityResult(666, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		waitFor(() -> rows(cal, R.id.calendar_list).contains("期末命题会"));

		ListView list = (ListView) cal.findViewById(R.id.calendar_list);
		list.performItemClick(null, rowOf(list, "期末命题会"), 0);
		ActionDetailActivity detail = follow(cal);
		assertTrue(texts(detail).contains("邀请好友 ( 1人 )"));
		detail.findViewById(R.id.action_edit).performClick();
		CreateScheduleActivity edit = follow(detail);
		assertEquals("日程编辑", ((TextView) edit.findViewById(R.id.common_title_view)).getText().toString());
		submit(edit, "期末命题会（改）");
		waitFor(edit::isFinishing);
		// After an edit, the edit screen starts a new calendar instead of returning a result, so
		// that started intent is used to build it.
		TaskCalendarActivity again = calendar(edit, shadowOf(edit).getNextStartedActivity());
		assertTrue(rows(again, R.id.calendar_list).contains("期末命题会（改）"));

		// User 10002's own calendar must list the schedule edited by 10001.
		TaskCalendarActivity theirs = calendar(logInAs("10002", "222222"), null);
		assertTrue(rows(theirs, R.id.calendar_list).toString(), rows(theirs, R.id.calendar_list).contains("期末命题会（改）"));
		ListView theirList = (ListView) theirs.findViewById(R.id.calendar_list);
		theirList.performItemClick(null, rowOf(theirList, "期末命题会（改）"), 0);
		ActionDetailActivity invited = follow(theirs);
		invited.findViewById(R.id.lin_common_right_function).performClick(); // 删除, offered to an invitee
		AppHarness.latestDialog().findViewById(R.id.btn_ok).performClick();
		waitFor(invited::isFinishing);
		// Leaving the schedule finishes the detail screen and opens a new calendar, so shown must
		// differ from theirs. Its list must also show the 点击添加日程 row before the old schedule's
		// absence is checked.
		waitFor(() -> shown.get() != theirs && rows(shown.get(), R.id.calendar_list).contains("点击添加日程"));
		assertFalse(rows(shown.get(), R.id.calendar_list).contains("期末命题会（改）"));
		// The creator, 10001, still sees the schedule after the invitee leaves it.
		assertTrue(rows(calendar(logInAs("10001", "111111"), null), R.id.calendar_list).contains("期末命题会（改）"));
	}

	@Test
	public void aWholeDayScheduleIsEditedWithItsDates() {
		TaskCalendarActivity cal = calendar(LoginTest.logIn(), null);
		CreateScheduleActivity c = openCreate(cal);
		((CheckBox) c.findViewById(R.id.is_whole_day)).setChecked(true);
		// For the start field and then the end field, opens the date dialog and accepts its
		// preset. Idling the main looper lets the chosen date reach the field before the next
		// click.
		for (int field : new int[] { R.id.set_starttime, R.id.set_endttime }) {
			c.findViewById(field).performClick();
			((AlertDialog) AppHarness.latestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		submit(c, "校运动会");
		waitFor(c::isFinishing);
		shadowOf(cal).callOnActivityResult(666, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
		waitFor(() -> rows(cal, R.id.calendar_list).contains("校运动会"));
		ListView list = (ListView) cal.findViewById(R.id.calendar_list);
		list.performItemClick(null, rowOf(list, "校运动会"), 0);
		ActionDetailActivity detail = follow(cal);
		detail.findViewById(R.id.action_edit).performClick();
		CreateScheduleActivity edit = follow(detail);
		// The start time is read from the finished create screen, which still holds its views. It
		// must come back unchanged in the edit screen for a whole-day schedule.
		String start = ((TextView) c.findViewById(R.id.starttime)).getText().toString();
		assertEquals(start, ((TextView) edit.findViewById(R.id.starttime)).getText().toString());
		submit(edit, "校运动会（改）");
		waitFor(edit::isFinishing);
		TaskCalendarActivity again = calendar(edit, shadowOf(edit).getNextStartedActivity());
		assertTrue(rows(again, R.id.calendar_list).contains("校运动会（改）"));
	}

	/** Logs out as 我's 退出登录 does, back to the guest screen, and logs another user in. */
	static Activity logInAs(String id, String password) {
		DE.setUserId("");
		DE.setUserPassword("");
		TouristActivity tourist = Robolectric.buildActivity(TouristActivity.class).setup().get();
		// The guest screen's login image leads to the login form. LoginTest.submit fills it in
		// with the given id and password and returns the screen it opens.
		tourist.findViewById(R.id.img_login).performClick();
		return LoginTest.submit(follow(tourist), id, password);
	}

	@Test
	public void anEmptyTitleOrAnEndBeforeTheStartIsRefused() {
		TaskCalendarActivity cal = calendar(LoginTest.logIn(), null);
		CreateScheduleActivity c = openCreate(cal);
		// A title of only a space is refused as empty.
		submit(c, " ");
		assertEquals("请输入内容", LoginTest.toastText());
		((TextView) c.findViewById(R.id.endtime)).setText("2020年01月01日 08:00");
		submit(c, "倒着的日程");
		// The refusal toast is waited for, and after both refusals the screen must stay open.
		waitFor(() -> "结束时间不能早于开始时间".equals(LoginTest.toastText()));
		assertFalse(c.isFinishing());
	}

	@Test
	public void theCreatorSeesTheDetailAndDeletesIt() {
		TaskCalendarActivity cal = calendar(LoginTest.logIn(), null);
		create(cal, "实验室检查");
		ListView list = (ListView) cal.findViewById(R.id.calendar_list);
		list.performItemClick(null, rowOf(list, "实验室检查"), 0);
		ActionDetailActivity detail = follow(cal);
		// 5分钟前 is the reminder lead time that a new schedule shows in its detail.
		assertTrue(texts(detail).containsAll(List.of("实验室检查", "5分钟前")));
		// The creator's title-bar button is hidden, so the creator deletes through action_delete.
		// An invitee deletes through the title-bar button instead.
		assertEquals(View.GONE, detail.findViewById(R.id.lin_common_right_function).getVisibility());
		detail.findViewById(R.id.action_delete).performClick();
		Dialog confirm = AppHarness.latestDialog();
		confirm.findViewById(R.id.btn_ok).performClick();
		waitFor(detail::isFinishing);
		waitFor(() -> shown.get() != cal && rows(shown.get(), R.id.calendar_list).contains("点击添加日程"));
		assertFalse(rows(shown.get(), R.id.calendar_list).contains("实验室检查"));
	}

	@Test
	public void aDueReminderIsNotifiedAndOpensTheReminderScreen() throws Exception {
		Activity main = logInAs("20002", "444444"); // no schedules of the tests before
		MessagingTest.awaitBroker();
		TaskCalendarActivity cal = calendar(main, null);
		CreateScheduleActivity c = openCreate(cal);
		// The preset start and end times, joined with "-", form the time range the reminder screen
		// must show.
		String time = ((TextView) c.findViewById(R.id.starttime)).getText() + "-" + ((TextView) c.findViewById(R.id.endtime)).getText();
		// The screen is reported off so that the keyguard check at the end applies.
		shadowOf((android.os.PowerManager) main.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		submit(c, "返校安全会"); // starts now, reminded 5分钟前: due at once
		MessagingTest services = new MessagingTest();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Intent> started = new ArrayList<>();
		// Each pass runs the services and collects every activity started on the application so
		// far. The wait ends once notification 200 and some started activity both carry the
		// schedule's detail. Collecting across passes matters because getNextStartedActivity
		// removes each intent it returns.
		MessagingTest.until(() -> {
			services.runServices();
			for (Intent i; (i = shadowOf(main.getApplication()).getNextStartedActivity()) != null; ) {
				started.add(i);
			}
			android.app.Notification n = shadowOf(nm).getNotification(200);
			return n != null && shadowOf(n.contentIntent).getSavedIntent().getStringExtra("detail").contains("返校安全会")
					&& started.stream().anyMatch(i -> String.valueOf(i.getStringExtra("detail")).contains("返校安全会"));
		});
		services.stopServices();
		android.app.Notification n = shadowOf(nm).getNotification(200);
		assertEquals("日程通知", n.tickerText.toString());
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ScheduleRemindActivity.class.getName(), tap.getComponent().getClassName());
		// The pushed intent is the started activity whose detail extra equals the notification's,
		// so both paths carry the same schedule.
		Intent push = started.stream().filter(i -> tap.getStringExtra("detail").equals(i.getStringExtra("detail"))).findFirst().get();
		assertEquals("android.intent.schedule.remind", push.getAction());
		ActivityController<ScheduleRemindActivity> shown = Robolectric.buildActivity(ScheduleRemindActivity.class, push).setup();
		ScheduleRemindActivity remind = shown.get();
		// 单人 is expected for a schedule without invitees.
		assertTrue(texts(remind).toString(), texts(remind).containsAll(List.of("返校安全会", time, "单人")));
		// The alarm unlocked the dark screen for the reminder; closing the reminder locks it again.
		assertFalse(shadowOf(DataEngine.scheduleKeyguardLock).isEnabled());
		shown.destroy();
		assertTrue(shadowOf(DataEngine.scheduleKeyguardLock).isEnabled());
	}
}
