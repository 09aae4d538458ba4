/*
 * Reminder screen for a schedule alarm. It reads the JSON in the detail extra into a map and shows
 * the schedule name, time range and single- or multi-person flag. Meanwhile the alarm icon rocks
 * back and forth until the exit button closes the screen.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DataEngine;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.google.gson.Gson;

import java.util.Map;

public class ScheduleRemindActivity extends BaseMSCActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_remind);
		Intent intent = getIntent();
		String detail = intent.getStringExtra("detail");
		Gson gson = new Gson();
		// Gson returns null for a null detail string, so a missing extra leaves the fields empty
		// instead of failing. When present, the map must hold scheduleName, startTime, endTime,
		// isWholeDay and isMulti.
		Map<String, Object> data = gson.fromJson(detail, Map.class);
		
		StatusBarUtil.setStatuBar(this);
		
		TextView action_name = (TextView) findViewById(R.id.action_name);
		TextView action_time = (TextView) findViewById(R.id.action_time);
		TextView action_human = (TextView) findViewById(R.id.action_human);
		if(data != null){
			boolean all = true;
			// Any isWholeDay value other than "0" shows dates only.
			if(!data.get("isWholeDay").equals("0")){
				all = true;
			}else{
				all = false;
			}
			action_name.setText(data.get("scheduleName").toString());
			action_time.setText(formatTime(data.get("startTime").toString(),all) + "-" + formatTime(data.get("endTime").toString(), all));
			// An isMulti value of "0" is labelled single-person; anything else is labelled
			// multi-person.
			if(data.get("isMulti").toString().equals("0")){
				action_human.setText("单人");
			}else{
				action_human.setText("多人");
			}
		}
		
		movment();
		findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A schedule alarm that unlocked the screen for this reminder locks it again.
		if (DataEngine.scheduleKeyguardLock != null) {
			DataEngine.scheduleKeyguardLock.reenableKeyguard();
		}
	}

	/**
	 * Slices the string by position: characters 0 to 4 year, 4 to 6 month, 6 to 8 day, and, when
	 * all is false, 8 to 10 and 10 to 12 as HH:mm. The input needs at least 12 characters in that
	 * case and 8 otherwise.
	 */
	public String formatTime(String timeformat, boolean all) {
		String eventTime = "";
		if (all) {
			eventTime = timeformat.substring(0,4)
					+ "年"
					+ timeformat.substring(4, 6)
					+ "月"
					+ timeformat.substring(6, 8) + "日";
		} else {
			eventTime = timeformat.substring(0,4)
					+ "年"
					+ timeformat.substring(4, 6)
					+ "月"
					+ timeformat.substring(6, 8)
					+ "日"
					+ " "
					+ timeformat.substring(8, 10)
					+ ":"
					+ timeformat.substring(10, 12);
		}
		return eventTime;
	}

	/**
	 * 闹钟图标摇摆动画
	 */
	public void movment() {
		// Rocks the icon between -12 and 12 degrees around the point 170,170 pixels from its top
		// left. Each swing takes 120 ms and repeats 60 more times, so the run lasts 61 × 120 =
		// 7320 ms, about 7.3 seconds.
		Animation animas = new RotateAnimation(-12,12,170,170);
		animas.setInterpolator(new AccelerateDecelerateInterpolator());
		animas.setDuration(120);
		animas.setRepeatCount(60);
		findViewById(R.id.schedule_alarm).startAnimation(animas);
	}
	
}
