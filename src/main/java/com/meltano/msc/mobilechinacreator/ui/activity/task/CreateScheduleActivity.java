/*
 * Builds and submits a calendar schedule, either new or an edit of an existing one passed in
 * through the launching Intent. initview fills in default start and end times from a passed date
 * or the current time, and wires the pickers, the reminder dialog and the member grid. initdata
 * then overrides those values in edit mode and seeds the shared member list in DE. The done button
 * validates the form, turns the shown texts into fixed-width timestamps and calls addSchedule or
 * updateSchedule on ServerEngine. The callback posts a code to handler, which shows a toast,
 * broadcasts the change and finishes.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.task;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberBottomAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.dialog.CustomDialog;
import com.meltano.msc.mobilechinacreator.uitls.DateTimePickDialogUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建日程
 * 
 * @Description 创建新的日程
 */
public class CreateScheduleActivity extends BaseMSCActivity implements
		View.OnClickListener {
	private TextView startDateTime;
	private TextView endtime;
	/**
	 * Chooses between the updateSchedule and addSchedule calls on submit; set only when the Intent
	 * carries edit=ok.
	 */
	private boolean isEdit = false;
	private View more_choices;
	private View set_starttime;
	private View set_endttime;
	private View lin_btn;
	private EditText edit_content;
	private String scheduleId = "";
	private CheckBox is_whole_day;
	/**
	 * Shared by the default-time setup and both whole-day date pickers, so a date set in one
	 * picker becomes the starting point of the other.
	 */
	private Calendar ca;
	private Intent intent;
	/**
	 * End text (count) and start text (count1) captured at submit time; StringtoDate later
	 * re-reads count1, so it must run only after a submit has set it.
	 */
	private String count;
	private String count1;
	private View remind;
	private TextView tv_remind;
	private Button noRemind;
	private Button beforeBegin;
	private Button beforeFiveMinutes;
	private Button beforeTenMinutes;
	private Button oneDay;
	private Button oneHour;
	private Button twoDay;
	private Button oneWeek;
	private CustomDialog remindMsgDialog;
	private Date date;
	private Date date1;
	private Date date2;// 传给前一个Activity的时间
	private Button cancel;
	private GridView gvMembers;
	private AddMemberBottomAdapter bottomAdapter;
	/**
	 * Invitee IDs from the launching Intent in edit mode; stays empty for a new schedule.
	 */
	private List<String> userIds;
	private Button beforeFifMinutes;
	private Button beforeThirtyMinutes;
	private TextView tvMemberTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_schedule);
		StatusBarUtil.setStatuBar(this);
		initview();
		initdata();

	}

	/**
	 * Must run after initview, because it reads the intent field that initview assigns and
	 * overwrites the texts that initview filled with defaults.
	 */
	private void initdata() {
		DE.setAddMemberType("scheduleInvite");
		userIds = new ArrayList<String>();
		if (intent.getStringExtra("edit") != null
				&& intent.getStringExtra("edit").equals("ok")) {// 编辑已有的日程
			edit_content.setText(intent.getStringExtra("title"));
			// A missing extra yields null, which is replaced by an empty list just below.
			userIds = (List<String>) intent.getSerializableExtra("userIds");
			scheduleId = intent.getStringExtra("id");
			isEdit = true;
			if (userIds == null) {
				userIds = new ArrayList<String>();
			}
			// 提交时邀请人取自DE.getAddedMembers()，未打开选择页时也要带上原有的邀请人
			DE.getAddedMembers().addAll(getListFromID(userIds, true));

			// In edit mode the wholeday extra must be present, since equals is called on it
			// directly; the time extras must be digit strings that gettime can slice.
			if (intent.getStringExtra("wholeday").equals("1")) {// 如果是全天的日程
				is_whole_day.setChecked(true);
				startDateTime
						.setText(gettime(intent.getStringExtra("starttime"),
								true));
				endtime.setText(gettime(intent.getStringExtra("endtime"), true));
			} else {// 如果为非全天日程
				startDateTime.setText(gettime(
						intent.getStringExtra("starttime"), false));
				endtime.setText(gettime(intent.getStringExtra("endtime"), false));
				is_whole_day.setChecked(false);
			}
			tv_remind.setText(intent.getStringExtra("remind"));
			TextView common_title_view = (TextView) findViewById(R.id.common_title_view);
			common_title_view.setText("日程编辑");
		}
		if (intent.getStringExtra("AddToCalendar") != null) {
			edit_content.setText(intent.getStringExtra("AddToCalendar"));
		}
	}

	private void initview() {
		ca = Calendar.getInstance();
		set_starttime = findViewById(R.id.set_starttime);
		set_endttime = findViewById(R.id.set_endttime);
		set_starttime.setOnClickListener(this);
		set_endttime.setOnClickListener(this);
		tv_remind = (TextView) findViewById(R.id.tv_remind);

		date = new Date();
		edit_content = (EditText) findViewById(R.id.edit_content);
		is_whole_day = (CheckBox) findViewById(R.id.is_whole_day);
		View leftBackLayout = WindowTitleUtil.getLeftBackLayout(this);
		lin_btn = WindowTitleUtil.getRightLayout(this, "完成");
		TextView tv = (TextView) findViewById(R.id.common_title_view);
		tv.setText("创建日程");
		startDateTime = (TextView) findViewById(R.id.starttime);

		// 取得从前一个Activity传过来的时间
		intent = getIntent();
		// With no date extra the calendar keeps the current time; either way it supplies the
		// default start time shown below.
		if (intent.getSerializableExtra("date") != null) {
			ca.setTime((Date) intent.getSerializableExtra("date"));
		}
		String dayOfMonth = "" + ca.get(ca.DAY_OF_MONTH);
		String month = "" + (ca.get(ca.MONTH) + 1);
		String hour = "" + ca.get(ca.HOUR_OF_DAY);
		String minute = "" + ca.get(ca.MINUTE);

		// Each part is left-padded to two digits, so the text always has the layout yyyy年MM月dd日
		// HH:mm that the submit code slices by fixed index.
		if (Integer.valueOf(dayOfMonth) < 10) {
			dayOfMonth = "0" + dayOfMonth;
		}
		if (Integer.valueOf(month) < 10) {
			month = "0" + month;
		}
		if (Integer.valueOf(hour) < 10) {
			hour = "0" + hour;
		}
		if (Integer.valueOf(minute) < 10) {
			minute = "0" + minute;
		}

		startDateTime.setText(ca.get(ca.YEAR) + "年" + month + "月" + dayOfMonth
				+ "日 " + hour + ":" + minute);

		endtime = (TextView) findViewById(R.id.endtime);
		// After 21:00 the end defaults to the start itself, so the default never runs past
		// midnight: 22:10 gives an end of 22:10, while 14:30 gives 16:30 and 21:05 gives 23:05.
		if (Integer.valueOf(hour) > 21) {
			endtime.setText(ca.get(ca.YEAR) + "年" + month + "月" + dayOfMonth
					+ "日 " + hour + ":" + minute);
		} else {
			// 结束时间默认为开始后两小时，小时保持两位
			String endHour = String.valueOf(Integer.valueOf(hour) + 2);
			if (Integer.valueOf(endHour) < 10) {
				endHour = "0" + endHour;
			}
			endtime.setText(ca.get(ca.YEAR)
					+ "年"
					+ month
					+ "月"
					+ dayOfMonth
					+ "日 "
					+ (endHour + ":" + minute));
		}

		more_choices = findViewById(R.id.more_choices);
		remind = findViewById(R.id.remind);

		leftBackLayout.setVisibility(View.VISIBLE);
		more_choices.setOnClickListener(this);
		leftBackLayout.setOnClickListener(this);
		lin_btn.setOnClickListener(this);
		remind.setOnClickListener(this);

		gvMembers = (GridView) findViewById(R.id.gv_members);
		tvMemberTitle = (TextView) findViewById(R.id.tv_member_title);
		// The grid starts with at most five members from DE plus the trailing split item; onResume
		// rebuilds it each time the screen comes back.
		bottomAdapter = new AddMemberBottomAdapter(this,
				getImageFetcherInstance(this), getShowMembers());
		gvMembers.setAdapter(bottomAdapter);

		gvMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				intent.setClass(CreateScheduleActivity.this, AddMemberContactActivity.class);
				startActivity(intent);
				// 这里添加上之前被选择的成员
				if (userIds.size() != 0) {
					DE.getAddedMembers().clear();
				}
				// If userIds is empty the shared list is left as it is, so members already picked
				// are kept; otherwise it is replaced by every contact found for userIds.
				DE.getAddedMembers().addAll(getListFromID(userIds,true));
			}
		});

		// 选择全天日程后，时间的选择由弹出dateTimerPickDialog改为弹出datePickerDialog，并且去掉小时的显示
		is_whole_day
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton isDayButton,
							boolean isChecked) {
						// 初始化starttime和endtime
						startDateTime.setText("");
						endtime.setText("");
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag comes from the newest Intent, which onNewIntent stores in this.intent; when it
		// is set, the grid shows DE's current selection rather than the original userIds.
		boolean flag = intent.getBooleanExtra("ISFROMADDMEMBERS", false);
		if (flag) {
			bottomAdapter = new AddMemberBottomAdapter(this,
					getImageFetcherInstance(this), getShowMembers());
			tvMemberTitle.setText("邀请好友 ( "
					+ DE.getAddedMembers().size() + "人 )");
		} else {
			bottomAdapter = new AddMemberBottomAdapter(this,
					getImageFetcherInstance(this), getListFromID(userIds,false));
			// This count is the size of userIds, while the grid shows at most five resolved
			// contacts, so the two can differ.
			tvMemberTitle.setText("邀请好友 ( " + userIds.size() + "人 )");
		}
		gvMembers.setAdapter(bottomAdapter);
		bottomAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_top_left_layout:
			this.finish();
			break;
		case R.id.more_choices:
			more_choices.setVisibility(View.GONE);
			findViewById(R.id.add_more_choices).setVisibility(View.VISIBLE);
			break;
		case R.id.lin_common_right_function:
			// On failure whetherOrNotComplete has already shown a specific toast, and WHETHERORNOT
			// below then shows the general one.
			if (whetherOrNotComplete()) {
				// 提交给服务器端
				Map params = new HashMap();
				count = endtime.getText().toString();
				count1 = startDateTime.getText().toString();
				// Slices the fixed layout yyyy年MM月dd日 HH:mm: year 0-4, month 5-7, day 8-10, hour
				// 12-14, minute 15-17; seconds are padded with "00" into a 14-digit yyyyMMddHHmmss
				// value.
				if (!is_whole_day.isChecked()) {
					params.put(
							"startTime",
							count1.substring(0, 4) + count1.substring(5, 7)
									+ count1.substring(8, 10)
									+ count1.substring(12, 14)
									+ count1.substring(15, 17) + "00");
					params.put(
							"endTime",
							count.substring(0, 4) + count.substring(5, 7)
									+ count.substring(8, 10)
									+ count.substring(12, 14)
									+ count.substring(15, 17) + "00");
				} else { // 全天的情况
					// Only the date part is read, so either text layout works here; the time part
					// is sent as zeros.
					params.put("startTime", count1.substring(0, 4)
							+ count1.substring(5, 7) + count1.substring(8, 10)
							+ "000000");
					params.put("endTime", count.substring(0, 4)
							+ count.substring(5, 7) + count.substring(8, 10)
							+ "000000");
				}
				params.put("earlyRemind", returnEarlyRemind(tv_remind.getText()
						.toString()));
				String scheduleName = edit_content.getText().toString();
				params.put("scheduleName", scheduleName);
				params.put("isWholeDay", is_whole_day.isChecked() ? "1" : "0");
				// Invitees are always taken from DE's shared list, never from userIds, which is
				// why edit mode preloads the original invitees into that list.
				params.put("userIds", getUserIds());

				if (isEdit) { // 编辑日程的情况
					params.put("scheduleId", scheduleId);
					ServerEngine.serverCall("updateSchedule", params,
							new ServerCallback() {

								@Override
								public boolean serverCallback(String method,
										Map<String, Object> data,
										boolean success, int serverCode,
										String message, Map<String, Object> params) {
									// Results go through handler so that toasts and finish run on
									// the thread that created the Handler, the activity's main
									// thread; the callback always returns false.
									if (data != null && success) {
										handler.sendEmptyMessage(UPDATEOK);
									} else {
										Message msg = Message.obtain();
										msg.what = UPDATEFAIL;
										msg.obj = message;
										handler.sendMessage(msg);
									}
									return false;
								}
							});
				} else {// 新建日程的情况
					ServerEngine.serverCall("addSchedule", params,
							new ServerCallback() {

								@Override
								public boolean serverCallback(String method,
										Map<String, Object> data,
										boolean success, int serverCode,
										String message, Map<String, Object> params) {
									if (data != null && success) {
										handler.sendEmptyMessage(SUBMITOK);
									} else {
										Message msg = Message.obtain();
										msg.what = SUBMITFFAIL;
										msg.obj = message;
										handler.sendMessage(msg);
									}
									return false;
								}
							});
				}

			} else {// 不完全
				handler.sendEmptyMessage(WHETHERORNOT);
			}

			break;
		case R.id.remind:
			// The dialog's buttons share this onClick, and each matching case below copies its
			// label into tv_remind, which returnEarlyRemind later maps to a server code.
			View dialog = LayoutInflater.from(this).inflate(
					R.layout.dialog_remind, null);
			// 对于dialog_remind.xml控件的初始化
			noRemind = (Button) dialog.findViewById(R.id.no_remind);
			beforeBegin = (Button) dialog
					.findViewById(R.id.before_begin_action);
			beforeFiveMinutes = (Button) dialog
					.findViewById(R.id.before_begin_fiveminuteaction);
			beforeTenMinutes = (Button) dialog
					.findViewById(R.id.before_begin_tenminuteaction);
			beforeFifMinutes = (Button) dialog
					.findViewById(R.id.before_begin_fifminuteaction);
			beforeThirtyMinutes = (Button) dialog
					.findViewById(R.id.before_begin_thirtyminuteaction);
			oneHour = (Button) dialog.findViewById(R.id.before_begin_onehouraction);
			oneDay = (Button) dialog.findViewById(R.id.before_begin_onedayaction);
			twoDay = (Button) dialog.findViewById(R.id.before_begin_twodayaction);
			oneWeek = (Button) dialog.findViewById(R.id.before_begin_oneweekaction);
			cancel = (Button) dialog.findViewById(R.id.cancel);

			noRemind.setOnClickListener(this);
			beforeBegin.setOnClickListener(this);
			beforeFiveMinutes.setOnClickListener(this);
			beforeTenMinutes.setOnClickListener(this);
			beforeFifMinutes.setOnClickListener(this);
			beforeThirtyMinutes.setOnClickListener(this);
			oneHour.setOnClickListener(this);
			oneDay.setOnClickListener(this);
			twoDay.setOnClickListener(this);
			oneWeek.setOnClickListener(this);
			cancel.setOnClickListener(this);

			// 对于dialog_remind.xml的属性的修改，通过一个自定CustomDialog来实现
			remindMsgDialog = new CustomDialog(this);
			float y = getWindowManager().getDefaultDisplay().getHeight();
			remindMsgDialog.setDialogView(dialog);
			remindMsgDialog.setDialogGravity(Gravity.BOTTOM);
			remindMsgDialog
					.setDialogLayout(WindowManager.LayoutParams.MATCH_PARENT,
							WindowManager.LayoutParams.WRAP_CONTENT);
			WindowManager.LayoutParams params = remindMsgDialog.getWindow()
					.getAttributes();
			// The dialog is pinned to the bottom at 70% of the display height; on a
			// 1920-pixel-high screen that is 1344 pixels.
			params.height = (int) (y * 0.7);
			remindMsgDialog.getWindow().setAttributes(params);
			remindMsgDialog.show();
			break;
		case R.id.set_starttime:
			// 如果选择全天日程的话，点击事件应该为弹出datePickerDialog，并且
			// 时间格式没有小时
			if (is_whole_day.isChecked()) {
				new DatePickerDialog(this, 0,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker dataPicker,
									int year, int monthOfYear,
									int dayOfMonth) {
								// Updates the shared calendar, so the end-date picker opens on
								// this start date.
								ca.set(year, monthOfYear, dayOfMonth);
								String time = formatDate(ca.getTime(), true);

								startDateTime.setText(time);
							}

						}, ca.get(ca.YEAR), ca.get(ca.MONTH), ca
								.get(ca.DAY_OF_MONTH)).show();
			} else {
				// In timed mode both pickers are seeded from date, the moment the screen opened,
				// not from the current field text or from ca.
				new DateTimePickDialogUtil(this, formatDate(date, false))
						.dateTimePicKDialog(startDateTime);
			}
			break;
		case R.id.set_endttime:
			if (is_whole_day.isChecked()) {
				new DatePickerDialog(this, 0,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker dataPicker,
									int year, int monthOfYear,
									int dayOfMonth) {
								ca.set(year, monthOfYear, dayOfMonth);
								// date1 keeps the picked end date; only the text shown is used on
								// submit.
								date1 = ca.getTime();
								String time = formatDate(date1, true);
								endtime.setText(time);
							}

						}, ca.get(ca.YEAR), ca.get(ca.MONTH), ca
								.get(ca.DAY_OF_MONTH)).show();
			} else {
				new DateTimePickDialogUtil(this, formatDate(date, false))
						.dateTimePicKDialog(endtime);
			}
			break;
		case R.id.no_remind:
			tv_remind.setText(noRemind.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_action:
			tv_remind.setText(beforeBegin.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_fiveminuteaction:
			tv_remind.setText(beforeFiveMinutes.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_tenminuteaction:
			tv_remind.setText(beforeTenMinutes.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_fifminuteaction:
			tv_remind.setText(beforeFifMinutes.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_thirtyminuteaction:
			tv_remind.setText(beforeThirtyMinutes.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_onehouraction:
			tv_remind.setText(oneHour.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_onedayaction:
			tv_remind.setText(oneDay.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_twodayaction:
			tv_remind.setText(twoDay.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.before_begin_oneweekaction:
			tv_remind.setText(oneWeek.getText());
			remindMsgDialog.dismiss();
			break;
		case R.id.cancel:
			remindMsgDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * The whole-day pattern drops the time part, matching the shorter text that the whole-day
	 * submit branch reads.
	 */
	private String formatDate(Date date, boolean isWholeDay) {//true为全天日程使用,false为非全天日程时使用
		SimpleDateFormat myFmt2 = isWholeDay ?
				new SimpleDateFormat("yyyy年MM月dd日") :
				new SimpleDateFormat("yyyy年MM月dd日 HH:mm");

		return myFmt2.format(date);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Keeps the field in step with getIntent so onResume reads extras such as ISFROMADDMEMBERS
		// from the newest Intent.
		this.intent = intent;
	}

	private static final int SUBMITOK = 100;
	private static final int SUBMITFFAIL = 101;
	private static final int WHETHERORNOT = 102;
	private static final int UPDATEOK = 103;
	private static final int UPDATEFAIL = 104;

	/**
	 * Created as a field initializer, so it binds to the looper of the thread that builds the
	 * activity, which is the main thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUBMITOK:
				ToastManager.getInstance(CreateScheduleActivity.this)
						.showToast("日程创建成功");
				Intent i = new Intent("CHNAGE_CALENAAR_STATUS_BROADCASE");
				// Fills date2 from the captured start text before it is attached to the broadcast
				// and to the result Intent.
				StringtoDate();
				i.putExtra("time", date2);
				CreateScheduleActivity.this.sendBroadcast(i);
				// Clears the shared selection after a successful add so the next schedule starts
				// empty; onDestroy clears it too.
				DE.getAddedMembers().clear();
				setResult(RESULT_OK, i);
				finish();
				break;
			case SUBMITFFAIL:
				ToastManager.getInstance(CreateScheduleActivity.this).showToast(
						(String) msg.obj);
				break;
			case WHETHERORNOT:
				ToastManager.getInstance(CreateScheduleActivity.this).showToast(
						"请输入完整的信息");
				break;
			case UPDATEOK: {
				ToastManager.getInstance(CreateScheduleActivity.this)
						.showToast("日程更改成功");
				Intent j = new Intent("CHNAGE_CALENAAR_STATUS_BROADCASE");
				sendBroadcast(j);

				// finish is called before the calendar is started; the new activity still launches
				// because startActivity does not depend on this one staying open.
				finish();

				Intent intent = new Intent(CreateScheduleActivity.this,
						TaskCalendarActivity.class);
				StringtoDate();
				intent.putExtra("time", date2);
				startActivity(intent);
				break;
			}
			case UPDATEFAIL:
				ToastManager.getInstance(CreateScheduleActivity.this)
						.showToast((String)msg.obj);
				break;
			default:
				break;
			}

		};

	};

	/**
	 * 将提醒文字转换为提交给服务器的提醒代码
	 * 
	 * @param str
	 * @return
	 */
	private String returnEarlyRemind(String str) {
		// Labels must match the dialog buttons' texts exactly; any other text, the empty string
		// included, falls through to "5m". For example "1周前" maps to "7d".
		if (str.equals("不提醒")) {
			str = "-1";
		} else if (str.equals("活动开始前")) {
			str = "0";
		} else if (str.equals("5分钟前")) {
			str = "5m";
		} else if (str.equals("10分钟前")) {
			str = "10m";
		} else if (str.equals("15分钟前")) {
			str = "15m";
		} else if (str.equals("30分钟前")) {
			str = "30m";
		} else if (str.equals("1个小时前")) {
			str = "1h";
		} else if (str.equals("1天前")) {
			str = "1d";
		} else if (str.equals("2天前")) {
			str = "2d";
		} else if (str.equals("1周前")) {
			str = "7d";
		} else {
			str = "5m";
		}
		return str;
	}

	/**
	 * 检查内容、开始时间和结束时间是否为空
	 * 
	 * @return
	 */
	public boolean whetherOrNotComplete() {
		// Checks run in order and stop at the first empty field, showing one toast for it;
		// whitespace-only text counts as empty.
		if (edit_content.getText().toString().trim().length() == 0) {
			ToastManager.getInstance(this).showToast("请输入内容");
			return false;
		}
		if (startDateTime.getText().toString().trim().length() == 0) {
			ToastManager.getInstance(this).showToast("请输入开始时间");
			return false;
		}
		if (endtime.getText().toString().trim().length() == 0) {
			ToastManager.getInstance(this).showToast("请输入结束时间");
			return false;
		}
		return true;
	}

	/**
	 * 格式化时间
	 * 
	 * @return
	 */
	public String gettime(String str, boolean ifwholeday) {
		// Turns a server digit string into the display layout: positions 0-4 give the year, 4-6
		// the month, 6-8 the day and, in timed mode, 8-10 the hour and 10-12 the minute. The input
		// needs at least 8 or 12 characters, or substring throws.
		String timestr = "";
		if (ifwholeday) {
			timestr = str.substring(0, 4) + "年" + str.substring(4, 6) + "月"
					+ str.substring(6, 8) + "日";
		} else {
			timestr = str.substring(0, 4) + "年" + str.substring(4, 6) + "月"
					+ str.substring(6, 8) + "日 " + str.substring(8, 10) + ":"
					+ str.substring(10, 12);
		}
		return timestr;
	}

	/**
	 * 
	 * 获得将在底部显示列表中显示的成员
	 * @return
	 */
	private List<Contact> getShowMembers() {
		// Takes at most the first five contacts from DE and always appends one split item at the
		// end, so the result has between one and six entries.
		List<Contact> cons = new ArrayList<Contact>();
		int max = DE.getAddedMembers().size() > 5 ? 5 : DE
				.getAddedMembers().size();
		for (int i = 0; i < max; i++) {
			cons.add(DE.getAddedMembers().get(i));
		}
		// The split item is a blank Contact flagged isSplit; it is appended after the real
		// members.
		Contact con = new Contact();
		con.isSplit = true;
		cons.add(con);
		return cons;
	}


	/**
	 * 获取日程成员
	 * @param users
	 * @param isForAddActivity 若为true，获取全部，否则获取前5个
	 * @return
	 */
	private List<Contact> getListFromID(List<String> users,boolean isForAddActivity){
		List<Contact> cons = new ArrayList<Contact>();
		// For the add-member screen every ID is resolved; for the grid at most five are, and a
		// split item is appended. IDs without a contact or with a database error are skipped, so
		// the list can be shorter than requested.
		int max = isForAddActivity ? users.size() : (users.size() > 5 ? 5 : users.size());
		for (int i = 0; i < max; i++) {
			try {
				Contact con = ContactDao.getContactById(users.get(i));
				if (con != null) {
					cons.add(con);
				} else {
					Log.e("contact=null", i + "-------");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (!isForAddActivity) {
			Contact con = new Contact();
			con.isSplit = true;
			cons.add(con);
		}
		return cons;
	}
	
	/**
	 * 把时间由String型转化为Date型
	 * 
	 * @return
	 */
	public Date StringtoDate() {
		// Re-slices the start text captured at submit in the same way as the submit code, minus
		// the seconds; if parsing fails date2 keeps its earlier value, which is null before any
		// success.
		if (!is_whole_day.isChecked()) {
			try {
				date2 = new SimpleDateFormat("yyyyMMddHHmm")
						.parse(count1.substring(0, 4) + count1.substring(5, 7)
								+ count1.substring(8, 10)
								+ count1.substring(12, 14)
								+ count1.substring(15, 17));
			} catch (ParseException e) {

				e.printStackTrace();
			}
		} else {
			try {
				date2 = new SimpleDateFormat("yyyyMMdd").parse(count1
						.substring(0, 4) + count1.substring(5, 7)
						+ count1.substring(8, 10));
			} catch (ParseException e) {

				e.printStackTrace();
			}
		}
		return date2;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The member list in DE is shared beyond this screen, so it is emptied whenever the
		// activity is destroyed.
		DE.getAddedMembers().clear();
	}
	
	private List<String> getUserIds() {
		// Order and any duplicates follow DE's shared list; an empty selection gives an empty
		// list.
		List<String> ids=new ArrayList<String>();
		for (Contact con : DE.getAddedMembers()) {
			ids.add(con.ID);
			
		}
		return ids;
	}
}
