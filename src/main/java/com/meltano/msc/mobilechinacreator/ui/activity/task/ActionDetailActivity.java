/*
 * Shows one schedule entry passed in through intent extras (title, start and end time, reminder
 * code, whole-day flag, creator id and invited user ids) and lets the user edit or delete it.
 * initview fills the views once. It converts times with formatTime and the reminder code with
 * returnEarlyRemind, and looks up each user id as a stored contact. Edit forwards the same extras
 * to CreateScheduleActivity. Delete asks for confirmation and calls the server, and the callback
 * posts DELETE_OK or DELETE_FAIL to the handler, which toasts, broadcasts and finishes on success.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberBottomAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDetailActivity extends BaseMSCActivity implements
		View.OnClickListener {

	/**
	 * Message codes that the server callback sends to handle; the matching DELETE_FAIL is declared
	 * further down.
	 */
	private static final int DELETE_OK = 100;
	private TextView title, time, remind, tvMemberTitle;
	private Intent intent;
	private View editview, deleteView;
	/**
	 * Ids of invited users from the userIds extra; initview replaces a missing list with an empty
	 * one, so it is non-null after that.
	 */
	private List<String> userIds;
	private AddMemberBottomAdapter bottomAdapter;
	private HorizontalListView gvMembers;
	private static final int DELETE_FAIL = 101;
	private View lin_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action_detail);
		initview();
		StatusBarUtil.setStatuBar(this);
	}

	private void initview() {
		intent = getIntent();
		title = (TextView) findViewById(R.id.action_title);
		time = (TextView) findViewById(R.id.action_time);
		remind = (TextView) findViewById(R.id.action_remind);
		editview = (View) findViewById(R.id.action_edit);
		deleteView = (View) findViewById(R.id.action_delete);
		gvMembers = (HorizontalListView) findViewById(R.id.gv_members);
		tvMemberTitle = (TextView) findViewById(R.id.tv_member_title);
		TextView textView = (TextView) findViewById(R.id.common_title_view);
		textView.setText("活动详情");
		final View leftView = WindowTitleUtil.getLeftBackLayout(this);
		lin_btn = WindowTitleUtil.getRightLayout(this, "删除");
		deleteView.setOnClickListener(this);
		editview.setOnClickListener(this);
		leftView.setVisibility(View.VISIBLE);
		leftView.setOnClickListener(this);

		// A missing extra becomes an empty list so the size checks and getListFromID below can
		// run; with no ids the member strip and its title are hidden.
		userIds = (List<String>) intent.getSerializableExtra("userIds");
		if (userIds == null) {
			userIds = new ArrayList<String>();
		}
		if (userIds.size() == 0) {
			gvMembers.setVisibility(View.GONE);
			tvMemberTitle.setVisibility(View.GONE);
		} else {
			gvMembers.setVisibility(View.VISIBLE);
			tvMemberTitle.setVisibility(View.VISIBLE);
		}

		// The title, remind, starttime, endtime and wholeday extras are dereferenced directly, so
		// the caller must supply all of them.
		title.setText(getIntent().getStringExtra("title").toString());
		remind.setText(returnEarlyRemind(getIntent().getStringExtra("remind")
				.toString()));
		// Only the creator gets the edit and delete views; everyone else gets the title-bar button
		// instead, and both paths end in deleteSchedule.
		if (intent.getStringExtra("creatorId") != null
				&& intent.getStringExtra("creatorId").equals(
						DE.getUserId())) {

			lin_btn.setVisibility(View.GONE);
			editview.setVisibility(View.VISIBLE);
			deleteView.setVisibility(View.VISIBLE);

		} else {
			lin_btn.setVisibility(View.VISIBLE);
			editview.setVisibility(View.GONE);
			deleteView.setVisibility(View.GONE);
		}
		lin_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				deleteSchedule();
			}
		});
		// A wholeday value of "1" shows dates only; any other value adds hour and minute to both
		// ends of the range.
		if (getIntent().getStringExtra("wholeday").equals("1")) {
			time.setText(formatTime(getIntent().getStringExtra("starttime")
					.toString(), true)
					+ "-"
					+ formatTime(getIntent().getStringExtra("endtime")
							.toString(), true));
		} else {
			time.setText(formatTime(getIntent().getStringExtra("starttime")
					.toString(), false)
					+ "-"
					+ formatTime(getIntent().getStringExtra("endtime")
							.toString(), false));
		}

		// Contacts are looked up from ids in the local database, so ids with no stored contact do
		// not appear in the strip, while the title below still counts every id.
		bottomAdapter = new AddMemberBottomAdapter(this,
				getImageFetcherInstance(this), getListFromID(userIds));

		gvMembers.setAdapter(bottomAdapter);
		tvMemberTitle.setText("邀请好友 ( " + userIds.size() + "人 )");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_top_left_layout:
			this.finish();
			break;
		case R.id.action_edit:// 编辑
			Intent it = new Intent(ActionDetailActivity.this,
					CreateScheduleActivity.class);
			it.putExtra("edit", "ok");
			it.putExtra("title", getIntent().getStringExtra("title").toString());
			it.putExtra("starttime", getIntent().getStringExtra("starttime")
					.toString());
			it.putExtra("endtime", getIntent().getStringExtra("endtime")
					.toString());
			// The editor receives the displayed reminder label produced by returnEarlyRemind, not
			// the reminder code from the extras.
			it.putExtra("remind", remind.getText().toString());
			it.putExtra("id", getIntent().getStringExtra("id").toString());
			it.putExtra("wholeday", getIntent().getStringExtra("wholeday")
					.toString());
			it.putExtra("userIds", getIntent().getSerializableExtra("userIds"));
			startActivity(it);
			break;
		case R.id.action_delete:// 删除
			deleteSchedule();
			break;

		default:
			break;
		}
	}

	/**
	 * Turns a yyyyMMddHHmmss string into month, day and weekday text, and appends hour and minute
	 * when all is false. If parsing fails, the calendar keeps the current time, but the hour and
	 * minute substrings still come from the input.
	 */
	public String formatTime(String timeformat, boolean all) {
		String eventTime = "";
		Calendar scheduleEndTime = Calendar.getInstance();
		Log.d("tag", timeformat);
		try {
			scheduleEndTime.setTime(new SimpleDateFormat("yyyyMMddHHmmss")
					.parse(timeformat));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0
		// for Sunday, which is spelled out as 星期天, and 1 to 6 otherwise; a Wednesday yields 4 - 1
		// = 3.
		if (scheduleEndTime.get(Calendar.DAY_OF_WEEK) - 1 == 0) {
			if (all) {
				// 不显示时分
				eventTime = scheduleEndTime.get(Calendar.MONTH) + 1 + "月"
						+ scheduleEndTime.get(Calendar.DAY_OF_MONTH) + "日星期天";
			} else {
				// 显示时分
				eventTime = scheduleEndTime.get(Calendar.MONTH) + 1
						+ "月"
						+ scheduleEndTime.get(Calendar.DAY_OF_MONTH)
						+ "日星期天"
						+ " "
						+ timeformat.substring(8, 10)
						+ ":"
						+ timeformat.substring(10, 12) + "分";
				Log.d("tag", scheduleEndTime.toString() + "---");
			}
		} else {
			if (all) {
				// MONTH + 1 is added as numbers before any string is joined, turning the 0-based
				// month into 1 to 12; characters 8 to 10 and 10 to 12 of the input give hour and
				// minute, so 0930 there becomes 09:30.
				eventTime = scheduleEndTime.get(Calendar.MONTH)
						+ 1
						+ "月"
						+ scheduleEndTime.get(Calendar.DAY_OF_MONTH)
						+ "日星期"
						+ (scheduleEndTime.get(Calendar.DAY_OF_WEEK) - 1);
			} else {
				eventTime = scheduleEndTime.get(Calendar.MONTH)
						+ 1
						+ "月"
						+ scheduleEndTime.get(Calendar.DAY_OF_MONTH)
						+ "日星期"
						+ (scheduleEndTime.get(Calendar.DAY_OF_WEEK) - 1)
						+ " "
						+ timeformat.substring(8, 10)
						+ ":"
						+ timeformat.substring(10, 12) + "分";
			}
		}

		return eventTime;
	}

	/**
	 * 删除日程
	 */
	public void deleteSchedule() {
		// Nothing is sent unless the user confirms; the request carries the id extra as
		// scheduleId.
		new ConfirmDialog(this, getResources().getString(R.string.hint),
				"您确定要删除此活动吗?", new OnClickOKListener() {
					@Override
					public void doOK() {
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("scheduleId", getIntent()
								.getStringExtra("id").toString());
						// The callback reports only through handle rather than touching views, so
						// the toast and finish run on the thread the handler belongs to.
						ServerEngine.serverCall("deleteSchedule", param,
								new ServerCallback() {
									@Override
									public boolean serverCallback(
											String data_id,
											Map<String, Object> data,
											boolean result, int errorcode,
											String errorMessage,
											Map<String, Object> params) {
										// Success needs both a non-null data and result
										// true. Anything else is reported as a failure.
										if (data != null && result) {
											handle.sendEmptyMessage(DELETE_OK);
										} else {
											handle.sendEmptyMessage(DELETE_FAIL);
										}
										return false;
									}
								});
					}

					@Override
					public void doCancel() {
					}
				}).show();
	}

	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the
	 * activity. On success it toasts, broadcasts DELETE_TASK_BROADCAST and closes the screen; on
	 * failure it only toasts.
	 */
	Handler handle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETE_OK:
				ToastManager.getInstance(ActionDetailActivity.this).showToast(
						"删除日程成功");
				ActionDetailActivity.this.sendBroadcast(new Intent(
						"DELETE_TASK_BROADCAST"));
				finish();
				break;
			case DELETE_FAIL:
				ToastManager.getInstance(ActionDetailActivity.this).showToast(
						"删除日程失败");
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Sent every time the screen is paused, including when it opens the editor or is finishing
		// after a delete.
		sendBroadcast(new Intent("CHNAGE_CALENAAR_STATUS_BROADCASE"));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Maps a reminder code to its label: "-1" means none, "0" at start, then minutes, hours and
	 * days such as "10m", "1h", "2d", with "7d" shown as one week. Any unlisted code falls back to
	 * the five-minute label, so "3m" shows 5分钟前.
	 */
	private String returnEarlyRemind(String type) {
		String result = "5分钟前";
		if (type.equals("-1")) {
			result = "不提醒";
		} else if (type.equals("0")) {
			result = "活动开始前";
		} else if (type.equals("5m")) {
			result = "5分钟前";

		} else if (type.equals("10m")) {
			result = "10分钟前";

		} else if (type.equals("15m")) {
			result = "15分钟前";

		} else if (type.equals("30m")) {
			result = "30分钟前";

		} else if (type.equals("1h")) {
			result = "1个小时前";

		} else if (type.equals("1d")) {
			result = "1天前";

		} else if (type.equals("2d")) {
			result = "2天前";

		} else if (type.equals("7d")) {
			result = "1周前";
		}
		return result;
	}

	// 获取展现的好友头像
	private List<Contact> getShowMembers() {
		// Takes at most the first five globally added members, then appends a contact flagged
		// isSplit as a trailing marker; with eight members the list holds five plus the marker,
		// and with none only the marker.
		List<Contact> temp = new ArrayList<Contact>();
		int j = 5;
		if (DE.getAddedMembers().size() <= j) {
			j = DE.getAddedMembers().size();
		}
		for (int i = 0; i < j; i++) {
			temp.add(DE.getAddedMembers().get(i));
		}

		Contact split = new Contact();
		split.isSplit = true;
		temp.add(split);

		return temp;
	}

	/**
	 * Looks up each id in turn. An id with no stored contact is logged with its index and skipped,
	 * and a database error skips that id and continues. The result keeps the order of ids but may
	 * be shorter.
	 */
	private List<Contact> getListFromID(List<String> ids) {
		List<Contact> contacts = new ArrayList<Contact>();
		for (int i = 0; i < ids.size(); i++) {
			try {
				Contact contact = ContactDao.getContactById(ids.get(i));
				if (contact != null) {
					contacts.add(contact);
				} else {
					Log.e("contact=null", i + "-------");
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return contacts;
	}
}
